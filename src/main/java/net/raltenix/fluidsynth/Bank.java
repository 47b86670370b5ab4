package net.raltenix.fluidsynth;

/**
 * A bank of a loaded SoundFont.
 */
public class Bank {
    /**
     * Paired with soundfontId, so equal numbers from different SoundFonts stay distinct.
     */
    public final int banknum;
    public final int soundfontId;

    public Bank(int banknum, int soundfontId) {
        this.banknum = banknum;
        this.soundfontId = soundfontId;
    }
}
