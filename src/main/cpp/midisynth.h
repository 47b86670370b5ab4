/* The app's JNI library midisynth: the natives of net.raltenix.fluidsynth.FluidSynthService, on
 * FluidSynth. */
#ifndef MIDISYNTH_H
#define MIDISYNTH_H

#include <jni.h>
#include <fluidsynth.h>

/* What the handle that initPlayback returns points to: the live synth and its output. */
typedef struct {
    fluid_settings_t *settings;
    fluid_synth_t *synth;
    fluid_audio_driver_t *driver;
} midisynth_t;

/* Opens the live synth's output (midisynth_output.c); NULL when there is none. */
fluid_audio_driver_t *midisynth_open_output(JNIEnv *env, fluid_settings_t *settings,
                                            fluid_synth_t *synth, int frames_per_burst);

#endif
