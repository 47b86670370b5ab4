/*
 * Produces MIDI clock ticks either from its own timer (master mode) or from externally delivered
 * clocks (slave mode), and feeds each tick into a MidiClockCalculator. Events are relayed to a
 * single ClockListener. Master start or continue creates a single-thread scheduler that runs every
 * 10 ms and fires the ticks owed from the bpm and resolution. Slave mode advances only when
 * slaveClock is called. The masterStarted and slaveStarted flags, together with the scheduler
 * reference, make up isRunning, which blocks starting either mode while another is active. During
 * master play, listener tick callbacks run on the scheduler thread.
 */
package net.raltenix.midi_clock_service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MidiClock {
    /**
     * The timer period in ms; Player.run measures each call's lateness against this value.
     */
    private static final int DEFAULT_SLEEP_TIME_MILLI = 10;    // 100 Hz Timer
    private float bpm;
    /**
     * tickMilli is the running balance of time owed, in ms. tickDurationMilli is the length of one
     * calculator tick at the current bpm and resolution.
     */
    private float tickMilli, tickDurationMilli;
    private ScheduledExecutorService scheduler = null;
    /**
     * Position within one clock, cycling from 0 to getClockNumberOfTicks() - 1; onClock fires when
     * it is 0.
     */
    private float currentTickInClock;
    public MidiClockCalculator calculator;
    /**
     * Holds the calculator's start-tempo state from before nextTick, so a change from true to
     * false can be detected.
     */
    private boolean startTempoTmp = false; // Keep start tempo flag as a temporary setting

    private ClockListener clockListener;

    /**
     * Extends ChangeListener so the same object also receives calculator setting changes,
     * forwarded by the adapter set in the constructor.
     */
    public interface ClockListener extends MidiClockCalculator.ChangeListener {
        void onStart(boolean slave, float bpm, boolean startTempo);

        void onStop(boolean slave);

        void onContinue(boolean slave);

        void onTick(MidiClockCalculator calculator);

        void onClock(MidiClockCalculator calculator);

        void onBpmChanged(float bpm);
    }

    private boolean masterStarted, slaveStarted;

    /**
     * A value of -1 means no previous run, so the first timer run measures no elapsed time.
     */
    private long lastSystemTimeMilli;
    private int elapsedTimeMilli, delay;

    public MidiClock() {
        bpm = 60;
        // The calculator is created here and exposed through the public field; the default tempo
        // is 60 bpm.
        calculator = new MidiClockCalculator(96, 4, 4, 4, 16);


        // Most forwards pass the value read back from the calculator, while onLengthChanged passes
        // its arguments through unchanged. Forwarding is skipped while no listener is set.
        calculator.setOnChangeListener(new MidiClockCalculator.ChangeListener() {

            @Override
            public void OnResolutionChanged(int resolution) {
                if (clockListener != null)
                    clockListener.OnResolutionChanged(calculator.getResolution());
            }

            @Override
            public void OnNumeratorChanged(int timeSignatureNumerator) {
                if (clockListener != null)
                    clockListener.OnNumeratorChanged(calculator.getTimeSignatureNumerator());
            }

            @Override
            public void OnDenominatorChanged(int timeSignatureDenominator) {
                if (clockListener != null)
                    clockListener.OnDenominatorChanged(calculator.getTimeSignatureDenominator());
            }

            @Override
            public void OnNumberOfBarsChanged(int sequenceNumberOfBars) {
                if (clockListener != null)
                    clockListener.OnNumberOfBarsChanged(calculator.getSequenceNumberOfBars());
            }

            @Override
            public void onLengthChanged(int numerator, int denominator, int sequenceDivision, int numberOfBars) {
                if (clockListener != null) {
                    clockListener.onLengthChanged(numerator, denominator, sequenceDivision, numberOfBars);
                }
            }

            @Override
            public void onDivisionChanged(int sequenceDivision) {
                if (clockListener != null)
                    clockListener.onDivisionChanged(calculator.getDivision());
            }
        });
        masterStarted = false;
        slaveStarted = false;
        lastSystemTimeMilli = -1;
        elapsedTimeMilli = 0;
        delay = 0;
    }

    public boolean start(float bpm, boolean startTempo) {
        // Refuses with false while either mode is active or a scheduler still exists.
        if (isRunning()) return false;
        masterStarted = true;
        // bpm is set before onStart so the listener gets the clamped value.
        setBpm(bpm);
        calculator.start(startTempo);
        new Player().start(false);
        if (clockListener != null)
            clockListener.onStart(false, getBpm(), startTempo);
        return true;
    }

    public boolean continueClock(float bpm) {
        if (isRunning()) return false;
        masterStarted = true;
        // Resumes the calculator from its current position rather than restarting it.
        calculator.continuePlaying();
        new Player().start(false);
        if (clockListener != null)
            clockListener.onContinue(false);
        return true;
    }

    public boolean stopMaster(boolean clockSource) {
        // While slave mode runs, it stops only when clockSource is true; otherwise it returns
        // false and leaves both modes alone.
        if (slaveStarted) {
            if (clockSource) return slaveStop();
        } else if (masterStarted) {
            if (scheduler != null) {
                // Clearing the scheduler reference lets isRunning turn false and lets a later
                // start create a new scheduler.
                scheduler.shutdown();
                scheduler = null;
            }
            calculator.stop();
            masterStarted = false;
            if (clockListener != null)
                clockListener.onStop(false);
            return true;
        }
        return false;
    }

    @Deprecated
    public boolean stop(boolean clockSource) {
        return stopMaster(clockSource);
    }

    @Deprecated
    public boolean stop() {
        return stopMaster(false);
    }

    /**
     * No scheduler is created; ticks arrive only through slaveClock.
     */
    public boolean slaveStart() {
        if (!isRunning()) {
            slaveStarted = true;
            calculator.start(false);
            if (clockListener != null)
                clockListener.onStart(true, getBpm(), false);
            return true;
        }
        return false;
    }

    public boolean slaveContinue() {
        if (!isRunning()) {
            slaveStarted = true;
            calculator.continuePlaying();
            if (clockListener != null)
                clockListener.onContinue(true);
            return true;
        }
        return false;
    }

    public boolean slaveStop() {
        if (slaveStarted) {
            slaveStarted = false;
            calculator.stop();
            if (clockListener != null)
                clockListener.onStop(true);
            return true;
        }
        return false;
    }

    public void slaveClock() {
        if (slaveStarted) {
            // Each external clock advances getClockNumberOfTicks calculator ticks. For example,
            // with 4 the listener gets four onTick calls and one onClock. currentTickInClock is
            // not reset on slave start, so the count continues from where it was.
            for (int i = 0; i < calculator.getClockNumberOfTicks(); i++) {
                tickEventSent();
            }
        }
    }

    private class Player implements Runnable {
        boolean Slave;

        Player() {
        }

        public void start(boolean slave) {
            // When a scheduler already exists this is a no-op. Otherwise all timing state is reset
            // so the balance starts at zero.
            if (scheduler == null) {
                Slave = slave;

                tickDurationMilli = 0;
                tickMilli = 0;
                currentTickInClock = 0;
                scheduler = Executors.newSingleThreadScheduledExecutor();
                lastSystemTimeMilli = -1;
                elapsedTimeMilli = 0;
                delay = 0;
                // Zero initial delay makes the first run immediate. The balance starts at 0, so
                // one tick fires at once.
                scheduler.scheduleAtFixedRate(this, 0, DEFAULT_SLEEP_TIME_MILLI, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void run() {
            if (lastSystemTimeMilli >= 0) {
                elapsedTimeMilli = (int) (System.currentTimeMillis() - lastSystemTimeMilli);
                // How many ms later than the 10 ms period this run came, or negative if it came
                // early.
                delay = elapsedTimeMilli - DEFAULT_SLEEP_TIME_MILLI;
            } else {
                elapsedTimeMilli = 0;
                delay = 0;
            }
            lastSystemTimeMilli = System.currentTimeMillis();


            // Only master Players advance ticks here; both callers in this class pass false.
            if (!Slave) {
                // For example, at 120 bpm and resolution 96: 60000 / 120 = 500 ms per beat, / 24
                // gives about 20.83, and × 96 / 96 leaves 20.83 ms per tick. At resolution 24 it
                // is about 83.3 ms. The bpm clamp in setBpm keeps the divisor above zero.
                tickDurationMilli = (60 * 1000 / bpm)        //  nb millisec / beat at bpm = 60000 / bpm
                        / 24                                // clock at 24 = 96 / 4 nb clocks / beat at 4
                        * 96 / calculator.getResolution();    // actual nb clocks / beat at current resolution

                // This loop catches up on all owed ticks in one run. For example, with 20.83 ms
                // ticks and on-time runs: run 1 fires one tick (0 → -20.83, then -10.83 after the
                // credit), runs 2 and 3 fire none, and run 4 fires the next tick.
                while (tickMilli >= 0)                                // While tick time is still owed
                {
                    tickMilli -= tickDurationMilli;                    // Consume one tick duration
                    tickEventSent();                                // Raise tick event
                }

                tickMilli += (DEFAULT_SLEEP_TIME_MILLI - delay);    // Credit the timer period, compensated by the measured delay
            }
        }
    }

    public boolean isSchedulerRunning() {
        return scheduler != null;
    }

    public boolean isMasterStarted() {
        return masterStarted;
    }

    public boolean isSlaveStarted() {
        return slaveStarted;
    }

    public boolean isRunning() {
        return scheduler != null || masterStarted || slaveStarted;
    }

    private void tickEventSent() {
        // This must be read before nextTick, which may change the start-tempo state.
        startTempoTmp = calculator.getStartTempo();
        calculator.nextTick();

        // When the calculator leaves start-tempo during this tick, the listener gets a second
        // onStart, this time with startTempo false.
        if (startTempoTmp && !calculator.getStartTempo()) {
            if (clockListener != null)
                clockListener.onStart(false, getBpm(), false);
        }

        if (clockListener != null)
            clockListener.onTick(calculator);

        if (currentTickInClock == 0) {
            if (clockListener != null)
                clockListener.onClock(calculator);
        }
        // With 4 ticks per clock the counter goes 0, 1, 2, 3, 0, so onClock fires on every fourth
        // tick.
        currentTickInClock = (currentTickInClock + 1) % calculator.getClockNumberOfTicks();
    }

    private void clockEventSent() {
    }

    public boolean isStartTempo() {
        return calculator.getStartTempo();
    }

    /**
     * Gets bpm.
     *
     * @return the bpm
     */
    public float getBpm() {
        return bpm;
    }

    /**
     * Sets bpm.  Notifies clockListener.
     *
     * @param bpm the bpm
     */
    public void setBpm(float bpm) {
        // A non-positive bpm is clamped to 1. The listener is notified even when the value is
        // unchanged. A new bpm takes effect on the next timer run, which recomputes the tick
        // duration.
        if (bpm > 0)
            this.bpm = bpm;
        else
            this.bpm = 1;

        if (clockListener != null)
            clockListener.onBpmChanged(this.bpm);
    }


    /**
     * Gets the midi clock calculator resolution.
     *
     * @return the resolution
     */
    public int getResolution() {
        return calculator.getResolution();
    }

    /**
     * Sets the midi clock calculator resolution.
     *
     * @param resolution the resolution
     */
    public void setResolution(int resolution) {
        // If the calculator reports the change, the constructor's adapter relays it to the clock
        // listener.
        calculator.setResolution(resolution);
    }


    /**
     * Gets the midi clock calculator Time Signature Numerator.
     *
     * @return the numerator
     */
    public int getNumerator() {
        return calculator.getTimeSignatureNumerator();
    }

    /**
     * Sets the midi clock calculator Time Signature Numerator.
     *
     * @param timeSignatureNumerator the numerator
     */
    public void setNumerator(int timeSignatureNumerator) {
        calculator.setTimeSignatureNumerator(timeSignatureNumerator);
    }

    /**
     * Gets the midi clock calculator Time Signature Denominator.
     *
     * @return the denominator
     */
    public int getDenominator() {
        return calculator.getTimeSignatureDenominator();
    }

    /**
     * Sets the midi clock calculator Time Signature Denominator.
     *
     * @param timeSignatureDenominator the denominator
     */
    public void setDenominator(int timeSignatureDenominator) {
        calculator.setTimeSignatureDenominator(timeSignatureDenominator);
    }


    /**
     * Gets the midi clock calculator Division.
     *
     * @return division
     */
    public int getDivision() {
        return calculator.getDivision();
    }

    /**
     * Sets the midi clock calculator Division.
     *
     * @param sequenceDivision the division
     */
    public void setDivision(int sequenceDivision) {
        calculator.setDivision(sequenceDivision);
    }

    /**
     * Gets the midi clock calculator Sequence Number of Bars.
     *
     * @return number of Bars
     */
    public int getNumberOfBars() {
        return calculator.getSequenceNumberOfBars();
    }

    /**
     * Sets the midi clock calculator Sequence Number of Bars.
     *
     * @param sequenceNumberOfBars midi clock calculator Sequence Number of Bars
     */
    public void setNumberOfBars(int sequenceNumberOfBars) {
        calculator.setSequenceNumberOfBars(sequenceNumberOfBars);
    }

    public void setOnClockListener(ClockListener clockListener) {
        // Only one listener is kept, and setting a new one replaces it. Null silences every event,
        // because each notification checks for null.
        this.clockListener = clockListener;
    }
}
