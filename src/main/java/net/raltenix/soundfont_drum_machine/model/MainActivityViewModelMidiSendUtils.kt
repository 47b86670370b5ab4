/*
 * Routes MIDI bytes to up to three optional outputs: a FluidSynth synthesizer, the inputs attached
 * to the connector service, and a virtual MIDI device. Channel events, program changes, All Notes
 * Off controllers and a project's per-channel program and controller settings are each turned into
 * byte buffers by MidiTools or MidiBufferUtils. All of them then go through the byte-array send,
 * which skips any service that is null. A program change for which a loaded sound font is found
 * reaches FluidSynth through programSelect rather than as raw bytes.
 */
package net.raltenix.soundfont_drum_machine.model

import android.os.Build

import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.MidiEvent
import com.leff.midi.event.ProgramChange

import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.midi_project.MidiProject
import net.raltenix.midiconnector.MidiConnectorService
import net.raltenix.soundfont_drum_machine.synth.MidiVirtualDeviceService
import net.raltenix.soundfont_drum_machine.utils.MidiBufferUtils
import net.raltenix.soundfont_drum_machine.utils.MidiTools

internal object MainActivityViewModelMidiSendUtils {

    /**
     * Sends nothing unless data is non-null and holds offset + count bytes; for example, size 3
     * with offset 0 and count 3 is sent, while offset 1 and count 3 is dropped.
     */
    fun send(
        fluidSynthService: FluidSynthService?,
        midiConnectorService: MidiConnectorService?,
        midiVirtualDeviceService: MidiVirtualDeviceService?,
        data: ByteArray?,
        offset: Int,
        count: Int
    ) =
        if (data != null && data.size >= offset + count) {
            // Only two- and three-byte messages reach FluidSynth; longer ones still go to the
            // connector and the virtual device.
            if (count in 2..3)
                fluidSynthService?.send(data, offset, count)
            midiConnectorService?.sendToConnectedInputs(data, offset, count)
            // The virtual device is only used from API 23 (M) upward; older systems skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                midiVirtualDeviceService?.send(data, offset, count, 0)
            else Unit
        } else
            Unit

    /**
     * Only ChannelEvent instances are converted, and their buffer is sent from offset 0 for its
     * full size; a null event or any other MidiEvent sends nothing.
     */
    fun send(
        fluidSynthService: FluidSynthService?,
        midiConnectorService: MidiConnectorService?,
        midiVirtualDeviceService: MidiVirtualDeviceService?,
        midiEvent: MidiEvent?
    ) {
        (if (midiEvent is ChannelEvent)
            MidiTools.getChannelEventBytesBuffer(midiEvent)
        else
            null)?.let {
            send(
                fluidSynthService,
                midiConnectorService,
                midiVirtualDeviceService,
                it.buffer,
                0,
                it.size
            )
        }
    }

    fun sendProgramChange(
        fluidSynthService: FluidSynthService?,
        midiConnectorService: MidiConnectorService?,
        midiVirtualDeviceService: MidiVirtualDeviceService?,
        soundFontId: Int,
        banknum: Int,
        midiEvent: ProgramChange?
    ) {
        // The channel and the program number default to 0 when no event is given.
        val programBuffer = MidiBufferUtils.getProgramBuffer(
            midiEvent?.channel ?: 0,
            (midiEvent?.programNumber ?: 0)
        )
        // A positive id means a sound font was found, so FluidSynth is passed as null here. It
        // gets programSelect instead, which sets channel, font, bank and program in one call.
        if (soundFontId > 0) {
            programBuffer?.let {
                send(
                    null,
                    midiConnectorService,
                    midiVirtualDeviceService,
                    it,
                    0,
                    it.size
                )
            }
            fluidSynthService?.programSelect(
                midiEvent?.channel ?: 0,
                soundFontId,
                banknum,
                midiEvent?.programNumber ?: 0
            )
        } else
            programBuffer?.let {
                send(
                    fluidSynthService,
                    midiConnectorService,
                    midiVirtualDeviceService,
                    it,
                    0,
                    it.size
                )
            }
    }

    fun sendAllNotesOff(
        fluidSynthService: FluidSynthService?,
        midiConnectorService: MidiConnectorService?,
        midiVirtualDeviceService: MidiVirtualDeviceService?
    ) =
        (0..15).forEach {
            sendAllNotesOff(fluidSynthService, midiConnectorService, midiVirtualDeviceService, it)
        }

    fun sendAllNotesOff(
        fluidSynthService: FluidSynthService?,
        midiConnectorService: MidiConnectorService?,
        midiVirtualDeviceService: MidiVirtualDeviceService?,
        channel: Int
    ) {
        // Controller 123: All Notes Off
        val controllerBuffer = MidiBufferUtils.getControllerBuffer(channel, 123, 127)
        send(
            fluidSynthService,
            midiConnectorService,
            midiVirtualDeviceService,
            controllerBuffer,
            0,
            controllerBuffer.size
        )
    }


    /**
     * Goes through the project's channels in index order, sending each channel's program and then
     * its stored controller values; a null project sends nothing.
     */
    fun sendProjectChannelsMidiSettings(
        midiProject: MidiProject?,
        fluidSynthService: FluidSynthService?,
        midiConnectorService: MidiConnectorService?,
        midiVirtualDeviceService: MidiVirtualDeviceService?,
        defaultSoundFontPath: String?
    ) =
        (0 until (midiProject?.channelCount ?: 0)).forEach {
            midiProject?.getChannel(it)?.run {
                // The channel's own sound font path wins over the default path, and it must equal
                // a loaded font's name exactly to match.
                val soundFont = getSoundFontByPath(
                    programSoundFontPath ?: defaultSoundFontPath,
                    fluidSynthService
                )
                // Channels of type 1 use bank 128 instead of programBanknum; when no font matches,
                // the id -1 makes sendProgramChange fall back to the raw program change.
                sendProgramChange(
                    fluidSynthService,
                    midiConnectorService,
                    midiVirtualDeviceService,
                    soundFont?.id ?: -1,
                    if (type == 1)
                        128
                    else
                        programBanknum,
                    ProgramChange(0, 0, number, program)
                )
                // The index doubles as the controller number, and a negative stored value marks it
                // as unset, so it is skipped.
                for (ccIndex in 0 until ccValuesCount) {
                    val cc = getCc(ccIndex)
                    if (cc >= 0) {
                        MidiBufferUtils.getControllerBuffer(
                            number,
                            ccIndex,
                            cc
                        ).run {
                            send(
                                fluidSynthService,
                                midiConnectorService,
                                midiVirtualDeviceService,
                                this,
                                0,
                                size
                            )
                        }
                        // This note-on buffer, built from 0, number and 1, follows every
                        // controller sent and goes to FluidSynth only, since the other two
                        // services are passed as null.
                        MidiBufferUtils.getNoteOnBuffer(0, number, 1).run {
                            send(
                                fluidSynthService,
                                null,
                                null,
                                this,
                                0,
                                size
                            )
                        }
                    }
                }
            }
        }

    /**
     * Scans the loaded fonts in order and returns the first whose name equals path. It returns
     * null when the service is null, no fonts are loaded or none match; the winning font is
     * fetched a second time to return it.
     */
    private fun getSoundFontByPath(path: String?, fluidSynthService: FluidSynthService?) =
        (0 until (fluidSynthService?.soundFontCount ?: 0)).firstOrNull {
            fluidSynthService?.getSoundFont(it).let { soundFont -> soundFont != null && soundFont.name == path }
        }?.run { fluidSynthService?.getSoundFont(this) }


}
