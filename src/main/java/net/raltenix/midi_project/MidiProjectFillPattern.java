/*
 * Wraps a pattern for use as a fill, with an enable flag and a start tick that begin as false and
 * 0.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectFillPattern implements Serializable {
    private MidiProjectPattern pattern;
    private boolean enable;
    private int startTick;

    public MidiProjectFillPattern(MidiProjectPattern pattern){
        this.enable = false;
        this.startTick = 0;
        this.pattern = pattern;
    }

    public MidiProjectPattern getPattern(){
        return this.pattern;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getStartTick(){
        return startTick;
    }

    public void setStartTick(int startTick) {
        this.startTick = startTick;
    }

    /**
     * Sets the start to the beginning of the last bar, using integer division: a pattern with 384
     * ticks over 4 bars gives 384 - 96 = 288. A bar count of zero makes the division throw
     * ArithmeticException.
     */
    private void autoSetStartInTicks() {
        this.setStartTick(this.pattern.getTicks().size()
                - this.pattern.getTicks().size() / this.pattern.getNumberOfBars());
    }
}
