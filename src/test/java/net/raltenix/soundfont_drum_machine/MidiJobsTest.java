/*
 * Runs the app's MIDI screens end to end under Robolectric: each test starts MainActivity through
 * AppHost, opens the MIDI screen from the drawer, and works it through views, menus and dialogs.
 * Other apps are imitated by opening host devices directly with device, feeding a device's input
 * port or recording its output with listen, and searching recorded bytes with contains.
 * Connections, saved port ids, premium gating, MIDI settings, mapping, the event viewer and both
 * Bluetooth scanners are checked against the connector service, shared preferences and the view
 * model. AppHost stops once per test, either mid-test before the synth output file is read or in
 * the @After.
 */
package net.raltenix.soundfont_drum_machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import net.raltenix.bluetooth_midi_scanner_activity.ScannerActivity;
import net.raltenix.host.MidiHost;
import net.raltenix.midiconnector.DeviceScanActivity;
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel;
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The MIDI screens from the drawer, with the stand-in host's loopback device (net.raltenix.host). */
@RunWith(RobolectricTestRunner.class)
public class MidiJobsTest {
    /**
     * Port ids in the form the connector service gives and saves; tests compare them with saved
     * preferences and look ports up by them.
     */
    private static final String LOOPBACK_OUT = "Stand-in:Loopback:Loopback:2:0";
    private static final String LOOPBACK_IN = "Stand-in:Loopback:Loopback:1:0";
    private final AppHost host = new AppHost();
    private boolean stopped;
    private MainActivity activity;

    /** Devices this test opens: a MidiDevice closes itself when collected. */
    private static final List<MidiDevice> opened = new ArrayList<>();

    @Before
    public void host() {
        // as on Android: a spinner tells its listener of a new selection only, after layout
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void stop() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Cleared so that devices from one test are not held into the next.
        opened.clear();
        if (!stopped) host.stop();
        stopped = true;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private MidiConnectionsFragment openMidiScreen() {
        activity = host.start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Selects the drawer item, then allows 300 ms of host time for the fragment transaction
        // before the fragment is looked up by its tag.
        nav.getMenu().performIdentifierAction(R.id.nav_midi, 0);
        host.idle(Duration.ofMillis(300));
        return (MidiConnectionsFragment) activity.getSupportFragmentManager().findFragmentByTag(MidiConnectionsFragment.TAG);
    }

    /** The row of the port list whose check box names the device. */
    private static View row(View root, int listId, String name) {
        ViewGroup list = root.findViewById(listId);
        // Only direct children of the list are rows, and each must hold a connectCheckBox; the
        // result is null when no row names the device, and box expects the row to exist.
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
        // Every device of that name is opened; with a null handler each callback has already run
        // when openDevice returns, so the assert just below sees the result.
        MidiDevice[] opened = new MidiDevice[1];
        for (MidiDeviceInfo info : manager.getDevices())
            if (name.equals(info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME)))
                manager.openDevice(info, device -> opened[0] = device, null);
        assertNotNull(name, opened[0]);
        // The class field, not the local array of the same name, keeps the device referenced.
        MidiJobsTest.opened.add(opened[0]);
        return opened[0];
    }

    /** Records what a device's output port gives out. */
    private static ByteArrayOutputStream listen(String name) {
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        MidiOutputPort port = device(name).openOutputPort(0);
        port.connect(new MidiReceiver() {
            @Override
            public void onSend(byte[] msg, int offset, int count, long timestamp) {
                // Writes here and the read in contains both lock the buffer, so a snapshot never
                // sees a half-written message.
                synchronized (heard) { heard.write(msg, offset, count); }
            }
        });
        return heard;
    }

    private static boolean contains(ByteArrayOutputStream heard, int... message) {
        byte[] bytes;
        synchronized (heard) { bytes = heard.toByteArray(); }
        // Looks for the bytes as one contiguous run anywhere in the record, comparing unsigned
        // values; contains(heard, 0x90, 62, 100) matches only those three bytes in a row.
        outer:
        for (int i = 0; i + message.length <= bytes.length; i++) {
            for (int j = 0; j < message.length; j++) if ((bytes[i + j] & 0xFF) != message[j]) continue outer;
            return true;
        }
        return false;
    }

    private static boolean hasSound(byte[] wav) {
        // Skips a 44-byte header and reads 16-bit little-endian samples; any magnitude over 100
        // counts as sound, so bytes 0x00 0x01 (256) do.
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
        // Connecting saves the port's id, the same id that findPortById takes.
        assertEquals(LOOPBACK_OUT, prefs().getString(activity.getString(R.string.prefs_midi_ports_output_ids), null));

        // the port info dialog
        row(root, R.id.midiOutputsLayout, "Loopback").findViewById(R.id.infoButton).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        TextView message = info.findViewById(android.R.id.message);
        // The dialog text reports the live connection state.
        assertTrue(message.getText().toString().contains("Connected: True"));

        // a drum note the device sends (into its input, out of its output) plays in the synth
        MidiInputPort keys = device("Loopback").openInputPort(0);
        // A note-on on channel 10 (0x99) for key 36 at velocity 120, held for 400 ms before the
        // matching note-off (0x89).
        keys.send(new byte[] {(byte) 0x99, 36, 120}, 0, 3);
        host.idle(Duration.ofMillis(400));
        keys.send(new byte[] {(byte) 0x89, 36, 0}, 0, 3);
        // Stops the host before synth_output.wav is read; the @After then skips its own stop.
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
        // Without premium, the click opens the purchase dialog and leaves the box unticked and the
        // port closed.
        assertFalse(loopbackIn.isChecked());
        assertFalse(activity.midiConnectorService.isPortConnected(port(LOOPBACK_IN)));

        // as a purchase sets it
        prefs().edit().putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true).commit();
        loopbackIn.performClick();
        host.idle(Duration.ofMillis(200));
        assertTrue(activity.midiConnectorService.isPortConnected(port(LOOPBACK_IN)));
        assertEquals(LOOPBACK_IN, prefs().getString(activity.getString(R.string.prefs_midi_ports_input_ids), null));

        // The app's playback goes into the Loopback input and comes out of its output, where
        // listen records it.
        ByteArrayOutputStream heard = listen("Loopback");
        activity.findViewById(R.id.toolbarStartImageButton).performClick();
        host.idle(Duration.ofMillis(1500));
        byte[] bytes = heard.toByteArray();
        boolean noteOn = false;
        int noteOffs = 0;
        // A note-on counts only with a nonzero velocity, since by MIDI convention velocity 0 means
        // note-off.
        for (int i = 0; i + 2 < bytes.length; i++) noteOn |= (bytes[i] & 0xF0) == 0x90 && bytes[i + 2] != 0;
        assertTrue("no note from the playback", noteOn);
        // each note-off carries its velocity byte
        for (int i = 0; i < bytes.length; i++)
            if ((bytes[i] & 0xF0) == 0x80) {
                noteOffs++;
                // Data bytes are below 0x80, so a byte whose high nibble is 0x80 is a note-off
                // status, and the two bytes after it must be non-negative as signed bytes, which
                // makes them data bytes.
                assertTrue("note-off without velocity", i + 2 < bytes.length && bytes[i + 1] >= 0 && bytes[i + 2] >= 0);
            }
        assertTrue("no note-off from the playback", noteOffs > 0);
    }

    @Test
    public void rememberedPortsReconnectAtStartUntilCleared() {
        // An output id saved before the screen opens must reconnect that port during start.
        prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.prefs_midi_ports_output_ids), LOOPBACK_OUT).commit();
        View root = openMidiScreen().getView();
        assertTrue(activity.midiConnectorService.isPortConnected(port(LOOPBACK_OUT)));
        assertTrue(box(root, R.id.midiOutputsLayout, "Loopback").isChecked());

        // unplugged and plugged back: it reconnects by itself and its box is ticked again
        MidiHost.get().unplug(port(LOOPBACK_OUT).getDeviceInfo());
        host.idle(Duration.ofMillis(200));
        MidiHost.get().plugLoopback();
        host.idle(Duration.ofMillis(300));
        assertTrue(activity.midiConnectorService.isPortConnected(port(LOOPBACK_OUT)));
        assertTrue(box(root, R.id.midiOutputsLayout, "Loopback").isChecked());

        // The clear menu item removes the saved output ids.
        shadowOf(activity).clickMenuItem(R.id.action_clear_auto_connect);
        host.idle(Duration.ofMillis(100));
        assertNull(prefs().getString(activity.getString(R.string.prefs_midi_ports_output_ids), null));
    }

    /** The screen with the loopback's output connected: what the device sends reaches the app. */
    private MidiInputPort openMidiScreenListeningToLoopback() {
        View root = openMidiScreen().getView();
        box(root, R.id.midiOutputsLayout, "Loopback").performClick();
        host.idle(Duration.ofMillis(200));
        // Bytes sent into this input port come out of the Loopback output, which the screen has
        // connected to the app.
        return device("Loopback").openInputPort(0);
    }

    private void send(MidiInputPort port, int... message) throws Exception {
        byte[] bytes = new byte[message.length];
        // Ints let callers write status bytes such as 0x90 without casts; each one is narrowed to
        // a byte here.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) message[i];
        port.send(bytes, 0, bytes.length);
        // 200 ms of host time after each send lets the app handle the message before the next
        // assert.
        host.idle(Duration.ofMillis(200));
    }

    private View screen(int buttonId, String tag) {
        activity.findViewById(buttonId).performClick();
        host.idle(Duration.ofMillis(200));
        androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The two settings dialogs expose their content through getRootView; any other fragment
        // goes through getView.
        return fragment instanceof MidiInputsSettingsDialogFragment ? ((MidiInputsSettingsDialogFragment) fragment).getRootView()
                : fragment instanceof MidiOutputsSettingsDialogFragment ? ((MidiOutputsSettingsDialogFragment) fragment).getRootView()
                : fragment.getView();
    }

    @Test
    public void inputSettingsShiftIncomingNotesAndFollowIncomingClock() throws Exception {
        MidiInputPort keys = openMidiScreenListeningToLoopback();
        ByteArrayOutputStream played = listen("SoundFont Drum Machine");
        View settings = screen(R.id.inputsSettingsImageButton, MidiInputsSettingsDialogFragment.TAG);

        settings.findViewById(R.id.pitchIncreaseButton).performClick();
        settings.findViewById(R.id.pitchIncreaseButton).performClick();
        assertEquals("2", ((TextView) settings.findViewById(R.id.pitchTextView)).getText().toString());
        // Two presses give a shift of 2 in both the view and the project, so note 60 reaches the
        // app's synth as 62 with its velocity kept.
        assertEquals(2, activity.midiProject.getMidiInputsPitch());
        send(keys, 0x90, 60, 100);
        assertTrue(contains(played, 0x90, 62, 100));

        // a MIDI start from the device is ignored until the app listens to the MIDI clock
        send(keys, 0xFA);
        assertFalse(activity.getViewModel().clockIsRunning());
        Switch listenClock = settings.findViewById(R.id.listenMidiClockSwitch);
        listenClock.performClick();
        assertTrue(activity.midiProject.getMidiSettings().getListenMidiClock());
        // Once the app listens to the clock, Start (0xFA) starts the clock and Stop (0xFC) stops
        // it.
        send(keys, 0xFA);
        assertTrue(activity.getViewModel().clockIsRunning());
        send(keys, 0xFC);
        assertFalse(activity.getViewModel().clockIsRunning());
    }

    @Test
    public void outputSettingSendsTheMidiClock() {
        openMidiScreen();
        ByteArrayOutputStream played = listen("SoundFont Drum Machine");
        View settings = screen(R.id.outputSettingsImageButton, MidiOutputsSettingsDialogFragment.TAG);
        Switch sendClock = settings.findViewById(R.id.sendMidiClockSwitch);
        // Clock sending starts off, so a 600 ms playback puts no timing clock byte (0xF8) on the
        // app's device output.
        assertFalse(sendClock.isChecked());

        activity.findViewById(R.id.toolbarStartImageButton).performClick();
        host.idle(Duration.ofMillis(600));
        activity.findViewById(R.id.toolbarStopImageButton).performClick();
        host.idle(Duration.ofMillis(200));
        assertFalse(contains(played, 0xF8));

        // After the switch is turned on, the same playback sends 0xF8.
        sendClock.performClick();
        assertTrue(activity.midiProject.getMidiSettings().getSendMidiClock());
        activity.findViewById(R.id.toolbarStartImageButton).performClick();
        host.idle(Duration.ofMillis(600));
        assertTrue(contains(played, 0xF8));
    }

    @Test
    public void aControllerFromTheDeviceMappedToStartStartsThePlayback() throws Exception {
        MidiInputPort keys = openMidiScreenListeningToLoopback();
        View mapping = screen(R.id.inputMappingImageButton, MidiInputsMappingFragment.TAG);

        // the device's controller shows up with its mapping settings
        send(keys, 0xB0, 3, 127);
        // Controller 3 with value 127 on channel 1 fills the mapping screen with its type and
        // shows the controller settings, but starts no playback before it is mapped.
        assertEquals("CONTROLLER", ((TextView) mapping.findViewById(R.id.midiEventTypeTextView)).getText().toString());
        assertEquals(View.VISIBLE, mapping.findViewById(R.id.controllerEventSettingsLayout).getVisibility());
        assertFalse(activity.getViewModel().clockIsRunning());

        Spinner type = mapping.findViewById(R.id.controllerEventTypeSpinner);
        // Picks the spinner row whose label starts with the start action's number followed by ".
        // "; the selection listener only runs after layout, hence the idle that follows.
        for (int i = 0; i < type.getCount(); i++)
            if (type.getItemAtPosition(i).toString().startsWith(MainActivityViewModel.Companion.getMIDI_ACTION_START() + ". ")) type.setSelection(i);
        host.idle(Duration.ofMillis(200));
        // The project now stores type 20 as the mapping for controller 3.
        assertEquals(20, activity.midiProject.getMidiInputsMapping().getControllersMapping(3).getType());

        send(keys, 0xB0, 3, 127);
        // The same controller message now starts the playback clock.
        assertTrue(activity.getViewModel().clockIsRunning());

        // a note-off shows its velocity
        send(keys, 0x80, 36, 64);
        assertTrue(((TextView) mapping.findViewById(R.id.midiEventTextView)).getText().toString().endsWith("Velocity 64"));
    }

    @Test
    public void inputsViewerShowsIncomingEventsUntilCleared() throws Exception {
        MidiInputPort keys = openMidiScreenListeningToLoopback();
        FragmentsUtils.INSTANCE.showMidiInputsViewerDialogFragment(activity);
        host.idle(Duration.ofMillis(200));
        View viewer = activity.getSupportFragmentManager().findFragmentByTag(MidiInputsViewerDialogFragment.TAG).getView();
        ViewGroup events = viewer.findViewById(R.id.eventsLayout);
        // The viewer starts empty, and each incoming event adds one row.
        assertEquals(0, events.getChildCount());

        send(keys, 0x90, 60, 100);
        // a controller whose name is shorter than the ten characters the row shows of it
        send(keys, 0xB0, 10, 64);
        assertEquals(2, events.getChildCount());
        // Note and velocity are padded to three digits, so 60 and 100 show as n060 and v100, and
        // controller value 64 shows as 064.
        assertEquals("CH - Note On (n060, v100)", ((TextView) events.getChildAt(0).findViewById(R.id.typeTextView)).getText().toString());
        assertEquals("CH - CC - 10Pan - Val 064", ((TextView) events.getChildAt(1).findViewById(R.id.typeTextView)).getText().toString());

        viewer.findViewById(R.id.clearButton).performClick();
        // Clearing removes every row at once, with no idle needed.
        assertEquals(0, events.getChildCount());
    }

    private static void bluetooth(boolean on, boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets both the adapter state and the two Bluetooth runtime permissions on the
        // application, which the scanners read when they are built.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        else shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The activity the MIDI screen's menu item starts. */
    private Intent menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // Robolectric records the started intent instead of starting the activity, so the tests
        // build the activity from it themselves.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bluetoothScannerFromTheMenuOpensTheBleDeviceOnTheMidiScreen() {
        View root = openMidiScreen().getView();
        bluetooth(true, true);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, menu(R.id.action_bluetooth)).setup().get();
        host.idle(Duration.ofMillis(200));
        androidx.recyclerview.widget.RecyclerView list = scanner.findViewById(R.id.recycler_view_ble_devices);
        // The first row of the newer scanner's RecyclerView is the host's BLE MIDI device.
        View item = list.getChildAt(0);
        assertEquals("Stand-in BLE MIDI", ((TextView) item.findViewById(R.id.device_name)).getText().toString());
        item.performClick();
        host.idle(Duration.ofMillis(200));
        assertTrue(scanner.isFinishing());
        // After the tap, the scanner finishes and the opened device gets both an input row and an
        // output row on the MIDI screen, which stayed open behind it.
        assertNotNull(row(root, R.id.midiInputsLayout, "Stand-in BLE MIDI"));
        assertNotNull(row(root, R.id.midiOutputsLayout, "Stand-in BLE MIDI"));

        // the older scanner from the menu finds it too
        DeviceScanActivity old = Robolectric.buildActivity(DeviceScanActivity.class, menu(R.id.action_bluetooth_old)).setup().get();
        // The older scanner's ListView is the only child of the content frame, where
        // setContentView puts it; its row text begins with the device name, before the newline and
        // the address.
        ListView oldList = (ListView) ((ViewGroup) old.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(oldList.getAdapter().getItem(0).toString().startsWith("Stand-in BLE MIDI"));
        oldList.performItemClick(null, 0, 0);
        host.idle(Duration.ofMillis(200));
        // A tap on row 0 opens the device, and the open callback finishes the screen.
        assertTrue(old.isFinishing());
    }

    @Test
    public void bluetoothScannersFromTheMenuShowWhatIsMissing() {
        openMidiScreen();
        bluetooth(true, false);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, menu(R.id.action_bluetooth)).setup().get();
        // With the permissions denied, the newer scanner shows a view saying so.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.no_bluetooth_permission).getVisibility());
        ActivityController<DeviceScanActivity> old = Robolectric.buildActivity(DeviceScanActivity.class, menu(R.id.action_bluetooth_old)).setup();
        // The older scanner asks for the missing permissions; the pause and resume below imitate
        // the dialog closing with them still denied.
        assertNotNull(shadowOf(old.get()).getLastRequestedPermission());
        // refused: the screen closes instead of asking again
        old.pause().resume();
        assertTrue(old.get().isFinishing());

        bluetooth(false, true);
        scanner = Robolectric.buildActivity(ScannerActivity.class, menu(R.id.action_bluetooth)).setup().get();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.bluetooth_off).getVisibility());
        old = Robolectric.buildActivity(DeviceScanActivity.class, menu(R.id.action_bluetooth_old)).setup();
        // With Bluetooth off, the older scanner asks the system to enable it, and finishes when it
        // resumes with Bluetooth still off.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(old.get()).getNextStartedActivity().getAction());
        old.pause().resume();
        assertTrue(old.get().isFinishing());
    }
}
