/*
 * Builds a two-octave keyboard out of plain Views in a FrameLayout, placed by
 * MidiNotesPianoPositions. The keyboard is rebuilt whenever the octave changes or the layout first
 * gets a width. Track index and channel come from the fragment arguments. Each key's touch
 * listener turns press and release into note-on and note-off buffers on that channel, sent through
 * the view model's UI input path. The lowest shown octave is kept in fromOctave, held between 0
 * and 9 by the buttons.
 */
package net.raltenix.soundfont_drum_machine

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.MidiBufferUtils
import net.raltenix.soundfont_drum_machine.utils.MidiNotesPianoPositions

/**
 * A piano keyboard for one track (the bass track from the toolbar): two octaves laid out with
 * MidiNotesPianoPositions, the octave moved with the minus/plus buttons. A key sends its note-on
 * on press and its note-off on release on the track's channel, through the view model like any
 * input (so it sounds and is recorded into the track's pattern).
 */
class KeyboardFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var rootView: View? = null
    private var keysLayout: FrameLayout? = null
    private var octaveTextView: TextView? = null

    /**
     * -1 only when the fragment has no arguments bundle; a key missing from a bundle reads as 0.
     */
    private var trackIndex: Int = -1
    private var channelNumber: Int = 0
    /**
     * Lowest octave shown; octave n starts at note n * 12.
     */
    private var fromOctave: Int = DEFAULT_FROM_OCTAVE

    companion object {
        const val ARG_TRACK_INDEX = "track_index"
        const val ARG_CHANNEL_NUMBER = "channel_number"
        private const val DEFAULT_FROM_OCTAVE = 3
        private const val OCTAVES_COUNT = 2

        /**
         * Track and channel travel in the arguments bundle, so onCreate reads them back after the
         * fragment is recreated too.
         */
        fun newInstance(trackIndex: Int, channelNumber: Int): KeyboardFragment {
            val fragment = KeyboardFragment()
            val args = Bundle()
            args.putInt(ARG_TRACK_INDEX, trackIndex)
            args.putInt(ARG_CHANNEL_NUMBER, channelNumber)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        trackIndex = arguments?.getInt(ARG_TRACK_INDEX) ?: -1
        channelNumber = arguments?.getInt(ARG_CHANNEL_NUMBER) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_keyboard, container, false)
        keysLayout = rootView?.findViewById(R.id.keysLayout)
        octaveTextView = rootView?.findViewById(R.id.octaveTextView)
        rootView?.findViewById<ImageButton>(R.id.octaveMinusImageButton)?.setOnClickListener {
            // Octave 0 starts at note 0, so it is the floor.
            if (fromOctave > 0) fromOctave--
            initKeysLayout()
        }
        // Example: from 8, 8 + 2 <= 10, so it moves to 9, showing notes 108 to 127 once
        // initKeysLayout clips the top; from 9, 11 > 10 and it stays.
        rootView?.findViewById<ImageButton>(R.id.octavePlusImageButton)?.setOnClickListener {
            // The highest MIDI note is 127, in octave 10.
            if (fromOctave + OCTAVES_COUNT <= 10) fromOctave++
            initKeysLayout()
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Sets the same pattern-edit playing type as the pads screen, for the project's edited
        // pattern, or -1 with no project.
        mActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCE_EDIT, mActivity?.midiProject?.editSequenceIndex ?: -1)
        // The keys need the container's width: they are laid out once it is known.
        keysLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes with zero width keep the listener; the first pass with a width
                // removes it and builds the keys once.
                if ((keysLayout?.width ?: 0) > 0) {
                    keysLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    initKeysLayout()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Uses the argument index; with no track label the generic keyboard title shows.
        val trackLabel = mActivity?.midiProject?.getTrack(trackIndex)?.label
        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(mActivity, trackLabel ?: getString(R.string.keyboard))
        MainActivityToolbarUtils.setSequenceModeBassButtonSelected(mActivity?.toolbar, true)
        // The tag FragmentsUtils.showKeyboardFragment registers, read by showLastPatternModeFragment.
        mActivity?.let {
            PreferenceManager.getDefaultSharedPreferences(it).edit()
                .putString(getString(R.string.prefs_last_pattern_mode_fragment_tag), "select_note_dialog_fragment").apply()
        }
    }

    override fun onPause() {
        super.onPause()
        MainActivityToolbarUtils.setSequenceModeBassButtonSelected(mActivity?.toolbar, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initKeysLayout() {
        val layout = keysLayout ?: return
        layout.removeAllViews()
        octaveTextView?.text = getString(R.string.octave_with_number, fromOctave)
        // The octave label is updated even before a width is known; the keys wait for
        // onGlobalLayout.
        if (layout.width <= 0) return

        // Positions cover only the shown octaves, spread over the current width in pixels.
        val positions = MidiNotesPianoPositions(fromOctave, fromOctave + OCTAVES_COUNT - 1, layout.width)
        // Example: fromOctave 3 gives notes 36 to 59; fromOctave 9 gives 108 to 127, since 131 is
        // clipped to 127.
        val firstNote = fromOctave * 12
        val lastNote = minOf(127, (fromOctave + OCTAVES_COUNT) * 12 - 1)
        // White keys first, then the black keys drawn over them on the upper half.
        for (black in listOf(false, true)) {
            for (note in firstNote..lastNote) {
                if (isBlack(note) != black) continue
                val key = View(layout.context)
                // Captured per key so that release restores this key's own colour after the grey
                // of the press.
                val keyColor = if (black) Color.BLACK else Color.WHITE
                key.setBackgroundColor(keyColor)
                // Black keys get their width at half the height; white keys take the full height,
                // trimmed by one pixel on each side.
                val params = FrameLayout.LayoutParams(
                    if (black) positions.blackNoteWith else positions.whiteNoteWith - 2,
                    if (black) layout.height / 2 else ViewGroup.LayoutParams.MATCH_PARENT
                )
                // xPositions is indexed by MIDI note number.
                params.leftMargin = positions.xPositions[note] + if (black) 0 else 1
                key.setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            v.setBackgroundColor(Color.GRAY)
                            // Fixed velocity 100, on the channel from the arguments.
                            send(MidiBufferUtils.getNoteOnBuffer(note, channelNumber, 100))
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            v.setBackgroundColor(keyColor)
                            send(MidiBufferUtils.getNoteOffBuffer(note, channelNumber))
                        }
                    }
                    // Consuming ACTION_DOWN is what brings the matching ACTION_UP or ACTION_CANCEL
                    // to this view, so each note-on gets its note-off.
                    true
                }
                layout.addView(key, params)
            }
        }
    }

    /**
     * Pitch classes 1, 3, 6, 8 and 10, counting note 0 as C: 61 % 12 = 1 is black, 60 % 12 = 0 is
     * white.
     */
    private fun isBlack(note: Int): Boolean {
        val modulo = note % 12
        return modulo == 1 || modulo == 3 || modulo == 6 || modulo == 8 || modulo == 10
    }

    private fun send(buffer: ByteArray) {
        // Whole buffer with timestamp 0, the same call the pads screen makes.
        mActivity?.viewModel?.receiveFromUiInputs(buffer, 0, buffer.size, 0L)
    }
}
