/*
 * A fragment that draws the note-on velocities of the pattern being edited as coloured bars and
 * lets the user drag across them to change velocities. onCreate reads the note filter and tick
 * range from its arguments. onCreateView binds the views and waits for the first layout of the
 * notes area, because drawing needs measured widths and heights. onStart wires the scroll bar and
 * zoom buttons, and onResume recomputes sizes and rebuilds the note spinner. Touches go to slide,
 * which writes velocities through setTickValue and then redraws with initNotesLayout. All drawing
 * shares tickWidth, which stays 0 until horizontalScrollLayout has a width.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment

import kotlin.math.roundToInt

import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_project.MidiProjectChannel
import net.raltenix.midi_project.MidiProjectNoteOff
import net.raltenix.midi_project.MidiProjectNoteOn
import net.raltenix.midi_project.MidiProjectPattern
import net.raltenix.midi_project.MidiProjectTick
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.MyColorUtils
import net.raltenix.soundfont_drum_machine.views.ScrollBarView

class PatternVelocityFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var rootView: View? = null
    private var scrollPosition: Float = 0f

    /**
     * The notes-layout listener reads this value. It is set to 2 just before that listener is
     * registered, and the listener runs its one-time build only while the value is still 2.
     */
    private var mObserverType: Int = 0

    private var scrollBarView: ScrollBarView? = null
    private var zoomMinusImageButton: ImageButton? = null
    private var zoomPlusImageButton: ImageButton? = null
    private var keySpinner: Spinner? = null

    private var mNotesMainLayout: RelativeLayout? = null
    private var timeLinesLayout: ViewGroup? = null
    private var timeSignatureLayout: ViewGroup? = null
    private var tickProgressBarContainer: ViewGroup? = null
    private var horizontalScrollLayout: ViewGroup? = null
    private var progressLayout: ViewGroup? = null

    /**
     * A value of -1 shows and edits every note. Any other value limits drawing, sliding and the
     * title to that one MIDI note number.
     */
    private var noteValue: Int = -1
    private var mLastSlideX: Float = -1f
    /**
     * A value of -1 means the current gesture has no previous touch yet, so the next slide only
     * records where it is and fills nothing.
     */
    private var mLastSlideTick: Int = -1
    private var mLastSlideValue: Int = 127
    /**
     * The start and end ticks form an inclusive range of pattern ticks. An end below zero is
     * replaced by the pattern length in onStart.
     */
    private var mDisplayStartTick: Int = 0
    private var mDisplayEndTick: Int = 0
    private var mDisplayTicksCount: Int = 0
    /**
     * Horizontal pixels per tick. It is the scroll area width times the editor zoom, divided by
     * the ticks in one bar.
     */
    private var tickWidth: Float = 0f
    private var patternLengthInTick: Int = 1
    /**
     * Indexed by MIDI note value. Each entry must be a string that Color.parseColor accepts.
     */
    private var drumNoteColorArray: Array<String> = arrayOf()
    private var drumNotesStrings: Array<String> = arrayOf()
    /**
     * Gives the order of the spinner entries. Spinner position p > 0 maps to the value at index p
     * - 1.
     */
    private var drumNotesValuesSorted: ArrayList<Int> = ArrayList()


    /**
     * Pairs a note-on with the pattern tick it was found on, so initNotesLayout can measure the
     * distance to its matching note-off.
     */
    inner class MyNoteOn(on: MidiProjectNoteOn, i: Int) {
        var noteOn: MidiProjectNoteOn
        var tick: Int = 0

        init {
            noteOn = on
            tick = i
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?

        noteValue = arguments?.getInt(ARG_NOTE_VALUE) ?: noteValue

        // Bundle.getInt returns 0 for a missing key, so each elvis default applies only when the
        // fragment has no arguments at all.
        mDisplayStartTick = arguments?.getInt(ARG_DISPLAY_START_TICK) ?: mDisplayStartTick
        mDisplayEndTick = arguments?.getInt(ARG_DISPLAY_END_TICK) ?: mDisplayEndTick

        drumNoteColorArray = resources.getStringArray(R.array.gm_drum_note_color_array)
        drumNotesStrings = resources.getStringArray(R.array.gm_drum_note_array)
        drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = View.inflate(context, R.layout.fragment_pattern_velocity, null)

        scrollBarView = rootView?.findViewById(R.id.scrollBarView)
        zoomMinusImageButton = rootView?.findViewById(R.id.zoomMinusImageButton)
        zoomPlusImageButton = rootView?.findViewById(R.id.zoomPlusImageButton)
        keySpinner = rootView?.findViewById(R.id.keySpinner)

        timeLinesLayout = rootView?.findViewById(R.id.timeLinesLayout)
        timeSignatureLayout = rootView?.findViewById(R.id.timeSignatureLayout)
        tickProgressBarContainer = rootView?.findViewById(R.id.tickProgressBarContainer)
        horizontalScrollLayout = rootView?.findViewById(R.id.horizontalScrollLayout)
        progressLayout = rootView?.findViewById(R.id.progressLayout)

        // When the project has an edit pattern, this resets the range to the whole pattern and
        // overrides the start and end ticks taken from the arguments.
        calculateTickToDisplay()

        mNotesMainLayout = rootView?.findViewById(R.id.notesLayout)
        mObserverType = 2
        // Bars and grid lines depend on the measured width and height of the notes area, so the
        // first build waits for layout. The listener then removes itself, so the later layout
        // passes caused by adding bar views do not rebuild again.
        mNotesMainLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (mObserverType == 2) {
                    mNotesMainLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    calculateTickWidth()
                    initNotesLayout()
                    refreshLinesLayout()
                    refreshScrollBarView()
                    refreshScrollableViewsPosition()
                } else {
                    val i: Int = mObserverType
                    Log.d(
                        "Volcano", "Volcano PatternVelocityFragment::onGlobalLayout already ended " + i + " width=" + mNotesMainLayout!!.width + ", height" + mNotesMainLayout!!.height
                    )
                }
            }
        })

        // The listener returns true for every event, so the notes area consumes the whole gesture.
        // ACTION_DOWN clears the slide anchor so a new drag does not fill ticks back to where the
        // last gesture ended.
        mNotesMainLayout?.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mLastSlideTick = -1
                    mLastSlideX = -1f
                    slide(event.x, event.y)
                }
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                    slide(event.x, event.y)
                }
                else -> {
                    slide(event.x, event.y)
                }
            }
            true
        }
        return rootView
    }


    override fun onStart() {
        super.onStart()

        val pattern: MidiProjectPattern? = mActivity?.getMidiProject()?.getEditPattern()

        if (pattern != null) {
            // A negative end tick means "up to the end of the pattern".
            if (mDisplayEndTick < 0) {
                mDisplayEndTick = pattern.getLengthInTick()
            }
        } else {
            Log.d("Volcano", "Volcano PatternVelocityFragment::onCreate() pattern IS NULL")
        }

        mDisplayTicksCount = (mDisplayEndTick - mDisplayStartTick) + 1

        // Restores the scroll bar caption from the editor position stored on the edit sequence, so
        // the view reopens where it was last scrolled.
        scrollBarView?.setCaptionPosition(mActivity?.getMidiProject()?.getEditSequence()?.getGridEditorPositionX() ?: 0f)


        // The new position is stored on the sequence first, and then read back to move the
        // scrollable views.
        scrollBarView?.setOnChange { scrollX ->
            mActivity?.getMidiProject()?.getEditSequence()?.setGridEditorPositionX(scrollX)
            refreshScrollableViewsPosition(mActivity?.getMidiProject()?.getEditSequence()?.getGridEditorPositionX() ?: 0f)
        }

        // Zoom steps down by 0.25 while above 1 and halves at or below 1. For example 1.25 → 1.0 →
        // 0.5 → 0.25.
        zoomMinusImageButton?.setOnClickListener { view ->
            var oldZoom = mActivity?.getMidiProject()?.getEditSequence()?.getGridEditorZoom() ?: 1.0f
            oldZoom = if (oldZoom > 1.0f) oldZoom - 0.25f
            else oldZoom / 2
            mActivity?.getMidiProject()?.getEditSequence()?.setGridEditorZoom(oldZoom)
            refreshAll()
        }
        zoomMinusImageButton?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }

        // This mirrors the minus button: it doubles below 1 and adds 0.25 from 1 up. For example
        // 0.25 → 0.5 → 1.0 → 1.25, so pressing plus after minus returns to the same zoom.
        zoomPlusImageButton?.setOnClickListener { view ->
            var oldZoom = mActivity?.getMidiProject()?.getEditSequence()?.getGridEditorZoom() ?: 1.0f
            oldZoom = if (oldZoom >= 1.0f) oldZoom + 0.25f
            else oldZoom * 2
            mActivity?.getMidiProject()?.getEditSequence()?.setGridEditorZoom(oldZoom)
            refreshAll()
        }
        zoomPlusImageButton?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }

        refreshTitleViews()

        // Layout passes where the scroll bar still has zero width are ignored. The listener
        // unregisters only after sizing the scroll bar once with a real width.
        scrollBarView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (scrollBarView?.getWidth() == 0) {
                    return
                }
                scrollBarView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                refreshScrollBarView()
            }
        })
    }


    override fun onResume() {
        super.onResume()

        calculateTickWidth()
        refreshTitleViews()
        refreshScrollBarView()
        refreshScrollableViewsPosition()
        // The spinner is rebuilt on every resume, which replaces its adapter and listener.
        initKeySpinner()
    }


    /**
     * The tick range and tickWidth are computed first, because every view refreshed after them
     * uses these values for positions and widths.
     */
    fun refreshAll() {
        calculateTickToDisplay()
        calculateTickWidth()
        refreshTickLayout()

        initNotesLayout()
        refreshLinesLayout()

        refreshScrollBarView()
        refreshScrollableViewsPosition()
    }


    /**
     * Entry 0 is the "all notes" choice. Each following entry shows a note number and its name,
     * where the name comes from drumNotesStrings indexed by that value.
     */
    private fun initKeySpinner() {

        val spinnerArray: MutableList<String> = mutableListOf()
        spinnerArray.add(getString(R.string.all_notes))
        for (i in drumNotesValuesSorted) {
            val item = drumNotesStrings[i]
            spinnerArray.add(getString(R.string.separator_decimal_dot_space_string, i, item))
        }

        val mAdapter: ArrayAdapter<String> = ArrayAdapter(
            mActivity!!, android.R.layout.simple_spinner_item, spinnerArray
        )
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        keySpinner?.setAdapter(mAdapter)

        // Default selection value
        keySpinner?.setSelection(drumNotesValuesSorted.indexOf(noteValue) + 1)

        keySpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 0 maps back to -1, the "all notes" filter.
                noteValue = if (position > 0)
                    drumNotesValuesSorted[position - 1]
                else
                    -1
                initNotesLayout()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }



    /**
     * The title is the sequence label followed by the velocity label. When a note filter is set,
     * the drum note name is added. A noteValue outside the name array adds null in place of a
     * name.
     */
    private fun refreshTitleViews() {

        val sequenceIndex = mActivity?.getMidiProject()?.getEditSequenceIndex() ?: -1

        val sequence = mActivity?.getMidiProject()?.getSequence(sequenceIndex)


        var title: String? =
            getString(R.string.separator_string_dash_string, sequence?.getLabel() ?: "", getString(R.string.velocity))

        if (noteValue >= 0) {
            val valuesArray: Array<String> = resources.getStringArray(R.array.gm_drum_note_array)
            val stringValue: String? = if ((noteValue >= 0) && (noteValue < valuesArray.size))
                valuesArray[noteValue]
            else
                null
            title = getString(R.string.separator_string_dash_string, title, stringValue)
        }
        MainActivityToolbarUtils.setTitle(mActivity?.getToolbar(), title, null)
    }


    /**
     * Builds the bars in two passes. The first pass queues note-ons per note value in tick order.
     * The second pass walks the note-offs and pairs each one with the oldest open note-on of the
     * same value.
     */
    private fun initNotesLayout() {

        val pattern: MidiProjectPattern? = mActivity?.getMidiProject()?.getEditPattern()
        if (pattern == null) {
            Log.d("Volcano", "Volcano PatternVelocityFragment::refreshNotesLayout() pattern is null")
        }

        val layoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val sequenceIndex = mActivity?.getMidiProject()?.getEditSequenceIndex() ?: -1

        val trackIndex = mActivity?.getMidiProject()?.getEditTrackIndex() ?: -1

        val track = mActivity?.getMidiProject()?.getTrack(trackIndex)
        if (track == null) {
            Log.d("Volcano", "Volcano PatternVelocityFragment::refreshNotesLayout() track is null")
        }
        val channelIndex = track?.getChannelNumber() ?: -1

        val notesOnArrayList: MutableList<MutableList<MyNoteOn>> = mutableListOf()

        // There is one queue for each MIDI note value, 0 to 127, indexed by that value.
        for (i in 0..127) {
            notesOnArrayList.add(mutableListOf())
        }

        mNotesMainLayout?.removeAllViews()

        for (patternTickIndex in mDisplayStartTick..mDisplayEndTick) {

            val tick: MidiProjectTick? = pattern?.getTick(patternTickIndex)

            if (tick != null) {
                for (i in 0 until tick.getNotesOn().size) {
                    val noteOn: MidiProjectNoteOn = tick.getNotesOn()[i] as MidiProjectNoteOn


                    if ((noteOn.getValue() == noteValue) || (noteValue == -1)) {
                        val noteOnArray: MutableList<MyNoteOn> = notesOnArrayList[noteOn.getValue()]
                        noteOnArray.add(
                            MyNoteOn(noteOn, patternTickIndex)
                        )
                    }
                }
            }
        }

        var countDrawnNotes = 0

        // Note-offs are searched from the tick after the display start up to the last pattern
        // tick. A note-on with no later note-off is never drawn.
        for (patternTickIndex in (mDisplayStartTick + 1) until (pattern?.getLengthInTick() ?: 0)) {

            val tick: MidiProjectTick? = pattern?.getTick(patternTickIndex)

            if (tick != null) {
                for (i in 0 until tick.getNotesOff().size) {

                    val tickNoteOff: MidiProjectNoteOff = tick.getNotesOff()[i] as MidiProjectNoteOff


                    if (((tickNoteOff.getValue() == noteValue) || (noteValue == -1)) && notesOnArrayList[tickNoteOff.getValue()].size > 0) {
                        val startTickIndex: Int = notesOnArrayList[tickNoteOff.getValue()][0].tick
                        val startNote: MidiProjectNoteOn = notesOnArrayList[tickNoteOff.getValue()][0].noteOn

                        // The bar's left margin is its start offset times tickWidth, and its width
                        // is the note length times tickWidth. Example: tickWidth 4, note-on at
                        // tick 10, note-off at 11, start 0 gives margin 40 and width 4.
                        val offset = startTickIndex - mDisplayStartTick
                        val layoutView = layoutInflater.inflate(R.layout.fragment_pattern_velocity_note, mNotesMainLayout, false) as RelativeLayout
                        val layoutParams: RelativeLayout.LayoutParams =
                            layoutView.layoutParams as RelativeLayout.LayoutParams
                        layoutParams.setMargins(((offset) * tickWidth).toInt(), 0, 0, 0)
                        layoutParams.width = (((patternTickIndex - startTickIndex) * tickWidth).toInt())
                        // Bars shorter than three ticks are widened. tickWidth is truncated before
                        // multiplying, so a tickWidth of 2.5 gives a minimum of 6 px, and the
                        // example above becomes 12 px.
                        if (layoutParams.width < 3.0 * tickWidth) layoutParams.width = 3 * tickWidth.toInt()
                        layoutView.layoutParams = layoutParams
                        layoutView.minimumWidth = layoutParams.width
                        // The top padding grows as velocity falls, leaving a visible bar
                        // proportional to velocity. With height 254 and velocity 100, the padding
                        // is 254*27/127 = 54 px, using integer division.
                        layoutView.setPadding(
                            0,
                            mNotesMainLayout!!.height * (127 - startNote.getVelocity()) / 127,
                            0,
                            0
                        )

                        val velocityLayout: RelativeLayout = layoutView.findViewById(R.id.velocityLayout)

                        val colorFrom: Int = Color.parseColor(drumNoteColorArray[startNote.getValue()])
                        val colorTo: Int = MyColorUtils.lighten(colorFrom, 0.25f)

                        // A one-dp stroke rounded to pixels. For example, density 2.625 gives
                        // (2.625 + 0.5).toInt() = 3.
                        val strokeSize = ((1 * resources.displayMetrics.density) + 0.5f).toInt()
                        val shape = GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(colorFrom, colorTo, colorFrom)
                        )
                        shape.setCornerRadius(2f)
                        shape.setStroke(strokeSize, MyColorUtils.setAlpha(Color.BLACK, 0.5f))

                        velocityLayout.background = shape

                        mNotesMainLayout?.addView(layoutView)
                        // Removing the head of the queue pairs repeated notes of the same value in
                        // first-in, first-out order.
                        notesOnArrayList[tickNoteOff.getValue()].removeAt(0)
                        countDrawnNotes += 1
                    }
                }
            } else {
                Log.e(
                    "Volcano",
                    "Volcano PatternVelocityFragment::refreshNotesLayout tick IS NULL sequenceIndex=" + sequenceIndex + " channelIndex=" + channelIndex + " tickIndex=" + patternTickIndex + ", patternTicksCount(): " + pattern?.getLengthInTick()
                )
            }
        }
        // When no bar was drawn, the notes area is hidden and the "no note" text is shown in its
        // place.
        mNotesMainLayout?.visibility = if (countDrawnNotes == 0) View.GONE else View.VISIBLE
        rootView?.findViewById<TextView>(R.id.noNoteTextView)?.visibility =
            if (countDrawnNotes == 0) View.VISIBLE else View.GONE
    }


    fun refreshLinesLayout() {

        // Only the time lines are cleared here. refreshDenominatorLinesLayout clears its own
        // layout.
        timeLinesLayout?.removeAllViews()

        refreshDenominatorLinesLayout()
        refreshQuantizeLayout()
    }


    /**
     * Places one label per beat across the whole pattern width and numbers each bar's first beat.
     * With numerator 4 and 2 bars there are 8 labels, and labels 0 and 4 read "1" and "2" and are
     * marked selected.
     */
    private fun refreshDenominatorLinesLayout() {

        val layoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return

        val sequenceIndex = mActivity?.getMidiProject()?.getEditSequenceIndex() ?: -1
        val channel = mActivity?.getMidiProject()?.getEditTrack()?.getChannelNumber() ?: -1
        val sequence = mActivity?.getMidiProject()?.getSequence(sequenceIndex)

        timeSignatureLayout?.removeAllViews()

        if (sequence != null) {
            val pattern = mActivity?.getMidiProject()?.getEditPattern()

            if (pattern != null) {

                val countDenominators = sequence.getNumerator() * sequence.getNumberOfBars()
                val numerator = sequence.getNumerator()
                val width: Float = (pattern.getLengthInTick() * tickWidth) / countDenominators
                val marginStart: Float = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (mActivity?.resources?.getDimension(R.dimen.pattern_denominator_margin_start) ?: 0f),
                    mActivity!!.resources.displayMetrics
                )

                for (denominator in 0 until countDenominators) {

                    val layoutView: TextView =
                        layoutInflater.inflate(R.layout.fragment_grid_denominator, timeSignatureLayout, false) as TextView
                    val layoutParams =
                        layoutView.layoutParams as RelativeLayout.LayoutParams?
                    layoutParams?.setMargins((marginStart + (denominator * width)).toInt(), 0, 0, 0)
                    if (layoutParams != null) {
                        layoutView.layoutParams = layoutParams
                    }

                    if (denominator % numerator == 0) {
                        layoutView.isSelected = true
                        layoutView.text = "${(denominator / numerator) + 1}"
                    } else {
                        layoutView.text = null
                    }

                    timeSignatureLayout?.addView(layoutView)
                }
            } else {
                Log.d(
                    "Volcano",
                    "Volcano PatternVelocityFragment::refreshDenominatorLinesLayout pattern is null sequenceIndex=" + sequenceIndex + " channel=" + channel
                )
            }
        } else {
            Log.d(
                "Volcano",
                "Volcano PatternVelocityFragment::refreshDenominatorLinesLayout sequence is null sequenceIndex=" + sequenceIndex + " channel=" + channel
            )
        }
    }


    private fun refreshQuantizeLayout() {

        activity ?: return

        val layoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return

        val sequenceIndex = mActivity?.getMidiProject()?.getEditSequenceIndex() ?: -1
        val channel = mActivity?.getMidiProject()?.getEditTrack()?.getChannelNumber() ?: -1
        val sequence = mActivity?.getMidiProject()?.getSequence(sequenceIndex)
        val channelObj: MidiProjectChannel? = mActivity?.getMidiProject()?.getChannel(channel)

        if ((sequence != null) && (channelObj != null)) {

            val pattern = mActivity?.getMidiProject()?.getEditPattern()

            if (pattern != null) {

                // number of lines per pattern
                val numberOfLines: Int =
                    (sequence.getDivision() * sequence.getNumerator()) / sequence.getDenominator()

                // separation of beat lines (at least 1)
                var separation: Int = (sequence.getDivision() / sequence.getDenominator())
                // Keeps the modulo below from dividing by zero when division is smaller than
                // denominator.
                if (separation <= 0) separation = 1

                val width: Float = (pattern.getLengthInTick() * tickWidth) / numberOfLines

                for (i in 1 until numberOfLines) {
                    val view = when {
                        (i % numberOfLines == 0) -> layoutInflater.inflate(
                            R.layout.fragment_grid_division_line_bar,
                            timeLinesLayout,
                            false
                        )
                        (i % separation == 0) -> layoutInflater.inflate(
                            R.layout.fragment_grid_division_line_beat,
                            timeLinesLayout,
                            false
                        )
                        else -> layoutInflater.inflate(R.layout.fragment_grid_division_line, timeLinesLayout, false)
                    }
                    val layoutParams: RelativeLayout.LayoutParams? =
                        view.layoutParams as RelativeLayout.LayoutParams?
                    if (layoutParams != null) {
                        // Subtracting half the line view's width centres the line on its slot
                        // boundary.
                        layoutParams.setMargins((i * width - (layoutParams.width / 2)).toInt(), 0, 0, 0)
                        view.layoutParams = layoutParams
                    }

                    timeLinesLayout?.addView(view)
                }
            } else {
                Log.d(
                    "Volcano",
                    "Volcano PatternVelocityFragment::refreshNotesLayout pattern is null sequenceIndex=" + sequenceIndex + " channel=" + channelObj
                )
            }
        } else {
            Log.d(
                "Volcano",
                "Volcano PatternVelocityFragment::refreshQuantizeLayout sequence is null sequenceIndex=" + sequenceIndex + " channel=" + channelObj
            )
        }
    }


    /**
     * Sizes the tick progress container to the full pattern width.
     */
    private fun refreshTickLayout() {
        tickProgressBarContainer?.layoutParams?.let {
            val width: Float = tickWidth
            val lengthInTick = mActivity?.getMidiProject()?.getEditPattern()?.getLengthInTick() ?: 1
            it.width = (width * lengthInTick).roundToInt()
        }
    }


    /**
     * Sets the container width to the given tick times tickWidth. For example, tick 48 with
     * tickWidth 2.5 gives 120 px.
     */
    fun refreshTickLayoutPosition(sequenceTickIndex: Int) {
        val layoutParams: RelativeLayout.LayoutParams? =
            tickProgressBarContainer?.layoutParams as RelativeLayout.LayoutParams?
        layoutParams?.width = (sequenceTickIndex * tickWidth).roundToInt()
        tickProgressBarContainer?.layoutParams = layoutParams
    }




    /**
     * The scroll bar is shown only when the pattern at the current zoom is wider than the visible
     * area.
     */
    private fun refreshScrollBarView() {

        val width = (tickWidth * patternLengthInTick).toInt()

        scrollBarView?.setViewsWidth(
            horizontalScrollLayout?.width ?: 0,
            width
        )

        scrollBarView?.visibility =
            if (width > (horizontalScrollLayout?.width ?: 0)) View.VISIBLE
            else View.GONE
    }


    /**
     * position is a fraction of the scrollable overflow, applied as negative left padding.
     * Example: content 2000 px, viewport 800, position 0.5 gives x = -600. Called without an
     * argument, it reapplies the last position after widths change.
     */
    private fun refreshScrollableViewsPosition(position: Float = scrollPosition) {

        scrollPosition = position

        val x: Float = -((patternLengthInTick * tickWidth) - (horizontalScrollLayout?.width ?: 0)) * position

        progressLayout?.setPadding(x.toInt(), 0, 0, 0)
        horizontalScrollLayout?.setPadding(x.toInt(), 0, 0, 0)
    }


    /**
     * Returns early when there is no edit pattern, so the current range is kept. Otherwise the
     * range covers ticks 0 to length - 1.
     */
    private fun calculateTickToDisplay() {
        val pattern: MidiProjectPattern? = mActivity?.getMidiProject()?.getEditPattern() ?: return

        mDisplayStartTick = 0
        if (pattern != null)
            mDisplayEndTick = pattern.getLengthInTick() - 1
        mDisplayTicksCount = (mDisplayEndTick - mDisplayStartTick) + 1
    }


    /**
     * Example: a scroll area 1000 px wide, zoom 1.25 and 96 ticks per bar give a tickWidth of
     * about 13.02. Without an edit pattern, the previous values are kept.
     */
    private fun calculateTickWidth() {

        val pattern = mActivity?.getMidiProject()?.getEditPattern() ?: return

        val zoomEditor = mActivity?.getMidiProject()?.getEditSequence()?.getGridEditorZoom() ?: 1.0f

        this.patternLengthInTick = pattern.getLengthInTick()

        this.tickWidth = (horizontalScrollLayout?.width?.toFloat()
            ?: 0.0f) * zoomEditor / pattern.getBarTickCount()
    }


    /**
     * Maps a touch to a tick and a velocity, then writes that velocity to every tick between the
     * previous touch tick and this one, so fast drags leave no gaps. Y maps linearly, with the top
     * as 127 and the bottom as 0. Example: height 254 and y 54 give 127 - 27 = 100. Touches within
     * the first 1/25 of the width snap to tick 0.
     */
    private fun slide(toX: Float, toY: Float) {
        var displayX: Float = if (toX < (mNotesMainLayout!!.width / 25)) 0f else toX
        val valueNoteOn: Int = (127 - toY * 127.0 / mNotesMainLayout!!.height).toInt()
        var touchValue = if (valueNoteOn < 0) 0 else valueNoteOn
        touchValue = if (touchValue > 127) 127 else touchValue
        val touchTick = mDisplayStartTick + (displayX / tickWidth).toInt()

        // Both loops cover the same inclusive tick range, whatever the drag direction. A tap fills
        // a single tick, because ACTION_DOWN sets the anchor and ACTION_UP lands on the same tick.
        if (mLastSlideTick >= 0) {
            if (mLastSlideTick > touchTick) {
                for (tick in touchTick..mLastSlideTick) {
                    setTickValue(tick, touchValue)
                }
            } else {
                for (tick in touchTick downTo mLastSlideTick) {
                    setTickValue(tick, touchValue)
                }
            }
        }
        mLastSlideTick = touchTick
        mLastSlideValue = touchValue

        // The bars are rebuilt after every touch event, so the drag shows the new velocities at
        // once.
        initNotesLayout()

        mLastSlideX = displayX
    }



    /**
     * Sets the velocity of each note-on in the tick that passes the note filter. A missing pattern
     * or tick gives an empty list, so nothing changes.
     */
    private fun setTickValue(tickIndex: Int, dstValue: Int) {

        val pattern: MidiProjectPattern? = mActivity?.getMidiProject()?.getEditPattern()
        val tick: MidiProjectTick? = pattern?.getTick(tickIndex)
        val notesOnList: MutableList<MidiProjectNoteOn> = tick?.getNotesOn() ?: mutableListOf()
        for (noteOn in notesOnList) {
            if ((noteOn.getValue() == noteValue) || (noteValue == -1)) {
                noteOn.setVelocity(dstValue)
            }
        }
    }


    companion object {
        const val TAG = "pattern_velocity_dialog_fragment"

        private const val ARG_NOTE_VALUE = "noteValue"
        private const val ARG_DISPLAY_START_TICK = "displayStartTick"
        private const val ARG_DISPLAY_END_TICK = "displayEndTick"

        /**
         * The three values are stored under the ARG_ keys, where onCreate reads them back. Passing
         * a negative end tick makes onStart use the pattern length.
         */
        fun newInstance(
            noteValue: Int,
            displayStartTick: Int,
            displayEndTick: Int
        ): PatternVelocityFragment {
            val fragment = PatternVelocityFragment()
            val args = Bundle().apply {
                putInt(ARG_NOTE_VALUE, noteValue)
                putInt(ARG_DISPLAY_START_TICK, displayStartTick)
                putInt(ARG_DISPLAY_END_TICK, displayEndTick)
            }
            fragment.setArguments(args)
            return fragment
        }
    }
}
