package net.raltenix.midi_clock_service;

import java.util.ArrayList;
import java.util.List;

/**
 * This class calculate clock events indexes according to settings and on time clock events (ticks).
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class MidiClockCalculator {

    private final static int START_TYPE_START = 0;
    private final static int START_TYPE_CONTINUE = 1;

    private int resolution;
    private int timeSignatureNumerator;
    private int timeSignatureDenominator;
    private int sequenceNumberOfBars;
    private int division;

    private boolean startTempo;
    private int startTempoNbBeats; // in beats
    private int startTempoBeatCpt;
    private int startTempoNumberOfClocks; // on a bar
    private int startTempoClockIndex; // on the start tempo
    private int startTempoQuantizedClockIndex;

    // bar calculated vars
    private int barNumberOfBeats; // equals timeSignatureNumerator
    private int barNumberOfDivisions; // equals division * numerator / denominator
    private int barNumberOfTicks; // equals resolution * numerator / denominator
    private int barNumberOfClocks; // equals 96 * numerator / denominator

    // sequence calculated vars
    private int sequenceNumberOfBeats;
    private int sequenceNumberOfDivision;
    private int sequenceNumberOfTick;
    private int sequenceNumberOfClock;

    // beat calculated vars
    private int beatNumberOfTicks; // number of ticks on a beat. equals resolution / denominator
    private int beatNumberOfClocks; // number of 24ppq clocks on a beats. equals 96 / denominator

    // division calculated vars
    private int divisionNumberOfTicks; // number of ticks on a division. equals resolution / division
    private int divisionNumberOfClocks; // number of 24ppq clocks on a division. equals 96 / division

    // other calculated vars
    private int clockNumberOfTicks; // number of ticks on a midi clock. equals resolution / 96;

    // on tick events vars (but for clocks and quantized clocks)
    private int tickIndex;
    private int clockIndex;

    private int sequenceTickIndex;
    private int sequenceClockEventsIndex;
    private int sequenceQuantizedClockEventsIndex;
    private int barTickIndex;
    private int barClockEventsIndex;
    private int sequenceBarIndex;
    private int sequenceBeatIndex;
    private int sequenceDivisionIndex;
    private int barBeatIndex;
    private int barDivisionIndex;
    private int beatClockEventsIndex;
    private int divisionTickIndex;
    private int divisionClockEventsIndex;

    // reset action vars
    private boolean endOfSequenceReached;
    private boolean CanChangeSequence;

    // arpeggiator vars
    private List<MyNote> arpeggiatorPlayingNotes;
    private int arpeggiatorCurrentNoteIndex;
    private int arpeggiatorLastNote;
    private int arpeggiatorOctave;

    private int startType;
    private boolean sendStartExpandedEvent;
    private boolean startExpandedEventSent;
    private boolean sendContinueExpandedEvent;
    private boolean continueExpandedEventSent;

    private ChangeListener changeListener;

    public class MyNote {
        int Channel;
        int Note;
        int Velocity;

        MyNote(int channel, int note, int velocity) {
            this.Channel = channel;
            this.Note = note;
            this.Velocity = velocity;
        }

        public int getChannel() {
            return Channel;
        }

        public int getNote() {
            return Note;
        }

        public int getVelocity() {
            return Velocity;
        }
    }

    /**
     * @param resolution             ticks per beat
     * @param timeSignatureNumerator numerator of the time signature (number, not string)
     *                               ie. for 3/4 put 3
     * @param timeSignatureDenominator denominator of the time signature (number, not string)
     *                               ie. for 3/4 put 4
     * @param numberOfBars           number of bars in the sequence
     * @param division               the length or number of notes in a bars
     */
    public MidiClockCalculator(int resolution, int timeSignatureNumerator, int timeSignatureDenominator, int numberOfBars, int division) {
        this.resolution = resolution;
        this.timeSignatureNumerator = timeSignatureNumerator;
        this.timeSignatureDenominator = timeSignatureDenominator;
        this.sequenceNumberOfBars = numberOfBars;
        this.division = division;

        startTempo = false;
        startTempoNbBeats = 4;
        startTempoBeatCpt = 0;

        barNumberOfBeats = timeSignatureNumerator;
        barNumberOfDivisions = division * timeSignatureNumerator / timeSignatureDenominator;

        sequenceNumberOfBeats = barNumberOfBeats * numberOfBars;
        sequenceNumberOfDivision = barNumberOfDivisions * numberOfBars;

        // Integer division: with resolution below 96 this is 0, and nextTick's modulo by
        // clockNumberOfTicks then throws ArithmeticException. setResolution only accepts multiples
        // of 96, but the constructor takes any value. Example: resolution 480 gives 5 ticks per
        // clock.
        clockNumberOfTicks = resolution / 96;

        initVars();

        if (arpeggiatorPlayingNotes == null)
            arpeggiatorPlayingNotes = new ArrayList<>();

        clearArpeggiatorPlayingNotes();

        startType = START_TYPE_START;
        sendStartExpandedEvent = false;
        startExpandedEventSent = false;
        sendContinueExpandedEvent = false;
        continueExpandedEventSent = false;
    }

    private void initVars() {
        // -1 so that the first increment yields index 0.
        tickIndex = -1;
        clockIndex = -1;

        startTempoClockIndex = -1;
        startTempoQuantizedClockIndex = -1;

        sequenceBeatIndex = 0;
        sequenceDivisionIndex = 0;
        barBeatIndex = 0;
        barDivisionIndex = 0;

        sequenceTickIndex = -1;
        sequenceClockEventsIndex = -1;
        sequenceQuantizedClockEventsIndex = -1;
        barTickIndex = -1;
        barClockEventsIndex = -1;
        beatClockEventsIndex = -1;
        divisionTickIndex = -1;
        divisionClockEventsIndex = -1;

        startExpandedEventSent = false;

        endOfSequenceReached = false;
        CanChangeSequence = false;

        calculateSettingsVars();
    }

    /**
     * Reset, set start tempo if enabled and start the clock
     *
     * @param startWithStartTempo true, start the sequence with a start tempo. False, start without a start tempo
     */
    public void start(boolean startWithStartTempo) {
        // startType is set before initVars so the start event logic sees START for the first
        // clock.
        startType = START_TYPE_START;
        initVars();
        setStartTempo(startWithStartTempo);
    }

    /**
     * Continue the clock without any reset or start tempo
     */
    public void continuePlaying() {
        // Indexes are kept. The continue event is raised on the next clock unless a start event
        // was already sent.
        startType = START_TYPE_CONTINUE;
    }

    /**
     * Stop the clock: clears the expanded event flags and the start tempo state
     */
    public void stop() {
        sendStartExpandedEvent = false;
        startExpandedEventSent = false;
        sendContinueExpandedEvent = false;
        continueExpandedEventSent = false;

        // Tick indexes are not reset here; only start() resets them.
        startTempo = false;
        startTempoBeatCpt = 0;
        startTempoClockIndex = -1;
        startTempoQuantizedClockIndex = -1;
    }

    /**
     * For timer a midi clock events, increment tick index and refresh all related variables
     */
    void nextTick() {
        nextTickIndexRefreshVars();

        // A clock event fires only on ticks that are exact multiples of clockNumberOfTicks.
        // tickIndex starts at -1, so the first nextTick makes it 0 and fires clock 0 at once.
        if (tickIndex % clockNumberOfTicks == 0)
            refreshClockIndex();
    }

    /**
     * Call this method to change settings of the sequence
     * If the sequence is on its last clock, the sequence indexes will be reset.
     *
     * @param resolution               ticks per beat
     * @param timeSignatureNumerator   numerator of the time signature
     * @param timeSignatureDenominator denominator of the time signature
     * @param numberOfBars             number of bars in the sequence
     */
    @Deprecated
    public void setCurrentInfo(int resolution, int timeSignatureNumerator, int timeSignatureDenominator, int numberOfBars) {
        // The reset happens only when the call lands on the last clock of the sequence. Otherwise
        // the indexes keep running against the new lengths.
        boolean sequenceChanged = sequenceClockEventsIndex == (sequenceNumberOfClock - 1);
        if (sequenceChanged) {
            sequenceTickIndex = -1;
            sequenceClockEventsIndex = -1;
            sequenceQuantizedClockEventsIndex = -1;
            barClockEventsIndex = -1;

            sequenceBeatIndex = 0;
            sequenceDivisionIndex = 0;
            barBeatIndex = 0;
            barDivisionIndex = 0;

            barTickIndex = -1;
        }

        this.resolution = resolution;
        this.timeSignatureNumerator = timeSignatureNumerator;
        this.timeSignatureDenominator = timeSignatureDenominator;
        this.sequenceNumberOfBars = numberOfBars;

        calculateSettingsVars();
    }

    /**
     * Call this method to calculate all length parameters according to current resolution, time signature and number of bars
     * Sequence length will be defined on that parameters
     * The call of this will not stop the playhead, calculation will change on the fly.
     */
    public void calculateSettingsVars() {
        barNumberOfBeats = timeSignatureNumerator;
        barNumberOfDivisions = division * timeSignatureNumerator / timeSignatureDenominator;

        // Float arithmetic avoids losing the fraction before the multiply. Example: resolution 96
        // in 6/8 gives 96*6/8 = 72 ticks per bar.
        barNumberOfTicks = (int) ((float) resolution * timeSignatureNumerator / timeSignatureDenominator);
        barNumberOfClocks = (int) (timeSignatureNumerator * 96.0F / timeSignatureDenominator);

        sequenceNumberOfBeats = barNumberOfBeats * sequenceNumberOfBars;
        sequenceNumberOfDivision = barNumberOfDivisions * sequenceNumberOfBars;
        sequenceNumberOfTick = barNumberOfTicks * sequenceNumberOfBars;
        sequenceNumberOfClock = barNumberOfClocks * sequenceNumberOfBars;

        beatNumberOfTicks = (int) ((float) (resolution) / timeSignatureDenominator);
        beatNumberOfClocks = (int) ((float) (96) / timeSignatureDenominator);

        // The count-in always lasts one bar of the current signature. This overrides the 4 set in
        // the constructor.
        startTempoNbBeats = timeSignatureNumerator;
        startTempoNumberOfClocks = barNumberOfClocks;

        // Zero division throws ArithmeticException in the integer bar divisions computed above.
        divisionNumberOfTicks = (int) ((float) (resolution) / division);
        divisionNumberOfClocks = (int) ((float) (96) / division);

        // Recomputed so a resolution change takes effect on the next nextTick.
        clockNumberOfTicks = resolution / 96;

        // Fired on every recalculation, including initVars, so setters notify twice: once here and
        // once through their own callback.
        if (changeListener != null)
            changeListener.onLengthChanged(timeSignatureNumerator, timeSignatureDenominator, resolution, sequenceNumberOfBars);
    }

    /**
     * Go to the next tick on the timeline
     */
    private void nextTickIndexRefreshVars() {
        tickIndex++;
        tickIndexChangedRefreshVars();
    }

    /**
     * When tick index has changed, check if sequence length or bar length or other length has reached
     * This will be useful to activate some special functions like reset or change sequence or looping action
     */
    private void tickIndexChangedRefreshVars() {
        // Wraps at the sequence length, so after the last tick the next one is 0 again. It starts
        // from -1 so the first tick after start() lands on 0. A zero sequenceNumberOfTick (zero
        // bars) throws here.
        sequenceTickIndex = (sequenceTickIndex + 1) % sequenceNumberOfTick;

        barTickIndex = sequenceTickIndex % barNumberOfTicks;

        // divisionNumberOfTicks is resolution / division truncated. Example: resolution 96,
        // division 16 gives 6 ticks per division. Divisions that do not fit the resolution drift
        // from the bar grid.
        divisionTickIndex = sequenceTickIndex % divisionNumberOfTicks;
        if (divisionTickIndex == 0) {
            sequenceDivisionIndex = sequenceTickIndex / divisionNumberOfTicks;
            barDivisionIndex = barTickIndex / divisionNumberOfTicks;
        }

        // The order of these three checks sets a one-tick window. endOfSequenceReached is set on
        // the last tick. On the following tick 0 CanChangeSequence becomes true. On the next
        // nonzero tick it is cleared again.
        if (endOfSequenceReached && sequenceTickIndex == 0) {
            endOfSequenceReached = false;
            CanChangeSequence = true;
        }

        if (CanChangeSequence && sequenceTickIndex != 0) {
            CanChangeSequence = false;
        }

        if (sequenceTickIndex == sequenceNumberOfTick - 1) {
            endOfSequenceReached = true;
        }
    }

    private void refreshClockIndex() {
        clockIndex = tickIndex / clockNumberOfTicks;
        clockIndexChangedRefreshVars();

        if (!startTempo) {
            if (startType == START_TYPE_START) {
                // Two-step handshake per clock. The first clock after the start tempo raises
                // sendStartExpandedEvent. The next clock lowers it and marks it sent, so the flag
                // is true for exactly one clock.
                if (!sendStartExpandedEvent) {
                    if (!startExpandedEventSent) {
                        sendStartExpandedEvent = true;
                    }
                } else {
                    sendStartExpandedEvent = false;
                    startExpandedEventSent = true;
                }
            } else if (startType == START_TYPE_CONTINUE) {
                if (!sendContinueExpandedEvent) {
                    // A continue event is skipped if a start event was already sent since the last
                    // initVars or stop.
                    if (!startExpandedEventSent && !continueExpandedEventSent) {
                        sendContinueExpandedEvent = true;
                    }
                } else {
                    sendContinueExpandedEvent = false;
                    continueExpandedEventSent = true;
                }
            }
        }
    }

    /**
     * When the clock index has changed, refresh the clock, beat and bar indexes
     */
    private void clockIndexChangedRefreshVars() {
        if (startTempo) {
            startTempoClockIndex = (startTempoClockIndex + 1) % startTempoNumberOfClocks;
            // quantize caps against sequenceNumberOfClock while the start tempo only spans one
            // bar. The extra modulo folds a value rounded up to the bar end back to 0.
            startTempoQuantizedClockIndex = quantize(startTempoClockIndex, divisionNumberOfClocks, sequenceNumberOfClock);
            startTempoQuantizedClockIndex = startTempoQuantizedClockIndex % startTempoNumberOfClocks;
            this.barClockEventsIndex = startTempoClockIndex % barNumberOfClocks;
        } else {
            // Derived from the sequence tick, not from clockIndex, so it stays in step with the
            // wrapped sequence position. It also restarts from 0 after the start tempo resets
            // sequenceTickIndex.
            sequenceClockEventsIndex = (sequenceTickIndex / clockNumberOfTicks) % sequenceNumberOfClock;
            this.barClockEventsIndex = sequenceClockEventsIndex % barNumberOfClocks;
        }

        // Uses sequenceClockEventsIndex in both branches. During the start tempo that value is not
        // advanced, so it keeps its last value, -1 after start().
        sequenceQuantizedClockEventsIndex = quantize(sequenceClockEventsIndex, divisionNumberOfClocks, sequenceNumberOfClock);

        beatClockEventsIndex = barClockEventsIndex % beatNumberOfClocks;

        divisionClockEventsIndex = barClockEventsIndex % divisionNumberOfClocks;

        // Beat boundaries are detected on clock indexes only. When the denominator does not divide
        // 96, beatNumberOfClocks is truncated and beats drift within the bar.
        if (beatClockEventsIndex == 0) {
            // This must run before the startTempo branch below. On the first beat after
            // startTempoNbBeats counted beats, the count-in ends and the sequence indexes are
            // forced to 0, so playback begins on that same clock.
            if (startTempoBeatCpt >= startTempoNbBeats && startTempo) {
                startTempo = false;
                startTempoClockIndex = -1;
                startTempoQuantizedClockIndex = -1;

                sequenceTickIndex = 0;
                sequenceClockEventsIndex = 0;
                sequenceQuantizedClockEventsIndex = 0;
                barClockEventsIndex = 0;
                barTickIndex = 0;
            }

            if (startTempo) {
                startTempoBeatCpt++;

                // Uses float division so denominators that do not divide 96 still map clocks to
                // beats. Example: 4/4 gives 24 clocks per beat, so clock 50 is beat 2.
                barBeatIndex = (int) (startTempoClockIndex / (96.0F / timeSignatureDenominator));
                barBeatIndex = barBeatIndex % timeSignatureNumerator;
            } else {
                // Integer bar length in clocks. Example: 3/4 gives 3*96/4 = 72 clocks per bar, so
                // clock 150 is bar 2.
                sequenceBarIndex = sequenceClockEventsIndex / (timeSignatureNumerator * 96 / timeSignatureDenominator);

                barBeatIndex = (int) (sequenceClockEventsIndex / (96.0F / timeSignatureDenominator));
                barBeatIndex = barBeatIndex % timeSignatureNumerator;

                sequenceBeatIndex = (int) (sequenceClockEventsIndex / (96.0F / timeSignatureDenominator));
                sequenceBeatIndex = sequenceBeatIndex % (timeSignatureNumerator * sequenceNumberOfBars);
            }

            // During the start tempo sequenceBeatIndex keeps its reset value 0, so this zeroes the
            // division clock index on every count-in beat.
            if (sequenceBeatIndex == 0) {
                divisionClockEventsIndex = 0;
            }
        }
    }

    public int getDivision() {
        return division;
    }

    /**
     * Change the number of divisions in a bar
     *
     * @param division number of division in a bar
     */
    public void setDivision(int division) {
        this.division = division;
        calculateSettingsVars();

        if (changeListener != null)
            changeListener.onDivisionChanged(division);
    }

    public int getDivisionTickIndex() {
        return divisionTickIndex;
    }

    public int getDivisionClockEventsIndex() {
        return divisionClockEventsIndex;
    }

    public int getDivisionNumberOfClocks() {
        return divisionNumberOfClocks;
    }

    public int getClockNumberOfTicks() {
        return clockNumberOfTicks;
    }

    /**
     * Add or update the playing note if already exists
     * For the arpeggiator only
     *
     * @param channel  the midi channel
     * @param note     the midi note
     * @param velocity the velocity of the midi note
     */
    public void addArpeggiatorPlayingNotes(int channel, int note, int velocity) {
        int index = -1;
        // The loop scans the whole list without breaking, so every matching duplicate has its
        // velocity updated.
        for (int i = 0; i < arpeggiatorPlayingNotes.size(); i++) {
            if (arpeggiatorPlayingNotes.get(i).Channel == channel
                    && arpeggiatorPlayingNotes.get(i).Note == note) {
                arpeggiatorPlayingNotes.get(i).Velocity = velocity;
                index = i;
            }
        }

        if (index < 0) {
            arpeggiatorPlayingNotes.add(new MyNote(channel, note, velocity));
            // The first held note resets the arpeggiator position and octave to -1.
            if (arpeggiatorPlayingNotes.size() == 1) {
                arpeggiatorCurrentNoteIndex = -1;
                arpeggiatorOctave = -1;
            }
        }
    }

    public void removeArpeggiatorPlayingNotes(int channel, int note) {
        int index = -1;
        // If duplicates exist, only the last matching entry is removed.
        for (int i = 0; i < arpeggiatorPlayingNotes.size(); i++) {
            if (arpeggiatorPlayingNotes.get(i).Channel == channel
                    && arpeggiatorPlayingNotes.get(i).Note == note) {
                index = i;
            }
        }

        if (index >= 0) {
            arpeggiatorPlayingNotes.remove(index);
            if (arpeggiatorPlayingNotes.size() == 0) {
                arpeggiatorCurrentNoteIndex = -1;
                arpeggiatorOctave = -1;
            }
        }
    }

    public void clearArpeggiatorPlayingNotes() {
        arpeggiatorPlayingNotes.clear();
        arpeggiatorCurrentNoteIndex = -1;
        arpeggiatorLastNote = -1;
        // Clearing sets the octave to 0, while add and remove set it to -1 when the list empties.
        arpeggiatorOctave = 0;
    }

    // Returns the live list, so callers see and can alter the held notes.
    public List<MyNote> getArpeggiatorPlayingNotes() {
        return arpeggiatorPlayingNotes;
    }

    public int getArpeggiatorCurrentNoteIndex() {
        return arpeggiatorCurrentNoteIndex;
    }

    public int getArpeggiatorLastNote() {
        return arpeggiatorLastNote;
    }

    public int getArpeggiatorOctave() {
        return arpeggiatorOctave;
    }

    /**
     * Return a quantized and capped value given by the parameters
     *
     * @param toQuantize    the value to quantize
     * @param quantizeSize  the size of the quantization in the same unit as toQuantize
     * @param maxToCap      unused, the value is capped on the sequence number of clocks
     * @return              the quantized value
     */
    int quantize(int toQuantize, int quantizeSize, int maxToCap) {
        // Negative input, such as the -1 "not started" value, is returned unchanged. The rounding
        // is round-half-up to a multiple of quantizeSize. Example: size 6, value 9 gives modulo 3,
        // so the result is 12. Rounding past the last sequence clock wraps to 0. A quantizeSize of
        // 0 throws.
        if (toQuantize >= 0) {
            int modulo = toQuantize % quantizeSize;
            if (modulo < quantizeSize / 2)
                toQuantize -= modulo;
            else {
                toQuantize += quantizeSize - modulo;
                if (toQuantize > sequenceNumberOfClock - 1)
                    toQuantize = 0;
            }
        }

        return toQuantize;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        // Only multiples of 96 are accepted, which keeps clockNumberOfTicks a whole, nonzero
        // count. Other values are silently ignored.
        if (resolution % 96 == 0) {
            this.resolution = resolution;
            calculateSettingsVars();
            if (changeListener != null)
                changeListener.OnResolutionChanged(this.resolution);
        }
    }

    /**
     * Total number of beats in the current length (time signature, number of bars length)
     */
    public int getSequenceNumberOfBeats() {
        return sequenceNumberOfBeats;
    }

    /**
     * Total number of Divisions (length defined by current division par bar) in the current length (time signature, number of bars length)
     */
    public int getSequenceNumberOfDivision() {
        return sequenceNumberOfDivision;
    }

    /**
     * Total number of 24ppq clock events in the current sequence
     */
    public int getSequenceNumberOfClock() {
        return sequenceNumberOfClock;
    }

    /**
     * Total number of ticks in the current sequence.
     * This depends on the current resolution, time signature, number of bars
     */
    public int getSequenceNumberOfTick() {
        return sequenceNumberOfTick;
    }

    public int getSequenceNumberOfBars() {
        return sequenceNumberOfBars;
    }

    public void setSequenceNumberOfBars(int sequenceNumberOfBars) {
        this.sequenceNumberOfBars = sequenceNumberOfBars;
        calculateSettingsVars();
        if (changeListener != null)
            changeListener.OnNumberOfBarsChanged(this.sequenceNumberOfBars);
    }

    public int getSequenceBarIndex() {
        return sequenceBarIndex;
    }

    public int getSequenceBeatIndex() {
        return sequenceBeatIndex;
    }

    public int getSequenceDivisionIndex() {
        return sequenceDivisionIndex;
    }

    public int getSequenceClockEventsIndex() {
        return sequenceClockEventsIndex;
    }

    public int getSequenceTickIndex() {
        return sequenceTickIndex;
    }

    public int getSequenceQuantizedClockEventsIndex() {
        return sequenceQuantizedClockEventsIndex;
    }

    public int getBarNumberOfBeats() {
        return barNumberOfBeats;
    }

    public int getBarNumberOfDivisions() {
        return barNumberOfDivisions;
    }

    public int getBarNumberOfClocks() {
        return barNumberOfClocks;
    }

    public int getBarBeatIndex() {
        return barBeatIndex;
    }

    public int getBarDivisionIndex() {
        return barDivisionIndex;
    }

    public int getBarClockEventsIndex() {
        return barClockEventsIndex;
    }

    public int getBeatNumberOfTicks() {
        return beatNumberOfTicks;
    }

    public int getBeatNumberOfClocks() {
        return beatNumberOfClocks;
    }

    public int getBeatClockEventsIndex() {
        return beatClockEventsIndex;
    }

    public boolean getStartTempo() {
        return startTempo;
    }

    // Restarts the beat count, so enabling it mid-play begins a full count-in.
    public void setStartTempo(boolean startTempo) {
        this.startTempo = startTempo;
        startTempoBeatCpt = 0;
    }

    public int getStartTempoBeatCpt() {
        return startTempoBeatCpt;
    }

    public int getStartTempoNbBeats() {
        return startTempoNbBeats;
    }

    public int getStartTempoClockIndex() {
        return startTempoClockIndex;
    }

    public int getStartTempoNumberOfClocks() {
        return startTempoNumberOfClocks;
    }

    public int getStartTempoQuantizedClockIndex() {
        return startTempoQuantizedClockIndex;
    }

    public int getTimeSignatureNumerator() {
        return timeSignatureNumerator;
    }

    /**
     * Change the time signature numerator value already setup
     * This will have no effect on the current tick or on the current bar count
     *
     * @param timeSignatureNumerator numerator of the time signature
     */
    public void setTimeSignatureNumerator(int timeSignatureNumerator) {
        this.timeSignatureNumerator = timeSignatureNumerator;
        calculateSettingsVars();
        if (changeListener != null)
            changeListener.OnNumeratorChanged(this.timeSignatureNumerator);
    }

    public int getTimeSignatureDenominator() {
        return timeSignatureDenominator;
    }

    /**
     * Change the time signature denominator value already setup
     * This will have no effect on the current tick or on the current bar count
     *
     * @param timeSignatureDenominator denominator of the time signature
     */
    public void setTimeSignatureDenominator(int timeSignatureDenominator) {
        this.timeSignatureDenominator = timeSignatureDenominator;
        calculateSettingsVars();
        if (changeListener != null)
            changeListener.OnDenominatorChanged(this.timeSignatureDenominator);
    }

    public int getTickIndex() {
        return tickIndex;
    }

    public int getClockIndex() {
        return clockIndex;
    }

    /**
     * True on the first tick of the sequence after its end has been reached
     */
    public boolean getCanChangeSequence() {
        return CanChangeSequence;
    }

    public boolean getSendStartExpandedEvent() {
        return sendStartExpandedEvent;
    }

    public boolean getStartExpandedEventSent() {
        return startExpandedEventSent;
    }

    public boolean getSendContinueExpandedEvent() {
        return sendContinueExpandedEvent;
    }

    public boolean getContinueExpandedEventSent() {
        return continueExpandedEventSent;
    }

    @Deprecated
    public int getArpeggiatorQuantize() {
        return getDivision();
    }

    @Deprecated
    public void setArpeggiatorQuantize(int quantize) {
        setDivision(quantize);
    }

    public interface ChangeListener {
        void OnNumeratorChanged(int value);
        void OnDenominatorChanged(int value);
        void OnResolutionChanged(int value);
        void OnNumberOfBarsChanged(int value);
        void onDivisionChanged(int value);
        void onLengthChanged(int numerator, int denominator, int resolution, int numberOfBars);
    }

    public void setOnChangeListener(ChangeListener listener) {
        changeListener = listener;
    }
}
