/*
 * Stores named synth settings in two pairs of parallel lists, one pair for int values and one for
 * double values. The position of a name in its name list is the position of its value in the
 * matching value list.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Both lists of a pair grow together only through setInt and setNum, which keeps the positions
 * aligned.
 */
public class MidiProjectFluidSynthSettings implements Serializable {private ArrayList<String> intIndexes;
    private ArrayList<Integer> intValues;
    private ArrayList<String> numIndexes;
    private ArrayList<Double> numValues;

    MidiProjectFluidSynthSettings() {
        this.intIndexes = new ArrayList<>();
        this.intValues = new ArrayList<>();
        this.numIndexes = new ArrayList<>();
        this.numValues = new ArrayList<>();
    }

    /**
     * Returns the live name list, so any change made through it changes what getInt finds.
     */
    public ArrayList<String> getIntIndexes() {
        return intIndexes;
    }

    /**
     * A missing name returns -1, the same as a stored -1, so the two cases cannot be told apart
     * here.
     */
    public int getInt(String name) {
        if(this.intIndexes.contains(name)) {
            return this.intValues.get(this.intIndexes.indexOf(name));
        } else {
            return -1;
        }
    }

    /**
     * The first set of a name appends to both lists; later sets overwrite in place, so names stay
     * in first-insertion order.
     */
    void setInt(String name, int value) {
        if(!this.intIndexes.contains(name)) {
            this.intIndexes.add(name);
            this.intValues.add(value);
        } else {
            this.intValues.set(this.intIndexes.indexOf(name), value);
        }
    }

    public ArrayList<String> getNumIndexes() {
        return numIndexes;
    }

    /**
     * A missing name returns -1.0, the same as a stored -1.0.
     */
    public double getNum(String name) {
        if(this.numIndexes.contains(name)) {
            return this.numValues.get(this.numIndexes.indexOf(name));
        } else {
            return -1.0d;
        }
    }

    void setNum(String name, double value) {
        if(!this.numIndexes.contains(name)) {
            this.numIndexes.add(name);
            this.numValues.add(value);
        } else {
            this.numValues.set(this.numIndexes.indexOf(name), value);
        }
    }
}
