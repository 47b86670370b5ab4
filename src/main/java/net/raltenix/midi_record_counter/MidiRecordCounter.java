/*
 * Tracks, for each MIDI channel, how many note-ons per note value are still open and the note-on
 * records themselves, so a note-off can be matched to its earliest note-on. Channel objects are
 * created on demand, and every method checks that the channel is within 0..127 before touching the
 * list. allNotesOff drops all channel objects, and the next access recreates empty ones.
 */
package net.raltenix.midi_record_counter;

import java.io.Serializable;
import java.util.ArrayList;

public class MidiRecordCounter implements Serializable {

    public static int NUMBER_OF_NOTES = 128;
    public static int MAX_NUMBER_OF_CHANNELS = 128;

    private ArrayList<MidiRecordCounterChannel> channels;

    public MidiRecordCounter() {
        channels = new ArrayList<>();
    }

    /**
     * Only the channel is range-checked here; a note value outside 0..127 throws from the
     * channel's arrays.
     */
    public void noteOn(int channel, int noteValue, int velocity, int tick){
        if(channel < 0 || channel >= MAX_NUMBER_OF_CHANNELS) return;
        fixChannels(channel);
        channels.get(channel).noteOn(noteValue, velocity, tick);
    }

    /**
     * Returns the oldest pending note-on of this note that the note-off ends, or null.
     */
    public MidiRecordCounterNoteOn noteOff(int channel, int noteValue){
        if(channel < 0 || channel >= MAX_NUMBER_OF_CHANNELS) return null;
        fixChannels(channel);
        return channels.get(channel).noteOff(noteValue);
    }

    /**
     * Drops every count and pending note-on of every channel.
     */
    public void allNotesOff(){
        channels.clear();
    }

    public MidiRecordCounterChannel getChannel(int channelNumber) {
        if(channelNumber < 0 || channelNumber >= MAX_NUMBER_OF_CHANNELS) return null;

        fixChannels(channelNumber);
        return channels.get(channelNumber);
    }

    /**
     * Returns the oldest open note-on for that note without removing it.
     */
    public MidiRecordCounterNoteOn getChannelNoteOn(int channelNumber, int noteValue) {
        if(channelNumber < 0 || channelNumber >= MAX_NUMBER_OF_CHANNELS) return null;

        fixChannels(channelNumber);
        return channels.get(channelNumber).getNoteOn(noteValue, 0);
    }

    /**
     * Pads the list with empty channels up to the index, so asking for channel 3 on an empty list
     * adds four channels, 0 to 3.
     */
    public void fixChannels(int channel){
        if(channel < 0 || channel >= MAX_NUMBER_OF_CHANNELS) return;

        // Make sure the channel to get/set exists
        while(channels.size() <= channel){
            channels.add(new MidiRecordCounterChannel());
        }
    }
}
