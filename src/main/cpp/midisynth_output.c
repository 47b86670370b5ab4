/*
 * Stand-in for the sound device. The host that runs the app here (Robolectric on the JVM) has no
 * audio device, so a thread of this file plays the live synth, paced in real time, into a 16-bit
 * stereo WAV file, synth_output.wav, in the app's files folder (Context.getFilesDir()). The file's
 * header is complete once the synth is destroyed. While recording, what is played is also kept for
 * fillRecordingBuffer.
 */
#include <stdlib.h>
#include <string.h>
#include <time.h>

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

/* Plays one period at a time into the file (and the recording), waiting for each period's time. */
static void *play(void *arg)
{
    midisynth_output_t *out = arg;
    size_t bytes = (size_t) out->period * 4;
    short *buf = malloc(bytes);
    long step = (long) (1e9 * out->period / out->rate);
    struct timespec next, now;

    clock_gettime(CLOCK_MONOTONIC, &next);
    while (buf && out->running) {
        fluid_synth_write_s16(out->synth, out->period, buf, 0, 2, buf, 1, 2);
        if (fwrite(buf, 1, bytes, out->file) == bytes)
            out->data_size += bytes;
        pthread_mutex_lock(&out->lock);
        if (out->recording && out->rec_len + bytes > out->rec_cap) {
            unsigned char *grown = realloc(out->rec, out->rec_cap * 2 + bytes);
            if (grown) {
                out->rec = grown;
                out->rec_cap = out->rec_cap * 2 + bytes;
            }
        }
        if (out->recording && out->rec_len + bytes <= out->rec_cap) {
            memcpy(out->rec + out->rec_len, buf, bytes);
            out->rec_len += bytes;
        }
        pthread_mutex_unlock(&out->lock);
        next.tv_nsec += step;
        if (next.tv_nsec >= 1000000000L) {
            next.tv_sec++;
            next.tv_nsec -= 1000000000L;
        }
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (now.tv_sec > next.tv_sec + 1)   /* far behind (the machine was busy): play on from now */
            next = now;
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    free(buf);
    return NULL;
}

midisynth_output_t *midisynth_open_output(JNIEnv *env, fluid_settings_t *settings,
                                          fluid_synth_t *synth, int frames_per_burst)
{
    char path[4096];
    unsigned char header[44];
    double rate = 0;
    midisynth_output_t *out;

    if (files_dir(env, path, sizeof path - sizeof "/" OUTPUT_FILE_NAME) != 0
            || (out = calloc(1, sizeof *out)) == NULL)
        return NULL;
    strcat(path, "/" OUTPUT_FILE_NAME);
    if (frames_per_burst > 0)
        fluid_settings_setint(settings, "audio.period-size", frames_per_burst);
    fluid_settings_getint(settings, "audio.period-size", &out->period);
    fluid_settings_getnum(settings, "synth.sample-rate", &rate);
    out->synth = synth;
    out->rate = (int) rate;
    out->running = 1;
    pthread_mutex_init(&out->lock, NULL);
    midisynth_wav_header(header, out->rate, 0);
    if (out->period <= 0 || out->rate <= 0 || (out->file = fopen(path, "wb")) == NULL
            || fwrite(header, 1, sizeof header, out->file) != sizeof header
            || pthread_create(&out->thread, NULL, play, out) != 0) {
        if (out->file)
            fclose(out->file);
        pthread_mutex_destroy(&out->lock);
        free(out);
        return NULL;
    }
    return out;
}

void midisynth_close_output(midisynth_output_t *out)
{
    unsigned char header[44];

    if (out == NULL)
        return;
    out->running = 0;
    pthread_join(out->thread, NULL);
    midisynth_wav_header(header, out->rate, out->data_size);
    if (fseek(out->file, 0, SEEK_SET) == 0)
        fwrite(header, 1, sizeof header, out->file);
    fclose(out->file);
    pthread_mutex_destroy(&out->lock);
    free(out->rec);
    free(out);
}
