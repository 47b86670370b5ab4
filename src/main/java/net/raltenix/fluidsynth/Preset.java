package net.raltenix.fluidsynth;

/**
 * A preset of a loaded SoundFont: the SoundFont id, bank and program numbers and its name.
 */
public class Preset {
    public final int soundfontId;
    public final int banknum;
    public final int num;
    public final String name;

    /**
     * Package-private: only code in this package creates presets.
     */
    Preset(int soundfontId, int banknum, int num, String name) {
        this.soundfontId = soundfontId;
        this.banknum = banknum;
        this.num = num;
        this.name = name;
    }
}
