/*
 * One arrangement entry: the ID of the sequence to play, how many times to loop it, and two lists
 * of fill numbers for break and end fills. Each fill list behaves as a set, because adds skip
 * values already present and toggle switches a value in or out. deepClone produces an independent
 * copy through serialization.
 */
package net.raltenix.midi_project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Arrangement
 */
public class MidiProjectSequencerItem implements Serializable {
    private int sequenceId;
    private int numberOfLoop;
    private List<Integer> fillBreakNumbers;
    private List<Integer> fillEndNumbers;

    public MidiProjectSequencerItem(
            int sequenceId,
            int numberOfLoop,
            List<Integer> fillBreakNumbers,
            List<Integer> fillEndNumbers) {
        this.sequenceId = sequenceId;
        this.numberOfLoop = numberOfLoop;
        // The incoming lists are copied and null becomes an empty list, so later changes by the
        // caller do not reach this item.
        this.fillBreakNumbers = new ArrayList<>();
        if (fillBreakNumbers != null) {
            this.fillBreakNumbers.addAll(fillBreakNumbers);
        }
        this.fillEndNumbers = new ArrayList<>();
        if (fillEndNumbers != null) {
            this.fillEndNumbers.addAll(fillEndNumbers);
        }
    }

    public int getSequenceId() { return this.sequenceId; }
    public void setSequenceId(int sequenceId) { this.sequenceId = sequenceId; }

    public int getNumberOfLoop() { return this.numberOfLoop; }
    public void setNumberOfLoop(int numberOfLoop) { this.numberOfLoop = numberOfLoop; }

    /**
     * Replaces the list with a new empty one, dropping all break fills; a list returned earlier by
     * getFillBreakNumbers keeps its old contents.
     */
    public void initFillBreakNumbers() {
        this.fillBreakNumbers = new ArrayList<Integer>();
    }
    public List<Integer> getFillBreakNumbers() { return this.fillBreakNumbers; }
    public void addFillBreakNumber(int fillNumber) {
        if (!fillBreakNumbers.contains(fillNumber)) {
            fillBreakNumbers.add(fillNumber);
        }
    }
    /**
     * The Integer parameter makes List.remove remove by value; an int argument would select
     * removal by index instead.
     */
    public void removeFillBreakNumber(Integer fillNumber) {
        fillBreakNumbers.remove(fillNumber);
    }
    public void toggleFillBreakNumber(Integer fillNumber) {
        // Goes through containsFillBreakNumber first, which replaces a null list with an empty one
        // before the add runs.
        if (containsFillBreakNumber(fillNumber)) {
            removeFillBreakNumber(fillNumber);
        } else {
            addFillBreakNumber(fillNumber);
        }
    }
    public boolean containsFillBreakNumber(int fillNumber) {
        // Replacing a null list with an empty one makes the check return false instead of
        // throwing.
        if (this.fillBreakNumbers == null) {
            this.fillBreakNumbers = new ArrayList<Integer>();
        }
        return this.fillBreakNumbers.contains(fillNumber);
    }

    public void initFillEndNumbers() {
        this.fillEndNumbers = new ArrayList<Integer>();
    }
    public List<Integer> getFillEndNumbers() { return this.fillEndNumbers; }
    public void addFillEndNumber(int fillNumber) {
        if (!this.fillEndNumbers.contains(fillNumber)) {
            this.fillEndNumbers.add(fillNumber);
        }
    }
    /**
     * As with the break list, the Integer type makes this remove by value, not by index.
     */
    public void removeFillEndNumber(Integer fillNumber) {
        fillEndNumbers.remove(fillNumber);
    }
    public void toggleFillEndNumber(Integer fillNumber) {
        if (containsFillEndNumber(fillNumber)) {
            removeFillEndNumber(fillNumber);
        } else {
            addFillEndNumber(fillNumber);
        }
    }
    public boolean containsFillEndNumber(int fillNumber) {
        if (this.fillEndNumbers == null) {
            this.fillEndNumbers = new ArrayList<Integer>();
        }
        return this.fillEndNumbers.contains(fillNumber);
    }

    @SuppressWarnings (value="unchecked")
    public MidiProjectSequencerItem deepClone() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream       = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this);

            ByteArrayInputStream byteArrayInputStream   = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream         = new ObjectInputStream(byteArrayInputStream);
            return (MidiProjectSequencerItem) objectInputStream.readObject();
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
