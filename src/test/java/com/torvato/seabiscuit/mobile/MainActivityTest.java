/*
 * Checks the home screen against the phone service that Host starts before each test: the readout
 * heading and timer, the manual event button, the sleep toggle and what it writes to a connected
 * bracelet, the Bluetooth enable request and the legacy-mode dialog. Events are seeded through
 * Host.addEvent and read back through RecordsDatabase, and settings are read through
 * SettingsDatabase, each opened and closed per check. Host.idle is called after clicks whose
 * effects are posted to the main looper.
 */
package com.torvato.seabiscuit.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainService service;

    @Before
    public void setUp() {
        service = Host.startPhone();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithTheDefaultHabitHeadingAndTheForegroundNotification() {
        // With no events stored, the heading says so and the seconds field reads 0; the button
        // label carries the default habit name.
        MainActivity home = Host.launch(MainActivity.class, null).get();

        assertEquals("No record yet of when you last bit your nails", text(home, R.id.readout_heading));
        assertEquals("0", text(home, R.id.seconds_number));
        assertEquals("I just bit my nails", text(home, R.id.manual_input_button));
        // The service runs in the foreground, and the title of its notification is checked.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Slightly Robot is running", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theTimerCountsFromTheLastEventAndRefreshesEverySecond() throws Exception {
        MainActivity home = Host.launch(MainActivity.class, null).get();
        // Seeds one event 1 day, 2 hours, 3 minutes and 4 seconds ago, after the screen is already
        // open, so the readout has to pick it up on its own refresh.
        Host.addEvent(new DateTime().minusDays(1).minusHours(2).minusMinutes(3).minusSeconds(4), 1);

        // Polls at most 30 times at 100 ms, about three seconds, until the days field leaves 0,
        // idling the looper so the refresh work runs.
        for (int wait = 0; wait < 30 && text(home, R.id.days_number).equals("0"); wait++) {
            Thread.sleep(100);
            Host.idle();
        }

        assertEquals("Time since you last bit your nails", text(home, R.id.readout_heading));
        assertEquals("1", text(home, R.id.days_number));
        assertEquals("2", text(home, R.id.hours_number));
        assertEquals("3", text(home, R.id.minutes_number));
        // The seconds read 4 or 5 because up to a second may pass between seeding and reading.
        assertTrue(text(home, R.id.seconds_number).matches("[45]"));
    }

    @Test
    public void asksToEnableBluetoothWhenTheAdapterIsOff() {
        // Bluetooth is off before launch, so the activity's start-up asks to enable it.
        shadowOf(Host.adapter()).setEnabled(false);
        MainActivity home = Host.launch(MainActivity.class, null).get();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void theManualButtonLogsAnEventAndResetsTheReadout() {
        // An event five hours old is seeded before launch, so the readout starts at 5 hours.
        Host.addEvent(new DateTime().minusHours(5), 1);
        MainActivity home = Host.launch(MainActivity.class, null).get();
        assertEquals("5", text(home, R.id.hours_number));

        // The click stores a second verification for 1, resets the hours to 0 and confirms with a
        // toast.
        home.findViewById(R.id.manual_input_button).performClick();

        RecordsDatabase records = new RecordsDatabase(home);
        assertEquals(2, records.getVerifications(1).length);
        records.close();
        assertEquals("0", text(home, R.id.hours_number));
        assertEquals("Event recorded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepTellsEveryBraceletAndAwakenEndsIt() {
        // The bracelet helper is bonded and then connected after setFirmwareConnections, so the
        // sleep command has a connection to write to.
        Bracelet bracelet = new Bracelet("C0:FF:EE:00:00:01", "Slightly_Robot");
        Bracelet.bond(bracelet.device);
        service.setFirmwareConnections();
        bracelet.connect();
        MainActivity home = Host.launch(MainActivity.class, null).get();
        Button sleepButton = (Button) home.findViewById(R.id.sleep_button);
        ImageView turtle = (ImageView) home.findViewById(R.id.turtle);

        sleepButton.performClick();
        Host.idle();

        // The default sleep is three minutes; at least 179 seconds must remain, which allows for
        // one second passing.
        assertEquals("Sleeping for 3 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(BaseConnection.isSleeping());
        assertTrue(BaseConnection.sleepSecondsRemaining() >= 179);
        assertEquals("Awaken", sleepButton.getText().toString());
        assertEquals(R.drawable.turtle_670x300_sleeping, shadowOf(turtle.getDrawable()).getCreatedFromResId());
        // The newest settings write holds the remaining seconds as an int at byte offset 8, read
        // in ByteBuffer's default big-endian order.
        byte[] settings = bracelet.settingsWrites.get(bracelet.settingsWrites.size() - 1);
        assertTrue(ByteBuffer.wrap(settings).getInt(8) >= 179);

        // The same button now awakens: the remaining time drops to 0, the label and turtle image
        // switch back, and the bracelet gets a write with 0 at offset 8.
        sleepButton.performClick();
        Host.idle();

        assertEquals(0, BaseConnection.sleepSecondsRemaining());
        assertEquals("Sleep", sleepButton.getText().toString());
        assertEquals(R.drawable.turtle_670x300_awake, shadowOf(turtle.getDrawable()).getCreatedFromResId());
        settings = bracelet.settingsWrites.get(bracelet.settingsWrites.size() - 1);
        assertEquals(0, ByteBuffer.wrap(settings).getInt(8));
    }

    @Test
    public void aBondedLegacyBraceletOutsideLegacyModeOffersToRestartInLegacyMode() {
        // A bonded device named MetaWear counts as a legacy bracelet; legacy mode is not switched
        // on in this test, so launching offers a restart into it.
        android.bluetooth.BluetoothDevice metaWear = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:02");
        shadowOf(metaWear).setName("MetaWear");
        Bracelet.bond(metaWear);
        MainActivity home = Host.launch(MainActivity.class, null).get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Confirming stores LEGACY_MODE as 1 and restarts MainActivity with CLEAR_TASK set,
        // finishing this instance.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        SettingsDatabase settings = new SettingsDatabase(home);
        assertEquals(1, settings.getIntegerSettingValue(SettingsDatabase.LEGACY_MODE));
        settings.close();
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void noLegacyDialogWithoutLegacyBracelets() {
        // With no such bonded device, no dialog appears at all.
        Host.launch(MainActivity.class, null);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
