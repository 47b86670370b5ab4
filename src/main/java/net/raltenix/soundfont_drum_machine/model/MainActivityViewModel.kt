/*
 * Holds the drum machine's playback state and wires the MIDI clock service, the FluidSynth
 * service, the MIDI connector service and the virtual MIDI device to the loaded MidiProject.
 * Control enters through clock callbacks, incoming MIDI bytes and UI calls. Each clock tick looks
 * up the playing sequence's track patterns and sends their note-offs and note-ons. Incoming bytes
 * pass through receiveFromExternalInputs or receiveFromUiInputs, then receive, which acts on
 * transport and sequence-selection controllers before send fans them out and recordEvent writes
 * notes into the edited pattern. Services bind asynchronously, so each connection callback pushes
 * the current project settings to its service. Events are handled here first and then passed to
 * the forward listeners set by the UI.
 */
package net.raltenix.soundfont_drum_machine.model

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.leff.midi.event.ChannelEvent
import com.leff.midi.event.Controller
import com.leff.midi.event.ExpandedEvent
import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn
import com.leff.midi.event.ProgramChange
import java.io.File
import net.raltenix.android_midi_clock_service.AndroidMidiClockService
import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.fluidsynth.SoundFont
import net.raltenix.midi_clock_service.MidiClockCalculator
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectMidiInputsMapping
import net.raltenix.midi_record_counter.MidiRecordCounter
import net.raltenix.midi_record_counter.MidiRecordCounterNoteOn
import net.raltenix.midiconnector.MidiConnectorService
import net.raltenix.midiconnector.miditools.MidiPortWrapper
import net.raltenix.soundfont_drum_machine.R
import net.raltenix.soundfont_drum_machine.synth.MidiVirtualDeviceService
import net.raltenix.soundfont_drum_machine.utils.LeffMidiTools
import net.raltenix.soundfont_drum_machine.utils.MainActivityInitUtils
import net.raltenix.soundfont_drum_machine.utils.MidiBufferUtils
import net.raltenix.soundfont_drum_machine.utils.MidiConnectorUtils

/**
 * ViewModel scoped to the application, so the service bindings and the notification receiver set
 * up in init live until onCleared releases them.
 */
class MainActivityViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Listeners are notified only when the value really changes; setting the same value again is
     * silent.
     */
    var metronome = false
        set(enable){
            if (field != enable){
                field = enable
                listener?.onMetronomeChange(enable)
            }
        }
    /**
     * Notifies only on a real change. Switching recording off also calls allNotesOff on
     * recordCounter, so note-ons it still holds are dropped rather than paired with a later
     * note-off.
     */
    var record: Boolean = false
        set(value) {
            if (field != value){
                field = value
                listener?.onRecordChange(field)
                if (!field){
                    recordCounter.allNotesOff()
                }
            }
        }
    /**
     * Negative values are ignored entirely. Any other assignment, even of the current value,
     * reconfigures the clock from the sequence, silences all notes and notifies the listener. This
     * is how sequence changes during playback retune the clock.
     */
    var playingSequenceIndex: Int = 0
        set(value) {
            if (value >= 0){
                field = value
                val sequence = midiProject?.getSequence(field)
                if (sequence != null){
                    midiClockService?.numerator = sequence.numerator
                    midiClockService?.denominator = sequence.denominator
                    midiClockService?.numberOfBars = sequence.numberOfBars
                    // Tempo comes from the sequence only when it has a custom BPM, otherwise from
                    // the project, and is 60 when there is no project.
                    midiClockService?.bpm = (
                            if ( sequence.customBpm() ) sequence.bpm else (midiProject?.bpm ?: 60.0F)
                    )
                    midiClockService?.division = sequence.division
                }
                else {
                    Log.d("Volcano","Volcano MainActivityViewModel::onClock sequence IS NULL playingSequenceIndex: " + playingSequenceIndex)
                    // An index with no sequence falls back to 0. The clock keeps its previous
                    // settings in that case.
                    field = 0
                }

                allNotesOff()
                listener?.onPlayingSequenceIndexChanged(field)
            }
        }

    /**
     * Counts how many times the current sequencer item has already looped. It is reset whenever
     * playingSequencerItemIndex is assigned and advanced in onClock.
     */
    var playingSequenceLoopCpt = 0
        private set

    /**
     * Out-of-range values wrap to item 0. For example, with 3 items, assigning 3 or -1 selects
     * item 0. The item's sequence id is then mapped to an index and assigned to
     * playingSequenceIndex, which reconfigures the clock through that setter.
     */
    var playingSequencerItemIndex: Int = 0
        set(value) {
            var itemIndex = if (value >= 0 ) {
                if (value >= (midiProject?.sequencer?.itemsCount ?: 0)) 0 else value
            } else 0
            field = itemIndex
            playingSequenceLoopCpt = 0
            listener?.onPlayingSequencerItemIndexChanged(itemIndex)
            val sequencerItem = midiProject?.sequencer?.getItem(
                itemIndex
            )
            if (sequencerItem != null){
                playingSequenceIndex = midiProject?.getSequenceIndexById(sequencerItem.sequenceId) ?: 0
            }
        }
    /**
     * Sequencer item that playback returns to when the clock stops in sequencer mode. It is set
     * from outside through setStartSequencerItemIndex.
     */
    private var startSequencerItemIndex: Int = 0
    private var midiProject: MidiProject? = null
    /**
     * onClock busy-waits while this flag is true. onStartPlaying sets it around sending the
     * project's channel settings, so the first ticks do not play notes before programs and
     * controllers reach the outputs.
     */
    private var sendingProjectChannelsMidiSettings = true

    private var midiClockService: AndroidMidiClockService? = null
    /**
     * Pairs recorded note-ons with their note-offs during recording. recordEvent reads the clock
     * tick of each note-on back from it.
     */
    var recordCounter: MidiRecordCounter = MidiRecordCounter()
    private var midiClockServiceBound: Boolean = false
    /**
     * The LiveData fields for the services are posted when a service connects or is created, and
     * set to null in onCleared. Observers can use them to know when a service is usable.
     */
    private val androidMidiClockServiceLiveData = MutableLiveData<AndroidMidiClockService>()
    private var fluidSynthService: FluidSynthService? = null
    private var isFluidSynthServiceBound = false
    private val fluidSynthServiceLiveData = MutableLiveData<FluidSynthService>()
    private var midiConnectorService: MidiConnectorService? = null
    private var isMidiConnectorServiceBound = false
    private val midiConnectorServiceLiveData = MutableLiveData<MidiConnectorService>()
    private var midiVirtualDeviceService: MidiVirtualDeviceService? = null
    private val midiVirtualDeviceServiceLiveData = MutableLiveData<MidiVirtualDeviceService>()
    private val midiProjectLiveData = MutableLiveData<MidiProject?>()

    private var notificationManager: NotificationManagerCompat? = null
    /**
     * Path of the user file the project was loaded from or saved to. It is null when the project
     * has no such file. saveActiveProject stores it together with the project.
     */
    var projectUserFilePath: String? = null
        private set
    var projectUserFileName: String? = null

    /**
     * Forward listeners receive each event after this ViewModel has handled it. Any of them may be
     * null, and every call to them is null-safe.
     */
    private var midiClockServiceListenerForward: OnMidiClockListener? = null
    private var midiConnectorServiceListenerForward: MidiConnectorService.MidiConnectorListener? = null
    private var midiVirtualDeviceServiceForward: MidiVirtualDeviceService.OnSomethingListener? = null
    private var midiProjectListenerForward: OnMidiProjectUpdateListener? = null
    private var fluidSynthListenerForward: OnLoadSoundFontListener? = null
    private var listener: OnSomethingListener? = null

    /**
     * One of the PLAYING_TYPE constants. It changes only through setPlayingType, and onClock
     * decides at each sequence boundary what plays next based on it.
     */
    var playingType = PLAYING_TYPE_SEQUENCES
        private set
    /**
     * Current fill mode, one of the MidiProject FILL_MODE values. The initial -1 matches none of
     * them, so onClock plays the plain patterns until a fill mode is set.
     */
    var playingFillMode = -1
        set(value) {
            if (value != field){
                field = value
                listener?.onPlayingFillModeChanged(value)
            }
        }
    /**
     * Sequence queued to start at the next sequence boundary in PLAYING_TYPE_SEQUENCE mode. -1
     * means nothing is queued. Every assignment notifies the listener, even when the value is
     * unchanged.
     */
    var nextPlayingSequenceIndex = -1
        private set(value) {
            field = value
            listener?.onNextPlayingSequenceIndexChanged(value)
        }


    /**
     * On connection, sets the clock division from the playing sequence, defaulting to 16, and
     * installs the listener that drives playback. It then tells the UI through onClockBind and
     * LiveData.
     */
    private val midiClockServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            midiClockService = (binder as AndroidMidiClockService.MidiClockServiceLocalBinder).service
            midiClockServiceBound = true

            val sequence = midiProject?.getSequence(playingSequenceIndex)
            midiClockService?.division = sequence?.division ?: 16
            midiClockService?.setOnSomethingListener(midiClockServiceListener)
            midiClockServiceListenerForward?.onClockBind()
            androidMidiClockServiceLiveData.postValue(midiClockService)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {}
    }
    /**
     * Clock callbacks are handled here first, for metronome clicks, sequence changes and note
     * output, and then forwarded to midiClockServiceListenerForward.
     */
    private val midiClockServiceListener = object : AndroidMidiClockService.OnSomethingListener{
        override fun onDivisionChanged(division: Int) {
            midiClockServiceListenerForward?.onDivisionChanged(division)
        }

        override fun onLengthChanged(numerator: Int, denominator: Int, resolution: Int, sequenceNumberOfBars: Int) {
            midiClockServiceListenerForward?.onLengthChanged(numerator, denominator, resolution, sequenceNumberOfBars)
        }

        override fun onBpmChanged(bpm: Float) {
            midiClockServiceListenerForward?.onBpmChanged(bpm)
        }

        // Metronome click on each division, at velocity 25, so it is quieter than the beat and
        // sequence clicks at 127. It is sent straight to the outputs and bypasses send, so drum
        // volume scaling and the listener's onSend are skipped.
        override fun onDivision(barNumberOfDivisions: Int, barQuantizeIndex: Int, sequenceNumberOfDivisions: Int, sequenceQuantizeIndex: Int) {
            if (metronome) {
                val metronomeBuffer = MidiBufferUtils.getNoteOnBuffer(75,  9, 25)
                MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                    metronomeBuffer, 0, metronomeBuffer.size
                )
            }
            midiClockServiceListenerForward?.onDivision(barNumberOfDivisions, barQuantizeIndex, sequenceNumberOfDivisions, sequenceQuantizeIndex)
        }

        // Sequence-start click, a different note from the beat click, sent only while the
        // metronome is on.
        override fun onSequence() {
            if (metronome){
                val metronomeBuffer = MidiBufferUtils.getNoteOnBuffer(54,  9, 127)
                MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                    metronomeBuffer, 0, metronomeBuffer.size
                )
            }
            midiClockServiceListenerForward?.onSequence()
        }

        // During the start tempo count-in, every beat clicks even with the metronome off. After
        // the count-in, beats click only while the metronome is enabled.
        override fun onBeat(startTempo: Boolean, barBeatCount: Int, barBeatPosition: Int, sequenceBeatCount: Int, sequenceBeatPosition: Int) {
            if (startTempo) {
                val metronomeBuffer = MidiBufferUtils.getNoteOnBuffer(75,  9, 127)
                MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                    metronomeBuffer, 0, metronomeBuffer.size
                )
            }
            else if (metronome) {
                val metronomeBuffer = MidiBufferUtils.getNoteOnBuffer(75,  9, 127)
                MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                    metronomeBuffer, 0, metronomeBuffer.size
                )
            }
            midiClockServiceListenerForward?.onBeat(startTempo, barBeatCount, barBeatPosition, sequenceBeatCount, sequenceBeatPosition)
        }

        // Runs for every clock event. It waits for channel settings, emits MIDI clock when not
        // slaved, applies sequence or sequencer transitions when the calculator allows a change,
        // and then sends the notes stored at the current tick of every track pattern.
        override fun onClock(midiClockCalculator: MidiClockCalculator?) {
            // Wait (bounded) until the project channel settings have been sent
            if (sendingProjectChannelsMidiSettings) {
                // The wait is bounded at 1000 iterations of 5 ms, so a tick waits at most about 5
                // seconds for onStartPlaying to finish sending settings.
                var cpt = 0
                while(sendingProjectChannelsMidiSettings && cpt < 1000) {
                    SystemClock.sleep(5)
                    Log.d("Volcano","Volcano MainActivityViewModel::onClock() cpt: " + cpt)
                    cpt++
                }
            }

            if (midiClockCalculator != null){
                // When the clock is slaved to an external start, no clock message is sent out, so
                // incoming clock is not echoed back.
                if (midiClockService?.isSlaveStarted != true) {
                    val midiData: ByteArray = MidiBufferUtils.getExpandedClockClock()
                    send(midiData, 0, midiData.size, 0L)
                }

                var canPlay = true
                // canChangeSequence marks a sequence boundary, the only point where the playing
                // sequence, sequencer item or fill mode switch.
                if (midiClockCalculator.canChangeSequence) {
                    if (playingType == PLAYING_TYPE_SEQUENCES) {
                        // Sequences mode plays all sequences in order and wraps to the first after
                        // the last.
                        playingSequenceIndex++
                        if (playingSequenceIndex >= midiProject!!.sequenceCount) {
                            playingSequenceIndex = 0
                        }
                    }
                    else if (playingType == PLAYING_TYPE_SEQUENCER) {
                        val sequencerItem = midiProject?.sequencer?.items?.get(
                            playingSequencerItemIndex
                        )
                        // Example with numberOfLoop 2: at the first boundary the counter goes from
                        // 0 to 1. At the next, 1 is at least 1, so the item advances. The setter
                        // then resets the counter to 0 and wraps past the last item.
                        if (playingSequenceLoopCpt >= (sequencerItem!!.numberOfLoop - 1)) {
                            playingSequencerItemIndex++
                        } else {
                            playingSequenceLoopCpt++
                        }
                        // The fill checks use the item read before any advance, together with the
                        // updated loop counter. An end fill takes precedence over a break fill.
                        if (sequencerItem != null
                            && sequencerItem.containsFillEndNumber(
                                playingSequenceLoopCpt
                            )
                        ) {
                            playingFillMode = MidiProject.FILL_MODE_END
                        } else if (sequencerItem != null
                            && sequencerItem.containsFillBreakNumber(
                                playingSequenceLoopCpt
                            )
                        ) {
                            playingFillMode = MidiProject.FILL_MODE_BREAK
                        } else {
                            playingFillMode = MidiProject.FILL_MODE_NONE
                        }
                    }
                    else if (playingType == PLAYING_TYPE_SEQUENCE){
                        val sequence = midiProject?.getSequence(playingSequenceIndex)
                        // An outro sequence ends playback at its boundary instead of looping, and
                        // canPlay blocks the notes of that tick.
                        if (sequence != null && sequence.isOutro()){
                            canPlay = false
                            stopPlaying()
                        }
                        else {
                            // Any fill lasts one pass of a sequence. The queued next sequence, if
                            // any, takes over here, and the queue is cleared.
                            if (playingFillMode != MidiProject.FILL_MODE_NONE) {
                                playingFillMode = MidiProject.FILL_MODE_NONE
                            }
                            if (nextPlayingSequenceIndex >= 0) {
                                playingSequenceIndex = nextPlayingSequenceIndex
                                nextPlayingSequenceIndex = -1
                            }
                        }
                    }
                    else if (playingType == PLAYING_TYPE_SEQUENCE_EDIT){
                    }
                }

                if (canPlay){
                    val sequence = midiProject?.getSequence(playingSequenceIndex)
                    if (sequence != null) {
                        // Each track-pattern link pairs a track, which supplies channel and mute
                        // state, with a pattern, which supplies the notes. Links whose track or
                        // pattern id resolves to nothing are skipped.
                        for (i in 0 until sequence.trackPatternLinkCount) {
                            val sequenceTrackPattern = sequence.getTrackPatternLink(i)
                            if (sequenceTrackPattern != null) {
                                val track = midiProject?.getTrackById(sequenceTrackPattern.trackId)
                                if (track != null) {
                                    val pattern =
                                        midiProject?.getPatternById(sequenceTrackPattern.patternId)

                                    // A fill pattern replaces the regular pattern only when its
                                    // kind matches the current fill mode, it is enabled and the
                                    // tick has reached its startTick. For example, a fill with
                                    // startTick 48 plays only from tick 48 onward, and the regular
                                    // pattern plays before that.
                                    val tickPattern =
                                        if (playingFillMode == MidiProject.FILL_MODE_END) {
                                            val fillPattern =
                                                pattern?.getFillPattern(MidiProject.FILL_MODE_END)
                                            if (fillPattern != null
                                                && fillPattern.isEnable
                                                && midiClockCalculator.getSequenceClockEventsIndex() >= fillPattern.startTick
                                            ) {
                                                fillPattern.pattern
                                            } else pattern
                                        } else if (playingFillMode == MidiProject.FILL_MODE_BREAK) {
                                            val fillPattern =
                                                pattern?.getFillPattern(MidiProject.FILL_MODE_BREAK)
                                            if (fillPattern != null
                                                && fillPattern.isEnable
                                                && (midiClockCalculator.getSequenceClockEventsIndex() >= fillPattern.startTick)
                                            ) {
                                                fillPattern.pattern
                                            } else pattern
                                        } else pattern


                                    val tick =
                                        tickPattern?.getTick(midiClockCalculator.getSequenceClockEventsIndex())
                                    if (tick != null) {
                                        // Note-offs go out before note-ons of the same tick, so a
                                        // note that ends and restarts on this tick stops before it
                                        // sounds again. They are sent even for muted tracks, so
                                        // muting never leaves a note hanging.
                                        for (n in 0 until tick.getNotesOffCount()) {
                                            val noteOffBuffer =
                                                MidiBufferUtils.getNoteOffBuffer(
                                                    tick.getNoteOff(n).value,
                                                    track.channelNumber
                                                )
                                            send(noteOffBuffer, 0, noteOffBuffer.size, 0L)
                                        }
                                        if (!track.mute
                                        ) {
                                            for (noteOn in tick.getNotesOn()) {
                                                // On channel 9, the channel whose notes are looked
                                                // up with getDrum, individually muted drums are
                                                // skipped.
                                                if (track.channelNumber == 9){
                                                    if (midiProject?.getDrum(noteOn.value)?.mute == true){
                                                        continue
                                                    }
                                                }
                                                val noteOnBuffer =
                                                    MidiBufferUtils.getNoteOnBuffer(
                                                        noteOn.value,
                                                        track.channelNumber,
                                                        noteOn.velocity
                                                    )
                                                send(noteOnBuffer, 0, noteOnBuffer.size, 0L)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Reached when playingSequenceIndex has no sequence in the project.
                        // Nothing plays for this tick.
                        Log.d("Volcano","Volcano MainActivityViewModel::onClock sequence " + playingSequenceIndex + " NOT FOUND getSequenceCount: " + midiProject?.sequenceCount)
                    }
                }

            }
            midiClockServiceListenerForward?.onClock(midiClockCalculator)
        }

        override fun onStartTempoClock(startTempo: Boolean, startTempoClockIndex: Int, startTempoNumberOfClocks: Int) {
            midiClockServiceListenerForward?.onStartTempoClock(startTempo, startTempoClockIndex, startTempoNumberOfClocks)
        }

        override fun onContinuePlaying() {
            midiClockServiceListenerForward?.onContinuePlaying()
        }

        override fun onSlaveContinue() {
            midiClockServiceListenerForward?.onSlaveContinue()
        }

        // In sequencer mode, stopping rewinds to startSequencerItemIndex through the item setter.
        // A MIDI stop goes out only when this instance is the master, and all notes are silenced
        // in every case.
        override fun onStopPlaying(slave: Boolean) {
            if (playingType == PLAYING_TYPE_SEQUENCER){
                playingSequencerItemIndex = startSequencerItemIndex
            }
            midiClockServiceListenerForward?.onStopPlaying(slave)
            if (!slave) {
                val midiData: ByteArray = MidiBufferUtils.getExpandedClockStop()
                send(midiData, 0, midiData.size, 0L)
            }
            allNotesOff()
        }

        // Sends the project's channel settings synchronously under the
        // sendingProjectChannelsMidiSettings flag, then sets up the clock's time signature and
        // emits MIDI start when not slaved.
        override fun onStartPlaying(bpm: Float, startTempo: Boolean, slave: Boolean) {

            sendingProjectChannelsMidiSettings = true
            MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(midiProject, fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                MainActivityInitUtils.getDefaultSoundFontPath(getApplication())
            )
            sendingProjectChannelsMidiSettings = false

            // Sequences mode always starts from the first sequence. Other modes keep the current
            // index.
            if (playingType == PLAYING_TYPE_SEQUENCES) playingSequenceIndex = 0

            val sequence = midiProject?.getSequence(playingSequenceIndex)

            // Without a sequence, the defaults are 4/4 with 2 bars.
            midiClockService?.numerator = sequence?.numerator ?: 4
            midiClockService?.denominator = sequence?.denominator ?: 4
            midiClockService?.numberOfBars = sequence?.numberOfBars ?: 2

            if (!slave) {
                val midiData: ByteArray = MidiBufferUtils.getExpandedClockStart()
                send(midiData, 0, midiData.size, 0L)
            }

            midiClockServiceListenerForward?.onStartPlaying(
                sequence?.bpm ?: 60.0f,
                startTempo,
                slave
            )

        }
    }
    fun midiClockServiceLiveData() = androidMidiClockServiceLiveData
    /**
     * Resets the loop counter and starts the clock at the playing sequence's custom BPM, otherwise
     * the project BPM, otherwise 60. The clock then calls onStartPlaying.
     */
    fun startPlaying(startTempo: Boolean, slave: Boolean) {
        playingSequenceLoopCpt = 0
        val sequence = midiProject?.getSequence(playingSequenceIndex)
        midiClockService?.start(
            if (sequence != null && sequence.customBpm()) sequence.bpm else midiProject?.bpm ?: 60.0f,
            startTempo,
            slave
        )
    }
    fun stopPlaying(){
        midiClockService?.stop()
    }
    fun continuePlaying(){
        midiClockService?.continuePlaying()
    }
    /**
     * The getters below return fallback values while the clock service is not bound: 4/4, 4 bars
     * and not running.
     */
    fun getClockNumerator(): Int{
        return midiClockService?.numerator ?: 4
    }
    fun getClockDenominator(): Int{
        return midiClockService?.denominator ?: 4
    }
    fun getClockNumberOfBars(): Int{
        return midiClockService?.numberOfBars ?: 4
    }
    fun clockIsRunning(): Boolean{
        return midiClockService?.isRunning ?: false
    }




    /**
     * The synth may connect after the project has loaded, so on connection the project's
     * FluidSynth settings and channel settings are applied and its soundfonts are loaded. The load
     * listener is installed before loading so that it receives completion.
     */
    private val fluidSynthServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            Log.i("Volcano","Volcano MainActivityViewModel::fluidSynthServiceConnection::onServiceConnected()")
            val binder = service as FluidSynthService.LocalBinder
            fluidSynthService = binder.service
            isFluidSynthServiceBound = true

            MainActivityViewModelProjectFluidSynthSettingsUtils.setFluidSynthSettings(getApplication(), midiProject, fluidSynthService)

            fluidSynthServiceLiveData.postValue(fluidSynthService)

            fluidSynthService?.setOnLoadSoundFontListener(fluidSynthServiceOnLoadSoundFontListener)

            // Only the synth is passed here, so the connector and the virtual device do not
            // receive these settings again.
            MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(midiProject, fluidSynthService, null, null,
                MainActivityInitUtils.getDefaultSoundFontPath(getApplication())
            )
            loadProjectSoundFonts()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            isFluidSynthServiceBound = false
        }
    }

    /**
     * After each soundfont load, the synth settings and channel settings are sent to the synth
     * again before the UI is told.
     */
    private val fluidSynthServiceOnLoadSoundFontListener = object : FluidSynthService.OnLoadSoundFontListener {
        override fun onLoaded() {
            Log.i("Volcano","Volcano MainActivityViewModel::fluidSynthServiceOnLoadSoundFontListener::onLoaded()")
            MainActivityViewModelProjectFluidSynthSettingsUtils.setFluidSynthSettings(getApplication(), midiProject, fluidSynthService)
            MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(midiProject, fluidSynthService, null, null,
                MainActivityInitUtils.getDefaultSoundFontPath(getApplication())
            )
            fluidSynthListenerForward?.onLoaded()
        }

        override fun onError() {
            Log.i("Volcano","Volcano MainActivityViewModel::fluidSynthServiceOnLoadSoundFontListener::onError()")
            fluidSynthListenerForward?.onError()
        }
    }

    fun fluidSynthServiceLiveData() = fluidSynthServiceLiveData

    /**
     * Linear scan of the synth's loaded soundfonts for one whose name equals the path. It returns
     * null when none matches. fluidSynthService must be non-null; the only caller checks this.
     */
    private fun getSoundFontByPath(path: String?) : SoundFont?{
        for (index in 0 until fluidSynthService!!.soundFontCount){
            val soundFont = fluidSynthService!!.getSoundFont(index)
            if (soundFont != null && soundFont.name == path){
                return soundFont
            }
        }
        return null
    }
    /**
     * Does nothing until both the synth is bound and a project exists, which is why it is called
     * both from loadProject and from the synth connection. Otherwise it unloads every soundfont
     * and loads the project's in project order.
     */
    private fun loadProjectSoundFonts(){
        if (fluidSynthService != null && isFluidSynthServiceBound && midiProject != null) {
            fluidSynthService?.unloadAllSoundFonts()
            val paths = arrayOfNulls<String>(midiProject?.soundFontsCount ?: 0) // contains paths of the .sf2 files
            var cpt = 0
            (midiProject?.soundFonts ?: listOf()).forEach { soundFont ->
                var soundfontPath = soundFont.path
                // A soundfont without a path uses the default soundfont. This happens only when
                // external storage is available; otherwise the null entry is passed on as is.
                if (soundfontPath == null && getApplication<Application>().applicationContext.getExternalFilesDir(null) != null) {
                    soundfontPath = MainActivityInitUtils.getDefaultSoundFontPath(getApplication())
                }
                paths[cpt++] = soundfontPath
            }
            fluidSynthService?.addSoundFonts(paths)
        }
    }



    /**
     * On connection, registers the listener and auto-connects the available MIDI ports. A
     * disconnect clears the reference so sends skip the connector.
     */
    private val midiConnectorServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MidiConnectorService.LocalBinder
            midiConnectorService = (binder.service)
            isMidiConnectorServiceBound = true
            midiConnectorServiceLiveData.postValue(midiConnectorService)
            midiConnectorService?.setListener(midiConnectorServiceListener)
            MidiConnectorUtils.autoConnectMidiPorts(
                getApplication<Application>().applicationContext,
                midiConnectorService
            )
        }
        override fun onServiceDisconnected(arg0: ComponentName) {
            midiConnectorService = null
            isMidiConnectorServiceBound = false
        }
    }
    var midiConnectorServiceListener: MidiConnectorService.MidiConnectorListener = object : MidiConnectorService.MidiConnectorListener{
        override fun onDeviceOpenFailed(midiDeviceInfo: MidiDeviceInfo) {
            midiConnectorServiceListenerForward?.onDeviceOpenFailed(midiDeviceInfo)
        }
        override fun onInputPortConnected(midiPortWrapper: MidiPortWrapper) {
            midiConnectorServiceListenerForward?.onInputPortConnected(midiPortWrapper)
        }
        override fun onInputPortConnectionFailed(midiPortWrapper: MidiPortWrapper) {
            midiConnectorServiceListenerForward?.onInputPortConnectionFailed(midiPortWrapper)
        }
        override fun onOutputPortConnected(midiPortWrapper: MidiPortWrapper) {
            midiConnectorServiceListenerForward?.onOutputPortConnected(midiPortWrapper)
        }
        override fun onOutputPortConnectionFailed(midiPortWrapper: MidiPortWrapper) {
            midiConnectorServiceListenerForward?.onOutputPortConnectionFailed(midiPortWrapper)
        }
        // Each newly added device triggers another auto-connect, on API 23 and above, before the
        // UI hears about it.
        override fun onDeviceAdded(midiDeviceInfo: MidiDeviceInfo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MidiConnectorUtils.autoConnectMidiPorts(
                    getApplication<Application>().applicationContext,
                    midiConnectorService
                )
            }
            midiConnectorServiceListenerForward?.onDeviceAdded(midiDeviceInfo)
        }
        override fun onDeviceRemoved(midiDeviceInfo: MidiDeviceInfo) {
            midiConnectorServiceListenerForward?.onDeviceRemoved(midiDeviceInfo)
        }
        // Bytes from connected MIDI inputs enter the same path as virtual device input: mapping,
        // then receive, then send.
        override fun onSend(bytes: ByteArray, offset: Int, count: Int, timestamp: Long) {
            receiveFromExternalInputs(bytes, offset, count, timestamp)
            midiConnectorServiceListenerForward?.onSend(bytes, offset, count, timestamp)
        }
    }
    fun midiConnectorLiveData() = midiConnectorServiceLiveData
    fun midiVirtualDeviceServiceLiveData() = midiVirtualDeviceServiceLiveData
    /**
     * Applies the project's controller mapping to incoming bytes and passes the result to receive.
     * Unmapped events pass through unchanged apart from the offset shift.
     */
    fun receiveFromExternalInputs(data: ByteArray, offset: Int, count: Int, timestamp: Long){
        var sendData = data.copyOf()
        var sendOffset = offset
        var sendCount = count
        // With offset 0, the bytes are copied one position to the right into an array one byte
        // longer and parsed from offset 1. For example, 3 bytes at offset 0 become a 4-byte array
        // read from offset 1 with count 3.
        if (offset == 0){
            // Shift by one byte
            sendData = ByteArray(data.size+1)
            System.arraycopy(data, 0, sendData, 1, data.size)
            sendOffset = 1
        }

        val midiEvent = LeffMidiTools.getMidiEvent(sendData, sendOffset, sendCount, timestamp)
        if (midiEvent is Controller) {
            val controllerMapping: MidiProjectMidiInputsMapping.MidiProjectMidiControllerMapping? =
                (midiProject?.midiInputsMapping
                    ?.getControllersMapping(midiEvent.controllerType))
            if (controllerMapping != null){

                var controllerType = controllerMapping.type
                var channelIndex = controllerMapping.channel
                val sequenceIndex = controllerMapping.sequenceIndex
                // Mapping fields below 0 mean "keep the incoming value". If all three are below 0,
                // the mapping has no effect.
                if ( (controllerType >= 0 || channelIndex >= 0 || sequenceIndex >= 0) ) {
                    val controllerBehavior = controllerMapping.behavior
                    if (controllerType < 0) controllerType = midiEvent.controllerType
                    if (channelIndex < 0) channelIndex = midiEvent.channel
                    // A sequence mapping replaces the controller value with sequenceIndex + 1,
                    // because receive subtracts 1 for sequence selection. For example,
                    // sequenceIndex 2 is sent as 3 and selects sequence 2.
                    val controllerValue = if (sequenceIndex >= 0){
                        sequenceIndex+1
                    }
                    else {
                        midiEvent.value
                    }

                    // Toggle mappings of the fill actions always send 127, so receive's threshold
                    // of 64 is met on every press whatever value the hardware sent.
                    sendData = MidiBufferUtils.getControllerBuffer(channelIndex, controllerType,
                        if (controllerBehavior == MidiProjectMidiInputsMapping.BEHAVIOR_TOGGLE && (controllerType == MIDI_ACTION_TOGGLE_FILL_A || controllerType == MIDI_ACTION_TOGGLE_FILL_B)) {
                            127
                        }
                        else {
                            controllerValue
                        }
                    )

                    // The rebuilt controller message is a fresh buffer, so offset and count are
                    // reset to cover all of it.
                    sendOffset = 0
                    sendCount = sendData.size
                }
            }
        }
        receive(sendData, sendOffset, sendCount, timestamp)
    }
    fun receiveFromUiInputs(data: ByteArray, offset: Int, count: Int, timestamp: Long){
        receive(data, offset, count, timestamp)
    }
    /**
     * Handles transport, sequence and fill controllers, pitches incoming notes, then forwards
     * every event through send and records it while recording and running.
     */
    fun receive(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        val midiEvent = LeffMidiTools.getMidiEvent(data, offset, count, timestamp)
        if (midiEvent != null) {
            if (midiEvent is ExpandedEvent) {
                // System real-time messages drive the clock as a slave only when the project
                // listens to MIDI clock. 248, 250, 251 and 252 are the MIDI clock, start, continue
                // and stop status bytes.
                if (midiProject?.midiSettings != null && midiProject?.midiSettings?.listenMidiClock == true) {
                    when (midiEvent.id) {
                        248 -> midiClockService?.slaveClock()
                        250 -> midiClockService?.start(0.0f, false, true)
                        251 -> midiClockService?.slaveContinue()
                        252 -> midiClockService?.stop(true)
                    }
                }
            }
            else if (midiEvent is ChannelEvent){

                if (midiEvent is NoteOn){
                    val buffer = data
                    // Transposes the note number in the caller's array by midiInputsPitch. The sum
                    // is narrowed with toByte. For example, 60 with pitch 12 becomes 72, and 120
                    // with pitch 10 becomes 130, which is stored as the byte -126.
                    var pitchedNoteValue = (buffer[offset+1] + (midiProject?.midiInputsPitch ?: 0))
                    buffer[offset+1] = (pitchedNoteValue.toByte())
                }
                else if (midiEvent is NoteOff){
                    val buffer = data
                    var pitchedNoteValue = (buffer[offset+1] + (midiProject?.midiInputsPitch ?: 0))
                    buffer[offset+1] = (pitchedNoteValue.toByte())
                }
                else if (midiEvent is Controller){
                    val controllerType = midiEvent.controllerType
                    if (controllerType == MIDI_ACTION_START){
                        // Start acts at values of 64 or more and toggles between starting at the
                        // project BPM and stopping.
                        if (midiEvent.value >= 64){
                            if (midiClockService?.isRunning != true){
                                midiClockService?.start(midiProject?.bpm ?: 60.0F, false, false)
                            }
                            else {
                                midiClockService?.stop(false)
                            }
                        }
                    }
                    else if (controllerType == MIDI_ACTION_STOP){
                        midiClockService?.stop(false)
                    }
                    else if (controllerType == MIDI_ACTION_SELECT_SEQUENCE){
                        if (playingType == PLAYING_TYPE_SEQUENCE || playingType == PLAYING_TYPE_SEQUENCES) {
                            // Controller value n selects sequence n - 1. A value of 0 gives -1,
                            // which the playingSequenceIndex setter ignores. Playback starts if
                            // the clock is stopped.
                            playingSequenceIndex = (midiEvent.value-1)
                            if (!clockIsRunning()){
                                startPlaying(false, false)
                            }
                        }
                    }
                    else if (controllerType == MIDI_ACTION_SELECT_NEXT_SEQUENCE){
                        if (playingType == PLAYING_TYPE_SEQUENCE) {
                            setNextPlayingSequenceIndexAndStart(midiEvent.value-1)
                        }
                    }
                    else if (controllerType == MIDI_ACTION_TOGGLE_FILL_A){
                        // Fill A toggles the break fill and fill B toggles the end fill. They act
                        // only in single sequence mode and on values of 64 or more, and selecting
                        // one replaces the other.
                        if (playingType == PLAYING_TYPE_SEQUENCE && midiEvent.value >= 64) {
                            playingFillMode =
                                if (playingFillMode == MidiProject.FILL_MODE_BREAK) MidiProject.FILL_MODE_NONE
                                else MidiProject.FILL_MODE_BREAK
                        }
                    }
                    else if (controllerType == MIDI_ACTION_TOGGLE_FILL_B){
                        if (playingType == PLAYING_TYPE_SEQUENCE && midiEvent.value >= 64) {
                            playingFillMode =
                                if (playingFillMode == MidiProject.FILL_MODE_END) MidiProject.FILL_MODE_NONE
                                else MidiProject.FILL_MODE_END
                        }
                    }
                }
            }
        }

        // Every received event is also sent to the outputs, including the action controllers and
        // the pitched notes.
        send(data, offset, count, 0L)

        if (record) {
            if (midiClockService?.isRunning == true) {
                recordEvent(data, offset, count, timestamp)
            }
        }
    }
    /**
     * Sends to the synth, connector and virtual device and reports to the listener. It works on a
     * copy, so drum volume scaling never alters the caller's array.
     */
    fun send(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        val sendData = data.copyOf()
        val midiEvent = LeffMidiTools.getMidiEvent(sendData, offset, count, timestamp)

        var send = true
        if (midiEvent != null) {
            if (midiEvent is ExpandedEvent) {
                // Clock messages are dropped when there is no project or sendMidiClock is false.
                // When midiSettings is null, the comparison is not true, so they are sent.
                if (midiProject == null || midiProject?.midiSettings?.sendMidiClock == false) {
                    send = false
                }
            } else if (midiEvent is ChannelEvent) {
                if (midiEvent is NoteOn) {
                    if (midiEvent.channel == 9) {
                        // Channel 9 note velocities are scaled by the drum's volumePercent, with
                        // 1.0 when the drum is unknown. For example, velocity 100 at 0.5 becomes
                        // 50.
                        sendData[offset+2] = (midiEvent.velocity*(midiProject?.getDrum(midiEvent.noteValue )?.volumePercent ?: 1.0F)).toInt().toByte()
                    }
                }
            }
        }

        if (send) {
            MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                sendData, offset, count
            )
            listener?.onSend(sendData, offset, count, timestamp)
        }

    }
    /**
     * Records a note into the edited pattern when its note-off arrives, using the tick stored for
     * its note-on. Events arriving while the clock has no sequence position, index -1, are
     * ignored.
     */
    fun recordEvent(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        val midiEvent = LeffMidiTools.getMidiEvent(data , offset, count, timestamp)

        val clockIndex = midiClockService?.sequenceClockIndex ?: -1
        if (clockIndex >= 0) {
            if (midiEvent is NoteOn) {
                recordCounter.noteOn(midiEvent.channel, midiEvent.noteValue, midiEvent.velocity, clockIndex)
            } else if (midiEvent is NoteOff) {
                val on: MidiRecordCounterNoteOn? = recordCounter.noteOff(midiEvent.channel, midiEvent.noteValue)
                if (on != null) {
                    val sequenceNumberOfClocks = midiClockService?.sequenceNumberOfClocks ?: 1

                    var onTick = on.tick

                    var offClockIndex = clockIndex
                    // A note-on in the last clock of the sequence moves to tick 0, and the off
                    // index is reduced by the old on tick if it is larger. For example, with 96
                    // clocks and an on tick of 95, the note starts at 0.
                    if (onTick > sequenceNumberOfClocks-2){
                        onTick = 0
                        if (offClockIndex > on.tick){
                            offClockIndex -= on.tick
                        }
                    }
                    // Quantizing moves the start to the quantized index and shifts the end by the
                    // same amount, keeping the note length. For example, on 10, off 20 and
                    // quantized 8 become on 8, off 18.
                    if (midiProject?.quantize == true) {
                        val quantizedClockIndex = midiClockService?.getQuantizedClockEventsIndex() ?: 0
                        offClockIndex += (quantizedClockIndex - onTick)
                        onTick = quantizedClockIndex
                    }

                    // An off index past the end is clamped to the last clock. An off index at or
                    // before the start extends the note to the last clock, so every note is at
                    // least one clock long.
                    if (offClockIndex >= sequenceNumberOfClocks) offClockIndex = sequenceNumberOfClocks-1
                    if (offClockIndex <= onTick) offClockIndex = sequenceNumberOfClocks-1

                    // cpt is the track's position in the project's track list and serves as the
                    // pattern column. Every track on the event's channel receives the note in the
                    // sequence and fill mode being edited.
                    var cpt = 0
                    (midiProject?.tracks ?: listOf()).forEach {
                        if (it.channelNumber == midiEvent.channel){
                            val pattern = midiProject?.getPattern(midiProject?.editSequenceIndex ?: -1, cpt, midiProject?.editPatternFillMode ?: MidiProject.FILL_MODE_NONE)
                            pattern?.addNote(onTick, midiEvent.noteValue, on.velocity, offClockIndex)
                        }
                        cpt ++
                    }
                }
            }
        }
    }
    fun midiProjectLiveData() = midiProjectLiveData
    /**
     * Builds a fresh project, not yet tied to a user file, and loads it like any other project.
     */
    fun createProject(): Boolean {
        val project = MainActivityViewModelProjectUtils.getNewProject(getApplication<Application>().applicationContext, false)
        val projectLoaded = loadProject(project, null, null)
        return projectLoaded
    }
    /**
     * Makes the given project current: installs its update listener, applies synth settings, loads
     * soundfonts, sends channel settings, sets clock tempo and division, and saves it as the
     * active project. It returns true in every case; a null project is only logged.
     */
    fun loadProject(_project: MidiProject?, projectUserFilePath: String?, projectUserFileName: String?): Boolean {
        if (_project == null) {
            Log.e("Volcano","Volcano MainActivityViewModel::loadProject() _project IS NULL")
        }

        _project?.checkVersion()

        midiProject = _project

        // Most project updates are only forwarded. The handlers that also act on the audio side
        // set clock BPM or division, silence notes, send controllers or program changes, and add
        // or remove soundfonts and synth settings.
        midiProject?.setListener(object : MidiProject.OnUpdateListener{
            override fun onBpmChange(bpm: Float) {
                midiClockService?.bpm = bpm
                midiProjectListenerForward?.onBpmChange(bpm)
            }

            override fun onChangeEditSequenceIndex(sequenceIndex: Int) {
                midiProjectListenerForward?.onChangeEditSequenceIndex(sequenceIndex)
            }

            override fun onEditPatternFillModeChange(editPatternFillMode: Int) {
                // In edit mode, the played fill follows the fill being edited.
                if (playingType == PLAYING_TYPE_SEQUENCE_EDIT) {
                    playingFillMode = editPatternFillMode
                }
                midiProjectListenerForward?.onEditPatternFillModeChange(editPatternFillMode)
            }

            override fun onSoloTrackChange(trackIndex: Int) {
                midiProjectListenerForward?.onSoloTrackChange(trackIndex)
            }

            // Notes still sounding on the old channel are silenced before the track moves, since
            // their note-offs would otherwise go to the new channel.
            override fun onChangeTrackChannelNumber(trackIndex: Int, channelNumber: Int) {
                allNotesOff()
                midiProjectListenerForward?.onChangeTrackChannelNumber(trackIndex, channelNumber)
            }

            override fun onChangeTrackRecord(trackIndex: Int, record: Boolean) {
                midiProjectListenerForward?.onChangeTrackRecord(trackIndex, record)
            }

            override fun onChangeTrackMute(trackIndex: Int, mute: Boolean) {
                midiProjectListenerForward?.onChangeTrackMute(trackIndex, mute)
            }

            override fun onChangeTracksMidiInputChannelNumber(
                trackIndex: Int,
                channelNumber: Int
            ) {
                midiProjectListenerForward?.onChangeTracksMidiInputChannelNumber(trackIndex, channelNumber)
            }

            override fun onChangeChannelCc(channelIndex: Int, controllerType: Int, value: Int) {
                MainActivityViewModelMidiSendUtils.send(fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                    Controller(0, channelIndex, controllerType, value)
                )
                midiProjectListenerForward?.onChangeChannelCc(channelIndex, controllerType, value)
            }

            override fun onChangeChannelMute(channelIndex: Int, mute: Boolean) {
                midiProjectListenerForward?.onChangeChannelMute(channelIndex, mute)
            }

            override fun onChangeChannelProgram(
                channelIndex: Int,
                soundfontId: Int,
                banknum: Int,
                num: Int
            ) {
                MainActivityViewModelMidiSendUtils.sendProgramChange(fluidSynthService, midiConnectorService, midiVirtualDeviceService,
                    soundfontId, banknum,
                    ProgramChange(0, 0, channelIndex, num)
                )
                midiProjectListenerForward?.onChangeChannelProgram(channelIndex, soundfontId, banknum, num)
            }

            override fun onChangeSequenceCustomBpm(position: Int, enable: Boolean) {
                midiProjectListenerForward?.onChangeSequenceCustomBpm(position, enable)
            }

            override fun onChangeSequenceBpm(position: Int, bpm: Float) {
                midiProjectListenerForward?.onChangeSequenceBpm(position, bpm)
            }

            override fun onChangeSequenceDivision(sequenceIndex: Int, division: Int) {
                // Only a change to the playing sequence retunes the running clock.
                if (sequenceIndex == playingSequenceIndex){
                    midiClockService?.division = division
                }
                midiProjectListenerForward?.onChangeSequenceDivision(sequenceIndex, division)
            }

            override fun onChangeSequenceGridEditorDivision(sequenceIndex: Int, division: Int) {
                midiProjectListenerForward?.onChangeSequenceGridEditorDivision(sequenceIndex, division)
            }

            override fun onClearPattern(patternIndex: Int) {
                allNotesOff()
                midiProjectListenerForward?.onClearPattern(patternIndex)
            }

            override fun onImportPattern(srcPatternId: Int, dstPatternId: Int) {
                midiProjectListenerForward?.onImportPattern(srcPatternId, dstPatternId)
            }

            override fun onChangeSequencerItemSequenceId(itemIndex: Int, sequenceId: Int) {
                midiProjectListenerForward?.onChangeSequencerItemSequenceId(itemIndex, sequenceId)
            }

            override fun onChangeSequencerItemNumberOfLoop(itemIndex: Int, numberOfLoop: Int) {
                midiProjectListenerForward?.onChangeSequencerItemNumberOfLoop(itemIndex, numberOfLoop)
            }

            override fun onChangeChordSequenceChord(
                sequenceIndex: Int,
                fillType: Int,
                tick: Int,
                rootNote: Int
            ) {
                midiProjectListenerForward?.onChangeChordSequenceChord(sequenceIndex, fillType, tick, rootNote)
            }

            override fun onSoundFontAdded(soundfontPath: String?) {
                // A null path loads the default soundfont, but listeners receive the original
                // null.
                var loadPath = soundfontPath
                if (loadPath == null) {
                    loadPath =
                        MainActivityInitUtils.getDefaultSoundFontPath(getApplication<Application>().applicationContext)
                }
                fluidSynthService?.addSoundFont(loadPath)
                midiProjectListenerForward?.onSoundFontAdded(soundfontPath)
            }

            // The soundfont is found by the name the synth reports for it and unloaded by id.
            // Nothing is unloaded when no loaded soundfont has that name.
            override fun onSoundFontRemoved(soundfontPath: String?) {
                if (fluidSynthService != null) {
                    val soundFont = getSoundFontByPath(soundfontPath)
                    if (soundFont != null) {
                        fluidSynthService?.unloadSoundFont(soundFont.id)
                    }
                }
                midiProjectListenerForward?.onSoundFontRemoved(soundfontPath)
            }

            override fun onSoundFontUpdated(soundfontPath: String?) {
                midiProjectListenerForward?.onSoundFontUpdated(soundfontPath)
            }

            override fun onFluidSynthSettingsIntChanged(
                index: String?,
                value: Int,
                inputId: Int
            ) {
                fluidSynthService?.settingsSetInt(index, value)
                midiProjectListenerForward?.onFluidSynthSettingsIntChanged(index, value, inputId)
            }

            override fun onFluidSynthSettingsNumChanged(
                index: String?,
                value: Double,
                inputId: Int
            ) {
                fluidSynthService?.settingsSetNum(index, value)
                midiProjectListenerForward?.onFluidSynthSettingsNumChanged(index, value, inputId)
            }
        })


        this.projectUserFilePath = projectUserFilePath
        this.projectUserFileName = projectUserFileName

        midiProjectLiveData.postValue(midiProject)

        // These steps do nothing for services that have not connected yet. Their connection
        // callbacks apply the project again.
        MainActivityViewModelProjectFluidSynthSettingsUtils.setFluidSynthSettings(getApplication(), midiProject, fluidSynthService)

        loadProjectSoundFonts()

        MainActivityViewModelMidiSendUtils.sendProjectChannelsMidiSettings(midiProject, fluidSynthService, midiConnectorService, midiVirtualDeviceService,
            MainActivityInitUtils.getDefaultSoundFontPath(getApplication())
        )

        midiClockService?.bpm = midiProject!!.bpm
        val sequence = midiProject?.getSequence(playingSequenceIndex)
        midiClockService?.division = sequence?.division ?: 16

        saveActiveProject()

        midiProjectListenerForward?.onProjectLoaded(midiProject, projectUserFilePath)

        return true
    }
    /**
     * Falls back from the last opened project, the only case that restores a user file path and
     * name, to the default project, and then to a new project.
     */
    private fun loadInitProject(): Boolean {
        var project = MainActivityViewModelProjectUtils.getLastOpenedProject(getApplication<Application>().applicationContext)
        var projectUserFilePath: String? = null
        var projectUserFileName: String? = null
        if (project != null){
            projectUserFilePath = MainActivityViewModelProjectUtils.getLastOpenedProjectUserFilePath(getApplication<Application>().applicationContext)
            projectUserFileName = MainActivityViewModelProjectUtils.getLastOpenedProjectUserFileName(getApplication<Application>().applicationContext)
        }
        else {
            Log.d("Volcano","Volcano MainActivityViewModel::loadInitProject not loaded from last")
        }

        if (project == null){
            project = MainActivityViewModelProjectUtils.getDefaultProject(getApplication<Application>().applicationContext)
        }
        if (project == null){
            Log.d("Volcano","Volcano MainActivityViewModel::loadInitProject not loaded from default")
        }
        if (project == null){
            project = MainActivityViewModelProjectUtils.getNewProject(getApplication<Application>().applicationContext, false)
        }
        Log.d("Volcano","Volcano MainActivityViewModel::loadInitProject userFilePath: " + projectUserFilePath)
        return loadProject(project, projectUserFilePath, projectUserFileName)
    }
    /**
     * Unlike the File overload, this does not change projectUserFilePath.
     */
    fun saveProject(fileUri: Uri, setAsCurrentEditProject: Boolean): Boolean {
        val projectSaved = MainActivityViewModelProjectUtils.saveProject(getApplication<Application>().applicationContext, midiProject, fileUri, setAsCurrentEditProject)
        return projectSaved
    }
    fun saveProject(file: File, setAsCurrentEditProject: Boolean): Boolean {
        val projectSaved = MainActivityViewModelProjectUtils.saveProject(getApplication<Application>().applicationContext, midiProject, file, setAsCurrentEditProject)
        Log.d("Volcano","Volcano MainActivityViewModel::saveProject projectSaved: " + projectSaved)
        if (projectSaved){
            // After a successful save, the file becomes the project's user file only when it is
            // set as the current edit project; otherwise the path is cleared.
            this.projectUserFilePath = if (setAsCurrentEditProject) file.path else null
            Log.d("Volcano","Volcano MainActivityViewModel::saveProject midiProjectUserFilePath: " + this.projectUserFilePath)
        }
        return projectSaved
    }

    fun saveActiveProject() : Boolean{
        return MainActivityViewModelProjectUtils.saveActiveProject(getApplication<Application>().applicationContext, midiProject, projectUserFilePath, projectUserFileName)
    }

    fun setMidiClockServiceListenerForward(listener: OnMidiClockListener?) {
        midiClockServiceListenerForward = listener
    }
    fun setMidiConnectorServiceListenerForward(listener: MidiConnectorService.MidiConnectorListener?) {
        midiConnectorServiceListenerForward = listener
    }
    fun setMidiVirtualDeviceServiceForward(listener: MidiVirtualDeviceService.OnSomethingListener?) {
        midiVirtualDeviceServiceForward = listener
    }
    fun setMidiProjectListenerForward(listener: OnMidiProjectUpdateListener?) {
        midiProjectListenerForward = listener
    }
    fun setFluidSynthListenerForward(listener: OnLoadSoundFontListener?) {
        fluidSynthListenerForward = listener
    }
    fun setOnSomethingListener(listener: OnSomethingListener?) {
        this.listener = listener
    }
    /**
     * Does nothing when the type is unchanged. Sequencer mode starts from the current item's
     * sequence with no fill, and edit mode plays the given sequence with the fill mode being
     * edited. Other types keep the current sequence.
     */
    fun setPlayingType(value: Int, sequenceIndex: Int){
        if (value != playingType){
            playingType = value
            if (playingType == PLAYING_TYPE_SEQUENCER){
                playingFillMode = MidiProject.FILL_MODE_NONE
                // Without a matching item the id is -1, and the sequence index comes from
                // getSequenceIndexById(-1), or 0 without a project.
                val sequencerItemSequenceId = midiProject?.sequencer?.getItem(playingSequencerItemIndex)?.sequenceId ?: -1
                playingSequenceIndex = midiProject?.getSequenceIndexById(sequencerItemSequenceId) ?: 0
            }
            else if (playingType == PLAYING_TYPE_SEQUENCE_EDIT){
                playingSequenceIndex = sequenceIndex
                playingFillMode = midiProject!!.editPatternFillMode
            }
            listener?.onPlayingTypeChanged(playingType)
        }
    }

    /**
     * Queues the next sequence. The project's auto fill mode is applied right away when auto fill
     * is requested, a real index is queued and the project's setting is above 0.
     */
    private fun setNextPlayingSequenceIndex(value: Int, performAutoFillMode: Boolean){
        nextPlayingSequenceIndex = value
        if (performAutoFillMode && value >= 0){
            if ( (midiProject?.performNextSequenceAutoFillMode ?: 0) > 0){
                playingFillMode = midiProject?.performNextSequenceAutoFillMode ?: MidiProject.FILL_MODE_NONE
            }
        }
    }
    /**
     * While stopped, playback starts at once. If the project has an intro, the intro plays first
     * with the requested sequence queued after it without auto fill. For example, a request for 3
     * with an intro at index 0 plays 0 and then 3. While running, the request is only queued, with
     * auto fill.
     */
    fun setNextPlayingSequenceIndexAndStart(value: Int){
        if (!clockIsRunning()){

            val introId = midiProject?.performModeIntroSequenceId ?: 0
            if (introId > 0){
                val index = midiProject?.getSequenceIndexById(introId) ?: -1
                if (index >= 0) {
                    playingSequenceIndex = index
                }
                setNextPlayingSequenceIndex(value, false)
            }
            else {
                playingSequenceIndex = value
            }

            startPlaying(false, false)
        }
        else {
            setNextPlayingSequenceIndex(value, true)
        }
    }

    fun setStartSequencerItemIndex(value: Int){ startSequencerItemIndex = value }
    /**
     * Editing a sequence also makes it the playing one, through the setter.
     */
    fun setEditSequenceIndex(sequenceIndex: Int){
        midiProject?.editSequenceIndex = sequenceIndex
        playingSequenceIndex = sequenceIndex
    }
    /**
     * Registers the receiver for the notification buttons and creates the notification. On API 33
     * and above, registration passes the not-exported flag.
     */
    private fun initNotification(context: Context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                notificationBroadcastReceiver,
                IntentFilter("notification_action"),
                Context.RECEIVER_NOT_EXPORTED
            )
        }
        else {
            context.registerReceiver(
                notificationBroadcastReceiver,
                IntentFilter("notification_action")
            )
        }
        notificationManager = NotificationManagerCompat.from(context)
        MainActivityViewModelNotificationUtils.initNotification(context, notificationManager!!)
    }
    /**
     * Silences the synth, connector and virtual device, then notifies the listener.
     */
    fun allNotesOff(){
        MainActivityViewModelMidiSendUtils.sendAllNotesOff(
            fluidSynthService,
            midiConnectorService,
            midiVirtualDeviceService
        )
        listener?.onAllNotesOff()
    }
    private val notificationBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The extra selects the action: 0 stops, 1 starts using the long-press start tempo
            // preference, and only when the current sequence exists. Other ids are ignored.
            if (intent.extras != null){
                val buttonId = intent.extras!!.getInt("notification_broadcast_action_id")
                when(buttonId){
                    0 -> {
                        stopPlaying()
                    }
                    1 -> {
                        if (midiProject!!.getSequence(playingSequenceIndex) != null) {
                            val startTempo = PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean(context.getString(R.string.prefs_start_long_press_start_tempo), false)
                            startPlaying(startTempo, false)
                        }
                    }
                }
            }
        }
    }
    /**
     * Binds the clock and synth services, and the connector only on API 23 and above with MIDI
     * support. It then hooks the virtual device, loads the initial project and sets up the
     * notification. Bindings complete later through the connection callbacks.
     */
    init {
        val context = application
        application.bindService(
            Intent(context, AndroidMidiClockService::class.java),
            midiClockServiceConnection,
            Context.BIND_AUTO_CREATE
        )
        application.bindService(
            Intent(context, FluidSynthService::class.java),
            fluidSynthServiceConnection,
            Context.BIND_AUTO_CREATE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (application.packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)) {
                application.bindService(
                    Intent(context, MidiConnectorService::class.java),
                    midiConnectorServiceConnection,
                    Context.BIND_AUTO_CREATE
                )
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The virtual device is read from a static instance and may still be null.
            // onInstanceCreated fills it in when the device comes up.
            midiVirtualDeviceService = MidiVirtualDeviceService.instance
            MidiVirtualDeviceService.setOnSomethingListener(object : MidiVirtualDeviceService.OnSomethingListener{
                override fun onInstanceCreated(midiVirtualDeviceService: MidiVirtualDeviceService?) {
                    Log.d("Volcano","Volcano MainActivityViewModel::MidiVirtualDeviceService::onInstanceCreated()")
                    this@MainActivityViewModel.midiVirtualDeviceService = midiVirtualDeviceService
                    this@MainActivityViewModel.midiVirtualDeviceServiceLiveData.postValue(this@MainActivityViewModel.midiVirtualDeviceService)
                    midiVirtualDeviceServiceForward?.onInstanceCreated(midiVirtualDeviceService)
                }

                override fun onDeviceStatusChanged(midiDeviceStatus: MidiDeviceStatus) {
                    midiVirtualDeviceServiceForward?.onDeviceStatusChanged(midiDeviceStatus)
                }

                override fun onClose() {
                    midiVirtualDeviceServiceForward?.onClose()
                }

                // Bytes the virtual device receives take the same path as external MIDI inputs.
                override fun onSend(midiVirtualDeviceService: MidiVirtualDeviceService, data: ByteArray, offset: Int, count: Int, timestamp: Long) {
                    receiveFromExternalInputs(data, offset, count, timestamp)
                    midiVirtualDeviceServiceForward?.onSend(midiVirtualDeviceService, data, offset, count, timestamp)
                }
            })
            midiVirtualDeviceServiceLiveData.postValue(midiVirtualDeviceService)

            if (this.midiVirtualDeviceService == null){
                Log.d("Volcano","Volcano MainActivityViewModel::MainActivityViewModel() midiVirtualDeviceService is null")
            }
        }

        loadInitProject()

        val applicationContext = getApplication<Application>().applicationContext
        initNotification(applicationContext)

        midiProjectLiveData.postValue(midiProject)
    }
    /**
     * Playback state notifications for the UI, plus every sent message and each all-notes-off.
     */
    interface OnSomethingListener {
        fun onRecordChange(enable: Boolean)
        fun onMetronomeChange(enable: Boolean)
        fun onPlayingSequenceIndexChanged(playingSequenceIndex: Int)
        fun onPlayingSequencerItemIndexChanged(playingSequencerItemIndex: Int)
        fun onPlayingFillModeChanged(playingFillMode: Int)
        fun onNextPlayingSequenceIndexChanged(nextPlayingSequenceIndex: Int)
        fun onPlayingTypeChanged(playingType: Int)
        fun onSend(data: ByteArray?, offset: Int, count: Int, timestamp: Long)
        fun onAllNotesOff()
    }
    /**
     * Clock events plus onClockBind, which signals that the clock service has connected.
     */
    interface OnMidiClockListener : AndroidMidiClockService.OnSomethingListener{
        fun onClockBind()
    }
    interface OnMidiProjectUpdateListener : MidiProject.OnUpdateListener {
        fun onProjectLoaded(midiProject: MidiProject?, filePath: String?)
    }
    interface OnLoadSoundFontListener : FluidSynthService.OnLoadSoundFontListener
    /**
     * Playing modes, and the controller numbers that receive treats as transport, sequence and
     * fill actions.
     */
    companion object {
        var PLAYING_TYPE_SEQUENCES = 0
        var PLAYING_TYPE_SEQUENCE_EDIT = 1
        var PLAYING_TYPE_SEQUENCER = 2
        var PLAYING_TYPE_SEQUENCE = 3

        var MIDI_ACTION_START = 20
        var MIDI_ACTION_STOP = 21
        var MIDI_ACTION_CONTINUE = 22
        var MIDI_ACTION_SELECT_SEQUENCE = 23
        var MIDI_ACTION_SELECT_NEXT_SEQUENCE = 24
        var MIDI_ACTION_TOGGLE_FILL_A = 25
        var MIDI_ACTION_TOGGLE_FILL_B = 26
    }
    /**
     * Releases the notification receiver and notifications, unbinds only the services that are
     * marked bound and clears their LiveData, then saves the active project.
     */
    override fun onCleared() {
        Log.d("Volcano","Volcano MainActivityViewModel::onCleared()")
        getApplication<Application>().applicationContext.unregisterReceiver(notificationBroadcastReceiver)
        notificationManager?.cancel("TAG", 1)
        notificationManager?.cancelAll()
        super.onCleared()
        if (midiClockServiceBound) {
            getApplication<Application>().unbindService(midiClockServiceConnection)
            midiClockServiceBound = false
            androidMidiClockServiceLiveData.postValue(null)
        }
        if (isFluidSynthServiceBound) {
            getApplication<Application>().unbindService(fluidSynthServiceConnection)
            isFluidSynthServiceBound = false
            fluidSynthServiceLiveData.postValue(null)
        }
        if (isMidiConnectorServiceBound) {
            getApplication<Application>().unbindService(midiConnectorServiceConnection)
            isMidiConnectorServiceBound = false
            midiConnectorServiceLiveData.postValue(null)
        }
        midiProjectLiveData.postValue(null)
        saveActiveProject()
    }
}
