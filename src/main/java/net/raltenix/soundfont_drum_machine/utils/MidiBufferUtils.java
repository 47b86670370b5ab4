/*
 * Builds raw MIDI messages as byte arrays. Channel messages use a status byte equal to the command
 * plus the channel, followed by one or two data bytes. Clock messages are a single status byte.
 * Each call returns a new array.
 */
package net.raltenix.soundfont_drum_machine.utils;

public class MidiBufferUtils {

    /**
     * Example: note 36 on channel 9 at velocity 100 gives 0x99, 36, 100. A plain byte cast keeps
     * only the low eight bits, so callers must pass a channel from 0 to 15 and data from 0 to 127.
     */
    public static byte[] getNoteOnBuffer(int note, int channel, int velocity) {

        int cmd = 0x90;
        byte chb  = (byte)(cmd + channel);

        byte clipped1 = (byte)note;
        byte clipped2 = (byte)velocity;

        byte[] buffer = new byte[3];
        buffer[0] = chb;
        buffer[1] = clipped1;
        buffer[2] = clipped2;

        return buffer;
    }

    /**
     * Note off sends three bytes, status 0x80 plus channel, the note, and a release velocity of 0.
     */
    public static byte[] getNoteOffBuffer(int note, int channel) {

        int cmd = 0x80;
        byte chb  = (byte)(cmd + channel);

        byte clipped1 = (byte)note;

        byte[] buffer = new byte[3];
        buffer[0] = chb;
        buffer[1] = clipped1;
        buffer[2] = 0;

        return buffer;
    }

    /**
     * Example: channel 0, controller 123, value 0 gives 0xB0, 123, 0, which is All Notes Off.
     */
    public static byte[] getControllerBuffer(int channel, int number, int value) {
        int cmd = 0xB0;
        byte chb  = (byte)(cmd + channel);

        byte number2 = (byte)number;
        byte value2 = (byte)value;

        byte[] buffer = new byte[3];
        buffer[0] = chb;
        buffer[1] = number2;
        buffer[2] = value2;

        return buffer;
    }

    /**
     * Program change carries a single data byte, so the array holds two bytes.
     */
    public static byte[] getProgramBuffer(int channel, int program) {
        int cmd = 0xC0;
        byte chb  = (byte)(cmd + channel);

        byte clipped = (byte)program;

        byte[] buffer = new byte[2];
        buffer[0] = chb;
        buffer[1] = clipped;

        return buffer;
    }

    /**
     * Timing clock tick. Real-time messages carry no channel, so they need no channel argument.
     */
    public static byte[] getExpandedClockClock() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte)(0xF8);
        return buffer;
    }

    /**
     * Start message, which sets playback to the beginning.
     */
    public static byte[] getExpandedClockStart() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte)(0xFA);
        return buffer;
    }

    /**
     * Continue message, which resumes from the stopped position.
     */
    public static byte[] getExpandedClockContinue() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte)(0xFB);
        return buffer;
    }

    /**
     * Stop message, which halts playback.
     */
    public static byte[] getExpandedClockStop() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte)(0xFC);
        return buffer;
    }

}
