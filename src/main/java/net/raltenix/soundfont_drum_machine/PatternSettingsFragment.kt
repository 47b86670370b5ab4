/*
 * Lets the user set up the fill patterns of the project's edit pattern. Each fill pattern gets one
 * row, with an enable checkbox and a strip of beat buttons for choosing where the fill starts. The
 * creation arguments choose an action, which decides the close button, the toolbar title and which
 * menu item shows. Each resume throws away the rows and rebuilds them from the edit pattern. A
 * row's position, its fill type and the index used to find its view are the same number, so rows
 * must be added in list order.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.midi_project.MidiProject
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class PatternSettingsFragment: Fragment() {
    companion object {
        const val TAG = "pattern_settings_fragment"

        const val ACTION_CREATE: Int = 0
        const val ACTION_UPDATE: Int = 1
        const val ACTION_DUPLICATE: Int = 2

        const val ARG_ACTION = "action"
        const val ARG_PATTERN_INDEX = "patternIndex"

        /**
         * Stores the action and pattern index in the arguments bundle, where onCreate reads them
         * back.
         */
        fun newInstance(action: Int, patternIndex: Int): PatternSettingsFragment {
            val fragment = PatternSettingsFragment()
            val args = Bundle()
            args.putInt(ARG_ACTION, action)
            args.putInt(ARG_PATTERN_INDEX, patternIndex)
            fragment.arguments = args

            return fragment
        }
    }

    private var mainActivity: MainActivity? = null

    private var menu: Menu? = null

    private var rootView: View? = null

    /**
     * The fragment creates when its arguments are missing, and onCreate also forces this whenever
     * the index is negative.
     */
    private var action: Int = ACTION_CREATE
    private var patternIndex: Int = -1
    private var fillPatternsLayout: ViewGroup? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        action = arguments?.getInt(ARG_ACTION) ?: ACTION_CREATE
        patternIndex = arguments?.getInt(ARG_PATTERN_INDEX) ?: -1

        // A negative index leaves no pattern to update or duplicate, so any other action becomes a
        // create.
        if (patternIndex < 0) {
            action = ACTION_CREATE
        }

        // The cast throws if the host is some other activity. A null activity passes as null, and
        // every later lookup through it then does nothing.
        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pattern_settings, container, false)
        fillPatternsLayout = rootView?.findViewById(R.id.fillPatternsLayout)

        return rootView
    }

    override fun onStart() {
        super.onStart()

        val button = rootView?.findViewById<Button>(R.id.closeButton)
        // The close button is only shown when creating.
        if (action != ACTION_CREATE && button != null) {
            button.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        val sequence = mainActivity?.midiProject?.editSequence
        var title = getString(R.string.add_sequence)
        // When updating, the title joins the edited sequence's label with the word for pattern.
        // Duplicating and creating use fixed strings.
        if (action == ACTION_UPDATE) {
            title = getString(R.string.separator_string_dash_string, sequence?.label, getString(R.string.pattern))
        } else if (action == ACTION_DUPLICATE) {
            title = getString(R.string.duplicate_sequence)
        }
        MainActivityToolbarUtils.setTitle(mainActivity?.toolbar, title, null)

        // The rows are rebuilt on every resume so they match the current edit pattern.
        initFillPatterns()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_sequence_settings, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // The menu is kept so refreshMenu can find its items later. Before this point refreshMenu
        // returns without effect.
        this.menu = menu
        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentSequenceSettingsActionAddSequence -> return true
            R.id.fragmentSequenceSettingsActionDuplicate -> return true
        }

        return false
    }

    private fun refreshMenu() {
        if (menu == null) {
            return
        }
        var item: MenuItem?
        var button: Button?

        item = menu?.findItem(R.id.fragmentSequenceSettingsActionDuplicate)
        if (item != null) {
            // Only the duplicate item shows when duplicating, and only the add item when creating.
            // Updating shows neither.
            item.isVisible = (action == ACTION_DUPLICATE)
        }
        button = item?.actionView?.findViewById(R.id.action_item_button)
        button?.text = getString(R.string.duplicate)

        item = menu?.findItem(R.id.fragmentSequenceSettingsActionAddSequence)
        if (item != null) {
            item.isVisible = (action == ACTION_CREATE)
        }
    }

    private fun initFillPatterns() {
        // Old rows are cleared first because later lookups use getChildAt(type). That only works
        // if this layout holds exactly the rows added below, in order.
        fillPatternsLayout?.removeAllViews()
        val fillPatterns = this.mainActivity?.midiProject?.getEditPattern(MidiProject.FILL_MODE_NONE)?.getFillPatterns()
        for ((i, _) in (fillPatterns ?: listOf()).withIndex()) {
            initFillPattern(i)
        }
    }

    /**
     * The type is the row's position in the fill pattern list. It is used both to fetch the fill
     * pattern and to pick the row's label.
     */
    private fun initFillPattern(type: Int) {
        val fillPattern = this.mainActivity?.midiProject?.getEditPattern(MidiProject.FILL_MODE_NONE)?.getFillPattern(type)
        val layoutIng = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

        val view = layoutIng.inflate(R.layout.fragment_pattern_settings_fill_pattern, fillPatternsLayout, false)
        fillPatternsLayout?.addView(view)

        val labelTextView = view?.findViewById<TextView>(R.id.labelTextView)
        labelTextView?.text =
            when (type) {
                MidiProject.FILL_MODE_END -> getString(R.string.fill_b)
                MidiProject.FILL_MODE_BREAK -> getString(R.string.fill_a)
                else -> ""
            }

        val checkbox = view?.findViewById<CheckBox>(R.id.enableCheckBox)
        // The checkbox state is set before the listener is attached, so the initial value does not
        // write back to the fill pattern or trigger a refresh. A missing fill pattern shows as
        // unchecked.
        checkbox?.isChecked = fillPattern?.isEnable ?: false
        checkbox?.setOnCheckedChangeListener { _, isChecked ->
            fillPattern?.isEnable = isChecked
            refreshFillPatternBeats(type)
        }

        initFillPatternBeats(type)
    }

    private fun initFillPatternBeats(type: Int) {
        val layoutIng = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        val fillPattern = this.mainActivity?.midiProject?.getEditPattern(MidiProject.FILL_MODE_NONE)?.getFillPattern(type)

        val view = fillPatternsLayout?.getChildAt(type)
        val beatsLayout = view?.findViewById<ViewGroup>(R.id.beatsLayout)

        // There is one button per beat across all bars, with 1 as the fallback for any missing
        // value. For example, numerator 4 over 2 bars gives 8 buttons labelled 1 2 3 4 1 2 3 4.
        val beatsCount = (fillPattern?.pattern?.getNumerator() ?: 1) *
                            (fillPattern?.pattern?.getNumberOfBars() ?: 1)
        // This is integer division. With 1920 ticks per bar and numerator 4, each beat spans 480
        // ticks, so pressing the button at j = 5 sets the start tick to 2400.
        val tickPerBeat = (fillPattern?.pattern?.getBarTickCount() ?: 1) / (fillPattern?.pattern?.getNumerator() ?: 1)
        for (j in 0 until beatsCount) {
            // The button is inflated against fillPatternsLayout only for its layout parameters. It
            // is then added to this row's beatsLayout.
            val button = layoutIng.inflate(R.layout.fragment_pattern_settings_fill_pattern_beat, fillPatternsLayout, false) as Button

            button.text = (j % (fillPattern?.pattern?.getNumerator() ?: 1) + 1).toString()

            beatsLayout?.addView(button)

            button.setOnClickListener {
                fillPattern?.startTick = j * tickPerBeat
                refreshFillPatternBeats(type)
            }
        }
        refreshFillPatternBeats(type)
    }

    private fun refreshFillPatternBeats(type: Int) {
        val fillPattern = this.mainActivity?.midiProject?.getEditPattern(MidiProject.FILL_MODE_NONE)?.getFillPattern(type)

        val view = fillPatternsLayout?.getChildAt(type)
        val beatsLayout = view?.findViewById<ViewGroup>(R.id.beatsLayout)

        // The beat buttons are hidden while the fill is disabled or missing.
        beatsLayout?.visibility = if (fillPattern?.isEnable == true) {View.VISIBLE} else {View.GONE}

        val beatsCount = (fillPattern?.pattern?.getNumerator() ?: 1) *
                            (fillPattern?.pattern?.getNumberOfBars() ?: 1)
        val tickPerBeat = (fillPattern?.pattern?.getBarTickCount() ?: 1) / (fillPattern?.pattern?.getNumerator() ?: 1)
        for (j in 0 until beatsCount) {
            val beatsButton = beatsLayout?.getChildAt(j)
            // Every beat from the start tick onward is marked. With 480 ticks per beat and a start
            // tick of 2400, beats 5, 6 and 7 of 8 are selected. A missing fill pattern compares
            // against -1, so all beats are selected.
            beatsButton?.isSelected = (j * tickPerBeat) >= (fillPattern?.startTick ?: -1)
        }
    }
}
