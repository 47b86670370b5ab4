/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A system exclusive message (0xF0 ... 0xF7).
 */
package com.leff.midi.event;

public class SystemExclusiveEvent extends MidiEvent {

    public SystemExclusiveEvent(long tick, long delta) {
        super(tick, delta);
    }
}
