/*
 * Stores accelerometer calibrations in a local SQLite table and hands them back as Calibration
 * objects. When the table is first created, it seeds one calibration per device from the threshold
 * values kept in SettingsDatabase. Rows are keyed by an auto-incremented id and are looked up
 * either by that id or by the pair of device code and address. A missing address is always stored
 * as the text "null" so that it can be matched with an ordinary equality filter. The read, update
 * and delete methods each open a database connection and close it before returning.
 */
package com.torvato.seabiscuit.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torvato.seabiscuit.shared.Calibration;

public class CalibrationsDatabase extends SQLiteOpenHelper {

    /**
     * Sensitivity given to each calibration that the migration creates.
     */
    public static final double DEFAULT_SENSITIVITY = 1;

    private final String CID = Global.PID + ":CalDatabase";

    private static final String DATABASE_NAME = "calibrations";
    private static final int DATABASE_VERSION = 2; // DO NOT CHANGE UNLESS NECESSARY

    private static final String TABLE_NAME = "calibrations";
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";
    private static final String DEVICE = "device";
    private static final String ADDRESS = "address";
    private static final String SENSITIVITY = "sensitivity";

    /**
     * The integer from getValue is what goes into the device column, so these codes must stay
     * stable once rows exist; the migration maps the three settings groups onto WEAR, BRACELET_1
     * and BRACELET_2.
     */
    public enum Device {
        WEAR (0), BRACELET_1 (1), BRACELET_2 (2), CUSTOM (3);
        private int value;
        Device(int value) {this.value = value;}
        public int getValue() { return value; }
    }


    /**
     * Kept so that the migration can open SettingsDatabase during onCreate.
     */
    private Context context;

    public CalibrationsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(CID, "Creating database");
        // The column order here does not matter to the readers, because each query names its
        // columns explicitly.
        db.execSQL(String.format(
                "CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s NUMERIC, %s NUMERIC, %s NUMERIC, %s INTEGER, %s TEXT, %s NUMERIC )",
                TABLE_NAME, ID, TITLE, X, Y, Z, DEVICE, ADDRESS, SENSITIVITY
        ));

        // The seeding runs inside onCreate, so it happens only once, when the calibrations table
        // does not exist yet, and it writes through the database handle that is being created.
        migrateDataFromSettingsDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(CID, "Upgrading database");
        // Version 1 rows get the text 'null' as their address, which matches what addCalibration
        // writes for a null address, so getCalibrations(device, null) also finds the older rows.
        if (oldVersion == 1 && newVersion >= 2) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ADDRESS + " STRING DEFAULT 'null'");
        }
    }

    /**
     * The caller passes in and owns the database handle, and this method does not close it; that
     * lets the migration insert through the handle it gets in onCreate.
     */
    public void addCalibration(SQLiteDatabase db, Device d, String address, String title, double x, double y, double z, double sensitivity) {
        Log.d(CID, "adding calibration with address " + address);
        ContentValues contentValues = new ContentValues();
        contentValues.put(TITLE, title);
        // A null address is replaced with the text "null" so that the equality filter in
        // getCalibrations can match it, since "= ?" never matches SQL NULL.
        contentValues.put(ADDRESS, address == null ? "null" : address);
        contentValues.put(X, x);
        contentValues.put(Y, y);
        contentValues.put(Z, z);
        contentValues.put(DEVICE, d.getValue());
        contentValues.put(SENSITIVITY, sensitivity);

        Log.d(CID, "Getting writable database");
        Log.d(CID, "inserting");
        db.insert(TABLE_NAME, null, contentValues);
        Log.d(CID, "closing");
    }

    public void deleteCalibration(int id) {
        SQLiteDatabase db = getWritableDatabase();
        // When no row has this id, nothing is deleted and no error is raised.
        db.delete(TABLE_NAME, String.format(" %s =?", ID), new String[] {"" + id});
        db.close();
    }

    public void updateCalibration(Calibration cal) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ID, cal.id);
        contentValues.put(DEVICE, cal.device);
        contentValues.put(ADDRESS, cal.address);
        contentValues.put(TITLE, cal.title);
        contentValues.put(X, cal.x);
        contentValues.put(Y, cal.y);
        contentValues.put(Z, cal.z);
        contentValues.put(SENSITIVITY, cal.sensitivity);

        SQLiteDatabase db = getWritableDatabase();
        // The id column is included, so SQLite REPLACE removes any row that already has this
        // primary key and inserts the new values. If the id does not exist, a new row is inserted.
        // The result is the row id, or -1 on failure.
        long result = db.replace(TABLE_NAME, null, contentValues);
        db.close();

        Log.d(CID, "Updated calibration " + result);
    }

    public Calibration getCalibration(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{ID, DEVICE, ADDRESS, TITLE, X, Y, Z, SENSITIVITY},
                String.format(" %s =?", ID),
                new String[] { "" + id },
                null, null, null, null);
        // The code assumes a row with this id exists and does not check the return value of
        // moveToFirst before reading.
        cursor.moveToFirst();
        // The cursor indexes follow the projection order id, device, address, title, x, y, z,
        // sensitivity, which must match the parameter order of the Calibration constructor.
        Calibration cal = new Calibration(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getDouble(4),
                cursor.getDouble(5),
                cursor.getDouble(6),
                cursor.getDouble(7));
        cursor.close();
        db.close();

        return cal;
    }

    public Calibration[] getCalibrations(Device device, String address) {
        Log.d(CID, "returning calibrations with address param " + address);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{ID, DEVICE, ADDRESS, TITLE, X, Y, Z, SENSITIVITY},
                String.format(" %s =? AND %s =?", DEVICE, ADDRESS),
                new String[] { device.getValue() + "", address == null ? "null" : address },
                null, null, null, null);
        // The array is sized from the row count up front, so an empty match returns a zero-length
        // array and not null.
        Calibration cals[] = new Calibration[cursor.getCount()];
        // The index starts at -1 and is increased before each use, so the first row lands in slot
        // 0.
        int index = -1;
        while (cursor.moveToNext()) {
            index++;
            cals[index] = new Calibration(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getDouble(4),
                    cursor.getDouble(5),
                    cursor.getDouble(6),
                    cursor.getDouble(7));
        }
        cursor.close();
        db.close();

        return cals;
    }



    /* Migration stuff */
    private void migrateDataFromSettingsDatabase(SQLiteDatabase db) {
        // Reads the six min/max threshold settings for each device, turns them into one
        // calibration per device, and inserts it into the new table.
        Log.d(CID, "migrating from settings database");
        Log.d(CID, "Mark constants");
        // Holds the setting keys for one device's x, y and z thresholds together with the device
        // they belong to.
        class Constants {
            String xMin, yMin, zMin, xMax, yMax, zMax;
            Device device;
            public Constants (String pXMin, String pXMax, String pYMin, String pYMax, String pZMin, String pZMax, Device dev) {
                xMin = pXMin;
                yMin = pYMin;
                zMin = pZMin;
                xMax = pXMax;
                yMax = pYMax;
                zMax = pZMax;
                device = dev;
            }
        };
        Constants c[] = {
                new Constants(
                        "x_min_threshold", "x_max_threshold",
                        "y_min_threshold", "y_max_threshold",
                        "z_min_threshold", "z_max_threshold",
                        Device.WEAR
                ),
                new Constants(
                        "x_min_threshold_band_0", "x_max_threshold_band_0",
                        "y_min_threshold_band_0", "y_max_threshold_band_0",
                        "z_min_threshold_band_0", "z_max_threshold_band_0",
                        Device.BRACELET_1
                ),
                new Constants(
                        "x_min_threshold_band_1", "x_max_threshold_band_1",
                        "y_min_threshold_band_1", "y_max_threshold_band_1",
                        "z_min_threshold_band_1", "z_max_threshold_band_1",
                        Device.BRACELET_2
                )
        };
        for (Constants o : c) {
            Log.d(CID, "Hit constant for each loop");
            // A new SettingsDatabase is opened on every pass and closed on both the success path
            // and the failure path.
            SettingsDatabase db2 = new SettingsDatabase(context);
            try {
                Log.d(CID, "Mark 1 " + o.xMin);
                double xMin = db2.getNumericSettingValue(o.xMin);
                Log.d(CID, "Mark 2 " + o.xMax);
                double xMax = db2.getNumericSettingValue(o.xMax);
                Log.d(CID, "Mark 3 " + o.yMin);
                double yMin = db2.getNumericSettingValue(o.yMin);
                Log.d(CID, "Mark 4 " + o.yMax);
                double yMax = db2.getNumericSettingValue(o.yMax);
                Log.d(CID, "Mark 5 " + o.zMin);
                double zMin = db2.getNumericSettingValue(o.zMin);
                Log.d(CID, "Mark 6 " + o.zMax);
                double zMax = db2.getNumericSettingValue(o.zMax);
                db2.close();
                Log.d(CID, "Mark done");

                double x,y,z;
                // Each axis value is the width of that axis's threshold range; for example, xMin 2
                // and xMax 10 give x = 8.
                x = xMax - xMin;
                y = yMax - yMin;
                z = zMax - zMin;
                Log.d(CID, String.format("Adding calibration %d %f %f %f",
                        o.device.getValue(), x, y, z));
                Log.d(CID, "Printing details finished.");
                // The migrated row gets no address, so it is stored under "null" for its device.
                addCalibration(db, o.device, null, "My Calibration", x, y, z, DEFAULT_SENSITIVITY);
                Log.d(CID, "Added calibration");
            } catch (RuntimeException e) {
                // A RuntimeException from reading the settings or from inserting skips only this
                // device's calibration, and the loop goes on with the next entry.
                db2.close();
                Log.d(CID, "Runtime exception in constants checker: " + e.getMessage());
            }
        }
        Log.d(CID, "Done with migration");
    }
}
