/*
 * Runs one MidiClock inside a bound Android service and turns its ticks into higher-level musical
 * events for a single listener. Clients bind, get the service object through
 * MidiClockServiceBinder, and call its methods directly. The control methods (start, stop,
 * continue, slave variants) and setters (tempo, time signature, bar count, division) forward to
 * the clock or its calculator and then notify the listener. On every tick, the callback installed
 * by setupClock advances the calculator and reports a count-in clock or a plain clock, plus
 * sequence, beat and division boundaries. The listener is held weakly, so each notification first
 * checks that it still resolves; unbinding stops the clock.
 */
package net.raltenix.android_midi_clock_service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.lang.ref.WeakReference
import net.raltenix.midiclock.MidiClock
import net.raltenix.midiclock.MidiClockCalculator

/**
 * Clients use the service only by binding to it: onBind hands out a binder whose service property
 * returns this instance, and callers invoke its public methods in the same process.
 */
class MidiClockService : Service() {

    /**
     * Created once per service instance, so every onBind call returns the same binder object.
     */
    private val binder: IBinder? = MidiClockServiceBinder()
    /**
     * Assigned by setupClock during construction; every control method and getter still
     * null-checks it and falls back to fixed defaults such as 60 bpm or 4/4.
     */
    private var midiClock: MidiClock? = null
    /**
     * Weak, so holding a registered client here does not keep it alive; once it is collected,
     * every notification is silently skipped.
     */
    private var onSomethingListenerRef: WeakReference<OnSomethingListener?>? = null

    override fun onCreate() {
    }

    /**
     * Only logs the flags; the return value comes from the base class, so started-service
     * behaviour is the platform default.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d("Volcano", "Volcano MidiClockService::onStartCommand() flags: $flags")
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Replaces any earlier registration, so only one listener gets events at a time; passing null
     * clears it.
     */
    fun setOnSomethingListener(listener: OnSomethingListener?) {
        this.onSomethingListenerRef = if (listener != null) {
            WeakReference<OnSomethingListener?>(listener)
        } else {
            null
        }
    }

    inner class MidiClockServiceBinder : Binder() {
        val service: MidiClockService
            get() = this@MidiClockService
    }

    /**
     * Always returns the shared binder, whatever the intent.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onDestroy() {
    }

    override fun onRebind(intent: Intent?) {
        Log.d("Volcano", "Volcano MidiClockService::onRebind()")
        super.onRebind(intent)
    }

    /**
     * The system calls this once all clients have unbound; the clock is stopped in master mode
     * (slave = false). The base implementation returns false, so onRebind is not requested for
     * later binds.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        stop()
        return super.onUnbind(intent)
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. Because midiClock's
     * null initializer sits above this block, the clock built here is kept. Moving this block
     * above that property would let the initializer reset it to null.
     */
    init {
        // default bpm to 65
        setupClock(65.0f)
    }

    /**
     * Builds a new clock at the given tempo and installs the per-tick callback; it is only called
     * from init.
     */
    private fun setupClock(bpm: Float) {
        midiClock = MidiClock(bpm)
        if (midiClock != null) {
            midiClock!!.setOnClockListener(object : MidiClock.ClockListener {
                // The callback reads the service's midiClock field rather than its parameter.
                // Order per tick: snapshot StartTempo, advance the calculator, then emit events,
                // so every index read below is the post-advance value.
                override fun OnClock(midiClock: MidiClock?) {
                    // remember whether the start tempo was active before advancing the clock
                    val startTempo: Boolean = (this@MidiClockService.midiClock?.calculator?.StartTempo ?: false)
                    if (this@MidiClockService.midiClock != null && this@MidiClockService.midiClock!!.calculator != null) {
                        this@MidiClockService.midiClock!!.calculator!!.nextClock()
                    }
                    // A falling edge ends the count-in: StartTempo is true before nextClock and
                    // false after. The listener then gets onStartPlaying with the clock's current
                    // bpm, startTempo = false and the slave state, as the real start.
                    if (startTempo) {
                        if (this@MidiClockService.midiClock == null || this@MidiClockService.midiClock!!.calculator == null || !this@MidiClockService.midiClock!!.calculator!!.StartTempo) {
                            if (this@MidiClockService.onSomethingListenerRef != null && this@MidiClockService.onSomethingListenerRef!!.get() != null) {
                                this@MidiClockService.onSomethingListenerRef!!.get()!!.onStartPlaying((if (this@MidiClockService.midiClock != null) this@MidiClockService.midiClock!!.getBpm() else 60.0f), false, (this@MidiClockService.midiClock != null && this@MidiClockService.midiClock!!.isSlaveStarted()))
                            }
                        }
                    }
                    // While StartTempo is still set after advancing, the tick is reported as a
                    // count-in clock with its index and total (defaults 0 and 1). Otherwise the
                    // calculator itself goes to onClock. On the tick where the count-in ends, both
                    // onStartPlaying and onClock fire.
                    if (this@MidiClockService.midiClock != null && this@MidiClockService.midiClock!!.calculator != null && this@MidiClockService.midiClock!!.calculator!!.StartTempo) {
                        if (this@MidiClockService.onSomethingListenerRef != null && this@MidiClockService.onSomethingListenerRef!!.get() != null) {
                            this@MidiClockService.onSomethingListenerRef!!.get()!!.onStartTempoClock(
                                true,
                                (if (this@MidiClockService.midiClock?.calculator != null) this@MidiClockService.midiClock!!.calculator!!.StartTempoClockIndex else 0),
                                (if (this@MidiClockService.midiClock?.calculator != null) this@MidiClockService.midiClock!!.calculator!!.StartTempoNumberOfClocks else 1)
                            )
                        }


                    } else {
                        if (this@MidiClockService.onSomethingListenerRef != null && this@MidiClockService.onSomethingListenerRef!!.get() != null) {
                            this@MidiClockService.onSomethingListenerRef!!.get()!!
                                .onClock(if (this@MidiClockService.midiClock != null) this@MidiClockService.midiClock!!.calculator else null)
                        }
                    }

                    // A sequence index of 0 after advancing marks the first clock of a sequence,
                    // and onSequence is sent.
                    if (this@MidiClockService.midiClock != null && this@MidiClockService.midiClock!!.calculator != null && this@MidiClockService.midiClock!!.calculator!!.SequenceClockEventsIndex == 0) {
                        if (this@MidiClockService.onSomethingListenerRef != null && this@MidiClockService.onSomethingListenerRef!!.get() != null) {
                            this@MidiClockService.onSomethingListenerRef!!.get()!!.onSequence()
                        }
                    }
                    // A beat index of 0 marks a beat boundary. Bar and sequence beat counts and
                    // positions are passed, defaulting to 1 and 0 when the calculator is missing.
                    if (this@MidiClockService.midiClock != null && this@MidiClockService.midiClock!!.calculator != null && this@MidiClockService.midiClock!!.calculator!!.BeatClockEventsIndex == 0) {
                        if (this@MidiClockService.onSomethingListenerRef != null && this@MidiClockService.onSomethingListenerRef!!.get() != null) {
                            this@MidiClockService.onSomethingListenerRef!!.get()!!.onBeat(
                                (this@MidiClockService.midiClock?.calculator?.StartTempo ?: false),
                                (this@MidiClockService.midiClock?.calculator?.BarNumberOfBeats ?: 1),
                                (this@MidiClockService.midiClock?.calculator?.BarBeatIndex ?: 0),
                                (this@MidiClockService.midiClock?.calculator?.sequenceNumberOfBeats ?: 1),
                                (this@MidiClockService.midiClock?.calculator?.SequenceBeatIndex ?: 0)
                            )
                        }
                    }
                    // A quantize index of 0 marks a division boundary. Bar and sequence counts and
                    // positions are passed, all defaulting to 0.
                    if (this@MidiClockService.midiClock != null && this@MidiClockService.midiClock!!.calculator != null && this@MidiClockService.midiClock!!.calculator!!.QuantizeClockEventsIndex == 0) {
                        if (this@MidiClockService.onSomethingListenerRef != null && this@MidiClockService.onSomethingListenerRef!!.get() != null) {
                            this@MidiClockService.onSomethingListenerRef!!.get()!!.onDivision(
                                (this@MidiClockService.midiClock?.calculator?.BarNumberOfQuantizes ?: 0),
                                (this@MidiClockService.midiClock?.calculator?.BarQuantizeIndex ?: 0),
                                (this@MidiClockService.midiClock?.calculator?.sequenceNumberOfQuantizes ?: 0),
                                (this@MidiClockService.midiClock?.calculator?.SequenceQuantizeIndex ?: 0)
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Acts only when the clock is not already running; otherwise it returns false and sends no
     * notification. In slave mode, bpm and startTempo are not passed to the clock. The listener
     * gets the requested arguments whatever the clock returned.
     */
    fun start(bpm: Float, startTempo: Boolean, slave: Boolean): Boolean {
        var ret = false
        if (midiClock != null && (midiClock == null || !midiClock!!.isRunning())) {
            ret = if (slave) {
                (if (midiClock != null) midiClock!!.slaveStart() else false)
            } else {
                (if (midiClock != null) midiClock!!.start(bpm, startTempo) else false)
            }
            if (onSomethingListenerRef != null && onSomethingListenerRef!!.get() != null) {
                onSomethingListenerRef!!.get()!!.onStartPlaying(bpm, startTempo, slave)
            }
        }
        // Logs when the clock's tempo differs from the requested one afterwards, for example after
        // a slave start or a call made while already running.
        if (midiClock == null || midiClock!!.getBpm() != bpm) {
            Log.d("Volcano", "Volcano MidiClockService::start() midiClock.bpm: " + (if (midiClock != null) midiClock!!.getBpm() else null))
        }
        return ret
    }

    @JvmOverloads
    fun stop(slave: Boolean = false): Boolean {
        var ret = false
        if (slave) {
            ret = (if (midiClock != null) midiClock!!.slaveStop() else false)
        } else {
            ret = (if (midiClock != null) midiClock!!.stop() else false)
        }
        if (onSomethingListenerRef != null && onSomethingListenerRef!!.get() != null) {
            onSomethingListenerRef!!.get()!!.onStopPlaying(slave)
        }
        return ret
    }

    /**
     * Resumes at the clock's current tempo and only when it is not running. onContinuePlaying is
     * sent in either case, so the listener can get it without any state change.
     */
    fun continuePlaying(): Boolean {
        var ret = false
        Log.d("Volcano", "Volcano MidiClockService::continuePlaying()")
        if (midiClock == null || !midiClock!!.isRunning()) {
            if (midiClock != null) {
                ret = midiClock!!.continueClock((if (midiClock != null) midiClock!!.getBpm() else 60.0f))
            }
        }
        if (onSomethingListenerRef != null && onSomethingListenerRef!!.get() != null) {
            onSomethingListenerRef!!.get()!!.onContinuePlaying()
        }
        return ret
    }

    /**
     * Slave counterpart of continuePlaying: the same guard, and onSlaveContinue is always sent.
     */
    fun slaveContinue(): Boolean {
        var ret = false
        Log.d("Volcano", "Volcano MidiClockService::continuePlaying()")
        if (midiClock == null || !midiClock!!.isRunning()) {
            if (midiClock != null) {
                ret = midiClock!!.slaveContinue()
            }
        }
        if (onSomethingListenerRef != null && onSomethingListenerRef!!.get() != null) {
            onSomethingListenerRef!!.get()!!.onSlaveContinue()
        }
        return ret
    }

    /**
     * Passes one externally received clock pulse to the clock; it does nothing without a clock.
     */
    fun slaveClock() {
        if (midiClock != null) {
            midiClock!!.slaveClock()
        }
    }

    /**
     * The listener gets the bpm read back from the clock after the change, so it sees the clock's
     * value, not necessarily the argument.
     */
    fun setBpm(bpm: Float) {
        if (midiClock != null) {
            midiClock!!.setBpm(bpm)
        }
        if (onSomethingListenerRef != null && onSomethingListenerRef!!.get() != null) {
            onSomethingListenerRef!!.get()!!.onBpmChanged((if (midiClock != null) midiClock!!.getBpm() else 60.0f))
        }
    }

    fun getBpm(): Float {
        return if (midiClock != null) midiClock!!.getBpm() else 60.0f
    }

    /**
     * Each of the three length setters sends the full state (numerator, denominator, resolution,
     * bar count), so the listener never has to merge partial updates. Fallbacks are 4, 4, 96 and
     * 1.
     */
    fun setNumerator(numerator: Int) {
        if (midiClock != null && midiClock!!.calculator != null) {
            midiClock!!.calculator!!.setTimeSignatureNumerator(numerator)
        }
        if (onSomethingListenerRef != null && onSomethingListenerRef!!.get() != null) {
            onSomethingListenerRef!!.get()!!.onLengthChanged(
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getTimeSignatureNumerator() else 4),
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getTimeSignatureDenominator() else 4),
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getResolution() else 96),
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getSequenceNumberOfBars() else 1)
            )
        }
    }

    fun getNumerator(): Int {
        return if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getTimeSignatureNumerator() else 4
    }

    /**
     * Same notification as setNumerator, after changing the denominator.
     */
    fun setDenominator(denominator: Int) {
        if (midiClock != null && midiClock!!.calculator != null) {
            midiClock!!.calculator!!.setTimeSignatureDenominator(denominator)
        }
        if (onSomethingListenerRef != null && onSomethingListenerRef!!.get() != null) {
            onSomethingListenerRef!!.get()!!.onLengthChanged(
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getTimeSignatureNumerator() else 4),
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getTimeSignatureDenominator() else 4),
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getResolution() else 96),
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getSequenceNumberOfBars() else 1)
            )
        }
    }

    fun getDenominator(): Int {
        return if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getTimeSignatureDenominator() else 4
    }

    /**
     * Same notification as setNumerator, after changing the sequence length in bars.
     */
    fun setNumberOfBars(numberOfBars: Int) {
        if (midiClock != null && midiClock!!.calculator != null) {
            midiClock!!.calculator!!.setSequenceNumberOfBars(numberOfBars)
        }
        if (onSomethingListenerRef != null && onSomethingListenerRef!!.get() != null) {
            onSomethingListenerRef!!.get()!!.onLengthChanged(
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getTimeSignatureNumerator() else 4),
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getTimeSignatureDenominator() else 4),
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getResolution() else 96),
                (if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getSequenceNumberOfBars() else 1)
            )
        }
    }

    fun getNumberOfBars(): Int {
        return if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getSequenceNumberOfBars() else 4
    }

    /**
     * Division is set on the clock rather than the calculator. The listener gets the value read
     * back, defaulting to 16.
     */
    fun setDivision(division: Int) {
        if (midiClock != null) {
            midiClock!!.setDivision(division)
        }
        if (onSomethingListenerRef != null && onSomethingListenerRef!!.get() != null) {
            onSomethingListenerRef!!.get()!!.onDivisionChanged((if (midiClock != null) midiClock!!.getDivision() else 16))
        }
    }

    fun getDivision(): Int {
        return if (midiClock != null) midiClock!!.getDivision() else 16
    }

    /**
     * Current position within the sequence in clocks, 0 without a calculator; compare it with
     * getSequenceNumberOfClocks for progress.
     */
    fun getSequenceClockIndex(): Int {
        return if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.SequenceClockEventsIndex else 0
    }

    fun getQuantizeNumberOfClocks(): Int {
        return if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.getQuantizeNumberOfClocks() else 96
    }

    fun getSequenceNumberOfClocks(): Int {
        return if (midiClock != null && midiClock!!.calculator != null) midiClock!!.calculator!!.sequenceNumberOfClocks else 0
    }

    fun isRunning(): Boolean {
        return midiClock != null && midiClock!!.isRunning()
    }

    fun isSlaveStarted(): Boolean {
        return midiClock != null && midiClock!!.isSlaveStarted()
    }


    /**
     * Every notification goes through this interface. Control methods call it right after changing
     * state, and tick events come from the callback installed in setupClock.
     */
    interface OnSomethingListener {
        fun onStartPlaying(bpm: Float, startTempo: Boolean, slave: Boolean)
        fun onStopPlaying(slave: Boolean)
        fun onContinuePlaying()
        fun onBpmChanged(bpm: Float)
        fun onDivisionChanged(division: Int)
        fun onSequence()
        fun onClock(midiClockCalculator: MidiClockCalculator?)
        fun onStartTempoClock(startTempo: Boolean, startTempoClockIndex: Int, startTempoNumberOfClocks: Int)
        fun onBeat(startTempo: Boolean, barBeatCount: Int, barBeatPosition: Int, sequenceBeatCount: Int, sequenceBeatPosition: Int)
        fun onDivision(barNumberOfDivisions: Int, barQuantizeIndex: Int, sequenceNumberOfDivisions: Int, sequenceQuantizeIndex: Int)
        fun onSlaveContinue()
        fun onLengthChanged(numerator: Int, denominator: Int, resolution: Int, sequenceNumberOfBars: Int)
    }
}
