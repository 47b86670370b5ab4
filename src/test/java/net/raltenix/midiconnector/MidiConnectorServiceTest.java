/*
 * Drives MidiConnectorService through its local binder under Robolectric, against a host offering
 * a Loopback device (what enters its input port 0 leaves its output port 0) and the app's own
 * SoundFont Drum Machine device. Each test gets a fresh service in bind, and unbind destroys it.
 * The listener turns callbacks into strings in `events` and incoming MIDI into byte arrays in
 * `received`, which the tests assert on. Opens finish on the service's opener thread, so tests
 * poll with await, and openLoopbackElsewhere adds a second client to test how ports are shared.
 */
package net.raltenix.midiconnector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.HandlerThread;
import android.os.Looper;

import net.raltenix.host.MidiHost;
import net.raltenix.midiconnector.miditools.MidiPortWrapper;
import net.raltenix.soundfont_drum_machine.R;
import net.raltenix.soundfont_drum_machine.synth.MidiVirtualDeviceService;
import net.raltenix.soundfont_drum_machine.synth.MidiVirtualDeviceServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The MIDI jobs of MidiConnectorService, run against the stand-in MIDI host (net.raltenix.host). */
@RunWith(RobolectricTestRunner.class)
public class MidiConnectorServiceTest {
    private ServiceController<MidiConnectorService> controller;
    private MidiConnectorService service;
    private final List<String> events = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();

    @Before
    public void bind() {
        // create() runs onCreate before onBind, so the binder hands back a service that is already
        // set up.
        controller = Robolectric.buildService(MidiConnectorService.class).create();
        service = ((MidiConnectorService.LocalBinder) controller.get().onBind(new Intent())).getService();
        service.setListener(new MidiConnectorService.MidiConnectorListener() {
            public void onDeviceAdded(MidiDeviceInfo info) { events.add("added " + name(info)); }
            public void onDeviceRemoved(MidiDeviceInfo info) { events.add("removed " + name(info)); }
            public void onDeviceOpenFailed(MidiDeviceInfo info) { events.add("open failed"); }
            public void onInputPortConnected(MidiPortWrapper port) { events.add("in connected"); }
            public void onInputPortConnectionFailed(MidiPortWrapper port) { events.add("in failed"); }
            public void onOutputPortConnected(MidiPortWrapper port) { events.add("out connected"); }
            public void onOutputPortConnectionFailed(MidiPortWrapper port) { events.add("out failed"); }
            // Synchronized on the listener; only the count bytes from offset are kept, so each
            // entry is one delivered message.
            public synchronized void onSend(byte[] msg, int offset, int count, long timestamp) {
                received.add(Arrays.copyOfRange(msg, offset, offset + count));
            }
        });
    }

    @After
    public void unbind() {
        controller.destroy();
    }

    private static String name(MidiDeviceInfo info) {
        return info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
    }

    /**
     * Gives the first port in the list whose device is named deviceName, or null; tests needing
     * both directions of one device call it on the input and output lists separately.
     */
    private static MidiPortWrapper port(List<MidiPortWrapper> ports, String deviceName) {
        for (MidiPortWrapper p : ports) {
            if (deviceName.equals(name(p.getDeviceInfo()))) {
                return p;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; opening runs on the service's own thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 5 ms, about 2.5 s of sleep in
        // all, then one last check that fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A second client of the loopback device, beside the service. */
    private static MidiDevice openLoopbackElsewhere() throws InterruptedException {
        MidiManager manager = (MidiManager) RuntimeEnvironment.getApplication().getSystemService(Context.MIDI_SERVICE);
        AtomicReference<MidiDevice> device = new AtomicReference<>();
        for (MidiDeviceInfo info : manager.getDevices()) {
            if ("Loopback".equals(name(info))) {
                // Every device named Loopback is opened; the awaited result is whichever callback
                // last set the reference.
                manager.openDevice(info, device::set, null);
            }
        }
        await(() -> device.get() != null);
        return device.get();
    }

    @Test
    public void listsDevicesAndTheirPorts() {
        MidiPortWrapper in = port(service.getInputPorts(), "Loopback");
        assertEquals(MidiDeviceInfo.PortInfo.TYPE_INPUT, in.getType());
        assertEquals(0, in.getPortIndex());
        assertNotNull(port(service.getOutputPorts(), "Loopback"));
        assertNotNull(port(service.getInputPorts(), "SoundFont Drum Machine"));
        // A port's id string leads back to an equal wrapper through findPortById.
        assertEquals(in, service.findPortById(service.getId(in)));
    }

    @Test
    public void connectsAndDisconnectsAnInputAndAnOutputPort() throws Exception {
        MidiPortWrapper in = port(service.getInputPorts(), "Loopback");
        MidiPortWrapper out = port(service.getOutputPorts(), "Loopback");
        service.connectInputPort(in);
        service.connectOutputPort(out);
        await(() -> service.isPortConnected(in) && service.isPortConnected(out));
        // Listener events arrive in request order: the input first, then the output.
        assertEquals(Arrays.asList("in connected", "out connected"), events);

        // After disconnecting, both ports report unconnected, and input port 0 can then be opened
        // by a second client, which fails while the service holds it (see
        // aPortThatFailsToOpenIsReported).
        service.disconnectInputPort(in);
        service.disconnectOutputPort(out);
        assertFalse(service.isPortConnected(in));
        assertFalse(service.isPortConnected(out));
        // the input port is free again for another client
        assertNotNull(openLoopbackElsewhere().openInputPort(0));
    }

    @Test
    public void requestsHeldWhileADeviceOpensAreAllHandled() throws Exception {
        MidiPortWrapper in = port(service.getInputPorts(), "Loopback");
        MidiPortWrapper out = port(service.getOutputPorts(), "Loopback");
        MidiPortWrapper appIn = port(service.getInputPorts(), "SoundFont Drum Machine");
        // Pausing the looper of the service's deviceOpenerThread, read by reflection, holds every
        // open while three connect requests queue up: two on the one Loopback device and one on
        // the app's device. After unpausing, all three must end up connected.
        Looper opener = ((HandlerThread) ReflectionHelpers.getField(service, "deviceOpenerThread")).getLooper();
        shadowOf(opener).pause();
        service.connectInputPort(in);
        service.connectOutputPort(out);
        service.connectInputPort(appIn);
        shadowOf(opener).unPause();
        await(() -> service.isPortConnected(in) && service.isPortConnected(out) && service.isPortConnected(appIn));
    }

    @Test
    public void rememberedPortReconnectsWhenItsDeviceComesBack() throws Exception {
        MidiPortWrapper in = port(service.getInputPorts(), "Loopback");
        String id = service.getId(in);
        service.connectInputPort(in);
        await(() -> service.isPortConnected(in));

        // Unplugging removes the port from findPortById once the main looper has delivered the
        // removal.
        MidiHost.get().unplug(in.getDeviceInfo());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.findPortById(id));
        MidiDeviceInfo again = MidiHost.get().plugLoopback();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener sees the removal and then the new device. A remembered id finds the new
        // device's port, but the port stays unconnected until connectInputPort is called again.
        assertEquals(Arrays.asList("in connected", "removed Loopback", "added Loopback"), events);

        MidiPortWrapper remembered = service.findPortById(id);
        assertEquals(again, remembered.getDeviceInfo());
        assertFalse(service.isPortConnected(remembered));
        service.connectInputPort(remembered);
        await(() -> service.isPortConnected(remembered));
    }

    @Test
    public void appMidiReachesTheConnectedInputPort() throws Exception {
        MidiPortWrapper in = port(service.getInputPorts(), "Loopback");
        service.connectInputPort(in);
        await(() -> service.isPortConnected(in));
        MidiOutputPort loopbackOut = openLoopbackElsewhere().openOutputPort(0);
        List<byte[]> heard = new ArrayList<>();
        loopbackOut.connect(new MidiReceiver() {
            public void onSend(byte[] msg, int offset, int count, long timestamp) {
                heard.add(Arrays.copyOfRange(msg, offset, offset + count));
            }
        });

        service.sendToConnectedInputs(new byte[] {(byte) 0x99, 36, 100}, 0, 3);
        // Offset 1 with count 3 reaches past the 3-byte array, so only the first message comes out
        // of the loopback.
        service.sendToConnectedInputs(new byte[] {(byte) 0x89, 36, 0}, 1, 3); // runs past the end: dropped
        // Asserted at once with no await, so delivery through the loopback happens within the send
        // call.
        assertEquals(1, heard.size());
        assertArrayEquals(new byte[] {(byte) 0x99, 36, 100}, heard.get(0));
    }

    @Test
    public void midiFromAConnectedOutputPortReachesTheListenerAsWholeMessages() throws Exception {
        MidiPortWrapper out = port(service.getOutputPorts(), "Loopback");
        service.connectOutputPort(out);
        await(() -> service.isPortConnected(out));
        MidiInputPort loopbackIn = openLoopbackElsewhere().openInputPort(0);

        // The bytes arrive split across sends: the first send carries only status and note, the
        // second the velocity, then a note and velocity with no status byte. The listener gets
        // 0x90 60 100 once the third byte lands, and 62 90 reuse the running status 0x90.
        loopbackIn.send(new byte[] {(byte) 0x90, 60}, 0, 2);
        loopbackIn.send(new byte[] {100, 62, 90}, 0, 3);
        assertEquals(2, received.size());
        assertArrayEquals(new byte[] {(byte) 0x90, 60, 100}, received.get(0));
        assertArrayEquals(new byte[] {(byte) 0x90, 62, 90}, received.get(1));
    }

    @Test
    public void virtualDeviceReportsItsConnectedState() throws Exception {
        // The device names come from the app's device-info XML, and exactly one is expected.
        List<String> names = MidiVirtualDeviceServiceUtils.INSTANCE.getAppMidiServiceDevicesNames(
                RuntimeEnvironment.getApplication(), R.xml.synth_device_info);
        assertEquals(Arrays.asList("SoundFont Drum Machine"), names);
        MidiPortWrapper in = port(service.getInputPorts(), names.get(0));
        MidiPortWrapper out = port(service.getOutputPorts(), names.get(0));
        service.connectInputPort(in);
        service.connectOutputPort(out);
        await(() -> service.isPortConnected(in) && service.isPortConnected(out));
        MidiVirtualDeviceService synth = MidiVirtualDeviceService.Companion.getInstance();
        assertTrue(synth.getInputConnected());
        assertTrue(synth.getOutputConnected());

        service.disconnectInputPort(in);
        assertFalse(synth.getInputConnected());
        // With a null context the name list is empty rather than an error.
        assertTrue(MidiVirtualDeviceServiceUtils.INSTANCE.getAppMidiServiceDevicesNames(null, R.xml.synth_device_info).isEmpty());
    }

    @Test
    public void aPortThatFailsToOpenIsReported() throws Exception {
        MidiDevice other = openLoopbackElsewhere();
        // The second client takes input port 0 first, so the service's open of the same port must
        // fail and be reported through onInputPortConnectionFailed.
        assertNotNull(other.openInputPort(0)); // an input port has one client at a time
        MidiPortWrapper in = port(service.getInputPorts(), "Loopback");
        service.connectInputPort(in);
        await(() -> events.contains("in failed"));
        assertFalse(service.isPortConnected(in));
    }
}
