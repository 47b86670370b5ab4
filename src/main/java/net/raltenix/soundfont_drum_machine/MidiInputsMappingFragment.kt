/*
 * Shows the most recent MIDI event as text and, when it is a controller change, lets the user edit
 * the stored mapping for that controller number. Messages from the on-screen buttons go through
 * debugSendCc, which sends the bytes to the activity's view model and then passes them to
 * refreshMidiEventTextView. That method parses the bytes into a MidiEvent and labels it. For a
 * Controller it records the controller number in lastInputControllerType and loads that
 * controller's mapping into the spinners. The spinner listeners write each choice back into the
 * mapping for lastInputControllerType, so they only take effect after a controller event has set
 * it to 0 or more. onCreateView must find the views before onStart builds the spinners and buttons
 * on them.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.PitchBend
import com.leff.midi.event.ProgramChange
import com.leff.midi.util.VariableLengthInt

import java.io.ByteArrayInputStream
import java.io.IOException

import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.MidiBufferUtils

class MidiInputsMappingFragment : Fragment() {
    internal var mActivity: MainActivity? = null
    private var rootView: View? = null
    private var midiEventTypeTextView: TextView? = null
    private var midiEventTextView: TextView? = null
    private var channelEventTextView: TextView? = null
    private var controllerEventTypeTextView: TextView? = null

    private var controllerEventSettingsLayout: LinearLayout? = null
    private var mControllerEventTypeSpinner: Spinner? = null
    private var controllerEventChannelLayout: ViewGroup? = null
    private var controllerEventChannelSpinner: Spinner? = null
    private var controllerEventSequenceLayout: ViewGroup? = null
    private var controllerEventSequenceSpinner: Spinner? = null
    private var controllerEventBehaviorSpinner: Spinner? = null

    private var debugToggleButtonsLayout: ViewGroup? = null

    /**
     * Controller number whose mapping the spinners currently show and edit, or -1 when the last
     * event was not a controller; -1 makes every spinner listener ignore selections.
     */
    internal var lastInputControllerType = 0

    /**
     * Display names indexed by controller number, used both for the type spinner items and for the
     * "Type n: name" line of a received controller event.
     */
    private var controllersStrings = arrayOf<String>()
    /**
     * Mapped type values for which the sequence spinner is shown; any other type hides it in
     * refreshControllerTypeSettings.
     */
    private val ccWithSequence = arrayListOf(23, 24, 25, 26)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Held so the listeners can reach the project's midiInputsMapping, the toolbar and the
        // view model; it is null if the fragment is attached to another activity type.
        mActivity = activity as MainActivity?

        controllersStrings = GeneralMidiStringsUtils.getArray(resources, R.array.gm_controller_array, R.array.gm_controller_array_custom)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A newly inflated view starts with no controller selected, so spinner selections made
        // while setting it up are not written into any mapping.
        lastInputControllerType = -1

        val builder = AlertDialog.Builder(activity!!)
        rootView = View.inflate(activity, R.layout.fragment_midi_inputs_mapping, null)
        builder.setView(rootView)
        builder.create()

        midiEventTypeTextView = rootView?.findViewById(R.id.midiEventTypeTextView)
        midiEventTextView = rootView?.findViewById(R.id.midiEventTextView)
        channelEventTextView = rootView?.findViewById(R.id.channelEventTextView)
        controllerEventTypeTextView = rootView?.findViewById(R.id.controllerEventTypeTextView)
        controllerEventSettingsLayout = rootView?.findViewById(R.id.controllerEventSettingsLayout)
        controllerEventChannelLayout = rootView?.findViewById(R.id.controllerEventChannelLayout)
        controllerEventSequenceLayout = rootView?.findViewById(R.id.controllerEventSequenceLayout)
        controllerEventBehaviorSpinner = rootView?.findViewById(R.id.controllerEventBehaviorSpinner)
        debugToggleButtonsLayout = rootView?.findViewById(R.id.debugToggleButtonsLayout)

        return rootView
    }

    /**
     * Spinners and debug buttons are set up here rather than in onCreateView, with the views
     * already inflated; the spinners are set up once per inflated view, the buttons on each start.
     */
    override fun onStart() {
        super.onStart()

        // The behavior spinner is found in onCreateView, so a null adapter means this inflated
        // view has not had its spinners built yet; later starts of the same view skip rebuilding
        // them.
        if (controllerEventBehaviorSpinner?.adapter == null) {
            this.initControllerEventTypeSpinner()
            this.initControllerEventChannelSpinner()
            this.initControllerEventSequenceSpinner()
            this.initControllerEventBehaviorSpinner()
        }

        this.initDebugButtons()
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitle(mActivity?.toolbar, getString(R.string.midi_inputs_mapping), null)
    }

    /**
     * Fills the target-type spinner with "----" plus one entry per controller name; values holds
     * the stored type for each position, with -1 for "----".
     */
    private fun initControllerEventTypeSpinner() {
        mControllerEventTypeSpinner = rootView?.findViewById(R.id.controllerEventTypeSpinner)
        val items = ArrayList<String>()
        val values = ArrayList<Int>()
        items.add("----")
        values.add(-1)
        for (i in controllersStrings.indices) {
            val controllerString = controllersStrings[i]
            if (controllerString != null) {
                items.add(getString(R.string.separator_decimal_dot_space_string, i, controllerString))
                values.add(i)
            }
        }
        val adapter = ArrayAdapter(mActivity as Context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mControllerEventTypeSpinner?.adapter = adapter
        mControllerEventTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Position 0 stores -1 (no target); other positions store values[position]. The
            // sub-settings are then refreshed, because the channel, sequence and behavior views
            // are shown or hidden based on the type.
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                val selectedValue: Int
                if (position > 0) {
                    selectedValue = values[position]
                } else {
                    selectedValue = -1
                }
                if (lastInputControllerType >= 0) {
                    val midiInputsMapping = mActivity?.midiProject?.midiInputsMapping
                    if (midiInputsMapping != null) {
                        val controllersMapping = midiInputsMapping.getControllersMapping(lastInputControllerType)
                        controllersMapping?.type = selectedValue
                        this@MidiInputsMappingFragment.refreshControllerTypeSettings(lastInputControllerType)
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Channel spinner with "----" and channels shown as 1 to 16 but stored as 0 to 15. Position p
     * stores p - 1, so "Channel 10" at position 10 stores 9, and position 0 stores -1.
     */
    private fun initControllerEventChannelSpinner() {
        controllerEventChannelSpinner = rootView?.findViewById(R.id.controllerEventChannelSpinner)
        val items = ArrayList<String>()
        items.add("----")
        for (i in 0 until 16) {
            items.add(String.format(getString(R.string.channel_with_number), i + 1))
        }
        val adapter = ArrayAdapter(mActivity as Context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        controllerEventChannelSpinner?.adapter = adapter
        controllerEventChannelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                val selectedValue: Int
                if (position > 0) {
                    selectedValue = position - 1
                } else {
                    selectedValue = -1
                }
                if (lastInputControllerType >= 0) {
                    val midiInputsMapping = mActivity?.midiProject?.midiInputsMapping
                    if (midiInputsMapping != null) {
                        val controllersMapping = midiInputsMapping.getControllersMapping(lastInputControllerType)
                        controllersMapping?.channel = selectedValue
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Sequence spinner with the same layout as the channel spinner: position p stores sequence
     * index p - 1, and "----" stores -1.
     */
    private fun initControllerEventSequenceSpinner() {
        controllerEventSequenceSpinner = rootView?.findViewById(R.id.controllerEventSequenceSpinner)
        val items = ArrayList<String>()
        items.add("----")
        for (i in 0 until 16) {
            items.add(getString(R.string.sequence_with_number, i + 1))
        }
        val adapter = ArrayAdapter(mActivity as Context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        controllerEventSequenceSpinner?.adapter = adapter
        controllerEventSequenceSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                val selectedValue: Int
                if (position > 0) {
                    selectedValue = position - 1
                } else {
                    selectedValue = -1
                }
                if (lastInputControllerType >= 0) {
                    val midiInputsMapping = mActivity?.midiProject?.midiInputsMapping
                    if (midiInputsMapping != null) {
                        val controllersMapping = midiInputsMapping.getControllersMapping(lastInputControllerType)
                        controllersMapping?.sequenceIndex = selectedValue
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Behavior choices come straight from a string array, and the selected position is stored
     * unchanged as the behavior value, with no "----" entry and no offset.
     */
    private fun initControllerEventBehaviorSpinner() {
        val items = resources.getStringArray(R.array.midiInputBehaviorStringArray)
        val adapter = ArrayAdapter(mActivity as Context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        controllerEventBehaviorSpinner?.adapter = adapter
        controllerEventBehaviorSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                if (lastInputControllerType >= 0) {
                    val midiInputsMapping = mActivity?.midiProject?.midiInputsMapping
                    if (midiInputsMapping != null) {
                        val controllersMapping = midiInputsMapping.getControllersMapping(lastInputControllerType)
                        controllersMapping?.behavior = position
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Adds test buttons that feed controller messages on channel 0 through the same path as
     * external input. The fixed buttons send controllers 0 to 3, 20 and 21 with value 127. The
     * eight inflated buttons act as momentary controls for controllers 8 to 15.
     */
    private fun initDebugButtons() {
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customButton1 = rootView?.findViewById<Button>(R.id.customButton1)
        customButton1?.setOnClickListener { debugSendCc(0, 0, 127, 0L) }
        val customButton2 = rootView?.findViewById<Button>(R.id.customButton2)
        customButton2?.setOnClickListener { debugSendCc(0, 1, 127, 0L) }
        val customButton3 = rootView?.findViewById<Button>(R.id.customButton3)
        customButton3?.setOnClickListener { debugSendCc(0, 2, 127, 0L) }
        val customButton4 = rootView?.findViewById<Button>(R.id.customButton4)
        customButton4?.setOnClickListener { debugSendCc(0, 3, 127, 0L) }

        val startButton = rootView?.findViewById<Button>(R.id.startButton)
        startButton?.setOnClickListener { debugSendCc(0, 20, 127, 0L) }
        val stopButton = rootView?.findViewById<Button>(R.id.stopButton)
        stopButton?.setOnClickListener { debugSendCc(0, 21, 127, 0L) }

        // Each inflated button is labelled with its controller number i + 8. It sends 127 when
        // pressed and 0 when released, so one touch gives a full down/up pair.
        for (i in 0..7) {
            val midiButton = inflater.inflate(R.layout.fragment_midi_inputs_mapping_button, debugToggleButtonsLayout, false) as Button?
            midiButton?.text = (i + 8).toString()
            debugToggleButtonsLayout?.addView(midiButton)
            midiButton?.setOnTouchListener { v, event ->
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        debugSendCc(0, i + 8, 127, 0L)
                    }
                    MotionEvent.ACTION_UP -> {
                        debugSendCc(0, i + 8, 0, 0L)
                    }
                }
                // Passing the event on to the button's own onTouchEvent keeps its normal pressed
                // state and click handling; true is returned only if the view is null.
                v?.onTouchEvent(event) ?: true
            }
        }
    }

    /**
     * Builds the controller bytes once and uses the same buffer for the view model and the
     * on-screen display, so the text shows exactly what was sent.
     */
    private fun debugSendCc(channel: Int, type: Int, value: Int, timeDiff: Long) {

        val buffer = MidiBufferUtils.getControllerBuffer(channel, type, value)
        mActivity?.viewModel?.receiveFromExternalInputs(buffer, 0, buffer.size, timeDiff)

        refreshMidiEventTextView(buffer, 0, buffer.size, timeDiff)
    }

    /**
     * Parses a raw MIDI message with the midi library's event parser, which expects a
     * variable-length delta time before the status byte. If the message starts at offset 0, a copy
     * is made with one zero byte in front, so an n-byte message becomes n + 1 bytes and the delta
     * reads as 0. Otherwise the buffer is cloned unchanged and parsing starts at its first byte.
     * If parsing fails with an IOException, a null event is passed on and shown as "is null".
     */
    fun refreshMidiEventTextView(buffer: ByteArray?, offset: Int, count: Int, timeDiff: Long) {
        var newBuffer = ByteArray(0)
        var newOffset = offset
        if (buffer != null) {
            if (offset == 0) {
                // Leading zero byte is read as the delta time by the event parser
                newBuffer = ByteArray(buffer.size + 1)
                System.arraycopy(buffer, 0, newBuffer, 1, buffer.size)
                newOffset = 1
            } else {
                newBuffer = buffer.clone()
            }
        }
        var midiEvent: MidiEvent? = null
        try {
            val byteArrayInputStream = ByteArrayInputStream(newBuffer)
            val variableLengthInt = VariableLengthInt(byteArrayInputStream)
            // The single variable-length value that was read is passed as both the tick and the
            // delta for the event.
            midiEvent = MidiEvent.parseEvent(variableLengthInt.value.toLong(), variableLengthInt.value, byteArrayInputStream)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        refreshMidiEventTextView(midiEvent, newBuffer, newOffset, count, timeDiff)
    }

    /**
     * Sets the event type label and detail text and keeps the controller settings in step with the
     * event. Any event that is not a Controller, null included, hides the settings and clears
     * lastInputControllerType before the text is built.
     */
    private fun refreshMidiEventTextView(midiEvent: MidiEvent?, buffer: ByteArray?, offset: Int, count: Int, timeDiff: Long) {
        var eventType = "EVENT"
        var midiEventString = "is null"
        if (midiEvent !is Controller) {
            // The old controller number is passed so the settings layout is hidden only if a
            // controller was being shown.
            this.refreshControllerSettings(null, this.lastInputControllerType)
            this.lastInputControllerType = -1
        }
        // Channels are shown starting at 1, so a stored channel of 0 appears as "Channel 1".
        if (midiEvent is ChannelEvent) {
            midiEventString = ""
            val channelEvent = midiEvent as ChannelEvent?
            midiEventString += getString(R.string.channel_with_number, channelEvent!!.channel + 1)
            eventType = "CHANNEL EVENT"
            if (channelEvent is Controller) {
                eventType = "CONTROLLER"
                val controllerEvent = channelEvent as Controller?
                val controllerType = controllerEvent!!.controllerType
                midiEventString += "\nType " + controllerType + ": " + this.controllersStrings[controllerType]
                midiEventString += "\nVal " + controllerEvent.value
                // The previous controller number is kept before being replaced, so
                // refreshControllerSettings can tell whether the settings layout was hidden
                // (previous -1) and must be made visible.
                val lastLastInputControllerType = this.lastInputControllerType
                // This is set before the spinners are refreshed, so any selection callbacks those
                // refreshes cause write into the new controller's mapping rather than the old
                // one's.
                this.lastInputControllerType = controllerEvent.controllerType
                this.refreshControllerSettings(controllerEvent, lastLastInputControllerType)
            } else if (channelEvent is PitchBend) {
                eventType = "PITCHBEND"
                midiEventString += ", BendAmount " + (channelEvent as PitchBend).bendAmount
            } else if (channelEvent is NoteOn) {
                eventType = "NOTE ON"
                val noteValue = (channelEvent as NoteOn).noteValue.toString()
                val velocity = String.format(getString(R.string.velocity_with_number), (channelEvent as NoteOn).velocity)
                midiEventString += ", Note value $noteValue, $velocity"
            } else if (channelEvent is NoteOff) {
                eventType = "NOTE OFF"
                val noteValue = (channelEvent as NoteOff).noteValue.toString()
                val velocity = String.format(getString(R.string.velocity_with_number), (channelEvent as NoteOff).velocity)
                midiEventString += ", Note value $noteValue, $velocity"
            } else if (channelEvent is ProgramChange) {
                eventType = "PROGRAM CHANGE"
                midiEventString += ", Program number " + (channelEvent as ProgramChange).programNumber
            } else {
                // Any other channel event is shown by its class name.
                midiEventString += ", " + channelEvent.javaClass
            }
        } else if (midiEvent != null) {
            midiEventString = midiEvent.javaClass.toString()
        }
        midiEventTypeTextView?.text = eventType
        // These two views are always cleared, and all event details go into midiEventTextView.
        channelEventTextView?.text = ""
        controllerEventTypeTextView?.text = ""
        midiEventTextView?.text = midiEventString
    }

    /**
     * Shows or hides the whole settings block when a controller first appears or stops appearing.
     * With a non-null controller it also reloads the spinners for that controller number every
     * time.
     */
    private fun refreshControllerSettings(controller: Controller?, lastControllerType: Int) {
        if (controller == null) {
            if (lastControllerType >= 0) {
                controllerEventSettingsLayout?.visibility = View.GONE
            }
        } else {
            if (lastControllerType < 0) {
                controllerEventSettingsLayout?.visibility = View.VISIBLE
            }
            this.refreshControllerTypeSettings(controller.controllerType)
        }
    }

    /**
     * Loads the stored mapping for a controller number into the spinners and shows only the
     * settings that apply. If there is no mapping, type, channel and sequence default to -1 and
     * behavior to 0.
     */
    internal fun refreshControllerTypeSettings(controllerType: Int) {
        var midiControllerEventType = -1
        var midiControllerEventChannel = -1
        var midiControllerSequenceIndex = -1
        var midiControllerBehavior = 0
        val midiInputsMapping = mActivity?.midiProject?.midiInputsMapping
        val controllersMapping = midiInputsMapping?.getControllersMapping(controllerType)
        if (controllersMapping != null) {
            midiControllerEventType = controllersMapping.type
            midiControllerEventChannel = controllersMapping.channel
            midiControllerSequenceIndex = controllersMapping.sequenceIndex
            midiControllerBehavior = controllersMapping.behavior
        }
        // Stored values start at -1 for "----", so adding 1 gives the spinner position; for
        // example type -1 selects position 0 and channel 9 selects "Channel 10".
        mControllerEventTypeSpinner?.setSelection(midiControllerEventType + 1)
        controllerEventBehaviorSpinner?.setSelection(midiControllerBehavior)

        // The channel row is hidden only when neither a type nor a channel is set, so a channel
        // that is already stored stays visible even with no type.
        if (midiControllerEventType < 0
                && midiControllerEventChannel < 0) {
            controllerEventChannelLayout?.visibility = View.GONE
        } else {
            controllerEventChannelLayout?.visibility = View.VISIBLE
            if (controllerEventChannelSpinner != null) {
                controllerEventChannelSpinner?.setSelection(midiControllerEventChannel + 1)
            }
        }

        // The sequence row appears only when a type is set and that type is in ccWithSequence; in
        // every other case it is hidden.
        if (midiControllerEventType >= 0) {
            if (ccWithSequence.contains(midiControllerEventType)) {
                controllerEventSequenceLayout?.visibility = View.VISIBLE
                if (controllerEventSequenceSpinner != null) {
                    controllerEventSequenceSpinner?.setSelection(midiControllerSequenceIndex + 1)
                }
            } else {
                controllerEventSequenceLayout?.visibility = View.GONE
            }
        } else {
            controllerEventSequenceLayout?.visibility = View.GONE
        }

        // Behavior only applies to a mapped controller, so its spinner is hidden while the type is
        // "----".
        if (midiControllerEventType >= 0) {
            controllerEventBehaviorSpinner?.visibility = View.VISIBLE
        } else {
            controllerEventBehaviorSpinner?.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle; it reads nothing from it.
         */
        fun newInstance(): MidiInputsMappingFragment {
            val fragment = MidiInputsMappingFragment()
            fragment.arguments = Bundle()
            return fragment
        }

        const val TAG = "midi_inputs_mapping_fragment"
    }
}
