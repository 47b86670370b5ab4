/*
 * Hosts one MidiClock inside a bound Android service and relays its clock events to a single
 * client listener. The clock is built during construction, and its ClockListener forwards each
 * event. On clock and tick events it also derives onSequence, onBeat, onDivision and
 * onStartTempoClock calls from the calculator's indexes. Clients bind, get the service through
 * MidiClockServiceBinder, register an OnSomethingListener, then drive the clock with start, stop
 * and continue calls and read or set timing values. Unbinding calls the non-forced master stop.
 */
package net.raltenix.midi_clock_service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.lang.ref.WeakReference

class MidiClockService: Service() {
    /**
     * Extends ClockListener, so a client gets the raw forwarded events plus the derived ones;
     * onStartTempoClock replaces onClock while the calculator reports startTempo.
     */
    interface OnSomethingListener : MidiClock.ClockListener {
        fun onSequence()
        fun onBeat(startTempo: Boolean, barBeatCount: Int, barBeatPosition: Int, sequenceBeatCount: Int, sequenceBeatPosition: Int)
        fun onDivision(startTempo: Boolean,  barNumberOfDivisions: Int, barQuantizeIndex: Int, sequenceNumberOfDivisions: Int, sequenceQuantizeIndex: Int)
        fun onStartTempoClock(startTempo: Boolean,  startTempoClockIndex: Int, startTempoNumberOfClocks: Int)
    }

    /**
     * Held weakly, so the service does not keep the client's listener alive: once nothing else
     * references it, get() returns null and each relay drops its event silently. Every callback
     * re-reads it, so a newly set listener takes effect on the next event.
     */
    private var onSomethingListenerRef: WeakReference<OnSomethingListener>? = null
    /**
     * Assigned by setupClock from the init block; every use below goes through safe calls, and the
     * getters fall back to defaults when it or its calculator is null.
     */
    private var midiClock: MidiClock?  = null

    private val binder: IBinder = MidiClockServiceBinder()

    override fun onCreate() {
        Log.d("Volcano", "Volcano MidiClockService::onCreate()");
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d("Volcano", "Volcano MidiClockService::onStartCommand() flags: $flags");
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Passing null clears the registration; a non-null listener is wrapped in a new WeakReference
     * that replaces any earlier one.
     */
    fun setOnSomethingListener(listener: OnSomethingListener?) {
        onSomethingListenerRef = listener?.let { WeakReference<OnSomethingListener>(it) }
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d("Volcano", "Volcano MidiClockService::onBind()");
        return binder
    }

    override fun onRebind(intent: Intent?) {
        Log.d("Volcano", "Volcano MidiClockService::onRebind()");
        super.onRebind(intent)
    }

    /**
     * Runs the non-forced master stop on unbind; slaveStop is never called on this path, because
     * stop() always passes slave = false.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        stop()
        return super.onUnbind(intent)
    }


    override fun onDestroy() {
    }

    /**
     * Class used for the client Binder.
     */
    inner class MidiClockServiceBinder : Binder() {
        // Return this instance of MidiClockService so clients can call public methods
        fun getService(): MidiClockService = this@MidiClockService
    }

    /**
     * Creates a fresh MidiClock and installs an anonymous ClockListener that relays each event to
     * the current weak listener. The derived-event checks read midiClock's calculator rather than
     * the calculator argument.
     */
    private fun setupClock() {
        midiClock = MidiClock()?.apply {
            setOnClockListener(object: MidiClock.ClockListener {
                override fun onStart(slave: Boolean, bpm: Float, startTempo: Boolean) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.onStart(slave, bpm, startTempo)
                }

                override fun onContinue(slave: Boolean) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.onContinue(slave)
                }

                // Exactly one of onStartTempoClock or onClock fires, chosen by startTempo. Then
                // onSequence fires when the sequence clock index is 0 and onBeat when the beat
                // clock index is 0. A clock opening both a sequence and a beat therefore delivers
                // onClock, onSequence, onBeat in that order, and those two checks also run in
                // start-tempo mode. With a null calculator the startTempo test is false, so
                // onClock(null) is sent and neither index check matches.
                override fun onClock(calculator: MidiClockCalculator?) {
                    if ((midiClock?.calculator?.startTempo) == true) {
                        val listener = onSomethingListenerRef?.get()
                        // The fallbacks of index 0 and count 1 are used only if the clock or
                        // calculator became null after the startTempo check.
                        listener?.onStartTempoClock(true, midiClock?.calculator?.startTempoClockIndex ?: 0, midiClock?.calculator?.startTempoNumberOfClocks ?: 1)
                    } else {
                        val listener = onSomethingListenerRef?.get()
                        listener?.onClock(midiClock?.calculator)
                    }

                    if (midiClock?.calculator?.sequenceClockEventsIndex == 0) {
                        val listener = onSomethingListenerRef?.get()
                        listener?.onSequence()
                    }
                    if (midiClock?.calculator?.beatClockEventsIndex == 0) {
                        val listener = onSomethingListenerRef?.get()
                        // Counts fall back to 1 and positions to 0.
                        listener?.onBeat(midiClock?.calculator?.startTempo ?: false, midiClock?.calculator?.barNumberOfBeats ?: 1, midiClock?.calculator?.barBeatIndex ?: 0,  midiClock?.calculator?.sequenceNumberOfBeats ?: 1, midiClock?.calculator?.sequenceBeatIndex ?: 0)
                    }
                 }

                override fun onStop(slave: Boolean) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.onStop(slave)
                }

                // When the division tick index is 0, onDivision is sent before onTick; the tick
                // itself is always forwarded, with the calculator argument passed through
                // unchanged.
                override fun onTick(calculator: MidiClockCalculator?) {
                    if (midiClock?.calculator?.divisionTickIndex == 0) {
                        val listener = onSomethingListenerRef?.get()
                        // Unlike onBeat, the division counts fall back to 0 here.
                        listener?.onDivision(midiClock?.calculator?.startTempo ?: false, midiClock?.calculator?.barNumberOfDivisions ?: 0, midiClock?.calculator?.barDivisionIndex ?: 0, midiClock?.calculator?.sequenceNumberOfDivision ?: 0, midiClock?.calculator?.sequenceDivisionIndex ?: 0)
                    }
                    val listener = onSomethingListenerRef?.get()
                    listener?.onTick(calculator)
                }

                override fun OnResolutionChanged(resolution: Int) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.OnResolutionChanged(resolution)
                }

                override fun OnNumeratorChanged(numerator: Int) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.OnNumeratorChanged(numerator)
                }

                override fun OnDenominatorChanged(denominator: Int) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.OnDenominatorChanged(denominator)
                }

                override fun OnNumberOfBarsChanged(denominator: Int) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.OnNumberOfBarsChanged(denominator)
                }

                override fun onLengthChanged(numerator: Int, denominator: Int, resolution: Int, sequenceNumberOfBars: Int) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.onLengthChanged(numerator, denominator, resolution, sequenceNumberOfBars)
                }

                override fun onDivisionChanged(division: Int) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.onDivisionChanged(division)
                }

                override fun onBpmChanged(bpm: Float) {
                    val listener = onSomethingListenerRef?.get()
                    listener?.onBpmChanged(bpm)
                }
            })
        }
    }

    /**
     * Starts only when the clock is not running; a null clock passes that test but still yields
     * false. Slave mode ignores bpm and startTempo. Calling start twice returns false the second
     * time, without restarting.
     */
    fun start(bpm: Float, startTempo: Boolean, slave: Boolean): Boolean {
        var bStatus = false
        if (midiClock?.isRunning != true) {
            if (slave) {
                bStatus = midiClock?.slaveStart() ?: false
            } else {
                bStatus = midiClock?.start(bpm, startTempo) ?: false
            }
        }
        return bStatus
    }

    fun stop(): Boolean {
        return stop(false, false)
    }

    /**
     * force applies only in master mode, and slave mode ignores it; the result is false when no
     * clock exists.
     */
    fun stop(slave: Boolean, force: Boolean): Boolean {
        var bStatus = false
        if (slave) {
            bStatus = midiClock?.slaveStop() ?: false
        } else {
            bStatus = midiClock?.stopMaster(force) ?: false
        }
        return bStatus
    }

    fun continuePlaying(): Boolean {
        var bStatus = false
        // Resumes the master clock at its current bpm; a null clock yields false.
        bStatus = midiClock?.continueClock(midiClock?.bpm ?: 60f) == true
        return bStatus
    }

    fun slaveContinue(): Boolean {
        var bStatus = false
        bStatus = midiClock?.slaveContinue() == true
        return bStatus
    }

    fun slaveClock() {
        midiClock?.slaveClock()
    }


    fun getCalculator(): MidiClockCalculator? {
        return midiClock?.calculator
    }

    fun getResolution(): Int {
        // The getters below return fixed defaults when the clock or calculator is null: resolution
        // 96, bpm 60, 4/4 time, division 16, division clocks 96 and 0 for bars, indexes and the
        // other clock counts.
        return midiClock?.calculator?.resolution ?: 96
    }

    fun setResolution(resolution: Int) {
        midiClock?.setResolution(resolution)
    }

    fun getBpm(): Float {
        return midiClock?.bpm ?: 60f
    }
    fun setBpm(bpm: Float) {
        midiClock?.setBpm(bpm)
    }

    fun getNumerator(): Int {
        return midiClock?.calculator?.timeSignatureNumerator ?: 4
    }

    fun setNumerator(numerator: Int) {
        // Numerator, denominator and bar count are written straight onto the calculator, not
        // through a MidiClock setter call as resolution, bpm and division are.
        midiClock?.calculator?.timeSignatureNumerator = numerator
    }

    fun getDenominator(): Int {
        return midiClock?.calculator?.timeSignatureDenominator ?: 4
    }

    fun setDenominator(denominator: Int) {
        midiClock?.calculator?.timeSignatureDenominator = denominator
    }

    fun getNumberOfBars(): Int {
        return midiClock?.calculator?.sequenceNumberOfBars ?: 0
    }

    fun setNumberOfBars(numberOfBars: Int) {
        midiClock?.calculator?.sequenceNumberOfBars = numberOfBars
    }

    fun getDivision(): Int {
        return midiClock?.division ?: 16
    }

    fun setDivision(division: Int) {
        midiClock?.setDivision(division)
    }

    fun getSequenceClockIndex(): Int {
        return midiClock?.calculator?.sequenceClockEventsIndex ?: 0
    }

    fun getDivisionNumberOfClocks(): Int {
        return midiClock?.calculator?.divisionNumberOfClocks ?: 96
    }

    fun getBeatNumberOfClocks(): Int {
        return midiClock?.calculator?.beatNumberOfClocks ?: 0
    }

    fun getSequenceNumberOfClock(): Int {
        return midiClock?.calculator?.sequenceNumberOfClock ?: 0
    }

    /**
     * This and the status queries below map a missing clock to false.
     */
    fun isRunning(): Boolean {
        var bStatus = false
        bStatus = midiClock?.isRunning == true
        return bStatus
    }

    fun isMasterStarted(): Boolean {
        var bStatus = false
        bStatus = midiClock?.isMasterStarted == true
        return bStatus
    }

    fun isSlaveStarted(): Boolean {
        var bStatus = false
        bStatus = midiClock?.isSlaveStarted == true
        return bStatus
    }

    fun isStartTempo(): Boolean {
        var bStatus = false
        bStatus = midiClock?.isStartTempo == true
        return bStatus
    }

    /**
     * Runs at construction, before onCreate. It must stay below the property declarations, because
     * Kotlin runs initializers in text order: a "midiClock = null" initializer placed after this
     * block would wipe the clock setupClock just built.
     */
    init {
        Log.d("Volcano", "Volcano MidiClockService::MidiClockService()");
        setupClock()
    }

}
