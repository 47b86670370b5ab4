/*
 * Holds 128 controller mappings, each with a type, a channel, a sequence index and a behavior,
 * plus a flag for mapping incoming events to the current track's channel. Every slot is filled at
 * construction with -1 for type, channel and sequence index and with momentary behavior, so an
 * in-range lookup never returns null.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectMidiInputsMapping implements Serializable {
    /**
     * Only 0 and 1 are named as behaviors; setBehavior stores any int.
     */
    public static int BEHAVIOR_MOMENTARY = 0;
    public static int BEHAVIOR_TOGGLE = 1;

    /**
     * The array reference is final, so slots are never replaced; mappings are changed in place
     * through their setters.
     */
    private final MidiProjectMidiControllerMapping[] controllersMappings;
    private boolean mapEventsChannelsToCurrentTrackChannel;

    MidiProjectMidiInputsMapping() {
        this.controllersMappings = new MidiProjectMidiControllerMapping[128];
        for(int i = 0; i < this.controllersMappings.length; i ++) {
            this.controllersMappings[i] = new MidiProjectMidiControllerMapping(-1, -1, -1);
        }
    }

    public boolean mapEventsChannelsToCurrentTrackChannel(){
        return this.mapEventsChannelsToCurrentTrackChannel;
    }

    public void setMapEventsChannelsToCurrentTrackChannel(boolean mapEventsChannelsToCurrentTrackChannel) {
        this.mapEventsChannelsToCurrentTrackChannel = mapEventsChannelsToCurrentTrackChannel;
    }

    /**
     * Indices outside 0..127, which is the array's length, return null.
     */
    public MidiProjectMidiControllerMapping getControllersMapping(int idx){
        if(idx >= 0 && idx < 128) {
            return this.controllersMappings[idx];
        } else {
            return null;
        }
    }

    /**
     * An inner class, so each mapping keeps a reference to its enclosing mapping object, and that
     * object is serialized along with it.
     */
    public class MidiProjectMidiControllerMapping implements Serializable {
        /**
         * Package-visible, unlike the other fields, so classes in this package can also write it
         * directly.
         */
        int type;
        private int channel;
        private int sequenceIndex;
        private int behavior;

        MidiProjectMidiControllerMapping(int type, int channel, int sequenceIndex) {
            this.behavior = MidiProjectMidiInputsMapping.BEHAVIOR_MOMENTARY;
            this.type = type;
            this.channel = channel;
            this.sequenceIndex = sequenceIndex;
        }

        public int getType() {
            return this.type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getChannel() {
            return this.channel;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }

        public int getSequenceIndex(){
            return this.sequenceIndex;
        }

        public void setSequenceIndex(int sequenceIndex) {
            this.sequenceIndex = sequenceIndex;
        }

        public int getBehavior() {
            return behavior;
        }

        public void setBehavior(int behavior) {
            this.behavior = behavior;
        }
    }
}
