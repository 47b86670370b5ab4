/*
 * Runs a MidiClock inside an Android bound Service and relays its events to one client listener.
 * At construction the init block builds the clock at 65 BPM and registers a ClockListener whose
 * onClock turns each clock event into start-tempo, clock, sequence, beat and division callbacks.
 * Clients bind, take the service from MidiClockServiceLocalBinder, and register an
 * OnSomethingListener, which is held only weakly. Property setters and transport methods act on
 * the clock first and then notify the listener, reading values back from the clock rather than
 * echoing the request. Unbinding stops the clock.
 */
package net.raltenix.android_midi_clock_service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.lang.ref.WeakReference
import net.raltenix.midi_clock_service.MidiClock
import net.raltenix.midi_clock_service.MidiClockCalculator

class AndroidMidiClockService : Service() {

    /**
     * Lets clients in the same process reach the service object directly through the IBinder that
     * onBind returns.
     */
    inner class MidiClockServiceLocalBinder : Binder() {
        // Return this instance of MidiClockService so clients can call public methods
        val service: AndroidMidiClockService
            get() = this@AndroidMidiClockService
    }

    // Binder given to clients.
    private val binder: IBinder = MidiClockServiceLocalBinder()

    /**
     * Assigned by setupClock from the init block; because the type is nullable, every access below
     * supplies a fallback value for the null case.
     */
    private var midiClock: MidiClock? = null

    /**
     * Callbacks the service sends to its single client; setting and transport callbacks come from
     * the service's own methods, sequencing callbacks from the clock's onClock events.
     */
    interface OnSomethingListener {
        // BPM Changes
        fun onBpmChanged(bpm: Float);

        // Sequence Length Changes
        fun onLengthChanged(
            numerator: Int,
            denominator: Int,
            resolution: Int,
            sequenceNumberOfBars: Int
        );

        // Division Changes
        fun onDivisionChanged(division: Int);

        // Transport Actions
        fun onStartPlaying(bpm: Float, startTempo: Boolean, slave: Boolean);

        fun onStartTempoClock(
            startTempo: Boolean,
            startTempoClockIndex: Int,
            startTempoNumberOfClocks: Int
        );

        fun onStopPlaying(slave: Boolean);

        fun onContinuePlaying();

        fun onSlaveContinue();

        // Sequencing callbacks
        fun onClock(midiClockCalculator: MidiClockCalculator?)

        fun onBeat(
            startTempo: Boolean,
            barBeatCount: Int,
            barBeatPosition: Int,
            sequenceBeatCount: Int,
            sequenceBeatPosition: Int
        );

        fun onDivision(
            barNumberOfDivisions: Int,
            barQuantizeIndex: Int,
            sequenceNumberOfDivisions: Int,
            sequenceDivisionIndex: Int
        );

        fun onSequence();
    }

    /**
     * Weak so the service never keeps the client alive; a client that drops its own strong
     * reference stops receiving callbacks without any error, since every notify site uses get()
     * with a safe call.
     */
    private var onSomethingListenerRef: WeakReference<OnSomethingListener>? = null

    override fun onCreate() {
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d("Volcano", "Volcano MidiClockService::onStartCommand() flags: $flags")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
    }


    // Client interface

    fun setOnSomethingListener(onSomethingListener: OnSomethingListener?) {
        // Passing null clears the listener; a new listener replaces the previous one, because only
        // one reference is kept.
        onSomethingListenerRef =
            if (onSomethingListener !== null) WeakReference<OnSomethingListener>(onSomethingListener) else null
    }

    /**
     * Always hands out the same binder, so all bound clients share one service and one clock.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onRebind(intent: Intent?) {
        Log.d("Volcano", "Volcano MidiClockService::onRebind()")
        super.onRebind(intent)
    }

    /**
     * Stopping here halts the clock and sends onStopPlaying(false) whenever clients unbind. The
     * super call returns false, so Android will not call onRebind on later binds.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        stop()
        return super.onUnbind(intent)
    }

    /**
     * Must stay below the midiClock and listener declarations: Kotlin runs initializers in source
     * order, so an init block placed earlier would have its clock overwritten by the null
     * initializer.
     */
    init {
        setupClock(65f)
    }

    private fun setupClock(bpm: Float) {
        // initialize midi clock
        midiClock = MidiClock()
        midiClock?.setBpm(bpm)

        // set the listener
        midiClock?.setOnClockListener(object : MidiClock.ClockListener {
            // The clock's own change callbacks are left empty; setting changes reach the listener
            // from this service's property setters instead.
            override fun onBpmChanged(bpm: Float) {
            }

            override fun OnNumeratorChanged(numerator: Int) {
            }

            override fun OnDenominatorChanged(denominator: Int) {
            }

            override fun OnResolutionChanged(resolution: Int) {
            }

            override fun OnNumberOfBarsChanged(numberOfBars: Int) {
            }

            override fun onLengthChanged(
                numerator: Int,
                denominator: Int,
                resolution: Int,
                numberOfBars: Int
            ) {
            }

            override fun onDivisionChanged(division: Int) {
            }

            override fun onStart(startTempo: Boolean, bpm: Float, slave: Boolean) {
            }

            override fun onStop(slave: Boolean) {
            }

            override fun onContinue(slave: Boolean) {
            }

            override fun onTick(calculator: MidiClockCalculator) {}

            override fun onClock(calculator: MidiClockCalculator?) {
                val startTempo = calculator?.startTempo ?: false
                if (startTempo && calculator?.startTempo != true) {
                    onSomethingListenerRef?.get()
                        ?.onStartPlaying(midiClock?.bpm ?: 60f, false, midiClock?.isSlaveStarted ?: false)
                }

                // While the calculator reports a start-tempo phase, the clock's progress goes to
                // onStartTempoClock, with the index falling back to 0 and the count to 1, and
                // onClock is not called; otherwise the calculator itself goes to onClock.
                if (calculator?.startTempo == true) {
                    onSomethingListenerRef?.get()
                        ?.onStartTempoClock(
                            true,
                            calculator?.startTempoClockIndex ?: 0,
                            calculator?.startTempoNumberOfClocks ?: 1
                        )
                } else {
                    onSomethingListenerRef?.get()?.onClock(calculator)
                }
                // Sequencing
                if (calculator?.sequenceClockEventsIndex == 0) {
                    onSomethingListenerRef?.get()?.onSequence()
                }
                if (calculator?.beatClockEventsIndex == 0) {
                    onSomethingListenerRef?.get()
                        ?.onBeat(
                            calculator?.startTempo ?: false,
                            calculator?.barNumberOfBeats ?:1,
                            calculator?.barBeatIndex ?: 0,
                            calculator?.sequenceNumberOfBeats?: 1,
                            calculator?.sequenceBeatIndex ?: 0
                        )
                }
                if (calculator?.divisionClockEventsIndex == 0) {
                    onSomethingListenerRef?.get()
                        ?.onDivision(
                            calculator?.barNumberOfDivisions ?: 0,
                            calculator?.sequenceQuantizedClockEventsIndex ?: 0,
                            calculator?.sequenceNumberOfDivision ?: 0,
                            calculator?.sequenceDivisionIndex ?: 0
                        )
                }
            }
        })
    }

    /**
     * The getter and the callback both fall back to 60 BPM when no clock exists; the callback
     * reports whatever the clock holds after setBpm.
     */
    var bpm: Float
        get() = midiClock?.bpm ?: 60f
        set(value) {
            midiClock?.setBpm(value)
            onSomethingListenerRef?.get()?.onBpmChanged(midiClock?.bpm ?: 60f)
        }

    var numerator: Int
        get() = midiClock?.calculator?.timeSignatureNumerator ?: 4
        set(value) {
            // After the change, onLengthChanged reports all four length values read back from the
            // calculator, with 4/4, resolution 96 and one bar as fallbacks; the denominator and
            // numberOfBars setters follow the same pattern.
            midiClock?.calculator?.setTimeSignatureNumerator(value)
            onSomethingListenerRef?.get()?.onLengthChanged(
                midiClock?.calculator?.timeSignatureNumerator ?: 4,
                midiClock?.calculator?.timeSignatureDenominator ?: 4,
                midiClock?.calculator?.resolution ?: 96,
                midiClock?.calculator?.sequenceNumberOfBars ?: 1
            )
        }

    var denominator: Int
        get() = midiClock?.calculator?.timeSignatureDenominator ?: 4
        set(value) {
            midiClock?.calculator?.setTimeSignatureDenominator(value)
            onSomethingListenerRef?.get()
                ?.onLengthChanged(
                    midiClock?.calculator?.timeSignatureNumerator ?: 4,
                    midiClock?.calculator?.timeSignatureDenominator ?: 4,
                    midiClock?.calculator?.resolution ?: 96,
                    midiClock?.calculator?.sequenceNumberOfBars ?: 1
                )
        }

    var numberOfBars: Int
        get() = midiClock?.calculator?.sequenceNumberOfBars ?: 4
        set(value) {
            midiClock?.calculator?.setSequenceNumberOfBars(value)
            onSomethingListenerRef?.get()
                ?.onLengthChanged(
                    midiClock?.calculator?.timeSignatureNumerator ?: 4,
                    midiClock?.calculator?.timeSignatureDenominator ?: 4,
                    midiClock?.calculator?.resolution ?: 96,
                    midiClock?.calculator?.sequenceNumberOfBars ?: 1
                )
        }

    /**
     * Falls back to 16 when no clock exists; the setter reports the division read back from the
     * clock after setDivision.
     */
    var division: Int
        get() = midiClock?.division ?: 16
        set(value) {
            midiClock?.setDivision(value)
            onSomethingListenerRef?.get()
                ?.onDivisionChanged(midiClock?.division ?: 16)
        }

    val sequenceClockIndex: Int
        get() = midiClock?.calculator?.sequenceClockEventsIndex ?: 0


    /**
     * Starts only when the clock is not already running; otherwise it returns false and sends no
     * onStartPlaying. In slave mode bpm and startTempo are not passed to the clock, which starts
     * through slaveStart. The listener gets onStartPlaying with the requested arguments whenever a
     * start was attempted, whatever that attempt returned.
     */
    fun start(bpm: Float, startTempo: Boolean, slave: Boolean): Boolean {
        var result = false
        if (midiClock != null) {
            if (midiClock?.isRunning != true) {
                result = if (slave) midiClock?.slaveStart() ?: false else midiClock?.start(
                    bpm,
                    startTempo
                ) ?: false
                onSomethingListenerRef?.get()?.onStartPlaying(bpm, startTempo, slave)
            }
        }
        // Logs when the clock's BPM differs from the requested one, as after a slave start, or
        // when the clock was already running at another tempo.
        if (midiClock?.bpm != bpm) {
            Log.d("Volcano", "Volcano MidiClockService::start() midiClock.bpm: ${midiClock?.bpm}")
        }

        return result
    }

    fun stop(): Boolean {
        return stop(false)
    }

    /**
     * onStopPlaying is sent regardless of the stop result, even when no clock exists.
     */
    fun stop(slave: Boolean): Boolean {
        val result = if (slave) midiClock?.slaveStop() ?: false else midiClock?.stop() ?: false
        onSomethingListenerRef?.get()?.onStopPlaying(slave)
        return result
    }


    /**
     * Returns false without touching the clock while it is running; otherwise it resumes at the
     * clock's current BPM, or 60 if that is null. onContinuePlaying is sent in both cases.
     */
    fun continuePlaying(): Boolean {
        Log.d("Volcano", "Volcano MidiClockService::continuePlaying()")
        var result = true
        if (midiClock?.isRunning == true) {
            result = false
        } else {
            result = midiClock?.continueClock(midiClock?.bpm ?: 60f) ?: false
        }
        onSomethingListenerRef?.get()?.onContinuePlaying()
        return result
    }

    /**
     * Same shape as continuePlaying, but it resumes through slaveContinue with no tempo argument
     * and notifies onSlaveContinue.
     */
    fun slaveContinue(): Boolean {
        Log.d("Volcano", "Volcano MidiClockService::continuePlaying()")
        var result = true
        if (midiClock?.isRunning == true) {
            result = false
        } else {
            result = midiClock?.slaveContinue() ?: false
        }
        onSomethingListenerRef?.get()?.onSlaveContinue()
        return result
    }

    /**
     * Forwards one call to the clock's slaveClock; it has no effect if there is no clock.
     */
    fun slaveClock() {
        midiClock?.slaveClock()
    }

    val sequenceNumberOfClocks: Int
        get() = midiClock?.calculator?.sequenceNumberOfClock ?: 0

    /**
     * Prefers the quantized index; if the calculator yields null for it, this falls back to the
     * plain sequence clock index, then to 0.
     */
    fun getQuantizedClockEventsIndex(): Int {
        return midiClock?.calculator?.sequenceQuantizedClockEventsIndex
            ?: midiClock?.calculator?.sequenceClockEventsIndex ?: 0
    }

    val isRunning: Boolean
        get() = midiClock?.isRunning ?: false

    val isSlaveStarted: Boolean
        get() = midiClock?.isSlaveStarted ?: false
}
