package net.raltenix.fluidsynth;

/**
 * A SoundFont loaded in the synth: its FluidSynth id and its name, the path it was loaded from.
 */
public class SoundFont {
    public final int id;
    public final String name;

    /**
     * Package-private: instances come only from code in this package.
     */
    SoundFont(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
