/*
 * Lets the user add a drum note to the project's edit pattern at regularly spaced steps, or
 * long-press to remove that note, while previewing which steps will be hit. On each resume,
 * refreshVars derives tick counts for one bar and one division step from the edit sequence; the
 * note buttons and per-bar beat rows are then built from those values. The plus and minus buttons
 * change stepStart and steps and re-highlight the beat rows. fill() applies the same bar-relative
 * start-and-stride rule and the per-bar mBarsToFill flags to the pattern, so the preview and the
 * written notes match.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class FillDrumPatternFragment : AppCompatDialogFragment() {
    private var mainActivity: MainActivity? = null
    /**
     * One flag per sequence bar, true when that bar takes part in the fill; refreshVars rebuilds
     * it all true, so bar checkbox choices reset whenever it runs.
     */
    private var mBarsToFill = ArrayList<Boolean>()
    /**
     * Zero-based division step inside each bar where filling begins; the minus button keeps it at
     * 0 or above, and the text view shows it plus one.
     */
    private var stepStart = 0
    /**
     * Stride in division steps between filled steps; the minus button never lowers it below 1,
     * which keeps the modulo in the selection rule from dividing by zero.
     */
    private var steps = 0
    private var rootView: ViewGroup? = null // set in onCreateView()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // add options to toolbar
        setHasOptionsMenu(true)
        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context: Context? = activity
        // Inflated with no parent, so the root's own layout params are not applied from a
        // container.
        val rootDialogView = View.inflate(context, R.layout.fragment_fill_drum_pattern, null)
        rootView = rootDialogView as ViewGroup
        // Each new view resets the pattern to "start at the first step, every step".
        stepStart = 0
        steps = 1
        return rootView!!
    }

    override fun onResume() {
        super.onResume()
        val fragmentTitle = getString(R.string.fill__verb)
        MainActivityToolbarUtils.setTitle(mainActivity?.toolbar, fragmentTitle, null)
        refreshVars()
        refreshSubtitleTextView()
        refreshTextViewsTexts()
        initInputsViews()
        createNotesViews()
        createBarsViews()
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.fragment_fill_drum_pattern, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.fragmentFillDrumPatternActionDivision) {
            //change division
            val sequenceId = mainActivity?.midiProject?.editSequenceIndex ?: -1
            FragmentsUtils.showSequenceDivisionDialogFragment(mainActivity, sequenceId)
            return true
        }
        return false
    }

    private fun initInputsViews() {
        // set listener to step start minus button
        val stepStartMinusBtn = rootView?.findViewById<ImageButton>(R.id.stepStartMinusButton)
        // Every step control handler updates the counter texts and then re-selects the beats in
        // all bar rows, without rebuilding any views.
        stepStartMinusBtn?.setOnClickListener {
            if (stepStart > 0) {
                --stepStart
            }
            refreshTextViewsTexts()
            refreshBarsBeatsInfo()
        }
        // set listener to step start plus button
        val stepStartPlusBtn = rootView?.findViewById<ImageButton>(R.id.stepStartPlusButton)
        stepStartPlusBtn?.setOnClickListener {
            ++stepStart
            refreshTextViewsTexts()
            refreshBarsBeatsInfo()
        }
        // set listener to step minus button
        val stepMinusBtn = rootView?.findViewById<ImageButton>(R.id.stepMinusButton)
        stepMinusBtn?.setOnClickListener {
            if (steps > 1) {
                --steps
            }
            refreshTextViewsTexts()
            refreshBarsBeatsInfo()
        }
        // set listener to step plus button
        val stepPlusBtn = rootView?.findViewById<ImageButton>(R.id.stepPlusButton)
        stepPlusBtn?.setOnClickListener {
            ++steps
            refreshTextViewsTexts()
            refreshBarsBeatsInfo()
        }
    }

    private fun createNotesViews() {
        val notesLayout = rootView?.findViewById<LinearLayout>(R.id.notesLayout)
        notesLayout?.removeAllViews()

        // get colors list
        val colorsList =
            resources.getStringArray(R.array.gm_drum_note_color_array)

        // get images list
        val imagesList = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)
        val layoutInflater =
            mainActivity?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater

        // get drum groups
        val groupList =
            resources.getStringArray(R.array.gm_drum_group_array)

        // set views
        for (grpCount in groupList.indices) {
            // get group label
            val labelStr = groupList[grpCount]

            // get arrayList
            val notesArrayList =
                GeneralMidiStringsUtils.getDrumGroupNotes(resources, grpCount)

            // iterate through notes and set views
            for (drumStringGMItem in notesArrayList) {
                // inflate the view
                val view =
                    layoutInflater.inflate(R.layout.fragment_fill_drum_pattern_note, notesLayout, false)

                // set background color
                view?.background?.setColorFilter(Color.parseColor(colorsList[drumStringGMItem.noteValue]), PorterDuff.Mode.SRC)

                // get view
                val noteTextView = view?.findViewById<TextView>(R.id.textView)
                // set text
                noteTextView?.text = drumStringGMItem.noteNameInitials

                // get image view
                val noteImageView = view?.findViewById<ImageView>(R.id.imageView)
                // set image
                noteImageView?.setImageResource(imagesList[drumStringGMItem.noteValue])

                // attach the view to layout
                notesLayout?.addView(view)

                // A tap writes this note into the pattern; a long press removes every instance of
                // this note value from it.
                view?.setOnClickListener {
                    fill(drumStringGMItem.noteValue)
                }
                view?.setOnLongClickListener {
                    clearPatternNote(drumStringGMItem.noteValue)
                    true
                }
            }
        }
    }

    /**
     * The fields below are derived in refreshVars and read by the bar views and by fill(); they
     * must be refreshed before either uses them.
     */
    private var barTicksCount = 0
    private var division = 0
    private var divisionStepTicksCount = 0
    private var barDivisionBeatsCount = 0f
    private var mTimeSignatureBeatDivisionBeatsCount = 0f
    private var divisionCompatible = false
    private fun refreshVars() {
        // get sequence
        val sequence = mainActivity?.midiProject?.editSequence
        // The list starts empty, so the removal loop has nothing to remove and the add loop fills
        // it with one true per bar.
        mBarsToFill = ArrayList()
        if (sequence != null) {
            while (mBarsToFill.size > sequence.numberOfBars) {
                mBarsToFill.removeAt(mBarsToFill.size - 1)
            }
            while (mBarsToFill.size < sequence.numberOfBars) {
                mBarsToFill.add(true)
            }
        }
        // Ticks in one bar is resolution times numerator over denominator, in integer math. For
        // example, 96, 4 and 4 give 96 ticks.
        barTicksCount = ((mainActivity?.midiProject?.resolution ?: 96)
                * (sequence?.numerator ?: 1)
                / (sequence?.denominator ?: 1))
        division = sequence?.division ?: 16
        // Ticks per division step. For example, 96 / 16 = 6, so that bar holds 96 / 6 = 16 steps,
        // and 16 / 4 = 4 steps per time-signature beat.
        divisionStepTicksCount = (mainActivity?.midiProject?.resolution ?: 96) / division
        barDivisionBeatsCount =
            barTicksCount.toFloat() / divisionStepTicksCount
        mTimeSignatureBeatDivisionBeatsCount =
            barDivisionBeatsCount / (sequence?.numerator ?: 1)
        // Both counts must be whole numbers. For example, resolution 96, division 10 and 3/4 time
        // give 9 ticks per step, 72 / 9 = 8 steps, and 8 / 3 ≈ 2.67 steps per beat, so the layout
        // counts as incompatible.
        divisionCompatible = barDivisionBeatsCount % 1 == 0f && mTimeSignatureBeatDivisionBeatsCount % 1 == 0f

        checkDivisionIsCompatible()
    }

    fun createBarsViews() {
        // Calling refreshVars here makes mBarsToFill and the step counts current before any row
        // indexes them; this also re-checks every bar.
        refreshVars()
        val rowsLayout =
            rootView?.findViewById<LinearLayout>(R.id.barsRowsLayout)
        rowsLayout?.removeAllViews()

        // get sequence
        val sequence = mainActivity?.midiProject?.editSequence
        val barsCount = sequence?.numberOfBars ?: 0

        // iterate each bar
        for (barCount in 0 until barsCount) {
            // Rows are appended in bar order after removeAllViews, so child index n of the rows
            // layout is bar n. The beat refresh methods rely on that when they call getChildAt.
            createBarLayout(barCount)
        }
    }

    private fun createBarLayout(barNumber: Int) {
        val layoutInflater =
            mainActivity?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater

        // inflate the view
        val rowsLayout =
            rootView?.findViewById<LinearLayout>(R.id.barsRowsLayout)
        val rowView =
            layoutInflater.inflate(R.layout.fragment_fill_drum_pattern_bar_row, rowsLayout, false)
        val barLayout = rowView as ViewGroup
        rowsLayout?.addView(barLayout)

        // set enable checkbox
        val barEnableCheckBox = barLayout.findViewById<CheckBox>(R.id.enableCheckBox)
        // The checkbox is set before its listener is attached, so this initial state does not run
        // the listener.
        if (mBarsToFill[barNumber]) {
            barEnableCheckBox.isChecked = true
        }
        // attach listener
        barEnableCheckBox.setOnCheckedChangeListener { compoundButton, isChecked ->
            mBarsToFill[barNumber] = isChecked
            refreshBarBeatsInfo(barNumber)
        }

        createBarBeatsViews(barNumber)
    }

    private fun createBarBeatsViews(barNumber: Int) {
        val layoutInflater =
            mainActivity?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater

        // get bar layout
        val rowsLayout =
            rootView?.findViewById<LinearLayout>(R.id.barsRowsLayout)
        // The row was just added at index barNumber by createBarLayout, so this lookup finds it.
        val barLayout = rowsLayout?.getChildAt(barNumber) as ViewGroup?
        val beatsLayout = barLayout?.findViewById<ViewGroup>(R.id.beatsLayout)
        beatsLayout?.removeAllViews()
        val beatMarginPixels = (1 * resources.displayMetrics.density).toInt()
        val beatDivisionMarginPixels =
            (5 * resources.displayMetrics.density).toInt()

        // display division step count (1, 2, 3, 4..)
        var divisionStepNumber = 0
        // iterate layout beats count
        var bar_beatNumber = 0f
        // One TextView is created per division step. A non-integer count is rounded up by this
        // float loop, for example 2.67 beats gives 3 views.
        while (bar_beatNumber < barDivisionBeatsCount) { // inflate the view
            val beatView =
                layoutInflater.inflate(
                    R.layout.fragment_fill_drum_pattern_beat, beatsLayout, false) as TextView

            beatsLayout?.addView(beatView)

            // This is the same bar-relative rule fill() uses. With stepStart 1 and steps 3 over 16
            // steps, steps 1, 4, 7, 10 and 13 are selected.
            if ((bar_beatNumber.toInt() - stepStart) % steps == 0 && bar_beatNumber >= stepStart) {
                if (mBarsToFill[barNumber]) {
                    beatView.isSelected = true
                }
            }

            // set layout params
            val params = beatView.layoutParams as LinearLayout.LayoutParams
            params.marginStart = beatMarginPixels

            // Only when the layout is compatible, the first step of each time-signature beat is
            // numbered, and later ones get a wider left gap. With 4 steps per beat, steps 0, 4, 8
            // and 12 show 1 to 4, and a 5 dp gap appears before 4, 8 and 12.
            if (bar_beatNumber % mTimeSignatureBeatDivisionBeatsCount == 0f && divisionCompatible) {
                ++divisionStepNumber
                // set beat text
                beatView.text = divisionStepNumber.toString()

                // set left margin different for first step
                if (bar_beatNumber > 0) {
                    // set margin
                    params.marginStart = beatDivisionMarginPixels
                }
            }

            // set changed layout params to view
            beatView.layoutParams = params

            bar_beatNumber++
        }

        // This re-applies selection with the shared rule so the row matches the current stepStart,
        // steps and bar flag.
        refreshBarBeatsInfo(barNumber)
    }

    private fun refreshBarsBeatsInfo() {
        val sequence = mainActivity?.midiProject?.editSequence
        val barsCount = sequence?.numberOfBars ?: 0
        var barCount = 0
        while (barCount < barsCount) {
            refreshBarBeatsInfo(barCount)
            barCount++
        }
    }

    /**
     * This only toggles isSelected on beat views that already exist, using integer step indices
     * and the same rule as fill(). A bar whose flag is false ends up with no selected beats.
     */
    private fun refreshBarBeatsInfo(barNumber: Int) {
        val rowsLayout =
            rootView?.findViewById<LinearLayout>(R.id.barsRowsLayout)
        val barLayout = rowsLayout?.getChildAt(barNumber) as ViewGroup?
        val beatsLayout = barLayout?.findViewById<ViewGroup>(R.id.beatsLayout)
        var bar_beatNumber = 0
        while (bar_beatNumber < barDivisionBeatsCount) {
            val beatView = beatsLayout?.getChildAt(bar_beatNumber)
            val enableBar = (bar_beatNumber - stepStart) % steps == 0 && bar_beatNumber >= stepStart && mBarsToFill[barNumber]
            beatView?.isSelected = enableBar
            bar_beatNumber++
        }
    }

    private fun refreshTextViewsTexts() {
        // set step start txt view
        val ssTxtView = rootView?.findViewById<TextView>(R.id.stepStartTextView)
        ssTxtView?.text = (stepStart + 1).toString()

        // set step txt view
        val sTxtView = rootView?.findViewById<TextView>(R.id.stepTextView)
        sTxtView?.text = steps.toString()
    }

    private fun checkDivisionIsCompatible() {
        // get sequence
        val sequence = mainActivity?.midiProject?.editSequence

        // display warning message if needed
        val divisionNotCompatibleTextView =
            rootView?.findViewById<TextView>(R.id.divisionNotCompatibleTextView)
        // The message text is always filled in; visibility alone decides whether it is shown.
        divisionNotCompatibleTextView?.text =
            getString(
                R.string.division_not_compatible_with_time_signature,
                division,
                sequence?.numerator,
                sequence?.denominator)
        divisionNotCompatibleTextView?.visibility =
            if (divisionCompatible) View.GONE else View.VISIBLE
    }

    private fun refreshSubtitleTextView() {
        val sequence = mainActivity?.midiProject?.editSequence
        val subtitleTxtView =
            rootView?.findViewById<TextView>(R.id.subtitleTextView)
        // get fill mode
        val fillMode = mainActivity?.midiProject?.editPatternFillMode ?: MidiProject.FILL_MODE_NONE
        // set sequence label
        var subtitle = sequence?.label
        // An unlabeled sequence falls back to a one-based number. With no project, the fallback
        // index is -1, which shows as 0.
        if (subtitle == null || subtitle.isEmpty()) {
            // set number by default
            val sequenceId = mainActivity?.midiProject?.editSequenceIndex ?: -1
            subtitle = getString(R.string.sequence_with_number, sequenceId + 1)
        }
        // The break and end fill modes append their own label after a separator. Any other mode
        // that is not the none mode appends an empty string.
        if (fillMode != MidiProject.FILL_MODE_NONE) {
            subtitle = getString(
                R.string.separator_string_dash_string,
                subtitle,
                if (fillMode == MidiProject.FILL_MODE_BREAK) getString(R.string.fill_a)
                else if (fillMode == MidiProject.FILL_MODE_END) getString(R.string.fill_b) else "")
        }
        // set subtitle view
        subtitleTxtView?.text = subtitle
    }

    /**
     * The method walks every tick of the edit pattern, tracks which bar it is in, and adds a note
     * on ticks that start a division step and pass the start-and-stride rule. Each note lasts
     * exactly one division step.
     */
    private fun fill(noteValue: Int) {
        // get track and pattern
        val track = mainActivity?.midiProject?.editTrack
        val pattern = mainActivity?.midiProject?.editPattern
        if (track != null && pattern != null) {
            var barIndex = 0
            // Ticks per pattern bar. For example, lengthInTick 192 over 2 bars gives 96.
            val barStepsCount = pattern.lengthInTick / pattern.numberOfBars
            val patternStepsCount = pattern.lengthInTick
            var barStepIndex = 0
            for (stepIndex in 0 until patternStepsCount) {
                // back to 0 when going to next bar
                if (stepIndex > 0 && stepIndex % barStepsCount == 0) {
                    ++barIndex
                    barStepIndex = 0
                }
                var fill = true
                // Bars whose checkbox is cleared are skipped, but their ticks are still counted.
                if (!mBarsToFill[barIndex]) {
                    fill = false
                }
                if (fill) {
                    if (stepIndex % divisionStepTicksCount == 0) {
                        // This converts the bar-relative tick to a division step index. For
                        // example, with 96 ticks per bar and 6 ticks per step, tick 102 is bar 1,
                        // bar tick 6, step 1.
                        val barDivisionStepCount = barStepIndex / divisionStepTicksCount
                        // Bar-relative start check and bar-relative stride, matching the
                        // highlighted steps in each bar.
                        if (barDivisionStepCount >= stepStart && (barDivisionStepCount - stepStart) % steps == 0) {
                            // add note
                            pattern.addNote(
                                stepIndex,
                                noteValue,
                                track.getDefaultVelocity(),
                                stepIndex + divisionStepTicksCount
                            )
                        }
                    }
                }
                ++barStepIndex
            }
            //update view
            var patternFrag =
                mainActivity?.supportFragmentManager
                    ?.findFragmentByTag(
                        "pattern_fragment"
                    ) as PatternFragment?
            if (patternFrag != null) patternFrag.refreshRowNotes(noteValue)
            // Both fragment tags are checked and cast to PatternFragment, so whichever of these
            // views is present redraws the row for this note.
            var gridFrag =
                mainActivity?.supportFragmentManager
                    ?.findFragmentByTag(
                        "grid_fragment"
                    ) as PatternFragment?
            if (gridFrag != null) gridFrag.refreshRowNotes(noteValue)
        }
        // This runs even when there is no track or pattern, calling the view model's startPlaying
        // with both flags false.
        mainActivity?.getViewModel()?.startPlaying(false, false)
    }

    private fun clearPatternNote(noteValue: Int) {
        val pattern = mainActivity?.midiProject?.editPattern
        if (pattern != null) {
            // clear all notes of this value
            pattern.clearNote(noteValue)

            // refresh
            val patternFrag =
                mainActivity?.supportFragmentManager
                    ?.findFragmentByTag(
                        "pattern_fragment"
                    ) as PatternFragment?
            if (patternFrag != null) patternFrag.refreshRowNotes(noteValue)
            val gridFrag =
                mainActivity?.supportFragmentManager
                    ?.findFragmentByTag(
                        "grid_fragment"
                    ) as PatternFragment?
            if (gridFrag != null) gridFrag.refreshRowNotes(noteValue)

            // The confirmation toast appears only when a pattern existed to clear, and it is
            // placed at the top-start corner.
            val text = getString(R.string.note_removed_from_pattern)
            val toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.TOP or Gravity.START, 0, 0)
            toast.show()
        }
        // As in fill(), startPlaying is called whether or not a pattern was cleared.
        mainActivity?.getViewModel()?.startPlaying(false, false)
    }

    companion object {
        /**
         * This is a tag string for looking up or adding this fragment; it is separate from the
         * pattern_fragment and grid_fragment tags searched above.
         */
        const val TAG: String = "fill_drum_pattern_fragment"

        /**
         * The fragment takes no arguments. All state comes from MainActivity's project once the
         * fragment is attached and resumed.
         */
        fun newInstance(): FillDrumPatternFragment {
            return FillDrumPatternFragment()
        }
    }
}
