/*
 * Replacement for com.leff.midi (android-midi-lib), which no package registry serves: only what
 * the app calls. A control change (status 0xB0).
 */
package com.leff.midi.event;

public class Controller extends ChannelEvent {

    private final int mControllerType;
    private final int mValue;

    public Controller(long tick, int channel, int controllerType, int value) {
        this(tick, 0, channel, controllerType, value);
    }

    public Controller(long tick, long delta, int channel, int controllerType, int value) {
        super(tick, delta, channel);
        mControllerType = controllerType;
        mValue = value;
    }

    public int getControllerType() {
        return mControllerType;
    }

    public int getValue() {
        return mValue;
    }
}
