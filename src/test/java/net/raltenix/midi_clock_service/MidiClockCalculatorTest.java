/*
 * Exercises MidiClockCalculator's arithmetic in plain JUnit. It covers ticks advancing clocks,
 * beats and bars, the loop wrap with its one-tick window for changing sequence, the count-in bar,
 * and quantization. The last constructor argument 16 gives 96 / 16 = 6 clocks per division.
 */
package net.raltenix.midi_clock_service;

import static org.junit.Assert.*;

import org.junit.Test;

public class MidiClockCalculatorTest {

    /**
     * Each nextTick call is one tick, so n calls advance n ticks.
     */
    private static void ticks(MidiClockCalculator c, int n) {
        for (int i = 0; i < n; i++) c.nextTick();
    }

    @Test
    public void ticksAdvanceClocksBeatsAndBars() {
        // resolution 192 = 2 ticks per clock (96 clocks a whole note); 3/4, 2 bars = 144 clocks
        MidiClockCalculator c = new MidiClockCalculator(192, 3, 4, 2, 16);
        assertEquals(144, c.getSequenceNumberOfClock());
        ticks(c, 2 * 24 * 4 + 1); // start of clock 96: bar 1, beat 1 of the bar
        assertEquals(96, c.getSequenceClockEventsIndex());
        assertEquals(1, c.getSequenceBarIndex());
        assertEquals(1, c.getBarBeatIndex());
        // With 24 clocks a quarter note, clock 96 is sequence beat 4; a 3/4 bar is 72 clocks, so
        // 96 − 72 = 24 puts it at beat 1 of bar 1.
        assertEquals(4, c.getSequenceBeatIndex());
    }

    @Test
    public void sequenceLoopsAndAllowsAChangeOnItsFirstTick() {
        MidiClockCalculator c = new MidiClockCalculator(96, 4, 4, 1, 16);
        ticks(c, 96);
        // At resolution 96 a tick is one clock and the first tick lands on clock 0, so 96 ticks
        // end at clock 95.
        assertEquals(95, c.getSequenceClockEventsIndex());
        assertFalse(c.getCanChangeSequence());
        ticks(c, 1);
        assertEquals(0, c.getSequenceClockEventsIndex());
        // A change is allowed only on the tick that wraps to clock 0; the next tick closes it
        // again.
        assertTrue(c.getCanChangeSequence());
        ticks(c, 1);
        assertFalse(c.getCanChangeSequence());
    }

    @Test
    public void startTempoCountsOneBarBeforeTheSequence() {
        MidiClockCalculator c = new MidiClockCalculator(96, 4, 4, 2, 16);
        // With the count-in on, 96 ticks are still inside the one 4/4 bar, with 4 beats counted.
        // The 97th tick leaves it and starts the sequence at clock 0.
        c.start(true);
        ticks(c, 96);
        assertTrue(c.getStartTempo());
        assertEquals(4, c.getStartTempoBeatCpt());
        ticks(c, 1);
        assertFalse(c.getStartTempo());
        assertEquals(0, c.getSequenceClockEventsIndex());
    }

    @Test
    public void quantizeRoundsHalfUpToTheDivisionAndWrapsAtTheEnd() {
        MidiClockCalculator c = new MidiClockCalculator(96, 4, 4, 1, 16);
        assertEquals(6, c.getDivisionNumberOfClocks());
        // 8 is 2 past 6 and rounds down to 6; 9 is exactly half and rounds up to 12. 94 rounds to
        // 96, the sequence length, and wraps to 0, while −1 comes back unchanged.
        assertEquals(6, c.quantize(8, 6, 0));
        assertEquals(12, c.quantize(9, 6, 0));
        assertEquals(0, c.quantize(94, 6, 0));
        assertEquals(-1, c.quantize(-1, 6, 0));
    }
}
