/*
 * Turns a stream of clock pulses into musical positions in a looping sequence of bars. Each
 * nextClock call advances a clock index and derives bar, beat and division-step indices from it.
 * calculateSettingsVars turns the settings (clocks per whole note, time signature, bar count,
 * division) into clock counts; it runs from initVars and every setter, and each setter then
 * notifies a ChangeListener. An optional count-in bar runs on its own counter before the sequence
 * starts at clock 0. One-clock flags mark the start or continue point and the sequence wrap. The
 * class also keeps the list of held notes for an arpeggiator.
 */
package net.raltenix.midiclock;

import java.util.ArrayList;
import java.util.List;

public class MidiClockCalculator {
    /**
     * Held note; the fields are package-visible so addArpeggiatorPlayingNotes can update Velocity
     * in place.
     */
    public class MyNote {
        int Channel;
        int Note;
        int Velocity;
        MyNote(int _Channel, int _Note, int _Velocity){
            Channel = _Channel;
            Note = _Note;
            Velocity = _Velocity;
        }
        public int getChannel() { return Channel; }
        public int getNote() { return Note; }
        public int getVelocity() { return  Velocity; }
    }

    private int resolution;
    private int timeSignatureNumerator;
    private int timeSignatureDenominator;
    private int sequenceNumberOfBars;
    private int division;
    /**
     * Counts every clock since start, count-in included; it starts at -1 so the first clock is 0.
     */
    public int ClockIndex;
    public int StartTempoClockIndex;
    public int StartTempoQuantizedClockIndex;
    public int SequenceBeatIndex;
    public int SequenceBarIndex;
    public int SequenceQuantizeIndex;
    public int BarBeatIndex;
    public int BarQuantizeIndex;
    /**
     * Position in the sequence, 0 to sequenceNumberOfClocks - 1, wrapping; it stays -1 during a
     * count-in that follows a fresh start.
     */
    public int SequenceClockEventsIndex;
    public int SequenceQuantizedClockEventsIndex;
    public int BarClockEventsIndex;
    public int BeatClockEventsIndex;
    public int QuantizeClockEventsIndex;

    /**
     * Clocks per division step, resolution / division: 96 / 16 = 6 by default.
     */
    private int QuantizeNumberOfClocks;

    public int sequenceNumberOfClocks;

    public boolean StartTempo;
    public int StartTempoNumberOfClocks;
    public int StartTempoNbBeats;
    public int StartTempoBeatCpt;

    public int BarNumberOfClocks;
    public int BarNumberOfBeats;
    public int BarNumberOfQuantizes;

    public int BeatNumberOfClocks;

    public int sequenceNumberOfBeats;
    public int sequenceNumberOfQuantizes;

    /**
     * EndOfSequenceReached is set on the last clock of the sequence; CanChangeSequence is then
     * true only for the following clock at index 0.
     */
    private boolean EndOfSequenceReached;
    private boolean CanChangeSequence;

    public List<MyNote> ArpeggiatorPlayingNotes;

    public int ArpeggiatorLastNote;
    public int ArpeggiatorCurrentNoteIndex;
    public int ArpeggiatorOctave;

    private static final int START_TYPE_START = 0;
    private static final int START_TYPE_CONTINUE = 1;
    public int mStartType;

    //start
    private boolean SendStartExpandedEvent;
    /**
     * SendStartExpandedEvent is true for one clock at the start point; StartExpandedEventSent then
     * stays true so the event is not raised again before stop.
     */
    public boolean StartExpandedEventSent;
    //continue
    private boolean SendContinueExpandedEvent;
    public boolean ContinueExpandedEventSent;
    private ChangeListener changeListener;

    /**
     * The list is created before clearArpeggiatorPlayingNotes, which needs it non-null; the
     * derived counts set here are recomputed by initVars.
     */
    public MidiClockCalculator( int _resolution, int _timeSignatureNumerator, int _timeSignatureDenominator, int _sequenceNumberOfBars,int _division ){

        this.resolution = _resolution;
        this.timeSignatureNumerator = _timeSignatureNumerator;
        this.timeSignatureDenominator = _timeSignatureDenominator;
        this.sequenceNumberOfBars = _sequenceNumberOfBars;
        this.division = _division;
        StartTempo = false;

        //start tempo one bar
        StartTempoNbBeats = 4;
        StartTempoBeatCpt=0;

        BarNumberOfBeats = this.timeSignatureNumerator;
        BarNumberOfQuantizes = this.timeSignatureNumerator * this.division / this.timeSignatureDenominator;

        sequenceNumberOfBeats = BarNumberOfBeats * this.sequenceNumberOfBars;
        sequenceNumberOfQuantizes = BarNumberOfQuantizes * this.sequenceNumberOfBars;

        initVars();

        if(ArpeggiatorPlayingNotes == null) {
            ArpeggiatorPlayingNotes = new ArrayList<>();
        }
        clearArpeggiatorPlayingNotes();

        mStartType = START_TYPE_START;

        //start
        SendStartExpandedEvent = false;
        StartExpandedEventSent = false;

        //continue
        SendContinueExpandedEvent = false;
        ContinueExpandedEventSent = false;
    }

    public interface ChangeListener {
        public void OnResolutionChanged(int _resolution);
        public void OnNumeratorChanged(int _numerator);
        public void OnDenominatorChanged(int _denominator);
        public void OnNumberOfBarsChanged(int _numberOfBars);
        public void OnDivisionChanged(int _division);
    }

    /**
     * Returns positions to their pre-start values (-1 for clock indices, so the next clock lands
     * on 0) and leaves the continue flags untouched.
     */
    private void initVars() {
        ClockIndex = -1;
        StartTempoClockIndex = -1;
        StartTempoQuantizedClockIndex = -1;
        SequenceBeatIndex = 0;
        SequenceQuantizeIndex = 0;
        BarBeatIndex = 0;
        BarQuantizeIndex = 0;
        SequenceClockEventsIndex = -1;
        SequenceQuantizedClockEventsIndex = -1;
        BarClockEventsIndex = -1;
        BeatClockEventsIndex = -1;
        QuantizeClockEventsIndex = -1;

        StartExpandedEventSent = false;

        EndOfSequenceReached = false;
        CanChangeSequence = false;

        calculateSettingsVars();
    }

    /**
     * initVars resets positions first, then setStartTempo enables the count-in and zeroes its beat
     * counter.
     */
    public void start(boolean _startTempo) {
        mStartType = START_TYPE_START;
        initVars();
        setStartTempo( _startTempo );
    }

    public void continuePlaying() {
        mStartType = START_TYPE_CONTINUE;
    }

    /**
     * Clears the event flags and any count-in but keeps positions, which continuePlaying relies
     * on.
     */
    public void stop() {
       SendStartExpandedEvent = StartExpandedEventSent = false;

       SendContinueExpandedEvent = ContinueExpandedEventSent = false;

       StartTempo = false;
       StartTempoBeatCpt = 0;
       StartTempoClockIndex = -1;
       StartTempoQuantizedClockIndex = -1;
    }

    /**
     * Call once per clock, then read the getters. Outside a count-in, the first call after start
     * sets SendStartExpandedEvent, and the second clears it and marks it sent. Continue works the
     * same way, but only if neither event was sent since the last stop.
     */
    public void nextClock() {
        nextClockRefreshVars();

        if(StartTempo == false){
            if(mStartType == START_TYPE_START){
                if (SendStartExpandedEvent == false) {
                    if(StartExpandedEventSent == false){
                        SendStartExpandedEvent = true;
                    }
                } else {
                    SendStartExpandedEvent = false;
                    StartExpandedEventSent = true;
                }
            } else if (mStartType == START_TYPE_CONTINUE) {
                if(SendContinueExpandedEvent == false) {
                    if (StartExpandedEventSent == false && ContinueExpandedEventSent == false) {
                        SendContinueExpandedEvent = true;
                    }
                } else {
                    SendContinueExpandedEvent = false;
                    ContinueExpandedEventSent = true;
                }
            }
        }
    }


    @Deprecated
    public void setCurrentInfo(int _resolution, int _timeSignatureNumerator, int _timeSignatureDenominator, int _sequenceNumberOfBars) {

        // When the last sequence clock has just played, positions are reset so the new settings
        // take effect from the next pass.
        if (SequenceClockEventsIndex == sequenceNumberOfClocks - 1) {
            SequenceClockEventsIndex = -1;
            SequenceQuantizedClockEventsIndex = -1;
            BarClockEventsIndex = -1;

            SequenceBeatIndex = 0;
            SequenceQuantizeIndex = 0;
            BarBeatIndex = 0;
            BarQuantizeIndex = 0;
        }

        this.resolution = _resolution;
        this.timeSignatureNumerator = _timeSignatureNumerator;
        this.timeSignatureDenominator = _timeSignatureDenominator;
        this.sequenceNumberOfBars = _sequenceNumberOfBars;

        calculateSettingsVars();
    }

    /**
     * The defaults give 96 clocks, 4 beats and 16 steps per bar, 24 clocks per beat, 384 clocks
     * per sequence and 6 clocks per step. In 6/8 a bar is 96 * 6 / 8 = 72 clocks, with 12 per
     * beat. Results truncate toward zero, and a zero denominator throws in the integer division.
     */
    public void calculateSettingsVars() {
        //Bar
        BarNumberOfBeats = timeSignatureNumerator;
        BarNumberOfQuantizes = timeSignatureNumerator * division / timeSignatureDenominator;
        BarNumberOfClocks = (int)(resolution * (float)timeSignatureNumerator / timeSignatureDenominator);

        //Sequence
        sequenceNumberOfBeats = BarNumberOfBeats * sequenceNumberOfBars;
        sequenceNumberOfQuantizes = BarNumberOfQuantizes * sequenceNumberOfBars;
        sequenceNumberOfClocks = BarNumberOfClocks * sequenceNumberOfBars;

        //Beat
        BeatNumberOfClocks = (int)(resolution / (float)timeSignatureDenominator);

        StartTempoNbBeats = (int)(timeSignatureNumerator);
        StartTempoNumberOfClocks = BarNumberOfClocks;

        //Arpeggiateur
        QuantizeNumberOfClocks = (int)(resolution / (float)division);
    }


    private void nextClockRefreshVars()
    {
        //Increment global clock
        ClockIndex += 1;

        //With tempo sync, start index clock to 0
        if(StartTempo) {
            // The count-in has its own counter, which runs over one bar.
            StartTempoClockIndex = (StartTempoClockIndex + 1) % StartTempoNumberOfClocks;
            StartTempoQuantizedClockIndex = quantize(StartTempoClockIndex, QuantizeNumberOfClocks, sequenceNumberOfClocks) % StartTempoNumberOfClocks;
            BarClockEventsIndex = StartTempoClockIndex % BarNumberOfClocks;
        }
        else {
            SequenceClockEventsIndex = (SequenceClockEventsIndex + 1) % sequenceNumberOfClocks;
            BarClockEventsIndex = SequenceClockEventsIndex % BarNumberOfClocks;
        }

        //Quantize index
        SequenceQuantizedClockEventsIndex = quantize(SequenceClockEventsIndex, QuantizeNumberOfClocks, sequenceNumberOfClocks);

        //Set Beat / Quantize clock index
        BeatClockEventsIndex = BarClockEventsIndex % BeatNumberOfClocks;
        // Beat and step boundaries are where these remainders are 0; for example, bar clock 30
        // gives a beat remainder of 6 and a step remainder of 0.
        QuantizeClockEventsIndex = BarClockEventsIndex % QuantizeNumberOfClocks;

		//To bar / arpeg / player / toplayer
        if (BeatClockEventsIndex == 0) {
            //End bar of tempo, sync and reset everything
            if (StartTempoBeatCpt >= StartTempoNbBeats && StartTempo){
                // In 4/4, count-in beats at clocks 0, 24, 48 and 72 raise StartTempoBeatCpt to 4.
                // When the counter wraps to 0, this block ends the count-in and sets the sequence
                // to clock 0, so the first sequence clock is the 97th clock.
                StartTempo = false;
                StartTempoClockIndex = -1;
                StartTempoQuantizedClockIndex = -1;
                SequenceClockEventsIndex = 0;
                SequenceQuantizedClockEventsIndex = 0;
                BarClockEventsIndex = 0;
            }

            //Beat counter when tempo sync
            if (StartTempo){
                StartTempoBeatCpt ++;
                BarBeatIndex = (int)(StartTempoClockIndex / ((float)resolution / timeSignatureDenominator)) ;
                BarBeatIndex = BarBeatIndex % timeSignatureNumerator;
            }
            //without tempo synch, use normal sequence index clock
            else {

                // At sequence clock 216 with the defaults: bar 216 / 96 = 2, beat in bar 216 / 24
                // = 9 % 4 = 1, and beat in sequence 9 % 16 = 9.
                SequenceBarIndex = SequenceClockEventsIndex / (resolution * timeSignatureNumerator/ timeSignatureDenominator);
                BarBeatIndex = (int)(SequenceClockEventsIndex / ((float)resolution / timeSignatureDenominator)) ;
                BarBeatIndex = BarBeatIndex % timeSignatureNumerator;
                SequenceBeatIndex = (int)(SequenceClockEventsIndex / ((float)resolution / timeSignatureDenominator)) ;
                SequenceBeatIndex = SequenceBeatIndex % (timeSignatureNumerator * sequenceNumberOfBars);
            }
            // Forces the step indices below to update on the sequence's first beat.
            if (SequenceBeatIndex == 0)
                QuantizeClockEventsIndex = 0;

        }

        if( QuantizeClockEventsIndex == 0 ) {
            // For example, sequence clock 12 with 6 clocks per step gives step 2.
            SequenceQuantizeIndex = (int)(SequenceClockEventsIndex/ ((float)resolution/division));
            BarQuantizeIndex = (int)(BarClockEventsIndex / ((float)resolution / division));
        }

        //For tempo sync, wait the quantize end of play
        if( EndOfSequenceReached && SequenceClockEventsIndex == 0 ) {
            // This check order keeps CanChangeSequence true for exactly one clock: it is set at
            // the wrap to 0 and cleared by the next block on the following clock.
            EndOfSequenceReached = false;
            CanChangeSequence = true;
        }

        //To prevent multi change during play
        if( CanChangeSequence && SequenceClockEventsIndex != 0)  {
            CanChangeSequence = false;
        }

        //End of sequence
        if( SequenceClockEventsIndex == sequenceNumberOfClocks - 1) {
            EndOfSequenceReached = true;
        }
    }


    public int getDivision(){ return division; }

    public void setDivision( int _division){
        division = _division;
        calculateSettingsVars();
        if (changeListener != null)
            changeListener.OnDivisionChanged(division);
    }

    public int getQuantizeNumberOfClocks(){ return QuantizeNumberOfClocks; }


    /**
     * Matching is by channel and note, so a repeat press only updates velocity. When the list goes
     * from empty to one note, the arpeggiator index and octave restart at -1.
     */
    public void addArpeggiatorPlayingNotes(int _Channel, int _Note, int _Velocity){

        int existingNoteIndex = -1;
        for (int j = 0; j < ArpeggiatorPlayingNotes.size(); j++) {
            if (ArpeggiatorPlayingNotes.get(j).Channel == _Channel && ArpeggiatorPlayingNotes.get(j).Note == _Note) {
                ArpeggiatorPlayingNotes.get(j).Velocity = _Velocity;    // if already playing, update velocity
                existingNoteIndex = j;
            }
        }

        if (existingNoteIndex < 0) {  // if no existing same note, add
            ArpeggiatorPlayingNotes.add(new MyNote(_Channel, _Note, _Velocity));
            if (ArpeggiatorPlayingNotes.size() == 1)  // if first note pressed, reset index
            {
                ArpeggiatorCurrentNoteIndex = -1;
                ArpeggiatorOctave = -1;
            }
        }

    }

    /**
     * Removes the last matching entry; emptying the list resets index and octave to -1.
     */
    public void removeArpeggiatorPlayingNotes(int _Channel, int _Note){

        int existingNoteIndex = -1;
        for (int j = 0; j < ArpeggiatorPlayingNotes.size(); j++) {
            if (ArpeggiatorPlayingNotes.get(j).Channel == _Channel && ArpeggiatorPlayingNotes.get(j).Note == _Note) {
                existingNoteIndex = j;
            }
        }

        if (existingNoteIndex >= 0) {
            ArpeggiatorPlayingNotes.remove(existingNoteIndex);
            if (ArpeggiatorPlayingNotes.size() == 0)  // if no notes left, reset index
            {
                ArpeggiatorCurrentNoteIndex = -1;
                ArpeggiatorOctave = -1;
            }
        }
    }

    public void clearArpeggiatorPlayingNotes(){
        ArpeggiatorPlayingNotes.clear();            // clear played notes buffer
        ArpeggiatorCurrentNoteIndex = -1;
        ArpeggiatorLastNote = -1;
        ArpeggiatorOctave = 0;
    }


    /**
     * Rounds a clock index to the nearest multiple of _quantizeTicks, with halfway values rounding
     * up: with 6 ticks, 8 becomes 6 and 9 becomes 12. A result past sequenceNumberOfClocks - 1
     * wraps to 0 (382 rounds to 384, then 0). Negative values, such as the -1 before start, are
     * returned unchanged.
     */
    int quantize(int _value, int _quantizeTicks, int _sequenceTP ) {

        if (_value >= 0)
        {
            int mod = _value % _quantizeTicks;

            if (mod < (_quantizeTicks / 2) ) {
                _value = (_value - mod);
            }
            else {  // round up, wrap to 0 past the end of the sequence
                _value = (_value + _quantizeTicks - mod);
                if (_value > sequenceNumberOfClocks - 1)
                    _value = 0;
            }
        }
        return _value;
    }


    public int getResolution() {
        return resolution;
    }

    @Deprecated
    public void setResolution(int _resolution) {
        resolution = _resolution;
        calculateSettingsVars();
        if (changeListener != null)
            changeListener.OnResolutionChanged(resolution);
    }

    public int getSequenceNumberOfBars() {
        return sequenceNumberOfBars;
    }

    /**
     * Like the other setters, this recomputes the derived counts before notifying, so listeners
     * that read back see consistent values; positions are not reset.
     */
    public void setSequenceNumberOfBars(int _sequenceNumberOfBars) {
        sequenceNumberOfBars = _sequenceNumberOfBars;
        calculateSettingsVars();
        if (changeListener != null)
            changeListener.OnNumberOfBarsChanged(sequenceNumberOfBars);
    }

    public int getTimeSignatureNumerator() {
        return timeSignatureNumerator;
    }

    public void setTimeSignatureNumerator( int _timeSignatureNumerator) {
        timeSignatureNumerator = _timeSignatureNumerator;
        calculateSettingsVars();
        if (changeListener != null)
            changeListener.OnNumeratorChanged(timeSignatureNumerator);
    }

    public int getTimeSignatureDenominator() {
        return timeSignatureDenominator;
    }

    public void setTimeSignatureDenominator( int _timeSignatureDenominator) {
        timeSignatureDenominator = _timeSignatureDenominator;
        calculateSettingsVars();
        if (changeListener != null)
            changeListener.OnDenominatorChanged(timeSignatureDenominator);
    }


    /**
     * Zeroing the beat counter makes a count-in always run its full bar.
     */
    public void setStartTempo(boolean _tempo) {
        StartTempo = _tempo;
        StartTempoBeatCpt = 0;
    }

    public int getSequenceBarIndex() {
        return SequenceBarIndex;
    }

    public boolean getSendStartExpandedEvent() {
        return  SendStartExpandedEvent;
    }

    public boolean getSendContinueExpandedEvent() {
        return SendContinueExpandedEvent;
    }

    /**
     * True only on the sequence clock 0 that follows a completed pass.
     */
    public boolean getCanChangeSequence(){
        return CanChangeSequence;
    }

	/**
	 * Division also serves as the arpeggiator step size; these two delegate to it.
	 */
	@Deprecated
    public int getArpeggiatorQuantize(){
        return getDivision();
    }
	@Deprecated
    public void setArpeggiatorQuantize( int _arpeggiatorQuantize ) {
        setDivision(_arpeggiatorQuantize);
    }

    public void setOnChangeListener(ChangeListener onChangeListener) { this.changeListener = onChangeListener; }
}
