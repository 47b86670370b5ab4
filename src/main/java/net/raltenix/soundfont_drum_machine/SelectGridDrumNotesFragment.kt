/*
 * Builds a screen of switches, one per General MIDI drum note, grouped by the drum groups in the
 * resources and laid out in rows of numberOfColumns. Each onResume rebuilds the whole view tree,
 * and refreshDrumNotesSelection then sets each switch from the project's drumNotesToDisplay.
 * Toggling a switch adds or removes that note in the project and asks the fragments tagged
 * "pattern_fragment" and "grid_fragment" to redraw their notes. The note value stored in each
 * switch's tag is what links a view back to its note.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

/**
 * Display list of notes to enable/disable in grid.
 */
class SelectGridDrumNotesFragment : Fragment() {
	
	private var mainActivity: MainActivity? = null
	private var drumNotesStrings : Array<String> = arrayOf()
	/**
	 * Read from resources in onCreate; it is used as a modulus when rows are built, so it must be
	 * at least 1.
	 */
	private var numberOfColumns = 1
	/**
	 * Indexed directly by note value, so it must have an entry for every note value the groups
	 * list.
	 */
	private var imageResourcesIds : ArrayList<Int> = ArrayList()
	private var rootView: ViewGroup? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		mainActivity = activity as MainActivity?
		numberOfColumns = resources.getInteger(R.integer.select_percussions_number_of_columns)
		drumNotesStrings = resources.getStringArray(R.array.gm_drum_note_array)
		imageResourcesIds = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		// Inflated without a parent; the fragment framework attaches the returned view to the
		// container.
		val rootView = View.inflate(requireContext(), R.layout.fragment_select_grid_drum_notes, null)
		this.rootView = rootView as ViewGroup
		return rootView
	}

	override fun onResume() {
		super.onResume()
		MainActivityToolbarUtils.setTitle(mainActivity?.toolbar, getString(R.string.select_percussions), null)
		// Rebuilding on every resume discards the old switches, so their states are always read
		// fresh from the project.
		loadDrumNotes()
	}

	private fun loadDrumNotes() {
		val layoutInflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val drumGroupsLayout = rootView?.findViewById<LinearLayout>(R.id.drumGroupsLayout)
		
		// Clears the previous build; without this, every resume would append a second copy of all
		// groups.
		drumGroupsLayout?.removeAllViews()
		
		val groupViews = ArrayList<ViewGroup>()
		
		// The group's position in the array is the index used to fetch that group's notes.
		for ((i, group) in resources.getStringArray(R.array.gm_drum_group_array).withIndex()) {
			groupViews.add(layoutInflater.inflate(R.layout.fragment_select_grid_drum_notes_group, drumGroupsLayout, false) as ViewGroup)
			groupViews.last().findViewById<TextView>(R.id.groupTextView)?.text = group
			loadDrumNotesGroup(i, groupViews.last())
		}
		
		for (groupView in groupViews) {
			drumGroupsLayout?.addView(groupView)
		}
		
		// The switch states are set only after every listener is attached, so these programmatic
		// changes also pass through the listener.
		refreshDrumNotesSelection()
	}
	
	private fun loadDrumNotesGroup(groupIndex: Int, groupLayout: View?) {
		val layoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
		val notesLayout = groupLayout?.findViewById<LinearLayout>(R.id.notesLayout)
		
		val notesRowViews = ArrayList<LinearLayout?>()
		
		for ((i, note) in GeneralMidiStringsUtils.getDrumGroupNotes(resources, groupIndex).withIndex()) {
			// Add new row
			if (i % numberOfColumns == 0) {
				// A new row starts whenever the index is a multiple of the column count; with 3
				// columns, notes 0–2 fill the first row and i = 3 opens the second row.
				notesRowViews.add(layoutInflater?.inflate(R.layout.fragment_select_grid_drum_notes_row, notesLayout, false) as LinearLayout?)
			}
			
			// Add note in the row just created
			val noteLayout = layoutInflater?.inflate(R.layout.fragment_select_grid_drum_notes_note, notesRowViews.last(), false) as ViewGroup?
			val enableSwitch = noteLayout?.findViewById<Switch>(R.id.enableSwitch)
			val iconImageView = noteLayout?.findViewById<ImageView>(R.id.iconImageView)
			val labelTextView = noteLayout?.findViewById<TextView>(R.id.labelTextView)
			// The tag holds the Int note value; refreshDrumNotesSelection reads it back through
			// toString().toInt().
			enableSwitch?.tag = note.noteValue
			
			// The same "value. name" text serves as both the visible label and the icon tooltip.
			val tooltipText = getString(R.string.separator_decimal_dot_space_string, note.noteValue, note.noteName)
			labelTextView?.text = tooltipText
			
			mainActivity?.let { activity ->
				val iconDrawable = ContextCompat.getDrawable(activity, imageResourcesIds[note.noteValue])
				if (iconDrawable != null && iconImageView != null) {
					iconImageView.setImageDrawable(iconDrawable)
				}
			}
			
			if (iconImageView != null) {
				TooltipCompat.setTooltipText(iconImageView, tooltipText)
			}
			
			if (enableSwitch != null) {
				enableSwitch.setOnCheckedChangeListener { _, checked ->
					Log.d("Volcano", "Volcano SelectGridDrumNotesFragment::loadDrumNotesGroup() checked: $checked")
					// match is true when the switch already agrees with the project, which makes
					// refresh-driven changes a no-op. If the project or its set is null, contains
					// yields null, so match is false and the add or remove below is skipped by the
					// null-safe calls.
					val match = checked == mainActivity?.midiProject?.drumNotesToDisplay?.contains(note.noteValue)
					
					if (match.not()) {
						Log.d("Volcano", "Volcano SelectGridDrumNotesFragment::loadDrumNotesGroup() apply checked: $checked")
						if (checked) mainActivity?.midiProject?.addDrumNoteToDisplay(note.noteValue)
						else mainActivity?.midiProject?.removeDrumNoteToDisplay(note.noteValue)
						
						(mainActivity?.supportFragmentManager?.findFragmentByTag("pattern_fragment") as PatternFragment?)?.refreshNotesLayout()
						(mainActivity?.supportFragmentManager?.findFragmentByTag("grid_fragment") as PatternFragment?)?.refreshNotesLayout()
					}
				}
			}
			
			// Each note goes into the most recent row, which is the row opened at the latest
			// multiple of numberOfColumns.
			notesRowViews.last()?.addView(noteLayout)
		}
		
		for (noteRowView in notesRowViews) {
			notesLayout?.addView(noteRowView)
		}
	}
	
	fun refreshDrumNotesSelection() {
		val groupsLayout = rootView?.findViewById<LinearLayout>(R.id.drumGroupsLayout)
		// Walks groups, then rows, then note layouts, mirroring the nesting built in loadDrumNotes
		// and loadDrumNotesGroup.
		for (i in 0.until(groupsLayout?.childCount ?: 0)) {
			
			val group = groupsLayout?.getChildAt(i) as ViewGroup?
			val drumGroupsLayout = group?.findViewById<ViewGroup>(R.id.notesLayout)
			
			for (j in 0.until(drumGroupsLayout?.childCount ?: 0)) {
				val drumRow = drumGroupsLayout?.getChildAt(j) as ViewGroup?
				
				for (k in 0.until(drumRow?.childCount ?: 0)) {
					val drumColumn = drumRow?.getChildAt(k) as ViewGroup?
					val noteSwitch = drumColumn?.findViewById<Switch>(R.id.enableSwitch)
					// A missing tag gives -1, and that note value is looked up in the set like any
					// other.
					val noteValue = noteSwitch?.tag?.toString()?.toInt() ?: -1
					if (noteSwitch != null) {
						// Setting isChecked fires the listener, but because the value now matches
						// the project, the listener leaves it unchanged.
						noteSwitch.isChecked = mainActivity?.midiProject?.drumNotesToDisplay?.contains(noteValue) ?: false
					}
				}
			}
		}
	}
	
	companion object {
		const val TAG = "SelectGridDrumNotesFragment"
		const val START_NOTE = 27
		
		/**
		 * Attaches an empty arguments bundle, because this fragment reads no arguments.
		 */
		fun newInstance() =
			SelectGridDrumNotesFragment().apply {
				arguments = Bundle().apply {
				
				}
			}
	}
}
