/*
 * Drives the phone app against a played bracelet through its devices, bracelet and config screens.
 * The tests bond a Bracelet, start MainService through Host, launch a screen, then call connect,
 * answerRead, notify or disconnect, and check the status text, what the bracelet received, the
 * databases and the started services. status() idles the main looper before reading, because GATT
 * answers and UI updates arrive only as posted work. Each test is closed by tearDown, which shuts
 * what Host opened.
 */
package com.torvato.seabiscuit.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.Datum;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BraceletTest {
    /**
     * Its first five characters, "C0:FF", are what the devices screen shows on the button.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private MainService service;
    private Bracelet bracelet;

    /** Bonds the bracelet, starts the phone app and opens the bracelet screen, as the devices screen does. */
    private FirmwareActivity open() {
        bracelet = new Bracelet(ADDRESS, "Slightly_Robot");
        Bracelet.bond(bracelet.device);
        service = Host.startPhone();
        // The ADDRESS extra selects which bonded bracelet the screen connects to.
        return Host.launch(FirmwareActivity.class, new Intent(Host.app(), FirmwareActivity.class).putExtra("ADDRESS", ADDRESS)).get();
    }

    private static String status(FirmwareActivity activity) {
        // Runs posted GATT answers and UI updates first, so the text reflects every step taken so
        // far.
        Host.idle();
        return ((TextView) activity.findViewById(R.id.connection_status)).getText().toString();
    }

    private static void addCalibration(String address, double x) {
        CalibrationsDatabase calibrations = new CalibrationsDatabase(Host.app());
        // Inserts a CUSTOM calibration straight into the database with y 2 and z 3. A connection
        // only sees it after it next loads its calibrations.
        calibrations.addCalibration(calibrations.getWritableDatabase(), CalibrationsDatabase.Device.CUSTOM, address, "c", x, 2, 3, 1);
        calibrations.close();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void theDevicesScreenOffersEachBondedBraceletAndRereadsThemOnRefresh() {
        Bracelet first = new Bracelet("C0:FF:EE:00:00:01", "Slightly_Robot");
        Bracelet second = new Bracelet("BE:EF:00:00:00:02", "Slightly_Robot");
        // Bonds the first bracelet plus a device named "Headphones". Only the bracelet gets a
        // button, and the second bracelet is not bonded yet.
        Bracelet.bond(first.device, new Bracelet("AB:CD:00:00:00:03", "Headphones").device);
        Host.startPhone();
        DevicesActivity devices = Host.launch(DevicesActivity.class, null).get();
        Button button1 = (Button) devices.findViewById(R.id.custom_button_1);
        Button button2 = (Button) devices.findViewById(R.id.custom_button_2);

        assertEquals(View.VISIBLE, button1.getVisibility());
        assertEquals("C0:FF", button1.getText().toString());
        assertEquals(View.GONE, button2.getVisibility());
        assertEquals(View.GONE, devices.findViewById(R.id.wear_button).getVisibility());
        button1.performClick();
        Intent opened = shadowOf(devices).getNextStartedActivity();
        assertEquals(FirmwareActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(first.device.getAddress(), opened.getStringExtra("ADDRESS"));

        // The refresh rereads the bonded set. Set order is unspecified, so the button texts are
        // compared as a set.
        Bracelet.bond(first.device, second.device);
        devices.clickCheckForPairedDevices(null);

        assertEquals(View.VISIBLE, button2.getVisibility());
        assertEquals(new HashSet<>(Arrays.asList("C0:FF", "BE:EF")),
                new HashSet<>(Arrays.asList(button1.getText().toString(), button2.getText().toString())));
        button2.performClick();
        // Checks that the second button opens whichever address the screen put on it.
        assertEquals(devices.secondAddress, shadowOf(devices).getNextStartedActivity().getStringExtra("ADDRESS"));
    }

    @Test
    public void withoutBondedBraceletsTheDevicesScreenAsksForOne() {
        Host.startPhone();
        DevicesActivity devices = Host.launch(DevicesActivity.class, null).get();

        assertEquals(View.GONE, devices.findViewById(R.id.custom_button_1).getVisibility());
        // With no bonded bracelet, the first bracelet button only shows a toast.
        devices.openFirmwareActivity1(null);
        assertEquals("Please bond a Slightly Robot bracelet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBraceletScreenWalksThePhasesAndPushesCalibrationsAndSettings() {
        addCalibration(ADDRESS, 1.5);
        // A calibration for a different address must not reach this bracelet. Only the 1.5 one
        // should be pushed.
        addCalibration("other", 9);
        bracelet = new Bracelet(ADDRESS, "Slightly_Robot");
        // A null firmware revision leaves the version read pending, which holds the screen in
        // "getting firmware version" until answerRead.
        bracelet.firmwareRevision.setValue((byte[]) null);
        Bracelet.bond(bracelet.device);
        service = Host.startPhone();
        FirmwareActivity activity = Host.launch(FirmwareActivity.class, new Intent(Host.app(), FirmwareActivity.class).putExtra("ADDRESS", ADDRESS)).get();
        assertEquals("connecting", status(activity));

        bracelet.connect();
        assertEquals("getting firmware version", status(activity));

        bracelet.answerRead(bracelet.firmwareRevision, "1.0");
        assertEquals("Connected", status(activity));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, bracelet.descriptorWrites.get(0));
        // One write per notify characteristic (accelerometer and events). The first write is the
        // enable-notification value.
        assertEquals(2, bracelet.descriptorWrites.size());
        Calibration calibration = MainService.getFirmwareConnection(ADDRESS).calibrations[0];
        assertEquals(1.5, calibration.x, 0);
        // One metadata write for a count of 1, then three parts of the one calibration. For
        // example, part 0 is toBytes(1, 0, 0) at index 1, and part 2 is toBytes(3, 0, 2) at index
        // 3.
        assertEquals(4, bracelet.calibrationWrites.size());
        assertArrayEquals(Calibration.metadataToBytes(1), bracelet.calibrationWrites.get(0));
        for (byte part = 0; part < 3; part++) {
            assertArrayEquals(calibration.toBytes((byte) (part + 1), (byte) 0, part), bracelet.calibrationWrites.get(part + 1));
        }
        // The last settings write holds four big-endian ints. The first, second and fourth match
        // the database defaults for trigger time, sleep time and vibrate intensity.
        ByteBuffer settings = ByteBuffer.wrap(bracelet.settingsWrites.get(bracelet.settingsWrites.size() - 1));
        assertEquals(1000, settings.getInt(0));
        assertEquals(180000, settings.getInt(4));
        assertEquals(0, settings.getInt(8));
        assertEquals(100, settings.getInt(12));
        // Firmware "1.0" needs no update, so the button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.update_firmware_button).getVisibility());
    }

    @Test
    public void samplesReachTheGraphEventsAreLoggedAndCalibrationsStopAtTwenty() {
        FirmwareActivity activity = open();
        bracelet.connect();
        Host.idle();
        FirmwareConnection connection = MainService.getFirmwareConnection(ADDRESS);

        // Three signed little-endian 16-bit values: E8 03 is 1000, FE FF is -2, and 2C 01 is 300.
        bracelet.notify(bracelet.accelerometer, new byte[] {(byte) 0xE8, 0x03, (byte) 0xFE, (byte) 0xFF, 0x2C, 0x01});
        Host.idle();
        Datum sample = connection.getGraphReloadData()[0];
        assertEquals(1000, sample.x, 0);
        assertEquals(-2, sample.y, 0);
        assertEquals(300, sample.z, 0);
        // Datum does not override equals, so this checks that the very same object reached the
        // graph.
        assertEquals(sample, activity.lastDatum);
        assertEquals(1000, activity.seriesX.getHighestValueY(), 0);

        // An event notification is logged as one record in RecordsDatabase.
        bracelet.notify(bracelet.events, new byte[] {1});
        RecordsDatabase records = new RecordsDatabase(activity);
        assertEquals(1, records.getVerifications(1).length);
        records.close();

        // The new calibration takes the last sample's values (x 1000) and this bracelet's address.
        activity.findViewById(R.id.add_calibration_button).performClick();
        assertEquals(1, connection.calibrations.length);
        assertEquals(1000, connection.calibrations[0].x, 0);
        assertEquals(ADDRESS, connection.calibrations[0].address);
        // Nineteen more direct inserts make 20 for this address. loadCalibrations brings the
        // connection's cached array up to date.
        for (int i = 1; i < 20; i++) {
            addCalibration(ADDRESS, i);
        }
        connection.loadCalibrations();
        // At 20 the button refuses with a toast, and reloading shows that no 21st was stored.
        activity.findViewById(R.id.add_calibration_button).performClick();
        assertEquals("You cannot have more than 20 calibrations.", ShadowToast.getTextOfLatestToast());
        connection.loadCalibrations();
        assertEquals(20, connection.calibrations.length);
    }

    @Test
    public void anOldFirmwareStopsThePhasesAndItsUpdateRunsTheDfuServiceWithTheFirmwarePackage() {
        bracelet = new Bracelet(ADDRESS, "Slightly_Robot");
        // "0.9" is old enough that the phases stop before notifications are enabled.
        bracelet.firmwareRevision.setValue("0.9");
        Bracelet.bond(bracelet.device);
        service = Host.startPhone();
        FirmwareActivity activity = Host.launch(FirmwareActivity.class, new Intent(Host.app(), FirmwareActivity.class).putExtra("ADDRESS", ADDRESS)).get();

        bracelet.connect();

        assertEquals("firmware update required", status(activity));
        assertTrue(bracelet.descriptorWrites.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_firmware_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.add_calibration_button).getVisibility());

        activity.findViewById(R.id.update_firmware_button).performClick();
        // Confirms the update dialog. The idle lets the posted start of the update run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // Host.started drains the started services and keeps the last DfuService start.
        Intent dfu = Host.started(service, DfuService.class);
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        String firmware = dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        // The firmware package is written into the service's cache directory before the update
        // starts.
        assertEquals(new File(service.getCacheDir(), "slightly-robot.zip").getPath(), firmware);
        assertTrue(new File(firmware).exists());

        // After the first error the update is started again and the status shows the error code.
        // After the second it gives up and the screen returns to "connecting".
        dfuError();
        assertEquals(ADDRESS, Host.started(service, DfuService.class).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DFU error 4096", status(activity));
        dfuError();
        assertEquals("connecting", status(activity));
    }

    private static void dfuError() {
        // sendBroadcastSync delivers the error to the registered local receivers before returning.
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, 4096));
    }

    @Test
    public void aDisconnectStartsThePhasesAgain() {
        FirmwareActivity activity = open();
        bracelet.connect();
        assertEquals("Connected", status(activity));

        // A disconnect while still bonded starts the phases again from "connecting".
        bracelet.disconnect();

        assertEquals("connecting", status(activity));
        bracelet.connect();
        assertEquals("Connected", status(activity));

        // With nothing bonded, the next disconnect leaves the screen searching, and rebuilding the
        // connections leaves none.
        Bracelet.bond();
        bracelet.disconnect();
        assertEquals("searching for device", status(activity));
        service.setFirmwareConnections();
        assertTrue(service.customServices.isEmpty());
    }

    @Test
    public void aBraceletWithoutItsServiceIsLeftToDiscoverAgain() {
        FirmwareActivity activity = open();
        // Set before connect(), so discovery finds no Slightly Robot service. The status stays at
        // "connecting GATT" and no notifications are enabled.
        bracelet.srService = false;

        bracelet.connect();

        assertEquals("connecting GATT", status(activity));
        assertTrue(bracelet.descriptorWrites.isEmpty());
    }

    @Test
    public void theConfigScreenReachesAConnectedBraceletAndSaysWhenNoneIs() {
        bracelet = new Bracelet(ADDRESS, "Slightly_Robot");
        Bracelet.bond(bracelet.device);
        service = Host.startPhone();
        ConfigActivity config = Host.launch(ConfigActivity.class, new Intent(Host.app(), ConfigActivity.class).putExtra("ADDRESS", ADDRESS)).get();
        FirmwareConnection connection = MainService.getFirmwareConnection(ADDRESS);

        // The three buttons are called by reflection, by their View-taking handlers, with no
        // bracelet connected. Resetting toasts first ties each message to its own button, and the
        // button name labels the assertion.
        for (String button : new String[] {"readName", "readBattery", "sync"}) {
            ShadowToast.reset();
            try {
                ConfigActivity.class.getMethod(button, View.class).invoke(config, (View) null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            assertEquals(button, "No device connected", ShadowToast.getTextOfLatestToast());
        }

        bracelet.connect();
        Host.idle();
        config.readName(null);
        Host.idle();
        assertEquals("Device name is Slightly_Robot.", ShadowToast.getTextOfLatestToast());
        config.readBattery(null);
        Host.idle();
        // The status joins "Connected", a battery band and a battery symbol (U+1F50B as a
        // surrogate pair).
        assertEquals("Connected,    High \uD83D\uDD0B", connection.getConnectionStatusString());
        int writes = bracelet.calibrationWrites.size();
        config.sync(null);
        Host.idle();
        // A sync sends exactly one more calibration write.
        assertEquals(writes + 1, bracelet.calibrationWrites.size());
        config.updateFirmware(null);
        Host.idle();
        // Starting the update also closes the config screen.
        assertTrue(Host.started(service, DfuService.class) != null);
        assertTrue(config.isFinishing());
    }

    @Test
    public void updateFirmwareOnTheConfigScreenWithoutABraceletSaysSoAndCloses() {
        bracelet = new Bracelet(ADDRESS, "Slightly_Robot");
        Bracelet.bond(bracelet.device);
        Host.startPhone();
        ConfigActivity config = Host.launch(ConfigActivity.class, new Intent(Host.app(), ConfigActivity.class).putExtra("ADDRESS", ADDRESS)).get();

        // With no connection the update only shows a toast, and the screen still closes.
        config.updateFirmware(null);

        assertEquals("No device connected", ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFinishing());
    }
}
