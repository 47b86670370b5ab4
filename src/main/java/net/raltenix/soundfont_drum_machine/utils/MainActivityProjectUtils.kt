package net.raltenix.soundfont_drum_machine.utils

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectTick
import net.raltenix.midi_project.MidiProjectTrack

/**
 * Writes the main activity's project out in other formats.
 */
object MainActivityProjectUtils {

    // A pattern tick is one MIDI clock, 24 per quarter note, so the file counts 24 ticks a quarter.
    private const val TICKS_PER_QUARTER_NOTE = 24

    /**
     * Writes the project as a Standard MIDI File (format 0, one track) the way playback walks it:
     * the channels' programs and set controllers at tick 0, then each sequencer item's sequence
     * played numberOfLoop times (at least once), a pass lasting its bars at 96 ticks a whole note.
     * On a loop listed in the item's fill end (or else fill break) numbers, an enabled fill
     * pattern replaces the track's pattern from its start tick. On each tick the note-offs come
     * before the note-ons; muted tracks and, on channel 9, muted drums send no note-on, and drum
     * velocities are scaled by the drum's volume. Every item ends with all notes off, as a
     * sequence change does. The tempo is the project's BPM, or the sequence's own where it has
     * one. Returns false when there is no project or the file cannot be written.
     */
    fun exportProjectToMidi(project: MidiProject?, path: String): Boolean {
        if (project == null) return false

        val track = ByteArrayOutputStream()
        // Delta times are taken from the previous event, so events must be written in
        // non-decreasing tick order.
        var lastTick = 0L
        fun event(tick: Long, vararg bytes: Int) {
            writeVariableLength(track, tick - lastTick)
            lastTick = tick
            bytes.forEach { track.write(it) }
        }
        fun channelEvent(tick: Long, status: Int, channel: Int, vararg data: Int) =
            event(tick, status or (channel and 0x0F), *data.map { it and 0x7F }.toIntArray())
        fun tempo(tick: Long, bpm: Float) {
            // At 120 BPM this is 60000000 / 120 = 500000 microseconds, written in three big-endian
            // bytes.
            val microsecondsPerQuarterNote = (60000000 / bpm).roundToInt()
            event(tick, 0xFF, 0x51, 3, microsecondsPerQuarterNote shr 16 and 0xFF,
                microsecondsPerQuarterNote shr 8 and 0xFF, microsecondsPerQuarterNote and 0xFF)
        }

        var bpm = project.bpm
        tempo(0, bpm)
        for (i in 0 until project.channelCount) {
            val channel = project.getChannel(i) ?: continue
            channelEvent(0, 0xC0, channel.number, channel.program)
            for (cc in 0 until channel.ccValuesCount) {
                // A negative value marks a controller that is not set; it is not sent.
                if (channel.getCc(cc) >= 0) channelEvent(0, 0xB0, channel.number, cc, channel.getCc(cc))
            }
        }

        var tick = 0L
        for (item in project.sequencer?.items ?: arrayListOf()) {
            // An item whose sequence is missing adds no time and no all-notes-off.
            val sequence = project.getSequenceById(item.sequenceId) ?: continue
            val sequenceBpm = if (sequence.customBpm()) sequence.bpm else project.bpm
            if (sequenceBpm != bpm) {
                bpm = sequenceBpm
                tempo(tick, bpm)
            }
            // Ticks in a bar are the numerator times 96, divided by the denominator. For 4/4 that
            // is 96, and for 6/8 it is 72. That figure is multiplied by the number of bars.
            val length = (sequence.numerator * 96.0F / sequence.denominator).toInt() * sequence.numberOfBars
            for (loop in 0 until maxOf(1, item.numberOfLoop)) {
                val fillMode = when {
                    // A loop listed in both gets the end fill.
                    item.containsFillEndNumber(loop) -> MidiProject.FILL_MODE_END
                    item.containsFillBreakNumber(loop) -> MidiProject.FILL_MODE_BREAK
                    else -> MidiProject.FILL_MODE_NONE
                }
                for (clock in 0 until length) {
                    val tracksTicks = ArrayList<Pair<MidiProjectTrack, MidiProjectTick>>()
                    for (i in 0 until sequence.trackPatternLinkCount) {
                        val link = sequence.getTrackPatternLink(i) ?: continue
                        val linkTrack = project.getTrackById(link.trackId) ?: continue
                        val pattern = project.getPatternById(link.patternId)
                        val fillPattern = pattern?.getFillPattern(fillMode)
                        // Before the fill's start tick, the track's own pattern still plays.
                        val tickPattern = if (fillPattern != null && fillPattern.isEnable && clock >= fillPattern.startTick)
                            fillPattern.pattern
                        else pattern
                        tickPattern?.getTick(clock)?.let { tracksTicks.add(Pair(linkTrack, it)) }
                    }
                    // All note-offs on this tick go out first, muted tracks included, so a note
                    // struck again on the same tick is ended before its new note-on.
                    for ((linkTrack, patternTick) in tracksTicks) {
                        for (noteOff in patternTick.notesOff) {
                            channelEvent(tick + clock, 0x80, linkTrack.channelNumber, noteOff.value, 0)
                        }
                    }
                    for ((linkTrack, patternTick) in tracksTicks) {
                        if (linkTrack.mute) continue
                        for (noteOn in patternTick.notesOn) {
                            var velocity = noteOn.velocity
                            if (linkTrack.channelNumber == 9) {
                                val drum = project.getDrum(noteOn.value)
                                if (drum?.mute == true) continue
                                // With a volume of 0.5, velocity 100 becomes 50, truncated. A note
                                // with no drum keeps its velocity.
                                velocity = (velocity * (drum?.volumePercent ?: 1.0F)).toInt()
                            }
                            channelEvent(tick + clock, 0x90, linkTrack.channelNumber, noteOn.value, velocity)
                        }
                    }
                }
                // A pass takes its full length even if its last clocks hold no events.
                tick += length
            }
            // Controller 123: All Notes Off, on every channel.
            for (channel in 0..15) channelEvent(tick, 0xB0, channel, 123, 127)
        }
        // End of track
        event(tick, 0xFF, 0x2F, 0)

        return try {
            // The track is built in memory first because its byte length must precede it in the
            // MTrk header.
            FileOutputStream(path).use { out ->
                out.write("MThd".toByteArray(Charsets.US_ASCII))
                // Header chunk length, always 6.
                writeInt(out, 6, 4)
                writeInt(out, 0, 2) // format 0
                writeInt(out, 1, 2) // one track
                writeInt(out, TICKS_PER_QUARTER_NOTE, 2)
                out.write("MTrk".toByteArray(Charsets.US_ASCII))
                writeInt(out, track.size(), 4)
                track.writeTo(out)
            }
            true
        } catch (e: IOException) {
            // On failure the file may be left partly written.
            e.printStackTrace()
            false
        }
    }

    /**
     * 7 bits a byte, most significant first, the high bit set on all but the last byte.
     */
    private fun writeVariableLength(out: ByteArrayOutputStream, value: Long) {
        var shift = 28
        // Leading 7-bit groups that are zero are skipped. So 0 is one byte 0x00, and 200 is 0x81
        // 0x48.
        while (shift > 0 && (value shr shift) == 0L) shift -= 7
        while (shift > 0) {
            out.write(((value shr shift) and 0x7F or 0x80).toInt())
            shift -= 7
        }
        out.write((value and 0x7F).toInt())
    }

    private fun writeInt(out: FileOutputStream, value: Int, bytes: Int) {
        // Big-endian, most significant byte first, as the MIDI file header requires.
        for (i in bytes - 1 downTo 0) out.write(value shr (8 * i) and 0xFF)
    }
}
