/*
 * Plays a bonded bracelet for Robolectric tests. bond() sets which devices the host adapter
 * reports as bonded. Once the app has opened a GATT to the device, connect() fills that GATT with
 * the bracelet's services and reports the connection. Robolectric's GATT answers discovery, reads
 * and writes, and those answers pass through Later to the main looper, so they arrive only when a
 * test idles it. answerRead, notify and disconnect call the app's callback at once. Values the app
 * writes to the settings, calibration and notification-descriptor slots are copied into public
 * lists for tests to check.
 */
package com.torvato.seabiscuit.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/** Plays a bonded Slightly Robot bracelet through Robolectric's Bluetooth shadows: its GATT services with the
 *  UUIDs FirmwareConnection uses; Robolectric's GATT answers reads and writes as the bracelet would. */
public class Bracelet {
    /**
     * A full 128-bit UUID given as two raw longs, unlike every other UUID here, which uuid16
     * builds.
     */
    static final UUID SR_SERVICE = new UUID(6842328763395407850L, -6081872773475653548L);

    /**
     * Places a 16-bit id in the Bluetooth Base UUID. For example, 0x180F gives most-significant
     * bits 0x0000180F00001000, so the UUID reads 0000180f-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid16(int id) {
        return new UUID(((long) id << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    public final BluetoothDevice device;
    /**
     * Each list holds copies of the values the app set on that characteristic, oldest first.
     */
    public final List<byte[]> settingsWrites = new ArrayList<>();
    public final List<byte[]> calibrationWrites = new ArrayList<>();
    /**
     * Shared by both notify characteristics, so enabling accelerometer and event notifications
     * adds two entries.
     */
    public final List<byte[]> descriptorWrites = new ArrayList<>();
    /**
     * Keeps the same objects across connects, so notify() works on whatever GATT connect() last
     * filled.
     */
    public final BluetoothGattCharacteristic accelerometer = characteristic(0x1214, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
    public final BluetoothGattCharacteristic events = characteristic(0x1259, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
    /**
     * The standard Firmware Revision, Battery Level and Device Name characteristics, readable and
     * with no write recording.
     */
    public final BluetoothGattCharacteristic firmwareRevision = characteristic(0x2A26, BluetoothGattCharacteristic.PROPERTY_READ, null);
    public final BluetoothGattCharacteristic batteryLevel = characteristic(0x2A19, BluetoothGattCharacteristic.PROPERTY_READ, null);
    public final BluetoothGattCharacteristic deviceName = characteristic(0x2A00, BluetoothGattCharacteristic.PROPERTY_READ, null);
    /** False plays a bracelet whose Slightly Robot service is missing. */
    public boolean srService = true;

    public Bracelet(String address, String name) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Reads of these answer at once. A test that sets a value to null leaves the read pending
        // for answerRead.
        firmwareRevision.setValue("1.0");
        batteryLevel.setValue(new byte[] {80});
        deviceName.setValue("Slightly_Robot");
    }

    /**
     * Replaces the whole bonded set, so bond() with no devices unbonds everything. Duplicates
     * collapse in the set.
     */
    public static void bond(BluetoothDevice... devices) {
        shadowOf(Host.adapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT the app opened for this device. After a reconnect this is the fresh one.
        // If the app never connected, get(-1) throws IndexOutOfBoundsException.
        return gatts.get(gatts.size() - 1);
    }

    /** The app's callback. */
    public BluetoothGattCallback callback() {
        BluetoothGattCallback callback = shadowOf(gatt()).getGattCallback();
        // Unwraps Later, so a second connect() wraps the app's callback again rather than wrapping
        // the wrapper.
        return callback instanceof Later ? ((Later) callback).app : callback;
    }

    /** Robolectric's GATT answers within the call; a bracelet answers later, through the Bluetooth stack's thread.
     *  The answers reach the app when the main looper runs. */
    private static class Later extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final Handler handler = new Handler(Looper.getMainLooper());

        Later(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Each override posts the app's call to the main looper instead of making it inside
            // Robolectric's GATT call.
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
            handler.post(() -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }
    }

    /** Accepts the connection; the bracelet's services are there to discover. */
    public void connect() {
        // Builds a fresh service on each connect, because services are added to the newest GATT,
        // which starts empty.
        BluetoothGattService sr = new BluetoothGattService(SR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sr.addCharacteristic(characteristic(0x1212, BluetoothGattCharacteristic.PROPERTY_WRITE, settingsWrites));
        sr.addCharacteristic(characteristic(0x12B1, BluetoothGattCharacteristic.PROPERTY_WRITE, calibrationWrites));
        sr.addCharacteristic(accelerometer);
        sr.addCharacteristic(events);
        // With srService false, discovery finds only the three standard services: Device
        // Information, Battery and Generic Access.
        if (srService) {
            shadowOf(gatt()).addDiscoverableService(sr);
        }
        shadowOf(gatt()).addDiscoverableService(service(0x180A, firmwareRevision));
        shadowOf(gatt()).addDiscoverableService(service(0x180F, batteryLevel));
        shadowOf(gatt()).addDiscoverableService(service(0x1800, deviceName));
        // Wrapped only after the services are in place. From here on, Robolectric's answers to
        // discovery, reads and writes wait for the main looper.
        shadowOf(gatt()).setGattCallback(new Later(callback()));
        // Reported directly, so the app reacts within this call. Its discovery result then waits
        // until the looper idles.
        callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    public void disconnect() {
        // Calls the app directly, with no posting, so the status changes before the looper runs.
        callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Answers a read that the bracelet left pending (a characteristic without a value). */
    public void answerRead(BluetoothGattCharacteristic characteristic, String value) {
        // Bypasses Later, so the app sees the read result immediately.
        characteristic.setValue(value);
        callback().onCharacteristicRead(gatt(), characteristic, BluetoothGatt.GATT_SUCCESS);
    }

    public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // Delivers the notification straight to the app, bypassing the looper.
        callback().onCharacteristicChanged(gatt(), characteristic);
    }

    private static BluetoothGattService service(int id, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid16(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    private BluetoothGattCharacteristic characteristic(int id, int property, final List<byte[]> writes) {
        // The subclass records each value set through setValue(byte[]). A null writes list, used
        // for the notify and read characteristics, records nothing.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid16(id), property, 0) {
            @Override
            public boolean setValue(byte[] value) {
                if (writes != null) {
                    // Copies the array, so later changes to the caller's array cannot alter the
                    // recorded write.
                    writes.add(value.clone());
                }
                return super.setValue(value);
            }
        };
        // Only notify characteristics get a Client Characteristic Configuration descriptor
        // (0x2902), which the app writes to enable notifications.
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    descriptorWrites.add(value.clone());
                    return super.setValue(value);
                }
            });
        }
        return characteristic;
    }
}
