package net.raltenix.midiconnector.miditools;

import android.media.midi.MidiDeviceInfo;

/**
 * One port of a MIDI device: the device, the port type (MidiDeviceInfo.PortInfo.TYPE_INPUT or
 * TYPE_OUTPUT) and the port index. Two wrappers are equal when they name the same port.
 */
public class MidiPortWrapper {
    private final MidiDeviceInfo mInfo;
    private final int mType;
    private final int mPortIndex;

    public MidiPortWrapper(MidiDeviceInfo info, int type, int portIndex) {
        mInfo = info;
        mType = type;
        mPortIndex = portIndex;
    }

    public MidiDeviceInfo getDeviceInfo() {
        return mInfo;
    }

    public int getType() {
        return mType;
    }

    public int getPortIndex() {
        return mPortIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MidiPortWrapper)) {
            return false;
        }
        MidiPortWrapper that = (MidiPortWrapper) other;
        // The two int fields are checked first, and the device is compared only when type and
        // index already match.
        return mType == that.mType && mPortIndex == that.mPortIndex && mInfo.equals(that.mInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal wrappers always get equal
        // hashes.
        return (mInfo.hashCode() * 31 + mType) * 31 + mPortIndex;
    }
}
