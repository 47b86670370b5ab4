/*
 * Turns a raw MIDI message into a leff MidiEvent by reading a variable-length delta time from the
 * front of the buffer and parsing the rest as the event.
 */
package net.raltenix.soundfont_drum_machine.utils

import com.leff.midi.event.MidiEvent
import com.leff.midi.util.VariableLengthInt
import java.io.ByteArrayInputStream

object LeffMidiTools {
    fun getMidiEvent(bytes: ByteArray, offset: Int, count: Int, timestamp: Long): MidiEvent {
        val correctedMsg: ByteArray
        if(offset == 0) {
            correctedMsg = ByteArray(bytes.size + 1)
            // The new first byte is 0, which is read as a delta time of 0 ahead of the status
            // byte.
            System.arraycopy(bytes, 0, correctedMsg, 1, bytes.size)
        } else correctedMsg = bytes.clone()

        val bytesIn = ByteArrayInputStream(correctedMsg)
        val dT = VariableLengthInt(bytesIn)

        return MidiEvent.parseEvent(dT.value.toLong(), dT.value, bytesIn)
    }
}
