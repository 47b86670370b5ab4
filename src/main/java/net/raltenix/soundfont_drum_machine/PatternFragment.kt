/*
 * Draws the pattern being edited as a drum grid and lets the user change it. Each drum note gets a
 * row, and each note-on/note-off pair becomes a coloured bar placed by tick. A bar selector picks
 * either the whole pattern or a single bar; that choice sets the tick window (mDisplayStartTick,
 * mDisplayEndTick, mDisplayTicksCount) that every drawing and hit-test method reads. Because pixel
 * positions depend on the measured width of notesMainLayout, onStart computes the window through
 * refreshBarsLayout and then waits for layout passes before building rows and lines. Tapping a row
 * adds a snapped note, clicking a note deletes it, and long-pressing a note shows its details.
 */
package net.raltenix.soundfont_drum_machine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment

import kotlin.math.roundToInt

import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectNoteOff
import net.raltenix.midi_project.MidiProjectNoteOn
import net.raltenix.midi_project.MidiProjectTrack
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MyColorUtils

class PatternFragment : Fragment() {

    /**
     * Set in both onCreate and onCreateView; the cast throws if the host activity is not a
     * MainActivity, but a null activity is allowed.
     */
    private var mActivity: MainActivity? = null

    private var rootView: View? = null
    private var mTimeLinesLayout: RelativeLayout? = null
    private var mTimeSignatureLayout: RelativeLayout? = null
    private var mTickProgressBar: ProgressBar? = null
    private var mFillDisableZoneView: View? = null
    private var mBarsLayout: LinearLayout? = null
    private var mNotesRowsLayout: LinearLayout? = null
    private var mNoNoteFoundButton: TextView? = null

    /**
     * Indexed by MIDI note value 0..127; a non-null entry is the row view for that note, and null
     * means the note has no row.
     */
    private var mRowsLayouts: Array<ViewGroup?> = arrayOfNulls(128)

    internal var notesMainLayout: LinearLayout? = null
    /**
     * Pixel width of the note label column at the left of each row, truncated to a whole number;
     * every tick-to-pixel conversion subtracts or adds it.
     */
    private var mNoteLabelWidth = 0f
    private var mMenu: Menu? = null
    /**
     * Counts the note-ons found in the display window while the rows are rebuilt; it decides
     * whether the "no note found" button is shown.
     */
    private var mTotalNotesCpt = 0
    /**
     * Pixel width of one tick: (notesMainLayout width - label width) / mDisplayTicksCount. For
     * example, with a width of 1080, a label of 200 and 384 ticks it is 880/384 ≈ 2.29 px.
     */
    private var mTickWidth = 0f
    /**
     * Layout-listener state: 2 while waiting for the first layout with a non-zero width, 1 while
     * waiting for the next layout pass, and -1 once both have run.
     */
    internal var mObserverType = 0
    /**
     * Progress-bar percent per displayed tick, 100 / mDisplayTicksCount; for a window of 96 ticks
     * it is about 1.04.
     */
    private var mTickPercent = 0f
    /**
     * -1 means all bars are shown; otherwise it is the zero-based bar index whose ticks fill the
     * grid.
     */
    private var mSelectedBarIndex = -1
    /**
     * First displayed tick. mDisplayEndTick is the last displayed tick, inclusive, and
     * mDisplayTicksCount is end - start + 1.
     */
    private var mDisplayStartTick = 0
    private var mDisplayEndTick = 0
    private var mDisplayTicksCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dimension is converted to a whole pixel count so that row margins computed from it
        // line up with the label views.
        mNoteLabelWidth = requireContext().resources.getDimension(R.dimen.pattern_note_label_width).toInt().toFloat()
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
        mTickWidth = 1f
        mTickPercent = 1f
        mRowsLayouts = arrayOfNulls(128)

        rootView = inflater.inflate(R.layout.fragment_pattern, container, false)
        notesMainLayout = rootView?.findViewById(R.id.notesMainLayout)
        mNotesRowsLayout = rootView?.findViewById<LinearLayout>(R.id.notesRowsLayout)
        mTimeLinesLayout = rootView?.findViewById(R.id.timeLinesLayout)
        mTimeSignatureLayout = rootView?.findViewById(R.id.timeSignatureLayout)
        mTickProgressBar = rootView?.findViewById(R.id.tickProgressBar)
        mFillDisableZoneView = rootView?.findViewById(R.id.fillDisableZoneView)
        mBarsLayout = rootView?.findViewById(R.id.barsLayout)
        mNoNoteFoundButton = rootView?.findViewById(R.id.noNoteFoundButton)
        // An empty listener makes the button clickable, so taps on it are consumed here.
        mNoNoteFoundButton?.setOnClickListener { }

        return rootView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onStart() {
        super.onStart()
        // The first listener fires on every layout pass until notesMainLayout has a width. It then
        // builds the rows and registers a second listener, which draws the lines and the fill zone
        // on the next pass; this is needed because those lines read the height of the rows just
        // added.
        mObserverType = 2
        notesMainLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // While the width is still 0, the listener stays registered and simply logs, so a
                // later layout pass retries.
                if (mObserverType == 2 && (notesMainLayout?.width ?: 0) > 0) {
                    notesMainLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    refreshNotesLayout()
                } else {
                    Log.d("Volcano", "Volcano PatternFragment::onGlobalLayout already ended mObserverType: " + mObserverType + ", width: " + (notesMainLayout?.width ?: 0) + ", height: " + (notesMainLayout?.height ?: 0))
                    return
                }
                mObserverType = 1
                notesMainLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (mObserverType == 1) {
                            // Decrementing twice leaves mObserverType at -1, so any callback that
                            // is still queued falls into the logging branch.
                            mObserverType--
                            notesMainLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            refreshLinesLayout()
                            refreshFillDisableZone()
                            mObserverType--
                        } else {
                            Log.d("Volcano", "Volcano PatternFragment::onGlobalLayout already ended mObserverType: " + mObserverType + ", width: " + (notesMainLayout?.width ?: 0) + ", height: " + (notesMainLayout?.height
                                    ?: 0))
                        }
                    }
                })
            }
        })

        // Makes the fill-disable zone clickable so it absorbs taps on whatever it covers.
        mFillDisableZoneView?.setOnClickListener { }

        // refreshBarsLayout ends in setSelectedBar, which runs calculateTickToDisplay. This gives
        // the display window a value before the layout listener calls refreshNotesLayout, which
        // divides by mDisplayTicksCount.
        refreshBarsLayout()
        initFillDisableZone()

        // Tells the view model that playback is for editing a sequence; the edit sequence index is
        // passed, or -1 when there is no project.
        mActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCE_EDIT, mActivity?.midiProject?.editSequenceIndex ?: -1)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_pattern, menu)
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu
        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each action opens a screen for the project's current edit sequence, track or channel,
        // passing -1 when no project is loaded. The result of super is returned for every item,
        // handled or not.
        when (item.itemId) {
            R.id.pattern_action_fill_drum_pattern -> FragmentsUtils.showFillDrumPatternFragment(mActivity)
            R.id.action_clear -> FragmentsUtils.showClearPatternDialogFragment(mActivity, mActivity?.midiProject?.editTrackIndex ?: -1)
            R.id.fragmentPatternActionChords -> FragmentsUtils.showSequenceChordsFragment(mActivity, mActivity?.midiProject?.editSequenceIndex ?: -1, MidiProject.FILL_MODE_NONE)
            R.id.fragmentPatternActionMixer -> FragmentsUtils.showMixerFragment(mActivity)
            R.id.fragmentPatternActionProgram -> FragmentsUtils.showChannelProgramFragment(mActivity, mActivity?.midiProject?.editChannelNumber ?: -1)
            R.id.fragmentPatternActionSelectPercussions -> FragmentsUtils.showSelectGridDrumNotesFragment(mActivity)
            R.id.fragmentPatternActionSequenceDivision -> FragmentsUtils.showSequenceDivisionDialogFragment(mActivity, mActivity?.midiProject?.editSequenceIndex ?: -1)
            R.id.fragmentPatternActionSequenceSettings -> FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_UPDATE, mActivity?.midiProject?.editSequenceIndex ?: -1)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun refreshMenu() {
    }

    /**
     * Recomputes the tick window first, because refreshNotesLayout derives mTickWidth and
     * mTickPercent from mDisplayTicksCount.
     */
    fun refreshAll() {
        calculateTickToDisplay()
        refreshNotesLayout()
        refreshMenu()
        refreshBarsLayout()
        refreshFillDisableZone()
    }

    /**
     * Rebuilds every row from scratch. Rows come from drumNotesToDisplay plus any note value that
     * has a note-on anywhere in the pattern. Rows are then attached in ascending note order and
     * each one is filled by refreshRowNotes.
     */
    fun refreshNotesLayout() {
        if (mActivity == null) return
        if (mNotesRowsLayout == null) return
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        mNotesRowsLayout?.removeAllViews()
        mRowsLayouts = arrayOfNulls(128)
        val pattern = mActivity?.midiProject?.editPattern ?: return

        // Every note in the display list gets a row, even one with no notes in the pattern.
        for (i in 0 until (mActivity?.midiProject?.drumNotesToDisplay?.size ?: 0)) {
            val noteValue = mActivity?.midiProject?.drumNotesToDisplay?.get(i) ?: -1
            val rowView = inflater.inflate(R.layout.fragment_pattern_row, mNotesRowsLayout, false) as ViewGroup
            mRowsLayouts[noteValue] = rowView
        }

        Log.d("Volcano", "Volcano PatternFragment::refreshRowNotes mActivity.midiProject mNotesMainLayout?.width: " + notesMainLayout?.width)

        // Assumes calculateTickToDisplay has already set mDisplayTicksCount for the current
        // selection.
        mTickWidth = ((notesMainLayout?.width?.toFloat() ?: 0f) - mNoteLabelWidth) / mDisplayTicksCount
        mTickPercent = 100f / mDisplayTicksCount

        // Scans the whole pattern, not just the display window, so a note played in any bar keeps
        // its row when a single bar is selected.
        for (tickIndex in 0..pattern.tickCount) {
            val tick = pattern.getTick(tickIndex)
            if (tick != null)
                for (i in 0 until tick.notesOn.size) {
                    val noteOn = tick.notesOn[i] as MidiProjectNoteOn
                    // Values outside 0..127 are ignored, and an existing row is never inflated
                    // twice.
                    if (noteOn.value >= 0 && noteOn.value < mRowsLayouts.size && mRowsLayouts[noteOn.value] == null) {
                        val rowView = inflater.inflate(R.layout.fragment_pattern_row, mNotesRowsLayout, false) as ViewGroup
                        mRowsLayouts[noteOn.value] = rowView
                    }
                }
        }

        mTotalNotesCpt = 0
        // Iterating the array by index orders the rows by note value, whatever the order of
        // drumNotesToDisplay.
        for (i in mRowsLayouts.indices) {
            if (mRowsLayouts[i] != null) {
                mNotesRowsLayout?.addView(mRowsLayouts[i])
                // Returning true consumes the whole gesture so the row receives ACTION_UP. The
                // note is added only on release, at the touch x inside the row.
                mRowsLayouts[i]?.setOnTouchListener { v: View, event: MotionEvent ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        addNote(i, event.x.toInt())
                        v.performClick()
                    }
                    true
                }

                refreshRowNotes(i)
            }
        }
        // With a non-empty display list the button is always hidden; otherwise it shows only when
        // no note-on fell inside the display window.
        if ((mActivity?.midiProject?.drumNotesToDisplay?.size ?: 0) > 0) {
            mNoNoteFoundButton?.visibility = View.GONE
        } else {
            mNoNoteFoundButton?.visibility = if (mTotalNotesCpt != 0) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    fun refreshRowNotes(noteUserValue: Int) {
        if (mActivity == null) {
            Log.d("Volcano", "Volcano PatternFragment::refreshRowNotes mActivity IS NULL")
            return
        } else if (mActivity?.midiProject == null) {
            Log.d("Volcano", "Volcano PatternFragment::refreshRowNotes mActivity.midiProject IS NULL")
            return
        }
        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1

        if (mActivity?.midiProject?.getSequence(sequenceIndex) != null) {
            val pattern = mActivity?.midiProject?.editPattern
            if (pattern == null) {
                Log.d("Volcano", "Volcano PatternFragment::refreshRowNotes pattern IS NULL")
                return
            }

            val noteOnIndexes: ArrayList<ArrayList<Int>> = ArrayList()
            // One pending-note-on list per MIDI value; only the entry for noteUserValue is filled
            // in this call.
            for (i in 0..127) {
                noteOnIndexes.add(ArrayList())
            }

            if (noteUserValue < 0) return
            val rowLayout: ViewGroup? = mRowsLayouts[noteUserValue]
            // A note without a row triggers a full rebuild, which creates the row and calls back
            // into this method, so this call stops here.
            if (rowLayout == null) {
                refreshNotesLayout()
                return
            }
            rowLayout.removeAllViews()

            val itemView = inflater.inflate(R.layout.fragment_pattern_row_label, rowLayout, false) as TextView

            // Label
            val noteValueArray = resources.getStringArray(R.array.gm_drum_note_array)
            if (noteUserValue >= 0 && noteUserValue < noteValueArray.size) itemView.text = noteValueArray[noteUserValue]

            val noteValueColorArray = resources.getStringArray(R.array.gm_drum_note_color_array)
            var noteColor = 0
            if (noteUserValue >= 0 && noteUserValue < noteValueColorArray.size)
                // The colour from the array is made fully opaque, so noteColor stays 0 only when
                // the array has no entry for this note and the label keeps its default background.
                noteColor = ColorUtils.setAlphaComponent(Color.parseColor(noteValueColorArray[noteUserValue]), 255)
            else
                Log.d("Volcano", "Volcano PatternFragment::refreshRowNotes NO COLOR for noteValue: $noteUserValue")

            if (noteColor != 0) {
                val lightColor = MyColorUtils.lighten(noteColor, 0.25f)
                // One dp converted to pixels and rounded to the nearest integer for the stroke
                // width.
                val borderSize = (1 * mActivity!!.resources.displayMetrics.density + 0.5f).toInt()
                val shape = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(noteColor, lightColor, noteColor))
                val borderRadius = 2f
                shape.cornerRadius = borderRadius
                shape.setStroke(borderSize, MyColorUtils.setAlpha(Color.BLACK, 0.5f))
                itemView.background = shape
            }
            rowLayout.addView(itemView)

            // search first notes on
            var displayTickCptFirstNoteOn = -1
            // Collects note-on ticks from mDisplayStartTick up to, but not including,
            // mDisplayEndTick, in ascending tick order, so index 0 of the list is always the
            // earliest pending note-on.
            for (tickCpt in mDisplayStartTick until mDisplayEndTick) {
                val tick = pattern.getTick(tickCpt)
                if (tick != null)
                    for (i in 0 until tick.notesOn.size) {
                        val noteOn = tick.notesOn[i] as MidiProjectNoteOn
                        if (noteOn.value == noteUserValue) {
                            noteOnIndexes[noteOn.value].add(tickCpt)
                            if (displayTickCptFirstNoteOn == -1) displayTickCptFirstNoteOn = tickCpt
                            mTotalNotesCpt++
                        }
                    }
            }

            // search notes off
            for (tickCpt in (mDisplayStartTick + 1) until pattern.tickCount) {
                // Note-offs at or before the first note-on found are skipped. When no note-on was
                // found the value stays -1 and every tick passes, but the pending-list check below
                // then skips each note-off.
                if (tickCpt > displayTickCptFirstNoteOn) {
                    val tick = pattern.getTick(tickCpt)
                    if (tick != null)
                        for (i in 0 until tick.notesOff.size) {
                            val noteOff = tick.notesOff[i] as? MidiProjectNoteOff
                            val noteValue = noteOff?.value ?: -1
                            // Skips note-offs for other values and those with no pending note-on
                            // to close.
                            if (noteValue != noteUserValue || noteValue < 0 || noteValue >= noteOnIndexes.size || noteOnIndexes[noteValue].size <= 0) continue

                            // Pairs the note-off with the oldest pending note-on; that entry is
                            // removed after the bar is added.
                            val noteOnTickCpt: Int = noteOnIndexes[noteValue][0]
                            val displayNoteOnTickCpt = noteOnTickCpt - mDisplayStartTick

                            val noteLengthTick = tickCpt - noteOnTickCpt
                            val view = inflater.inflate(R.layout.fragment_pattern_note_on, rowLayout, false) as RelativeLayout
                            var noteColor = ContextCompat.getColor(requireContext(), R.color.textDefault)
                            if (noteValueColorArray != null) {
                                if (noteUserValue >= 0 && noteUserValue < noteValueColorArray.size)
                                    noteColor = ColorUtils.setAlphaComponent(Color.parseColor(noteValueColorArray[noteUserValue]), 255)
                                else
                                    Log.d("Volcano", "Volcano PatternFragment::refreshRowNotes NO COLOR for noteValue: $noteUserValue")
                            }
                            val lightColor = MyColorUtils.lighten(noteColor, 0.25f)
                            val borderSize = (1 * mActivity!!.resources.displayMetrics.density + 0.5f).toInt()
                            val shape = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(noteColor, lightColor, noteColor))
                            val borderRadius = 2f
                            shape.cornerRadius = borderRadius
                            shape.setStroke(borderSize, MyColorUtils.setAlpha(Color.BLACK, 0.5f))
                            view.background = shape
                            val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
                            // Left margin is the label width plus the offset in ticks times
                            // mTickWidth. For example, with start 0, note-on 24, tickWidth 2.5 and
                            // label 200, the margin is 260 px; a note-off at 48 gives a width of
                            // 24 × 2.5 = 60 px.
                            layoutParams.setMargins((displayNoteOnTickCpt * mTickWidth + mNoteLabelWidth).toInt(), 0, 0, 0)
                            layoutParams.width = (noteLengthTick * mTickWidth).toInt()
                            // Enforces a minimum width of three ticks. For example, a 1-tick note
                            // at 2.5 px gives 2 px, which is below 7.5, so the width becomes 2 × 3
                            // = 6 px.
                            if (layoutParams.width < mTickWidth * 3) layoutParams.width = mTickWidth.toInt() * 3
                            view.layoutParams = layoutParams
                            view.minimumWidth = layoutParams.width

                            rowLayout.addView(view)

                            noteOnIndexes[noteValue].removeAt(0)
                            view.contentDescription = "Note"
                            view.setOnClickListener {
                                // Deletes by note-on tick and value, which are captured when the
                                // bar is built, and then redraws this row only.
                                mActivity?.midiProject?.deleteNote(noteOnTickCpt, noteUserValue)
                                refreshRowNotes(noteUserValue)
                            }

                            // Velocity is read from the note-on event at the start tick; "---" is
                            // shown if none is found.
                            val nOn = pattern.getTick(noteOnTickCpt)?.getNoteOnEventByNoteValue(noteUserValue)

                            val desc = "tick on: " + noteOnTickCpt + "\n" +
                                    "value: " + (noteOff?.value ?: -1) + "\n" +
                                    "velocity: " + (nOn?.velocity ?: "---") + "\n\n" +
                                    "tick off: " + tickCpt + "\n\n" +
                                    "duration: " + noteLengthTick + " ticks" + "\n"
                            view.setOnLongClickListener {
                                val builder: AlertDialog.Builder = AlertDialog.Builder(mActivity!!)
                                builder.setTitle("AppCompatDialog")
                                builder.setTitle("desc")
                                builder.setMessage(desc)
                                builder.setNegativeButton("Ok", null)
                                builder.show()
                                true
                            }
                        }
                    else
                        Log.d("Volcano", "Volcano PatternFragment::refreshNotesLayout tick is null sequenceIndex=" + sequenceIndex + " getEditChannelIndex=" + (mActivity?.midiProject?.editTrack?.channelNumber ?: -1) + " tickIndex=" + tickCpt)
                }
            }
        }
    }

    /**
     * Clears the time-line container, then adds the beat markers and the division lines again.
     */
    fun refreshLinesLayout() {
        mTimeLinesLayout?.removeAllViews()
        refreshDenominatorLinesLayout()
        refreshQuantizeLayout()
    }

    /**
     * Draws one beat marker per beat across the label-free width, into the time-signature
     * container, and marks the first marker of each bar as selected.
     */
    private fun refreshDenominatorLinesLayout() {
        val _activity = mActivity ?: return
        val inflater = _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                ?: return

        val sequenceIndex = _activity.midiProject?.editSequenceIndex ?: -1
        val trackIndex = _activity.midiProject?.editTrack?.channelNumber ?: -1
        val sequence = _activity.midiProject?.getSequence(sequenceIndex)
        mTimeSignatureLayout?.removeAllViews()
        if (sequence == null) {
            Log.d("Volcano", "Volcano PatternFragment::refreshDenominatorLinesLayout sequence is null sequenceIndex=$sequenceIndex channel=$trackIndex")
            return
        }
        val pattern = _activity.midiProject?.editPattern
        if (pattern == null) {
            Log.d("Volcano", "Volcano PatternFragment::refreshDenominatorLinesLayout pattern is null sequenceIndex=$sequenceIndex channel=$trackIndex")
            return
        }
        // With integer arithmetic this evaluates to numerator for a non-zero denominator. It is
        // multiplied by the bar count when all bars are shown; for example, 4/4 with 2 bars gives
        // 8 markers.
        var quantize = sequence.denominator * sequence.numerator / sequence.denominator
        if (mSelectedBarIndex < 0) {
            quantize *= sequence.numberOfBars
        }

        val patternWidth = ((notesMainLayout?.width
                ?: 0) - mNoteLabelWidth).toFloat()
        val tickWidth: Float = patternWidth / quantize
        val denominatorMarginStart = _activity.resources.getDimension(R.dimen.pattern_denominator_margin_start)
        val denominatorMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, denominatorMarginStart, _activity.resources.displayMetrics)
        for (i in 0 until quantize) {
            val noteOnView = inflater.inflate(R.layout.fragment_pattern_denominator, mTimeSignatureLayout, false)
            val parms: RelativeLayout.LayoutParams = noteOnView.layoutParams as RelativeLayout.LayoutParams
            parms.setMargins((mNoteLabelWidth + i * tickWidth + denominatorMarginPx).toInt(), 0, 0, 0)
            noteOnView.layoutParams = parms
            // Marks index 0, numerator, 2×numerator and so on, which are the first beats of each
            // bar.
            if (i % sequence.numerator == 0) {
                noteOnView.isSelected = true
            }
            mTimeSignatureLayout?.addView(noteOnView)
        }
    }

    /**
     * Draws vertical grid lines at the sequence's division spacing, with thicker lines at bar
     * boundaries and heights matching the notes rows.
     */
    private fun refreshQuantizeLayout() {
        if (activity == null) return
        val _activity = mActivity ?: return
        val inflater = _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        val sequenceIndex = _activity.midiProject?.editSequenceIndex ?: -1
        val trackIndex = _activity.midiProject?.editTrack?.channelNumber ?: -1
        val sequence = _activity.midiProject?.getSequence(sequenceIndex)
        val track = _activity.midiProject?.getChannel(trackIndex)
        if (sequence == null || track == null) {
            Log.d("Volcano", "Volcano PatternFragment::refreshQuantizeLayout sequence is null sequenceIndex=$sequenceIndex channel=$track")
            return
        }
        val pattern = _activity.midiProject?.editPattern
        if (pattern == null) {
            Log.d("Volcano", "Volcano PatternFragment::refreshNotesLayout pattern is null sequenceIndex=$sequenceIndex channel=$track")
            return
        }

        // Division count per bar. For example, division 4 in 3/4 gives 4 × 3 / 4 = 3 lines per
        // bar; with all 2 bars shown that makes 6 lines.
        val division = sequence.division * sequence.numerator / sequence.denominator
        val quantize = if (mSelectedBarIndex < 0) division * sequence.numberOfBars else division

        val patternWidth = (notesMainLayout?.width?.toFloat() ?: 0f) - mNoteLabelWidth
        val tickWidth: Float = patternWidth / quantize
        for (i in 0 until quantize) {
            val noteOnView = inflater.inflate(R.layout.fragment_pattern_division_line, mTimeLinesLayout, false)
            val parms: RelativeLayout.LayoutParams = noteOnView.layoutParams as RelativeLayout.LayoutParams
            parms.setMargins((mNoteLabelWidth + i * tickWidth).toInt(), 0, 0, 0)
            parms.width = 2
            // Every division-th line falls on a bar start and is drawn 5 px wide; the others are 2
            // px.
            if (i % division == 0) {
                parms.width = 5
            }
            parms.height = mNotesRowsLayout?.height ?: 0
            noteOnView.layoutParams = parms
            mTimeLinesLayout?.addView(noteOnView)
        }
    }

    /**
     * Moves the playback progress bar. For example, with window start 96, 96 ticks shown and tick
     * 144, the progress is 48 × 1.0417 ≈ 50.
     */
    fun refreshTickLayoutPosition(patternTickIndex: Int) {
        if (mTickProgressBar != null) {
            mTickProgressBar?.progress = ((patternTickIndex - mDisplayStartTick) * mTickPercent).roundToInt()
        }
    }

    /**
     * Rebuilds the bar selector: child 0 is "All" and child i is bar i. The stored selection is
     * then reapplied without redrawing notes.
     */
    private fun refreshBarsLayout() {
        if (activity == null) return
        if (mBarsLayout == null) return
        mBarsLayout?.removeAllViews()

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                ?: return
        val pattern = mActivity?.midiProject?.editPattern ?: return

        // All bars
        var barView: ViewGroup = inflater.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false) as ViewGroup
        var textView = barView.findViewById<TextView>(R.id.text)
        textView.text = getString(R.string.all)
        mBarsLayout?.addView(barView)

        for (i in 0 until pattern.numberOfBars) {
            barView = inflater.inflate(R.layout.fragment_pattern_bar, mBarsLayout, false) as ViewGroup
            textView = barView.findViewById(R.id.text)
            textView.text = Integer.toString(i + 1)
            mBarsLayout?.addView(barView)
        }

        for (i in 0 until (mBarsLayout?.childCount ?: 0)) {
            mBarsLayout?.getChildAt(i)?.findViewById<View>(R.id.floatingActionButton)?.setOnClickListener {
                // Child index minus one maps "All" to -1 and bar buttons to zero-based bar
                // indexes.
                setSelectedBar(i - 1, true)
            }
        }
        setSelectedBar(mSelectedBarIndex, false)
    }

    /**
     * Highlights one selector button, stores the selection and recomputes the tick window. Only
     * when asked does it also redraw rows and lines.
     */
    private fun setSelectedBar(barIndex: Int, refreshNotesLayout: Boolean) {
        for (i in 0 until (mBarsLayout?.childCount ?: 0)) {
            val fab = mBarsLayout?.getChildAt(i)?.findViewById<View>(R.id.floatingActionButton)
            fab?.isSelected = false
        }

        if (barIndex < (mBarsLayout?.childCount ?: 0)) {
            // Offset by one because child 0 is the "All" button; barIndex -1 therefore selects
            // child 0.
            val fab = mBarsLayout?.getChildAt(barIndex + 1)?.findViewById<View>(R.id.floatingActionButton)
            fab?.isSelected = true
        }

        val pattern = mActivity?.midiProject?.editPattern
        if (pattern != null) {
            mSelectedBarIndex = barIndex
            // calculateTickToDisplay then also resets any index equal to or above numberOfBars to
            // -1.
            if (mSelectedBarIndex > pattern.numberOfBars) mSelectedBarIndex = -1
            calculateTickToDisplay()

            if (refreshNotesLayout) {
                refreshNotesLayout()
                refreshLinesLayout()
                refreshQuantizeLayout()
            }
        }
    }

    // Reset the size of the fill disable zone
    private fun initFillDisableZone() {
        refreshFillDisableZone()
    }

    /**
     * Collapses the fill-disable zone to 0 × 0 so it covers nothing.
     */
    internal fun refreshFillDisableZone() {
        val rlp = mFillDisableZoneView?.layoutParams as RelativeLayout.LayoutParams?
        rlp?.width = 0
        rlp?.height = 0
        mFillDisableZoneView?.layoutParams = rlp
    }

    /**
     * Converts a tap x inside a row into a tick within the display window and snaps it down to a
     * multiple of one division length. It then adds a note of that length with the track's default
     * velocity and redraws the row.
     */
    private fun addNote(noteUserValue: Int, x: Int) {
        val sequence = mActivity?.midiProject?.editSequence
        if (sequence != null) {
            val track: MidiProjectTrack? = mActivity?.midiProject?.editTrack
            if (track != null) {
                val pattern = mActivity?.midiProject?.editPattern
                if (pattern != null) {
                    // Taps on the label column add nothing.
                    if (x < mNoteLabelWidth) return
                    val bTickCpt = ((x - mNoteLabelWidth) / mTickWidth).toInt() + mDisplayStartTick
                    // Ticks per division. For example, tickCount 384, denominator 4, numerator 4,
                    // 4 bars and division 4 give 384 × 4 / 4 / 4 / 4 = 24.
                    val _tickLength: Int = ((pattern.tickCount * pattern.denominator).toFloat() / pattern.numerator / pattern.numberOfBars / sequence.division).toInt()
                    // Snaps down to the start of the division; for example, tick 50 with length 24
                    // becomes 48, so the note spans 48 to 72.
                    val availableForThisLengthTickStartIndex = bTickCpt - bTickCpt % _tickLength

                    mActivity?.midiProject?.addNote(availableForThisLengthTickStartIndex, noteUserValue, track.defaultVelocity, availableForThisLengthTickStartIndex + _tickLength)
                }
                refreshRowNotes(noteUserValue)
            } else
                Log.d("Volcano", "Volcano PatternFragment::addNote noteValue: $noteUserValue, x: $x. Track IS NULL")
        } else
            Log.d("Volcano", "Volcano PatternFragment::addNote noteValue: $noteUserValue, x: $x. Sequence IS NULL")
    }

    /**
     * Sets the inclusive tick window: the whole pattern when no bar is selected, otherwise one
     * bar. For example, barTickCount 96 and bar 2 give ticks 192..287 and a count of 96.
     */
    private fun calculateTickToDisplay() {
        val _activity = mActivity ?: return
        val pattern = _activity.midiProject?.editPattern
        if (pattern != null) {
            if (mSelectedBarIndex >= pattern.numberOfBars) mSelectedBarIndex = -1

            if (mSelectedBarIndex == -1) {
                mDisplayStartTick = 0
                mDisplayEndTick = pattern.lengthInTick - 1
            } else {
                mDisplayStartTick = mSelectedBarIndex * pattern.barTickCount
                mDisplayEndTick = mDisplayStartTick + pattern.barTickCount - 1
            }

            mDisplayTicksCount = mDisplayEndTick - mDisplayStartTick + 1
        }
    }

    companion object {

        const val TAG = "pattern_fragment"
        const val PADS_TYPE_DRUM = 0


        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): PatternFragment {
            val fragment = PatternFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
