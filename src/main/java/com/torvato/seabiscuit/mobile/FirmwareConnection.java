/*
 * Manages the link to one bonded Bluetooth LE device, chosen by the address given at construction,
 * and moves it step by step from lookup to a fully configured connection that sends notifications.
 * The flags below form a ladder that nextPhase walks: each call starts the first unfinished step,
 * and the GATT callback or DFU listener that reports that step's result sets its flag and calls
 * nextPhase again. Accelerometer notifications become Datum objects, and event notifications
 * become onReceiveEvent calls. A firmware update hands control to the DFU service, whose listener
 * freezes the ladder until the update ends and then resets it with startPhase. A timer polls the
 * battery level once every setup step is done.
 */
package com.torvato.seabiscuit.mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.Datum;
import com.torvato.seabiscuit.shared.SharedFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareConnection extends AutonomousConnection {
    /**
     * Log tag used by every Log.d call in this class.
     */
    private static final String CID = "sr_mobile:FirSer";

    private static final int SCAN_PERIOD = 7000;

    // genericaccess service
    private static final UUID GENERIC_ACCESS_SERVICE_UUID = new UUID(0X0000180000001000L, 0X800000805F9B34FBL);
    private static final UUID DEVICE_NAME_CHARACTERISTIC_UUID = new UUID(0X00002A0000001000L, 0X800000805F9B34FBL);
    private static final UUID APPEARANCE_CHARACTERISTIC_UUID = new UUID(0X00002A0100001000L, 0X800000805F9B34FBL);
    private static final UUID PPCP_CHARACTERISTIC_UUID = new UUID(0X00002A0400001000L, 0X800000805F9B34FBL);
    // battery service
    private static final UUID BATTERY_SERVICE_UUID = new UUID(0X0000180F00001000L, 0X800000805F9B34FBL);
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = new UUID(0X00002A1900001000L, 0X800000805F9B34FBL);
    // sr service
    private static final UUID SR_SERVICE_UUID = new UUID(6842328763395407850L, -6081872773475653548L);
    private static final UUID SR_SETTINGS_CHARACTERISTIC_UUID = new UUID(0X0000121200001000L, 0X800000805F9B34FBL);
    private static final UUID SR_CALIBRATIONS_CHARACTERISTIC_UUID = new UUID(0X000012B100001000L, 0X800000805F9B34FBL);
    private static final UUID SR_ACCELEROMETER_CHARACTERISTIC_UUID = new UUID(0X0000121400001000L, 0X800000805F9B34FBL);
    private static final UUID SR_EVENTS_CHARACTERISTIC_UUID = new UUID(0X0000125900001000L, 0X800000805F9B34FBL);
    // device info service
    private static final UUID DEVICE_INFORMATION_SERVICE_UUID = new UUID(0X0000180A00001000L, 0X800000805F9B34FBL);
    private static final UUID FIRMWARE_REVISION_UUID = new UUID(0X00002A2600001000L, 0X800000805F9B34FBL);

    /**
     * Descriptor fetched from the accelerometer and events characteristics and written with
     * ENABLE_NOTIFICATION_VALUE to switch their notifications on.
     */
    private static final UUID DESCRIPTOR_UUID = new UUID(0X0000290200001000L, 0X800000805F9B34FBL);

    /**
     * Compared by exact string equality with the revision read from the device, so any other text,
     * such as "1.00", counts as out of date.
     */
    static final String CURRENT_FIRMWARE_VERSION = "1.0";

    private final boolean keepBond = true;
    private Timer batteryTimer;
    /**
     * Milliseconds between battery polls; the timer runs its first poll immediately.
     */
    private final int CHECK_BATTERY_INTERVAL = 7500;
    /**
     * Last battery level read from the device; it stays null until the first read returns a value,
     * and startPhase does not clear it.
     */
    Integer charge = null;
    /**
     * startPhase clears every setup flag from here to settingsWritten; desireFirmwareUpdate and
     * firmwareUpdateInProgress are left as they are.
     */
    boolean foundDevice = false;
    BluetoothDevice device = null;
    boolean connectedToDevice = false;
    boolean servicesDiscovered = false;
    BluetoothGatt gatt = null;

    public String firmwareVersion = null; // NOTE firmwareVersion is set in onCharacteristicRead
    boolean notificationsEnabled = false;
    /**
     * Set by queueUpdateFirmware; once the firmware version is known, nextPhase starts the update
     * instead of continuing setup. Only a completed update or a failed retry clears it.
     */
    boolean desireFirmwareUpdate = false;
    boolean eventNotificationsEnabled = false; // TODO merge event and accelerometer notifications
    boolean calibrationsWritten = false;
    /**
     * While true, nextPhase returns after refreshing the UI, and the disconnect handler skips its
     * reset, so the DFU listener drives progress.
     */
    boolean firmwareUpdateInProgress = false;
    boolean settingsWritten = false;
    String address;
    /**
     * Status text shown while an update runs; each DFU listener callback overwrites it.
     */
    String dfuStatusString = "";
    /**
     * Device looked up by address on the first DFU error and used for the single retry; a second
     * error while it is set abandons the update.
     */
    BluetoothDevice bootloader = null;

    /**
     * mGattCallback and mDfuProgressListener are field initializers, so they already exist when
     * this body calls nextPhase and registerDfuListener. If the device is already bonded, the
     * first nextPhase call requests the GATT connection before the constructor returns.
     */
    public FirmwareConnection(String address) {
        this.address = address;
        Log.d(CID, "Created FirmwareConnection with address " + address);
        loadCalibrations();
        TimerTask checkBatteryTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; the battery is read only when every setup flag
                // is set, so polls do not start before setup completes.
                if (foundDevice && connectedToDevice && servicesDiscovered && firmwareVersion != null && notificationsEnabled &&
                eventNotificationsEnabled && calibrationsWritten && settingsWritten) {
                    readBattery();
                } // Do not check battery if there is nothing to check for.
            }
        };
        batteryTimer = new Timer();

        // With delay 0 and a 7500 ms period, the first check runs at once and then repeats until
        // onDestroy cancels the timer.
        batteryTimer.scheduleAtFixedRate(checkBatteryTask, 0, CHECK_BATTERY_INTERVAL);
        nextPhase(); // Connect GATT, populate services, push calibrations
        Log.d(CID, "Created firmware connection");
        registerDfuListener();
    }

    @Override
    public CalibrationsDatabase.Device getDeviceType() {
        return CalibrationsDatabase.Device.CUSTOM;
    }

    @Override
    public BaseConnectionActivity getActivity() { // TODO Unshackle this fragile implementation from the global MainActivity.
        // Only the activity bound to this same address is returned; when another device's activity
        // is open, callers get null.
        if (MainActivity.mService.customActivity != null && MainActivity.mService.customActivity.address.equals(address)) {
            return MainActivity.mService.customActivity;
        }
        return null;
    }

    @Override
    public boolean deviceIsConnected() {
        return isConnected();
    }

    @Override
    public void sync() {
        // Clearing both flags and calling nextPhase rewrites calibrations and then settings if
        // every earlier phase is already complete; otherwise they are written when the ladder
        // reaches them.
        settingsWritten = false;
        calibrationsWritten = false;
        nextPhase();
    }

    @Override
    public void writeCalibrations() {
        writeCalibrationsCharacteristic();
    }

    @Override
    public void writeSettings() {
        writeSettingsCharacteristic();
    }

    @Override
    public void writeSleepStatus() {
        // nextPhase sends settings only if every earlier phase is done. The direct write
        // afterwards sends them whenever a gatt exists, so the device gets the new sleep time
        // without waiting for the ladder.
        Log.d(CID, "writing custom sleep status");
        settingsWritten = false;
        nextPhase();
        writeSettingsCharacteristic();
    }

    @Override
    public void writeVibrate() {
        // TODO Not implemented yet.
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void loadSettings() {
        // After the superclass reloads settings, calibrations and settings are both marked
        // unwritten so the ladder pushes them again.
        super.loadSettings();
        Log.d(CID, "Settings changed in FirmwareConnection");
        calibrationsWritten = false;
        settingsWritten = false;
        nextPhase();
    }

    /* Callback objects: */

    private class CustomConnectionGattCallback extends BluetoothGattCallback {
        /**
         * Connection whose flags this callback sets; calls such as nextPhase reach the same object
         * through the inner class's outer reference.
         */
        FirmwareConnection mFirmwareConnection;
        public CustomConnectionGattCallback(FirmwareConnection mFirmwareConnection) {
            super();
            this.mFirmwareConnection = mFirmwareConnection;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(CID, "Connected to GATT server.");
                    mFirmwareConnection.connectedToDevice = true;
                    // Marking the device connected lets this nextPhase call move on to service
                    // discovery.
                    nextPhase();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(CID, "Disconnected from GATT server.");
                    // During a firmware update the DFU callbacks take charge of reconnecting
                    if (!firmwareUpdateInProgress) startPhase();
                    // startPhase closes the gatt and clears every setup flag, so this call starts
                    // over from the bonded-device lookup and opens a new connection instead of
                    // reusing the closed one.
                    if (!firmwareUpdateInProgress) nextPhase();
                    break;
                default:
                    // TODO Add errorhandling to prevent infinite or uncaught errors
                    Log.d(CID, "Critical error. Mystery state neither connected nor disconnected.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(CID, "Gatt services discovery " + ((status == BluetoothGatt.GATT_SUCCESS) ? "succeeded" : "failed with status " + status));
            // On failure no flag changes and nextPhase is not called, so setup stays at the
            // discovery step until something else calls nextPhase.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(CID, "Services discovered.");

                // TODO See if there's a way to gracefully filter unusable services. This may matter if something goes wrong.

                Log.d(CID, "You've got services");
                // The gatt passed in replaces the stored reference; later reads and writes go
                // through it.
                mFirmwareConnection.gatt = gatt;
                mFirmwareConnection.servicesDiscovered = true;
                nextPhase();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(CID, "Read remote RSSI as " + rssi);
            } else {
                Log.d(CID, "Read remote RSSI failed");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Each finished calibration write, whatever its status, sends the next part, so only
            // one calibration write is outstanding at a time.
            if (characteristic.getUuid().equals(SR_CALIBRATIONS_CHARACTERISTIC_UUID)) {
                mFirmwareConnection.continueWriteIfApplicable(); // TODO Handle failure gracefully
            } else if (characteristic.getUuid().equals(SR_SETTINGS_CHARACTERISTIC_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(CID, "write settings succeeded");
                    // Settings are the last setup step; once this is set, the battery timer's
                    // condition can be met.
                    settingsWritten = true;
                    updateConnectionStatus();
                } else {
                    Log.d(CID, "Failure writing settings");
                }
            } else {
                Log.d(CID, "ERROR! Reached unreachable code.");
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            if (characteristic.getUuid().equals(SR_ACCELEROMETER_CHARACTERISTIC_UUID)) {
                Log.d(CID, "GATT accelerometer characteristic changed");
            } else {
                Log.d(CID, "GATT non-accelerometer characteristic changed");
            }

            // Only the accelerometer branch turns the payload into data; the check above only
            // logs.
            if (characteristic.getUuid().equals(SR_ACCELEROMETER_CHARACTERISTIC_UUID)) {
                final byte[] data = characteristic.getValue();
                if (data != null) {
                    // little-endian 16-bit values; the low byte is unsigned
                    int x = data[0] & 0xFF;
                    // data[1] is sign-extended before the shift, so bytes 0x10, 0xFF give 16 +
                    // (-256) = -240, and 0x10, 0x01 give 16 + 256 = 272. The payload must hold at
                    // least six bytes.
                    x += data[1] << 8;
                    int y = data[2] & 0xFF;
                    y += data[3] << 8;
                    int z = data[4] & 0xFF;
                    z += data[5] << 8;
                    // Each sample gets its timestamp when it arrives here, not a time sent by the
                    // device.
                    onReceiveDatum(new Datum(SharedFunctions.getTimestamp(), x, y, z));
                } else {
                    Log.d(CID, "accelerometer characteristic value is null");
                }
            } else if (characteristic.getUuid().equals(SR_EVENTS_CHARACTERISTIC_UUID)) {
                Log.d(CID, "event received " + MainService.bytesToHex(characteristic.getValue()));
                // The event payload is only logged; onReceiveEvent gets none of its bytes.
                onReceiveEvent();
            } else {
                Log.d(CID, "unknown characteristic notified");
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(DEVICE_NAME_CHARACTERISTIC_UUID)) {
                // TODO Store name. Would be nice to edit via here.
                String name;
                try {
                    // Java guarantees UTF-8 support, so the catch branch exists only to satisfy
                    // the checked exception.
                    name = new String(characteristic.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    name = Arrays.toString(characteristic.getValue());
                }
                MainService.createToast("Device name is " + name + ".");
            } else if (characteristic.getUuid().equals(FIRMWARE_REVISION_UUID)) {
                // Decoded with the platform default charset. Once this is non-null, the ladder
                // moves past the version step.
                firmwareVersion = new String(characteristic.getValue());
                Log.d(CID, "Firmware " + (CURRENT_FIRMWARE_VERSION.equals(firmwareVersion) ? "is up-to-date with version " + firmwareVersion : firmwareVersion + " is not up-to-date with the newest " + CURRENT_FIRMWARE_VERSION));
                nextPhase();
            } else if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                final byte[] value = characteristic.getValue();
                if (value != null) {
                    // The byte is signed and is used as is; for example, 80 gives "High" and 30
                    // gives "Medium" in batteryString.
                    charge = (int) value[0];
                    Log.d(CID, " battery value = " + Integer.toString(charge));
                }
                // Runs even when the value is null, so the status line still refreshes.
                updateConnectionStatus();
            } else {
                Log.d(CID, "Warning. Unhandled characteristic read.");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(CID, "Wrote to descriptor " + descriptor.getUuid().toString() + " status " + status);
            if (notificationsEnabled) { // the accelerometer descriptor was written first, so this one is for events
                eventNotificationsEnabled = true;
            }
            // The first completion arrives with both flags false and sets only this one; the
            // second sets both, because the check above runs first. The write status affects
            // neither flag.
            notificationsEnabled = true;
            nextPhase();
        }
    }

    /**
     * Created once per connection and passed to every connectGatt call, so reconnects reuse the
     * same callback.
     */
    private BluetoothGattCallback mGattCallback
            = new CustomConnectionGattCallback(FirmwareConnection.this);

    /* Connection state methods */

    private void updateConnectionStatus() {
        // The null and address checks ensure getActivity returns that same activity, which is then
        // cast to FirmwareActivity.
        if (MainActivity.mService != null && MainActivity.mService.customActivity != null && MainActivity.mService.customActivity.address.equals(address)) {
            FirmwareActivity activity = (FirmwareActivity) this.getActivity();
            activity.updateConnectionStatus();
        }
    }

    /**
     * 50 and above is High, 25 to 49 is Medium, and below 25 is Low; getConnectionStatusString
     * calls this only when charge is non-null.
     */
    public String batteryString() {
        if (charge >= 50) {
            return "High";
        } else if (charge >= 25) {
            return "Medium";
        } else {
            return "Low";
        }
    }

    public String getConnectionStatusString() {
        // Refreshes the update button's visibility each time the status text is requested.
        if (MainActivity.mService.customActivity != null) MainActivity.mService.customActivity.setUpdateFirmwareButtonVisibility();

        // The branches follow the nextPhase ladder, so the text names the first step not yet done,
        // and a requested update takes precedence over every step after device lookup. For
        // example, with calibrations pending, calibrationIndex 2 and five entries, it returns
        // "pushing calibration 2/5".
        if (!foundDevice) return "searching for device";
        else if (desireFirmwareUpdate) return (firmwareUpdateInProgress? dfuStatusString : "preparing to update firmware");
        else if (!connectedToDevice) return "connecting";
        else if (!servicesDiscovered) return "connecting GATT";
        else if (firmwareVersion == null) return "getting firmware version";
        else if (!CURRENT_FIRMWARE_VERSION.equals(firmwareVersion)) return "firmware update required";
        else if (!notificationsEnabled) return "setting up acc notifications";
        else if (!calibrationsWritten) return "pushing calibration " + calibrationIndex + "/" + calibrations.length;
        else if (!settingsWritten) return "writing settings";
        else if (charge != null) {
            return "Connected,    " + batteryString() + " \uD83D\uDD0B";
        } else {
            return "Connected";
        }
    }

    /**
     * Closing the gatt before dropping the reference releases the connection, and the next
     * nextPhase call searches bonded devices again.
     */
    private void startPhase() {
        if (gatt != null) gatt.close();
        device = null;
        gatt = null;
        foundDevice = false;
        connectedToDevice = false;
        servicesDiscovered = false;
        firmwareVersion = null;
        notificationsEnabled = false;
        eventNotificationsEnabled = false;
        calibrationsWritten = false;
        settingsWritten = false;
        updateConnectionStatus();
    }

    private void nextPhase() {
        // The UI refreshes both before and after the step, so the status shows the state that led
        // to this call and then the request just made.
        FirmwareActivity activity = (FirmwareActivity) getActivity();
        if (activity != null) activity.updateConnectionStatus();

        if (firmwareUpdateInProgress) return; // let DFU update callbacks take charge

        if (!foundDevice) {
            Log.d(CID, "next phase: selecting from paired");

            // Only bonded devices are searched, so an unpaired device is never found here, and
            // this method does not retry the search.
            Set<BluetoothDevice> pairedDevices = MainActivity.mService.btAdapter.getBondedDevices();
            Log.d(CID, "Found " + pairedDevices.size() + " devices");
            for (BluetoothDevice btd : pairedDevices) {
                Log.d(CID, "Name is " + btd.getName());
                if ("Slightly_Robot".equals(btd.getName()) // constraint that the name be the firmware name
                        && btd.getAddress().equals(address)) { // constraint that the address on the radio match the address in the database
                    foundDevice = true;
                    device = btd;
                    // Recursing at once moves on to connecting without waiting for a callback; the
                    // loop then keeps scanning the remaining devices.
                    nextPhase();
                }
            }
        } else if (!connectedToDevice) {
            Log.d(CID, "next phase: connecting GATT");
            // With auto-connect true, Android connects when the device is next available instead
            // of failing quickly; the result arrives in onConnectionStateChange.
            gatt = device.connectGatt(
                    MainActivity.mService,
                    true, // auto-connect
                    mGattCallback);
        } else if (!servicesDiscovered) {
            Log.d(CID, "next phase: discover services");
            Log.d(CID, gatt.discoverServices() ? "Started discovering services" : "Failed to start discovering services"); // finish by calling onservicesdiscovered callback, which is listened for by mgattcallback
        } else if (firmwareVersion == null) {
            readFirmwareVersion();
            // Will set firmwareVersion. Will cause nextPhase to be called again. Will not get stuck in loop because the above "if" statement will protect.
        } else if (desireFirmwareUpdate) {
            Log.d(CID, "Updating firmware as desired");
            // Reached only after the version is known; updateFirmware sets
            // firmwareUpdateInProgress, which halts this ladder until the DFU listener clears it.
            updateFirmware();
        } else if (!firmwareVersion.equals(CURRENT_FIRMWARE_VERSION)) { // if the firmware version is not up-to-date. The notification is built but not shown.
            new NotificationCompat.Builder(MainActivity.mService.getApplicationContext(), MainService.CHANNEL_ID)
                    .setSmallIcon(R.drawable.torvato_logo_notification)
                    .setContentTitle("Firmware Update Required")
                    .setContentText("Your bracelet is running firmware version " + firmwareVersion + ". The newest version is " + CURRENT_FIRMWARE_VERSION + ". Click here to update your firmware.")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT); // TODO get intent
        } else if (gatt.getService(SR_SERVICE_UUID) == null) {
            // Every later step uses the custom service, so discovery is repeated instead; clearing
            // the flag does not start it, the next nextPhase call does.
            Log.d(CID, "Services unavailable. Not queueing update in order to avoid error.");
            servicesDiscovered = false; // discover the services again on the next phase
        } else if (!notificationsEnabled) {
            // An RSSI read is also requested here; onReadRemoteRssi only logs its result.
            Log.d(CID, "Read RSSI success? " + gatt.readRemoteRssi());
            BluetoothGattCharacteristic characteristic = gatt.getService(SR_SERVICE_UUID)
                    .getCharacteristic(SR_ACCELEROMETER_CHARACTERISTIC_UUID);
            Log.d(CID, "acc char is null " + ((characteristic == null) ? "True" : "false"));
            gatt.setCharacteristicNotification(characteristic, false);
            gatt.setCharacteristicNotification(characteristic, true);
            // The local setting only routes incoming notifications to the callback; the descriptor
            // write asks the device to send them, and its completion comes back through
            // onDescriptorWrite.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
            if (descriptor != null) {
                Log.d(CID, "descriptor is not null");
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                // With no descriptor, no write is made, so no onDescriptorWrite follows and setup
                // waits at this step.
                Log.d(CID, "descriptor is null");
            }
        } else if (!eventNotificationsEnabled) {
            BluetoothGattCharacteristic characteristic = gatt.getService(SR_SERVICE_UUID)
                    .getCharacteristic(SR_EVENTS_CHARACTERISTIC_UUID);
            Log.d(CID, "events char is null " + ((characteristic == null) ? "True" : "false"));
            // Same two-part setup as the accelerometer, without the off-then-on toggle.
            gatt.setCharacteristicNotification(characteristic, true);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
            if (descriptor != null) {
                Log.d(CID, "events descriptor is not null");
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                Log.d(CID, "events descriptor is null");
            }
        } else if (!calibrationsWritten) {
            // Sends only the metadata write; the rest of the calibration chain runs from
            // onCharacteristicWrite.
            writeCalibrations();
        } else if (!settingsWritten) {
            writeSettingsCharacteristic();
        } else {
            // Reached only when every setup flag is set; the value arrives later in
            // onCharacteristicRead.
            readBattery(); // this is last up here
        }

        updateConnectionStatus();

    }

    /**
     * True from the GATT connected callback until startPhase clears it, whether or not the later
     * setup steps are done.
     */
    public boolean isConnected() {
        return connectedToDevice;
    }

    /* Read methods */

    public void readName() {
        readGenericAccessService();
    }

    public void readBattery() {
        Log.d(CID, "reading battery");
        readBatteryService();
    }

    private void readFirmwareVersion() {
        // Requires the device information service to be discovered; nextPhase calls this only
        // after servicesDiscovered is set.
        BluetoothGattCharacteristic characteristic = gatt.getService(DEVICE_INFORMATION_SERVICE_UUID).getCharacteristic(FIRMWARE_REVISION_UUID);
        gatt.readCharacteristic(characteristic);
    }

    private void readGenericAccessService() {
        final BluetoothGattService GENERIC_ACCESS_SERVICE = gatt.getService(GENERIC_ACCESS_SERVICE_UUID);
        final BluetoothGattCharacteristic DEVICE_NAME_CHARACTERISTIC
                = GENERIC_ACCESS_SERVICE.getCharacteristic(DEVICE_NAME_CHARACTERISTIC_UUID);
        // Logs the value currently cached on the characteristic before the read below refreshes
        // it; onCharacteristicRead later shows the new name as a toast.
        Log.d(CID, " device name " + Arrays.toString(DEVICE_NAME_CHARACTERISTIC.getValue()));
        gatt.readCharacteristic(DEVICE_NAME_CHARACTERISTIC);
        // Appearance and PPCP are only looked up and logged when absent; neither is read.
        final BluetoothGattCharacteristic APPEARANCE_CHARACTERISTIC
                = GENERIC_ACCESS_SERVICE.getCharacteristic(APPEARANCE_CHARACTERISTIC_UUID);
        if (APPEARANCE_CHARACTERISTIC == null) {
            Log.d(CID, "Did not find appearance characteristic");
        }
        final BluetoothGattCharacteristic PPCP_CHARACTERISTIC
                = GENERIC_ACCESS_SERVICE.getCharacteristic(PPCP_CHARACTERISTIC_UUID);
        if (PPCP_CHARACTERISTIC == null) {
            Log.d(CID, "Did not find ppcp characteristic");
        }
    }

    private void readBatteryService() {
        final BluetoothGattService BATTERY_SERVICE = gatt.getService(BATTERY_SERVICE_UUID);
        // A device with no battery service is skipped, so charge keeps its previous value.
        if (BATTERY_SERVICE != null) {
            final BluetoothGattCharacteristic BATTERY_LEVEL_CHARACTERISTIC
                    = BATTERY_SERVICE.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
            gatt.readCharacteristic(BATTERY_LEVEL_CHARACTERISTIC); // the charge comes in onCharacteristicRead
        } // don't make any fuss if battery service is null for now
    }

    /* Write methods */

    byte serializationIndex = 0;
    /**
     * Write cursor for the calibration chain: serializationIndex counts writes sent after the
     * metadata, calibrationIndex picks the entry, and calibrationPart picks one of its three parts
     * (0, 1, 2).
     */
    byte calibrationIndex = 0;
    byte calibrationPart = 0;
    /**
     * Makes continueWriteIfApplicable send nothing when a write finishes outside a chain; it then
     * only refreshes the status.
     */
    boolean calibrationWriteInProgress = false;

    public void writeCalibrationsCharacteristic() { // TODO These methods need to make sure they clear the queue. Or check and wait for it to be cleared.
        // Calibrations are reloaded each time, so the count sent in the metadata matches the array
        // the chain will walk.
        loadCalibrations();

        if (gatt == null) {
            Log.d(CID, "Can't write calibrations. gatt is null.");
            return;
        }

        // Requires the custom service to be present; nextPhase checks for it before reaching the
        // calibration step.
        BluetoothGattCharacteristic characteristic = gatt.getService(SR_SERVICE_UUID).getCharacteristic(SR_CALIBRATIONS_CHARACTERISTIC_UUID);
        if (characteristic == null) {
            Log.d(CID, "Cannot write to null characteristic");
            return;
        }
        Log.d(CID, "calibrations.length is " + calibrations.length);
        // The first write carries only metadata built from the calibration count; its completion
        // triggers the first data part.
        characteristic.setValue(Calibration.metadataToBytes(calibrations.length));
        gatt.writeCharacteristic(characteristic);
        calibrationWriteInProgress = true;
        // For two calibrations the sequence is the metadata, then (serial 1, cal 0, part 0),
        // (2,0,1), (3,0,2), (4,1,0), (5,1,1), (6,1,2). The sixth completion finds calibrationIndex
        // 2 equal to the length and finishes, seven writes in all.
        serializationIndex = 1;
        calibrationIndex = 0;
        calibrationPart = 0;
        Log.d(CID, "Sent calibrations metadata write");
    }

    public void continueWriteIfApplicable() {
        Log.d(CID, String.format("Continuing write with %d %d %d", serializationIndex, calibrationIndex, calibrationPart));
        BluetoothGattCharacteristic characteristic = gatt.getService(SR_SERVICE_UUID).getCharacteristic(SR_CALIBRATIONS_CHARACTERISTIC_UUID);
        if (characteristic == null) {
            Log.d(CID, "Cannot write to null characteristic");
            return;
        }
        if (calibrationWriteInProgress) {
            if (calibrationIndex >= calibrations.length) { // if calibrationIndex has just extended beyond the end of the array, break out of write mode
                calibrationWriteInProgress = false;
                Log.d(CID, "Done writing calibrations");
                // Setting this before nextPhase lets the ladder move on to the settings write.
                calibrationsWritten = true;
                nextPhase();
                return;
            }
            characteristic.setValue(calibrations[calibrationIndex].toBytes(serializationIndex, calibrationIndex, calibrationPart)); // calculate what byte value to send based on the above
            gatt.writeCharacteristic(characteristic);
            // The cursor advances after the write is queued, so the next completion sends the
            // following part; after part 2 the index moves to the next calibration.
            serializationIndex++;
            if (calibrationPart == 2) {
                calibrationPart = 0;
                calibrationIndex++;
            } else {
                calibrationPart++;
            }
        }
        updateConnectionStatus();
    }

    public void writeSettingsCharacteristic() {
        Log.d(CID, "Writing settings characteristic.");
        if (gatt == null) {
            Log.d(CID, "Can't write settings. gatt is null.");
            return;
        }
        // A missing service or characteristic skips the write without a log, so settingsWritten
        // stays false and no write callback follows.
        BluetoothGattService service = gatt.getService(SR_SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic
                    = service.getCharacteristic(SR_SETTINGS_CHARACTERISTIC_UUID);
            final SettingsDatabase settingsDatabase = new SettingsDatabase(MainActivity.mService);
            final int triggerTimeMilliseconds = settingsDatabase.getIntegerSettingValue(SettingsDatabase.TRIGGER_TIME_MILLISECONDS);
            // Snooze time is the remaining sleep in seconds from BaseConnection, while the other
            // two times are in milliseconds.
            final int snoozeTime = BaseConnection.sleepSecondsRemaining();
            final int sleepTimeMilliseconds = settingsDatabase.getIntegerSettingValue(SettingsDatabase.SLEEP_TIME_MILLISECONDS);
            final int braceletVibrateIntensity = settingsDatabase.getIntegerSettingValue(SettingsDatabase.BRACELET_VIBRATE_INTENSITY);
            settingsDatabase.close();
            // ByteBuffer is big-endian by default, so each of the four values takes four bytes
            // with the most significant first; a trigger time of 1000 ms becomes 00 00 03 E8 at
            // offsets 0 to 3.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(16);
            byteBuffer.putInt(0, triggerTimeMilliseconds);
            byteBuffer.putInt(4, sleepTimeMilliseconds);
            byteBuffer.putInt(8, snoozeTime);
            byteBuffer.putInt(12, braceletVibrateIntensity);
            byte[] settingsBytes = byteBuffer.array();
            Log.d(CID, "settingsBytes has " + settingsBytes.length + " bytes. and is " + Arrays.toString(settingsBytes));
            if (characteristic != null) {
                characteristic.setValue(settingsBytes);
                gatt.writeCharacteristic(characteristic);
            }
        }
    }


    /* Firmware update methods */

    public void queueUpdateFirmware() {
        // Only records the request; nextPhase starts the update once the device is connected and
        // its firmware version is known, or at once if that is already done.
        desireFirmwareUpdate = true;
        nextPhase();
    }

    public void dfuUpdate(BluetoothDevice btd) {
        // The target is chosen by address, and keep-bond true asks the DFU library to keep the
        // existing bond across the update.
        final DfuServiceInitiator init = new DfuServiceInitiator(btd.getAddress())
                .setDeviceName(btd.getName())
                .setKeepBond(true);


        final String firmwarePath = MainActivity.mService.getCacheDir() + "/slightly-robot.zip";
        File firmwareFile = new File(firmwarePath);
        // The zip is copied again from the app's assets every time, so the cache file always holds
        // the bundled image.
        if (firmwareFile.exists()) {
            Log.d(CID, "Deleting old firmware");
            firmwareFile.delete();
            Log.d(CID, "Firmware deleted");
        }

        if (!firmwareFile.exists()) {
            try {
                InputStream inputStream = MainActivity.mService.getAssets().open("slightly-robot.zip");
                // The whole asset is read into one buffer and written to the cache file; any
                // failure is rethrown unchecked, so DFU is not started.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                FileOutputStream outputStream = new FileOutputStream(firmwareFile);
                outputStream.write(buffer);
                outputStream.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // No URI is given, so the image is taken from the file path just written.
        init.setZip(null, firmwarePath);

        // Progress and results of the started service come back through mDfuProgressListener.
        init.start(MainActivity.mService, DfuService.class);
    }

    public void updateFirmware() { // TODO check for battery level in order to minimize risk of losing power during update
        Log.d(CID, "update firmware");
        if (firmwareUpdateInProgress) return;
        // Setting this before starting DFU makes every later nextPhase call return early, so the
        // ladder leaves the device alone while the update runs.
        firmwareUpdateInProgress = true;

        // Uses the bonded device found during setup; the first DFU error retries with a device
        // looked up by address.
        dfuUpdate(device);
        Log.d(CID, "Done with DFU method");
    }

    private void registerDfuListener() {
        // Registered against the service context here and unregistered in onDestroy.
        DfuServiceListenerHelper.registerProgressListener(MainActivity.mService, mDfuProgressListener);
    }

    /**
     * Most callbacks only update the status text; onDfuCompleted, onDfuAborted and onError also
     * change the update flags.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d(CID, "DFU onDeviceConnecting");
            dfuStatusString = "DFU connecting";
            updateConnectionStatus();
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.d(CID, "DFU onDeviceConnected");
            dfuStatusString = "DFU connected";
            updateConnectionStatus();
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.d(CID, "DFU onDfuProcessStarting");
            dfuStatusString = "DFU starting";
            updateConnectionStatus();
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Log.d(CID, "DFU onDfuProcessStarted");
            dfuStatusString = "DFU started";
            updateConnectionStatus();
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.d(CID, "DFU onEnablingDfuMode");
            dfuStatusString = "enabling DFU";
            updateConnectionStatus();
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.d(CID, "DFU onProgressChanged to " + percent);
            dfuStatusString = "DFU " + percent + "% completed";
            updateConnectionStatus();
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.d(CID, "DFU onFirmwareValidating");
            dfuStatusString = "validating firmware";
            updateConnectionStatus();
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.d(CID, "DFU onDeviceDisconnecting");
            dfuStatusString = "DFU disconnecting";
            updateConnectionStatus();
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log.d(CID, "DFU onDeviceDisconnected");
            dfuStatusString = "DFU disconnected";
            updateConnectionStatus();
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.d(CID, "DFU onDfuCompleted");
            // Both update flags are cleared before startPhase and nextPhase, because otherwise
            // nextPhase would return early or start another update. Clearing bootloader gives a
            // later update its own retry.
            firmwareUpdateInProgress = false;
            desireFirmwareUpdate = false;
            bootloader = null;
            dfuStatusString = "DFU completed";
            updateConnectionStatus();
            startPhase(); // cycle through connection methods
            nextPhase();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.d(CID, "DFU onDfuAborted");
            // desireFirmwareUpdate stays set, and nothing restarts the ladder here, so the next
            // nextPhase call that gets past the version step starts the update again.
            firmwareUpdateInProgress = false;
            dfuStatusString = "DFU aborted";
            updateConnectionStatus();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.d(CID, "DFU onError " + error);
            // On the first error, the device is looked up by the stored address and the whole DFU
            // is run once more with it.
            if (bootloader == null) {
                bootloader = MainActivity.mService.btAdapter.getRemoteDevice(address);
                Log.d(CID, "bootloader is null " + (bootloader == null));
                dfuUpdate(bootloader);
            } else { // the retry failed too: give up the update and connect again
                firmwareUpdateInProgress = false;
                desireFirmwareUpdate = false;
                bootloader = null;
                startPhase();
                nextPhase();
            }

            // Set after the retry or restart above, so the error text replaces whatever status
            // those calls showed.
            dfuStatusString = "DFU error " + error;
            updateConnectionStatus();
        }
    };

    public void onDestroy() {
        // close event and accelerometer characteristic notifications
        Log.d(CID, "destroying FirmwareConnection");
        // Notifications are switched off on the phone side only; no descriptor is written before
        // the gatt is closed.
        BluetoothGattService service = gatt == null ? null : gatt.getService(SR_SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic
                    = service.getCharacteristic(SR_ACCELEROMETER_CHARACTERISTIC_UUID);
            gatt.setCharacteristicNotification(characteristic, false);
            characteristic = service.getCharacteristic(SR_EVENTS_CHARACTERISTIC_UUID);
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, false);
            } else {
                Log.d(CID, "characteristic is null");
            }
        }
        if (gatt != null) gatt.close();
        // Stops the battery polling, so the timer makes no more reads after the gatt is closed.
        batteryTimer.cancel();
        // Pairs with registerDfuListener in the constructor.
        DfuServiceListenerHelper.unregisterProgressListener(MainActivity.mService, mDfuProgressListener);
        Log.d(CID, "done destroying");
    }
}
