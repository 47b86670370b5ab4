/*
 * Stand-in MIDI host: Robolectric shadow of android.media.midi.MidiManager that serves
 * the devices of MidiHost (see there) instead of Android's MIDI service.
 */
package net.raltenix.host;

import android.bluetooth.BluetoothDevice;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MidiManager.class)
public class ShadowMidiManager {

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        return MidiHost.get().getDevices();
    }

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        MidiHost.get().register(callback, handler);
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        MidiHost.get().unregister(callback);
    }

    /** Opens on the listener's handler; an unknown device gives null, as on Android. */
    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        MidiHost.post(handler, () -> {
            MidiHost.Device d = MidiHost.get().open(info);
            listener.onDeviceOpened(d == null ? null : newDevice(d, false));
        });
    }

    /** The Bluetooth device shows up as a new MIDI device; closing what this opened removes it. */
    @Implementation
    protected void openBluetoothDevice(BluetoothDevice bluetoothDevice, MidiManager.OnDeviceOpenedListener listener,
            Handler handler) {
        MidiHost.post(handler, () -> listener.onDeviceOpened(
                newDevice(MidiHost.get().addBluetoothDevice(bluetoothDevice), true)));
    }

    static MidiDevice newDevice(MidiHost.Device d, boolean removeOnClose) {
        // Built with no server or tokens; ShadowMidiDevice does all port work through MidiHost.
        MidiDevice device = Shadow.newInstance(MidiDevice.class,
                new Class<?>[] {MidiDeviceInfo.class, IMidiDeviceServer.class, IMidiManager.class, IBinder.class,
                        IBinder.class},
                new Object[] {d.info, null, null, null, null});
        ShadowMidiDevice shadow = Shadow.extract(device);
        shadow.device = d;
        shadow.removeOnClose = removeOnClose;
        return device;
    }
}
