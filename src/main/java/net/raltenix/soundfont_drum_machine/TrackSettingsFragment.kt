/*
 * Shows and edits one track of the activity's MidiProject: its name, MIDI output and input
 * channel, record, mute, solo and auto-fill-from-chords type. The action and track index come from
 * the fragment arguments in onCreate, and onCreateView only looks up the views. onResume then
 * fills every view from the project. Only in update mode does it attach listeners that write
 * changes back. Button states are not redrawn by their own click handlers; the public onChange
 * callbacks re-read the project and refresh the matching view. In create mode the menu's add
 * button calls addTrack, which adds a track built from the chosen output channel and typed name,
 * then pops the back stack.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.midi_project.MidiProject

class TrackSettingsFragment : Fragment() {

    /**
     * Both references are taken once in onCreate. Some methods below use the cached midiProject,
     * while others re-read mainActivity?.midiProject when they run.
     */
    private var mainActivity: MainActivity? = null
    private var midiProject: MidiProject? = null
    private var rootView: View? = null
    private var menu: Menu? = null
    private var trackNameEditText: EditText? = null
    private var midiOutputChannelSpinner: Spinner? = null
    private var midiInputChannelSpinner: Spinner? = null
    private var recordButton: Button? = null
    private var muteButton: Button? = null
    private var soloButton: Button? = null
    private var autoFillFromChordsSpinner: Spinner? = null

    /**
     * Chooses the mode. Create fills nothing from a track and writes nothing back. Update fills
     * the views and writes every edit to the project. Duplicate fills the views from the track but
     * attaches no write-back listeners.
     */
    private var action: Int = ACTION_CREATE
    // Track index for the current track settings fragment
    private var trackIndex: Int = -1

    /**
     * Starts empty so it is non-null before onCreate fills it from the denominators_array
     * resource.
     */
    private var timeSignatureDenominatorIntegerArray = IntArray(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu would not be invoked, so the add and duplicate
        // menu items would never appear.
        setHasOptionsMenu(true)
        timeSignatureDenominatorIntegerArray = resources.getIntArray(R.array.denominators_array)
        // Create is the default when there are no arguments; trackIndex then stays -1. A missing
        // ARG_ACTION key also reads as 0, which is ACTION_CREATE.
        action = ACTION_CREATE
        arguments?.let {
            action = it.getInt(ARG_ACTION)
            trackIndex = it.getInt(ARG_TRACK_INDEX)
        }
        // The nullable cast gives null when the fragment is detached, but it throws if the host is
        // a different activity type.
        mainActivity = (activity as MainActivity?)
        midiProject = mainActivity?.midiProject
    }

    /**
     * Only binds view references; filling them with track values happens in onResume, so each
     * return to this screen re-reads the project.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_track_settings, container, false)

        trackNameEditText = rootView?.findViewById(R.id.trackNameEditText)

        midiInputChannelSpinner = rootView?.findViewById(R.id.midiInputChannelSpinner)

        midiOutputChannelSpinner = rootView?.findViewById(R.id.midiOutputChannelSpinner)
        autoFillFromChordsSpinner = rootView?.findViewById(R.id.autoFillFromChordsSpinner)
        recordButton = rootView?.findViewById(R.id.recordButton)
        muteButton = rootView?.findViewById(R.id.muteButton)
        soloButton = rootView?.findViewById(R.id.soloButton)

        return rootView
    }

    /**
     * The order matters only where a method reads views set up earlier; every init method depends
     * on action and trackIndex from onCreate and the views from onCreateView.
     */
    override fun onResume() {
        super.onResume()
        initTrackNameEditText()
        initMidiOutputChannelSpinner()
        initRecordButton()
        initMuteButton()
        initSoloButton()

        initMidiInputChannelSpinner()

        initAutoFillFromChordsViews()

        initBassGrooveViews()

        refreshDebugView()
    }

    /**
     * The menu is kept so refreshMenu can toggle items. The add item uses a custom action view, so
     * its inner button gets its own click listener; clicks on that view do not go through
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_track_settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu

        val addActionMenuItem = menu.findItem(R.id.fragmentTrackSettingsActionAdd)
        val addActionView = addActionMenuItem?.actionView
        val addActionItemButton = addActionView?.findViewById<Button?>(R.id.action_item_button)
        addActionItemButton?.setOnClickListener { addTrack() }

        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.fragmentTrackSettingsActionAdd -> {
                addTrack()
                true
            }
            R.id.fragmentTrackSettingsActionDuplicate -> {
                true
            }
            else -> false
        }
    }

    /**
     * Shows only the item matching the mode: add in create, duplicate in duplicate, and neither in
     * update. Each action-view button is given a label and its item's icon as a left drawable.
     */
    private fun refreshMenu() {
        menu?.let {
            val duplicateActionMenuItem = it.findItem(R.id.fragmentTrackSettingsActionDuplicate)
            duplicateActionMenuItem?.isVisible = action == ACTION_DUPLICATE
            val duplicateActionItemView = duplicateActionMenuItem?.actionView
            val duplicateActionItemButton =
                    duplicateActionItemView?.findViewById<Button?>(R.id.action_item_button)

            duplicateActionItemButton?.text = getString(R.string.duplicate)
            duplicateActionItemButton?.setCompoundDrawablesWithIntrinsicBounds(
                    duplicateActionMenuItem?.icon,
                    null,
                    null,
                    null
            )

            val addActionMenuItem = it.findItem(R.id.fragmentTrackSettingsActionAdd)
            addActionMenuItem?.isVisible = action == ACTION_CREATE
            val addActionItemView = addActionMenuItem?.actionView
            val addActionItemButton =
                    addActionItemView?.findViewById<Button?>(R.id.action_item_button)

            addActionItemButton?.text = addActionMenuItem?.title
            addActionItemButton?.setCompoundDrawablesWithIntrinsicBounds(
                    addActionMenuItem?.icon,
                    null,
                    null,
                    null
            )

        }
    }

    /**
     * Update and duplicate start from the existing label. Only update copies every edit straight
     * into the track's label after each change, so there is no separate save step.
     */
    private fun initTrackNameEditText() {
        if (action == ACTION_UPDATE || action == ACTION_DUPLICATE) {
            val track = midiProject?.getTrack(trackIndex)
            trackNameEditText?.setText(track?.label)
        }

        if (action == ACTION_UPDATE) {
            trackNameEditText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    val track = midiProject?.getTrack(trackIndex)
                    track?.label = editable.toString()
                }

                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            })
        }
    }

    /**
     * Offers 16 entries where spinner position equals the track's channelNumber. For example,
     * channelNumber 9 selects position 9, which is labelled with the number 10. A missing track
     * falls back to position 0.
     */
    private fun initMidiOutputChannelSpinner() {
        val spinnerArray = ArrayList<String>()
        for (i in 1..16) spinnerArray.add(String.format(getString(R.string.channel_with_number), i))
        val spinnerAdapter = ArrayAdapter(mainActivity!!, android.R.layout.simple_spinner_item, spinnerArray)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        midiOutputChannelSpinner?.adapter = spinnerAdapter
        val track = mainActivity?.midiProject?.getTrack(trackIndex)
        midiOutputChannelSpinner?.setSelection(track?.channelNumber ?: 0)
        if (action == ACTION_UPDATE) {
            midiOutputChannelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                    mainActivity?.midiProject?.setTrackChannelNumber(trackIndex, position)
                }

                override fun onNothingSelected(parentView: AdapterView<*>) {
                    // Do nothing.
                }
            }
        }
        refreshMidiOutputChannelSpinner()
    }

    /**
     * Prints the stored channelNumber as is, so it shows the position-based value (9 for the entry
     * labelled 10). If the track is missing, it prints "null".
     */
    private fun refreshMidiOutputChannelSpinner() {
        if (action == ACTION_UPDATE) {
            val midiOutputChannelTextView = rootView?.findViewById<TextView>(R.id.midiOutputChannelTextView)
            if (midiOutputChannelTextView != null) midiOutputChannelTextView.text = midiProject?.getTrack(trackIndex)?.channelNumber.toString()
        }
    }

    /**
     * The click toggles the project's record flag; if the track is missing, the flag is read as
     * true and false is written. The button's selected state changes only later, through
     * onChangeTrackRecord.
     */
    private fun initRecordButton() {
        if (action == ACTION_UPDATE) {
            recordButton?.setOnClickListener { mainActivity?.midiProject?.let { midiProject -> val isTrackRecord = midiProject.getTrack(trackIndex)?.record ?: true; midiProject.setTrackRecord(trackIndex, !isTrackRecord) } }
        }
        refreshRecordButton()
    }

    private fun refreshRecordButton() {
        if (action == ACTION_UPDATE || action == ACTION_DUPLICATE) {
            recordButton?.isSelected = midiProject?.getTrack(trackIndex)?.record ?: false
        }
    }

    /**
     * Same toggle as record but for mute; the visual state is redrawn by onChangeTrackMute.
     */
    private fun initMuteButton() {
        if (action == ACTION_UPDATE) {
            muteButton?.setOnClickListener { mainActivity?.midiProject?.let { midiProject -> val isTrackMute = midiProject.getTrack(trackIndex)?.mute ?: true; midiProject.setTrackMute(trackIndex, !isTrackMute) } }
        }
        refreshMuteButton()
    }

    private fun refreshMuteButton() {
        if (action == ACTION_UPDATE || action == ACTION_DUPLICATE) {
            muteButton?.isSelected = midiProject?.getTrack(trackIndex)?.mute ?: false
        }
    }

    /**
     * Only one track can be solo. Clicking the already-solo track clears solo to -1; clicking any
     * other track makes it solo and replaces the previous one.
     */
    private fun initSoloButton() {
        if (action == ACTION_UPDATE) {
            soloButton?.setOnClickListener { mainActivity?.midiProject?.let { midiProject -> val soloTrackIndex = midiProject.soloTrackIndex; if(soloTrackIndex == trackIndex && soloTrackIndex >= 0) midiProject.soloTrackIndex = -1 else midiProject.soloTrackIndex = trackIndex } }
        }
        refreshSoloButton()
    }

    /**
     * With no project, the comparison is null against an Int, so the button shows as not selected.
     */
    private fun refreshSoloButton() {
        if (action == ACTION_UPDATE || action == ACTION_DUPLICATE) {
            soloButton?.isSelected = midiProject?.soloTrackIndex == trackIndex
        }
    }

    /**
     * Has 17 entries: position 0 means all channels and positions 1 to 16 are single channels.
     * Position is midiInputChannelNumber + 1, so -1 maps to 0 and channel 0 maps to 1. A missing
     * track gives -1 and so "all channels".
     */
    private fun initMidiInputChannelSpinner() {
        val spinnerArray = ArrayList<String>()
        spinnerArray.add(getString(R.string.all_channels))
        for (i in 1..16) spinnerArray.add(String.format(getString(R.string.channel_with_number), i))
        val spinnerAdapter = ArrayAdapter(mainActivity!!, android.R.layout.simple_spinner_item, spinnerArray)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        midiInputChannelSpinner?.adapter = spinnerAdapter
        val track = mainActivity?.midiProject?.getTrack(trackIndex)
        midiInputChannelSpinner?.setSelection((track?.midiInputChannelNumber ?: -1) + 1)
        if (action == ACTION_UPDATE) {
            midiInputChannelSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                    // Subtracts one to return to the project's scale, where -1 stands for all
                    // channels.
                    mainActivity?.midiProject?.setTrackMidiInputChannelNumber(trackIndex, position - 1)
                }

                override fun onNothingSelected(parentView: AdapterView<*>) {
                    // Do nothing.
                }
            }
        }
        refreshMidiInputChannelSpinner()
    }

    /**
     * Shows the raw stored value, so "-1" appears for all channels.
     */
    private fun refreshMidiInputChannelSpinner() {
        if (action == ACTION_UPDATE) {
            val midiInputChannelTextView = rootView?.findViewById<TextView>(R.id.midiInputChannelTextView)
            if (midiInputChannelTextView != null) midiInputChannelTextView.text = midiProject?.getTrack(trackIndex)?.midiInputChannelNumber.toString()
        }
    }

    /**
     * The spinner position is the auto-fill type index. The track is looked up once here, and the
     * listener keeps using that same object.
     */
    private fun initAutoFillFromChordsViews() {
        val track = midiProject?.getTrack(trackIndex)
        track?.let {
            val autoFillFromChordsType = track.autoFillFromChordsType
            autoFillFromChordsSpinner?.setSelection(autoFillFromChordsType)
        }
        autoFillFromChordsSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Skips the selection the spinner reports for the value already stored, so only a
                // real change runs the update. This listener is attached in every mode, but only
                // update writes to the track.
                if(track == null || position != track.autoFillFromChordsType) {
                    if (action == ACTION_UPDATE) track?.autoFillFromChordsType = position
                    refreshDebugView()
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
                // Do nothing.
            }
        }
    }

    private fun initBassGrooveViews() {
    }


    /**
     * Reached from both the action-view button and onOptionsItemSelected. The spinner position is
     * passed as the channel, on the same 0-based scale as channelNumber.
     */
    private fun addTrack() {
        // Adds the track on the selected output channel with the typed name, then leaves the screen
        // by popping the back stack.
        mainActivity?.midiProject?.addTrack(midiOutputChannelSpinner?.selectedItemPosition ?: 0, trackNameEditText?.text.toString())
        mainActivity?.supportFragmentManager?.popBackStack()
    }

    /**
     * Called from outside with the index of the changed track; changes to other tracks are
     * ignored.
     */
    fun onChangeTracksChannelNumber(trackIndex: Int) {
        if (trackIndex == this.trackIndex) { refreshMidiOutputChannelSpinner() }
    }

    fun onChangeTrackRecord(trackIndex: Int) {
        if (trackIndex == this.trackIndex) {
            refreshRecordButton()
        }
    }

    fun onChangeTrackMute(trackIndex: Int) {
        if (trackIndex == this.trackIndex) {
            refreshMuteButton()
        }
    }

    /**
     * The view re-reads the value from the project rather than using channelNumber.
     */
    fun onChangeTracksMidiInputChannelNumber(trackIndex: Int, channelNumber: Int) {
        if (trackIndex == this.trackIndex) { refreshMidiInputChannelSpinner() }
    }

    /**
     * Refreshes without checking the index, because making any other track solo also deselects
     * this one.
     */
    fun onSoloTrackChange(trackIndex: Int) {
        refreshSoloButton()
    }

    internal fun refreshDebugView() {
    }

    companion object {
        const val TAG = "track_settings_fragment"

        const val ARG_ACTION = "action"
        const val ARG_TRACK_INDEX = "trackIndex"

        // Action for creating a new track
        const val ACTION_CREATE = 0

        // Action for updating the current track
        const val ACTION_UPDATE = 1

        // Action for duplicating the current track
        const val ACTION_DUPLICATE = 2

        /**
         * Stores action and index as arguments so they survive fragment recreation and are read
         * back in onCreate.
         */
        fun newInstance(action: Int, trackIndex: Int): TrackSettingsFragment {
            val fragment = TrackSettingsFragment()
            val args = Bundle()
            args.putInt(ARG_ACTION, action)
            args.putInt(ARG_TRACK_INDEX, trackIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
