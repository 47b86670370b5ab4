package net.raltenix.midi_project;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MidiProject implements Serializable {

    public static int FILL_MODE_NONE = -1
            , FILL_MODE_BREAK = 0
            , FILL_MODE_END = 1
            , FILL_MODE_ERROR = -2;

    /** project file version **/
    int version;
    /** ticks in a quarter note (beat) **/
    int resolution;
    /** bpm: beats per minute **/
    float bpm;
    /** scale root midi note **/
    int scaleRootNote;
    /** number (from 0 to 11)  of semi tones interval between midi notes in scale from the root note **/
    ArrayList<Integer> scaleIntervals;
    /** channels list **/
    ArrayList<MidiProjectChannel> channels;
    /** last used channel unique identifier **/
    int lastChannelId;
    /** tracks list **/
    ArrayList<MidiProjectTrack> tracks;
    /** last used track unique identifier **/
    int lastTrackId;
    /** index of solo track or '-1' if disabled **/
    int soloTrackIndex;
    /** index of drum track from 'tracks' **/
    private int drumTrackIndex;
    /** index of bass track from 'tracks' **/
    private int bassTrackIndex;
    /** index of piano track from 'tracks' **/
    private int pianoTrackIndex;
    /** sequences list **/
    ArrayList<MidiProjectSequence> sequences;
    /** last used sequence unique identifier **/
    int lastSequenceId;
    /** patterns list **/
    ArrayList<MidiProjectPattern> patterns;
    /** last used pattern unique identifier **/
    int lastPatternId;
    /** current edity (loaded) fill pattern mode **/
    private int editPatternFillMode;
    /** current edit (loaded) sequence index in sequences **/
    private int editSequenceIndex;
    /** current edit (loaded) track index in tracks **/
    private int editTrackIndex;
    /** quantize **/
    private boolean quantize;
    transient OnUpdateListener listener;
    /** list of drum midi notes to display in the sequencer **/
    private List<Integer> drumNotesToDisplay;
    /** sequencer **/
    MidiProjectSequencer sequencer;
    /** list of sound fonts **/
    private List<MidiProjectSoundFont> soundfonts;
    /** drums configuration (128 items) for audio engine **/
    private ArrayList<MidiProjectDrum> drums;
    /** pads/keys midi check status **/
    private MidiProjectMidiInputsMapping midiInputsMapping;
    /** pads notes map associated to cc **/
    private MidiProjectDrumPadsMap drumPadsMap;
    /** midi settings **/
    private MidiProjectMidiSettings midiSettings;
    /** ui settings for activity **/
    private MidiProjectUiSettings uiSettings;
    /** perform (sequence) mode parameters **/
    private MidiProjectPerformSettings performSettings;
    /** fluid synth settings **/
    private MidiProjectFluidSynthSettings fluidSynthSettings;

    public MidiProject() {
        version = 0;
        // 96 ticks per quarter note: a 16th is 24 ticks and one 4/4 bar is 384 ticks.
        resolution = 96;
        bpm = 90;
        scaleRootNote = 0;
        scaleIntervals = new ArrayList<>();
        channels = new ArrayList<>();
        lastChannelId = 0;
        tracks = new ArrayList<>();
        lastTrackId = 0;
        soloTrackIndex = -1;
        drumTrackIndex = 0;
        bassTrackIndex = 1;
        pianoTrackIndex = 2;
        sequences = new ArrayList<>();
        lastSequenceId = 0;
        patterns = new ArrayList<>();
        lastPatternId = 0;
        editPatternFillMode = FILL_MODE_NONE;
        editSequenceIndex = 0;
        editTrackIndex = 0;
        quantize = true;
        listener = null;
        drumNotesToDisplay = new ArrayList<>();
        sequencer = new MidiProjectSequencer();
        midiInputsMapping = new MidiProjectMidiInputsMapping();
        midiSettings = new MidiProjectMidiSettings();
        uiSettings = new MidiProjectUiSettings();
        performSettings = new MidiProjectPerformSettings();
        fluidSynthSettings = new MidiProjectFluidSynthSettings();

        soundfonts = new ArrayList<>();
        // The first sound font has a null path; getSoundfontIndex(null) finds it at index 0.
        soundfonts.add(new MidiProjectSoundFont(null));

        // init drums
        drums = new ArrayList<>();
        // One drum per MIDI note number 0 to 127, each built with 1.0f.
        while(drums.size() < 128) {
            drums.add(new MidiProjectDrum(1.0f));
        }

        drumNotesToDisplay.add(36);
        drumNotesToDisplay.add(38);
        drumNotesToDisplay.add(42);
        drumNotesToDisplay.add(46);
        drumNotesToDisplay.add(49);
        drumNotesToDisplay.add(51);

        // init drum pads and keys map
        drumPadsMap = new MidiProjectDrumPadsMap(100);

        // add the 16 midi channels
        for (int i = 0; i < 16; i++) {
            // Channel ids start at 1 while channel numbers are 0 to 15; channel 9 is given bank 1,
            // the others bank 0.
            addChannel(i, "", 0, i == 9 ? 1 : 0);
        }

        // add track 1 for percussions
        addTrack(9, "Percussions");

        // add default sequence: 4/4, 1 bar, division 16, 1 loop
        addSequence("", resolution, bpm, 4, 4, 1, 16, 1);
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int r) {
        // Zero or negative resolutions are ignored; existing patterns keep the resolution they
        // were built with.
        if(r > 0) {
            resolution = r;
        }
    }

    public float getBpm() {
        return bpm;
    }

    public void setBpm(float b) {
        // Zero or negative bpm is ignored and sends no event.
        if(b > 0) {
            bpm = b;
            listener.onBpmChange(bpm);
        }
    }

    public int getScaleRootNote() {
        return scaleRootNote;
    }

    public void setScaleRootNote(int n) {
        // Only 1 to 127 are accepted, so a root note of 0 cannot be set here, though it is the
        // default.
        if(n > 0 && n < 128) {
            scaleRootNote = n;
        }
    }

    public ArrayList<Integer> getScaleIntervals() {
        return scaleIntervals;
    }

    /**
     * Channel wrapping of all channels *
     */

    /**
     * Returns channels list
     *
     * @return channels list
     */
    public ArrayList<MidiProjectChannel> getChannels() {
        return channels;
    }

    /**
     * Returns channels count
     *
     * @return count
     */
    public int getChannelCount() {
        return channels.size();
    }

    /**
     * Returns channel at index
     * or 'null' if index is invalid
     *
     * @param index
     * @return channel
     */
    public MidiProjectChannel getChannel(int index) {
        // Index is the position in 'channels'; after the constructor that equals the MIDI channel
        // number 0 to 15.
        return index >= 0  && index < channels.size() ? channels.get(index) : null;
    }

    /**
     * Returns number of current channel
     *
     * @return number
     */
    public int getEditChannelNumber() {
        return getEditTrack().getChannelNumber();
    }

    /**
     * Returns current channel
     * NB. this method is a shortcut to the channel of the current edit track
     *
     * @return channel
     */
    public MidiProjectChannel getEditChannel() {
        MidiProjectTrack track = getEditTrack();
        if(track != null) {
            return getChannelByTrackId(track.getId());
        }
        return null;
    }

    /**
     * Returns channel whose the id equals the id passed in parameter
     * or 'null' if no channel match with id
     *
     * @param id = channel unique identifier
     * @return channel
     */
    public MidiProjectChannel getChannelById(int id) {
        for (MidiProjectChannel channel : channels) {
            if (channel.getId() == id) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Returns channel associated to track whose the id is passed in parameter
     * or 'null' if no channel match with id
     *
     * @param id = track unique identifier
     * @return channel
     */
    public MidiProjectChannel getChannelByTrackId(int id) {
        MidiProjectTrack track = getTrackById(id);
        if(track != null) {
            // The track's channel number is used as an index into 'channels', which relies on
            // channels being kept in MIDI channel order.
            return getChannel(track.getChannelNumber());
        }
        Log.d("Volcano", "Volcano MidiProject::getChannelByTrackId() trackId: " + id + ". Track IS NULL");
        return null;
    }

    /**
     * Add new channel to channels list
     * @param channelNumber : 0 to 15
     * @param label         : label of channel
     * @param program       : program number (0-127)
     * @param programBankNum: bank num of instrument
     */
    public void addChannel(int channelNumber, String label, int program, int programBankNum) {
        // Ids start at 1; the constructor's 16 channels get ids 1 to 16.
        lastChannelId++;
        channels.add(new MidiProjectChannel(lastChannelId, channelNumber, label, program, programBankNum));
    }

    /**
     * Set channel cc to channel (at cc number)
     *
     * @param channelIndex index of channel
     * @param cc code of cc
     * @param value value of cc
     */
    public void setChannelCc(int channelIndex, int cc, int value) {
        // An invalid index makes getChannel return null, so this throws NullPointerException
        // before any listener call.
        getChannel(channelIndex).setCc(cc, value);
        if(listener != null) {
            listener.onChangeChannelCc(channelIndex, cc, value);
        }
    }

    /**
     * Set channel program to channel
     *
     * @param channelIndex index of channel
     * @param soundFontPath the full path of soundfont to load
     * @param soundFontIndex the index of soundfont to load
     * @param programBankNum bank number
     * @param program instrument/program number
     */
    public void setChannelProgram(int channelIndex, String soundFontPath, int soundFontIndex, int programBankNum, int program) {
        // The listener receives the sound font index, while the channel stores only the path.
        getChannel(channelIndex).setProgramSoundFontPath(soundFontPath);
        getChannel(channelIndex).setProgramBanknum(programBankNum);
        getChannel(channelIndex).setProgram(program);
        if(listener != null) {
            listener.onChangeChannelProgram(channelIndex, soundFontIndex, programBankNum, program);
        }
    }

    /**
     * Set channel mute status
     * @param channelIndex
     * @param muted
     */
    public void setChannelMute(int channelIndex, boolean muted) {
        getChannel(channelIndex).setMute(muted);
        if(listener != null) {
            listener.onChangeChannelMute(channelIndex, muted);
        }
    }

    /**
     * Tracks wrapping of all tracks *
     */

    /**
     * Returns tracks list
     *
     * @return tracks list
     */
    public ArrayList<MidiProjectTrack> getTracks() {
        return tracks;
    }

    /**
     * Returns tracks count
     *
     * @return  count
     */
    public int getTrackCount() {
        return tracks.size();
    }

    /**
     * Returns track at index
     * or 'null' if index is invalid
     *
     * @param index
     * @return  track
     */
    public MidiProjectTrack getTrack(int index) {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    /**
     * Returns the current edit track
     *
     * @return
     */
    public MidiProjectTrack getEditTrack() {
        return getTrack(editTrackIndex);
    }

    /**
     * Returns the index of track into 'tracks'
     * which track's id matches with id
     *
     * @return index
     */
    public int getTrackIndex(int id) {
        // Returns the position in 'tracks', or -1 when no track has this id.
        int index = 0;
        for(MidiProjectTrack track : tracks) {
            if(track.getId() == id) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Fetch and returns track whose the id equals the id passed in parameter
     * or 'null' if no track match with id
     *
     * @param id = track unique identifier
     * @return track
     */
    public MidiProjectTrack getTrackById(int id) {

        for(MidiProjectTrack track : tracks) {
            if(track.getId() == id) {
                return track;
            }
        }
        return null;
    }

    /**
     * Add new track to tracks list
     * @param channelNumber: index of channel used by track
     * @param label: label of channel
     */
    public void addTrack(int channelNumber, String label) {

        // Ids only ever grow, and deleting a track never lowers lastTrackId, so an id is never
        // handed out twice in one project.
        lastTrackId++;
        tracks.add(new MidiProjectTrack(lastTrackId, label, channelNumber));

        // add pattern for this new track to all sequences
        for(int i = 0; i < sequences.size(); i++) {

            MidiProjectSequence sequence = sequences.get(i);
            // Every existing sequence gets a fresh, empty pattern for the new track, sized to that
            // sequence's time signature and bar count but using the project resolution and bpm, so
            // getPattern(sequence, track) finds a link for every track.
            int patternId = addPattern(resolution, bpm, sequence.numerator, sequence.denominator, sequence.numberOfBars, false);
            sequence.addTrackPatternLink(lastTrackId, patternId);
        }
    }

    /**
     * delete track from list and
     * delete pattern too
     *
     * @param trackIndex
     */
    public void deleteTrack(int trackIndex) {

        MidiProjectTrack track = getTrack(trackIndex);

        if(track != null) {

            deleteTrackById(track.getId());
        }
    }

    /**
     * delete track from list and
     * delete pattern too
     *
     * @param id
     */
    public void deleteTrackById(int id) {

        // delete all links if exists
        for (MidiProjectSequence sequence : sequences) {

            MidiProjectTrackPatternLink link = sequence.getTrackPatternLinkByTrackId(id);

            if (link != null) {

                deletePatternById(link.getPatternId());
                sequence.removeTrackPatternLink(id);
            }
        }

        int index = getTrackIndex(id);

        // Only the link and its pattern are removed for every sequence before the track is
        // dropped, so each sequence keeps one link per remaining track and no pattern stays
        // reachable through a deleted track id.
        if(index >= 0 && index < tracks.size()) {

            tracks.remove(index);
        }
    }

    /**
     * Set channel number of track
     *
     * @param trackIndex
     * @param channelNumber
     */
    public void setTrackChannelNumber(int trackIndex, int channelNumber) {

        MidiProjectTrack track = getTrack(trackIndex);

        if(track != null) {

            // clamp to the last midi channel
            if(channelNumber >= 16) {

                // Numbers above 15 are clamped to 15; negative numbers are passed through.
                channelNumber = 15;
            }

            track.setChannelNumber(channelNumber);
            listener.onChangeTrackChannelNumber(trackIndex, track.getChannelNumber());
        }
    }

    /**
     * Set track mute status
     * @param trackIndex
     * @param muted
     */
    public void setTrackMute(int trackIndex, boolean muted) {
        MidiProjectTrack track = getTrack(trackIndex);
        if(track != null) {
            track.setMute(muted);
            listener.onChangeTrackMute(trackIndex, muted);
        }
    }

    /**
     * Enable (or disable) track for recording from midi controller inputs
     * @param trackIndex
     * @param toRecord
     */
    public void setTrackRecord(int trackIndex, boolean toRecord) {
        MidiProjectTrack track = getTrack(trackIndex);
        if(track != null) {
            track.setRecord(toRecord);
            listener.onChangeTrackRecord(trackIndex, toRecord);
        }
    }

    /**
     * Set channel number of midi input to listen to for this track.
     *
     * @param trackIndex
     * @param channelNumber
     */
    public void setTrackMidiInputChannelNumber(int trackIndex, int channelNumber) {
        MidiProjectTrack track = getTrack(trackIndex);
        if(track != null) {
            track.setMidiInputChannelNumber(channelNumber);
            listener.onChangeTracksMidiInputChannelNumber(trackIndex, channelNumber);
        }
    }

    /**
     * Returns solo track index
     *
     * @return index|or -1 if disabled
     */
    public int getSoloTrackIndex()
    {
        return soloTrackIndex;
    }

    /**
     * Sets solo track index
     *
     * @param trackIndex
     */
    public void setSoloTrackIndex(int trackIndex) {
        soloTrackIndex = trackIndex;
        listener.onSoloTrackChange(soloTrackIndex);
    }

    /**
     * Toggle solo track index
     * If current index is identical to trackIndex
     * then set soloTrackIndex to -1
     *
     * @param trackIndex
     */
    public void toggleSoloTrackIndex(int trackIndex) {
        Log.d("Volcano", "Volcano MidiProject::toggleSoloTrackIndex() trackIndex: " + trackIndex);
        // if track is already the solo track, then disable solo track
        if(trackIndex == soloTrackIndex) {
            // Passing the current solo index turns solo off; -1 means no solo track.
            soloTrackIndex = -1;
        } else {
            // else set trackIndex as solo track
            soloTrackIndex = trackIndex;
        }
        listener.onSoloTrackChange(soloTrackIndex);
    }

    /**
     * Returns drum track index
     *
     * @return index
     */
    public int getDrumTrackIndex() {
        return drumTrackIndex;
    }

    /**
     * Returns bass guitar track index
     *
     * @return
     */
    public int getBassTrackIndex() {
        return bassTrackIndex;
    }

    /**
     * Sequences wrapping of all sequences *
     */

    /**
     * Returns sequences list
     *
     * @return sequences list
     */
    public ArrayList<MidiProjectSequence> getSequences() {
        return sequences;
    }

    /**
     * Returns sequences count
     *
     * @return count
     */
    public int getSequenceCount() {
        return sequences.size();
    }

    /**
     * Returns sequence at index
     * or 'null' if index is invalid
     *
     * @param index
     * @return sequence
     */
    public MidiProjectSequence getSequence(int index) {
        return index >= 0 && index < sequences.size() ? sequences.get(index) : null;
    }

    /**
     * Fetch and returns sequence whose the id equals the id passed in parameter
     * or 'null' if no sequence match with id
     *
     * @param id = sequence unique identifier
     * @return sequence
     */
    public MidiProjectSequence getSequenceById(int id) {

        for (MidiProjectSequence sequence : sequences) {

            if (sequence.getId() == id) {

                return sequence;
            }
        }
        return null;
    }

    /**
     * Returns index of sequence whose the id is passed in parameter
     *
     * @param id = sequence unique identifier
     * @return index or -1 if not found
     */
    public int getSequenceIndexById(int id) {

        // Returns -1 when no sequence has this id.
        for (int i = 0; i < sequences.size(); i++) {

            if (sequences.get(i).getId() == id) {

                return i;
            }
        }

        return -1;
    }

    /**
     * Add new sequence to sequences list
     * and create a new pattern for all tracks
     * @param label          : label of sequence
     * @param resolution: ticks in a beat
     * @param bpm:        beats per minute
     * @param numerator   : numerator of time signature
     * @param denominator : denominator of time signature
     * @param numberOfBars : number of bars
     * @param division
     * @param loopCount : number of loops in sequencer
     */
    public int addSequence(String label, int resolution, float bpm, int numerator, int denominator, int numberOfBars, int division, int loopCount) {

        // increment the id of instance
        lastSequenceId++;

        // The sequence is added before its patterns are created, so with no tracks it still exists
        // with no links.
        MidiProjectSequence sequence = new MidiProjectSequence(lastSequenceId, label, resolution, bpm, numerator, denominator, numberOfBars, division);
        sequences.add(sequence);

        // for each tracks, add pattern to sequence
        for (int i = 0; i < tracks.size(); i++) {

            MidiProjectTrack track = tracks.get(i);
            int patternId = addPattern(resolution, bpm, numerator, denominator, numberOfBars, false);
            sequence.addTrackPatternLink(track.getId(), patternId);
        }

        // The sequencer refers to sequences by id, not index, so later moves or inserts in
        // 'sequences' do not change which sequence an item plays.
        sequencer.addItem(sequence.id, loopCount, null, null);

        return lastSequenceId;
    }

    /**
     * Duplicate sequence to position on sequences
     * and create a new pattern for each tracks
     *
     * @param sequenceIndex which sequence we want to duplicate
     * @param position      where we want to insert new sequence
     * @param label         label of the new sequence
     * @param patternsMask  mask of tracks
     * @param loopCount
     */
    public void duplicateSequence(int sequenceIndex, int position, String label, boolean[] patternsMask, int loopCount) {

        MidiProjectSequence originalSequence = getSequence(sequenceIndex);

        if(originalSequence != null) {

            // The clone still points at the source sequence's pattern ids; the loop below gives
            // each link a cloned pattern with a new id so the two sequences never share note data.
            MidiProjectSequence duplicateSequence = originalSequence.deepClone();

            lastSequenceId++;
            duplicateSequence.setId(lastSequenceId);
            duplicateSequence.setLabel(label);

            for(int i = 0; i < originalSequence.getTrackPatternLinkCount(); i++) {

                MidiProjectTrackPatternLink link = originalSequence.getTrackPatternLink(i);

                if(link != null) {

                    MidiProjectPattern pattern = getPatternById(link.getPatternId());

                    if(pattern != null) {

                        MidiProjectPattern newPattern = pattern.deepClone();

                        lastPatternId++;
                        newPattern.setId(lastPatternId);

                        patterns.add(newPattern);

                        // The link was read from the original sequence, so its pattern id is
                        // rewritten there; the patterns list gains one new entry per link whose
                        // pattern exists.
                        link.setPatternId(newPattern.getId());
                    }
                }
            }

            // position may be anywhere from 0 to sequences.size(); ArrayList.add throws
            // IndexOutOfBoundsException outside that range.
            sequences.add(position, duplicateSequence);

            // The sequencer item is appended at the end, whatever position the sequence was
            // inserted at in the list.
            sequencer.addItem(lastSequenceId, loopCount, null, null);
        }
    }

    /**
     * Move sequence at old position to a new position into sequences
     *
     * @param oldPosition
     * @param newPosition
     */
    public void moveSequence(int oldPosition, int newPosition) {

        if(oldPosition != newPosition &&
                oldPosition >= 0 && oldPosition < sequences.size() &&
                newPosition >= 0 && newPosition < sequences.size()) {

            MidiProjectSequence s = sequences.get(oldPosition);
            // Removing first shifts later items left; newPosition is then read against the
            // shortened list, so moving item 0 to 2 in [A,B,C] gives [B,C,A].
            sequences.remove(oldPosition);
            sequences.add(newPosition, s);
        }
    }

    /**
     * Set custom bpm status
     *
     * @param sequenceIndex
     * @param customBpm
     */
    public void setSequenceCustomBpm(int sequenceIndex, boolean customBpm) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            sequence.customBpm(customBpm);

            listener.onChangeSequenceCustomBpm(sequenceIndex, customBpm);
        }
    }

    /**
     * Set global bpm of sequence
     *
     * @param sequenceIndex
     * @param bpm
     */
    public void setSequenceBpm(int sequenceIndex, float bpm) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            sequence.setBpm(bpm);

            listener.onChangeSequenceBpm(sequenceIndex, sequence.getBpm());
        }
    }

    /**
     * Set number of bars of sequence
     *
     * @param sequenceIndex
     * @param numberOfBars
     */
    public void setSequenceNumberOfBars(int sequenceIndex, int numberOfBars) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            // Numerator, denominator and bar count are copied to every linked pattern so pattern
            // length stays in step with the sequence.
            sequence.setNumberOfBars(numberOfBars);

            // set numberOfBar to all patterns too
            for(int i = 0; i < getTrackCount(); i++) {

                MidiProjectPattern pattern = getPattern(sequenceIndex, i);

                if(pattern != null) {

                    pattern.setNumberOfBars(numberOfBars);
                }
            }
        }
    }

    /**
     * Set numerator of sequence
     *
     * @param sequenceIndex
     * @param numerator
     */
    public void setSequenceNumerator(int sequenceIndex, int numerator) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            sequence.setNumerator(numerator);

            // set numerator to all patterns too
            for(int i = 0; i < getTrackCount(); i++) {

                MidiProjectPattern pattern = getPattern(sequenceIndex, i);

                if(pattern != null) {

                    pattern.setNumerator(numerator);
                }
            }
        }
    }

    /**
     * Set denominator of sequence
     *
     * @param sequenceIndex
     * @param denominator
     */
    public void setSequenceDenominator(int sequenceIndex, int denominator) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            sequence.setDenominator(denominator);

            // set denominator to all patterns too
            for(int i = 0; i < getTrackCount(); i++) {

                MidiProjectPattern pattern = getPattern(sequenceIndex, i);

                if(pattern != null) {

                    pattern.setDenominator(denominator);
                }
            }
        }
    }

    /**
     * Set division of sequence
     *
     * @param sequenceIndex
     * @param division
     */
    public void setSequenceDivision(int sequenceIndex, int division) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            // Division only changes the sequence; linked patterns are left as they are.
            sequence.setDivision(division);

            listener.onChangeSequenceDivision(sequenceIndex, division);
        }
    }

    /**
     * Set grid editor division of sequence
     * @param sequenceIndex
     * @param division
     */
    public void setSequenceGridEditorDivision(int sequenceIndex, int division) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            sequence.setGridEditorDivision(division);

            listener.onChangeSequenceGridEditorDivision(sequenceIndex, division);
        }
    }

    /**
     * Patterns wrapping of all patterns *
     */

    /**
     * Returns patterns count
     *
     * @return count
     */
    public int getPatternCount() {
        return patterns.size();
    }

    /**
     * Returns pattern at index
     * or 'null' if index is invalid
     *
     * @param index
     * @return pattern
     */
    public MidiProjectPattern getPattern(int index) {
        return index >= 0 && index < patterns.size() ? patterns.get(index) : null;
    }

    /**
     * Returns pattern at index & mode
     * or 'null' if index is invalid
     * @param index
     * @param mode
     * @return pattern
     */
    public MidiProjectPattern getFillPatternPattern(int index, int mode) {
        MidiProjectPattern pattern = getPattern(index);
        if(pattern != null) {
            // Here only FILL_MODE_NONE returns the main pattern; any other mode, including
            // FILL_MODE_ERROR, is looked up as a fill pattern.
            if(mode == FILL_MODE_NONE) {
                return pattern;
            } else {
                MidiProjectFillPattern fillPattern = pattern.getFillPattern(mode);
                if (fillPattern != null) {
                    return fillPattern.getPattern();
                }
            }
        }
        return null;
    }

    /**
     * Returns pattern index of pattern whose the id is passed in parameter
     *
     * @param id = pattern unique identifier
     * @return index
     */
    public int getPatternIndexById(int id) {

        // Returns the position in 'patterns', or -1 when no pattern has this id.
        int index = 0;
        for (MidiProjectPattern pattern : patterns) {

            if (pattern.getId() == id) {

                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Fetch and returns pattern whose the id equals the id passed in parameter
     * or 'null' if no pattern match with id
     *
     * @param id = pattern unique identifier
     * @return pattern
     */
    public MidiProjectPattern getPatternById(int id) {

        for (MidiProjectPattern pattern : patterns) {

            if (pattern.getId() == id) {

                return pattern;
            }
        }
        return null;
    }

    /**
     * Fetch and returns pattern linked to sequence at sequenceIndex for track at trackIndex
     * or 'null' if no pattern link exists
     *
     * @param sequenceIndex
     * @param trackIndex
     * @return pattern
     */
    public MidiProjectPattern getPattern(int sequenceIndex, int trackIndex) {

        // check if sequence exists
        if(sequenceIndex >= 0 && sequenceIndex < sequences.size()) {

            // check if track exits
            if(trackIndex >= 0 && trackIndex < tracks.size()) {

                // fetch link
                MidiProjectSequence sequence = sequences.get(sequenceIndex);
                MidiProjectTrack track = tracks.get(trackIndex);
                // Patterns are reached by track id via the sequence's links, not by index, so
                // reordering 'tracks' does not change which pattern belongs to a track.
                MidiProjectTrackPatternLink link = sequence.getTrackPatternLinkByTrackId(track.getId());

                // if link exists fetch pattern else return null
                if(link != null) {

                    return getPatternById(link.getPatternId());
                }
            }
        }

        return null;
    }

    /**
     * Returns the index of the pattern associated to the pattern in parameters
     * @param sequenceIndex
     * @param trackIndex
     * @return -1 if patterns is 'null'
     */
    public int getPatternIndex(int sequenceIndex, int trackIndex) {
        // -1 is returned both when no link exists and when a linked id is missing from 'patterns'.
        int index = -1;
        MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex);
        if(pattern != null) {
            return getPatternIndexById(pattern.getId());
        }
        return index;
    }

    /**
     * Fetch and returns pattern linked to sequence at sequenceIndex for track at trackIndex and mode
     * or 'null' if no pattern link exists
     *
     * @param sequenceIndex
     * @param trackIndex
     * @param mode
     * @return
     */
    public MidiProjectPattern getPattern(int sequenceIndex, int trackIndex, int mode) {

        MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex);

        if(pattern != null) {

            // Only fill modes of 0 or above select a fill variant; FILL_MODE_NONE (-1) and
            // FILL_MODE_ERROR (-2) both return the main pattern.
            if(mode >= 0) {

                MidiProjectFillPattern fillPattern = pattern.getFillPattern(mode);

                if(fillPattern != null) {

                    pattern = fillPattern.getPattern();
                } else {

                    // A requested fill mode with no fill pattern gives null rather than falling
                    // back to the main pattern, so callers skip the edit.
                    pattern = null;
                }
            }
        }

        return pattern;
    }

    public MidiProjectPattern getEditPattern() {
        return getPattern(editSequenceIndex, editTrackIndex, editPatternFillMode);
    }

    public MidiProjectPattern getEditPattern(int fillMode) {
        return getPattern(editSequenceIndex, editTrackIndex, fillMode);
    }

    /**
     * Add new pattern to patterns list
     *
     * @param resolution : ticks in a beat (quarter-note)
     * @param bpm:        beats by minute
     * @param numerator   : numerator of time signature (ex: 3 => 3/4)
     * @param denominator: denominator of time signature (ex: 4 => 3/4)
     * @param barCount      : number of bars in pattern
     * @param encloseWithRepeat boolean
     */
    public int addPattern(int resolution, float bpm, int numerator, int denominator, int barCount, boolean encloseWithRepeat) {
        // Pattern ids start at 1 and grow by one per pattern, including clones made by
        // duplicateSequence.
        lastPatternId++;
        patterns.add(new MidiProjectPattern(lastPatternId, resolution, bpm, numerator, denominator, barCount, encloseWithRepeat));
        return lastPatternId;
    }

    /**
     * Delete pattern from patterns list
     * @param id: pattern id
     */
    public void deletePatternById(int id) {

        int patternIndex = getPatternIndexById(id);

        if(patternIndex >= 0 && patternIndex < patterns.size()) {

            patterns.remove(patternIndex);
        }
    }

    /**
     * Clear pattern
     *
     * @param patternIndex
     * @param fillMode
     */
    public void clearPattern(int patternIndex, int fillMode) {

        // patternIndex indexes 'patterns' directly, not a sequence/track pair.
        MidiProjectPattern pattern = getFillPatternPattern(patternIndex, fillMode);

        if(pattern != null) {

            pattern.clear();
            listener.onClearPattern(patternIndex);
        }
    }

    /**
     * Import pattern to selected track
     *
     * @param sourcePattern
     * @param targetPattern
     * @param withCcs
     */
    public void importPattern(MidiProjectPattern sourcePattern, MidiProjectPattern targetPattern, boolean withCcs) {

        // check params are not 'null'
        if(sourcePattern != null && targetPattern != null) {

            targetPattern.importPattern(sourcePattern, withCcs);
            listener.onImportPattern(sourcePattern.getId(), targetPattern.getId());
        }
    }

    /**
     * Returns drum notes whose are displayed in editor
     *
     * @return
     */
    public List<Integer> getDrumNotesToDisplay() {

        return drumNotesToDisplay;
    }

    /**
     * Add drum note to display in editor
     * @param note
     */
    public void addDrumNoteToDisplay(int note) {

        // Each note appears at most once in the display list.
        if(!drumNotesToDisplay.contains(note)) {
            drumNotesToDisplay.add(note);
        }
    }

    /**
     * Remove drum note to display in editor
     * @param note
     */
    public void removeDrumNoteToDisplay(int note) {

        if(drumNotesToDisplay.contains(note)) {
            // The cast selects remove(Object); remove(int) would treat the note number as a list
            // position.
            drumNotesToDisplay.remove((Integer)note);
        }
    }

    /**
     * Add note to the current edited pattern
     * @param tick: tick of note
     * @param midiNote: midi note
     * @param velocity: note's velocity
     * @param tickOff: end tick of note
     */
    public void addNote(int tick, int midiNote, int velocity, int tickOff) {
        addNote(editSequenceIndex, editTrackIndex, editPatternFillMode, tick, midiNote, velocity, tickOff);
    }

    /**
     * Add note to the 'sequenceIndex' + 'trackIndex' + 'fillMode' patternn
     * @param sequenceIndex: the index of sequence
     * @param trackIndex: the index of track
     * @param fillMode: the fill mode 'FILL_MODE_BREAK', 'FILL_MODE_END' or 'FILL_MODE_NONE'
     * @param tick: tick of note
     * @param midiNote: midi note
     * @param velocity: note's velocity
     * @param tickOff: end tick of note
     */
    public void addNote(int sequenceIndex, int trackIndex, int fillMode, int tick, int midiNote, int velocity, int tickOff) {

        MidiProjectTrack track = getTrack(trackIndex);
        // The pattern is resolved through the sequence's link for this track's id, so an index
        // pair with no link adds nothing.
        MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex, fillMode);

        if (pattern != null) {

            // The stored velocity is the velocity passed in.
            pattern.addNote(tick, midiNote, velocity, tickOff);

            // refresh automatically all tracks based on each one
            autoFill(sequenceIndex);
        }
    }

    /**
     * Delete note from current pattern
     *
     * @param tick: tick
     * @param midiNote
     */
    public void deleteNote(int tick, int midiNote) {

        deleteNote(editSequenceIndex, editTrackIndex, editPatternFillMode, tick, midiNote);
    }

    /**
     * Delete note from given pattern
     *
     * @param sequenceIndex
     * @param trackIndex
     * @param fillMode
     * @param tick
     * @param midiNote
     */
    public void deleteNote(int sequenceIndex, int trackIndex, int fillMode, int tick, int midiNote) {

        getTrack(trackIndex);

        MidiProjectPattern pattern = getPattern(sequenceIndex, trackIndex, fillMode);

        if (pattern != null) {

            pattern.deleteNoteOn(tick, midiNote);

            // refresh automatically all tracks based on each one
            autoFill(sequenceIndex);
        }
    }

    /**
     * Returns used notes for track at trackIndex
     * By making a scan all patterns for defined track
     *
     * @param trackIndex
     *
     * @return notes list
     */
    public ArrayList<Integer> getUsedNotes(int trackIndex) {

        ArrayList<Integer> notes = new ArrayList<>();

        MidiProjectTrack track = getTrack(trackIndex);

        if(track != null) {

            for (MidiProjectSequence sequence : sequences) {

                // check if patterns exists for trackIndex
                MidiProjectTrackPatternLink link = sequence.getTrackPatternLinkByTrackId(track.getId());

                if (link != null) {

                    MidiProjectPattern pattern = getPatternById(link.getPatternId());

                    if(pattern != null) {

                        // Notes are merged across all sequences without duplicates, in the order
                        // first seen.
                        for (Integer note : pattern.getUsedNotes(true)) {

                            if (!notes.contains(note)) {

                                notes.add(note);
                            }
                        }
                    }
                }
            }
        }

        return notes;
    }

    /**
     * Auto fill bass patterns from drum pattern
     * and piano pattern from chords pattern
     *
     * @param sequenceIndex
     */
    public void autoFill(int sequenceIndex) {

        autoFillBassPatternFromDrumPattern(sequenceIndex);
        autoFillPianoChordsPatternFromChordPattern(sequenceIndex);
    }

    /**
     * Auto fill bass pattern if mode is AUTO_FILL_FROM_CHORDS_TYPE_BASS
     * and drum pattern exists
     *
     * @param sequenceIndex
     */
    public void autoFillBassPatternFromDrumPattern(int sequenceIndex) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);
        // Auto fill only runs when the first track plays on MIDI channel 9 (zero based), the
        // channel the constructor gives the "Percussions" track and bank 1.
        MidiProjectTrack t = getTrack(0);

        // check if there is a drum track at 1st position
        if(sequence != null && t != null && t.getChannelNumber() == 9) {

            // get source pattern (drum's link)
            MidiProjectPattern drumPattern = getPattern(sequenceIndex, 0);

            // check if there is a bass pattern to fill for DST pattern
            for(int dstTrackIndex = 0; dstTrackIndex < tracks.size(); dstTrackIndex++) {

                // if 'autofill pattern' for track is 'AUTO_FILL_FROM_CHORDS_TYPE_BASS'
                // then fill pattern at track index
                if(getTrack(dstTrackIndex).getAutoFillFromChordsType() == MidiProjectTrack.AUTO_FILL_FROM_CHORDS_TYPE_BASS) {

                    Log.d("Volcano", "Volcano ProjectPattern::autoFillBassPatternFromDrumPattern() dstTrackIndex: " + dstTrackIndex + " is AUTO_FILL_FROM_CHORDS_TYPE_BASS");

                    // get bass pattern (current link)
                    MidiProjectPattern bassPattern = getPattern(sequenceIndex, dstTrackIndex);

                    if(drumPattern != null && bassPattern != null) {

                        // This rewrites the whole bass pattern each time a note or chord changes,
                        // so hand edits on an auto filled track do not survive the next autoFill.
                        bassPattern.fillFromDrum(0,
                                drumPattern,
                                sequence.getChordsPattern(),
                                24,
                                36,
                                127);

                        // Fill patterns are paired by position: the bass pattern's n-th fill
                        // pattern is filled from the drum pattern's n-th one, so the drum pattern
                        // needs at least as many fill patterns as the bass pattern.
                        List<MidiProjectFillPattern> fillPatterns = drumPattern.getFillPatterns();
                        int j = 0;
                        for(MidiProjectFillPattern fp : bassPattern.getFillPatterns()) {
                            MidiProjectFillPattern fillPattern = fillPatterns.get(j);
                            fp.getPattern().fillFromDrum(0,
                                    fillPattern.getPattern(),
                                    sequence.getChordsPattern(),
                                    24,
                                    36,
                                    127);
                            j++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills piano pattern from chords pattern
     *
     * @param sequenceIndex
     */
    public void autoFillPianoChordsPatternFromChordPattern(int sequenceIndex) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            // Unlike the bass fill, this uses the fixed pianoTrackIndex (2 by default), so with
            // fewer than three tracks getPattern returns null and nothing is filled.
            MidiProjectPattern pianoChordsPattern = getPattern(sequenceIndex, pianoTrackIndex);

            if(pianoChordsPattern != null) {

                // The piano pattern and each of its fill patterns are rebuilt from the sequence's
                // chords pattern with the same arguments each time.
                pianoChordsPattern.fillFromChords(
                        sequence.getChordsPattern(),
                        100,
                        60,
                        72);

                for (MidiProjectFillPattern fp : pianoChordsPattern.getFillPatterns()) {

                    fp.getPattern().fillFromChords(
                            sequence.getChordsPattern(),
                            100,
                            60,
                            72);
                }
            }
        }
    }

    /**
     * Add chord to the current edit sequence
     *
     * @param tick
     * @param root
     * @param notes
     * @param fillType
     * @return
     */
    public boolean addChord(int tick, int root, List<Integer> notes, int fillType) {

        return addChord(editSequenceIndex, tick, root, notes, fillType);
    }

    /**
     * Add chord at param sequenceIndex
     *
     * @param sequenceIndex
     * @param tick
     * @param root
     * @param notes
     * @param fillType
     * @return
     */
    public boolean addChord(int sequenceIndex, int tick, int root, List<Integer> notes, int fillType) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            // The chord is stored on the sequence and the bass and piano patterns are then rebuilt
            // from it.
            sequence.addChord(tick, root, notes, fillType);

            // refresh automatically all tracks based on each one
            autoFill(sequenceIndex);
        }

        // Always true, whether or not the sequence exists.
        return true;
    }

    /**
     * Remove chord to the current sequence
     *
     * @param tick
     * @param fillType
     * @return
     */
    public boolean removeChord(int tick, int fillType) {

        return removeChord(editSequenceIndex, tick, fillType);
    }

    /**
     * Remove chord from sequence at sequenceIndex
     *
     * @param sequenceIndex
     * @param tick
     * @param fillType
     * @return
     */
    public boolean removeChord(int sequenceIndex, int tick, int fillType) {

        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if(sequence != null) {

            sequence.removeChord(tick, fillType);

            // refresh automatically all tracks based on each one
            autoFill(sequenceIndex);
        }

        return true;
    }

    /**
     * Set the root note of the chord
     *
     * @param tick
     * @param rootNote
     * @return
     */
    public boolean setChordSequenceChordRoot(int tick, int rootNote) {

        return setChordSequenceChordRoot(editSequenceIndex, editPatternFillMode, tick, rootNote);
    }

    /**
     * Sets chords patterns root note
     *
     * @param tick
     * @param fillType
     * @return
     */
    public boolean setChordSequenceChordRoot(int sequenceIndex, int fillType, int tick, int rootNote) {
        Log.d("Volcano", "Volcano MidiProject::setChordSequenceChordRoot sequenceIndex: " + sequenceIndex + ", fillType: " + fillType + ", tick: " + tick + ", rootNote:" + rootNote);
        MidiProjectSequence sequence = getSequence(sequenceIndex);

        if (sequence != null) {
            // The chord is looked up by tick and fill type; with no chord there, nothing changes
            // and no event is sent.
            MidiProjectChord chord = sequence.getChord(tick, fillType);

            if (chord != null) {
                chord.setRoot(rootNote);

                // update automatically all tracks based on chord pattern
                autoFill(sequenceIndex);

                if(listener != null) {
                    listener.onChangeChordSequenceChord(sequenceIndex, fillType, tick, rootNote);
                }
            } else {
                Log.d("Volcano", "Volcano MidiProject::setChordSequenceChordRoot chord IS NULL sequenceIndex: " + sequenceIndex + ", fillType: " + fillType + ", tick: " + tick + ", rootNote:" + rootNote);
            }
        } else {

            Log.d("Volcano", "Volcano MidiProject::setChordSequenceChordRoot sequence IS NULL sequenceIndex: " + sequenceIndex + ", fillType: " + fillType + ", tick: " + tick + ", rootNote:" + rootNote);
        }

        return true;
    }

    /**
     * Sequencer
     */

    /**
     * Returns sequencer object
     *
     * @return sequencer
     */
    public MidiProjectSequencer getSequencer() {
        return sequencer;
    }

    /**
     * Remove item at itemIndex
     * @param itemIndex
     */
    public void removeSequencerItem(int itemIndex) {

        sequencer.removeItemAt(itemIndex);
    }

    /**
     * Set sequence id of item at 'itemIndex'
     *
     * @param itemIndex
     * @param sequenceId
     */
    public void setSequencerItemSequenceId(int itemIndex, int sequenceId) {
        // getItem's result is used without a null check.
        sequencer.getItem(itemIndex).setSequenceId(sequenceId);

        if(listener != null) {
            listener.onChangeSequencerItemSequenceId(itemIndex, sequenceId);
        }
    }

    /**
     * Set number of loop of item at 'itemIndex'
     *
     * @param itemIndex
     * @param loopCount
     */
    public void setSequencerItemNumberOfLoop(int itemIndex, int loopCount) {
        sequencer.getItem(itemIndex).setNumberOfLoop(loopCount);

        if(listener != null) {
            listener.onChangeSequencerItemNumberOfLoop(itemIndex, loopCount);
        }
    }

    /**
     *  Perform (sequence) mode settings
     */

    public int getPerformModeIntroSequenceId() {
        return performSettings.getIntroSequenceId();
    }

    public void setPerformModeIntroSequenceId(int introSequenceId) {
        performSettings.setIntroSequenceId(introSequenceId);
    }

    public int getPerformNextSequenceAutoFillMode() {
        return performSettings.getNextSequenceAutoFillMode();
    }

    public void setPerformNextSequenceAutoFillMode(int mode) {
        performSettings.setNextSequenceAutoFillMode(mode);
    }

    /**
     *  Drums preset settings
     */

    /**
     * Returns the preset a drum at 'index'
     * or the first one if index is invalid
     *
     * @param index of drum
     *
     * @return drum instance
     */
    public MidiProjectDrum getDrum(int index) {
        // An out of range index yields drum 0 rather than null; the list holds 128 entries, one
        // per MIDI note 0 to 127.
        return index >= 0  && index < drums.size() ? drums.get(index) : drums.get(0);
    }

    /**
     * Returns 'drums' list
     *
     * @return drums
     */
    ArrayList<MidiProjectDrum> getDrums() {
        return drums;
    }

    /**
     *  SoundFonts settings
     */

    /**
     * Returns sound font list. It contains only loaded
     * soundfont files.
     *
     * @return list of loaded soundfonts objects
     */
    public List<MidiProjectSoundFont> getSoundFonts() {

        return soundfonts;
    }

    /**
     * Returns soundfonts count
     *
     * @return count
     */
    public int getSoundFontsCount() {
        return soundfonts.size();
    }

    /**
     * Returns soundfont object at 'index'
     * Can return null
     *
     * @param index
     * @return soundfont object
     */
    public MidiProjectSoundFont getSoundfont(int index) {

        // A negative index is not caught here; soundfonts.get throws for it.
        if(soundfonts != null && soundfonts.size() > index) {

            return soundfonts.get(index);
        }

        return null;
    }

    /**
     * Returns the soundfont path at 'index'
     * Can return null
     *
     * @param index
     *
     * @return the path
     */
    public String getSoundfontPath(int index) {

        if(soundfonts != null && soundfonts.size() > index) {

            return soundfonts.get(index).getPath();
        }

        return null;
    }

    /**
     * Returns index of soundfont element matching path in parameter
     * Can return -1
     *
     * @param path of soundfont
     * @return index or -1 if not found
     */
    public int getSoundfontIndex(String path) {

        for(int i = 0; i < soundfonts.size(); i++) {

            String p = soundfonts.get(i).getPath();

            // The default sound font is stored with a null path, so a null argument matches that
            // entry.
            if(p == null && path == null) {

                return i;
            }

            if(p != null && p.equals(path)) {

                return i;
            }
        }

        return -1;
    }

    /**
     * Sets channel sound font path
     * @param path the path
     * @param index index of soundfont
     *
     * @deprecated use addSoundfontPath instead
     */
    @Deprecated
    public void setSoundfontPath(String path, int index) {

        if(soundfonts == null) {

            soundfonts = new ArrayList<>();
        }

        // On an empty list the path is added whatever index was passed; an index past the end
        // changes nothing.
        if(soundfonts.size() == 0) {

            soundfonts.add(new MidiProjectSoundFont(path));

            if(listener != null) {
                listener.onSoundFontAdded(path);
            }
        } else if(soundfonts.size() > index) {

            soundfonts.get(index).setPath(path);

            if(listener != null) {
                listener.onSoundFontUpdated(path);
            }
        }
    }

    /**
     * Add sound font path to end of list
     *
     * @param path
     *
     * @return true if done, false otherwise
     */
    public boolean addSoundfontPath(String path) {

        // Paths are kept unique; adding a path already in the list returns false and notifies
        // nobody.
        if(getSoundfontIndex(path) < 0) {

            soundfonts.add(new MidiProjectSoundFont(path));

            if(listener != null) {

                listener.onSoundFontAdded(path);
            }

            return true;
        }

        return false;
    }

    /**
     * Remove soundfont at index
     *
     * @param index
     */
    public void removeSoundfont(int index) {

        if(index >= 0 && index < soundfonts.size()) {

            MidiProjectSoundFont ssp = soundfonts.get(index);
            soundfonts.remove(index);

            if(listener != null) {

                // The path is read before removal so listeners learn which sound font left the
                // list.
                listener.onSoundFontRemoved(ssp.getPath());
            }
        }
    }

    /**
     *  MIDI Settings
     */

    public MidiProjectMidiSettings getMidiSettings() {

        return midiSettings;
    }

    public int getMidiInputsPitch() {

        return midiSettings.getMidiInputsPitch();
    }

    public void setMidiInputsPitch(int pitch) {

        midiSettings.setMidiInputsPitch(pitch);
    }

    /**
     *  MIDI INPUTS Check report (from pads/keys)
     */
    public MidiProjectMidiInputsMapping getMidiInputsMapping() {
        return midiInputsMapping;
    }
    public void setMidiInputsMapping(MidiProjectMidiInputsMapping mi) {
        midiInputsMapping = mi;
    }

    /**
     *  MIDI INPUTS Drum pads map
     */
    public MidiProjectDrumPadsMap getDrumPadsMap() {
        return drumPadsMap;
    }

    /**
     *  Edit pattern variation
     */
    public int getEditPatternFillMode() {
        return editPatternFillMode;
    }
    public void setEditPatternFillMode(int mode) {

        editPatternFillMode = mode;
        listener.onEditPatternFillModeChange(editPatternFillMode);
    }

    /**
     * Edit sequence
     */
    public int getEditSequenceIndex() {
        return editSequenceIndex;
    }
    public MidiProjectSequence getEditSequence() {
        // Unlike getSequence, this throws IndexOutOfBoundsException when editSequenceIndex is out
        // of range instead of returning null.
        return sequences.get(editSequenceIndex);
    }
    public void setEditSequenceIndex(int index) {

        // Setting the current index again sends no change event.
        if(index != editSequenceIndex && index >= 0 && index < sequences.size()) {

            editSequenceIndex = index;

            listener.onChangeEditSequenceIndex(editSequenceIndex);
        }
    }

    /**
     * Edit track
     */
    public int getEditTrackIndex() {
        return editTrackIndex;
    }
    public void setEditTrackIndex(int trackIndex) {
        // An out of range index is ignored and, unlike other setters, no listener is told.
        if(trackIndex >= 0 && trackIndex < tracks.size()) {
            this.editTrackIndex = trackIndex;
        }
    }

    /**
     * Gets pattern index from track's identifier with edit sequence
     */
    public int getEditPatternIndex() {

        int index = -1;

        MidiProjectSequence editSequence = getEditSequence();
        MidiProjectTrack editTrack = getEditTrack();

        if(editSequence != null) {

            if(editTrack != null) {

                MidiProjectTrackPatternLink link = editSequence.getTrackPatternLinkByTrackId(editTrack.getId());

                if(link != null) {

                    index = getPatternIndexById(link.getPatternId());
                } else {
                    Log.e("Volcano", "Volcano MidiProject::getEditPatternIndex() link IS NULL editSequenceIndex: " + editSequenceIndex + ",editTrackIndex: " + editTrackIndex);
                }
            } else {
                Log.e("Volcano", "Volcano MidiProject::getEditPatternIndex() track IS NULL editTrackIndex: " + editTrackIndex);
            }
        } else {
            Log.e("Volcano", "Volcano MidiProject::getEditPatternIndex() sequence IS NULL editSequenceIndex: " + editSequenceIndex);
        }

        return index;
    }

    /**
     * QUANTIZE
     */
    public boolean getQuantize() {
        return quantize;
    }
    public void setQuantize(boolean b) {
        quantize = b;
    }

    /**
     * View settings
     */

    public boolean showFillControls() {

        return uiSettings.showFillControls();
    }

    public void showFillControls(boolean yes) {

        // Hiding fill controls also moves editing back to the main pattern, so no hidden fill
        // variant stays selected.
        if(yes != uiSettings.showFillControls()) {

            uiSettings.showFillControls(yes);

            if(!yes) {

                // switch to no fill mode
                setEditPatternFillMode(FILL_MODE_NONE);
            }
        }
    }

    /**
     * FluidSynth Settings
     */

    public MidiProjectFluidSynthSettings getFluidSynthSettings() {

        return fluidSynthSettings;
    }

    public void setFluidSynthSettingsInt(String key, int value, int defaultValue) {

        fluidSynthSettings.setInt(key, value);

        if(listener != null) {

            listener.onFluidSynthSettingsIntChanged(key, value, defaultValue);
        }
    }

    public void setFluidSynthSettingsNum(String key, double value, int defaultValue) {

        fluidSynthSettings.setNum(key, value);

        if(listener != null) {

            listener.onFluidSynthSettingsNumChanged(key, value, defaultValue);
        }
    }

    /*
    * Call it after project updated and ready to be used in activity
    * it fixes attributes (ones are null or not existing)
    * added to new versions of project classes
     */
    public void checkVersion() {

        // Fields added to the class later are null after deserializing an older project; each is
        // replaced with its default here.
        if(midiInputsMapping == null) {

            midiInputsMapping = new MidiProjectMidiInputsMapping();
        }

        if(uiSettings == null) {

            uiSettings = new MidiProjectUiSettings();
        }

        if(midiSettings == null) {

            midiSettings = new MidiProjectMidiSettings();
        }

        if(performSettings == null) {

            performSettings = new MidiProjectPerformSettings();
        }

        if(fluidSynthSettings == null) {

            fluidSynthSettings = new MidiProjectFluidSynthSettings();
        }

        if(soundfonts == null) {

            soundfonts = new ArrayList<>();
        }

        // At least one sound font entry, the default with a null path, always exists after this.
        if(soundfonts.size() == 0) {

            // add default (null) sound font
            soundfonts.add(new MidiProjectSoundFont(null));
        }

        if(drums == null) {

            drums = new ArrayList<>();
        }

        // Older projects may hold fewer than 128 drums; the list is padded so getDrum covers every
        // MIDI note.
        while(drums.size() < 128) {

            drums.add(new MidiProjectDrum(1.0f));
        }

        for(MidiProjectSequence sequence : sequences) {

            // A zoom of zero or less cannot scale the grid editor, so it is reset to 1.
            if(sequence.getGridEditorZoom() <= 0.0f) {

                sequence.setGridEditorZoom(1.0f);
            }
        }

        for (MidiProjectPattern pattern : patterns) {

            if (pattern.getFillPatterns() == null)  {

                pattern.initFillPatterns();
            }

            for(MidiProjectTick tick : pattern.getTicks()) {

                // clearCcs is used here to give ticks from older files a cc container.
                if(tick.getCcs() == null) {

                    tick.clearCcs();
                }
            }
        }

        // Fill break and end counters for each sequencer item are created when missing.
        for(MidiProjectSequencerItem item : sequencer.getItems()) {

            if(item.getFillBreakNumbers() == null) {

                item.initFillBreakNumbers();
            }

            if(item.getFillEndNumbers() == null) {

                item.initFillEndNumbers();
            }
        }

        if(drumPadsMap == null) {

            drumPadsMap = new MidiProjectDrumPadsMap(100);
        }
    }

    /**
     * Set midi simple project for testing with FluidSynth
     */
    @Deprecated
    public void initDefault() {

        // chords track
        getChannel(0).setLabel("Chords").setProgram(1);

        // bass track
        getChannel(1).setLabel("Bass").setProgram(37);

        // melody track
        getChannel(2).setLabel("Melody").setProgram(54);

        // others tracks ...
        getChannel(9).setLabel("Percussion").setProgram(0).setProgramBanknum(128);
        addTrack(0, "Track-2");
        addTrack(1, "Track-3");
        addTrack(2, "Track-4");

        getSequence(0).setLabel("Intro").setNumberOfBars(1);
        addSequence("Verse", resolution, bpm, 4, 4, 2, 8, 4);
        addSequence("Chorus", resolution, bpm, 4, 4, 2, 8, 4);
        addSequence("Outro", resolution, bpm, 4, 4, 1, 8, 1);

        setChannelCc(0, 7, 64);

        addChord(0, 0, 48, Arrays.asList(0, 3, 7), FILL_MODE_NONE);
        addChord(0, 48, 56, Arrays.asList(0, 4, 7), FILL_MODE_NONE);
        addChord(0, 96, 51, Arrays.asList(0, 4, 7), FILL_MODE_NONE);
        addChord(0, 144, 58, Arrays.asList(0, 4, 7), FILL_MODE_NONE);

        addChord(1, 0, 60, Arrays.asList(0, 3, 7), FILL_MODE_NONE);
        addChord(1, 48, 68, Arrays.asList(0, 4, 7), FILL_MODE_NONE);
        addChord(1, 96, 63, Arrays.asList(0, 4, 7), FILL_MODE_NONE);
        addChord(1, 144, 70, Arrays.asList(0, 4, 7), FILL_MODE_NONE);

        int vel = getTrack(0).getDefaultVelocity();

        MidiProjectPattern drumTrackPattern = getPattern(0, 0);

        if (drumTrackPattern != null) {
            // At 96 ticks per beat, the hi-hat every 12 ticks is an 8th-note triplet grid of 1/8
            // beat, kick every 48 ticks is each half beat, snare falls halfway between kicks, and
            // note 51 sounds every beat; each note lasts 6 ticks.
            for (int i = 0; i < drumTrackPattern.getLengthInTick(); i++) {
                if (i % 12 == 0) {
                    drumTrackPattern.addNote(i, 42, vel, i + 6);
                }
                if (i % 48 == 0) {
                    drumTrackPattern.addNote(i, 36, vel, i + 6);
                }
                if (i % 48 == 24) {
                    drumTrackPattern.addNote(i, 38, vel, i + 6);
                }
                if (i % 96 == 0) {
                    drumTrackPattern.addNote(i, 51, vel, i + 6);
                }
            }
        }

        MidiProjectPattern bassTrackPattern = getPattern(1, 0);

        if (bassTrackPattern != null) {
            for (int i = 0; i < bassTrackPattern.getLengthInTick(); i++) {
                if (i % 6 == 0) {
                    bassTrackPattern.addNote(i, 42, vel, i + 6);
                }
                if (i % 48 == 0) {
                    bassTrackPattern.addNote(i, 36, vel, i + 6);
                }
                if (i % 48 == 24) {
                    bassTrackPattern.addNote(i, 40, vel, i + 6);
                }
                if (i % 96 == 0) {
                    bassTrackPattern.addNote(i, 51, vel, i + 6);
                }
            }
        }

        MidiProjectPattern pianoTrackPattern = getPattern(2, 0);

        if (pianoTrackPattern != null) {
            for (int i = 0; i < pianoTrackPattern.getLengthInTick(); i++) {
                if (i % 24 == 0) {
                    pianoTrackPattern.addNote(i, 42, vel, i + 6);
                }
                if (i % 48 == 0) {
                    pianoTrackPattern.addNote(i, 36, vel, i + 6);
                }
                if (i % 48 == 24) {
                    pianoTrackPattern.addNote(i, 78, vel, i + 6);
                }
                if (i % 96 == 0) {
                    pianoTrackPattern.addNote(i, 51, vel, i + 6);
                }
            }
        }

        MidiProjectPattern leadTrackPattern = getPattern(3, 0);

        if (leadTrackPattern != null) {
            for (int i = 0; i < leadTrackPattern.getLengthInTick(); i++) {
                if (i % 8 == 0) {
                    leadTrackPattern.addNote(i, 42, vel, i + 6);
                }
                if (i % 32 == 0) {
                    leadTrackPattern.addNote(i, 36, vel, i + 6);
                }
                if (i % 96 == 0) {
                    leadTrackPattern.addNote(i, 51, vel, i + 6);
                }
            }
        }

        // Every sequence is refilled once the demo notes and chords exist, so bass and piano
        // patterns match them.
        for(int i = 0; i < getSequenceCount(); i++) {

            autoFill(i);
        }
    }

    public void setListener(OnUpdateListener listener) {
        this.listener = listener;
    }

    public interface OnUpdateListener {
        void onSoloTrackChange(int trackIndex);
        void onChangeChannelMute(int channelIndex, boolean muted);
        void onChangeChannelCc(int channelIndex, int cc, int value);
        void onChangeChannelProgram(int channelIndex, int soundFontIndex, int programBankNum, int program);
        // trackIndex, muteTrack
        void onChangeTrackMute(int trackIndex, boolean muted);
        // trackIndex, toRecord
        void onChangeTrackRecord(int trackIndex, boolean toRecord);
        // track index and midi input channel number
        void onChangeTracksMidiInputChannelNumber(int trackIndex, int channelNumber);
        // sequenceIndex, division
        void onChangeSequenceDivision(int index, int division);
        // sequenceIndex, division
        void onChangeSequenceGridEditorDivision(int index, int division);
        // sequenceIndex, flag toCustomBpm (true=customBpm / false=globalBpm)
        void onChangeSequenceCustomBpm(int index, boolean isCustomBpmElseGlobalBpm);
        // sequenceIndex, bpm
        void onChangeSequenceBpm(int index, float bpm);
        // patternIndex
        void onClearPattern(int index);
        // sourcePatternId, targetPatternId
        void onImportPattern(int sourcePatternId, int targetPatternId);
        // bpm
        void onBpmChange(float bpm);
        // fill mode
        void onEditPatternFillModeChange(int fillMode);
        // track channel number
        void onChangeTrackChannelNumber(int trackIndex, int channelNumber);

        void onChangeEditSequenceIndex(int sequenceIndex);
        // item sequence id
        void onChangeSequencerItemSequenceId(int itemPosition, int sequenceId);
        // item number of loop
        void onChangeSequencerItemNumberOfLoop(int itemPosition, int numberOfLoop);

        void onChangeChordSequenceChord(int sequenceIndex, int fillType, int tick, int rootNote);

        /* SoundFont **/
        void onSoundFontAdded(String soundFontPath);
        void onSoundFontUpdated(String soundFontPath);
        void onSoundFontRemoved(String soundFontPath);

        /**
         * The third argument is passed the defaultValue given to the setter.
         */
        void onFluidSynthSettingsIntChanged(String key, int value, int oldValue);
        void onFluidSynthSettingsNumChanged(String key, double value, int oldValue);
    }
}
