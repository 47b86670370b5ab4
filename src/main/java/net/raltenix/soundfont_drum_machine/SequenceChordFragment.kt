/*
 * Edits one chord of a sequence at a given tick. The fragment's arguments pick the sequence, tick
 * and fill type, and onCreate asks that sequence for the chord that every control then changes.
 * onCreateView only inflates the layout and keeps its three containers. onStart rebuilds all
 * buttons each time it runs, so it relies on onCreate having loaded the chord first. After each
 * change the fragment redraws its own buttons and notifies the fragment tagged
 * "sequence_chords_fragment" so the chord list can update.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.androidmusicscaletool.MusicScaleTool
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumModes
import net.raltenix.androidmusicscaletool.MusicScaleToolEnumNote
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectChord

class SequenceChordFragment : Fragment() {

    /**
     * -1 means no sequence; onCreate only looks up a chord when this is zero or more.
     */
    private var sequenceIndex: Int = -1
    /**
     * -1 hides the whole view in initViews, although the builders below still run.
     */
    private var mTick: Int = -1
    /**
     * Shared by every listener and refresh method. It stays null when the sequence index is
     * negative or the project returns no sequence, and then no note, interval or scale-chord
     * buttons are built. root is one absolute number: root / 12 is shown as the octave and root %
     * 12 picks the note.
     */
    private var mChord: MidiProjectChord? = null

    private var mainActivity: MainActivity? = null
    private var rootView: View? = null
    private var rootNoteNotesLayout: ViewGroup? = null
    private var intervalsLayout: ViewGroup? = null
    private var projectScaleChordsLayout: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity
        // Bundle.getInt returns 0 for a missing key, so the -1 fallback only applies when there
        // are no arguments at all; newInstance always stores all three keys.
        sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
        mTick = arguments?.getInt(ARG_TICK) ?: -1

        if (sequenceIndex >= 0) {
            mainActivity?.midiProject?.getSequence(sequenceIndex)?.let { sequence ->
                val fillType = arguments?.getInt(ARG_FILL_TYPE) ?: MidiProject.FILL_MODE_NONE
                mChord = sequence.getChord(mTick, fillType)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_sequence_chord, container, false)

        rootNoteNotesLayout = rootView?.findViewById(R.id.rootNoteNotesLayout)
        intervalsLayout = rootView?.findViewById(R.id.intervalsLayout)
        projectScaleChordsLayout = rootView?.findViewById(R.id.projectScaleChordsLayout)

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Views are rebuilt on every start, which is why each builder clears its container before
        // adding buttons; otherwise they would double on each return to the fragment.
        initViews()
    }

    private fun initViews() {
        rootView?.visibility =
                if (mTick > -1)
                    View.VISIBLE
                else
                    View.GONE

        initInputsViews()
        initRootNoteViews()
        initIntervalsViews()
        initProjectScaleChordsViews()
    }

    private fun initInputsViews() {
        // setOnClickListener keeps one listener per view, so rebuilding on each start replaces
        // these listeners rather than stacking them.
        rootView?.findViewById<View>(R.id.rootNoteOctaveMinusButton)?.setOnClickListener {

            // The minus button stops at the lowest octave, so the root never goes below zero,
            // where both "/ 12" and "% 12" would give negative results.
            mChord?.takeIf { it.root >= 12 }?.also { chord ->
                chord.root = chord.root - 12

                refreshRootNoteOctaveView()

                // If the list fragment is not in the manager, the safe call skips the notification
                // and only this fragment's octave label changes.
                val sequenceFragment =
                        mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                sequenceFragment?.chordsUpdated()
            }
        }

        rootView?.findViewById<View>(R.id.rootNoteOctavePlusButton)?.setOnClickListener {

            // There is no upper bound here: root 50 becomes 62 and the label moves from 4 to 5.
            mChord?.takeIf { true }?.also { chord ->
                chord.root = chord.root + 12

                refreshRootNoteOctaveView()

                val sequenceFragment =
                        mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                sequenceFragment?.chordsUpdated()
            }
        }

        refreshRootNoteOctaveView()

    }

    private fun refreshRootNoteOctaveView() {
        mChord?.takeIf { true }?.also { chord ->
            rootView?.findViewById<TextView>(R.id.rootNoteOctaveTextView)?.also { textView ->
                textView.text = (chord.root / 12).toString()
            }
        }
    }

    private fun initRootNoteViews() {
        rootNoteNotesLayout?.removeAllViews()

        val layoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        mChord?.takeIf { true }?.also { chord ->

            for (i in 0..11) {

                val button = layoutInflater.inflate(
                        R.layout.fragment_sequence_chord_note,
                        rootNoteNotesLayout,
                        false
                )

                rootNoteNotesLayout?.addView(button)

                button.setOnClickListener {
                    // Keeps the octave and swaps the note. Root 50 (octave 4, note 2) and button i
                    // = 7 give 50 - 2 + 7 = 55. The new value goes through the project with the
                    // tick, not straight to mChord, while the refreshes below read mChord.
                    mainActivity?.midiProject?.setChordSequenceChordRoot(
                            mTick,
                            chord.root - (chord.root % 12) + i
                    )

                    refreshRootNoteViews()
                    refreshRootNoteOctaveView()

                    // Note, interval and scale-chord changes also ask the list fragment to refresh
                    // its info views before chordsUpdated; the octave buttons only call
                    // chordsUpdated.
                    val chordsFragment =
                            mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                    chordsFragment?.refreshChordsViewsInfo()
                    chordsFragment?.chordsUpdated()

                }

            }

            refreshRootNoteViews()

        }

    }

    private fun refreshRootNoteViews() {

        mChord?.takeIf { true }?.also { chord ->

            for (i in 0..11) {

                // Only touches children that exist, so a layout with fewer than twelve buttons is
                // left as it is.
                if (i < rootNoteNotesLayout!!.childCount) {

                    val button = rootNoteNotesLayout!!.getChildAt(i) as Button

                    button.text = MusicScaleToolEnumNote.values()[i % 12].title
                    // Exactly one of the twelve buttons is selected: the one whose index equals
                    // root % 12.
                    button.isSelected = (i % 12) == (chord.root % 12)
                }
            }
        }
    }

    private fun initIntervalsViews() {
        intervalsLayout?.removeAllViews()

        val layoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        mChord?.takeIf { true }?.also { chord ->

            for (i in 0..11) {

                val button = layoutInflater.inflate(
                        R.layout.fragment_sequence_chord_interval,
                        intervalsLayout,
                        false
                )

                intervalsLayout?.addView(button)

                button.setOnClickListener {
                    // The listener reads mChord again rather than the captured chord; the refresh
                    // then marks the buttons from chord.intervals.
                    mChord?.toggleInterval(i)

                    refreshIntervalsViews()

                    val chordsFragment =
                            mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                    chordsFragment?.refreshChordsViewsInfo()
                    chordsFragment?.chordsUpdated()
                }

            }

            refreshIntervalsViews()
        }

    }

    private fun refreshIntervalsViews() {

        mChord?.takeIf { true }?.also { chord ->

            for (i in 0..11) {

                if (i < intervalsLayout!!.childCount) {

                    val button = intervalsLayout!!.getChildAt(i) as Button

                    // Button i is labelled with the i-th mode's roman title and is selected when
                    // chord.intervals contains i.
                    button.text = MusicScaleToolEnumModes.values()[i].titleRoman
                    button.isSelected = chord.intervals.contains(i)
                }

            }

        }

    }

    private fun initProjectScaleChordsViews() {

        val projectScaleRootNote = mainActivity?.midiProject?.scaleRootNote ?: 0
        val projectScaleIntervals = mainActivity?.midiProject?.scaleIntervals?.toIntArray() ?: intArrayOf()

        //fix to absolute notes
        projectScaleIntervals.withIndex().forEach {
            // Root 2 with intervals [0, 4, 7] becomes [2, 6, 9].
            projectScaleIntervals[it.index] += projectScaleRootNote
        }

        // MusicScaleTool receives a twelve-slot mask of the project scale's notes.
        val viableScales =
                MusicScaleTool.getScalesContainedInNotes(getIntervalsBoolean(projectScaleIntervals))

        projectScaleChordsLayout?.removeAllViews()

        val layoutInflater =
                mainActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        mChord?.takeIf { true }?.also { chord ->
            viableScales.forEach { scale ->
                if (scale.isChord) {
                    val button = layoutInflater.inflate(
                            R.layout.fragment_sequence_chord_scale_chord,
                            projectScaleChordsLayout,
                            false
                    ) as Button

                    projectScaleChordsLayout?.addView(button)

                    val rootNote = MusicScaleToolEnumNote.values()[scale.rootNote % 12]

                    // templateLabelShort is used as a format string, with the root note's title as
                    // its argument.
                    button.text = String.format(scale.templateLabelShort, rootNote.title)

                    // Captured per button so that each listener applies its own scale's root and
                    // intervals.
                    val rootIndex = scale.rootNote % 12
                    val intervals = scale.intervals

                    button.setOnClickListener {
                        mChord?.also { chord ->
                            chord.root = (chord.root - (chord.root % 12)) + rootIndex
                        }
                        mChord?.setIntervals(intervals)

                        refreshRootNoteViews()
                        refreshIntervalsViews()
                        refreshRootNoteOctaveView()

                        val chordsFragment =
                                mainActivity?.supportFragmentManager?.findFragmentByTag("sequence_chords_fragment") as SequenceChordsFragment?
                        chordsFragment?.refreshChordsViewsInfo()
                        chordsFragment?.chordsUpdated()
                    }
                }
            }

            refreshProjectScaleChordsViews()

        }

    }

    /**
     * Folds any note numbers into a twelve-slot mask of which notes occur; duplicates just set the
     * same slot again.
     */
    private fun getIntervalsBoolean(intervals: IntArray): BooleanArray {

        val ret = BooleanArray(12)

        for(interval in intervals){

            //for positive&negative notes offsets
            var positiveInterval = interval
            // -3 becomes 9 after one step, and -15 becomes 9 after two.
            while(positiveInterval < 0) positiveInterval += 12

            // Values of 12 or more wrap, e.g. 14 marks slot 2.
            ret[positiveInterval % 12] = true
        }

        return ret

    }

    private fun refreshProjectScaleChordsViews() {

    }

    companion object {

        /**
         * All three values travel in the arguments bundle, so onCreate can read them again when
         * the system recreates the fragment.
         */
        fun newInstance(sequenceIndex: Int, tick: Int, fillType: Int): SequenceChordFragment {
            val fragment = SequenceChordFragment()
            val bundle = Bundle()

            bundle.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            bundle.putInt(ARG_TICK, tick)
            bundle.putInt(ARG_FILL_TYPE, fillType)

            fragment.arguments = bundle

            return fragment
        }

        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private const val ARG_TICK = "tick"
        private const val ARG_FILL_TYPE = "fillType"

        /**
         * This fragment's own tag, distinct from the "sequence_chords_fragment" tag it looks up to
         * notify the list.
         */
        const val TAG = "sequence_chord_fragment"
    }
}
