/*
 * Covers the user settings, advanced settings, calibration and help screens. Field edits are
 * checked by reading SettingsDatabase and CalibrationsDatabase fresh through small helpers. They
 * are also checked in the static or in-memory copies the service keeps, such as the habit name,
 * the trigger time and the wear connection's calibrations. Restarts, mail and web pages are
 * checked through the intents the activities start.
 */
package com.torvato.seabiscuit.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SeekBar;

import com.torvato.seabiscuit.shared.Calibration;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private MainService service;

    @Before
    public void setUp() {
        service = Host.startPhone();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Opens and closes its own database, so each read reflects what the screen has written.
     */
    private static int integer(String name) {
        SettingsDatabase settings = new SettingsDatabase(Host.app());
        int value = settings.getIntegerSettingValue(name);
        settings.close();
        return value;
    }

    private static String text(String name) {
        SettingsDatabase settings = new SettingsDatabase(Host.app());
        String value = settings.getTextSettingValue(name);
        settings.close();
        return value;
    }

    @Test
    public void settingsStoreTriggerSecondsSleepMinutesAndTheHabit() {
        UserSettingsActivity activity = Host.launch(UserSettingsActivity.class, null).get();
        EditText trigger = (EditText) activity.findViewById(R.id.trigger_time_milliseconds);
        EditText sleep = (EditText) activity.findViewById(R.id.sleep_time_milliseconds);
        // Trigger time is shown in seconds and sleep in minutes, while both are stored in
        // milliseconds.
        assertEquals("1", trigger.getText().toString());
        assertEquals("3", sleep.getText().toString());

        // Setting the text alone saves the value, with no save step: 5 seconds is stored as 5000.
        trigger.setText("5");
        sleep.setText("0");
        ((EditText) activity.findViewById(R.id.habit_name)).setText("pulled my hair");

        assertEquals(5000, integer(SettingsDatabase.TRIGGER_TIME_MILLISECONDS));
        // A sleep of 0 minutes is stored as one minute, 60000 ms, and the field is rewritten to 1.
        assertEquals(60000, integer(SettingsDatabase.SLEEP_TIME_MILLISECONDS));
        assertEquals("1", sleep.getText().toString());
        assertEquals("pulled my hair", text(SettingsDatabase.HABIT_NAME));
        // The habit name and trigger time also land in static fields on MainService and
        // BaseConnection.
        assertEquals("pulled my hair", MainService.habitName);
        assertEquals(5, BaseConnection.triggerTime.getStandardSeconds());

        // The defaults are a 1000 ms trigger, a 180000 ms sleep shown as 3 and the default habit
        // text.
        activity.restoreDefaults(null);

        assertEquals(1000, integer(SettingsDatabase.TRIGGER_TIME_MILLISECONDS));
        assertEquals(180000, integer(SettingsDatabase.SLEEP_TIME_MILLISECONDS));
        assertEquals("3", sleep.getText().toString());
        assertEquals("bit my nails", text(SettingsDatabase.HABIT_NAME));
    }

    @Test
    public void deleteRawDataClearsTheEventsAfterYesAndTheOtherButtonsOpenTheirDialogsAndScreens() {
        Host.addEvent(new DateTime().minusHours(1), 1);
        UserSettingsActivity activity = Host.launch(UserSettingsActivity.class, null).get();

        // Yes on the confirmation dialog removes the seeded event.
        activity.deleteRawData(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        RecordsDatabase records = new RecordsDatabase(activity);
        assertEquals(0, records.getVerifications(1).length);
        records.close();

        // Each info method shows its own help string as the dialog message.
        activity.triggerTimeInfo(null);
        assertEquals(activity.getString(R.string.trigger_time_help_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.sleepTimeInfo(null);
        assertEquals(activity.getString(R.string.sleep_time_help_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.habitNameInfo(null);
        assertEquals(activity.getString(R.string.habit_name_help_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.startAdvancedSettingsActivity(null);
        assertEquals(AdvancedSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void advancedSettingsToggleLegacyModeWithARestartAndStoreTheIntegerSettings() {
        AdvancedSettingsActivity activity = Host.launch(AdvancedSettingsActivity.class, null).get();
        // The field with this id shows 100 by default and writes BRACELET_VIBRATE_INTENSITY.
        EditText vibration = (EditText) activity.findViewById(R.id.wear_vibrate_length);
        assertEquals("100", vibration.getText().toString());

        vibration.setText("60");
        ((EditText) activity.findViewById(R.id.disable_shake_sleep)).setText("0");
        assertEquals(60, integer(SettingsDatabase.BRACELET_VIBRATE_INTENSITY));
        assertEquals(0, integer(SettingsDatabase.DISABLE_SHAKE_SLEEP));

        // Toggling sets LEGACY_MODE to 1 and restarts MainActivity with exactly NEW_TASK and
        // CLEAR_TASK, finishing this screen.
        activity.toggleLegacyMode(null);

        assertEquals(1, integer(SettingsDatabase.LEGACY_MODE));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCalibrationCanBeRenamedTunedAndDeletedWhichRewritesItsDevice() {
        CalibrationsDatabase calibrations = new CalibrationsDatabase(Host.app());
        // A wear calibration is written with values 1, 2, 3 and sensitivity 1.0, then reloaded so
        // that the wear connection holds it as its first entry.
        calibrations.addCalibration(calibrations.getWritableDatabase(), CalibrationsDatabase.Device.WEAR, null, "My Calibration", 1, 2, 3, 1.0);
        calibrations.close();
        service.reloadCalibrations();
        Calibration calibration = service.wearService.calibrations[0];
        // The calibration screen finds its record through the id passed under CALIBRATION_ID_KEY.
        Intent intent = new Intent(Host.app(), CalibrationActivity.class).putExtra(CalibrationActivity.CALIBRATION_ID_KEY, calibration.id);
        CalibrationActivity activity = Host.launch(CalibrationActivity.class, intent).get();

        ((EditText) activity.findViewById(R.id.calibration_title)).setText("Thumb");
        ((SeekBar) activity.findViewById(R.id.sensitivity_bar)).setProgress(150);

        // The seek bar's progress maps to sensitivity by dividing by 100, so 150 gives 1.5; the
        // title and sensitivity are read back from storage.
        calibrations = new CalibrationsDatabase(Host.app());
        Calibration saved = calibrations.getCalibration(calibration.id);
        calibrations.close();
        assertEquals("Thumb", saved.title);
        assertEquals(1.5, saved.sensitivity, 1e-9);
        // The new sensitivity reaches both the database and the wear connection's in-memory array.
        assertEquals(1.5, service.wearService.calibrations[0].sensitivity, 1e-9);

        // Deleting empties the connection's array and closes the screen.
        activity.deleteCalibration(null);

        assertEquals(0, service.wearService.calibrations.length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpMailsSupportWithTheDeviceInformationAndOpensTheInstructionPages() {
        HelpActivity activity = Host.launch(HelpActivity.class, null).get();

        // The mail is an ACTION_SENDTO with a mailto address and a fixed subject. Its body starts
        // with the app name and version, then the SDK version, and includes the manufacturer from
        // Build.
        activity.sendEmail(null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@support.example"), mail.getData());
        assertEquals("Slightly Robot help request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Slightly Robot version 1.0\nSDK Version"));
        assertTrue(body.contains("Manufacturer " + android.os.Build.MANUFACTURER));

        // Both instruction buttons open the URL from their string resource; the second is also
        // checked to be an ACTION_VIEW.
        activity.openSetupInstructions(null);
        assertEquals(Uri.parse(activity.getString(R.string.setup_instructions_url)), shadowOf(activity).getNextStartedActivity().getData());
        activity.openAndroidWearInstructions(null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.android_wear_instructions_url)), page.getData());
    }
}
