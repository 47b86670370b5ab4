/*
 * Shows the FluidSynth reverb settings as an enable checkbox and four seek bar rows (room size,
 * damping, width, level) and writes user edits back through the activity's midiProject. Each
 * resume reads the current values from fluidSynthService, rebuilds the rows and fills them. Every
 * write carries an input id naming its source control. When a change is reported back through
 * onFluidSynthSettingsIntChanged or onFluidSynthSettingsNumChanged, that id decides whether the
 * control that made the change is refreshed again. The reset menu item writes fixed values through
 * the same path.
 */
package net.raltenix.soundfont_drum_machine.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import net.raltenix.soundfont_drum_machine.MainActivity
import net.raltenix.soundfont_drum_machine.R
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class ReverbFragment : Fragment() {

    companion object {
        /**
         * Stored as a Double and turned into 4 with toInt(); each loop index 0..3 is also a
         * REVERB_TYPE_* value, so row order follows those constants.
         */
        private const val NUMBER_OF_SEEKBAR = 4.0

        /**
         * Each MIN/MAX pair maps seek bar progress 0..100 onto a setting range, e.g. width
         * progress 50 gives 50 / 100.0 * (100.0 - 0.0) + 0.0 = 50.0.
         */
        private const val REVERB_ROOM_SIZE_MIN = 0.00
        private const val REVERB_ROOM_SIZE_MAX = 1.00
        
        private const val REVERB_DAMPING_MIN = 0.00
        private const val REVERB_DAMPING_MAX = 1.00

        private const val REVERB_WIDTH_MIN = 0.00
        private const val REVERB_WIDTH_MAX = 100.00

        private const val REVERB_LEVEL_MIN = 0.00
        private const val REVERB_LEVEL_MAX = 1.00

        /**
         * Passed as inputId with writes from this fragment's own controls, so the change callbacks
         * can tell those writes apart from changes made elsewhere.
         */
        private const val REVERB_ENABLE_CHECKBOX_ID = 875421
        private const val REVERB_SEEK_BARS_ID = 875422

        /**
         * Child indices of the rows in seekbarsLayout, matching the order loadSeekBarsViews adds
         * them.
         */
        private const val REVERB_TYPE_ROOM_SIZE = 0
        private const val REVERB_TYPE_DAMP = 1
        private const val REVERB_TYPE_WIDTH = 2
        private const val REVERB_TYPE_LEVEL = 3

        fun newInstance(): ReverbFragment {
            return ReverbFragment()
        }

        const val TAG: String = "reverb_fragment"
    }

    private var rootView: View? = null

    /**
     * Set by a cast in onCreate: a missing host leaves it null, and a host of another type makes
     * the cast throw; every use goes through ?., so a null skips that action.
     */
    internal var mainActivity: MainActivity? = null

    private var reverbEnableCheckBox: CheckBox? = null

    private var seekbarsLayout: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        setHasOptionsMenu(true)

        // Inflated with attachToRoot false because the fragment returns the view for the framework
        // to attach.
        rootView = inflater.inflate(R.layout.fragment_reverb, container, false)

        reverbEnableCheckBox = rootView?.findViewById(R.id.reverbEnableCheckBox)

        seekbarsLayout = rootView?.findViewById(R.id.seekbarsLayout)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // The title is set on every resume, before the views are filled from the synth service.
        MainActivityToolbarUtils.setTitle(mainActivity?.toolbar, getString(R.string.reverb), null)

        loadViews()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_reverb, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.fragmentReverbActionReset) {
            // Reset writes use inputId 0, which matches neither of this fragment's ids, so both
            // callbacks refresh the checkbox and move the seek bars.
            mainActivity?.midiProject?.setFluidSynthSettingsInt("synth.reverb.active", 1, 0)
            mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.room-size", 0.2, 0)
            mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.damp", 0.0, 0)
            mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.width", 0.5, 0)
            mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.level", 0.9, 0)

            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Order matters: the rows must exist before refreshSeekBarsValues runs, because
     * refreshSeekBarValue checks the index against childCount and skips missing rows.
     */
    private fun loadViews() {
        initReverbActiveCheckBox()

        loadSeekBarsViews()

        refreshSeekBarsValues()
    }

    private fun initReverbActiveCheckBox() {
        // When the service is null, the comparison with 1 fails, so the box shows unchecked.
        reverbEnableCheckBox?.isChecked = if (mainActivity?.fluidSynthService?.settingsGetInt("synth.reverb.active") == 1) true else false
        // The listener sends 1 or 0 tagged with the checkbox id, so onFluidSynthSettingsIntChanged
        // does not refresh the box that caused the change.
        reverbEnableCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            mainActivity?.midiProject?.setFluidSynthSettingsInt("synth.reverb.active", if (isChecked) 1 else 0, REVERB_ENABLE_CHECKBOX_ID)
        }

        refreshReverbActiveCheckBox()
    }

    private fun refreshReverbActiveCheckBox() {
        val reverbActive = mainActivity?.fluidSynthService?.settingsGetInt("synth.reverb.active")

        reverbEnableCheckBox?.isChecked = if (reverbActive == 1) true else false
    }

    private fun loadSeekBarsViews() {
        // Without an activity or inflater, the method returns before touching the existing rows.
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                ?: return

        // Drop the seek bars added by a previous resume
        seekbarsLayout?.removeAllViews()

        // Each pass inflates one row without attaching it, then adds it, so row i sits at child
        // index i.
        for(i in 0 until NUMBER_OF_SEEKBAR.toInt()) {
            val seekBarLayout = inflater.inflate(R.layout.fragment_reverb_seekbar, seekbarsLayout, false) as ViewGroup

            seekbarsLayout?.addView(seekBarLayout)

            val seekBar = seekBarLayout.findViewById<SeekBar?>(R.id.seekBar)
            seekBar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Progress set in code, by refreshSeekBarValue or below, arrives with fromUser
                    // false and is not written back to the synth.
                    if (!fromUser) return
                    if (i == REVERB_TYPE_ROOM_SIZE) {
                        val max = REVERB_ROOM_SIZE_MAX
                        val min = REVERB_ROOM_SIZE_MIN
                        // Example: room size progress 20 gives 20 / 100.0 * 1.0 + 0.0 = 0.2.
                        mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.room-size", (progress / 100.0 * (max - min) + min), REVERB_SEEK_BARS_ID)
                    } else if (i == REVERB_TYPE_DAMP) {
                        val max = REVERB_DAMPING_MAX
                        val min = REVERB_DAMPING_MIN
                        mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.damp", (progress / 100.0 * (max - min) + min), REVERB_SEEK_BARS_ID)
                    } else if (i == REVERB_TYPE_WIDTH) {
                        val max = REVERB_WIDTH_MAX
                        val min = REVERB_WIDTH_MIN
                        mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.width", (progress / 100.0 * (max - min) + min), REVERB_SEEK_BARS_ID)
                    } else if (i == REVERB_TYPE_LEVEL) {
                        val max = REVERB_LEVEL_MAX
                        val min = REVERB_LEVEL_MIN
                        mainActivity?.midiProject?.setFluidSynthSettingsNum("synth.reverb.level", (progress / 100.0 * (max - min) + min), REVERB_SEEK_BARS_ID)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }
            })

            // This starting progress is replaced by refreshSeekBarsValues, which loadViews calls
            // right after.
            if (mainActivity?.fluidSynthService != null) {
                seekBar?.progress = mainActivity?.fluidSynthService?.reverbLevel?.toInt() ?: 0
            }
        }
    }

    private fun refreshSeekBarsValues() {
        for(i in 0 until NUMBER_OF_SEEKBAR.toInt()) {
            refreshSeekBarValue(i, true)
        }
    }

    /**
     * Maps a stored value back to progress as (value - min) / (max - min) * 100, truncated, e.g.
     * damping 0.37 gives 37. An index outside the existing rows, such as -1, does nothing.
     */
    private fun refreshSeekBarValue(seekBarIndex: Int, refreshSeekbar: Boolean) {
        if (seekBarIndex >= 0 && seekBarIndex < (seekbarsLayout?.childCount ?: 0)) {
            val mainActivity = mainActivity

            val fluidSynthService = mainActivity?.fluidSynthService

            val seekbarLayout = seekbarsLayout?.getChildAt(seekBarIndex) as ViewGroup?

            var label: String? = null

            var value: String? = null

            var progress = 0

            when(seekBarIndex) {
                REVERB_TYPE_ROOM_SIZE -> {
                    label = String.format(getString(R.string.reverb_room_size))
                    value = String.format(getString(R.string.float_two_decimal), fluidSynthService?.reverbRoomSize)

                    // A null service counts as 0.0 here, giving progress 0, while the value text
                    // is formatted from the null.
                    progress = (((fluidSynthService?.reverbRoomSize
                            ?: 0.0) - REVERB_ROOM_SIZE_MIN) / (REVERB_ROOM_SIZE_MAX - REVERB_ROOM_SIZE_MIN) * 100).toInt()
                }
                REVERB_TYPE_DAMP -> {
                    label = String.format(getString(R.string.reverb_damping))
                    value = String.format(getString(R.string.float_two_decimal), fluidSynthService?.reverbDamping)

                    progress = (((fluidSynthService?.reverbDamping
                            ?: 0.0) - REVERB_DAMPING_MIN) / (REVERB_DAMPING_MAX - REVERB_DAMPING_MIN) * 100).toInt()
                }
                REVERB_TYPE_WIDTH -> {
                    label = String.format(getString(R.string.reverb_width))
                    value = String.format(getString(R.string.float_two_decimal), fluidSynthService?.reverbWidth)

                    progress = (((fluidSynthService?.reverbWidth
                            ?: 0.0) - REVERB_WIDTH_MIN) / (REVERB_WIDTH_MAX - REVERB_WIDTH_MIN) * 100).toInt()
                }
                REVERB_TYPE_LEVEL -> {
                    label = String.format(getString(R.string.level))
                    value = String.format(getString(R.string.float_two_decimal), fluidSynthService?.reverbLevel)

                    progress = (((fluidSynthService?.reverbLevel
                            ?: 0.0) - REVERB_LEVEL_MIN) / (REVERB_LEVEL_MAX - REVERB_LEVEL_MIN) * 100).toInt()
                }
            }

            // When false, a bar the user is dragging is left alone, but its label and value text
            // still update.
            if (refreshSeekbar) {
                val seekBar = seekbarLayout?.findViewById<VerticalSeekBar?>(R.id.seekBar)
                seekBar?.progress = progress
            }

            seekbarLayout?.findViewById<TextView?>(R.id.labelTextView)?.text = label
            seekbarLayout?.findViewById<TextView?>(R.id.valueTextView)?.text = value
        }
    }

    fun onFluidSynthSettingsIntChanged(name: String?, inputId: Int) {
        // Changes tagged with the checkbox id came from the box itself, which already shows them.
        if (name == "synth.reverb.active" && inputId != REVERB_ENABLE_CHECKBOX_ID) {
            refreshReverbActiveCheckBox()
        }
    }

    fun onFluidSynthSettingsNumChanged(name: String?, inputId: Int) {
        // Names outside the four reverb settings map to -1, which refreshSeekBarValue rejects.
        val index = when (name) {
            "synth.reverb.room-size" -> {
                REVERB_TYPE_ROOM_SIZE
            }
            "synth.reverb.damp" -> {
                REVERB_TYPE_DAMP
            }
            "synth.reverb.width" -> {
                REVERB_TYPE_WIDTH
            }
            "synth.reverb.level" -> {
                REVERB_TYPE_LEVEL
            }
            else -> -1
        }

        // A change from this fragment's own seek bars updates only the texts; a change from any
        // other source also moves the bar.
        refreshSeekBarValue(index, inputId != REVERB_SEEK_BARS_ID)
    }
}
