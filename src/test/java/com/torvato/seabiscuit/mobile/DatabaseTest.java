/*
 * Checks SettingsDatabase, RecordsDatabase and CalibrationsDatabase on Robolectric's application
 * context: defaults, upgrades from older settings versions, event records with their ordering and
 * CSV, calibrations kept per device and address, and migration of old threshold settings.
 * downgrade rewrites a live settings database to look like an older version, so the next open runs
 * the upgrade path. The last test checks how a connection status reads with battery charge levels.
 */
package com.torvato.seabiscuit.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.torvato.seabiscuit.shared.Calibration;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Test
    public void settingsStartWithTheirDefaults() {
        SettingsDatabase settings = new SettingsDatabase(Host.app());
        assertEquals("bit my nails", settings.getTextSettingValue(SettingsDatabase.HABIT_NAME));
        assertEquals("", settings.getTextSettingValue(SettingsDatabase.BAND_ADDRESS_1));
        assertEquals(0, settings.getIntegerSettingValue(SettingsDatabase.LEGACY_MODE));
        assertEquals(1000, settings.getIntegerSettingValue(SettingsDatabase.TRIGGER_TIME_MILLISECONDS));
        assertEquals(180000, settings.getIntegerSettingValue(SettingsDatabase.SLEEP_TIME_MILLISECONDS));
        assertEquals(100, settings.getIntegerSettingValue(SettingsDatabase.BRACELET_VIBRATE_INTENSITY));
        assertEquals(1, settings.getIntegerSettingValue(SettingsDatabase.DISABLE_SHAKE_SLEEP));
        settings.close();
    }

    /** Leaves a settings database as version {@code version} wrote it: without the settings later versions added. */
    private static void downgrade(int version) {
        SettingsDatabase settings = new SettingsDatabase(Host.app());
        SQLiteDatabase db = settings.getWritableDatabase();
        String[] added = {SettingsDatabase.LEGACY_MODE, SettingsDatabase.BRACELET_VIBRATE_INTENSITY, SettingsDatabase.DISABLE_SHAKE_SLEEP};
        for (int i = 0; i < 13 - Math.max(version, 10); i++) {
            db.delete(SettingsDatabase.INTEGER_SETTINGS_TABLE_NAME, "setting_name = ?", new String[] {added[i]});
        }
        ContentValues habit = new ContentValues();
        habit.put("setting_value", "pulled my hair");
        db.update(SettingsDatabase.TEXT_SETTINGS_TABLE_NAME, habit, "setting_name = ?", new String[] {SettingsDatabase.HABIT_NAME});
        // Setting the stored version makes the next SettingsDatabase open upgrade from it.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void settingsUpgradeFromVersionsNineToTwelve() {
        downgrade(12);
        SettingsDatabase settings = new SettingsDatabase(Host.app());
        // The restored LEGACY_MODE reads 1 after an upgrade, where a fresh database reads 0. The
        // habit name survives an upgrade from 12.
        assertEquals(1, settings.getIntegerSettingValue(SettingsDatabase.LEGACY_MODE));
        assertEquals("pulled my hair", settings.getTextSettingValue(SettingsDatabase.HABIT_NAME));
        settings.close();

        downgrade(10);
        settings = new SettingsDatabase(Host.app());
        assertEquals(1, settings.getIntegerSettingValue(SettingsDatabase.DISABLE_SHAKE_SLEEP));
        assertEquals(100, settings.getIntegerSettingValue(SettingsDatabase.BRACELET_VIBRATE_INTENSITY));
        assertEquals(1, settings.getIntegerSettingValue(SettingsDatabase.LEGACY_MODE));
        settings.close();

        downgrade(9);
        settings = new SettingsDatabase(Host.app());
        // Only an upgrade from 9 resets the habit name to its default.
        assertEquals("bit my nails", settings.getTextSettingValue(SettingsDatabase.HABIT_NAME));
        assertEquals(1, settings.getIntegerSettingValue(SettingsDatabase.DISABLE_SHAKE_SLEEP));
        settings.close();
    }

    @Test
    public void recordsKnowTheirNewestAndOldestEventsTheRecentOnesAndTheCsv() {
        RecordsDatabase records = new RecordsDatabase(Host.app());
        assertNull(records.getNewestVerification(1));
        // A fixed millisecond part makes the stamps round-trip exactly, so millis can be compared.
        DateTime now = new DateTime().withMillisOfSecond(250);
        records.addValidation(Host.stamp(now.minusDays(1)), 1);
        // Passing 0 stores a record the CSV marks "f". It is left out of the newest, oldest and
        // recent lookups below, while 1 and true both give "t".
        records.addValidation(Host.stamp(now), 0);
        records.addValidation(Host.stamp(now.minusHours(1)), true);
        records.addValidation(Host.stamp(now.minusDays(2)), 1);

        assertEquals(now.minusHours(1).getMillis(), records.getNewestVerification(1).getMillis());
        assertEquals(now.minusDays(2).getMillis(), records.getOldestVerification(1).getMillis());
        // Returns the two newest matching records, newest first: one hour ago, then one day ago.
        Record[] recent = records.getRecentVerificationRecords("2");
        assertEquals(2, recent.length);
        assertEquals(now.minusHours(1).getMillis(), recent[0].timestamp.getMillis());
        assertEquals(now.minusDays(1).getMillis(), recent[1].timestamp.getMillis());
        // The CSV lists every record, oldest first, and each ends in t or f.
        assertEquals("timestamp,biting\n" + Host.stamp(now.minusDays(2)) + ",t\n" + Host.stamp(now.minusDays(1)) + ",t\n"
                + Host.stamp(now.minusHours(1)) + ",t\n" + Host.stamp(now) + ",f", records.getVerificationsCSV());

        // Deleting the newest record makes the one from a day ago the newest.
        records.deleteValidation(recent[0].id);
        assertEquals(now.minusDays(1).getMillis(), records.getNewestVerification(1).getMillis());
        records.clearVerifications();
        assertEquals(0, records.getVerifications(1).length);
        records.close();
    }

    @Test
    public void calibrationsAreKeptPerDeviceAndAddress() {
        CalibrationsDatabase calibrations = new CalibrationsDatabase(Host.app());
        SQLiteDatabase db = calibrations.getWritableDatabase();
        calibrations.addCalibration(db, CalibrationsDatabase.Device.CUSTOM, "AA", "a", 1, 2, 3, 1);
        calibrations.addCalibration(db, CalibrationsDatabase.Device.CUSTOM, "BB", "b", 4, 5, 6, 1);
        calibrations.addCalibration(db, CalibrationsDatabase.Device.WEAR, null, "w", 7, 8, 9, 1);
        db.close();

        Calibration[] a = calibrations.getCalibrations(CalibrationsDatabase.Device.CUSTOM, "AA");
        assertEquals(1, a.length);
        assertEquals("a", a[0].title);
        // CUSTOM rows read back with device 3.
        assertEquals(3, a[0].device);
        assertEquals("w", calibrations.getCalibrations(CalibrationsDatabase.Device.WEAR, null)[0].title);
        // No BRACELET_1 rows were added, so the lookup returns an empty array rather than null.
        assertEquals(0, calibrations.getCalibrations(CalibrationsDatabase.Device.BRACELET_1, null).length);
        calibrations.close();
    }

    @Test
    public void calibrationsMigrateFromTheOldThresholdSettings() {
        SettingsDatabase settings = new SettingsDatabase(Host.app());
        SQLiteDatabase db = settings.getWritableDatabase();
        String[] names = {"x_min_threshold", "x_max_threshold", "y_min_threshold", "y_max_threshold", "z_min_threshold", "z_max_threshold"};
        // Min and max pairs per axis. The migrated calibration keeps each span, max minus min: 4 -
        // 1 = 3, 7 - 2 = 5, 3 - (-3) = 6.
        double[] values = {1, 4, 2, 7, -3, 3};
        for (int i = 0; i < names.length; i++) {
            ContentValues row = new ContentValues();
            row.put("setting_name", names[i]);
            row.put("setting_value", values[i]);
            db.insert(SettingsDatabase.NUMERIC_SETTINGS_TABLE_NAME, null, row);
        }
        db.close();

        // Opening the calibrations database after the old rows exist produces one WEAR calibration
        // from them.
        CalibrationsDatabase calibrations = new CalibrationsDatabase(Host.app());
        Calibration[] wear = calibrations.getCalibrations(CalibrationsDatabase.Device.WEAR, null);
        calibrations.close();

        assertEquals(1, wear.length);
        assertEquals("My Calibration", wear[0].title);
        assertEquals(3.0, wear[0].x, 0);
        assertEquals(5.0, wear[0].y, 0);
        assertEquals(6.0, wear[0].z, 0);
    }

    @Test
    public void theConnectionStatusNamesTheBatteryBand() {
        // Disconnected ignores the charge. Connected with a null charge shows no battery band.
        assertEquals("Not Connected", BaseConnection.ConnectionStatus.DISCONNECTED.toString(50));
        assertEquals("Connected", BaseConnection.ConnectionStatus.CONNECTED.toString(null));
        String[] bands = {"Full", "High", "Medium", "Low", "Low", "Dead", "?"};
        // Samples across the bands: 98 Full, 94 High, 91 Medium, 90 and 1 Low, 0 Dead, and -1
        // shows "?".
        int[] charges = {98, 94, 91, 90, 1, 0, -1};
        for (int i = 0; i < charges.length; i++) {
            assertEquals("Connected,    " + bands[i] + " \uD83D\uDD0B", BaseConnection.ConnectionStatus.CONNECTED.toString(charges[i]));
        }
    }
}
