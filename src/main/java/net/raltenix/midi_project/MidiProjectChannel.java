/*
 * Holds the serializable settings of one MIDI channel in a project: id, number, label, a sound
 * font program selection, a mute flag, a notes-or-drums type and a table of 128 controller values.
 * Most setters silently ignore out-of-range input and keep the old value. The sound font path,
 * bank and program setters and the constructor are package-private, so only classes in this
 * package can create a channel or change its program. The bank and program setters and setLabel
 * return the channel so calls can be chained.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectChannel implements Serializable {
    public static final int TYPE_NOTES = 0;
    public static final int TYPE_DRUMS = 1;
    public static final int NUMBER_OF_CC_VALUE = 128;

    private int id;
    private int number;
    private String label;
    private String programSoundFontPath;
    private int programBanknum;
    private int program;
    /**
     * Indexed by controller number, with -1 meaning no value set. It stays null until initCc runs,
     * either directly or on the first getCc or setCc, so getCcs can return null before then.
     */
    private int[] CcValues;
    private boolean mute;
    private int type;

    /**
     * A type other than the two constants falls back to TYPE_NOTES; for example, 5 becomes 0. The
     * controller table is left unset here, and mute starts false.
     */
    MidiProjectChannel(int id, int number, String label, int program, int type) {
        this.programSoundFontPath = null;
        this.programBanknum = 0;

        this.id = id;
        this.number = number;
        this.label = label;
        this.program = program;
        if(type != MidiProjectChannel.TYPE_NOTES && type != MidiProjectChannel.TYPE_DRUMS) {
            this.type = MidiProjectChannel.TYPE_NOTES;
        } else {
            this.type = type;
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Ids of zero or less are ignored here, although the constructor stores any id it is given.
     */
    public void setId(int id) {
        if(id > 0) {
            this.id = id;
        }
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        if(number > 0) {
            this.number = number;
        }
    }

    public String getLabel() {
        return label;
    }

    public MidiProjectChannel setLabel(String label) {
        this.label = label;
        return this;
    }

    public boolean getMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        if(type == MidiProjectChannel.TYPE_NOTES || type == MidiProjectChannel.TYPE_DRUMS) {
            this.type = type;
        }
    }

    public String getProgramSoundFontPath() {
        return programSoundFontPath;
    }

    void setProgramSoundFontPath(String programSoundFontPath) {
        this.programSoundFontPath = programSoundFontPath;
    }

    public int getProgramBanknum() {
        return programBanknum;
    }

    MidiProjectChannel setProgramBanknum(int programBanknum) {
        // Accepts 0 to 128 inclusive. A value of 129 or a negative value leaves the bank
        // unchanged, and the channel is returned either way.
        if(programBanknum >= 0 && programBanknum < 129) {
            this.programBanknum = programBanknum;
        }
        return this;
    }

    public int getProgram() {
        return program;
    }

    MidiProjectChannel setProgram(int program) {
        if(program >= 0) {
            this.program = program;
        }
        return this;
    }

    /**
     * Returns the array itself, so writes to it change the channel's values directly.
     */
    public int[] getCcs() {
        return this.CcValues;
    }

    /**
     * Rebuilds the whole table every time it runs, so any values set earlier are discarded and
     * replaced by -1 plus the defaults below.
     */
    public void initCc() {
        this.CcValues = new int[MidiProjectChannel.NUMBER_OF_CC_VALUE];
        for(int i = 0; i < this.CcValues.length; i++) {
            this.CcValues[i] = -1;
        }
        this.CcValues[5] = 5; // Portamento Time
        this.CcValues[7] = 127; // Volume
        this.CcValues[10] = 64; // Pan
        this.CcValues[11] = 127; // Expression
        this.CcValues[65] = 0; // Portamento On/Off
        this.CcValues[84] = 127; // Portamento Control
        this.CcValues[91] = 0; // Effects 1 Depth (Reverb Depth)
        this.CcValues[93] = 0; // Effects 3 Depth (Chorus Depth)
    }

    public int getCc(int cc) {
        if(this.CcValues == null) {
            this.initCc();
        }
        // A controller number outside 0..127 yields 0, while an in-range controller that was never
        // set yields -1.
        if(cc >= 0 && cc < MidiProjectChannel.NUMBER_OF_CC_VALUE) {
            return this.CcValues[cc];
        } else {
            return 0;
        }
    }

    public void setCc(int cc, int value) {
        if(this.CcValues == null) {
            this.initCc();
        }

        if(cc >= 0 && cc < MidiProjectChannel.NUMBER_OF_CC_VALUE) {
            // The value is stored without a range check, so any int is kept, and out-of-range
            // controller numbers are dropped silently.
            this.CcValues[cc] = value;
        }
    }

    /**
     * Always returns 128, whether or not the table has been created yet.
     */
    public int getCcValuesCount() {
        return MidiProjectChannel.NUMBER_OF_CC_VALUE;
    }
}
