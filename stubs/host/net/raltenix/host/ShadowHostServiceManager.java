/*
 * Stand-in MIDI host: extends Robolectric's ServiceManager shadow so that the system has a
 * "midi" service, which makes getSystemService(Context.MIDI_SERVICE) give a MidiManager (served by
 * ShadowMidiManager) instead of null.
 */
package net.raltenix.host;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowHostServiceManager extends ShadowServiceManager {
    private static IBinder midiBinder;

    @Implementation
    protected static IBinder getService(String name) {
        if (Context.MIDI_SERVICE.equals(name)) {
            synchronized (ShadowHostServiceManager.class) {
                if (midiBinder == null) {
                    Binder binder = new Binder();
                    // Every IMidiManager call on this binder reaches a null proxy, not a MIDI
                    // service.
                    binder.attachInterface(ReflectionHelpers.createNullProxy(IMidiManager.class),
                            IMidiManager.class.getName());
                    midiBinder = binder;
                }
                return midiBinder;
            }
        }
        return ShadowServiceManager.getService(name);
    }
}
