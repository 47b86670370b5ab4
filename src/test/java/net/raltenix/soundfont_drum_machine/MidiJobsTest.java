package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import net.raltenix.midiconnector.MidiConnectorService;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The MIDI screens from the drawer, with the stand-in host's loopback device (net.raltenix.host). */
@RunWith(RobolectricTestRunner.class)
public class MidiJobsTest {
    private static final String LOOPBACK_OUT = "Stand-in:Loopback:Loopback:2:0";
    private static final String LOOPBACK_IN = "Stand-in:Loopback:Loopback:1:0";
    private final AppHost host = new AppHost();
    private boolean stopped;
    private MainActivity activity;

    @After
    public void stop() {
        if (!stopped) host.stop();
        stopped = true;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private MidiConnectionsFragment openMidiScreen() {
        activity = host.start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_midi, 0);
        host.idle(Duration.ofMillis(300));
        return (MidiConnectionsFragment) activity.getSupportFragmentManager().findFragmentByTag(MidiConnectionsFragment.TAG);
    }

    /** The row of the port list whose check box names the device. */
    private static View row(View root, int listId, String name) {
        ViewGroup list = root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.connectCheckBox);
            if (name.contentEquals(box.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private static CheckBox box(View root, int listId, String name) {
        return row(root, listId, name).findViewById(R.id.connectCheckBox);
    }

    /** Opens a device of the host as another app would (the handler null: at once, on this thread). */
    private static MidiDevice device(String name) {
        MidiManager manager = (MidiManager) RuntimeEnvironment.getApplication().getSystemService(Context.MIDI_SERVICE);
        MidiDevice[] opened = new MidiDevice[1];
        for (MidiDeviceInfo info : manager.getDevices())
            if (name.equals(info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME)))
                manager.openDevice(info, device -> opened[0] = device, null);
        assertNotNull(name, opened[0]);
        return opened[0];
    }

    /** Records what a device's output port gives out. */
    private static ByteArrayOutputStream listen(String name) {
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        MidiOutputPort port = device(name).openOutputPort(0);
        port.connect(new MidiReceiver() {
            @Override
            public void onSend(byte[] msg, int offset, int count, long timestamp) {
                synchronized (heard) { heard.write(msg, offset, count); }
            }
        });
        return heard;
    }

    private static boolean contains(ByteArrayOutputStream heard, int... message) {
        byte[] bytes;
        synchronized (heard) { bytes = heard.toByteArray(); }
        outer:
        for (int i = 0; i + message.length <= bytes.length; i++) {
            for (int j = 0; j < message.length; j++) if ((bytes[i + j] & 0xFF) != message[j]) continue outer;
            return true;
        }
        return false;
    }

    private static boolean hasSound(byte[] wav) {
        for (int i = 44; i + 1 < wav.length; i += 2)
            if (Math.abs((short) ((wav[i] & 0xFF) | (wav[i + 1] << 8))) > 100) return true;
        return false;
    }

    private MidiPortWrapper port(String id) {
        return activity.midiConnectorService.findPortById(id);
    }

    @Test
    public void midiScreenListsPortsAndAConnectedOutputPlaysInTheSynth() throws Exception {
        View root = openMidiScreen().getView();
        // the loopback device on both sides; the app's own virtual device shown but not to toggle
        assertTrue(box(root, R.id.midiInputsLayout, "Loopback").isEnabled());
        assertFalse(box(root, R.id.midiInputsLayout, "SoundFont Drum Machine").isEnabled());
        assertFalse(box(root, R.id.midiOutputsLayout, "SoundFont Drum Machine").isEnabled());
        assertEquals("Input not connected", ((TextView) root.findViewById(R.id.midiVirtualDeviceInputsTextView)).getText().toString());

        box(root, R.id.midiOutputsLayout, "Loopback").performClick();
        host.idle(Duration.ofMillis(200));
        assertTrue(activity.midiConnectorService.isPortConnected(port(LOOPBACK_OUT)));
        assertEquals(LOOPBACK_OUT, prefs().getString(activity.getString(R.string.prefs_midi_ports_output_ids), null));

        // the port info dialog
        row(root, R.id.midiOutputsLayout, "Loopback").findViewById(R.id.infoButton).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        TextView message = info.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Connected: True"));

        // a drum note the device sends (into its input, out of its output) plays in the synth
        MidiInputPort keys = device("Loopback").openInputPort(0);
        keys.send(new byte[] {(byte) 0x99, 36, 120}, 0, 3);
        host.idle(Duration.ofMillis(400));
        keys.send(new byte[] {(byte) 0x89, 36, 0}, 0, 3);
        stop();
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "synth_output.wav");
        assertTrue(hasSound(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void connectingAnInputIsPremiumAndThenThePlaybackReachesIt() {
        View root = openMidiScreen().getView();
        CheckBox loopbackIn = box(root, R.id.midiInputsLayout, "Loopback");

        loopbackIn.performClick();
        host.idle(Duration.ofMillis(200));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("purchase_dialog_fragment"));
        assertFalse(loopbackIn.isChecked());
        assertFalse(activity.midiConnectorService.isPortConnected(port(LOOPBACK_IN)));

        // as a purchase sets it
        prefs().edit().putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true).commit();
        loopbackIn.performClick();
        host.idle(Duration.ofMillis(200));
        assertTrue(activity.midiConnectorService.isPortConnected(port(LOOPBACK_IN)));
        assertEquals(LOOPBACK_IN, prefs().getString(activity.getString(R.string.prefs_midi_ports_input_ids), null));

        ByteArrayOutputStream heard = listen("Loopback");
        activity.findViewById(R.id.toolbarStartImageButton).performClick();
        host.idle(Duration.ofMillis(1500));
        byte[] bytes = heard.toByteArray();
        boolean noteOn = false;
        for (int i = 0; i + 2 < bytes.length; i++) noteOn |= (bytes[i] & 0xF0) == 0x90 && bytes[i + 2] != 0;
        assertTrue("no note from the playback", noteOn);
    }

    @Test
    public void rememberedPortsReconnectAtStartUntilCleared() {
        prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.prefs_midi_ports_output_ids), LOOPBACK_OUT).commit();
        View root = openMidiScreen().getView();
        assertTrue(activity.midiConnectorService.isPortConnected(port(LOOPBACK_OUT)));
        assertTrue(box(root, R.id.midiOutputsLayout, "Loopback").isChecked());

        shadowOf(activity).clickMenuItem(R.id.action_clear_auto_connect);
        host.idle(Duration.ofMillis(100));
        assertNull(prefs().getString(activity.getString(R.string.prefs_midi_ports_output_ids), null));
    }
}
