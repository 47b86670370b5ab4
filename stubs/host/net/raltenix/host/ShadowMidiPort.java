/*
 * Stand-in MIDI host: Robolectric shadows of android.media.midi.MidiInputPort and
 * MidiOutputPort. Bytes sent to an input port go to the MidiHost device's receiver for that port;
 * an output port connects its receivers to the device's output dispatcher.
 */
package net.raltenix.host;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Shadows of Android's ports that ignore the server, token and file descriptor that the real
 * constructors use, and send bytes through the MidiHost device given by attach instead.
 */
public final class ShadowMidiPort {
    private ShadowMidiPort() {
    }

    @Implements(MidiInputPort.class)
    public static class ShadowInput {
        private MidiHost.Device device;
        private int portNumber;
        private boolean closed;

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
            this.portNumber = portNumber;
        }

        void attach(MidiHost.Device device, int portNumber) {
            this.device = device;
            this.portNumber = portNumber;
        }

        @Implementation
        protected int getPortNumber() {
            return portNumber;
        }

        /**
         * Unlike Android's input port, this throws no IllegalArgumentException for a bad offset or
         * count or an oversized message.
         */
        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            if (closed) {
                throw new IOException("port is closed");
            }
            device.inputReceivers[portNumber].send(msg, offset, count, timestamp);
        }

        /**
         * Does nothing, whereas Android's input port sends a flush request over its connection.
         */
        @Implementation
        protected void onFlush() {
        }

        @Implementation
        protected void close() {
            MidiHost host = MidiHost.get();
            synchronized (host) {
                if (closed) {
                    return;
                }
                closed = true;
                device.inputOpen[portNumber] = false;
            }
            host.statusChanged(device);
        }
    }

    @Implements(MidiOutputPort.class)
    public static class ShadowOutput {
        private MidiHost.Device device;
        private int portNumber;
        private boolean closed;
        private final java.util.List<MidiReceiver> connected = new java.util.ArrayList<>();

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
            this.portNumber = portNumber;
        }

        void attach(MidiHost.Device device, int portNumber) {
            this.device = device;
            this.portNumber = portNumber;
        }

        @Implementation
        protected int getPortNumber() {
            return portNumber;
        }

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            connected.add(receiver);
            device.outputs[portNumber].receivers.add(receiver);
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            connected.remove(receiver);
            device.outputs[portNumber].receivers.remove(receiver);
        }

        @Implementation
        protected void close() {
            MidiHost host = MidiHost.get();
            synchronized (host) {
                if (closed) {
                    return;
                }
                closed = true;
                device.outputs[portNumber].receivers.removeAll(connected);
                connected.clear();
                device.outputOpenCount[portNumber]--;
            }
            host.statusChanged(device);
        }
    }
}
