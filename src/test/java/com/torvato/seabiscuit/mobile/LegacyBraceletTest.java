/*
 * Drives the legacy bracelet screens and the bracelet scanner under Robolectric, with the phone
 * service started by Host and legacy mode switched on before each test. Most tests go through
 * connect, which clicks the toggle, returns a device from the scanner's result and fetches that
 * device's board from the BTLE service binder. It then lets the board accept, so later steps can
 * push battery, acceleration and shake readings into it. Timer-driven behaviour is forced through
 * tick, which calls the private reconnect method by reflection and then idles the main looper.
 * Real sleeps and a Joda clock offset let the hold-time rules elapse.
 */
package com.torvato.seabiscuit.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ListView;
import android.widget.TextView;

import com.mbientlab.metawear.MetaWearBoard;
import com.mbientlab.metawear.android.BtleService;

import java.lang.reflect.Method;
import java.time.Duration;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LegacyBraceletTest {
    /**
     * The single bracelet address every test hands to the screens and then expects to find stored
     * in the band address setting.
     */
    private static final String ADDRESS = "D0:0D:00:00:00:01";
    private MainService service;
    /**
     * Built once per test instance through Robolectric's shadow, so the scanner result, the board
     * lookup and the scan results all refer to this same device object.
     */
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);

    @Before
    public void setUp() {
        service = Host.startPhone();
        // Static flag set after the phone start, so every screen launched in the test runs in
        // legacy mode.
        MainActivity.legacyMode = true;
    }

    @After
    public void tearDown() {
        // Restores Joda's system clock, since the first test offsets it; doing it here undoes the
        // offset even when an assertion fails before the test resets the clock itself.
        DateTimeUtils.setCurrentMillisSystem();
        Host.tearDown();
    }

    /** What the reconnect timer does every five seconds. */
    private static void tick(BaseBandConnection connection) throws Exception {
        // The timer method is private, so it is looked up on BaseBandConnection and opened with
        // setAccessible before being invoked on the given connection.
        Method tick = BaseBandConnection.class.getDeclaredMethod("reconnectTimerMethod");
        tick.setAccessible(true);
        tick.invoke(connection);
        // Drains what the timer work posted to the main looper, so its effects are visible to the
        // caller.
        Host.idle();
    }

    private static String status(Activity activity) {
        // Idles first so that label updates posted by earlier steps land before the text is read.
        Host.idle();
        return ((TextView) activity.findViewById(R.id.connection_status)).getText().toString();
    }

    private static String setting(String name) {
        // Opens a fresh settings database for each read and closes it afterwards, so the value
        // read is what has been written to storage.
        SettingsDatabase settings = new SettingsDatabase(Host.app());
        String value = settings.getTextSettingValue(name);
        settings.close();
        return value;
    }

    /** Opens the bracelet screen, picks the bracelet as the scanner would hand it back and lets the board accept the connection. */
    private MetaWearBoard connect(ActivityController<? extends BaseBandActivity> controller, BaseBandConnection connection) throws Exception {
        BaseBandActivity activity = controller.get();
        activity.findViewById(R.id.connect_toggle_button).performClick();
        // The toggle must have started the scanner for a result; this fetches that intent so the
        // result can be sent back against it.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // Delivers RESULT_OK with the shared device under EXTRA_DEVICE, as if it had been picked
        // in the scanner list.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(ScannerActivity.EXTRA_DEVICE, device));
        Host.idle();
        // Binding the BTLE service yields its LocalBinder, from which the board for this device is
        // fetched so the test can drive it directly.
        MetaWearBoard board = ((BtleService.LocalBinder) Host.btleService.get().onBind(null)).getMetaWearBoard(device);
        // One timer tick starts the attempt, which the label reports as Connecting before the
        // board has accepted.
        tick(connection);
        assertEquals("Connecting", status(activity));
        // Accepting last means callers see the Connected label without another tick.
        board.acceptConnection();
        return board;
    }

    @Test
    public void bracelet1ConnectsStreamsCalibratesAndDetectsBiting() throws Exception {
        ActivityController<BandActivity1> controller = Host.launch(BandActivity1.class, null);
        BandActivity1 activity = controller.get();
        BaseBandConnection connection = service.bandService1;
        MetaWearBoard board = connect(controller, connection);

        assertEquals(ADDRESS, setting(SettingsDatabase.BAND_ADDRESS_1));
        assertTrue(board.connected);
        assertEquals("Connected", status(activity));
        // The battery level only shows after the next timer tick; at 99 percent the label gets the
        // Full suffix.
        board.receiveBatteryCharge(99);
        tick(connection);
        assertEquals("Connected,    Full \uD83D\uDD0B", status(activity));

        // A single sample plots its Z value of 1.0 as the series maximum and leaves the calibrate
        // button enabled.
        board.receiveAcceleration(0.5f, -0.25f, 1.0f);
        Host.idle();
        assertEquals(1.0, activity.seriesZ.getHighestValueY(), 0);
        assertTrue(activity.findViewById(R.id.calibrate_button).isEnabled());
        // Calibrating stores exactly one calibration on this connection, tagged with the first
        // bracelet's device value.
        activity.findViewById(R.id.calibrate_button).performClick();
        assertEquals(1, connection.calibrations.length);
        assertEquals(CalibrationsDatabase.Device.BRACELET_1.getValue(), connection.calibrations[0].device);

        // Real time has to pass here; after more than the default one-second trigger time, a
        // sample close to the calibrated one starts the motor once but stores no verification yet.
        Thread.sleep(1100);
        board.receiveAcceleration(0.6f, -0.25f, 1.0f);
        assertEquals(1, board.haptic.motorStarts);
        RecordsDatabase records = new RecordsDatabase(activity);
        assertEquals(0, records.getVerifications(1).length);

        // The Joda clock is moved one second ahead for the shake checks; with the default shake
        // setting a shake does not put the bracelets to sleep, and only after DISABLE_SHAKE_SLEEP
        // is set to 0 does the next shake do so.
        DateTimeUtils.setCurrentMillisOffset(1000);
        board.receiveShake();
        assertFalse(BaseConnection.isSleeping());
        SettingsDatabase settings = new SettingsDatabase(activity);
        settings.setIntegerSettingValue(SettingsDatabase.DISABLE_SHAKE_SLEEP, 0);
        settings.close();
        board.receiveShake();
        assertTrue(BaseConnection.isSleeping());
        // Clock and sleep are reset so the next trigger is judged on normal time and while awake.
        DateTimeUtils.setCurrentMillisSystem();
        BaseConnection.awaken();

        // After a further wait of over two seconds, another close sample starts the motor a second
        // time, and this time one verification is returned for 1.
        Thread.sleep(2100);
        board.receiveAcceleration(0.4f, -0.25f, 1.0f);
        assertEquals(2, board.haptic.motorStarts);
        assertEquals(1, records.getVerifications(1).length);
        records.close();

        // The bootloader action takes a null view and is counted in board.debug.
        activity.jumpToBootloader(null);
        assertEquals(1, board.debug.bootloaderJumps);
    }

    @Test
    public void noVibrationWhileSleeping() throws Exception {
        ActivityController<BandActivity1> controller = Host.launch(BandActivity1.class, null);
        MetaWearBoard board = connect(controller, service.bandService1);
        CalibrationsDatabase calibrations = new CalibrationsDatabase(Host.app());
        // The calibration is written straight into the database with values 0, 0, 1 and a last
        // value of 1; reloadCalibrations then pulls it into the service before sleep is switched
        // on.
        calibrations.addCalibration(calibrations.getWritableDatabase(), CalibrationsDatabase.Device.BRACELET_1, null, "c", 0, 0, 1, 1);
        calibrations.close();
        service.reloadCalibrations();
        BaseConnection.sleep();

        Thread.sleep(1100);
        // This sample matches the stored 0, 0, 1 and is held past one second, so the missing motor
        // start comes from sleep.
        board.receiveAcceleration(0, 0, 1);

        assertEquals(0, board.haptic.motorStarts);
    }

    @Test
    public void anUnknownFirmwareAsksForAnUpdateAndDisconnectingForgetsTheBracelet() throws Exception {
        ActivityController<BandActivity2> controller = Host.launch(BandActivity2.class, null);
        BandActivity2 activity = controller.get();
        BaseBandConnection connection = service.bandService2;
        MetaWearBoard board = connect(controller, connection);
        assertEquals(ADDRESS, setting(SettingsDatabase.BAND_ADDRESS_2));
        // Picking a device for the second bracelet leaves the first bracelet's address empty.
        assertEquals("", setting(SettingsDatabase.BAND_ADDRESS_1));
        board.receiveAcceleration(0.5f, 0.5f, 0.5f);
        Host.idle();
        activity.findViewById(R.id.calibrate_button).performClick();
        assertEquals(CalibrationsDatabase.Device.BRACELET_2.getValue(), connection.calibrations[0].device);

        // The firmware check runs on the timer tick: 1.4.0 keeps the connection, while 1.1.0
        // replaces the label with the update request and drops the board's connection.
        board.firmwareRevision = "1.4.0";
        tick(connection);
        assertEquals("Connected", status(activity));
        board.firmwareRevision = "1.1.0";
        tick(connection);
        assertEquals("Please update your firmware", status(activity));
        assertFalse(board.connected);

        // Clicking the toggle now clears both the stored address and the connection's desired
        // bracelet, leaving empty strings.
        activity.findViewById(R.id.connect_toggle_button).performClick();
        assertEquals("", setting(SettingsDatabase.BAND_ADDRESS_2));
        assertEquals("", connection.desiredBracelet);
    }

    @Test
    public void firmwareVersionsCompareNumerically() {
        // The arguments are the version found and the minimum; parts compare as numbers, so 1.2.10
        // beats 1.2.9 where a text comparison would not.
        assertTrue(BaseBandConnection.firmwareIsAtLeast("1.3.5", "1.3.4"));
        assertTrue(BaseBandConnection.firmwareIsAtLeast("1.3.4", "1.3.4"));
        assertTrue(BaseBandConnection.firmwareIsAtLeast("1.2.10", "1.2.9"));
        assertTrue(BaseBandConnection.firmwareIsAtLeast("2.0.0", "1.9.9"));
        assertFalse(BaseBandConnection.firmwareIsAtLeast("1.3.4", "1.3.5"));
        assertFalse(BaseBandConnection.firmwareIsAtLeast("1.9.9", "2.0.0"));
        // A null or non-numeric version on either side counts as passing.
        assertTrue(BaseBandConnection.firmwareIsAtLeast(null, "1.0.0"));
        assertTrue(BaseBandConnection.firmwareIsAtLeast("beta", "1.0.0"));
        assertTrue(BaseBandConnection.firmwareIsAtLeast("0.0.1", "newest"));
    }

    @Test
    public void theScannerLooksForMetaWearBraceletsAndHandsBackThePickedOne() {
        // Launching the scanner starts exactly one BLE scan, whose first filter is on the service
        // UUID checked below.
        ScannerActivity scanner = Host.launch(ScannerActivity.class, null).get();
        ShadowBluetoothLeScanner ble = shadowOf(Host.adapter().getBluetoothLeScanner());
        assertEquals(1, ble.getActiveScans().size());
        assertEquals(ParcelUuid.fromString("326a9000-85cb-9195-d9dd-464cfbbae75a"),
                ble.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());

        ScanCallback callback = ble.getScanCallbacks().iterator().next();
        // Two results for the same device with different signal strengths collapse into one list
        // row.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        ListView list = (ListView) scanner.findViewById(R.id.scanner_fragment);
        assertEquals(1, list.getAdapter().getCount());
        // Picking the row finishes the scanner with RESULT_OK, returns the device under
        // EXTRA_DEVICE and stops the scan.
        list.performItemClick(null, 0, 0);

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(device, shadowOf(scanner).getResultIntent().getParcelableExtra(ScannerActivity.EXTRA_DEVICE));
        assertTrue(ble.getActiveScans().isEmpty());
    }

    @Test
    public void theScanStopsAfterTheScanDuration() {
        Host.launch(ScannerActivity.class, null);
        ShadowBluetoothLeScanner ble = shadowOf(Host.adapter().getBluetoothLeScanner());

        // Advancing the main looper shows the scan still running at 9.9 seconds and stopped by
        // 10.1 seconds, so its timeout lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(1, ble.getActiveScans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ble.getActiveScans().isEmpty());
    }

    @Test
    public void withBluetoothOffTheBraceletScreenSaysSo() {
        BandActivity1 activity = Host.launch(BandActivity1.class, null).get();
        // The adapter is disabled after launch, so only the toggle click sees Bluetooth off.
        shadowOf(Host.adapter()).setEnabled(false);

        // With Bluetooth off, the click shows a toast and a status hint instead of starting the
        // scanner.
        activity.findViewById(R.id.connect_toggle_button).performClick();

        assertEquals("Your bluetooth is disabled. Please enable it and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(status(activity).startsWith("It looks like your Bluetooth might be disabled."));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
