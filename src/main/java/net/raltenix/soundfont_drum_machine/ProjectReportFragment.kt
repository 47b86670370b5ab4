/*
 * Shows a read-only text report of the project's structure: for each sequence its index, time
 * signature, bar count, length in ticks and label, then for each track the linked pattern and its
 * fill patterns, then the chord pattern and its fills. The report is rebuilt from the activity's
 * midiProject every time the fragment starts, and the options menu offers an action that resets
 * the controller values of every channel.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment

class ProjectReportFragment : Fragment() {

    private var mainActivity: MainActivity? = null
    private var rootView: View? = null
    private var menu: Menu? = null
    private var sequencesPatternLengthInTickTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the hosting activity is a different type.
        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_project_report, container, false)
        sequencesPatternLengthInTickTextView = rootView?.findViewById(R.id.sequencesPatternLengthInTickTextView)
        return rootView
    }

    /**
     * Rebuilding here means edits made elsewhere appear whenever the screen becomes visible again,
     * not only when it is first created.
     */
    override fun onStart() {
        super.onStart()
        refreshViews()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_project_report, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionInitCc -> {
                // With no project the count is 0, so no channel is touched but the toast still
                // appears.
                for(channelIndex in 0 until (mainActivity?.midiProject?.getChannelCount() ?: 0)){
                    mainActivity?.midiProject?.getChannel(channelIndex)?.initCc()
                }
                Toast.makeText(mainActivity!!, "CC reset", Toast.LENGTH_LONG).show()
            }
        }
        // The handled item is still passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    private fun refreshViews() {
        refreshSequencesPatternLengthInTickViews(mainActivity?.midiProject?.bpm)
    }

    private fun refreshSequencesPatternLengthInTickViews(bpm: Float?) {
        // Each sequence adds one line, plus one per track pattern, one per fill, one for the chord
        // pattern and one per chord fill.
        var infos = ""
        // Indices are padded to two digits, so sequence 3 appears as 03 while 12 stays 12; with no
        // project the report stays empty.
        mainActivity?.midiProject?.sequences?.forEachIndexed { sequenceIndex, sequence ->
            infos += "- Sequence " +
                    " ${sequenceIndex.toString().padStart(2,'0')}" +
                    "    - ${sequence.numerator}/${sequence.denominator}" +
                    " - ${sequence.numberOfBars.toString().padStart(2,'0')}" +
                    " - ${sequence.lengthInTick}" +
                    " (${sequence.label})\n"
            sequence.trackPatternLinks?.forEachIndexed { trackIndex, trackPatternLink ->
                val pattern = mainActivity?.midiProject?.getPatternById(trackPatternLink.patternId)
                // If the pattern id matches nothing, every field prints as null, and padStart
                // leaves the four-character null unpadded.
                infos += "  - Pattern ${trackIndex.toString().padStart(2,'0')}" +
                        "    - ${pattern?.numerator}/${pattern?.denominator}" +
                        " - ${pattern?.numberOfBars.toString().padStart(2,'0')}" +
                        " - ${pattern?.lengthInTick}\n"
                pattern?.fillPatterns?.forEachIndexed { fillPatternIndex, fillPattern ->
                    infos += "    - Fill ${fillPatternIndex.toString().padStart(2,'0')}" +
                            "     - ${fillPattern.pattern?.numerator}/${fillPattern.pattern?.denominator}" +
                            " - ${fillPattern.pattern?.numberOfBars.toString().padStart(2,'0')}" +
                            " - ${fillPattern.pattern?.lengthInTick}\n"
                }
            }
            // A chord pattern line is always written, showing null as its length when the sequence
            // has none.
            val chordsPattern = sequence.chordsPattern
            infos += "  - Chord pattern" +
                    "            - ${chordsPattern?.lengthInTick}\n"
            chordsPattern?.fillChordsPatterns?.forEachIndexed { fillChordPatternIndex, fillChordsPattern ->
                infos += "    - Fill ${fillChordPatternIndex.toString().padStart(2,'0')}" +
                        "                - ${fillChordsPattern?.lengthInTick}\n"
            }
        }
        // The whole report replaces the text in one assignment after the loops finish.
        sequencesPatternLengthInTickTextView?.text = infos
    }

    companion object {
        var TAG : String = "ProjectReportFragment";

        fun newInstance(): ProjectReportFragment {
            return ProjectReportFragment()
        }
    }
}
