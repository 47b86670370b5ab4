/*
 * Provides a dialog that switches whether the project sends MIDI clock. onCreate keeps the host
 * activity as MainActivity, onCreateDialog inflates the layout into an AlertDialog and wires the
 * close button, and onStart syncs the switch. Changes are written straight into midiSettings, with
 * no confirm step.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch

import androidx.appcompat.app.AppCompatDialogFragment

class MidiOutputsSettingsDialogFragment : AppCompatDialogFragment() {

	private var mainActivity: MainActivity? = null

	var rootView: View? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A host that is not a MainActivity makes this cast throw ClassCastException.
		mainActivity = activity as MainActivity?
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val alertDialogBuilder = AlertDialog.Builder(activity as Context)
		rootView = View.inflate(activity as Context, R.layout.dialog_fragment_midi_outputs_settings, null)
		alertDialogBuilder.setView(rootView)
		val alertDialog = alertDialogBuilder.create()
		alertDialog.setTitle(getString(R.string.midi_outputs))
		this.rootView?.findViewById<Button>(R.id.closeButton)?.setOnClickListener { dismiss() }
		return alertDialog
	}

	override fun onStart() {
		super.onStart()
		this.initInputs()
	}

	private fun initInputs() {

		initSendMidiClockSwitch()

	}

	private fun initSendMidiClockSwitch() {
		val sendMidiClockSwitch = this.rootView?.findViewById<Switch>(R.id.sendMidiClockSwitch)
		// With no project or settings the switch shows off and toggles are dropped; the value is
		// set before the listener below is attached, so the first sync does not write back.
		sendMidiClockSwitch?.isChecked = mainActivity?.midiProject?.midiSettings?.sendMidiClock ?: false
		sendMidiClockSwitch?.setOnCheckedChangeListener { _, isChecked ->
			mainActivity?.midiProject?.midiSettings?.sendMidiClock = isChecked
		}
	}

	companion object {
		const val TAG = "midi_outputs_settings_dialog_fragment"
		fun newInstance(): MidiOutputsSettingsDialogFragment {
			return MidiOutputsSettingsDialogFragment().apply { arguments = Bundle() }
		}
	}

}
