/*
 * Drives a MidiClockCalculator from its own timer or from externally supplied clocks, and reports
 * each clock pulse to a ClockListener. In master mode, start or continueClock creates a Player
 * that ticks every 10 ms on a single-thread scheduler. Each tick emits as many clocks as the
 * elapsed time allows, at 24 per beat of the current bpm. In slave mode, slaveStart or
 * slaveContinue only sets a flag, and each slaveClock call forwards one pulse. The modes exclude
 * each other: master calls need slaveStarted false, and slave calls need no scheduler.
 */
package net.raltenix.midiclock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MidiClock{
    /**
     * Created in the constructor with resolution 96, 4/4 time, 4 bars and division 16; every
     * musical getter and setter below delegates to it.
     */
    public MidiClockCalculator calculator;
    /**
     * Non-null exactly while master mode runs; start, continueClock and slaveStart test it to
     * refuse a second run, and stop shuts it down and nulls it.
     */
    private ScheduledExecutorService scheduler = null;
    private float bpm;
    private float clockDurationMilli;
    /**
     * Time budget in ms used by the Player: each emitted clock subtracts one clock duration and
     * each tick adds time back, so a clock goes out whenever the budget is not negative.
     */
    private float clockMilli;
    private ClockListener clockListener;
    private ChangeListener changeListener;
    private boolean slaveStarted;
    private static final int DEFAULT_SLEEP_TIME_MILLI = 10;
    /**
     * -1 means no tick has run yet, so the first tick measures no elapsed time and no delay.
     */
    private long lastSystemTimeMilli;
    private int elapsedTimeMilli;
    private int delay;
    public MidiClock(float bpm){
        //Set bpm
        this.bpm = bpm;

        //Create Calculator
        calculator = new MidiClockCalculator(96, 4,4,4,16);

        // Relays each calculator setting change to the outer listener, reading the value back
        // through the calculator's getter; the null checks let settings change before any listener
        // is set.
        calculator.setOnChangeListener(new MidiClockCalculator.ChangeListener() {
            @Override
            public void OnResolutionChanged(int _resolution) {
                if(changeListener != null){
                    changeListener.OnResolutionChanged(calculator.getResolution());
                }
            }

            @Override
            public void OnNumeratorChanged(int _numerator) {
                if(changeListener != null){
                    changeListener.OnNumeratorChanged(calculator.getTimeSignatureNumerator());
                }
            }

            @Override
            public void OnDenominatorChanged(int _denominator) {
                if(changeListener != null){
                    changeListener.OnDenominatorChanged(calculator.getTimeSignatureDenominator());
                }
            }

            @Override
            public void OnNumberOfBarsChanged(int _numberOfBars) {
                if(changeListener != null){
                    changeListener.OnNumberOfBarsChanged(calculator.getSequenceNumberOfBars());
                }
            }

            @Override
            public void OnDivisionChanged(int _division) {
                if(changeListener != null){
                    changeListener.OnDivisionChanged(calculator.getDivision());
                }
            }
        });
        slaveStarted = false;

        //var for compute delay in sleep time
        lastSystemTimeMilli = -1;
        elapsedTimeMilli = 0;
        delay = 0;
    }

    /**
     * Starts master mode: applies the bpm, resets the calculator (with a count-in bar when
     * _startTempo is true) and starts the timer. Returns false, changing nothing, if slave mode or
     * the timer is already active.
     */
    public boolean start(float _bpm, boolean _startTempo){
        if(!slaveStarted) {
            if (scheduler == null){
                setBpm(_bpm);
                calculator.start(_startTempo);
                Player player = new Player();
                player.start(false);return true;
            }
        }
        return false;
    }

    /**
     * Resumes master mode; the calculator keeps its position because continuePlaying only marks
     * the start type.
     */
    public boolean continueClock(float _bpm){
        if(!slaveStarted){
            if(scheduler == null){
                calculator.continuePlaying();
                Player player = new Player();
                player.start(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Only ends master mode; slave mode is ended by slaveStop.
     */
    public boolean stop(){
        if(scheduler != null)
        {
            scheduler.shutdown();
            scheduler = null;
            calculator.stop();
            return true;
        }
        return false;
    }

    /**
     * Enters slave mode with a reset calculator and no count-in; no timer is created, so clocks
     * come only from slaveClock.
     */
    public boolean slaveStart(){
        //if scheduler is not running and client not running
        if(scheduler == null) {
            if(!slaveStarted) {
                slaveStarted = true;
                calculator.start(false);
                return true;
            }
        }
        return false;
    }

    public boolean slaveContinue(){
        //if scheduler is not running and client not running
        if(scheduler == null) {
            if(!slaveStarted) {
                slaveStarted = true;
                calculator.continuePlaying();
                return true;
            }
        }
        return false;
    }

    public boolean slaveStop(){
        if(slaveStarted) {
            slaveStarted=false;
            calculator.stop();
            return true;
        }
        return false;
    }

    /**
     * Called once per external clock pulse; ignored unless slave mode is active.
     */
    public void slaveClock(){
        //if slave is started
        if(slaveStarted) {
            //to sequencer
            clockEventSent();
        }
    }

    private void clockEventSent(){
        //to sequencer
        if(this.clockListener != null){
            clockListener.OnClock(this);
        }
    }
    public boolean isSchedulerRunning() {
        return scheduler == null ? false : true;
    }

    public boolean isSlaveStarted() {
        return slaveStarted;
    }

    public boolean isRunning() { return (scheduler == null || slaveStarted)?false:true; }

    public float getBpm() {
        return bpm;
    }

    /**
     * Non-positive values are clamped to 1 bpm, which keeps the Player's 60000 / bpm / 24 finite
     * (2500 ms per clock); the listener receives the clamped value.
     */
    public void setBpm(float bpm) {
        if(bpm > 0f){
            this.bpm = bpm;
        } else {
            this.bpm = 1f;
        }
        if (changeListener != null){
            changeListener.OnBpmChanged(this.bpm);
        }
    }

    public int getResolution() { return calculator.getResolution(); }

    public void setResolution(int res) { calculator.setResolution(res); }

    public int getNumerator() { return calculator.getTimeSignatureNumerator(); }

    public void setNumerator(int num){ calculator.setTimeSignatureNumerator(num); }

    public int getDenominator() { return calculator.getTimeSignatureDenominator(); }

    public void setDenominator(int den) { calculator.setTimeSignatureDenominator(den); }

    public int getDivision() { return  calculator.getDivision(); }

    public void setDivision(int div) { calculator.setDivision(div); }

    public int getNumberOfBars() { return calculator.getSequenceNumberOfBars(); }

    public void setNumberOfBars(int _numberOfBars) { calculator.setSequenceNumberOfBars(_numberOfBars); }

    public void setOnClockListener(ClockListener onClockListener){
        this.clockListener = onClockListener;
    }

    public void setOnChangeListener(ChangeListener onChangeListener) { this.changeListener = onChangeListener; }

    private class Player implements Runnable {
        boolean Slave;
        public void start(boolean slave) {
            //only start if no scheduler is running
            if (scheduler == null) {
                //save if is a slave or not
                Slave = slave;
                //reinit clock
                clockDurationMilli = clockMilli = 0;
                //Start scheduler
                scheduler = Executors.newSingleThreadScheduledExecutor();
                lastSystemTimeMilli = -1;
                elapsedTimeMilli = 0;
                delay = 0;
                // Ticks run every 10 ms starting at once, one at a time on the single scheduler
                // thread.
                scheduler.scheduleAtFixedRate(this, 0L, DEFAULT_SLEEP_TIME_MILLI, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void run() {
            //compute elapsed time from last call
            //can be more than DEFAULT_SLEEP_TIME_MILLI because the thread can be postponed
            if(lastSystemTimeMilli >= 0) {
                elapsedTimeMilli = (int) (System.currentTimeMillis() - lastSystemTimeMilli);
                delay = elapsedTimeMilli - DEFAULT_SLEEP_TIME_MILLI;
            } else { //else first time init value
                elapsedTimeMilli = 0;
                delay = 0;
            }
            lastSystemTimeMilli = System.currentTimeMillis();

            // At 120 bpm one clock lasts 60000 / 120 / 24 = 20.83 ms. With on-time ticks,
            // clockMilli goes 0, sends a clock, then -10.83, -0.83 and 9.17, and sends the next
            // clock, so clocks fall every two or three ticks.
            if (Slave == false) {
                //compute the time between 2 clocks
                clockDurationMilli = 60000 / bpm / 24f;

                //while clockMilli is not negative, send a clock
                while (clockMilli >= 0) {
                    // A late tick that leaves several clock durations of budget sends several
                    // clocks in a row.
                    clockMilli = clockMilli - clockDurationMilli;
                    //notify
                    clockEventSent();
                }
                clockMilli += DEFAULT_SLEEP_TIME_MILLI - delay;
            }
        }
    }

    /**
     * Receives every clock pulse, on the timer thread in master mode or on the slaveClock caller's
     * thread in slave mode.
     */
    public interface ClockListener {
        public void OnClock(MidiClock clock);
    }

    /**
     * Adds bpm changes to the calculator's setting callbacks, so one listener receives both.
     */
    public interface ChangeListener extends MidiClockCalculator.ChangeListener {
        public void OnBpmChanged(float bpm);
    }
}
