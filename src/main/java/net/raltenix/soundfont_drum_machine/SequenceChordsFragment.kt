/*
 * Shows the chords of the edited sequence for one fill mode on a tick timeline, and lets the user
 * add, select and delete them. Creation waits for a first global layout so that the scroll view
 * width is known. Then initChordsMainLayout computes pixels per tick, builds one button per chord
 * and waits for a second layout before drawing beat and division lines, whose height comes from
 * the chord area. A bar strip narrows the visible tick range to one bar or widens it to all bars,
 * and zoom scales the pixels per tick; both end in rebuilding the views. Selecting a chord stores
 * its tick and child index and swaps a SequenceChordFragment editor into the chord container, and
 * adding or deleting a chord also runs the project's auto fill.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import kotlin.math.roundToInt

import net.raltenix.androidmusicscaletool.MusicScaleTool
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.androidmusicscaletool.MusicScaleToolTunedScale
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectChannel
import net.raltenix.midi_project.MidiProjectPattern
import net.raltenix.midi_project.MidiProjectSequence
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils

/**
 * Holds view references and display state shared by all methods. Every method reaches the project
 * through mActivity, and those that need it return early when the activity or project is missing.
 */
class SequenceChordsFragment : Fragment()
{
    private var rootView: View? = null
    private var mActivity: MainActivity? = null

    /**
     * Fill mode passed to every chord lookup, add, remove and editor fragment, so this screen only
     * shows and edits chords of that mode. It is read from the arguments in onCreate and can be
     * changed through setFillType.
     */
    private var mFillType = MidiProject.FILL_MODE_NONE

    private var mTimeSignatureLayout: RelativeLayout? = null
    private var mTimeLinesLayout: RelativeLayout? = null
    private var mBarsLayout: LinearLayout? = null
    private var mTickProgressBar: ProgressBar? = null

    private var mChordsMainLayout: RelativeLayout? = null
    private var mChordsLayout: RelativeLayout? = null

    private var mNoNoteFoundButton: TextView? = null

    private var selectedBar = 0
    /**
     * Pixels per tick, set by calculateTickWidth. Chord margins, the touch-to-tick conversion and
     * line gaps all multiply or divide by it, so they must all use the same current value.
     */
    private var tickWidth = 0f
    /**
     * Progress units per displayed tick, computed as 100 divided by mDisplayTicksCount in
     * initChordsMainLayout. Neither a bar change nor a zoom change recomputes it.
     */
    private var mTickPercent = 0f
    /**
     * Width of the label column at the left, in whole pixels. Every chord button and line is
     * offset by it, and touches left of it are ignored.
     */
    private var noteLabelWidth = 0f

    /**
     * Inclusive tick range shown on screen, set by calculateTickToDisplay. mDisplayTicksCount is
     * end minus start plus one.
     */
    private var mDisplayStartTick = 0
    private var mDisplayEndTick = 0
    private var mDisplayTicksCount = 0
    /**
     * -1 means all bars, otherwise a zero-based bar index. The strip view for bar i is child i +
     * 1, because child 0 is the "all" entry.
     */
    private var mSelectedBarIndex = -1

    private var notesScrollView: TextView? = null

    private var mRowsLabelsLayouts = arrayOfNulls<TextView>(0)

    /**
     * One more than the chord's order among the buttons, because child 0 of mChordsLayout is the
     * row label; -1 means nothing is selected.
     */
    private var mSelectedChordLayoutPosition = -1 // position in layout
    /**
     * Tick of the selected chord. A negative value hides the delete menu item.
     */
    private var mSelectedChordTick = -1           // tick

    /**
     * Counts the global layout passes still awaited: 2 until the first pass runs
     * initChordsMainLayout, 1 while waiting for the pass that draws the lines, then 0. A listener
     * that finds another value only logs.
     */
    private var mObserverType = 0
    private var mMenu: Menu? = null
    private var zoom = 1f

    /**
     * Number of chord buttons built by the last initChordsViews. The empty-state text uses it.
     */
    private var mTotalChordsCpt = 0

    // ------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?

        if (arguments != null) {
            // Without arguments the fill mode stays FILL_MODE_NONE.
            mFillType = arguments!!.getInt(ARG_FILL_TYPE)
        }

        // Converting to Int and back drops the fractional pixel, so every offset adds a whole
        // number.
        noteLabelWidth = resources.getDimension(R.dimen.pattern_note_label_width).toInt().toFloat()
    }

    /**
     * Inflates the layout, caches its views and defers drawing the chords until the first global
     * layout, because calculateTickWidth needs the scroll view's measured width, which is 0 before
     * layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Show options menu:
        setHasOptionsMenu(true)

        mActivity = activity as MainActivity?

        selectedBar = -1

        // To avoid dividing by 0 before the first layout:
        tickWidth = 1f
        mTickPercent = 1f
        mRowsLabelsLayouts = arrayOfNulls(128)

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_sequence_chords, container, false)

        mChordsMainLayout = rootView?.findViewById(R.id.chordsMainLayout)

        mChordsLayout = rootView?.findViewById(R.id.chordsLayout)
        mTimeLinesLayout = rootView?.findViewById(R.id.timeLinesLayout)

        mTimeSignatureLayout = rootView?.findViewById(R.id.timeSignatureLayout)
        mTickProgressBar = rootView?.findViewById(R.id.tickProgressBar)
        mBarsLayout = rootView?.findViewById(R.id.barsLayout)

        mNoNoteFoundButton = rootView?.findViewById(R.id.noNoteFoundButton)
        notesScrollView = rootView?.findViewById(R.id.notesScrollView)

        mObserverType = 2 // waiting for global layout end of 2 observers:
        // The listener removes itself before calling initChordsMainLayout, which registers the
        // second listener. Without the removal, every later layout pass would rebuild the whole
        // chord area again.
        mChordsMainLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (mObserverType == 2) {
                    mChordsMainLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    initChordsMainLayout()
                } else {
                    Log.d("Volcano", "Volcano SequenceChordsFragment::onGlobalLayout already ended ${mObserverType}, width: ${mChordsMainLayout?.width}, height: ${mChordsMainLayout?.height}")
                }
            }
        })

        // Builds the bar strip now. When an edit pattern exists, this also runs
        // calculateTickToDisplay through setSelectedBar, which sets mDisplayTicksCount before
        // initChordsMainLayout divides by it.
        refreshBarsLayout()

        return rootView
    }

    /**
     * Click listeners are set each time the fragment starts and replace earlier ones on the same
     * views.
     */
    override fun onStart()
    {
        super.onStart()

        rootView?.findViewById<Button>(R.id.divisionButton)?.setOnClickListener {
            // Stays -1 when no project is loaded, and the division dialog is opened with that
            // index.
            var sequenceIndex = -1
            if (mActivity != null && mActivity!!.midiProject != null) {
                sequenceIndex = mActivity!!.midiProject!!.getEditSequenceIndex()
            }

            FragmentsUtils.showSequenceDivisionDialogFragment(mActivity, sequenceIndex)
        }

        rootView?.findViewById<ImageButton>(R.id.zoomMinusImageButton)?.setOnClickListener(View.OnClickListener
        {
            // Zooming out steps down by 0.25 until 1, then halves: 1.5, 1.25, 1, 0.5, 0.25.
            // Zooming in mirrors this, so the two buttons retrace the same values.
            if (zoom > 1) {
                zoom -= 0.25f
            } else {
                zoom /= 2
            }

            // refreshAll recomputes the tick width and rebuilds chords, lines and the bar strip
            // with the new zoom.
            refreshAll()
        })
        rootView?.findViewById<ImageButton>(R.id.zoomPlusImageButton)?.setOnClickListener(View.OnClickListener
        {
            if (zoom >= 1) {
                zoom += 0.25f
            } else {
                zoom *= 2
            }

            refreshAll()
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        inflater.inflate(R.menu.fragment_sequence_chords, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Kept so that refreshMenu can toggle the delete item later; until then refreshMenu does
        // nothing.
        mMenu = menu

        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == R.id.action_delete_selected_chord) {
            if (mActivity != null && mActivity!!.midiProject != null) {
                // Removes the chord at the selected tick. Clearing the selection afterwards also
                // swaps in an editor for tick -1. chordsUpdated then refills the dependent parts,
                // and the buttons are rebuilt.
                mActivity!!.midiProject!!.removeChord(mSelectedChordTick, mFillType)
            }
            setSelectedChord(-1, -1, mFillType)
            chordsUpdated()
            initChordsViews()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun refreshMenu()
    {
        if (mMenu != null) {
            var menuItem: MenuItem? = null

            if (mMenu != null) {
                menuItem = mMenu!!.findItem(R.id.action_delete_selected_chord)
            }

            // The delete action is visible only while a chord tick is selected.
            menuItem?.isVisible = (mSelectedChordTick >= 0)
        }
    }

    private fun refreshAll()
    {
        // Order matters: the display range and tick width must be current before the chord buttons
        // and lines are positioned from them. mTickPercent keeps the value set in
        // initChordsMainLayout.
        calculateTickToDisplay()
        calculateTickWidth()
        initChordsViews()
        refreshLinesLayout()
        refreshMenu()
        refreshBarsLayout()
    }

    private fun initChordsMainLayout()
    {
        // The edited sequence index, or -1 when there is no project, is passed on to the overload.
        var sequenceIndex = -1

        if (mActivity != null && mActivity!!.midiProject != null) {
            sequenceIndex = mActivity!!.midiProject!!.getEditSequenceIndex()
        }

        initChordsMainLayout(sequenceIndex)
    }

    /**
     * Runs after the first layout. It clears the chord area and stops if there is no sequence at
     * that index or no edit pattern. Otherwise it sizes the ticks, builds the chord buttons,
     * installs the tap-to-add handler, sets the empty-state text and waits for one more layout
     * before drawing lines.
     */
    private fun initChordsMainLayout(sequenceIndex: Int)
    {
        if (mActivity == null) {
            return
        }

        if (mChordsLayout == null) {
            return
        }

        mChordsLayout?.removeAllViews()

        mRowsLabelsLayouts = arrayOfNulls(128)

        val sequence: MidiProjectSequence? = mActivity?.midiProject?.getSequence(sequenceIndex)
        if (sequence == null) {
            return
        }

        val pattern: MidiProjectPattern? = mActivity?.midiProject?.getEditPattern()
        if (pattern == null) {
            return
        }

        calculateTickWidth()

        // Example: with 96 ticks displayed this is about 1.04 units per tick, so a tick 48 past
        // the start maps to 50.
        mTickPercent = 100f / mDisplayTicksCount.toFloat()

        // Init notes views:
        initChordsViews()

        // Every touch is consumed, but only lifting the finger adds a chord, at the lift x.
        // Touches on chord buttons go to those buttons instead, because a clickable child takes
        // the event before the parent's touch listener runs.
        mChordsLayout?.setOnTouchListener(OnTouchListener { view, motionEvent ->
            val x = motionEvent.x

            if (motionEvent.action == MotionEvent.ACTION_UP) {
                addChord(x.toInt())

                view.performClick()
            }

            // Consume the event
            true
        })

        // The empty-state text shows only when there are no drum notes to display and no chord
        // button was built.
        if ((mActivity?.midiProject?.drumNotesToDisplay?.size ?: 0) > 0) {
            mNoNoteFoundButton?.visibility = View.GONE
        } else {
            if (mTotalChordsCpt == 0) {
                mNoNoteFoundButton?.visibility = View.VISIBLE
            } else {
                mNoNoteFoundButton?.visibility = View.GONE
            }
        }

        mObserverType = 1 // waiting for global layout end of the remaining observer:
        // This pass comes after the chord area has a height, which refreshDivisionsLayout copies
        // into each line. The counter ends at 0, so any further callback only logs.
        mChordsMainLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (mObserverType == 1) {
                    mObserverType--

                    mChordsMainLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    refreshLinesLayout()
                    refreshTickLayout()

                    mObserverType--
                } else {
                    Log.d("Volcano", "Volcano SequenceChordsFragment::onGlobalLayout already ended ${mObserverType}, width: ${mChordsMainLayout?.width}, height: ${mChordsMainLayout?.height}")
                }
            }
        })
    }

    // ------------------------------------------------------------------------
    // Chords layout:

    private fun initChordsViews()
    {
        // Rebuilds the chord area. Child 0 is a row label, followed by one button per chord in
        // ascending tick order within the display range, each placed at (tick - start) × tickWidth
        // + noteLabelWidth. Example: tickWidth 10, label 80, start 96 and a chord at tick 120 give
        // a left margin of 320. The labels are then refined, and the stored selection is applied
        // to the new views, which also replaces the chord editor fragment.
        Log.d("Volcano", "Volcano SequenceChordsFragment::initChordsViews")

        if (mActivity == null) {
            return
        }

        val inflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) {
            return
        }

        mChordsLayout?.removeAllViews()

        // Reset before counting, so the count and each button's captured index match this build.
        mTotalChordsCpt = 0

        // Row label:
        var rowLabelView = inflater.inflate(R.layout.fragment_pattern_row_label, mChordsLayout, false)
        val noteText = (rowLabelView as TextView?)!!

        // The label occupies child 0, which is why chord child indexes are offset by one
        // everywhere.
        mChordsLayout?.addView(noteText)

        var firstChordTickAtThatPosition = -1

        // Add chords views:
        for (tick in mDisplayStartTick until mDisplayEndTick) {
            val chord = mActivity?.midiProject?.getEditSequence()?.getChord(tick, mFillType)

            if (chord != null) {
                val chordLayout = inflater.inflate(R.layout.fragment_sequence_chords_chord, mChordsLayout, false)
                val chordView = chordLayout as Button

                if (firstChordTickAtThatPosition == -1) {
                    firstChordTickAtThatPosition = tick
                }

                // Set position of cell:
                val cellPosition = tick - mDisplayStartTick
                val layoutParams = chordView.layoutParams as RelativeLayout.LayoutParams
                layoutParams.setMargins((cellPosition * tickWidth + noteLabelWidth).toInt(), 0, 0, 0)

                chordView.layoutParams = layoutParams

                // Provisional text built from the tick and the root; refreshChordsViewsInfo
                // replaces it right after the loop.
                chordView.text = getString(R.string.separator_string_slash_string, tick.toString(), chord.root.toString() )

                mChordsLayout?.addView(chordView)

                // Copied into vals so that each listener keeps this chord's child index (count +
                // 1) and tick, rather than reading the property's later value when clicked.
                val cpt = mTotalChordsCpt
                val cptTick = tick
                chordView.setOnClickListener {
                    setSelectedChord(cpt + 1, cptTick, mFillType)
                }

                mTotalChordsCpt++
            }
        }

        refreshChordsViewsInfo()

        // Set selected Chord:
        setSelectedChord(mSelectedChordLayoutPosition, mSelectedChordTick, mFillType)
    }

    /**
     * Walks the same tick range and chord lookups as initChordsViews, so the n-th chord found maps
     * to child n + 1. It therefore relies on the chord set being unchanged since the last rebuild.
     */
    fun refreshChordsViewsInfo()
    {
        if (mActivity == null) {
            return
        }

        var cptChild = 0

        // Update chords views labels:
        for (tick in mDisplayStartTick until mDisplayEndTick) {
            val chord = mActivity?.midiProject?.getEditSequence()?.getChord(tick, mFillType)

            if (chord != null) {
                val cord = mChordsLayout?.getChildAt(cptChild + 1) as Button?

                if (cord != null) {
                    // Fallback label: the note name taken from the root modulo 12, followed by a
                    // question mark. For example, root 62 uses enum entry 2.
                    var text = "${MusicScaleToolEnumNote.values()[chord.root % 12].title}?"

                    val musicScalesInfo: ArrayList<MusicScaleToolTunedScale> = MusicScaleTool.getScales(chord.intervalsBoolean)

                    // The first scale that matches the chord's intervals supplies a short format
                    // template, into which the note name is inserted.
                    if (musicScalesInfo.size > 0) {
                        val templateLabelShort = musicScalesInfo[0].templateLabelShort

                        text = String.format(templateLabelShort, MusicScaleToolEnumNote.values()[chord.root % 12].title)
                    }

                    cord.text = text
                }

                cptChild++
            }
        }
    }

    /**
     * Moves the highlight from the old child index to the new one, touching each only if it is
     * inside the current child count, so -1 or stale positions are skipped. Then it updates the
     * delete item and always replaces the editor in chordFragmentContainer with one for the stored
     * tick, even when that tick is -1.
     */
    private fun setSelectedChord(layoutPosition: Int, tick: Int, fillType: Int)
    {
        if (mSelectedChordLayoutPosition >= 0 && mSelectedChordLayoutPosition < (mChordsLayout?.childCount ?: 0)) {
            val selectedChordView: View? = mChordsLayout?.getChildAt(mSelectedChordLayoutPosition)
            selectedChordView?.isSelected = false
        }

        mSelectedChordLayoutPosition = layoutPosition
        mSelectedChordTick = tick

        if (mSelectedChordLayoutPosition >= 0 && mSelectedChordLayoutPosition < (mChordsLayout?.childCount ?: 0)) {
            val selectedChordView = mChordsLayout?.getChildAt(mSelectedChordLayoutPosition)
            selectedChordView?.isSelected = true
        }

        refreshMenu()

        //--------------------------------------------------------------------

        // Add fragment for editing selected chord:
        var fragmentManager: FragmentManager? = mActivity?.supportFragmentManager
        var fragmentTransaction: FragmentTransaction? = null

        if (fragmentManager != null) {
            fragmentTransaction = fragmentManager.beginTransaction()
        }

        fragmentTransaction?.setCustomAnimations(
            R.anim.fade_in, // newFragmentEnter
            0,              // currentFragmentExit
            0,              // currentFragmentPopEnter
            R.anim.fade_out // previousFragmentPopExit
        )

        if (fragmentTransaction != null) {
            var sequenceIndex = -1

            if (mActivity != null && mActivity!!.midiProject != null) {
                sequenceIndex = mActivity!!.midiProject!!.getEditSequenceIndex()
            }

            // The editor receives the stored tick, not the child index, and replace leaves only
            // this editor in the container.
            fragmentTransaction!!.replace(R.id.chordFragmentContainer, SequenceChordFragment.newInstance(sequenceIndex, mSelectedChordTick, fillType), "sequence_chord_fragment")?.commit()
        }
    }

    // ------------------------------------------------------------------------
    // Gestion des lignes de division:

    fun refreshLinesLayout()
    {
        // Clears only the division line container; refreshDenominatorLinesLayout clears its own
        // time signature container.
        mTimeLinesLayout?.removeAllViews()

        refreshDenominatorLinesLayout()
        refreshDivisionsLayout()
    }

    // Creates vertical lines representing the denominator:
    private fun refreshDenominatorLinesLayout()
    {
        if (mActivity == null) {
            return
        }

        val inflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) {
            return
        }

        // ---------------------------------------

        var sequenceIndex = -1
        var editChannel: Int? = null
        val pattern: MidiProjectPattern?
        var sequence: MidiProjectSequence? = null

        if (mActivity != null && mActivity!!.midiProject != null) {
            sequenceIndex = mActivity!!.midiProject!!.getEditSequenceIndex()
            editChannel = mActivity!!.midiProject!!.getEditChannelNumber()

            sequence = mActivity!!.midiProject!!.getSequence(sequenceIndex)
        }

        // ---------------------------------------

        mTimeSignatureLayout?.removeAllViews()

        if (sequence == null) {
            Log.d("Volcano", "Volcano SequenceChordsFragment::refreshDenominatorLinesLayout sequence is null sequenceIndex=$sequenceIndex channel=$editChannel")
            return
        }

        pattern = if (mActivity != null && mActivity!!.midiProject != null) {
            mActivity!!.midiProject!!.getEditPattern()
        } else {
            null
        }

        if (pattern == null) {
            Log.d("Volcano", "Volcano SequenceChordsFragment::refreshDenominatorLinesLayout pattern is null sequenceIndex=$sequenceIndex channel=$editChannel")
            return
        }

        // Multiplying and dividing by the denominator leaves the numerator, so one bar gives
        // numerator lines and all bars give numerator × numberOfBars. Example: 4/4 with 4 bars and
        // no bar selected gives 16 lines.
        var linesCount = (sequence.denominator * sequence.numerator) / sequence.denominator
        if (mSelectedBarIndex < 0) {
            linesCount = linesCount * sequence.numberOfBars
        }

        val beatCount = sequence.numerator

        // Lines are one denominator step apart: barTickCount 96, denominator 4 and tickWidth 10
        // give 240 px.
        val linesGap = tickWidth * pattern.getBarTickCount() / sequence.denominator

        // Extra start offset read from a dimension resource and passed through a dp-to-pixel
        // conversion for the current display.
        val pattern_denominator_margin_start = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (mActivity!!).resources.getDimension(R.dimen.pattern_denominator_margin_start),
            (mActivity!!).resources.displayMetrics)

        for (lineIdx in 0 until linesCount) {
            val noteView = inflater.inflate(R.layout.fragment_pattern_denominator, mTimeSignatureLayout, false)

            // Set position of cell:
            val cellPosition = lineIdx
            val layoutParams = noteView.layoutParams as RelativeLayout.LayoutParams
            layoutParams.setMargins((cellPosition * linesGap + noteLabelWidth + pattern_denominator_margin_start).toInt(), 0, 0, 0)
            noteView.layoutParams = layoutParams

            if (lineIdx % beatCount == 0) {
                noteView.isSelected = true
            }

            mTimeSignatureLayout?.addView(noteView)
        }
    }

    private fun refreshDivisionsLayout()
    {
        // Draws one line per sequence division across all bars, whichever bar is selected. It
        // needs the edit sequence, its channel and the edit pattern, and returns after logging if
        // any is missing.
        if (activity == null) {
            return
        }

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) {
            return
        }

        var sequenceIndex = -1

        if (mActivity != null && mActivity!!.midiProject != null) {
            sequenceIndex = mActivity!!.midiProject!!.getEditSequenceIndex()
        }

        var editChannelNumber = -1

        if (mActivity != null && mActivity!!.midiProject != null) {
            editChannelNumber = mActivity!!.midiProject!!.getEditChannelNumber()
        }

        val sequence: MidiProjectSequence? = if (mActivity != null && mActivity!!.midiProject != null) {
            mActivity!!.midiProject!!.getEditSequence()
        } else {
            null
        }

        val channel: MidiProjectChannel? = if (mActivity != null && mActivity!!.midiProject != null) {
            mActivity!!.midiProject!!.getChannel(editChannelNumber)
        } else {
            null
        }

        if (sequence == null || channel == null) {
            Log.d("Volcano", "Volcano SequenceChordsFragment::refreshQuantizeLayout sequence is null sequenceIndex=$sequenceIndex channel=$channel")
            return
        }

        val pattern: MidiProjectPattern?

        if (mActivity != null && mActivity!!.midiProject != null) {
            pattern = mActivity!!.midiProject!!.getEditPattern()
        } else {
            pattern = null
        }

        if (pattern == null) {
            Log.d("Volcano", "Volcano SequenceChordsFragment::refreshNotesLayout pattern is null sequenceIndex=$sequenceIndex channel=$channel")
            return
        }

        // Example: division 16 in 4/4 gives 16 lines per bar, and 4 bars give 64 lines.
        val divisionPerBar = sequence.division * sequence.numerator / sequence.denominator
        val numberOfLines = sequence.numberOfBars * divisionPerBar
        // The gap is one division: barTickCount 96 / 16 = 6 ticks, which is 60 px at tickWidth 10.
        val linesGap = tickWidth * pattern.getBarTickCount() / sequence.division

        for (lineIdx in 0 until numberOfLines) {
            val lineLayout = inflater.inflate(R.layout.fragment_pattern_division_line, mTimeLinesLayout, false)
            val lineView = lineLayout

            // Set position of cell:
            val cellPosition = lineIdx
            val layoutParams = lineView.layoutParams as RelativeLayout.LayoutParams
            layoutParams.setMargins((cellPosition * linesGap + noteLabelWidth).toInt(), 0, 0, 0)

            layoutParams.width = 2

            // Lines that start a bar are drawn 5 px wide instead of 2, for example indexes 0, 16,
            // 32 and 48.
            if (lineIdx % divisionPerBar == 0) {
                layoutParams.width = 5
            }

            // Lines span the chord area's height, which is 0 until that area has been laid out.
            // That is why initChordsMainLayout draws lines only after a further layout pass.
            layoutParams.height = mChordsLayout?.height ?: 0

            lineView.layoutParams = layoutParams

            // Add to the layout:
            mTimeLinesLayout?.addView(lineView)
        }
    }

    // ------------------------------------------------------------------------
    // Update tracks progressbar:

    fun refreshTickLayoutPosition(tick: Int)
    {
        // Converts a playback tick to a progress value relative to the display start. Example:
        // start 96, mTickPercent 1.04 and tick 144 give 50.
        val mTickPercentCurrent = ((tick - mDisplayStartTick) * mTickPercent).roundToInt()

        if (mTickProgressBar != null) {
            mTickProgressBar?.progress = mTickPercentCurrent
        }
    }

    private fun refreshTickLayout()
    {
    }

    /**
     * Update bars layout.
     * Bar 0 is "ALL".
     */
    private fun refreshBarsLayout()
    {
        if (activity == null) {
            return
        }

        if (mBarsLayout == null) {
            return
        }

        // Rebuilds the strip from scratch: the "all" entry, then the numbers 1 to numberOfBars.
        // Nothing is added when there is no edit pattern.
        mBarsLayout?.removeAllViews()

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater == null) {
            return
        }

        var pattern: MidiProjectPattern? = null

        if (mActivity != null && mActivity!!.midiProject != null) {
            pattern = mActivity!!.midiProject!!.getEditPattern()
        }

        if (pattern != null) {
            // Adds "all" view:
            val barLayout = inflater.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false)

            val barView = barLayout as ViewGroup
            val barChild = barView.findViewById<TextView>(R.id.text)

            barChild.text = getString(R.string.all)

            mBarsLayout?.addView(barView)

            val barCount = pattern.numberOfBars

            for (barIdx in 0 until barCount) {
                val barInflatedLayout = inflater.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false)

                val barViewChild = barInflatedLayout as ViewGroup
                val barViewChildTextView = barViewChild.findViewById<TextView>(R.id.text)

                barViewChildTextView.text = (barIdx + 1).toString()

                mBarsLayout?.addView(barViewChild)
            }

            val barCount2 = (mBarsLayout?.childCount ?: 0)

            // Each listener captures the child index minus one, so the "all" entry selects -1 and
            // entry 3 selects bar 2. A click also rebuilds the chord and line views.
            for (barIdx2 in 0 until barCount2) {
                val bar = barIdx2 - 1

                mBarsLayout?.getChildAt(barIdx2)?.setOnClickListener(View.OnClickListener
                {
                    setSelectedBar(bar, true)
                })
            }

            // Restores the highlight and display range for the current bar without rebuilding any
            // views.
            setSelectedBar(mSelectedBarIndex, false)
        }
    }

    /**
     * Set selected bar.
     * @param barIndex Bar index from 0 to n.
     * @param refreshNotesLayout Should refresh notes layout?
     */
    private fun setSelectedBar(barIndex: Int, refreshNotesLayout: Boolean)
    {
        // Uncheck all bars:
        val barCount = (mBarsLayout?.childCount ?: 0)

        for (i in 0 until barCount) {
            val barViewChild = mBarsLayout?.getChildAt(i) as ViewGroup?
            val barViewChildView = barViewChild?.findViewById<View>(R.id.floatingActionButton)
            barViewChildView?.isSelected = false
        }

        // barIndex -1 highlights child 0, the "all" entry. An index whose child is missing selects
        // nothing, because getChildAt returns null.
        if (barIndex < (mBarsLayout?.childCount ?: 0)) {
            val barViewChild2 = mBarsLayout?.getChildAt(barIndex + 1) as ViewGroup?
            val barViewChild2View = barViewChild2?.findViewById<View>(R.id.floatingActionButton)
            barViewChild2View?.isSelected = true // Bar "0" is "all" tracks
        }

        val pattern = if (mActivity != null && mActivity!!.midiProject != null) {
            mActivity!!.midiProject!!.getEditPattern()
        } else {
            null
        }

        if (pattern != null) {
            mSelectedBarIndex = barIndex

            // Indexes above numberOfBars fall back to all bars, and calculateTickToDisplay also
            // maps an index equal to numberOfBars to -1.
            if (mSelectedBarIndex > pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }

            calculateTickToDisplay()

            // Chord buttons and lines are rebuilt for the new range only when requested. Tick
            // width and mTickPercent keep their values.
            if (refreshNotesLayout) {
                initChordsViews()

                refreshLinesLayout()
                refreshDivisionsLayout()
            }
        }
    }

    fun setFillType(type: Int)
    {
        // Only stores the mode. Chord buttons that are already built and the current editor keep
        // the old mode until the next rebuild.
        mFillType = type
    }

    //----------------------------------------------------------------------------------------------
    // Callbacks

    fun chordsUpdated()
    {
        // The chord editor changes chords in place: the bass and piano fills follow them.
        mActivity?.midiProject?.let { it.autoFill(it.editSequenceIndex) }
    }

    //----------------------------------------------------------------------------------------------
    // Others

    private fun calculateTickToDisplay()
    {
        // Sets the inclusive display range. All bars show ticks 0 to tickCount - 1, and bar b
        // shows b × barTickCount up to the next bar start minus one. Example: barTickCount 96 and
        // bar 2 give 192 to 287, which is 96 ticks. Without an edit pattern the previous range is
        // kept.
        if (mActivity == null) {
            return
        }

        val pattern = mActivity!!.midiProject?.getEditPattern()

        if (pattern != null) {
            if (mSelectedBarIndex >= pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }

            if (mSelectedBarIndex == -1) {
                mDisplayStartTick = 0
                mDisplayEndTick = pattern.tickCount - 1
            } else {
                mDisplayStartTick = pattern.barTickCount * mSelectedBarIndex
                mDisplayEndTick = mDisplayStartTick + pattern.barTickCount - 1
            }

            mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1
        }
    }

    /**
     * Turns a tap x into a tick and snaps it down to a grid step. It then adds a chord whose root
     * is 60 plus the project's scale root, with intervals 0 and 7, selects it, rebuilds the
     * buttons and updates the fills.
     */
    private fun addChord(x: Int)
    {
        // Touches on the note label column are outside the chord area.
        if (x < noteLabelWidth) {
            return
        }

        val sequence = mActivity?.midiProject?.getEditSequence()
        if (sequence != null) {
            // Converts the touch x back to an absolute tick, mirroring the margin formula used to
            // place chord buttons.
            val tick = ((x - noteLabelWidth) / tickWidth).toInt() + mDisplayStartTick

            // Grid step in ticks: the ticks per bar scaled by denominator / numerator and split
            // into division steps. Example: lengthInTick 384 in 4/4 over 4 bars with division 16
            // gives 384 / 4 / 16 = 6.
            val ticksPerBeat = (sequence.lengthInTick.toFloat() * sequence.denominator / sequence.numerator) / sequence.numberOfBars / sequence.division

            // Snaps down to the start of the step: tick 100 with step 6 becomes 96.
            val finalTick = tick - (tick % ticksPerBeat.toInt())

            mActivity?.midiProject?.addChord(finalTick, 60 + (mActivity?.midiProject?.getScaleRootNote() ?: 0), listOf(0, 7), mFillType)

            // The position from getChordPosition, plus 1 for the row label child, is used as the
            // child index to select.
            val position: Int = sequence.getChordPosition(finalTick, mFillType)

            setSelectedChord(position + 1, finalTick, mFillType)
        } else {
            Log.e("Volcano", "Volcano SequenceChordsFragment::addChord Sequence is null")
        }

        // The selection is stored before the rebuild, and initChordsViews applies it to the new
        // buttons.
        initChordsViews()
        chordsUpdated()
    }

    /**
     * Spreads one bar over the scroll view width minus the label column, scaled by zoom. Example:
     * width 1080, label 80, zoom 1 and barTickCount 96 give about 10.4 px per tick, and zoom 2
     * doubles that.
     */
    private fun calculateTickWidth()
    {
        if (mActivity != null && mActivity!!.midiProject != null) {
            val pattern = mActivity!!.midiProject!!.getEditPattern()

            if (pattern != null) {
                tickWidth = (notesScrollView?.width?.toFloat() ?: 0f) - noteLabelWidth
                tickWidth *= zoom
                tickWidth /= pattern.getBarTickCount().toFloat()
            }
        }
    }

    // ------------------------------------------------------------------------
    // --- Static:

    companion object
    {
        const val TAG = "sequence_chords_fragment"

        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private const val ARG_FILL_TYPE = "fillType"

        // Stores the sequence index and the fill mode in the arguments, and onCreate reads the
        // fill mode back.
        fun newInstance(sequenceIndex: Int, fillType: Int): SequenceChordsFragment
        {
            val fragment = SequenceChordsFragment()
            val args = Bundle()
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            args.putInt(ARG_FILL_TYPE, fillType)
            fragment.arguments = args
            return fragment
        }
    }
}
