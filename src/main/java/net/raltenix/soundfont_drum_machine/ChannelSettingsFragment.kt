/*
 * Shows and edits the settings of one project channel, chosen by the index stored in the fragment
 * arguments. onCreate reads that index and caches the host activity and its project, onCreateView
 * binds the widgets, and onResume fills them every time the screen comes back. The program button,
 * SoundFont and bank labels are read from the project channel and the synth service. Volume is
 * controller 7, scaled between its 0–127 range and the seek bar's progress, and written back
 * through setChannelCc. onChangeChannelCc lets outside code refresh the volume label when
 * controller 7 of this channel changes.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import java.io.File

import net.raltenix.midi_project.MidiProject
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

/**
 * A simple [Fragment] subclass.
 * Use the [ChannelSettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ChannelSettingsFragment : Fragment() {
    private var mainActivity: MainActivity? = null
    private var rootView: View? = null
    private var menu: Menu? = null
    private var programButton: Button? = null
    private var volumeTextView: TextView? = null
    private var volumeSeekBar: SeekBar? = null
    private var midiProject: MidiProject? = null
    private var channelIndex = -1
    private var  programsStrings : Array<String> =  arrayOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Stays -1 when the fragment was created without arguments, for example not through
        // newInstance.
        channelIndex = arguments?.getInt(ARG_CHANNEL_INDEX) ?: -1
        // The host must be a MainActivity or null; any other activity type makes this cast throw.
        mainActivity = activity as MainActivity?
        midiProject = mainActivity?.midiProject
        programsStrings = resources.getStringArray(R.array.gm_program_array)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
            R.layout.fragment_channel_settings, container,
            false
        )
        programButton = rootView?.findViewById(R.id.programButton)
        volumeTextView = rootView?.findViewById(R.id.volumeTextView)
        volumeSeekBar = rootView?.findViewById(R.id.volumeSeekBar)
        return rootView
    }



    override fun onResume() {
        super.onResume()
        // Channel indices are zero-based, so index 0 is titled as channel 1.
        MainActivityToolbarUtils.setTitle(mainActivity?.toolbar, getString(R.string.channel_with_number, channelIndex + 1), null)
        // These run on every resume, so values changed in the program screen show when the user
        // comes back.
        initProgramButton()
        initVolumeSeekbar()
        refreshDebugView()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_channel_settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.fragmentSequenceSettingsActionDuplicate -> {
            true
        }
        else -> false
    }

    private fun initProgramButton() {
        programButton?.setOnClickListener {
            FragmentsUtils.showChannelProgramFragment(mainActivity as FragmentActivity?, channelIndex)
        }
        refreshProgramButton()
    }

    private fun refreshProgramButton() {
        val channel = mainActivity?.midiProject?.getChannel(channelIndex)
        val channelPreset = mainActivity?.fluidSynthService?.getChannelPreset(channelIndex)
        // Joins the project's program number with the preset name the synth service reports for
        // the same channel; either is null when the activity, channel or service is missing.
        programButton?.text = getString(R.string.separator_decimal_dot_space_string, channel?.program, channelPreset?.name)

        // Falls back to the default label when the channel has no SoundFont path; otherwise a path
        // like "/x/drums.sf2" shows "drums".
        var programSoundFontPathFilenameWithoutExt = getString(R.string.default__attr)
        channel?.programSoundFontPath?.let {
            val file = File(it)
            programSoundFontPathFilenameWithoutExt = file.nameWithoutExtension
        }
        rootView?.findViewById<TextView>(R.id.soundFontTextView)?.text = getString(R.string.separator_string_colon_string, getString(R.string.soundfont), programSoundFontPathFilenameWithoutExt)

        // toString on a null channel gives the text "null" here.
        rootView?.findViewById<TextView>(R.id.bankNumTextView)?.text = getString(R.string.separator_string_colon_string, getString(R.string.bank), channel?.programBanknum.toString())
    }

    private fun initVolumeSeekbar() {
        val midiProjectChannel = mainActivity?.midiProject?.getChannel(channelIndex)
        val volume = midiProjectChannel?.getCc(7) ?: 0
        // The old listener is removed first so that setting progress in code below does not write
        // a rescaled volume back to the project.
        volumeSeekBar?.setOnSeekBarChangeListener(null)
        // Maps 0–127 to the bar's scale with integer division, e.g. 127 gives 100 and 64 gives 50.
        volumeSeekBar?.progress = volume * 100 / 127
        volumeSeekBar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Writes back on every progress change made while the listener is in place;
                // 50 becomes 63, so a round trip can shift the stored value by one.
                mainActivity?.midiProject?.setChannelCc(channelIndex, 7, progress * 127 / 100)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        // Only the label is refreshed here; later label updates come through onChangeChannelCc.
        refreshVolumeSeekbarText()
    }

    private fun refreshVolumeSeekbarText() {
        val midiProjectChannel = mainActivity?.midiProject?.getChannel(channelIndex)
        val volume = midiProjectChannel?.getCc(7) ?: 0
        volumeTextView?.text = volume.toString()
    }

    /**
     * Called from outside with a channel number and controller type; only controller 7 on this
     * fragment's own channel updates the label, and the seek bar is not moved.
     */
    fun onChangeChannelCc(channelNumber: Int, type: Int) {
        if (type == 7 && channelNumber == channelIndex) {
            refreshVolumeSeekbarText()
        }
    }

    /**
     * Builds a text dump of the channel fields and each controller value, paired with the
     * controller name at the same index.
     */
    private fun refreshDebugView() {
        Log.d("Volcano", "Volcano TrackSettingsFragment::refreshDebugView()")
        val channel = midiProject?.getChannel(channelIndex)
        val controllerNamesArray = resources.getStringArray(R.array.gm_controller_array)
        var s = ""
        s += "- id: ${channel?.id}\n"
        s += "- number: ${channel?.number}\n"
        s += "- label: ${channel?.label}\n"
        s += "- type: ${channel?.type}\n"
        s += "- programSoundFontPath: ${channel?.programSoundFontPath}\n"
        s += "- programBankNum: ${channel?.programBanknum}\n"
        s += "- program: ${channel?.program}\n"
        s += "- mute: ${channel?.mute}\n\n"
        s += "- Ccs:\n"
        // With no channel or no controller list the loop runs zero times and only the headers are
        // shown.
        val ccsLength = channel?.ccs?.size ?: 0
        for (i in 0 until ccsLength) {
            if (i > 0) {
                s+= ", "
            }
            s += "\n  [$i] = ${channel?.ccs?.get(i)} (${controllerNamesArray[i]})"
        }
        s+="\n\r"
        rootView?.findViewById<TextView>(R.id.debugTextView)?.text = s
    }

    companion object {
        const val ARG_CHANNEL_INDEX = "channelIndex"
        const val TAG = "channel_settings_fragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ChannelSettingsFragment.
         */
        fun newInstance(channelIndex: Int) =
            ChannelSettingsFragment().apply {
                // onCreate reads this value back under the same key.
                arguments = Bundle().apply {
                    putInt(ARG_CHANNEL_INDEX, channelIndex)
                }
            }
    }
}
