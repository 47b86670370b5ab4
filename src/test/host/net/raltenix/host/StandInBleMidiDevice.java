/*
 * Stand-in Bluetooth LE MIDI device: extends Robolectric's BluetoothLeScanner shadow so that every
 * scan also hears one BLE MIDI device ("Stand-in BLE MIDI", advertising the BLE MIDI service
 * UUID). Robolectric passes it to the scan callbacks whose filters match. Opening it with
 * MidiManager.openBluetoothDevice adds a MIDI device to MidiHost.
 */
package net.raltenix.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@Implements(BluetoothLeScanner.class)
public class StandInBleMidiDevice extends ShadowBluetoothLeScanner {
    public static final String NAME = "Stand-in BLE MIDI";
    public static final String ADDRESS = "02:00:00:00:4D:49";
    public static final ParcelUuid MIDI_SERVICE = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private boolean advertised;

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        if (!advertised) {
            advertised = true;
            addScanResult(scanResult());
        }
        super.startScan(filters, settings, callback);
    }

    /** The advertisement: flags, the 128-bit MIDI service UUID and the complete local name. */
    static ScanResult scanResult() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(NAME);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(MIDI_SERVICE.getUuid().getLeastSignificantBits());
        uuid.putLong(MIDI_SERVICE.getUuid().getMostSignificantBits());
        adv.write(17);
        adv.write(0x07);
        adv.write(uuid.array(), 0, 16);
        byte[] name = NAME.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -60, 0L);
    }
}
