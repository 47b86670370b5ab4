/*
 * Holds one UI flag, whether fill controls are shown, which starts as false.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectUiSettings implements Serializable {
    private boolean showFillControls = false;

    MidiProjectUiSettings() {
    }

    public boolean showFillControls() { return this.showFillControls; }
    public void showFillControls(boolean showFillControls) {
        this.showFillControls = showFillControls;
    }
}
