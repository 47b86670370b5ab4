/*
 * Keeps the arrangement as an ordered list of items, each naming a sequence by ID with a loop
 * count and its break and end fill numbers. Items are added, inserted, duplicated, removed and
 * reordered by list position, and removal always leaves at least one item.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Arrangement
 */
public class MidiProjectSequencer implements Serializable {
    private ArrayList<MidiProjectSequencerItem> items = new ArrayList<>();

    public ArrayList<MidiProjectSequencerItem> getItems() {
        return this.items;
    }

    public int getItemsCount() {
        return this.items.size();
    }

    /**
     * Returns null for an out-of-range position.
     */
    public MidiProjectSequencerItem getItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    public void addItem(
            int sequenceId,
            int numberOfLoop,
            List<Integer> fillBreakNumbers,
            List<Integer> fillEndNumbers) {
        this.items.add(new MidiProjectSequencerItem(
                sequenceId,
                numberOfLoop,
                fillBreakNumbers,
                fillEndNumbers));
    }

    public void addItemAt(
            int position,
            int sequenceId,
            int numberOfLoop,
            List<Integer> fillBreakNumbers,
            List<Integer> fillEndNumbers) {
        // ArrayList.add throws IndexOutOfBoundsException when position is below 0 or above the
        // item count; inserting at the end position is allowed.
        this.items.add(position, new MidiProjectSequencerItem(
                sequenceId,
                numberOfLoop,
                fillBreakNumbers,
                fillEndNumbers));
    }

    public void removeItemAt(int position) {
        // The size check keeps the last remaining item, so a request to remove it is ignored.
        if (this.items.size() > 1 && position >= 0 && position < this.items.size()) {
            this.items.remove(position);
        }
    }

    public void duplicateItem(
            int position,
            List<Integer> fillBreakNumbers,
            List<Integer> fillEndNumbers) {
        // Appends the copy at the end, using the fill lists passed in rather than those of the
        // source item.
        if (position >= 0 && position < this.items.size()) {
            MidiProjectSequencerItem item = this.items.get(position);

            addItem(
                    item.getSequenceId(),
                    item.getNumberOfLoop(),
                    fillBreakNumbers,
                    fillEndNumbers);
        }
    }

    public void duplicateItemAt(int dest, int src) {
        if (src >= 0 && src < this.items.size()) {
            MidiProjectSequencerItem item = this.items.get(src);

            // Inserts at dest with the source item's own fill lists; the item constructor copies
            // them, so the two items do not share lists.
            addItemAt(
                    dest,
                    item.getSequenceId(),
                    item.getNumberOfLoop(),
                    item.getFillBreakNumbers(),
                    item.getFillEndNumbers());
        }
    }

    public void moveSequence(int from, int to) {
        if (from != to &&
                from >= 0 && from < this.items.size() &&
                to >= 0 && to < this.items.size()) {
            // Removes and then inserts: moving from 0 to 2 in [A, B, C] gives [B, C] and then [B,
            // C, A].
            MidiProjectSequencerItem item = this.items.get(from);
            this.items.remove(from);
            this.items.add(to, item);
        }
    }
}
