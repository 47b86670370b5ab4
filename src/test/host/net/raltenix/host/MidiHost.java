/*
 * Stand-in for Android's MIDI host (the system MIDI service), which Robolectric does not have.
 * It offers one loopback device ("Loopback", one input and one output port: bytes sent to the
 * input port come back from the output port), the app's own MidiDeviceService devices as the
 * manifest declares them (meta-data android.media.midi.MidiDeviceService), and the Bluetooth MIDI
 * devices opened with MidiManager.openBluetoothDevice. The shadows in this package (registered in
 * src/test/resources/robolectric.properties) route MidiManager, MidiDevice and the ports here.
 * An input port can be open for one client at a time, as on Android. State lives as long as
 * the application (one test).
 */
package net.raltenix.host;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceService;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MidiHost {
    private static MidiHost sInstance;

    /** The device a MidiDeviceInfo names, with its ports and their open state. */
    public static final class Device {
        public final MidiDeviceInfo info;
        final MidiReceiver[] inputReceivers;
        final Dispatcher[] outputs;
        final boolean[] inputOpen;
        final int[] outputOpenCount;
        final String serviceClass;
        MidiDeviceService service;

        Device(MidiDeviceInfo info, String serviceClass) {
            this.info = info;
            this.serviceClass = serviceClass;
            inputReceivers = new MidiReceiver[info.getInputPortCount()];
            outputs = new Dispatcher[info.getOutputPortCount()];
            for (int i = 0; i < outputs.length; i++) {
                outputs[i] = new Dispatcher();
            }
            inputOpen = new boolean[inputReceivers.length];
            outputOpenCount = new int[outputs.length];
        }
    }

    /** Sends what it receives on to every receiver connected to an output port. */
    static final class Dispatcher extends MidiReceiver {
        final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();

        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            for (MidiReceiver r : receivers) {
                r.send(msg, offset, count, timestamp);
            }
        }
    }

    private final Context application;
    private final List<Device> devices = new ArrayList<>();
    private final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
    private int nextId = 1;

    private MidiHost(Context application) {
        this.application = application;
    }

    /** The host of the running application: each test starts with a fresh one. */
    public static synchronized MidiHost get() {
        Context app = RuntimeEnvironment.getApplication();
        if (sInstance == null || sInstance.application != app) {
            sInstance = new MidiHost(app);
            sInstance.plugLoopback();
            sInstance.addServiceDevices(app);
        }
        return sInstance;
    }

    private static Bundle properties(String manufacturer, String product, String name) {
        Bundle b = new Bundle();
        b.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, manufacturer);
        b.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
        b.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        return b;
    }

    private synchronized MidiDeviceInfo newInfo(int type, String[] ins, String[] outs, Bundle props) {
        return new MidiDeviceInfo(type, nextId++, ins.length, outs.length, ins, outs, props, false,
                MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** A device whose input port i feeds its output port i. */
    private Device loopback(MidiDeviceInfo info) {
        Device d = new Device(info, null);
        for (int i = 0; i < d.inputReceivers.length; i++) {
            d.inputReceivers[i] = d.outputs[i];
        }
        return d;
    }

    /** Plugs in (again) the loopback device, as a new device with a new id; returns its info. */
    public MidiDeviceInfo plugLoopback() {
        Device d = loopback(newInfo(MidiDeviceInfo.TYPE_USB, new String[] {"in"}, new String[] {"out"},
                properties("Stand-in", "Loopback", "Loopback")));
        add(d);
        return d.info;
    }

    /** Unplugs a device: it leaves the list and the callbacks hear of it. */
    public void unplug(MidiDeviceInfo info) {
        Device d = find(info);
        synchronized (this) {
            devices.remove(d);
        }
        for (Map.Entry<MidiManager.DeviceCallback, Handler> e : callbacks()) {
            post(e.getValue(), () -> e.getKey().onDeviceRemoved(d.info));
        }
    }

    private void add(Device d) {
        synchronized (this) {
            devices.add(d);
        }
        for (Map.Entry<MidiManager.DeviceCallback, Handler> e : callbacks()) {
            post(e.getValue(), () -> e.getKey().onDeviceAdded(d.info));
        }
    }

    /** The devices the manifest's MIDI device services declare, as Android's MIDI service lists them. */
    private void addServiceDevices(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> found = pm.queryIntentServices(new Intent(MidiDeviceService.SERVICE_INTERFACE),
                PackageManager.GET_META_DATA);
        for (ResolveInfo ri : found) {
            ServiceInfo si = ri.serviceInfo;
            if (!android.Manifest.permission.BIND_MIDI_DEVICE_SERVICE.equals(si.permission)) {
                continue;
            }
            try (XmlResourceParser parser = si.loadXmlMetaData(pm, MidiDeviceService.SERVICE_INTERFACE)) {
                if (parser == null) {
                    continue;
                }
                Bundle props = null;
                List<String> ins = new ArrayList<>();
                List<String> outs = new ArrayList<>();
                for (int ev = parser.getEventType(); ev != XmlResourceParser.END_DOCUMENT; ev = parser.next()) {
                    if (ev == XmlResourceParser.START_TAG && "device".equals(parser.getName())) {
                        props = new Bundle();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            props.putString(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        props.putParcelable(MidiDeviceInfo.PROPERTY_SERVICE_INFO, si);
                        ins.clear();
                        outs.clear();
                    } else if (ev == XmlResourceParser.START_TAG && "input-port".equals(parser.getName())) {
                        ins.add(parser.getAttributeValue(null, "name"));
                    } else if (ev == XmlResourceParser.START_TAG && "output-port".equals(parser.getName())) {
                        outs.add(parser.getAttributeValue(null, "name"));
                    } else if (ev == XmlResourceParser.END_TAG && "device".equals(parser.getName()) && props != null) {
                        MidiDeviceInfo info = newInfo(MidiDeviceInfo.TYPE_VIRTUAL, ins.toArray(new String[0]),
                                outs.toArray(new String[0]), props);
                        devices.add(new Device(info, si.name));
                        props = null;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the MIDI device meta-data of " + si.name, e);
            }
        }
    }

    /** A Bluetooth MIDI device opened by address: it appears as a new loopback device. */
    Device addBluetoothDevice(BluetoothDevice bt) {
        Bundle props = properties("Bluetooth", bt.getName(), bt.getName());
        props.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, bt);
        Device d = loopback(newInfo(MidiDeviceInfo.TYPE_BLUETOOTH, new String[] {"in"},
                new String[] {"out"}, props));
        add(d);
        return d;
    }

    public synchronized MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = devices.get(i).info;
        }
        return infos;
    }

    synchronized Device find(MidiDeviceInfo info) {
        for (Device d : devices) {
            if (d.info.equals(info)) {
                return d;
            }
        }
        return null;
    }

    /** Starts the device's service on first use, as Android binds it when a client opens it. */
    Device open(MidiDeviceInfo info) {
        Device d = find(info);
        if (d != null && d.serviceClass != null && d.service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(d.serviceClass);
                Robolectric.buildService(cls).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return d;
    }

    /** Called by a MidiDeviceService as it is created. */
    synchronized Device attachService(MidiDeviceService service, MidiReceiver[] inputReceivers) {
        for (Device d : devices) {
            if (service.getClass().getName().equals(d.serviceClass)) {
                d.service = service;
                for (int i = 0; i < d.inputReceivers.length && inputReceivers != null && i < inputReceivers.length; i++) {
                    d.inputReceivers[i] = inputReceivers[i];
                }
                return d;
            }
        }
        return null;
    }

    /** Tells the device's service and the callbacks which ports are open now. */
    void statusChanged(Device d) {
        MidiDeviceStatus status;
        synchronized (this) {
            status = new MidiDeviceStatus(d.info, d.inputOpen.clone(), d.outputOpenCount.clone());
        }
        if (d.service != null) {
            d.service.onDeviceStatusChanged(status);
        }
        for (Map.Entry<MidiManager.DeviceCallback, Handler> e : callbacks()) {
            post(e.getValue(), () -> e.getKey().onDeviceStatusChanged(status));
        }
    }

    synchronized void register(MidiManager.DeviceCallback callback, Handler handler) {
        callbacks.put(callback, handler);
    }

    synchronized void unregister(MidiManager.DeviceCallback callback) {
        callbacks.remove(callback);
    }

    private synchronized List<Map.Entry<MidiManager.DeviceCallback, Handler>> callbacks() {
        return new ArrayList<>(callbacks.entrySet());
    }

    static void post(Handler handler, Runnable r) {
        if (handler == null) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
