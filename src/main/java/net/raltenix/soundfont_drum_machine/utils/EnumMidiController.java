/*
 * MIDI control-change numbers that silence a channel's sounding notes or reset its controllers.
 */
package net.raltenix.soundfont_drum_machine.utils;

@SuppressWarnings("unused")
public class EnumMidiController {

    public static final int ALL_NOTES_OFF = 123;
    public static final int ALL_CONTROLLERS_OFF = 121;
}
