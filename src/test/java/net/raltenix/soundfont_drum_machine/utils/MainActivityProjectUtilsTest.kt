/*
 * Tests the export of a `MidiProject` to a standard MIDI file. Each test builds a project in
 * memory, writes it through `exportProjectToMidi` into a temporary folder, reads it back with
 * `javax.sound.midi`, and compares note-ons, tempo events and length. The helpers read only track
 * 0 of the result, so every channel's events are expected in that one track, with ticks at 24 per
 * quarter note.
 */
package net.raltenix.soundfont_drum_machine.utils

import java.io.File
import java.lang.reflect.Proxy
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage
import net.raltenix.midi_project.MidiProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MainActivityProjectUtilsTest {

    @get:Rule
    val folder = TemporaryFolder()

    // A new project: 16 channels, a percussion track on channel 9, one 4/4 one-bar sequence that
    // the sequencer plays once, 90 BPM.
    private fun newProject() = MidiProject().apply {
        // A dynamic proxy answers every listener callback with null, so the project can change
        // without an app to notify.
        setListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MidiProject.OnUpdateListener::class.java)) { _, _, _ -> null }
                as MidiProject.OnUpdateListener)
    }

    private fun export(project: MidiProject): Sequence {
        val file = File(folder.root, "export.mid")
        // Export must report success; each call writes the same file in the test's temporary
        // folder.
        assertTrue(MainActivityProjectUtils.exportProjectToMidi(project, file.path))
        return MidiSystem.getSequence(file)
    }

    private fun Sequence.shortMessages() = (0 until tracks[0].size()).map { tracks[0].get(it) }
        .filter { it.message is ShortMessage }.map { it.tick to it.message as ShortMessage }

    /**
     * Each note-on becomes [tick, channel, note, velocity]; note-offs and other short messages are
     * left out.
     */
    private fun Sequence.noteOns() = shortMessages().filter { it.second.command == ShortMessage.NOTE_ON }
        .map { listOf(it.first.toInt(), it.second.channel, it.second.data1, it.second.data2) }

    /**
     * Tempo meta events (type 0x51) hold microseconds per quarter note in three big-endian bytes;
     * 60,000,000 / 90 ≈ 666,667, and for 120 BPM it is 500,000.
     */
    private fun Sequence.tempos() = (0 until tracks[0].size()).map { tracks[0].get(it) }
        .filter { (it.message as? MetaMessage)?.type == 0x51 }
        .map { event -> event.tick to (event.message as MetaMessage).data.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) } }

    @Test
    fun exportsTheSequencerItemsAsPlaybackWalksThem() {
        val project = newProject()
        // The first sequencer item plays twice, and its end fill applies on loop 1, the second
        // pass.
        project.setSequencerItemNumberOfLoop(0, 2)
        project.sequencer.getItem(0).addFillEndNumber(1)
        project.getDrum(36).volumePercent = 0.5f
        project.getDrum(38).mute = true
        project.getPattern(0, 0).apply {
            // The fourth argument is the end tick: the note at 0 ends at 12, where the next one
            // starts, giving the same-tick off/on pair checked below.
            addNote(0, 36, 100, 12)
            addNote(12, 36, 100, 24)
            addNote(24, 38, 100, 30)
            addNote(60, 46, 100, 66)
            getFillPattern(MidiProject.FILL_MODE_END).apply {
                isEnable = true
                // From tick 48 the fill replaces the rest of the bar on the second pass, so note
                // 46 at 60 is gone there and note 42 sounds at 96 + 48 = 144.
                startTick = 48
                pattern.addNote(48, 42, 80, 54)
            }
        }
        project.addTrack(0, "Bass")
        project.getPattern(0, 1).addNote(0, 40, 100, 6)
        project.setTrackMute(1, true)

        val sequence = export(project)

        assertEquals(Sequence.PPQ, sequence.divisionType, 0f)
        assertEquals(24, sequence.resolution)
        // Two loops of a 96-clock bar; the second loop takes the end fill from tick 48 on, and
        // drum 36 sounds at half velocity (its volume) while drum 38 and the muted bass track stay silent.
        assertEquals(listOf(
            listOf(0, 9, 36, 50), listOf(12, 9, 36, 50), listOf(60, 9, 46, 100),
            listOf(96, 9, 36, 50), listOf(108, 9, 36, 50), listOf(144, 9, 42, 80)
        ), sequence.noteOns())
        // Two bars of 96 ticks give a length of 2 × 96 = 192.
        assertEquals(192L, sequence.tickLength)
        // Note-off before note-on on the same tick.
        val onTick12 = sequence.shortMessages().filter { it.first == 12L }.map { it.second.command }
        assertEquals(listOf(ShortMessage.NOTE_OFF, ShortMessage.NOTE_ON), onTick12)
        // Set-up at tick 0: the tempo of 90 BPM, each channel's program and set controllers.
        assertEquals(listOf(0L to 666667), sequence.tempos())
        val setUp = sequence.shortMessages().filter { it.first == 0L }.map { it.second }
        assertTrue(setUp.any { it.command == ShortMessage.PROGRAM_CHANGE && it.channel == 9 })
        assertTrue(setUp.any { it.command == ShortMessage.CONTROL_CHANGE && it.channel == 0 && it.data1 == 7 && it.data2 == 127 })
    }

    @Test
    fun eachSequenceKeepsItsOwnLengthAndTempo() {
        val project = newProject()
        // Adds a second sequence in 3/4; one bar of three quarter notes at 24 ticks each lasts 72
        // ticks.
        project.addSequence("Waltz", project.resolution, 90f, 3, 4, 1, 16, 1)
        project.getSequence(1).apply {
            customBpm(true)
            bpm = 120f
        }

        val sequence = export(project)

        // The 3/4 bar lasts 72 clocks after the first 96, at 120 BPM from its start.
        assertEquals(listOf(0L to 666667, 96L to 500000), sequence.tempos())
        // The 3/4 bar starts at tick 96, where its own 120 BPM takes over, and the file ends at 96
        // + 72 = 168.
        assertEquals(168L, sequence.tickLength)
    }

    @Test
    fun failsWithoutProjectOrWritableFile() {
        // Both a null project and a path inside a folder that does not exist must yield false
        // rather than an exception.
        assertFalse(MainActivityProjectUtils.exportProjectToMidi(null, File(folder.root, "a.mid").path))
        assertFalse(MainActivityProjectUtils.exportProjectToMidi(newProject(), File(folder.root, "missing/a.mid").path))
    }
}
