/*
 * Fans MidiManager device events out to many clients. The monitor registers its own callback with
 * the manager only while at least one client callback is registered. On each add, remove or status
 * event it copies the client map and forwards the event to each client through that client's
 * handler. The map is guarded by the monitor's lock, but forwarding works on the copy outside the
 * lock, so clients can register or unregister from inside a callback.
 */
package net.raltenix.midiconnector.miditools;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the devices of one MidiManager with a single callback of its own and passes each event
 * on to every registered callback, on the handler it was registered with.
 */
public class MidiDeviceMonitor {
    /**
     * Shared instance, replaced by a new monitor when called with a different manager object,
     * compared by identity.
     */
    private static MidiDeviceMonitor mInstance;

    private final MidiManager mMidiManager;
    /**
     * Client callback to the handler it gets its events on; a null handler is allowed. Guarded by
     * the monitor's lock.
     */
    private final Map<MidiManager.DeviceCallback, Handler> mCallbacks = new HashMap<>();
    /**
     * Registered with the manager only while mCallbacks is non-empty.
     */
    private final MidiManager.DeviceCallback mMyCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(final MidiDeviceInfo device) {
            // Iterates a copy, so clients added or removed during dispatch do not disturb this
            // loop.
            for (Map.Entry<MidiManager.DeviceCallback, Handler> e : snapshot().entrySet()) {
                final MidiManager.DeviceCallback callback = e.getKey();
                post(e.getValue(), () -> callback.onDeviceAdded(device));
            }
        }

        @Override
        public void onDeviceRemoved(final MidiDeviceInfo device) {
            for (Map.Entry<MidiManager.DeviceCallback, Handler> e : snapshot().entrySet()) {
                final MidiManager.DeviceCallback callback = e.getKey();
                post(e.getValue(), () -> callback.onDeviceRemoved(device));
            }
        }

        @Override
        public void onDeviceStatusChanged(final MidiDeviceStatus status) {
            for (Map.Entry<MidiManager.DeviceCallback, Handler> e : snapshot().entrySet()) {
                final MidiManager.DeviceCallback callback = e.getKey();
                post(e.getValue(), () -> callback.onDeviceStatusChanged(status));
            }
        }
    };

    private MidiDeviceMonitor(MidiManager midiManager) {
        mMidiManager = midiManager;
    }

    /** One monitor per MidiManager: a new manager gets a new monitor. */
    public static synchronized MidiDeviceMonitor getInstance(MidiManager midiManager) {
        if (mInstance == null || mInstance.mMidiManager != midiManager) {
            mInstance = new MidiDeviceMonitor(midiManager);
        }
        return mInstance;
    }

    /** A null handler delivers the events on the thread the manager calls back on. */
    public synchronized void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        // The first client registers the monitor's own callback with the manager, with no handler.
        if (mCallbacks.isEmpty()) {
            mMidiManager.registerDeviceCallback(mMyCallback, null);
        }
        // Registering the same callback again only replaces its handler.
        mCallbacks.put(callback, handler);
    }

    public synchronized void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        // Only removing the last client unregisters from the manager; removing an unknown callback
        // changes nothing.
        if (mCallbacks.remove(callback) != null && mCallbacks.isEmpty()) {
            mMidiManager.unregisterDeviceCallback(mMyCallback);
        }
    }

    /**
     * Copy taken under the lock, then used without it.
     */
    private synchronized Map<MidiManager.DeviceCallback, Handler> snapshot() {
        return new HashMap<>(mCallbacks);
    }

    /**
     * With no handler the client runs right away on the thread the manager called back on.
     */
    private static void post(Handler handler, Runnable r) {
        if (handler == null) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
