/*
 * Shows a grid of touch pads for the loaded MIDI project: one pad per sequence, then two optional
 * fill pads, then a stop pad. onCreate keeps the host activity. onCreateView inflates the
 * container. onResume and onProjectLoaded rebuild the grid through initSequencesLayout, which
 * sizes the grid first and then places each pad by a running counter. Pad presses send commands to
 * the activity's view model. The public refresh methods copy the view model's playback state back
 * onto pad selection, progress bars and the stop icon. Edit mode shows a per-sequence edit overlay
 * and reduces the options menu to its close item.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import net.raltenix.midi_project.MidiProject
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.NightModeUtils

class PerformFragment : Fragment() {

    /**
     * Set in onCreate. Nearly every later use goes through this field, so most work is skipped
     * while it is null.
     */
    private var mainActivity: MainActivity? = null

    private var rootView: ViewGroup? = null
    private var sequencesLayout: ViewGroup? = null
    private var stopLayout: ViewGroup? = null
    private var fillLayout: ViewGroup? = null
    private var fillBreakLayout: ViewGroup? = null
    private var sequenceDivisionProgressBar: ProgressBar? = null

    /**
     * Holds one entry per sequence pad, in sequence order, so a sequence index is also a list
     * index. Fill and stop pads are kept in their own fields, not here.
     */
    private var sequencesLayouts = mutableListOf<ViewGroup>()

    /**
     * Index of the pad last marked as playing (here) or queued (next), so the old mark can be
     * cleared before a new one is set. -1 means no pad.
     */
    private var lastPlayingSequenceIndex = 0
    private var lastNextSequenceIndex = 0
    /**
     * Grid size, overwritten by refreshRowsColsNumber before every rebuild.
     */
    private var rowsNumber = 4
    private var columnsNumber = 4
    /**
     * Number of pads placed so far during a rebuild. Pad n goes into row n / columnsNumber.
     */
    private var buttonsCpt = 0

    private var editMode: Boolean = false
    /**
     * When true, the two fill pads are added, and they count toward the grid size.
     */
    private var showFillControls: Boolean = false

    /**
     * Stays null until onCreateOptionsMenu runs, and refreshMenu does nothing until then.
     */
    internal var menu: Menu? = null
    private var menuItemBpm: MenuItem? = null

    /**
     * Updates both the pad overlays and the menu, so the two never disagree about the mode.
     */
    private fun setEditMode(enable: Boolean) {
        editMode = enable
        refreshSequencesEditMode()
        refreshMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity is of another type.
        mainActivity = activity as MainActivity?

        lastPlayingSequenceIndex = -1
        // -1 means nothing is marked yet, so the first refresh has no old pad to clear.
        lastNextSequenceIndex = -1
        fillLayout = null
        fillBreakLayout = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Puts the view model into sequence playing mode before any pad exists.
        mainActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCE, 1)
        setHasOptionsMenu(true)

        refreshProjectInfo()

        rootView = inflater.inflate(R.layout.fragment_perform, container, false) as ViewGroup
        sequencesLayout = rootView!!.findViewById(R.id.sequencesLayout)
        sequenceDivisionProgressBar = rootView!!.findViewById(R.id.sequenceDivisionProgressBar)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Comparing with true turns a missing project into false.
        showFillControls = mainActivity?.midiProject?.showFillControls() == true
        refreshToolbarTitle()
        initSequencesLayout()
        refreshBpmViewsValues()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_perform, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        menuItemBpm = menu.findItem(R.id.fragmentPerformActionBpm)

        // Runs here because refreshMenu returns early until the menu field has been stored.
        refreshMenu()
        refreshBpmViewsValues()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // No branch returns early, so every item also reaches the superclass, and its result is
        // the return value.
        when (item.itemId) {
            R.id.action_open_project -> FragmentsUtils.showProjectsFragment(mainActivity)
            R.id.action_project_settings -> FragmentsUtils.showProjectSettingsFragment(mainActivity)
            R.id.fragmentPerformActionBpm -> FragmentsUtils.showProjectBpmFragment(mainActivity)
            // Only acts when already in edit mode. The edit item below toggles the mode either
            // way.
            R.id.fragmentPerformActionCloseEditMode -> if (editMode) setEditMode(false)
            R.id.fragmentPerformActionEdit -> setEditMode(!editMode)
            R.id.fragmentPerformActionMidi -> FragmentsUtils.showMidiConnectionsFragment(mainActivity)
            R.id.fragmentPerformActionMixer -> FragmentsUtils.showMixerPercussionFragment(mainActivity)
            // channel index 9 is the percussion channel
            R.id.fragmentPerformActionProgram -> FragmentsUtils.showChannelProgramFragment(mainActivity as FragmentActivity?, 9)
            R.id.fragmentPerformActionReorder -> FragmentsUtils.showSequencesOrderFragment(mainActivity)
            R.id.fragmentPerformActionSwitchNightMode -> NightModeUtils.switchNightTheme(mainActivity as Context?)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun refreshMenu() {
        val menu = this.menu ?: return
        // In edit mode every listed item is hidden except the close item. The program item is not
        // listed, so its visibility is never changed here.
        menu.findItem(R.id.fragmentPerformActionBpm)?.isVisible = !editMode
        menu.findItem(R.id.fragmentPerformActionMixer)?.isVisible = !editMode
        menu.findItem(R.id.fragmentPerformActionReorder)?.isVisible = !editMode
        menu.findItem(R.id.fragmentPerformActionEdit)?.isVisible = !editMode
        menu.findItem(R.id.fragmentPerformActionCloseEditMode)?.isVisible = editMode
        menu.findItem(R.id.action_open_project)?.isVisible = !editMode
        menu.findItem(R.id.action_project_settings)?.isVisible = !editMode
        menu.findItem(R.id.fragmentPerformActionMidi)?.isVisible = !editMode
        menu.findItem(R.id.fragmentPerformActionSwitchNightMode)?.isVisible = !editMode
    }

    private fun refreshProjectInfo() {
        val mainActivity = this.mainActivity ?: return
        val actionBar = mainActivity.supportActionBar
        // Clears the title and subtitle. refreshToolbarTitle sets them again in onResume.
        actionBar?.title = null
        actionBar?.subtitle = null
    }

    private fun refreshRowsColsNumber() {
        val buttonsNumber = (this.mainActivity?.midiProject?.sequenceCount ?: 0) + 1 // "+1" pour le bouton STOP
        // Example: 6 sequences plus the stop pad make 7 buttons, or 9 with fill controls.
        refreshRowsColsNumber(if (showFillControls) buttonsNumber + 2 else buttonsNumber)
    }

    /**
     * Picks the grid for buttonsNb pads. buttonsNb is at least 1 because the stop pad is always
     * counted.
     */
    private fun refreshRowsColsNumber(buttonsNb: Int) {
        val orientation = mainActivity?.resources?.configuration?.orientation
        if (orientation != null && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Four or fewer pads fit on one landscape row, for example 3 pads give a 1×3 grid.
            if (buttonsNb <= 4) {
                rowsNumber = 1
                columnsNumber = buttonsNb
            } else {
                rowsNumber = 2
                columnsNumber = 4
                // grow columns and rows alternately until every button fits
                var switchCond = false
                // Example with 11 pads: 2×4=8 is too small, so it becomes 2×5=10, still too small,
                // then 3×5=15.
                while (rowsNumber * columnsNumber < buttonsNb) {
                    if (switchCond) {
                        rowsNumber++
                        switchCond = false
                    } else {
                        columnsNumber++
                        switchCond = true
                    }
                }
            }
        } else {
            when {
                // In portrait, four or fewer pads are stacked in a single column.
                buttonsNb <= 4 -> {
                    rowsNumber = buttonsNb
                    columnsNumber = 1
                }
                // Any count from 5 to 8 gets a fixed 4×2 grid. For example, 5 pads fill rows 0 to
                // 2 and leave row 3 empty.
                buttonsNb <= 8 -> {
                    rowsNumber = 4
                    columnsNumber = 2
                }
                // Above 10 pads, it starts at 5×2 and adds columns first, then rows. Example with
                // 11 pads: 5×3=15. Counts of 9 and 10 fall to the fixed 5×2 below.
                buttonsNb > 10 -> {
                    rowsNumber = 5
                    columnsNumber = 2
                    var switchCond = false
                    // Same alternating growth as in landscape, stopping once every pad has a cell.
                    while (rowsNumber * columnsNumber < buttonsNb) {
                        if (switchCond) {
                            rowsNumber++
                            switchCond = false
                        } else {
                            columnsNumber++
                            switchCond = true
                        }
                    }
                }
                else -> {
                    rowsNumber = 5
                    columnsNumber = 2
                }
            }
        }
    }

    private fun initSequencesLayout() {
        refreshRowsColsNumber()

        val mainActivity = this.mainActivity
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val sequencesLayout = sequencesLayout
        if (rootView != null && sequencesLayout != null) {
            // Clearing first keeps a rebuild on resume or project load from adding a second set of
            // pads.
            sequencesLayout.removeAllViews()
            for (row in 0 until rowsNumber) {
                val rowView = inflater.inflate(R.layout.fragment_perform_row, sequencesLayout, false) as ViewGroup
                sequencesLayout.addView(rowView)
            }

            // A new list restarts indices at 0, so they line up again with sequence indices.
            sequencesLayouts = mutableListOf()
            buttonsCpt = 0
            // Placement order is sequences first, then the break fill, then the end fill, then
            // stop. Example with 2 columns: the fifth pad (counter 4) lands in row 2.
            for (i in 0 until (mainActivity.midiProject?.sequenceCount ?: 0)) {
                // getChildAt returns null past the last row, and initSequenceLayout then skips
                // that pad.
                initSequenceLayout(i, sequencesLayout.getChildAt(buttonsCpt / columnsNumber) as ViewGroup?)
                buttonsCpt++
            }

            if (showFillControls) {
                initFillBreakLayout(sequencesLayout.getChildAt(buttonsCpt / columnsNumber) as ViewGroup?)
                buttonsCpt++
                initFillEndLayout(sequencesLayout.getChildAt(buttonsCpt / columnsNumber) as ViewGroup?)
                buttonsCpt++
            }

            initStopLayout(sequencesLayout.getChildAt(buttonsCpt / columnsNumber) as ViewGroup?)
            buttonsCpt++
        }

        // Runs after all pads exist, so the playing and queued marks and the edit overlays are
        // applied to the new views.
        refreshPlayingInfo()
        refreshSequencesEditMode()
    }

    private fun initSequenceLayout(sequenceIndex: Int, rowLayout: ViewGroup?) {
        if (rowLayout == null) return

        // Returns without adding a pad if there is no activity to provide an inflater.
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return
        val layout = inflater.inflate(R.layout.fragment_perform_sequence, rowLayout, false) as ViewGroup
        rowLayout.addView(layout)
        sequencesLayouts.add(layout)

        // Acts on press rather than release, so the sequence is queued as soon as the pad is
        // touched.
        layout.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Queues this sequence and starts playback. The next line moves the progress
                    // bar to this pad.
                    mainActivity?.viewModel?.setNextPlayingSequenceIndexAndStart(sequenceIndex)
                    refreshNextSequence()
                }
                // Release is reported as a click. The view's own onTouchEvent then decides what
                // the listener returns.
                MotionEvent.ACTION_UP -> v?.performClick()
            }
            v?.onTouchEvent(event) ?: true
        }

        val editLayout: ViewGroup? = layout.findViewById(R.id.editLayout)
        // This overlay is visible only in edit mode. Tapping it selects the sequence for editing
        // and opens the drum pads screen.
        editLayout?.setOnClickListener { _ ->
            mainActivity?.midiProject?.setEditSequenceIndex(sequenceIndex)
            FragmentsUtils.showDrumPadsFragment(mainActivity)
        }

        refreshSequenceInfo(sequenceIndex)
    }

    private fun refreshSequenceInfo(sequenceIndex: Int) {
        // Ignores indices without a pad, for example while the list is still empty.
        if (sequenceIndex < 0 || sequenceIndex >= sequencesLayouts.size) return
        val sequence = mainActivity?.midiProject?.getSequence(sequenceIndex)
        val sequenceLayout = sequencesLayouts[sequenceIndex]

        // A null or empty label falls back to the 1-based number, so index 0 is shown as "1".
        val sequenceName = if (sequence?.label.isNullOrEmpty()) (sequenceIndex.inc()).toString() else sequence?.label
        sequenceLayout.findViewById<TextView>(R.id.nameTextView).text = sequenceName
    }

    private fun refreshPlayingSequence() {
        // Clears the previous playing mark before marking the current one. The mark is only set
        // when the project returns a sequence for that index.
        if (lastPlayingSequenceIndex >= 0 && lastPlayingSequenceIndex < sequencesLayouts.size) {
            val sequenceLayout = sequencesLayouts[lastPlayingSequenceIndex]
            mainActivity?.midiProject?.getSequence(lastPlayingSequenceIndex)?.let { sequenceLayout.isSelected = false }
        }
        // -1 stands for nothing playing, and the range check then skips the marking.
        val playingSequenceIndex = mainActivity?.viewModel?.playingSequenceIndex ?: -1
        if (playingSequenceIndex >= 0 && playingSequenceIndex < sequencesLayouts.size) {
            val sequenceLayout = sequencesLayouts[playingSequenceIndex]
            mainActivity?.midiProject?.getSequence(playingSequenceIndex)?.let { sequenceLayout.isSelected = true }
        }
        lastPlayingSequenceIndex = playingSequenceIndex
    }

    private fun refreshNextSequence() {
        // Hides the old bar before showing the new one, so at most one queued-sequence bar is
        // visible.
        if (lastNextSequenceIndex >= 0 && lastNextSequenceIndex < sequencesLayouts.size) {
            sequencesLayouts[lastNextSequenceIndex].findViewById<View>(R.id.nextSequenceProgressBar).visibility = View.GONE
        }
        val nextPlayingSequenceIndex = mainActivity?.viewModel?.nextPlayingSequenceIndex ?: -1
        if (nextPlayingSequenceIndex >= 0 && nextPlayingSequenceIndex < sequencesLayouts.size) {
            sequencesLayouts[nextPlayingSequenceIndex].findViewById<View>(R.id.nextSequenceProgressBar).visibility = View.VISIBLE
        }
        lastNextSequenceIndex = nextPlayingSequenceIndex
    }

    private fun refreshSequencesEditMode() {
        // Goes over sequence pads only. The fill and stop pads have no edit overlay handled here.
        for (sequenceLayout in sequencesLayouts) {
            sequenceLayout.findViewById<ViewGroup>(R.id.editLayout)?.visibility = if (editMode) View.VISIBLE else View.GONE
        }
    }

    private fun initFillBreakLayout(rowLayout: ViewGroup?) {
        val mainActivity = this.mainActivity
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (rowLayout == null) return

        // The break pad shares its layout with the end pad and differs only in its label and its
        // mode.
        fillBreakLayout = inflater.inflate(R.layout.fragment_perform_fill, rowLayout, false) as ViewGroup
        rowLayout.addView(fillBreakLayout)
        fillBreakLayout?.findViewById<TextView>(R.id.nameTextView)?.setText(R.string.fill_a__cr)

        fillBreakLayout?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Pressing toggles between break and none, so a second press on an active
                    // break pad turns it off.
                    val breakMode = mainActivity.viewModel?.playingFillMode == MidiProject.FILL_MODE_BREAK
                    mainActivity.viewModel?.playingFillMode =
                            if (breakMode) MidiProject.FILL_MODE_NONE else MidiProject.FILL_MODE_BREAK
                    refreshPlayingFillInfo()
                }
                MotionEvent.ACTION_UP -> v?.performClick()
            }
            v?.onTouchEvent(event) ?: true
        }
    }

    private fun initFillEndLayout(rowLayout: ViewGroup?) {
        val mainActivity = this.mainActivity
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (rowLayout == null) return

        // Stored in fillLayout, which refreshPlayingFillInfo marks as selected for the end mode.
        fillLayout = inflater.inflate(R.layout.fragment_perform_fill, rowLayout, false) as ViewGroup
        rowLayout.addView(fillLayout)
        fillLayout?.findViewById<TextView>(R.id.nameTextView)?.setText(R.string.fill_b__cr)

        fillLayout?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Toggles between end and none. This handler does not redraw, so the selection
                    // shows when refreshPlayingFillInfo next runs.
                    val endMode = mainActivity.viewModel?.playingFillMode == MidiProject.FILL_MODE_END
                    mainActivity.viewModel?.playingFillMode =
                            if (endMode) MidiProject.FILL_MODE_NONE else MidiProject.FILL_MODE_END
                }
                MotionEvent.ACTION_UP -> v?.performClick()
            }
            v?.onTouchEvent(event) ?: true
        }
    }

    private fun initStopLayout(rowLayout: ViewGroup?) {
        val mainActivity = this.mainActivity
        val inflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The pad is added only when the container views and the row exist. The icon refresh below
        // runs either way.
        if (rootView != null && sequencesLayout != null && rowLayout != null) {
            stopLayout = inflater.inflate(R.layout.fragment_perform_stop, rowLayout, false) as ViewGroup
            rowLayout.addView(stopLayout)
            stopLayout?.findViewById<TextView>(R.id.nameTextView)?.setText(R.string.stop)

            stopLayout?.setOnTouchListener { v, event ->
                when (event?.action) {
                    // Stops playback on press, not on release.
                    MotionEvent.ACTION_DOWN -> mainActivity.viewModel?.stopPlaying()
                    MotionEvent.ACTION_UP -> v?.performClick()
                }
                v?.onTouchEvent(event) ?: true
            }
        }

        refreshStopLayout()
    }

    private fun refreshStopLayout() {
        val iconDisabler: ImageView? = stopLayout?.findViewById(R.id.iconDisableImageView)
        // A missing view model counts as a stopped clock.
        val clockIsRunning = mainActivity?.viewModel?.clockIsRunning() ?: false
        if (clockIsRunning) {
            iconDisabler?.visibility = View.GONE
        } else {
            // The disabling icon shows whenever the clock is not running.
            iconDisabler?.visibility = View.VISIBLE
        }
    }

    /**
     * Redraws every playback mark from the current view model state, each part reading that state
     * on its own.
     */
    fun refreshPlayingInfo() {
        refreshNextSequence()
        refreshPlayingSequence()
        refreshPlayingFillInfo()
        refreshStopLayout()
    }

    fun refreshPlayingFillInfo() {
        val mainActivity = this.mainActivity ?: return

        fillLayout?.let {
            // The fill mode holds one value at a time, so at most one of the two fill pads is
            // selected.
            val selectedValue = mainActivity.viewModel?.playingFillMode == MidiProject.FILL_MODE_END
            it.isSelected = selectedValue
            it.findViewById<TextView>(R.id.nameTextView)?.isEnabled = true
        }

        fillBreakLayout?.let {
            val selectedValue = mainActivity.viewModel?.playingFillMode == MidiProject.FILL_MODE_BREAK
            it.isSelected = selectedValue
            it.findViewById<TextView>(R.id.nameTextView)?.isEnabled = true
        }

        // Ends by reapplying the menu visibility for the current edit mode.
        refreshMenu()
    }

    private fun refreshBpmViewsValues() {
        if (menuItemBpm != null) {
            // Skipped until the menu exists. toInt drops any fraction of the tempo before it is
            // formatted.
            menuItemBpm?.title = getString(R.string.bpm_with_value_cr,  mainActivity?.midiProject?.bpm?.toInt())
        }
    }

    fun refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int) {
        // Shows progress after the current division. With 4 divisions, index 0 gives 25 and index
        // 3 gives 100. Multiplying before the integer division keeps precision, for example 3
        // divisions at index 0 give 33. The division count must be nonzero, because integer
        // division by zero throws.
        sequenceDivisionProgressBar?.progress = 100 * (sequenceDivisionIndex.inc()) / sequenceNumberOfDivisions
    }

    private fun refreshToolbarTitle() {
        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(mainActivity, getString(R.string.perform))
    }

    fun onProjectLoaded() {
        // The fill flag is read again before rebuilding, because the new project can change the
        // grid size.
        showFillControls = mainActivity?.midiProject?.showFillControls() == true
        initSequencesLayout()
        refreshBpmViewsValues()
        refreshToolbarTitle()
    }

    companion object {

        const val TAG = "perform_fragment"

        /**
         * Takes no arguments, so all state comes from the host activity once the fragment is
         * attached.
         */
        fun newInstance(): PerformFragment {
            return PerformFragment()
        }
    }

}
