/*
 * Turns channel events from a MIDI file library into raw MIDI message bytes, and formats bytes as
 * hex text. getEventBytesBuffer and getChannelEventBytesBuffer route each event by type to a
 * private overload, which fills a new Buffer with a status byte (message type plus channel)
 * followed by one or two data bytes. Events of any other type give null.
 */
package net.raltenix.soundfont_drum_machine.utils

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.PitchBend
import com.leff.midi.event.ProgramChange

object MidiTools {

    class Buffer {
        /**
         * Fixed 32 bytes; only the first size bytes hold the message.
         */
        val buffer = ByteArray(32)
        var size = 0
    }

    fun getEventBytesBuffer(midiEvent: MidiEvent): Buffer? {
        if (midiEvent is ChannelEvent) {
            return getChannelEventBytesBuffer(midiEvent)
        }
        return null
    }

    fun getChannelEventBytesBuffer(channelEvent: ChannelEvent): Buffer? {
        // Each branch smart-casts channelEvent, so the call resolves to the matching private
        // overload; other channel event types fall through to null.
        if (channelEvent is NoteOn) {
            return getMidiEventBytesBuffer(channelEvent)
        } else if (channelEvent is NoteOff) {
            return getMidiEventBytesBuffer(channelEvent)
        } else if (channelEvent is ProgramChange) {
            return getMidiEventBytesBuffer(channelEvent)
        } else if (channelEvent is Controller) {
            return getMidiEventBytesBuffer(channelEvent)
        } else if (channelEvent is PitchBend) {
            return getMidiEventBytesBuffer(channelEvent)
        }
        return null
    }

    private fun getMidiEventBytesBuffer(noteOn: NoteOn): Buffer? {
        // A NoteOn with velocity 0 is encoded as a NoteOff, following the MIDI convention that
        // velocity 0 means note off.
        return if (noteOn.velocity == 0) {
            getMidiEventBytesBuffer(
                NoteOff(noteOn.tick, noteOn.delta, noteOn.channel, noteOn.noteValue, 0)
            )
        } else {
            val bytesBuffer = Buffer()
            // The channel is added to the type nibble, e.g. channel 9, note 36, velocity 100 gives
            // hex 99 24 64; this relies on channel being 0 to 15.
            bytesBuffer.buffer[0] = (0x90 + noteOn.channel).toByte()
            bytesBuffer.buffer[1] = noteOn.noteValue.toByte()
            bytesBuffer.buffer[2] = noteOn.velocity.toByte()
            bytesBuffer.size = 3
            return bytesBuffer
        }
    }

    private fun getMidiEventBytesBuffer(noteOff: NoteOff): Buffer? {
        val bytesBuffer = Buffer()
        bytesBuffer.buffer[0] = (0x80 + noteOff.channel).toByte()
        bytesBuffer.buffer[1] = noteOff.noteValue.toByte()
        // The release velocity is always written as 0.
        bytesBuffer.buffer[2] = 0
        bytesBuffer.size = 3
        return bytesBuffer
    }

    private fun getMidiEventBytesBuffer(programChange: ProgramChange): Buffer? {
        val bytesBuffer = Buffer()
        bytesBuffer.buffer[0] = (0xC0 + programChange.channel).toByte()
        bytesBuffer.buffer[1] = programChange.programNumber.toByte()
        // Program change carries a single data byte, so size is 2.
        bytesBuffer.size = 2
        return bytesBuffer
    }

    private fun getMidiEventBytesBuffer(controllerEvent: Controller): Buffer? {
        val bytesBuffer = Buffer()
        bytesBuffer.buffer[0] = (0xB0 + controllerEvent.channel).toByte()
        bytesBuffer.buffer[1] = controllerEvent.controllerType.toByte()
        bytesBuffer.buffer[2] = controllerEvent.value.toByte()
        bytesBuffer.size = 3
        return bytesBuffer
    }

    private fun getMidiEventBytesBuffer(pitchBend: PitchBend): Buffer? {
        val bytesBuffer = Buffer()
        bytesBuffer.buffer[0] = (0xE0 + pitchBend.channel).toByte()
        // The 14-bit bend value travels as two 7-bit bytes, low part first.
        bytesBuffer.buffer[1] = pitchBend.leastSignificantBits.toByte()
        bytesBuffer.buffer[2] = pitchBend.mostSignificantBits.toByte()
        bytesBuffer.size = 3
        return bytesBuffer
    }

    /**
     * Writes each byte from offset onward as two uppercase hex digits and a space, stopping after
     * size bytes: bytes 99 24 64 with offset 1 and size 2 give "24 64 ". A null buffer gives an
     * empty string.
     */
    fun getBufferStringHex(buffer: ByteArray?, offset: Int, size: Int): String {
        var string = ""
        var count = 0
        buffer?.forEachIndexed { index, byte ->
            if (index >= offset && count < size) {
                string += String.format("%02X ", buffer[index])
                count++
            }
        }

        return string
    }
}
