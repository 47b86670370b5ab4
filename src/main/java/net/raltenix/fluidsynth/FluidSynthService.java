/*
 * Runs a native synthesizer inside an Android bound service and exposes it to in-process clients
 * through LocalBinder. onCreate passes the device's preferred output rate and buffer size to the
 * native layer, then starts a high-priority HandlerThread whose PlayerHandler creates the synth
 * and then handles every start, stop and soundfont change in queue order. Load results go back to
 * a weakly held listener on the main thread. Most other public methods check isInited and call the
 * native layer directly with nativeHandle, returning -1, 0 or null when no synth exists. A
 * Recorder thread polls the native recording buffer and writes a 16-bit stereo WAV file.
 */
package net.raltenix.fluidsynth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bound service whose fields nativeHandle, isInited and mSampleRate are written on the player
 * thread and read by public methods on the callers' threads.
 */
public class FluidSynthService extends Service {
    /**
     * Message codes handled by PlayerHandler.handleMessage; each must stay distinct, since the
     * switch picks the action by msg.what alone.
     */
    private static final int MSG_START_SYNTH = 1;
    private static final int MSG_STOP_SYNTH = 2;
    private static final int MSG_LOAD_SOUNDFONT = 3;
    private static final int MSG_ADD_SOUNDFONT = 4;
    private static final int MSG_ADD_SOUNDFONTS = 5;
    private static final int MSG_UNLOAD_SOUNDFONT = 6;
    private static final int MSG_UNLOAD_ALL_SOUNDFONTS = 7;

    /**
     * Handler on the main looper, used by the player thread to post listener callbacks so that
     * OnLoadSoundFontListener always runs on the main thread.
     */
    private Handler mMainHandler;

    static {
        // Both libraries are loaded when the class is initialized, so the native methods below can
        // be bound before any instance exists; fluidsynth is loaded before midisynth.
        System.loadLibrary("fluidsynth");
        System.loadLibrary("midisynth");
    }

    /**
     * Value returned by initPlayback and passed to every native call; it is reset to 0 when the
     * synth is destroyed.
     */
    private long nativeHandle = 0;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Becomes true only after initPlayback has produced a synth reporting a nonzero sample rate,
     * and is cleared in internalStopSynth; nearly every public method returns early or gives a
     * sentinel while it is false.
     */
    private boolean isInited = false;
    /**
     * Sample rate reported by the native synth, read by Recorder to fill in the WAV header.
     */
    private int mSampleRate = 0;

    /**
     * Created in onCreate; the soundfont methods use mPlayerHandler without a null check, so they
     * are only valid once onCreate has run.
     */
    private HandlerThread mPlayerThread = null;
    private Handler mPlayerHandler = null;

    /**
     * Returned from onBind so that clients in the same process can call getService and use the
     * service object directly.
     */
    public class LocalBinder extends Binder {
        public FluidSynthService getService() {
            return FluidSynthService.this;
        }
    }

    /**
     * Held weakly so the service does not keep the listener, such as a screen, alive; if the
     * listener has been collected, callbacks are dropped without notice.
     */
    private WeakReference<OnLoadSoundFontListener> mOnLoadSoundFontListenerRef = null;

    @Override
    public IBinder onBind(Intent arg0) {
        // The same binder is returned for every intent; the intent is not inspected.
        return mBinder;
    }

    /**
     * Only one listener is kept at a time; passing null removes the current one, and a new
     * listener replaces the old one.
     */
    public void setOnLoadSoundFontListener(OnLoadSoundFontListener listener){
        if(listener == null){
            mOnLoadSoundFontListenerRef = null;
        }else{
            mOnLoadSoundFontListenerRef = new WeakReference<>(listener);
        }

    }

    /**
     * Callbacks run on the main thread after a load or add request; onError is also sent when no
     * synth exists or the path is empty or null.
     */
    public interface OnLoadSoundFontListener{
        void onLoaded();
        void onError();
    }

    /**
     * Set while a recording thread exists and cleared by stopRecording once that thread has been
     * joined.
     */
    private Recorder mRecorder = null;

    /**
     * Start recording of audio data to the provided file.
     *
     * @param file the file to write too
     */
    public void startRecording(File file) {
        // The request is ignored without notice when no synth exists, a recording is already
        // running or the file is null.
        if (!isInited || isRecording() || file == null)
            return;

        // The writer thread is started before native recording is switched on, so it is already
        // polling when data starts to be buffered.
        mRecorder = new Recorder(file);
        mRecorder.start();
        nativeStartRecording(nativeHandle);
    }

    /**
     * Stop recording.
     */
    public void stopRecording() {
        if (!isInited || !isRecording())
            return;

        // Native recording is switched off first, then the loop flag is cleared, and join blocks
        // the caller until the WAV sizes have been written and the file is closed.
        nativeStopRecording(nativeHandle);
        mRecorder.stopRecording();
        try {
            mRecorder.join();
        } catch (InterruptedException ex) {
            // If the join is interrupted, the field is still cleared below even though the thread
            // may still be writing.
            ex.printStackTrace();
        }
        mRecorder = null;
    }

    /**
     * {@code true} if recording.
     */
    public boolean isRecording() {
        // The field is read once into a local, so the null check and isAlive act on the same
        // object even if another thread clears the field in between.
        Recorder recorder = mRecorder;
        return recorder != null && recorder.isAlive();
    }

    /**
     * Returns 0 rather than -1 when no synth exists, so callers see an empty list of soundfonts.
     */
    public int getSoundFontCount() {
        if (isInited){
            return nativeGetSoundFontCount(nativeHandle);
        }else{
            return 0;
        }
    }

    public SoundFont getSoundFont(int index){
        if (isInited) {
            return nativeGetSoundFont(nativeHandle, index);
        }else{
            return null;
        }
    }

    public SoundFont getSoundFontById(int id){
        if (isInited){
            return nativeGetSoundFontById(nativeHandle, id);
        }else{
            return null;
        }

    }

    /**
     * Asynchronous: the path is queued to the player thread and the result arrives later through
     * OnLoadSoundFontListener, either onLoaded or onError.
     */
    public void loadSoundFont(String path){
        Message msg = mPlayerHandler.obtainMessage(MSG_LOAD_SOUNDFONT, path);
        mPlayerHandler.sendMessage(msg);
    }

    /**
     * Queued like loadSoundFont and reported through the same listener, but it calls
     * nativeAddSoundFont on the player thread.
     */
    public void addSoundFont(String path){
        Message msg = mPlayerHandler.obtainMessage(MSG_ADD_SOUNDFONT, path);
        mPlayerHandler.sendMessage(msg);
    }

    /**
     * The whole array travels as one message, so the listener gets a single onLoaded or onError
     * for the batch.
     */
    public void addSoundFonts(String[] paths){
        Message msg = mPlayerHandler.obtainMessage(MSG_ADD_SOUNDFONTS, paths);
        mPlayerHandler.sendMessage(msg);
    }

    public void unloadSoundFont(int id){
        // The id is passed as arg1, which is what the handler reads.
        Message msg = mPlayerHandler.obtainMessage(MSG_UNLOAD_SOUNDFONT, id, 0);
        mPlayerHandler.sendMessage(msg);
    }

    /**
     * Queued behind any earlier load or add requests; no listener callback follows.
     */
    public void unloadAllSoundFonts(){
        Message msg = mPlayerHandler.obtainMessage(MSG_UNLOAD_ALL_SOUNDFONTS);
        mPlayerHandler.sendMessage(msg);
    }

    /**
     * Builds one log line with each byte as two hex digits; bytes F0 7E give "Received: 0xF0,
     * 0x7E, ".
     */
    private void logMidiMessage(byte[] buf, int offset, int count) {
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("Received: ");
        for (int i = 0; i < count; i++) {
            logMsg.append(String.format("0x%02X, ", buf[offset + i]));
        }

        Log.i("SynthEngine", logMsg.toString());
    }

    /**
     * Forwards a 2- or 3-byte channel message; the length check runs before the isInited check, so
     * a bad count throws even when no synth exists.
     */
    public void send(byte[] buf, int offset, int count) {
        if (count > 3 || count < 2)
            throw new IllegalArgumentException("count must be 2 or 3!");

        if (!isInited)
            return;

        byte b = buf[offset];
        // The status byte is split into its high nibble and its low nibble; 0x93 gives command
        // 0x90 (note on) and channel 3.
        byte command = (byte) (b & 0xF0);
        byte channel = (byte) (b & 0x0F);
        // Both sides are compared as signed bytes, so (byte) 0x90 matches the masked value even
        // though it is negative in Java.
        if (command == (byte) 0x80 // Note off
                || command == (byte) 0x90 // Note on
                || command == (byte) 0xB0 // CC message
                || command == (byte) 0xC0 // Program change
                || command == (byte) 0xD0 // Channel pressure
                || command == (byte) 0xE0 // Pitch bend
                ) {
            // For 2-byte messages such as program change or channel pressure, 0 is passed as the
            // second data byte; any other command, such as 0xA0 or system messages, is only
            // logged.
            sendChannelEvent(nativeHandle, command, channel, buf[offset + 1], count == 3 ? buf[offset + 2] : 0);
        } else {
            logMidiMessage(buf, offset, count);
        }
    }

    /**
     * Returns null rather than an empty array when no synth exists.
     */
    public Preset[] getPresets(){
        if (!isInited)
            return null;

        return nativeGetPresets(nativeHandle);
    }

    public Preset getChannelPreset(int channelNr){
        if (!isInited)
            return null;

        return nativeGetChannelPreset(nativeHandle, channelNr);
    }

    /**
     * Assign a preset for a bank and a program.
     *
     * @param soundfontId the soundfont id to use
     * @param bank the bank number
     * @param program the program number
     */
    public void assignPreset(int soundfontId, int bank, int program){
        if (!isInited)
            return;

        nativeAssignPreset(nativeHandle, soundfontId, bank, program);
    }

    /**
     * Set instrument on a MIDI channel.
     *
     * @param channel the MIDI channel
     * @param soundfontId the soundfont id
     * @param bank the bank number
     * @param program the program number
     */
    public void programSelect(int channel, int soundfontId, int bank, int program){
        if (!isInited)
            return;

        nativeProgramSelect(nativeHandle, channel, soundfontId, bank, program);
    }

    /**
     * Rebuilds the full bank list on every call and returns only its size.
     */
    public int getBanksCount(List<Integer> filterSoundFontIdList, boolean allBanksOnMultipleSoundFonts){
        return getBanksList(filterSoundFontIdList, allBanksOnMultipleSoundFonts).size();
    }

    /**
     * Expects a running synth, as it iterates getPresets directly. A null or empty filter includes
     * every soundfont. With presets (sf1, bank 0), (sf2, bank 0) and (sf1, bank 128),
     * allBanksOnMultipleSoundFonts=true yields keys "0" and "128", so 2 banks, and bank 0 keeps
     * sf1 because sf1 comes first. With false, the keys are "1_0", "2_0" and "1_128", giving 3
     * banks.
     */
    public List<Bank> getBanksList(List<Integer> filterSoundFontIdList, boolean allBanksOnMultipleSoundFonts){
        List<Bank> banks = new ArrayList<>();

        Set<String> keys = new HashSet<>();
        // The output keeps the order of the native preset array, and for each key only the first
        // preset seen is kept.
        for (Preset preset : getPresets()){
            if (filterSoundFontIdList == null || filterSoundFontIdList.size() == 0 || filterSoundFontIdList.contains(preset.soundfontId)) {
                String key;
                if (allBanksOnMultipleSoundFonts){
                    key = String.valueOf(preset.banknum);
                }else{
                    key = preset.soundfontId + "_" + preset.banknum;
                }

                if (!keys.contains(key)){
                    banks.add(new Bank(preset.banknum, preset.soundfontId));
                    keys.add(key);
                }
            }
        }

        return banks;
    }

    /**
     * Get the number of delay line used in the chorus effect.
     *
     * @return the number of delay line
     */
    public int getChorusNr(){
        // -1 is the sentinel for "no synth" here and in the other chorus, reverb and portamento
        // getters, so it cannot be told apart from a real value of -1.
        return isInited ? nativeGetChorusNr(nativeHandle) : -1;
    }

    /**
     * Get output level of the chorus effect.
     *
     * @return the output level.
     */
    public double getChorusLevel(){
        return isInited ? nativeGetChorusLevel(nativeHandle) : -1;
    }

    /**
     * Get the modulation speed in the chorus effect.
     *
     * @return the modulation speed in Hz
     */
    public double getChorusSpeed(){
        return isInited ? nativeGetChorusSpeed(nativeHandle) : -1;
    }

    /**
     * Get the modulation depth of the chorus effect .
     *
     * @return the modulation depth in ms
     */
    public double getChorusDepth(){
        return isInited ? nativeGetChorusDepth(nativeHandle) : -1;
    }

    /**
     * Get the type of the chorus effect.
     *
     * @return the type
     */
    public int getChorusType(){
        return isInited ? nativeGetChorusType(nativeHandle) : -1;
    }

    /**
     * Activate or inactivate the chorus effect.
     *
     * @param on {@code 1} if you want to activate the chorus effect, else {@code 0}
     */
    public void setChorusOn(int on){
        // Takes an int flag rather than a boolean; the value is passed to the native layer
        // unchanged.
        if (!isInited)
            return;

        nativeSetChorusOn(nativeHandle, on);
    }

    /**
     * Set all chorus parameters in one call.
     *
     * @param nr the number of delay line used in the chorus effect
     * @param level the output level of the chorus effect
     * @param speed the modulation speed in Hz
     * @param depth the modulation depth in ms
     * @param type the type
     */
    public void setChorus(int nr, double level, double speed, double depth, int type){
        // Ignored without notice when no synth exists, like every other setter in this class.
        if (!isInited)
            return;

        nativeSetChorus(nativeHandle, nr, level, speed, depth, type);
    }

    /**
     * The reverb getters return -1 when no synth exists and otherwise read the current value from
     * the native synth.
     */
    public double getReverbRoomSize(){
        return isInited ? nativeGetReverbRoomSize(nativeHandle) : -1;
    }

    public void setReverbRoomSize(double value) {
        if (!isInited)
            return;

        nativeSetReverbRoomSize(nativeHandle, value);
    }

    public double getReverbDamping(){
        return isInited ? nativeGetReverbDamping(nativeHandle) : -1;
    }

    public void setReverbDamping(double value) {
        if (!isInited)
            return;

        nativeSetReverbDamping(nativeHandle, value);
    }

    public double getReverbWidth(){
        return isInited ? nativeGetReverbWidth(nativeHandle) : -1;
    }

    public void setReverbWidth(double value) {
        if (!isInited)
            return;

        nativeSetReverbWidth(nativeHandle, value);
    }

    public double getReverbLevel(){
        return isInited ? nativeGetReverbLevel(nativeHandle) : -1;
    }

    public void setReverbLevel(double value) {
        if (!isInited)
            return;

        nativeSetReverbLevel(nativeHandle, value);
    }

    /**
     * Activate or inactivate the reverb effect.
     *
     * @param on {@code 1} if you want to activate the reverb effect, else {@code 0}
     */
    public void setReverbOn(int on){
        if (!isInited)
            return;

        nativeSetReverbOn(nativeHandle, on);
    }

    /**
     * Set all reverb parameters in one call.
     * This function is a convenient way to set all the reverb parameters.
     *
     * @param roomsize room size
     * @param damping damping
     * @param width width
     * @param level level
     */
    public void setReverb(double roomsize, double damping, double width, double level){
        if (!isInited)
            return;

        nativeSetReverb(nativeHandle, roomsize, damping, width, level);
    }

    /**
     * The channel number goes to the native layer unchecked; -1 means no synth exists.
     */
    public int getPortamentoMode(int chan){
        return isInited ? nativeGetPortamentoMode(nativeHandle, chan) : -1;
    }

    public void setPortamentoMode(int chan, int value) {
        if (!isInited)
            return;

        nativeSetPortamentoMode(nativeHandle, chan, value);
    }

    /**
     * Unlike most getters, returns 0.0f rather than -1 when no synth exists.
     */
    public float getGain() {
        if (!isInited)
            return 0.0f;

        return nativeGetGain(nativeHandle);
    }

    public void setGain(float value) {
        if (!isInited)
            return;

        nativeSetGain(nativeHandle, value);
    }

    /**
     * Named settings are read and written by name in the native layer; when no synth exists the
     * getters return null for strings and -1 for numbers, and the setters do nothing.
     */
    public String settingsGetStr(String name){
        return isInited ? nativeSettingsGetStr(nativeHandle, name) : null;
    }

    public int settingsGetInt(String name){
        return isInited ? nativeSettingsGetInt(nativeHandle, name) : -1;
    }

    public void settingsSetInt(String name, int value){
        if (isInited)
            nativeSettingsSetInt(nativeHandle, name, value);
    }

    public double settingsGetNum(String name){
        return isInited ? nativeSettingsGetNum(nativeHandle, name) : -1;
    }

    public void settingsSetNum(String name, double value){
        if (isInited)
            nativeSettingsSetNum(nativeHandle, name, value);
    }

    /**
     * Reads a controller value for a channel; -1 when no synth exists.
     */
    public int getCc(int chan, int ctrl){
        return isInited ? nativeGetCc(nativeHandle, chan, ctrl) : -1;
    }

    public void cc(int chan, int ctrl, int value){
        if (isInited)
            nativeCc(nativeHandle, chan, ctrl, value);
    }

    /**
     * Runs on the caller's thread, not the player thread; mOutGain must not be null, because it is
     * unboxed to a double for the native call.
     */
    public void render(String midiFilePath, String soundFontFilePath, String outputWavFilePath, Double mOutGain){
        if (isInited)
            nativeRender(nativeHandle, midiFilePath, soundFontFilePath, outputWavFilePath, mOutGain);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("FluidSynthService", "onCreate()");
        // Created before the player thread starts, so it already exists when the first load result
        // is posted.
        mMainHandler = new Handler(Looper.getMainLooper());

        try{
            // The device's preferred output sample rate and frames per buffer are read as strings
            // and handed to the native layer before the synth is created.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            String outputSampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            int outputSampleRate = Integer.parseInt(outputSampleRateStr);
            String outputFramesPerBufferStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            int outputFramesPerBuffer = Integer.parseInt(outputFramesPerBufferStr);
            setDefaultStreamValues(outputSampleRate, outputFramesPerBuffer);
        }catch (Exception ex){}

        // THREAD_PRIORITY_AUDIO gives the thread that creates the synth and loads soundfonts a
        // high scheduling priority.
        mPlayerThread = new HandlerThread("PlayerThread", Process.THREAD_PRIORITY_AUDIO);
        mPlayerThread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mPlayerHandler = new PlayerHandler(mPlayerThread.getLooper());
        // Creating the synth is queued rather than done here, so isInited stays false until the
        // player thread has handled the message, and calls made right after onCreate may be
        // ignored.
        mPlayerHandler.sendEmptyMessage(MSG_START_SYNTH);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FluidSynthService", "onDestroy()");

        // quitSafely lets every message already queued, including this stop, run before the looper
        // ends; join then blocks until the synth has been destroyed.
        mPlayerHandler.sendEmptyMessage(MSG_STOP_SYNTH);
        mPlayerThread.quitSafely();
        try {
            mPlayerThread.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the cores reserved for this process on API 24 and later, or an empty array on older
     * versions or when the query throws; initPlayback receives either one.
     */
    private int[] getExclusiveCores() {
        int[] cores = new int[0];
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.w("SynthEngine", "getExclusiveCores() not supported. Only available on API 24+");
        } else {
            try {
                cores = Process.getExclusiveCores();
            } catch (Exception ex) {
            }
        }

        return cores;
    }

    /**
     * All native methods are static and take the handle from initPlayback as their first argument;
     * the Recorder treats the return of fillRecordingBuffer as the number of bytes written into
     * the buffer.
     */
    private static native long initPlayback(int[] cores);
    private static native void destroyPlayback(long nativePlayer);
    private static native void sendChannelEvent(long nativePlayer, int command, int channel, int data1, int data2);
    private static native void nativeStartRecording(long nativePlayer);
    private static native void nativeStopRecording(long nativeHandle);
    private static native int fillRecordingBuffer(long nativeHandle, ByteBuffer buffer);
    private static native void nativeSetGain(long nativeHandle, float gain);
    private static native float nativeGetGain(long nativeHandle);
    private static native int nativeGetSoundFontCount(long nativeHandle);
    private static native SoundFont nativeGetSoundFont(long nativeHandle, int index);
    private static native SoundFont nativeGetSoundFontById(long nativeHandle, int index);
    private static native int nativeLoadSoundFont(long nativeHandle, String path);
    private static native void nativeUnloadSoundFont(long nativeHandle, int id);
    private static native void nativeUnloadAllSoundFonts(long nativeHandle);
    private static native int nativeAddSoundFont(long nativeHandle, String path);
    private static native boolean nativeAddSoundFonts(long nativeHandle, String[] paths);
    private static native Preset[] nativeGetPresets(long nativeHandle);
    private static native Preset nativeGetChannelPreset(long nativeHandle, int channelNr);
    private static native void nativeAssignPreset(long nativeHandle, int soundfontId, int bank, int program);
    private static native void nativeProgramSelect(long nativeHandle, int channel, int soundfontId, int bank, int program);
    private static native int nativeSettingsGetInt(long nativeHandle, String name);
    private static native String nativeSettingsGetStr(long nativeHandle, String name);
    private static native void nativeSettingsSetInt(long nativeHandle, String name, int value);
    private static native double nativeSettingsGetNum(long nativeHandle, String name);
    private static native void nativeSettingsSetNum(long nativeHandle, String name, double value);
    private static native int nativeGetPortamentoMode(long nativeHandle, int chan);
    private static native void nativeSetPortamentoMode(long nativeHandle, int chan, int value);
    private static native int nativeGetChorusNr(long nativeHandle);
    private static native void nativeSetChorusOn(long nativeHandle, int on);
    private static native double nativeGetChorusLevel(long nativeHandle);
    private static native double nativeGetChorusSpeed(long nativeHandle);
    private static native double nativeGetChorusDepth(long nativeHandle);
    private static native int nativeGetChorusType(long nativeHandle);
    private static native void nativeSetChorus(long nativeHandle, int nr, double level, double speed, double depth_ms, int type);
    private static native int nativeGetCc(long nativeHandle, int chan, int ctrl);
    private static native void nativeCc(long nativeHandle, int chan, int ctrl, int value);
    private static native double nativeGetReverbRoomSize(long nativeHandle);
    private static native void nativeSetReverbRoomSize(long nativeHandle, double value);
    private static native double nativeGetReverbDamping(long nativeHandle);
    private static native void nativeSetReverbDamping(long nativeHandle, double value);
    private static native double nativeGetReverbWidth(long nativeHandle);
    private static native void nativeSetReverbWidth(long nativeHandle, double value);
    private static native double nativeGetReverbLevel(long nativeHandle);
    private static native void nativeSetReverbLevel(long nativeHandle, double value);
    private static native void nativeSetReverbOn(long nativeHandle, int on);
    private static native void nativeSetReverb(long nativeHandle, double roomsize, double damping, double width, double level);
    private static native int nativeGetSampleRate(long nativeHandle);
    private static native void setDefaultStreamValues(int optimalSampleRate, int optimalFramesPerBurst);
    private static native void nativeRender(long nativeHandle, String midiFilePath, String soundFontFilePath, String outputWavFilePath, double mOutGain);

    /**
     * Runs on mPlayerThread, so synth creation, destruction and soundfont changes happen one at a
     * time in the order they were requested.
     */
    private class PlayerHandler extends Handler {

        PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SYNTH:
                    internalStartSynth();
                    break;
                case MSG_STOP_SYNTH:
                    internalStopSynth();
                    break;
                case MSG_LOAD_SOUNDFONT:
                    internalLoadSoundFont((String)msg.obj);
                    break;
                case MSG_ADD_SOUNDFONT:
                    internalAddSoundFont((String)msg.obj);
                    break;
                case MSG_ADD_SOUNDFONTS:
                    internalAddSoundFonts((String[]) msg.obj);
                    break;
                case MSG_UNLOAD_SOUNDFONT:
                    // arg1 carries the soundfont id set by unloadSoundFont; obj is not used for
                    // this message.
                    internalUnloadSoundFont((int)msg.arg1);
                    break;
                case MSG_UNLOAD_ALL_SOUNDFONTS:
                    internalUnloadAllSoundFonts();
                    break;
                default:
                    break;
            }
        }

        /**
         * Any existing synth is destroyed first, so a repeated start message does not leave an
         * earlier one behind.
         */
        private void internalStartSynth() {
            internalStopSynth();
            nativeHandle = initPlayback(getExclusiveCores());
            mSampleRate = nativeGetSampleRate(nativeHandle);
            // A sample rate of 0 means the synth is not treated as started, and every public call
            // stays a no-op or returns its sentinel.
            if (mSampleRate != 0)
                isInited = true;
        }

        private void internalStopSynth() {
            if (isInited) {
                // Recording is stopped while isInited is still true, since stopRecording returns
                // early otherwise; this also joins the recorder so that it no longer reads from
                // the handle when destroyPlayback frees it.
                stopRecording();
                destroyPlayback(nativeHandle);
                nativeHandle = 0;
                isInited = false;
            }
        }

        private void internalLoadSoundFont(final String path) {
            // An empty or null path, or a missing synth, is reported as onError on the main thread
            // without calling the native layer.
            if (!isInited || TextUtils.isEmpty(path)) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener listener = mOnLoadSoundFontListenerRef.get();
                            if (listener != null)
                                listener.onError();
                        }
                    }
                });

                return;
            }

            // A return value above 0 counts as success; 0 or a negative value is reported as
            // onError.
            if (nativeLoadSoundFont(nativeHandle, path) > 0){
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener listener = mOnLoadSoundFontListenerRef.get();
                            if (listener != null)
                                listener.onLoaded();
                        }
                    }
                });
            }else{
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener listener = mOnLoadSoundFontListenerRef.get();
                            if (listener != null)
                                listener.onError();
                        }
                    }
                });
            }
        }

        private void internalAddSoundFont(final String path) {
            // Same checks as the load path: a missing synth or an empty path is reported as
            // onError.
            if (!isInited || TextUtils.isEmpty(path)) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener listener = mOnLoadSoundFontListenerRef.get();
                            if (listener != null)
                                listener.onError();
                        }
                    }
                });

                return;
            }

            // As with loading, only a result above 0 leads to onLoaded.
            if (nativeAddSoundFont(nativeHandle, path) > 0){
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener listener = mOnLoadSoundFontListenerRef.get();
                            if (listener != null)
                                listener.onLoaded();
                        }
                    }
                });
            }else{
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener listener = mOnLoadSoundFontListenerRef.get();
                            if (listener != null)
                                listener.onError();
                        }
                    }
                });
            }
        }

        private void internalAddSoundFonts(final String[] paths) {
            // Only a null array is rejected here; an empty array is still passed to the native
            // call, which decides the outcome.
            if (!isInited || paths == null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener listener = mOnLoadSoundFontListenerRef.get();
                            if (listener != null)
                                listener.onError();
                        }
                    }
                });

                return;
            }

            // The native call returns a single boolean for the whole batch, so a partial failure
            // cannot be told apart from a full one.
            if (nativeAddSoundFonts(nativeHandle, paths)){
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener listener = mOnLoadSoundFontListenerRef.get();
                            if (listener != null)
                                listener.onLoaded();
                        }
                    }
                });
            }else{
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener listener = mOnLoadSoundFontListenerRef.get();
                            if (listener != null)
                                listener.onError();
                        }
                    }
                });
            }
        }

        /**
         * No listener callback follows an unload; the request is dropped when no synth exists.
         */
        private void internalUnloadSoundFont(int id) {
            if (isInited)
                nativeUnloadSoundFont(nativeHandle, id);
        }

        private void internalUnloadAllSoundFonts() {
            if (isInited)
                nativeUnloadAllSoundFonts(nativeHandle);
        }
    }

    /**
     * Recorder thread. Recording to file occurs on this thread.
     */
    private class Recorder extends Thread {

        /**
         * The WAV header below declares 16-bit samples to match the data from fillRecordingBuffer.
         */
        private static final short BITS_PER_SAMPLE = 16;

        /**
         * Chunk identifiers are written as raw ASCII bytes, which have no byte order to swap.
         */
        private final byte[] RIFF = {'R', 'I', 'F', 'F'};
        private final byte[] WAVEfmt_ = {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '};
        private final byte[] DATA = {'d', 'a', 't', 'a'};
        private final File mRecordingFile;
        /**
         * Starts true and is cleared by stopRecording from another thread; the atomic flag makes
         * that change visible to the loop.
         */
        private final AtomicBoolean mRecording = new AtomicBoolean(true);
        private final ByteBuffer mBuffer;

        Recorder(File recordingFile) {
            mRecordingFile = recordingFile;
            // 1 second of 16bit 48.0kHz stereo => 192000 bytes
            mBuffer = ByteBuffer.allocateDirect(192000);
            // Bulk get of bytes copies the raw bytes whatever the order is, so this order only
            // matters for typed reads.
            mBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        @Override
        public void run() {
            // DataOutputStream writes numbers big-endian, so each WAV field is passed through
            // reverseBytes; writeInt(Integer.reverseBytes(16)) writes the bytes 10 00 00 00.
            try (DataOutputStream output = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(mRecordingFile)))) {
                final int format = 1; // PCM
                final short channels = 2; // Stereo
                final int bitDepth = BITS_PER_SAMPLE;
                final int sampleRate = mSampleRate;
                // The byte rate is sampleRate × channels × bits / 8; at 48000 Hz this gives 48000
                // × 2 × 16 / 8 = 192000 bytes per second.
                final int bitRate = sampleRate * channels * bitDepth / Byte.SIZE;

                output.write(RIFF); // 0 - RIFF
                // Written as 0 and patched after recording ends, because the final length is not
                // known yet.
                output.writeInt(0); // 4 - how big is the rest of this file?
                output.write(WAVEfmt_); // 8 - WAVE fmt
                output.writeInt(Integer.reverseBytes(16)); // 16 - size of this chunk
                output.writeShort(Short.reverseBytes((short) format)); // 20 - what is the audio format? 1 for PCM = Pulse Code Modulation
                output.writeShort(Short.reverseBytes(channels)); // 22 - mono or stereo? 1 or 2?  (or 5 or ???)
                output.writeInt(Integer.reverseBytes(sampleRate)); // 24 - samples per second (numbers per second)
                output.writeInt(Integer.reverseBytes(bitRate)); // 28 - bytes per second
                // Block align is 2 × 16 / 8 = 4 bytes per stereo frame.
                output.writeShort(Short.reverseBytes((short) ((channels * bitDepth) / Byte.SIZE))); // 32 - # of bytes in one sample, for all channels
                output.writeShort(Short.reverseBytes((short) bitDepth)); // 34 - how many bits in a sample(number)?  usually 16 or 24
                output.write(DATA); // 36 - data
                output.writeInt(0); // 40 - how big is this data chunk
                // Counts only the audio bytes written after the 44-byte header; it is used for
                // both size fields at the end.
                int byteCount = 0;
                while (mRecording.get()) {
                    // Rewinding sets the position to 0, so get below copies the readBytes bytes
                    // from the start of the buffer.
                    mBuffer.rewind();
                    final int readBytes = fillRecordingBuffer(nativeHandle, mBuffer);
                    byteCount += readBytes;
                    // readBytes never exceeds the 192000-byte capacity; the bytes are copied out,
                    // as a direct buffer need not expose a backing array.
                    byte[] bytes = new byte[readBytes];
                    mBuffer.get(bytes);
                    output.write(bytes);

                    try {
                        // The loop polls every 50 ms; at 48 kHz stereo 16-bit that much audio is
                        // 48000 × 4 × 0.05 = 9600 bytes, far below the buffer's capacity.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // close file and write file size and data size into the RIFF file's length and data size parts
                try {
                    // The stream is closed before the file is reopened, so all buffered audio is
                    // on disk before the header is patched.
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    RandomAccessFile wavFile = new RandomAccessFile(mRecordingFile, "rw");
                    wavFile.seek(4); // update RIFF size
                    // The RIFF size excludes the first 8 bytes: 4 for "WAVE", 24 for the fmt chunk
                    // and 8 for the data header make 36, so 192000 audio bytes give 192036.
                    wavFile.writeInt(Integer.reverseBytes(36 + byteCount));
                    wavFile.seek(40); // update data chunk size
                    // Offset 40 holds the data chunk length, which is the plain audio byte count.
                    wavFile.writeInt(Integer.reverseBytes(byteCount));
                    wavFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Stop recording.
         */
        void stopRecording() {
            // Only clears the flag, so the loop ends after its current pass; callers join the
            // thread to wait for the header patch.
            mRecording.set(false);
        }
    }
}
