/*
 * Presents the MIDI input settings of the host's MidiProject: a switch bound to
 * midiSettings.listenMidiClock, and a pitch offset, midiInputsPitch, kept between -32 and 32.
 * onCreateDialog inflates rootView and wires the close button, and onStart then reads the current
 * values into the views and attaches their listeners. Each pitch button steps once per tap. A long
 * press sets autoIncrement or autoDecrement and posts RptUpdater, which steps and reposts itself
 * every LOOP_BUTTON_DELAY while its flag stays set. The button's touch listener clears the flag
 * when the finger lifts or the gesture is cancelled.
 */
package net.raltenix.soundfont_drum_machine

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

class MidiInputsSettingsDialogFragment : AppCompatDialogFragment() {

    // auto repeat when press button
    private var autoIncrement: Boolean = false
    private var autoDecrement: Boolean = false

    /**
     * The no-argument Handler binds to the looper of the thread constructing the fragment, and
     * repeat steps are queued there.
     */
    private val pitchUpdateHandler = Handler()

    private var mainActivity: MainActivity? = null

    var rootView: View? = null

    companion object {
        const val TAG = "midi_inputs_settings_dialog_fragment"

        fun newInstance(): MidiInputsSettingsDialogFragment {
            val fragment = MidiInputsSettingsDialogFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity?
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        rootView = View.inflate(activity, R.layout.dialog_fragment_midi_inputs_settings, null)
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle(getString(R.string.midi_inputs))
        // Create the AlertDialog object and return it
        val closeButton = rootView?.findViewById<Button>(R.id.closeButton)
        closeButton?.setOnClickListener { dismiss() }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // onStart can run again after the dialog is hidden and shown; each run re-reads the
        // project values and replaces the listeners.
        initInputs()
    }

    private fun initInputs() {
        initListenMidiClockSwitch()
        initPitchInputs()
    }

    private fun initListenMidiClockSwitch() {
        val listenMidiClockSwitch = rootView?.findViewById<Switch>(R.id.listenMidiClockSwitch)
        if (listenMidiClockSwitch != null) {
            // The switch state is set before this call attaches the listener, so syncing it from
            // the project does not write back through the new listener.
            listenMidiClockSwitch.isChecked = mainActivity?.midiProject?.midiSettings?.listenMidiClock ?: false
        }
        listenMidiClockSwitch?.setOnCheckedChangeListener { _, isChecked ->
            mainActivity?.midiProject?.midiSettings?.listenMidiClock = isChecked
        }
    }

    private fun initPitchInputs() {

        val pitchDecreaseButton = rootView?.findViewById<ImageButton>(R.id.pitchDecreaseButton)

        pitchDecreaseButton?.setOnClickListener { decrementPitch() }
        pitchDecreaseButton?.setOnLongClickListener {
            autoDecrement = true
            pitchUpdateHandler.post(RptUpdater())
            false
        }
        pitchDecreaseButton?.setOnTouchListener(OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                if (autoDecrement) {
                    autoDecrement = false
                }
            }
            // Returning false lets the button's own click and long-click handling still see every
            // event; this listener only watches for the end of the gesture.
            false
        })

        val pitchIncreaseButton = rootView?.findViewById<ImageButton>(R.id.pitchIncreaseButton)

        pitchIncreaseButton?.setOnClickListener { incrementPitch() }
        pitchIncreaseButton?.setOnLongClickListener {
            autoIncrement = true
            pitchUpdateHandler.post(RptUpdater())
            false
        }
        pitchIncreaseButton?.setOnTouchListener(OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                if (autoIncrement) {
                    autoIncrement = false
                }
            }
            false
        })
        refreshPitchTextView()
    }

    private fun refreshPitchTextView() {
        val pitchTextView = rootView?.findViewById<TextView?>(R.id.pitchTextView)
        if (pitchTextView != null) {
            // Without a project the ?. chain yields null, and its toString shows the text "null".
            pitchTextView.text = mainActivity?.midiProject?.midiInputsPitch.toString()
        }
    }

    private inner class RptUpdater : Runnable {
        override fun run() {
            // Increment wins if both flags are set. Once the touch listener clears the flag, the
            // next run posts nothing and the loop ends.
            if (autoIncrement) {
                incrementPitch()
                pitchUpdateHandler.postDelayed(RptUpdater(), SequencerItemSettingsDialogFragment.LOOP_BUTTON_DELAY)
            } else if (autoDecrement) {
                decrementPitch()
                pitchUpdateHandler.postDelayed(RptUpdater(), SequencerItemSettingsDialogFragment.LOOP_BUTTON_DELAY)
            }
        }
    }

    fun incrementPitch() {
        // The bound is checked before stepping, so 31 becomes 32 and 32 stays. With no project the
        // value reads as 0 and the assignment is skipped.
        if ((mainActivity?.midiProject?.midiInputsPitch ?: 0) < 32) {
            mainActivity?.midiProject?.midiInputsPitch = (mainActivity?.midiProject?.midiInputsPitch ?: 0) + 1
        }
        refreshPitchTextView()
    }

    fun decrementPitch() {
        // Mirrors incrementPitch: -31 becomes -32, and -32 stays. The text view is refreshed
        // either way.
        if ((mainActivity?.midiProject?.midiInputsPitch ?: 0) > -32) {
            mainActivity?.midiProject?.midiInputsPitch = (mainActivity?.midiProject?.midiInputsPitch ?: 0) - 1
        }
        refreshPitchTextView()
    }
}
