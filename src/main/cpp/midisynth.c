/* The natives of net.raltenix.fluidsynth.FluidSynthService that the app calls, on FluidSynth. */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "midisynth.h"

#define JNI(name) Java_net_raltenix_fluidsynth_FluidSynthService_##name
#define SYNTH(handle) ((midisynth_t *) (intptr_t) (handle))

/* The device's preferred stream values, stored by setDefaultStreamValues (0: FluidSynth's). */
static int default_sample_rate;
static int default_frames_per_burst;

/* A Java string from a SoundFont's name or preset name; bytes outside ASCII become '?'. */
static jstring ascii_string(JNIEnv *env, const char *s)
{
    char buf[256];
    size_t i;

    for (i = 0; s && s[i] && i < sizeof buf - 1; i++)
        buf[i] = (s[i] & 0x80) ? '?' : s[i];
    buf[i] = '\0';
    return (*env)->NewStringUTF(env, buf);
}

static jobject new_soundfont(JNIEnv *env, fluid_sfont_t *sfont)
{
    jclass cls;
    jstring name;

    if (sfont == NULL)
        return NULL;
    cls = (*env)->FindClass(env, "net/raltenix/fluidsynth/SoundFont");
    /* the name is the path it was loaded from, as the Java side passed it */
    name = (*env)->NewStringUTF(env, fluid_sfont_get_name(sfont));
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V"),
                             fluid_sfont_get_id(sfont), name);
}

static jobject new_preset(JNIEnv *env, jclass cls, fluid_preset_t *preset)
{
    jstring name = ascii_string(env, fluid_preset_get_name(preset));
    jobject result = (*env)->NewObject(env, cls,
            (*env)->GetMethodID(env, cls, "<init>", "(IIILjava/lang/String;)V"),
            fluid_sfont_get_id(fluid_preset_get_sfont(preset)), fluid_preset_get_banknum(preset),
            fluid_preset_get_num(preset), name);
    (*env)->DeleteLocalRef(env, name);
    return result;
}

JNIEXPORT void JNICALL JNI(setDefaultStreamValues)(JNIEnv *env, jclass cls, jint rate, jint frames)
{
    default_sample_rate = rate;
    default_frames_per_burst = frames;
}

/* cores: the device's exclusive CPU cores, for pinning an audio callback thread; the file output
 * (midisynth_output.c) has none to pin. */
JNIEXPORT jlong JNICALL JNI(initPlayback)(JNIEnv *env, jclass cls, jintArray cores)
{
    midisynth_t *ms = calloc(1, sizeof *ms);

    if (ms == NULL)
        return 0;
    ms->settings = new_fluid_settings();
    if (ms->settings && default_sample_rate > 0)
        fluid_settings_setnum(ms->settings, "synth.sample-rate", default_sample_rate);
    ms->synth = ms->settings ? new_fluid_synth(ms->settings) : NULL;
    if (ms->synth == NULL) {
        delete_fluid_settings(ms->settings);
        free(ms);
        return 0;
    }
    ms->output = midisynth_open_output(env, ms->settings, ms->synth, default_frames_per_burst);
    return (jlong) (intptr_t) ms;
}

JNIEXPORT void JNICALL JNI(destroyPlayback)(JNIEnv *env, jclass cls, jlong handle)
{
    midisynth_t *ms = SYNTH(handle);

    if (ms == NULL)
        return;
    midisynth_close_output(ms->output);
    delete_fluid_synth(ms->synth);
    delete_fluid_settings(ms->settings);
    free(ms);
}

JNIEXPORT jint JNICALL JNI(nativeGetSampleRate)(JNIEnv *env, jclass cls, jlong handle)
{
    double rate = 0;

    if (handle == 0 || fluid_settings_getnum(SYNTH(handle)->settings, "synth.sample-rate", &rate) != FLUID_OK)
        return 0;
    return (jint) rate;
}

/* command and data arrive as sign-extended bytes */
JNIEXPORT void JNICALL JNI(sendChannelEvent)(JNIEnv *env, jclass cls, jlong handle, jint command,
                                             jint channel, jint data1, jint data2)
{
    fluid_synth_t *synth = handle ? SYNTH(handle)->synth : NULL;

    if (synth == NULL)
        return;
    channel &= 0x0F;
    data1 &= 0x7F;
    data2 &= 0x7F;
    switch (command & 0xF0) {
    case 0x80: fluid_synth_noteoff(synth, channel, data1); break;
    case 0x90: fluid_synth_noteon(synth, channel, data1, data2); break;
    case 0xB0: fluid_synth_cc(synth, channel, data1, data2); break;
    case 0xC0: fluid_synth_program_change(synth, channel, data1); break;
    case 0xD0: fluid_synth_channel_pressure(synth, channel, data1); break;
    case 0xE0: fluid_synth_pitch_bend(synth, channel, data1 | (data2 << 7)); break;
    }
}

JNIEXPORT void JNICALL JNI(nativeSetGain)(JNIEnv *env, jclass cls, jlong handle, jfloat gain)
{
    if (handle)
        fluid_synth_set_gain(SYNTH(handle)->synth, gain);
}

JNIEXPORT jfloat JNICALL JNI(nativeGetGain)(JNIEnv *env, jclass cls, jlong handle)
{
    return handle ? fluid_synth_get_gain(SYNTH(handle)->synth) : 0;
}

/* Recording: the output keeps what it plays between start and stop; each fill hands on as much of
 * it as the direct buffer holds, as 16-bit stereo frames, and returns the byte count. */

static void set_recording(jlong handle, int on)
{
    midisynth_output_t *out = handle ? SYNTH(handle)->output : NULL;

    if (out == NULL)
        return;
    pthread_mutex_lock(&out->lock);
    if (on)
        out->rec_len = 0;
    out->recording = on;
    pthread_mutex_unlock(&out->lock);
}

JNIEXPORT void JNICALL JNI(nativeStartRecording)(JNIEnv *env, jclass cls, jlong handle)
{
    set_recording(handle, 1);
}

JNIEXPORT void JNICALL JNI(nativeStopRecording)(JNIEnv *env, jclass cls, jlong handle)
{
    set_recording(handle, 0);
}

JNIEXPORT jint JNICALL JNI(fillRecordingBuffer)(JNIEnv *env, jclass cls, jlong handle, jobject buffer)
{
    midisynth_output_t *out = handle ? SYNTH(handle)->output : NULL;
    unsigned char *dest = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    size_t n;

    if (out == NULL || dest == NULL)
        return 0;
    pthread_mutex_lock(&out->lock);
    n = (size_t) (*env)->GetDirectBufferCapacity(env, buffer) & ~(size_t) 3;
    if (n > out->rec_len)
        n = out->rec_len;
    memcpy(dest, out->rec, n);
    memmove(out->rec, out->rec + n, out->rec_len - n);
    out->rec_len -= n;
    pthread_mutex_unlock(&out->lock);
    return (jint) n;
}

/* SoundFonts */

static int load(JNIEnv *env, fluid_synth_t *synth, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int id = path ? fluid_synth_sfload(synth, path, 1) : FLUID_FAILED;

    if (path)
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    return id;
}

static void unload_all(fluid_synth_t *synth)
{
    fluid_sfont_t *sfont;

    while ((sfont = fluid_synth_get_sfont(synth, 0)) != NULL)
        if (fluid_synth_sfunload(synth, fluid_sfont_get_id(sfont), 1) != FLUID_OK)
            break;
}

/* Replaces the loaded SoundFonts with this one; its id, or -1 */
JNIEXPORT jint JNICALL JNI(nativeLoadSoundFont)(JNIEnv *env, jclass cls, jlong handle, jstring path)
{
    if (handle == 0 || path == NULL)
        return FLUID_FAILED;
    unload_all(SYNTH(handle)->synth);
    return load(env, SYNTH(handle)->synth, path);
}

/* Adds one on top of the loaded SoundFonts; its id, or -1 */
JNIEXPORT jint JNICALL JNI(nativeAddSoundFont)(JNIEnv *env, jclass cls, jlong handle, jstring path)
{
    if (handle == 0 || path == NULL)
        return FLUID_FAILED;
    return load(env, SYNTH(handle)->synth, path);
}

/* Adds each path in order, skipping nulls; true when all loaded */
JNIEXPORT jboolean JNICALL JNI(nativeAddSoundFonts)(JNIEnv *env, jclass cls, jlong handle, jobjectArray paths)
{
    jboolean ok = JNI_TRUE;
    jsize i, n = paths ? (*env)->GetArrayLength(env, paths) : 0;

    if (handle == 0)
        return JNI_FALSE;
    for (i = 0; i < n; i++) {
        jstring path = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
        if (path == NULL)
            continue;
        if (load(env, SYNTH(handle)->synth, path) == FLUID_FAILED)
            ok = JNI_FALSE;
        (*env)->DeleteLocalRef(env, path);
    }
    return ok;
}

/* Unknown ids are ignored (the service unloads each id twice, from two threads). */
JNIEXPORT void JNICALL JNI(nativeUnloadSoundFont)(JNIEnv *env, jclass cls, jlong handle, jint id)
{
    if (handle && fluid_synth_get_sfont_by_id(SYNTH(handle)->synth, id))
        fluid_synth_sfunload(SYNTH(handle)->synth, id, 1);
}

JNIEXPORT void JNICALL JNI(nativeUnloadAllSoundFonts)(JNIEnv *env, jclass cls, jlong handle)
{
    if (handle)
        unload_all(SYNTH(handle)->synth);
}

JNIEXPORT jint JNICALL JNI(nativeGetSoundFontCount)(JNIEnv *env, jclass cls, jlong handle)
{
    return handle ? fluid_synth_sfcount(SYNTH(handle)->synth) : 0;
}

JNIEXPORT jobject JNICALL JNI(nativeGetSoundFont)(JNIEnv *env, jclass cls, jlong handle, jint index)
{
    if (handle == 0 || index < 0)
        return NULL;
    return new_soundfont(env, fluid_synth_get_sfont(SYNTH(handle)->synth, (unsigned int) index));
}

JNIEXPORT jobject JNICALL JNI(nativeGetSoundFontById)(JNIEnv *env, jclass cls, jlong handle, jint id)
{
    return handle ? new_soundfont(env, fluid_synth_get_sfont_by_id(SYNTH(handle)->synth, id)) : NULL;
}

/* Presets */

/* Every preset of every loaded SoundFont, top of the stack first; never null */
JNIEXPORT jobjectArray JNICALL JNI(nativeGetPresets)(JNIEnv *env, jclass cls, jlong handle)
{
    jclass preset_cls = (*env)->FindClass(env, "net/raltenix/fluidsynth/Preset");
    fluid_preset_t **list = NULL, *preset;
    fluid_sfont_t *sfont;
    size_t count = 0, capacity = 0;
    jobjectArray result;
    int i;

    for (i = 0; handle && (sfont = fluid_synth_get_sfont(SYNTH(handle)->synth, i)) != NULL; i++) {
        fluid_sfont_iteration_start(sfont);
        while ((preset = fluid_sfont_iteration_next(sfont)) != NULL) {
            if (count == capacity) {
                fluid_preset_t **grown = realloc(list, (capacity = capacity * 2 + 64) * sizeof *list);
                if (grown == NULL)
                    break;
                list = grown;
            }
            list[count++] = preset;
        }
    }
    result = (*env)->NewObjectArray(env, (jsize) count, preset_cls, NULL);
    for (i = 0; result && (size_t) i < count; i++) {
        jobject p = new_preset(env, preset_cls, list[i]);
        (*env)->SetObjectArrayElement(env, result, i, p);
        (*env)->DeleteLocalRef(env, p);
    }
    free(list);
    return result;
}

/* The channel's preset, or null when it has none */
JNIEXPORT jobject JNICALL JNI(nativeGetChannelPreset)(JNIEnv *env, jclass cls, jlong handle, jint chan)
{
    fluid_preset_t *preset = handle ? fluid_synth_get_channel_preset(SYNTH(handle)->synth, chan) : NULL;

    if (preset == NULL)
        return NULL;
    return new_preset(env, (*env)->FindClass(env, "net/raltenix/fluidsynth/Preset"), preset);
}

JNIEXPORT jint JNICALL JNI(nativeGetCc)(JNIEnv *env, jclass cls, jlong handle, jint chan, jint ctrl)
{
    int value = -1;

    if (handle)
        fluid_synth_get_cc(SYNTH(handle)->synth, chan, ctrl, &value);
    return value;
}

JNIEXPORT void JNICALL JNI(nativeCc)(JNIEnv *env, jclass cls, jlong handle, jint chan, jint ctrl, jint value)
{
    if (handle)
        fluid_synth_cc(SYNTH(handle)->synth, chan, ctrl, value);
}

JNIEXPORT void JNICALL JNI(nativeProgramSelect)(JNIEnv *env, jclass cls, jlong handle, jint chan,
                                                jint sfont_id, jint bank, jint program)
{
    if (handle)
        fluid_synth_program_select(SYNTH(handle)->synth, chan, sfont_id, bank, program);
}

/* The preset of that SoundFont, bank and program on every MIDI channel */
JNIEXPORT void JNICALL JNI(nativeAssignPreset)(JNIEnv *env, jclass cls, jlong handle, jint sfont_id,
                                               jint bank, jint program)
{
    int chan;

    for (chan = 0; handle && chan < fluid_synth_count_midi_channels(SYNTH(handle)->synth); chan++)
        fluid_synth_program_select(SYNTH(handle)->synth, chan, sfont_id, bank, program);
}

JNIEXPORT jint JNICALL JNI(nativeGetPortamentoMode)(JNIEnv *env, jclass cls, jlong handle, jint chan)
{
    int mode = -1;

    if (handle)
        fluid_synth_get_portamento_mode(SYNTH(handle)->synth, chan, &mode);
    return mode;
}

JNIEXPORT void JNICALL JNI(nativeSetPortamentoMode)(JNIEnv *env, jclass cls, jlong handle, jint chan, jint mode)
{
    if (handle)
        fluid_synth_set_portamento_mode(SYNTH(handle)->synth, chan, mode);
}

/* Settings: those FluidSynth marks real-time (synth.gain, synth.reverb.*, ...) act on the live
 * synth at once. */

JNIEXPORT jint JNICALL JNI(nativeSettingsGetInt)(JNIEnv *env, jclass cls, jlong handle, jstring jname)
{
    const char *name;
    int value = -1;

    if (handle == 0 || jname == NULL)
        return -1;
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    if (name && fluid_settings_getint(SYNTH(handle)->settings, name, &value) != FLUID_OK)
        value = -1;
    if (name)
        (*env)->ReleaseStringUTFChars(env, jname, name);
    return value;
}

JNIEXPORT void JNICALL JNI(nativeSettingsSetInt)(JNIEnv *env, jclass cls, jlong handle, jstring jname, jint value)
{
    const char *name = (handle && jname) ? (*env)->GetStringUTFChars(env, jname, NULL) : NULL;

    if (name) {
        fluid_settings_setint(SYNTH(handle)->settings, name, value);
        (*env)->ReleaseStringUTFChars(env, jname, name);
    }
}

JNIEXPORT jdouble JNICALL JNI(nativeSettingsGetNum)(JNIEnv *env, jclass cls, jlong handle, jstring jname)
{
    const char *name;
    double value = -1;

    if (handle == 0 || jname == NULL)
        return -1;
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    if (name && fluid_settings_getnum(SYNTH(handle)->settings, name, &value) != FLUID_OK)
        value = -1;
    if (name)
        (*env)->ReleaseStringUTFChars(env, jname, name);
    return value;
}

/* The string setting's value, or null when there is no such string setting */
JNIEXPORT jstring JNICALL JNI(nativeSettingsGetStr)(JNIEnv *env, jclass cls, jlong handle, jstring jname)
{
    const char *name = (handle && jname) ? (*env)->GetStringUTFChars(env, jname, NULL) : NULL;
    char *value = NULL;
    jstring result = NULL;

    if (name == NULL)
        return NULL;
    if (fluid_settings_dupstr(SYNTH(handle)->settings, name, &value) == FLUID_OK && value)
        result = (*env)->NewStringUTF(env, value);
    fluid_free(value);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return result;
}

JNIEXPORT void JNICALL JNI(nativeSettingsSetNum)(JNIEnv *env, jclass cls, jlong handle, jstring jname, jdouble value)
{
    const char *name = (handle && jname) ? (*env)->GetStringUTFChars(env, jname, NULL) : NULL;

    if (name) {
        fluid_settings_setnum(SYNTH(handle)->settings, name, value);
        (*env)->ReleaseStringUTFChars(env, jname, name);
    }
}

/* Reverb and chorus, of all effect groups (-1) */

#define FX_GETTER(java, type, fluid)                                            \
    JNIEXPORT type JNICALL JNI(java)(JNIEnv *env, jclass cls, jlong handle)     \
    {                                                                           \
        type value = 0;                                                         \
        if (handle)                                                             \
            fluid(SYNTH(handle)->synth, -1, &value);                            \
        return value;                                                           \
    }

#define FX_SETTER(java, type, fluid)                                                    \
    JNIEXPORT void JNICALL JNI(java)(JNIEnv *env, jclass cls, jlong handle, type value) \
    {                                                                                   \
        if (handle)                                                                     \
            fluid(SYNTH(handle)->synth, -1, value);                                     \
    }

FX_GETTER(nativeGetReverbRoomSize, jdouble, fluid_synth_get_reverb_group_roomsize)
FX_GETTER(nativeGetReverbDamping, jdouble, fluid_synth_get_reverb_group_damp)
FX_GETTER(nativeGetReverbWidth, jdouble, fluid_synth_get_reverb_group_width)
FX_GETTER(nativeGetReverbLevel, jdouble, fluid_synth_get_reverb_group_level)
FX_SETTER(nativeSetReverbRoomSize, jdouble, fluid_synth_set_reverb_group_roomsize)
FX_SETTER(nativeSetReverbDamping, jdouble, fluid_synth_set_reverb_group_damp)
FX_SETTER(nativeSetReverbWidth, jdouble, fluid_synth_set_reverb_group_width)
FX_SETTER(nativeSetReverbLevel, jdouble, fluid_synth_set_reverb_group_level)
FX_SETTER(nativeSetReverbOn, jint, fluid_synth_reverb_on)
FX_GETTER(nativeGetChorusNr, jint, fluid_synth_get_chorus_group_nr)
FX_GETTER(nativeGetChorusLevel, jdouble, fluid_synth_get_chorus_group_level)
FX_GETTER(nativeGetChorusSpeed, jdouble, fluid_synth_get_chorus_group_speed)
FX_GETTER(nativeGetChorusDepth, jdouble, fluid_synth_get_chorus_group_depth)
FX_GETTER(nativeGetChorusType, jint, fluid_synth_get_chorus_group_type)
FX_SETTER(nativeSetChorusOn, jint, fluid_synth_chorus_on)

JNIEXPORT void JNICALL JNI(nativeSetReverb)(JNIEnv *env, jclass cls, jlong handle, jdouble roomsize,
                                            jdouble damping, jdouble width, jdouble level)
{
    JNI(nativeSetReverbRoomSize)(env, cls, handle, roomsize);
    JNI(nativeSetReverbDamping)(env, cls, handle, damping);
    JNI(nativeSetReverbWidth)(env, cls, handle, width);
    JNI(nativeSetReverbLevel)(env, cls, handle, level);
}

JNIEXPORT void JNICALL JNI(nativeSetChorus)(JNIEnv *env, jclass cls, jlong handle, jint nr, jdouble level,
                                            jdouble speed, jdouble depth_ms, jint type)
{
    fluid_synth_t *synth = handle ? SYNTH(handle)->synth : NULL;

    if (synth == NULL)
        return;
    fluid_synth_set_chorus_group_nr(synth, -1, nr);
    fluid_synth_set_chorus_group_level(synth, -1, level);
    fluid_synth_set_chorus_group_speed(synth, -1, speed);
    fluid_synth_set_chorus_group_depth(synth, -1, depth_ms);
    fluid_synth_set_chorus_group_type(synth, -1, type);
}

/* Render */

static void put16(unsigned char *p, unsigned v) { p[0] = v & 0xFF; p[1] = (v >> 8) & 0xFF; }
static void put32(unsigned char *p, unsigned long v) { put16(p, v & 0xFFFF); put16(p + 2, (v >> 16) & 0xFFFF); }

/* Plays the MIDI file on a synth of its own (the live synth's SoundFonts, same order, and its
 * gain and reverb settings) with FluidSynth's player, timed by samples, and writes what it plays
 * as raw 16-bit little-endian stereo into pcm. Returns 0 on success. */
static int render_pcm(midisynth_t *live, const char *midi, const char *pcm, double rate)
{
    static const char *nums[] = { "synth.gain", "synth.reverb.room-size", "synth.reverb.damp",
                                  "synth.reverb.width", "synth.reverb.level" };
    fluid_settings_t *settings = new_fluid_settings();
    fluid_synth_t *synth;
    fluid_player_t *player;
    fluid_file_renderer_t *renderer;
    double num;
    int i, active, result = -1;

    if (settings == NULL)
        return -1;
    fluid_settings_setnum(settings, "synth.sample-rate", rate);
    fluid_settings_setstr(settings, "player.timing-source", "sample");
    fluid_settings_setstr(settings, "audio.file.name", pcm);
    fluid_settings_setstr(settings, "audio.file.type", "raw");
    fluid_settings_setstr(settings, "audio.file.format", "s16");
    fluid_settings_setstr(settings, "audio.file.endian", "little");
    for (i = 0; i < (int) (sizeof nums / sizeof *nums); i++)
        if (fluid_settings_getnum(live->settings, nums[i], &num) == FLUID_OK)
            fluid_settings_setnum(settings, nums[i], num);
    if (fluid_settings_getint(live->settings, "synth.reverb.active", &active) == FLUID_OK)
        fluid_settings_setint(settings, "synth.reverb.active", active);

    synth = new_fluid_synth(settings);
    if (synth) {
        fluid_sfont_t *sfont;
        for (i = fluid_synth_sfcount(live->synth) - 1; i >= 0; i--)
            if ((sfont = fluid_synth_get_sfont(live->synth, i)) != NULL)
                fluid_synth_sfload(synth, fluid_sfont_get_name(sfont), 1);
        player = new_fluid_player(synth);
        if (player && fluid_player_add(player, midi) == FLUID_OK && fluid_player_play(player) == FLUID_OK
                && (renderer = new_fluid_file_renderer(synth)) != NULL) {
            while (fluid_player_get_status(player) == FLUID_PLAYER_PLAYING)
                if (fluid_file_renderer_process_block(renderer) != FLUID_OK)
                    break;
            delete_fluid_file_renderer(renderer);
            result = 0;
        }
        if (player)
            delete_fluid_player(player);
        delete_fluid_synth(synth);
    }
    delete_fluid_settings(settings);
    return result;
}

/* RIFF, 16-byte fmt chunk, data */
void midisynth_wav_header(unsigned char header[44], int rate, unsigned long data_size)
{
    memcpy(header, "RIFF", 4);
    put32(header + 4, 36 + data_size);
    memcpy(header + 8, "WAVEfmt ", 8);
    put32(header + 16, 16);
    put16(header + 20, 1);                      /* PCM */
    put16(header + 22, 2);                      /* stereo */
    put32(header + 24, (unsigned long) rate);
    put32(header + 28, (unsigned long) rate * 4);
    put16(header + 32, 4);                      /* bytes per frame */
    put16(header + 34, 16);
    memcpy(header + 36, "data", 4);
    put32(header + 40, data_size);
}

/* Writes the raw stereo 16-bit pcm as a PCM WAV file. */
static int pcm_to_wav(const char *pcm, const char *wav, int rate)
{
    unsigned char header[44], buf[65536];
    FILE *in = fopen(pcm, "rb"), *out;
    long size;
    size_t n;
    int result = 0;

    if (in == NULL)
        return -1;
    out = fopen(wav, "wb");
    if (out == NULL || fseek(in, 0, SEEK_END) != 0 || (size = ftell(in)) < 0) {
        if (out)
            fclose(out);
        fclose(in);
        return -1;
    }
    rewind(in);
    midisynth_wav_header(header, rate, (unsigned long) size);
    if (fwrite(header, 1, sizeof header, out) != sizeof header)
        result = -1;
    while (result == 0 && (n = fread(buf, 1, sizeof buf, in)) > 0)
        if (fwrite(buf, 1, n, out) != n)
            result = -1;
    fclose(in);
    if (fclose(out) != 0)
        result = -1;
    return result;
}

/* Renders the MIDI file through the temporary pcm file into a 16-bit PCM WAV file at the given
 * sample rate (the Java parameter names say otherwise: the callers pass these). Synchronous; a
 * missing or unreadable MIDI file writes nothing. */
JNIEXPORT void JNICALL JNI(nativeRender)(JNIEnv *env, jclass cls, jlong handle, jstring jmidi,
                                         jstring jpcm, jstring jwav, jdouble rate)
{
    const char *midi, *pcm, *wav;

    if (handle == 0 || jmidi == NULL || jpcm == NULL || jwav == NULL)
        return;
    midi = (*env)->GetStringUTFChars(env, jmidi, NULL);
    pcm = (*env)->GetStringUTFChars(env, jpcm, NULL);
    wav = (*env)->GetStringUTFChars(env, jwav, NULL);
    if (midi && pcm && wav && fluid_is_midifile(midi)) {
        if (render_pcm(SYNTH(handle), midi, pcm, rate) == 0 && pcm_to_wav(pcm, wav, (int) rate) != 0)
            remove(wav);
        remove(pcm);
    }
    if (midi)
        (*env)->ReleaseStringUTFChars(env, jmidi, midi);
    if (pcm)
        (*env)->ReleaseStringUTFChars(env, jpcm, pcm);
    if (wav)
        (*env)->ReleaseStringUTFChars(env, jwav, wav);
}
