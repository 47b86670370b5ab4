/*
 * Holds static helpers: an empty no-op, an extension that exposes a MidiVirtualDeviceService's
 * output port receivers, and a NotificationChannel factory.
 */
package net.raltenix.soundfont_drum_machine

import android.app.NotificationChannel
import android.media.midi.MidiReceiver

import net.raltenix.soundfont_drum_machine.synth.MidiVirtualDeviceService

object MidiConnectionsFragmentExternalSyntheticApiModelOutline0 {
    @JvmStatic fun placeholder() {
    }

    @JvmStatic fun MidiVirtualDeviceService.getOutputPortReceivers(): Array<MidiReceiver> {
        return outputPortReceivers
    }

    /**
     * This needs API 26, where NotificationChannel was introduced.
     */
    @JvmStatic fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }
}
