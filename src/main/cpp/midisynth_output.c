/*
 * Stand-in for the sound device. The host that runs the app here (Robolectric on the JVM) has no
 * audio device, so the live synth plays through FluidSynth's "file" audio driver: what it plays is
 * written, paced in real time, as a 16-bit stereo WAV file, synth_output.wav, in the app's files
 * folder (Context.getFilesDir()). The file's header is complete once the synth is destroyed.
 */
#include <string.h>

#include "midisynth.h"

#define OUTPUT_FILE_NAME "synth_output.wav"

/* Calls a no-argument method returning an object; NULL (and no pending exception) on failure. */
static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    jobject result = m ? (*env)->CallObjectMethod(env, obj, m) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        result = NULL;
    }
    return result;
}

/* Writes the app's files folder into buf; no Context reaches the natives, so it is asked of the
 * running Application. Returns 0 on success. */
static int files_dir(JNIEnv *env, char *buf, size_t len)
{
    jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
    jmethodID current = at ? (*env)->GetStaticMethodID(env, at, "currentApplication",
                                                       "()Landroid/app/Application;") : NULL;
    jobject app = current ? (*env)->CallStaticObjectMethod(env, at, current) : NULL;
    jobject dir = NULL;
    jstring path = NULL;
    int result = -1;

    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (app)
        dir = call_object(env, app, "getFilesDir", "()Ljava/io/File;");
    if (dir)
        path = (jstring) call_object(env, dir, "getPath", "()Ljava/lang/String;");
    if (path) {
        const char *s = (*env)->GetStringUTFChars(env, path, NULL);
        if (s && strlen(s) < len) {
            strcpy(buf, s);
            result = 0;
        }
        if (s)
            (*env)->ReleaseStringUTFChars(env, path, s);
    }
    return result;
}

fluid_audio_driver_t *midisynth_open_output(JNIEnv *env, fluid_settings_t *settings,
                                            fluid_synth_t *synth, int frames_per_burst)
{
    char path[4096];

    if (files_dir(env, path, sizeof path - sizeof "/" OUTPUT_FILE_NAME) != 0)
        return NULL;
    strcat(path, "/" OUTPUT_FILE_NAME);
    fluid_settings_setstr(settings, "audio.driver", "file");
    fluid_settings_setstr(settings, "audio.file.name", path);
    fluid_settings_setstr(settings, "audio.file.type", "wav");
    fluid_settings_setstr(settings, "audio.file.format", "s16");
    if (frames_per_burst > 0)
        fluid_settings_setint(settings, "audio.period-size", frames_per_burst);
    return new_fluid_audio_driver(settings, synth);
}
