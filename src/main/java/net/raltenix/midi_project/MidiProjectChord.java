/*
 * Stores a chord as a root plus a list of intervals and can fold those intervals into a 12-slot
 * pitch-class mask. setIntervals and addInterval skip values already present, while the
 * constructor copies its list as given, duplicates included.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectChord implements Serializable {
    private int root;
    private List<Integer> intervals;

    public MidiProjectChord(int root, List<Integer> intervals) {
        this.root = root;
        // Copies into a fresh list, so later changes to the caller's list do not reach the chord;
        // a null list makes addAll throw NullPointerException.
        this.intervals = new ArrayList<>();
        this.intervals.addAll(intervals);
    }

    public int getRoot() {
        return this.root;
    }

    public void setRoot(int root) {
        this.root = root;
    }

    public List<Integer> getIntervals() {
        return this.intervals;
    }

    /**
     * Each interval is shifted into 0..11: -1 becomes 11, 14 becomes 2 and 12 becomes 0. Intervals
     * that land on the same slot set it only once.
     */
    public boolean[] getIntervalsBoolean(){
        boolean[] intervalsBool = new boolean[12];
        for(Integer interval: this.intervals){
            int value = interval;
            while(value<0) {
                value += 12;
            }
            value %= 12;
            intervalsBool[value] = true;
        }
        return intervalsBool;
    }

    /**
     * Replaces the current intervals and keeps the first occurrence of each value, so {0, 4, 4, 7}
     * becomes [0, 4, 7].
     */
    public void setIntervals(int[] intervals) {
        this.intervals.clear();
        for(int iInterval: intervals) {
            Integer interval = iInterval;
            if(!this.intervals.contains(interval)) {
                this.intervals.add(interval);
            }
        }
    }

    public void addInterval(Integer interval) {
        if(!this.intervals.contains(interval)) {
            this.intervals.add(interval);
        }
    }

    public void removeInterval(Integer interval) {
        // Because the argument is an Integer, this calls List.remove(Object), which removes by
        // value rather than by index.
        this.intervals.remove(interval);
    }

    public void toggleInterval(Integer interval) {
        if(this.intervals.contains(interval)) {
            this.removeInterval(interval);
        } else {
            this.addInterval(interval);
        }
    }

    public boolean containsInterval(Integer interval) {
        return this.intervals.contains(interval);
    }
}
