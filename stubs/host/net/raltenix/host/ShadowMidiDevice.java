/*
 * Stand-in MIDI host: Robolectric shadow of android.media.midi.MidiDevice, one client's
 * connection to a MidiHost device. Closing it closes the ports it opened.
 */
package net.raltenix.host;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(android.media.midi.MidiDevice.class)
public class ShadowMidiDevice {
    MidiHost.Device device;
    boolean removeOnClose;
    private boolean closed;
    private final List<java.io.Closeable> ports = new ArrayList<>();

    /**
     * Every argument is ignored here, unlike Android's MidiDevice constructor, which keeps the
     * info and server it is given; getInfo and the port methods read the device field instead, so
     * that field must be set before they are called.
     */
    @Implementation
    protected void __constructor__(MidiDeviceInfo info, IMidiDeviceServer server, IMidiManager manager,
            IBinder clientToken, IBinder deviceToken) {
    }

    @Implementation
    protected MidiDeviceInfo getInfo() {
        return device.info;
    }

    /** Null when the port does not exist, is open already, or the device is gone or closed. */
    @Implementation
    protected MidiInputPort openInputPort(int portNumber) {
        MidiHost host = MidiHost.get();
        synchronized (host) {
            if (closed || host.find(device.info) == null || portNumber < 0
                    || portNumber >= device.inputOpen.length || device.inputOpen[portNumber]
                    || device.inputReceivers[portNumber] == null) {
                return null;
            }
            device.inputOpen[portNumber] = true;
        }
        MidiInputPort port = Shadow.newInstance(MidiInputPort.class,
                new Class<?>[] {IMidiDeviceServer.class, IBinder.class, FileDescriptor.class, int.class},
                new Object[] {null, null, null, portNumber});
        ShadowMidiPort.ShadowInput shadow = Shadow.extract(port);
        shadow.attach(device, portNumber);
        ports.add(port);
        host.statusChanged(device);
        return port;
    }

    @Implementation
    protected MidiOutputPort openOutputPort(int portNumber) {
        MidiHost host = MidiHost.get();
        synchronized (host) {
            if (closed || host.find(device.info) == null || portNumber < 0
                    || portNumber >= device.outputOpenCount.length) {
                return null;
            }
            device.outputOpenCount[portNumber]++;
        }
        MidiOutputPort port = Shadow.newInstance(MidiOutputPort.class,
                new Class<?>[] {IMidiDeviceServer.class, IBinder.class, FileDescriptor.class, int.class},
                new Object[] {null, null, null, portNumber});
        ShadowMidiPort.ShadowOutput shadow = Shadow.extract(port);
        shadow.attach(device, portNumber);
        ports.add(port);
        host.statusChanged(device);
        return port;
    }

    @Implementation
    protected void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        for (java.io.Closeable port : ports) {
            port.close();
        }
        ports.clear();
        if (removeOnClose) {
            MidiHost.get().unplug(device.info);
        }
    }

    @Implementation
    @Override
    public String toString() {
        return "MidiDevice: " + device.info;
    }
}
