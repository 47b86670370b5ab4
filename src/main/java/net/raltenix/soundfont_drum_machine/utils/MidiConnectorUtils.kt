/*
 * Reconnects the MIDI ports saved in preferences. It reads one input and one output ID list, each
 * a "|"-separated string, and connects every listed port that MidiConnectorService can find and
 * that is not connected yet. A missing preference yields an empty string, so nothing is connected.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import java.util.StringTokenizer
import net.raltenix.midiconnector.MidiConnectorService
import net.raltenix.soundfont_drum_machine.R

object MidiConnectorUtils {

    fun autoConnectMidiPorts(context: Context?, midiConnectorService: MidiConnectorService?) {

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        connectPortsById(
            defaultSharedPreferences.getString(
                context?.getString(R.string.prefs_midi_ports_input_ids),
                "",
            ),
            "|",
            midiConnectorService
        )
        connectPortsById(
            defaultSharedPreferences.getString(
                context?.getString(R.string.prefs_midi_ports_output_ids),
                "",
            ),
            "|",
            midiConnectorService
        )
    }

    private fun connectPortsById(
        idList: String?, separator: String?,
        midiConnectorService: MidiConnectorService?
    ) {
        // StringTokenizer skips empty pieces, so "a||b" yields two IDs and an empty string yields
        // none.
        val st = StringTokenizer(idList, separator)
        while (st.hasMoreTokens()) {
            connectPortById(st.nextToken(), midiConnectorService)
        }
    }

    private fun connectPortById(id: String?, midiConnectorService: MidiConnectorService?) {
        if (id == null) {
            return
        }
        val midiPort = midiConnectorService?.findPortById(id)
        if (midiPort != null) {
            // IDs with no matching port are ignored, already connected ports are only logged, and
            // a type other than 1 or 2 falls through the when with no action.
            if (!midiConnectorService.isPortConnected(midiPort)) {
                // port type 1 is an input port, 2 an output port
                when (midiPort.type) {
                    1 -> midiConnectorService.connectInputPort(midiPort)
                    2 -> midiConnectorService.connectOutputPort(
                        midiPort
                    )
                }
            } else {
                Log.d("Acme", "Acme MainActivityViewModelMidiConnectorUtils::connectPortById() ALREADY CONNECTED id: $id")
            }
        }
    }
}
