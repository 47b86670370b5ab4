/*
 * Shows incoming MIDI messages in a dialog, one row per message, appended to a scrolling list. The
 * raw-byte addEvent puts a zero delta time in front of the message and parses it with
 * MidiEvent.parseEvent. It then passes the parsed event to the second addEvent, or null if parsing
 * failed. That method inflates a row, fills its type, channel and value fields according to the
 * event's class, appends the row and scrolls to the bottom. Rows live only in eventsLayout, and
 * the clear button removes them all.
 */
package net.raltenix.soundfont_drum_machine

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.ExpandedEvent
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.SystemExclusiveEvent
import com.leff.midi.util.VariableLengthInt

import java.io.ByteArrayInputStream
import java.io.IOException

class MidiInputsViewerDialogFragment : DialogFragment() {

	private var rootView: View? = null
	private var eventsLayout: ViewGroup? = null
	private var scrollView: ScrollView? = null
	/**
	 * Controller names are looked up by controller number; while this is null the range check in
	 * addEvent is empty, so controller rows show only the number.
	 */
	private var mControllersStrings: Array<String>? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Theme 0 keeps the default theme for the normal style.
		this.setStyle(DialogFragment.STYLE_NORMAL, 0)
		this.mControllersStrings = this.resources.getStringArray(R.array.gm_controller_array)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// The window title is hidden because the layout has its own title view, which onStart
		// fills in.
		dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
		this.rootView = inflater.inflate(R.layout.dialog_fragment_midi_inputs_viewer, container, false)
		this.eventsLayout = rootView?.findViewById<ViewGroup>(R.id.eventsLayout)
		this.scrollView = rootView?.findViewById(R.id.scrollView)
		return rootView
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = super.onCreateDialog(savedInstanceState)
		dialog.setTitle("bar dialog fragments")
		return dialog
	}

	override fun onStart() {
		super.onStart()
		this.rootView?.findViewById<TextView>(R.id.dialogTitleTextView)?.text = "midi_inputs_viewer"
		// Clearing only removes the rows; later events keep appending to the same layout.
		this.rootView?.findViewById<ImageButton>(R.id.clearButton)?.setOnClickListener { eventsLayout?.removeAllViews() }
	}

	companion object {
		const val TAG = "midi_inputs_viewer_dialog_fragment"
		fun newInstance(): MidiInputsViewerDialogFragment {
			return MidiInputsViewerDialogFragment()
		}
	}

	/**
	 * The message starting at the offset is copied with a zero byte in front, so the parser reads
	 * delta time 0 and then the status byte; a 3-byte note message becomes 4 bytes.
	 */
	fun addEvent(bytes: ByteArray?, offset: Int, count: Int, timestamp: Long) {
		// Prepend a zero byte to serve as the delta time read below
		val eventBytes: ByteArray? = if (bytes != null) {
			// Index 0 stays zero and the message fills indices 1..count; offset and count must lie
			// within bytes or arraycopy throws IndexOutOfBoundsException.
			val tempEventBytes = ByteArray(count + 1)
			System.arraycopy(bytes, offset, tempEventBytes, 1, count)
			tempEventBytes
		} else {
			null
		}

		var midiEvent: MidiEvent? = null
		try {
			val input = ByteArrayInputStream(eventBytes)
			// The leading zero is a one-byte variable-length value of 0, so dt.value is 0 and the
			// stream is left at the status byte.
			val dt = VariableLengthInt(input)
			// Tick and delta are both dt.value, so every row built from raw bytes shows "T0".
			midiEvent = MidiEvent.parseEvent((0 + dt.value).toLong(), dt.value, input)
		} catch (e: IOException) {
			e.printStackTrace()
		}

		// The padded copy is passed on, so the buffer size column reads count + 1, while offset
		// still refers to the caller's buffer.
		addEvent(midiEvent, eventBytes, offset, count, timestamp)
	}

	fun addEvent(midiEvent: MidiEvent?, bytes: ByteArray?, bytesOffset: Int, bytesCount: Int, timestamp: Long) {
		val layoutInflater: LayoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// The parent is given only for layout params; attachToRoot is false and the row is added
		// at the end of the method.
		val eventView: LinearLayout = layoutInflater.inflate(R.layout.dialog_fragment_midi_inputs_viewer_event, eventsLayout, false) as LinearLayout

		eventView.findViewById<TextView>(R.id.tickTextView)?.text = "T" + midiEvent?.tick
		val typeTextView = eventView.findViewById<TextView>(R.id.typeTextView)
		val value1TextView = eventView.findViewById<TextView>(R.id.value1TextView)
		val value2TextView = eventView.findViewById<TextView>(R.id.value2TextView)

		val bytesCountTextView = eventView.findViewById<TextView>(R.id.bytesCountTextView)
		val bytesOffsetTextView = eventView.findViewById<TextView>(R.id.bytesOffsetTextView)
		val bufferSizeTextView = eventView.findViewById<TextView>(R.id.bufferSizeTextView)

		when (midiEvent) {

			is ChannelEvent -> {
				val type: String = when (midiEvent) {
					is NoteOn -> "CH - Note On (n${String.format("%03d", midiEvent.noteValue)}, v${String.format("%03d", midiEvent.velocity)})"
					is NoteOff -> "CH - Note Off (n${String.format("%03d", midiEvent.noteValue)}, v${String.format("%03d", midiEvent.velocity)})"
					is Controller -> {
						var ccName = "CH - CC - ${midiEvent.controllerType}"
						// The range check guards the lookup: with N names, controllers 0..N-1 get
						// up to 10 characters of their name and higher numbers show only the
						// number.
						if (midiEvent.controllerType in 0 until (mControllersStrings?.size ?: 0)) {
							ccName += mControllersStrings?.get(midiEvent.controllerType)?.take(10)
						}
						"$ccName - Val ${String.format("%03d", midiEvent.value)}"
					}
					else -> "CH"
				}
				typeTextView?.text = type

				val channelTextView = eventView.findViewById<TextView>(R.id.channelTextView)
				channelTextView?.text = String.format("%02d", midiEvent.channel)
			}

			is ExpandedEvent -> {

				// There is only an else branch, so one string is always built: id 0xF8 gives
				// "Expanded - Id 248 (Timing clock)", and unlisted ids get empty parentheses.
				val type: String = when (midiEvent.id) {
					else -> "Expanded - Id ${midiEvent.id} (" +
							(if (midiEvent.id == 0xF1) "MIDI Time Code Qtr. Frame" else "") +
							(if (midiEvent.id == 0xF8) "Timing clock" else "") +
							(if (midiEvent.id == 0xFA) "Start" else "") +
							(if (midiEvent.id == 0xFB) "Continue" else "") +
							(if (midiEvent.id == 0xFC) "Stop" else "") + ")"
				}
				typeTextView?.text = type

				val channelTextView = eventView.findViewById<TextView>(R.id.channelTextView)
				channelTextView?.text = String.format("%02d", midiEvent.channel)

				val value1 = midiEvent.value1
				value1TextView?.text = String.format("%03d", value1)

				val value2 = midiEvent.value2
				value2TextView?.text = String.format("%03d", value2)
			}

			is SystemExclusiveEvent -> typeTextView?.text = "Type 240 SysEx"

			else -> typeTextView?.text = "Unknown - ${midiEvent?.javaClass}"
		}

		bytesCountTextView?.text = bytesCount.toString()
		bytesOffsetTextView?.text = bytesOffset.toString()
		// A null buffer shows the text "null".
		bufferSizeTextView?.text = bytes?.size.toString()

		eventsLayout?.let {
			it.addView(eventView)
		}
		// Posting waits until the new row is laid out, so the scroll reaches it.
		scrollView?.post { scrollView?.fullScroll(View.FOCUS_DOWN) }
	}
}
