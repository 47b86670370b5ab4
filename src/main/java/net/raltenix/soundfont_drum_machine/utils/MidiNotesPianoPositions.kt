/*
 * Computes the horizontal start of the piano key for each of the 128 MIDI notes on a keyboard
 * spanning fromOctave to toOctave inside a container of the given width. setValues, also run by
 * the constructor, recomputes the white and black key widths and refills xPositionsPercent
 * (fraction of width) and xPositions (pixels), both indexed by note number. Octave k here covers
 * notes 12k to 12k+11.
 */
package net.raltenix.soundfont_drum_machine.utils

class MidiNotesPianoPositions(vFromOctave: Int, vToOctave: Int, vContainerWidth: Int) {
    private val NUMBER_OF_MIDI_NOTES = 128
    private val NUMBER_OF_NOTES = 12
    private val BLACK_NOTES_RATIO = 0.5f
    private var fromOctave: Int = 0
    private var toOctave: Int = 0
    private var containerWidth: Int = 0
    private var octaveCount: Int = 0
    var whiteNoteWith: Int = 0
    var blackNoteWith: Int = 0
    val xPositionsPercent = mutableListOf<Float>()
    val xPositions = mutableListOf<Int>()
    private val whiteNoteWithSingleOctavePercent = 1f / 7f
    private val blackNoteWithSingleOctavePercent = whiteNoteWithSingleOctavePercent * BLACK_NOTES_RATIO

    init {
        setValues(vFromOctave, vToOctave, vContainerWidth)
    }

    fun setValues(vFromOctave: Int, vToOctave: Int, vContainerWidth: Int) {
        this.fromOctave = vFromOctave
        this.toOctave = vToOctave
        this.containerWidth = vContainerWidth

        // The range is inclusive, so octaves 3 to 4 give 2; toOctave must be at least fromOctave
        // for a positive count.
        this.octaveCount = vToOctave - vFromOctave + 1

        // Seven white keys per octave: width 1400 over two octaves gives 1400 / 7 / 2 = 100, and
        // black keys 50. toInt truncates any remainder.
        this.whiteNoteWith = (((vContainerWidth.toFloat() / 7f) / this.octaveCount)).toInt()
        this.blackNoteWith = (whiteNoteWith * BLACK_NOTES_RATIO).toInt()

        // Both lists are cleared and refilled, so each holds exactly 128 entries after every call.
        xPositionsPercent.clear()
        xPositions.clear()

        for (note in 0 until NUMBER_OF_MIDI_NOTES) {
            val modulo = note % NUMBER_OF_NOTES

            var notePercent = 0f
            // White keys sit at whole sevenths of an octave: C at 0, D at 1/7, E at 2/7, up to B
            // at 6/7.
            if (modulo == 0 || modulo == 2 || modulo == 7 || modulo == 9 || modulo == 11 || modulo == 4 || modulo == 5) {
                if (modulo == 2) {
                    notePercent = whiteNoteWithSingleOctavePercent
                }
                if (modulo == 4) {
                    notePercent = whiteNoteWithSingleOctavePercent * 2
                }
                if (modulo == 5) {
                    notePercent = whiteNoteWithSingleOctavePercent * 3
                }
                if (modulo == 7) {
                    notePercent = whiteNoteWithSingleOctavePercent * 4
                }
                if (modulo == 9) {
                    notePercent = whiteNoteWithSingleOctavePercent * 5
                }
                if (modulo == 11) {
                    notePercent = whiteNoteWithSingleOctavePercent * 6
                }

            } else if (modulo == 1) {
                // Each black key starts half its width left of the boundary between its white
                // neighbours, so it is centred on that boundary: C# is at 1/7 - 1/28 = 3/28 of an
                // octave.
                notePercent =
                    whiteNoteWithSingleOctavePercent - (blackNoteWithSingleOctavePercent / 2)
            } else if (modulo == 3) {
                notePercent =
                    whiteNoteWithSingleOctavePercent * 2 - (blackNoteWithSingleOctavePercent / 2)
            } else if (modulo == 6) {
                notePercent =
                    whiteNoteWithSingleOctavePercent * 4 - (blackNoteWithSingleOctavePercent / 2)
            } else if (modulo == 8) {
                notePercent =
                    whiteNoteWithSingleOctavePercent * 5 - (blackNoteWithSingleOctavePercent / 2)
            } else if (modulo == 10) {
                notePercent =
                    whiteNoteWithSingleOctavePercent * 6 - (blackNoteWithSingleOctavePercent / 2)
            }

            val octave = note - modulo
            // Example: note 61 with fromOctave 4 over two octaves lies in octave 5, so (1 + 3/28)
            // / 2 ≈ 0.554, about 775 px at width 1400. Notes below fromOctave give negative values
            // and notes above toOctave give 1 or more.
            val xPercent = (((octave / NUMBER_OF_NOTES) - fromOctave) + notePercent) / octaveCount
            xPositionsPercent.add(xPercent)
            xPositions.add((containerWidth * xPercent).toInt())
        }
    }
}
