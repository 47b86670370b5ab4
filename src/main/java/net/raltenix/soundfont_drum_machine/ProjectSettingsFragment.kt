package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch

import androidx.fragment.app.Fragment

import net.raltenix.midi_project.MidiProject
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

/**
 * The project's own settings that no other screen edits: quantize of recorded notes, whether the
 * fill controls show, the intro sequence that perform mode plays first, and the fill played before
 * the next sequence in perform mode. Each change is written to the project at once.
 */
class ProjectSettingsFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var rootView: View? = null

    companion object {
        const val TAG = "project_settings_fragment"

        fun newInstance(): ProjectSettingsFragment {
            return ProjectSettingsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the fragment has no activity; any other activity type than MainActivity throws
        // ClassCastException here.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_project_settings, container, false)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(mActivity, getString(R.string.project_settings))
        // Inputs are rebuilt on every resume so the sequence list and values match whatever other
        // screens changed in the project.
        initInputs()
    }

    private fun initInputs() {
        // Without a project, the inputs keep their layout defaults and get no listeners, so
        // nothing is written.
        val project = mActivity?.midiProject ?: return

        rootView?.findViewById<Switch>(R.id.quantizeSwitch)?.let {
            // The value is set before the listener is attached so the initial state is not written
            // back to the project.
            it.isChecked = project.quantize
            it.setOnCheckedChangeListener { _, isChecked -> project.quantize = isChecked }
        }

        rootView?.findViewById<Switch>(R.id.showFillControlsSwitch)?.let {
            it.isChecked = project.showFillControls()
            it.setOnCheckedChangeListener { _, isChecked -> project.showFillControls(isChecked) }
        }

        // The intro is stored by sequence id; 0 means no intro.
        val sequenceIds = arrayListOf(0)
        val sequenceLabels = arrayListOf(getString(R.string.no_intro_sequence))
        // A null sequence at an index is skipped in both lists, so ids and labels stay at the same
        // positions. Labels are numbered from 1 by index.
        for (index in 0 until project.sequenceCount) {
            project.getSequence(index)?.let {
                sequenceIds.add(it.id)
                sequenceLabels.add(getString(R.string.separator_decimal_dot_space_string, index + 1, it.label))
            }
        }
        rootView?.findViewById<Spinner>(R.id.introSequenceSpinner)?.let { spinner ->
            spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_dropdown_item, sequenceLabels)
            // indexOf gives -1 for an id no longer among the sequences; that shows "no intro"
            // instead of an invalid position.
            spinner.setSelection(maxOf(0, sequenceIds.indexOf(project.performModeIntroSequenceId)), false)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The position indexes sequenceIds directly because both lists were filled in
                    // step, with "no intro" at 0.
                    project.performModeIntroSequenceId = sequenceIds[position]
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // Only a positive mode is played before the next sequence (see the view model), that is
        // the end fill; anything else plays no fill.
        rootView?.findViewById<Switch>(R.id.nextSequenceAutoFillSwitch)?.let {
            // A stored break mode shows as unchecked, and toggling only ever writes the end fill
            // or none.
            it.isChecked = project.performNextSequenceAutoFillMode == MidiProject.FILL_MODE_END
            it.setOnCheckedChangeListener { _, isChecked ->
                project.performNextSequenceAutoFillMode = if (isChecked) MidiProject.FILL_MODE_END else MidiProject.FILL_MODE_NONE
            }
        }
    }
}
