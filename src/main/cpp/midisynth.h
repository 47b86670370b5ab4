/* The app's JNI library midisynth: the natives of net.raltenix.fluidsynth.FluidSynthService, on
 * FluidSynth. */
#ifndef MIDISYNTH_H
#define MIDISYNTH_H

#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <fluidsynth.h>

/* The live synth's output (midisynth_output.c): the thread that plays it into a WAV file, and
 * what it played since recording started that fillRecordingBuffer has not handed on yet. */
typedef struct {
    fluid_synth_t *synth;
    FILE *file;
    int rate, period;
    unsigned long data_size;
    volatile int running;
    pthread_t thread;
    pthread_mutex_t lock;
    int recording;
    unsigned char *rec;
    size_t rec_len, rec_cap;
} midisynth_output_t;

/* What the handle that initPlayback returns points to: the live synth and its output. */
typedef struct {
    fluid_settings_t *settings;
    fluid_synth_t *synth;
    midisynth_output_t *output;
} midisynth_t;

/* Opens the live synth's output; NULL when there is none. */
midisynth_output_t *midisynth_open_output(JNIEnv *env, fluid_settings_t *settings,
                                          fluid_synth_t *synth, int frames_per_burst);
/* Stops the output and completes its file. */
void midisynth_close_output(midisynth_output_t *output);

/* The 44-byte header of a 16-bit stereo PCM WAV file with data_size bytes of samples. */
void midisynth_wav_header(unsigned char header[44], int rate, unsigned long data_size);

#endif
