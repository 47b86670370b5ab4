/*
 * Applies FluidSynth settings in two stages: first the gain from the default shared preferences,
 * with 1 when unset, then every int and numeric setting stored in the project. Nothing happens
 * without a service. A null context skips the gain, and a null project skips the project settings.
 * Because project settings come last, a project entry for "synth.gain" would override the
 * preference.
 */
package net.raltenix.soundfont_drum_machine.model

import android.content.Context

import androidx.preference.PreferenceManager

import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.midi_project.MidiProject
import net.raltenix.soundfont_drum_machine.R

internal object MainActivityViewModelProjectFluidSynthSettingsUtils {

    fun setFluidSynthSettings(
        context: Context?,
        midiProject: MidiProject?,
        fluidSynthService: FluidSynthService?
    ) {
        fluidSynthService?.let { fluidSynthService ->
            context?.let { context ->
                PreferenceManager.getDefaultSharedPreferences(context).getFloat(
                    context.applicationContext?.getString(R.string.prefs_synth_gain),
                    1f
                ).run {
                    fluidSynthService.setGain(this)
                    // The gain is applied twice, once directly and once as the "synth.gain"
                    // setting.
                    fluidSynthService.settingsSetNum("synth.gain", this.toDouble())
                }
            }
            // Int settings are applied before numeric ones, each under its stored key.
            midiProject?.let { midiProject ->
                midiProject.fluidSynthSettings?.intIndexes?.forEach { settingKey ->
                    midiProject.fluidSynthSettings?.getInt(settingKey)?.let { value ->
                        fluidSynthService.settingsSetInt(settingKey, value)
                    }
                }
                midiProject.fluidSynthSettings?.numIndexes?.forEach { settingKey ->
                    midiProject.fluidSynthSettings?.getNum(settingKey)?.let { value ->
                        fluidSynthService.settingsSetNum(settingKey, value)
                    }
                }
            }
        }
    }
}
