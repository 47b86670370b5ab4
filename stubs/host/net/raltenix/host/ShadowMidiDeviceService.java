/*
 * Stand-in MIDI host: Robolectric shadow of android.media.midi.MidiDeviceService. As the
 * service is created it joins its MidiHost device: its input port receivers take what clients send
 * to the device, its output port receivers reach the clients connected to the device's outputs, and
 * port open/close reaches it through onDeviceStatusChanged.
 */
package net.raltenix.host;

import android.content.Intent;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceService;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MidiDeviceService.class)
public class ShadowMidiDeviceService {
    @RealObject
    private MidiDeviceService realService;
    private MidiHost.Device device;

    @Implementation
    protected void onCreate() {
        device = MidiHost.get().attachService(realService, realService.onGetInputPortReceivers());
    }

    /** Null when the manifest declares no device for this service, as on Android. */
    @Implementation
    protected MidiReceiver[] getOutputPortReceivers() {
        return device == null ? null : device.outputs.clone();
    }

    @Implementation
    protected MidiDeviceInfo getDeviceInfo() {
        return device == null ? null : device.info;
    }

    @Implementation
    protected IBinder onBind(Intent intent) {
        // Always null here; Android returns the device server's binder for the MIDI service
        // action.
        return null;
    }
}
