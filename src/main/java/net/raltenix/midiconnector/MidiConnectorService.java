/*
 * Keeps a live list of the system's MIDI ports, opens devices and ports on request, and relays
 * traffic between them and one registered listener. A device callback adds or removes port
 * wrappers as devices come and go. Connect requests wait in a queue that a dedicated DeviceOpener
 * thread serves. Opened devices and connected ports live in maps keyed by device info, shared by
 * the opener thread, the main-looper open callback and the public methods. Bytes from each
 * connected output port pass through its own framer into one dispatcher, while
 * sendToConnectedInputs sends bytes out to every connected input port.
 */
package net.raltenix.midiconnector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.raltenix.midiconnector.miditools.MidiDeviceMonitor;
import net.raltenix.midiconnector.miditools.MidiFramer;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;

public class MidiConnectorService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private MidiManager mMidiManager;
    private MyDeviceCallback deviceCallback = new MyDeviceCallback();
    /**
     * This is the only receiver of events. While it is null, device events and incoming MIDI bytes
     * are dropped. Device events and newly opened devices reach it on the main looper, but
     * connections on an already opened device reach it from the DeviceOpener thread.
     */
    private MidiConnectorListener listener;

    /**
     * There is one wrapper per port index of every known device. The getters return read-only
     * views of these lists, not copies, so callers see later additions and removals.
     */
    private final List<MidiPortWrapper> inputPorts = new ArrayList<>();
    private final List<MidiPortWrapper> outputPorts = new ArrayList<>();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMidiManager = (MidiManager)getSystemService(Context.MIDI_SERVICE);
        // The callback is registered with a main-looper handler before loadDevices runs, and
        // onDestroy unregisters this same instance.
        MidiDeviceMonitor.getInstance(mMidiManager).registerDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));

        // The handler must exist before any connect call, because both connect methods post
        // straight to it.
        deviceOpenerThread = new HandlerThread("DeviceOpener");
        deviceOpenerThread.start();
        deviceOpenerHandler = new DeviceOpenerHandler(deviceOpenerThread.getLooper());

        // Seeds the port lists with the devices present now; devices that appear later arrive
        // through deviceCallback.
        loadDevices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MidiDeviceMonitor monitor = MidiDeviceMonitor.getInstance(mMidiManager);
        monitor.unregisterDeviceCallback(deviceCallback);

        // Stopping and joining the opener thread first means no queued request is still being
        // handled there while the maps below are closed and cleared.
        deviceOpenerThread.quitSafely();
        try {
            deviceOpenerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Ports are closed before their devices. A failed close is only logged, so the remaining
        // ports still close.
        for (List<MidiInputPort> ports : connectedInputPorts.values()) {
            for (MidiInputPort port : ports) {
                try {
                    port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        connectedInputPorts.clear();

        for (List<MidiOutputPort> ports : connectedOutputPorts.values()) {
            for (MidiOutputPort port : ports) {
                try {
                    port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        connectedOutputPorts.clear();

        for (MidiDevice device : openedDevices.values()) {
            try {
                device.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        openedDevices.clear();

    }

    public class LocalBinder extends Binder {
        public MidiConnectorService getService() {
            return MidiConnectorService.this;
        }
    }

    private void loadDevices() {
        MidiDeviceInfo[] devices = mMidiManager.getDevices();
        for (MidiDeviceInfo device : devices) {
            addDevice(device);
        }
    }

    public void setListener(MidiConnectorListener listener) {
        this.listener = listener;
    }

    public List<MidiPortWrapper> getInputPorts() {
        return Collections.unmodifiableList(inputPorts);
    }

    public List<MidiPortWrapper> getOutputPorts() {
        return Collections.unmodifiableList(outputPorts);
    }

    public interface MidiConnectorListener {
        void onDeviceAdded(final MidiDeviceInfo info);

        void onDeviceRemoved(final MidiDeviceInfo info);

        void onDeviceOpenFailed(MidiDeviceInfo info);

        void onInputPortConnected(MidiPortWrapper port);

        void onInputPortConnectionFailed(MidiPortWrapper port);

        void onOutputPortConnected(MidiPortWrapper port);

        void onOutputPortConnectionFailed(MidiPortWrapper port);

        void onSend(byte[] msg, int offset, int count, long timestamp);
    }

    /**
     * The port lists are updated before the listener is told, so a listener that re-reads
     * getInputPorts or getOutputPorts sees the new state.
     */
    private class MyDeviceCallback extends MidiManager.DeviceCallback {
        @Override
        public void onDeviceAdded(MidiDeviceInfo info) {
            addDevice(info);
            if (listener != null) {
                listener.onDeviceAdded(info);
            }
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo info) {
            removeDevice(info);
            if (listener != null) {
                listener.onDeviceRemoved(info);
            }
        }

        @Override
        public void onDeviceStatusChanged(MidiDeviceStatus status) {
            super.onDeviceStatusChanged(status);
        }
    }


    /**
     * Builds one wrapper per index, from zero up to the count the device reports. For example, a
     * device with 2 inputs and 1 output adds input wrappers 0 and 1 and output wrapper 0. No
     * duplicate check is made, so adding a device twice lists its ports twice.
     */
    private void addDevice(MidiDeviceInfo device) {
        int inports = device.getInputPortCount();
        for (int i = 0; i < inports; i++) {
            inputPorts.add(new MidiPortWrapper(device, MidiDeviceInfo.PortInfo.TYPE_INPUT, i));
        }
        int outports = device.getOutputPortCount();
        for (int i = 0; i < outports; i++) {
            outputPorts.add(new MidiPortWrapper(device, MidiDeviceInfo.PortInfo.TYPE_OUTPUT, i));
        }
    }

    /**
     * Removal builds fresh wrappers and relies on List.remove, which matches through
     * MidiPortWrapper.equals and drops at most one entry per call. The device's handle and port
     * lists are then dropped from the maps.
     */
    private void removeDevice(MidiDeviceInfo device) {
        int inports = device.getInputPortCount();
        for (int i = 0; i < inports; i++) {
            inputPorts.remove(new MidiPortWrapper(device, MidiDeviceInfo.PortInfo.TYPE_INPUT, i));
        }
        int outports = device.getOutputPortCount();
        for (int i = 0; i < outports; i++) {
            outputPorts.remove(new MidiPortWrapper(device, MidiDeviceInfo.PortInfo.TYPE_OUTPUT, i));
        }

        MidiDevice out = openedDevices.get(device);
        if (out != null) {
            openedDevices.remove(device);
        }
        connectedInputPorts.remove(device);
        connectedOutputPorts.remove(device);
    }

    private HandlerThread deviceOpenerThread;
    private DeviceOpenerHandler deviceOpenerHandler;

    /**
     * Input and output requests share one queue, because the handler chooses the direction from
     * the wrapper's type. The outcome arrives later through the listener.
     */
    public void connectOutputPort(MidiPortWrapper port) {
        deviceOpenerHandler.openPort(port);
    }

    public void connectInputPort(MidiPortWrapper port) {
        deviceOpenerHandler.openPort(port);
    }

    /**
     * Works per device, not per port. If the wrapper's device is open, every input port connected
     * on that device is closed and the device's whole entry is removed. The device stays in
     * openedDevices, so a later connect reuses it without calling openDevice again.
     */
    public void disconnectInputPort(MidiPortWrapper port) {
        MidiDeviceInfo deviceInfo = port.getDeviceInfo();
        MidiDevice out = openedDevices.get(deviceInfo);
        if (out != null) {
            List<MidiInputPort> ports = connectedInputPorts.get(port.getDeviceInfo());
            if (ports != null) {
                for (MidiInputPort p : ports) {
                    try {
                        p.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            connectedInputPorts.remove(deviceInfo);
        }
    }

    public void disconnectOutputPort(MidiPortWrapper port) {
        MidiDeviceInfo deviceInfo = port.getDeviceInfo();
        MidiDevice out = openedDevices.get(deviceInfo);
        if (out != null) {
            List<MidiOutputPort> ports = connectedOutputPorts.get(port.getDeviceInfo());
            if (ports != null) {
                for (MidiOutputPort p : ports) {
                    try {
                        p.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            connectedOutputPorts.remove(deviceInfo);
        }
    }

    /**
     * The same byte range goes to every connected input port in turn. A failed send is logged, and
     * the loop moves on.
     */
    public void sendToConnectedInputs(byte[] buffer, int offset, int count) {
        // A range that runs past the buffer's end is sent nowhere, and nothing reports it. With a
        // 10-byte buffer, offset 4 and count 6 pass because 10 >= 10, but count 7 needs 11 bytes
        // and is skipped.
        if (buffer.length >= offset + count) {
            for (List<MidiInputPort> p : connectedInputPorts.values()) {
                for (MidiInputPort port : p) {
                    try {
                        port.send(buffer, offset, count);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only ports opened through this service count. The wrapper's index is compared with
     * getPortNumber of each connected port on its device, and any other type returns false.
     */
    public boolean isPortConnected(MidiPortWrapper port) {
        switch (port.getType()) {
            case MidiDeviceInfo.PortInfo.TYPE_INPUT:
                List<MidiInputPort> inPorts = connectedInputPorts.get(port.getDeviceInfo());
                if (inPorts != null) {
                    for (MidiInputPort p : inPorts) {
                        if (p.getPortNumber() == port.getPortIndex()) {
                            return true;
                        }
                    }
                }
                break;
            case MidiDeviceInfo.PortInfo.TYPE_OUTPUT:
                List<MidiOutputPort> outPorts = connectedOutputPorts.get(port.getDeviceInfo());
                if (outPorts != null) {
                    for (MidiOutputPort p : outPorts) {
                        if (p.getPortNumber() == port.getPortIndex()) {
                            return true;
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Joins manufacturer, product and name with the port type and index, separated by colons. The
     * key holds no device id, so a reattached device gives the same keys, and two identical
     * devices give identical keys. A missing property appears as the text null.
     */
    public String getId(MidiPortWrapper port) {
        MidiDeviceInfo info = port.getDeviceInfo();
        return info.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) +
                ":" + info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT) +
                ":" + info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME) +
                ":" + port.getType() + ":" + port.getPortIndex();
    }

    /**
     * Inputs are searched before outputs, and the first match wins. The result is null when no
     * known port has the key, and a null id throws because equals is called on it.
     */
    public MidiPortWrapper findPortById(String id) {
        for (MidiPortWrapper p : inputPorts) {
            if (id.equals(getId(p))) {
                return p;
            }
        }
        for (MidiPortWrapper p : outputPorts) {
            if (id.equals(getId(p))) {
                return p;
            }
        }
        return null;
    }

    private static final int MSG_PROCESS_REQUESTS = 1;

    /**
     * Each MSG_PROCESS_REQUESTS message takes at most one request from pendingRequests, so opens
     * run one at a time in arrival order.
     */
    private class DeviceOpenerHandler extends Handler {
        /**
         * The queue is concurrent because openPort may run on any thread, while the opener thread
         * polls it and the main-looper callback reads its size.
         */
        private final Queue<MidiPortWrapper> pendingRequests = new ConcurrentLinkedQueue<>();

        DeviceOpenerHandler(Looper looper) {
            super(looper);
        }

        public void openPort(MidiPortWrapper port) {
            pendingRequests.add(port);
            sendEmptyMessage(MSG_PROCESS_REQUESTS);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that finds no waiting request does nothing.
            if (msg.what == MSG_PROCESS_REQUESTS) {
                MidiPortWrapper port = pendingRequests.poll();
                if (port != null) {
                    doOpenPort(port);
                }
            }
        }


        /**
         * Runs on the DeviceOpener thread, but the open callback runs on the main looper, so
         * openedDevices and the connected-port maps are concurrent collections.
         */
        private void doOpenPort(final MidiPortWrapper port) {
            final MidiDeviceInfo info = port.getDeviceInfo();
            final MidiDevice openDevice = openedDevices.get(info);
            if (openDevice == null) {
                // Hold further requests until the device has been opened
                removeMessages(MSG_PROCESS_REQUESTS);

                // Take three requests A1, A2 and A3 for one unopened device, all queued before the
                // first is handled. A1 finds no open device, so the other two messages are removed
                // and the open starts. The callback then posts two messages, and A2 and A3 find
                // the device in openedDevices.
                mMidiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public void onDeviceOpened(MidiDevice device) {
                        if (device != null) {

                            // The device is recorded before the port opens, so later requests skip
                            // openDevice and take the else branch.
                            openedDevices.put(info, device);

                            switch (port.getType()) {
                                case MidiDeviceInfo.PortInfo.TYPE_INPUT:
                                    connectInputPort(port, info, device);
                                    break;
                                case MidiDeviceInfo.PortInfo.TYPE_OUTPUT:
                                    connectOutputPort(port, info, device);
                                    break;
                            }

                        } else {
                            if (listener != null) {
                                listener.onDeviceOpenFailed(info);
                            }
                        }

                        // Resumes the queue after the open completes, whether it succeeded or
                        // failed, with a message for each request held while the open was pending.
                        for (int i = pendingRequests.size(); i > 0; i--) {
                            sendEmptyMessage(MSG_PROCESS_REQUESTS);
                        }
                    }
                }, new Handler(Looper.getMainLooper()));

            } else {

                // When the device is already open, the port opens directly on the opener thread
                // and nothing is held.
                switch (port.getType()) {
                    case MidiDeviceInfo.PortInfo.TYPE_INPUT:
                        connectInputPort(port, info, openDevice);
                        break;
                    case MidiDeviceInfo.PortInfo.TYPE_OUTPUT:
                        connectOutputPort(port, info, openDevice);
                        break;
                }
            }
        }

        /**
         * A null port is reported as a connection failure, and the device stays open either way.
         */
        private void connectInputPort(MidiPortWrapper port, MidiDeviceInfo info, MidiDevice device) {
            MidiInputPort inputPort = device.openInputPort(port.getPortIndex());
            if (inputPort != null) {
                List<MidiInputPort> ports = connectedInputPorts.get(info);
                if (ports == null) {
                    ports = new CopyOnWriteArrayList<>();
                    connectedInputPorts.put(info, ports);
                }
                ports.add(inputPort);
                if (listener != null) {
                    listener.onInputPortConnected(port);
                }
            } else {
                if (listener != null) {
                    listener.onInputPortConnectionFailed(port);
                }
            }
        }

        private void connectOutputPort(MidiPortWrapper port, MidiDeviceInfo info, MidiDevice device) {
            MidiOutputPort outputPort = device.openOutputPort(port.getPortIndex());
            if (outputPort != null) {
                // Every output port feeds its own framer, so bytes from each connected output
                // are framed separately and reach the listener through one dispatcher.
                outputPort.connect(new MidiFramer(dispatcher));
                // Each per-device list is created on first use. CopyOnWriteArrayList lets the send
                // loop and isPortConnected iterate while another thread adds a port.
                List<MidiOutputPort> ports = connectedOutputPorts.get(info);
                if (ports == null) {
                    ports = new CopyOnWriteArrayList<>();
                    connectedOutputPorts.put(info, ports);
                }
                ports.add(outputPort);
                if (listener != null) {
                    listener.onOutputPortConnected(port);
                }
            } else {
                if (listener != null) {
                    listener.onOutputPortConnectionFailed(port);
                }
            }
        }
    }

    private final Map<MidiDeviceInfo, MidiDevice> openedDevices = new ConcurrentHashMap<MidiDeviceInfo, MidiDevice>();
    private final Map<MidiDeviceInfo, List<MidiInputPort>> connectedInputPorts = new ConcurrentHashMap<>();
    private final Map<MidiDeviceInfo, List<MidiOutputPort>> connectedOutputPorts = new ConcurrentHashMap<>();
    /**
     * One receiver is shared by every output port's framer, so onSend cannot tell which port the
     * bytes came from.
     */
    private final MidiReceiver dispatcher = new MyMidiReceiver();

    /**
     * Passes each framed message to the listener unchanged, with its timestamp.
     */
    private class MyMidiReceiver extends MidiReceiver {
        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            if (listener != null) {
                listener.onSend(msg, offset, count, timestamp);
            }
        }
    }

}
