/*
 * Stores app settings in SQLite, with one name/value table per type: text, numeric and integer.
 * onCreate builds the three tables and seeds each with the defaults from the Setting arrays, and
 * onUpgrade moves older schemas forward block by block. Reads and writes go through
 * getSettingValue and setSettingValue, which take a table name and a type string; the typed
 * get/set wrappers supply both and cast the result. Each call opens and closes its own database.
 * setSettingValue only updates, so a setting can be written only if its row was seeded earlier.
 */
package com.torvato.seabiscuit.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SettingsDatabase extends SQLiteOpenHelper {
    /**
     * Pairs a setting name with the default value seeded into its table.
     */
    public class Setting<V> {
        public final String name;
        public final V defaultValue;
        private Class<V> type;

        public Setting(String _name, V _defaultValue) {
            name = _name;
            defaultValue = _defaultValue;
            this.type = type;
        }
    }

    private final String CID = "sr_mobile:Settings";

    private static final int DATABASE_VERSION = 13; // increase by 1 when database schema changes
    private static final String DATABASE_NAME = "settings";
    private static final String SETTING_NAME = "setting_name";
    private static final String SETTING_VALUE = "setting_value";
    private static final String TEXT_SETTINGS_DATA_TYPE = "TEXT";
    private static final String NUMERIC_SETTINGS_DATA_TYPE = "NUMERIC";
    private static final String INTEGER_SETTINGS_DATA_TYPE = "INTEGER";
    public static final String TEXT_SETTINGS_TABLE_NAME = "text_settings";
    public static final String NUMERIC_SETTINGS_TABLE_NAME = "numeric_settings";
    public static final String INTEGER_SETTINGS_TABLE_NAME = "integer_settings";
    /**
     * Seeded into the text table by onCreate and by the version 10 rebuild; a new entry here
     * reaches upgraded installs only if onUpgrade inserts it too.
     */
    private Setting<String>[] TEXT_SETTINGS = new Setting[]{
            new Setting<>(EXPORT_EMAIL, "placeholder@mail.example"),
            new Setting<>(BAND_ADDRESS_1, ""),
            new Setting<>(BAND_ADDRESS_2, ""),
            new Setting<>(HABIT_NAME, HABIT_NAME_DEFAULT)
    };

    /**
     * Integer defaults seeded by onCreate; upgraded installs get rows only from the matching
     * onUpgrade blocks.
     */
    Setting<Integer>[] INTEGER_SETTINGS = new Setting[]{
            new Setting<>(LEGACY_MODE, LEGACY_MODE_DEFAULT),
            new Setting<>(TRIGGER_TIME_MILLISECONDS, TRIGGER_TIME_MILLISECONDS_DEFAULT),
            new Setting<>(SLEEP_TIME_MILLISECONDS, SLEEP_TIME_MILLISECONDS_DEFAULT),
            new Setting<>(WEAR_BEEP_LENGTH_MILLISECONDS, WEAR_BEEP_LENGTH_MILLISECONDS_DEFAULT),
            new Setting<>(WEAR_VIBRATE_LENGTH_MILLISECONDS, WEAR_VIBRATE_LENGTH_MILLISECONDS_DEFAULT),
            new Setting<>(BRACELET_VIBRATE_INTENSITY, BRACELET_VIBRATE_INTENSITY_DEFAULT),
            new Setting<>(DISABLE_SHAKE_SLEEP, DISABLE_SHAKE_SLEEP_DEFAULT)
    };
    /**
     * Empty, so the numeric table is created with no rows and a numeric lookup finds no row for
     * any name.
     */
    Setting<Double>[] NUMERIC_SETTINGS = new Setting[]{};
    public static final String EXPORT_EMAIL = "export_email_address";
    public static final String BAND_ADDRESS_1 = "band_address_0";
    public static final String BAND_ADDRESS_2 = "band_address_1";
    public static final String HABIT_NAME = "habit_name";
    public static final String HABIT_NAME_DEFAULT = "bit my nails";
    public static final String LEGACY_MODE = "legacy_mode";
    public static final int LEGACY_MODE_DEFAULT = 0;
    public static final String TRIGGER_TIME_MILLISECONDS = "trigger_time_milliseconds";
    public static final int TRIGGER_TIME_MILLISECONDS_DEFAULT = 1000;
    public static final String SLEEP_TIME_MILLISECONDS = "sleep_time_milliseconds";
    public static final int SLEEP_TIME_MILLISECONDS_DEFAULT = 180000;
    public static final String WEAR_BEEP_LENGTH_MILLISECONDS = "beep_length";
    public static final int WEAR_BEEP_LENGTH_MILLISECONDS_DEFAULT = 0;
    public static final String WEAR_VIBRATE_LENGTH_MILLISECONDS = "vibrate_length";
    public static final int WEAR_VIBRATE_LENGTH_MILLISECONDS_DEFAULT = 100;
    public static final String BRACELET_VIBRATE_INTENSITY = "wear_vibrate_length";
    public static final int BRACELET_VIBRATE_INTENSITY_DEFAULT = 100;
    public static final String DISABLE_SHAKE_SLEEP = "disable_shake_sleep";
    public static final int DISABLE_SHAKE_SLEEP_DEFAULT = 1;

    public SettingsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates a table with id, name and a value column of the given SQL type, then inserts one row
     * per setting; the type string picks the cast for the default, and an unknown type is logged
     * while the row is still inserted with only its name.
     */
    private void createSettingsTable(SQLiteDatabase db, String tableName, String datatype, Setting[] settings) {
        db.execSQL(String.format("CREATE TABLE %s ( id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s %s )",
                tableName,
                SETTING_NAME,
                SETTING_VALUE,
                datatype)
        );
        for (Setting setting : settings) {
            ContentValues defaultCV = new ContentValues();
            defaultCV.put(SETTING_NAME, setting.name);
            if (datatype.equals(TEXT_SETTINGS_DATA_TYPE)) {
                // The cast must match the array's element type or it throws ClassCastException.
                defaultCV.put(SETTING_VALUE, (String) setting.defaultValue);
            } else if (datatype.equals(NUMERIC_SETTINGS_DATA_TYPE)) {
                defaultCV.put(SETTING_VALUE, (Double) setting.defaultValue);
            } else if (datatype.equals(INTEGER_SETTINGS_DATA_TYPE)) {
                defaultCV.put(SETTING_VALUE, (Integer) setting.defaultValue);
            } else {
                Log.d(CID, String.format("Could not create table of type %s", datatype));
            }
            db.insert(tableName, null, defaultCV);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(CID, "creating settings database");
        this.createSettingsTable(db, TEXT_SETTINGS_TABLE_NAME, TEXT_SETTINGS_DATA_TYPE, TEXT_SETTINGS);
        this.createSettingsTable(db, NUMERIC_SETTINGS_TABLE_NAME, NUMERIC_SETTINGS_DATA_TYPE, NUMERIC_SETTINGS);
        this.createSettingsTable(db, INTEGER_SETTINGS_TABLE_NAME, INTEGER_SETTINGS_DATA_TYPE, INTEGER_SETTINGS);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(CID, "Upgrading database");
        Log.d(CID, String.format("Upgrading database from %d to %d", oldVersion, newVersion));

        if (oldVersion < 9) { // versions before 9: rebuild all settings tables
            Log.d(CID, "Upgrading database from ancient past");
            db.execSQL("DROP TABLE IF EXISTS " + TEXT_SETTINGS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + INTEGER_SETTINGS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NUMERIC_SETTINGS_TABLE_NAME);
            this.onCreate(db);
            return; // onCreate wrote every setting of this version
        }

        // Only an install at exactly version 9 gets this rebuild, which replaces any stored text
        // values with the defaults.
        if (oldVersion == 9 && newVersion >= 10) { // upgrade to version 10: rebuild the text settings table
            Log.d(CID, "Upgrading database to version 10");
            db.execSQL("DROP TABLE IF EXISTS " + TEXT_SETTINGS_TABLE_NAME);
            this.createSettingsTable(db, TEXT_SETTINGS_TABLE_NAME, TEXT_SETTINGS_DATA_TYPE, TEXT_SETTINGS);
        }

        if (oldVersion <= 10 && newVersion >= 11) { // upgrade to version 11: add the disable_shake_sleep setting
            Log.d(CID, "Upgrading database to version 11");
            ContentValues defaultCV = new ContentValues();
            defaultCV.put(SETTING_NAME, DISABLE_SHAKE_SLEEP);
            defaultCV.put(SETTING_VALUE, DISABLE_SHAKE_SLEEP_DEFAULT);
            db.insert(INTEGER_SETTINGS_TABLE_NAME, null, defaultCV);
        }

        // Upgrade to version 12: adds the bracelet vibrate intensity row with its default.
        if (oldVersion <= 11 && newVersion >= 12) {
            Log.d(CID, "upgrading database to version 12");
            ContentValues defaultCV = new ContentValues();
            defaultCV.put(SETTING_NAME, BRACELET_VIBRATE_INTENSITY);
            defaultCV.put(SETTING_VALUE, BRACELET_VIBRATE_INTENSITY_DEFAULT);
            db.insert(INTEGER_SETTINGS_TABLE_NAME, null, defaultCV);
        }

        // Upgraded installs get legacy mode set to 1, while fresh installs get
        // LEGACY_MODE_DEFAULT, which is 0, from onCreate. Going from 10 to 13 runs the 11, 12 and
        // 13 blocks in order and inserts three rows.
        if (oldVersion <= 12 && newVersion >= 13) {
            Log.d(CID, "upgrading database to version 13");
            ContentValues defaultCV = new ContentValues();
            defaultCV.put(SETTING_NAME, LEGACY_MODE);
            defaultCV.put(SETTING_VALUE, 1);
            db.insert(INTEGER_SETTINGS_TABLE_NAME, null, defaultCV);
            Log.d(CID, "finished upgrading database to version 13");
        }
    }

    public Object getSettingValue(String settingName, String table, String dataType) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The name is passed as a bound argument, and the limit of 1 returns the first matching
        // row.
        Cursor c = db.query(
                table,
                new String[]{SETTING_VALUE},
                String.format(" %s =?", SETTING_NAME), // condition
                new String[]{settingName}, // condition args
                null, // groupBy
                null, // having
                null, // orderBy
                "1" // limit
        );
        // If no row matches, moveToFirst returns false and reading column 0 below throws.
        c.moveToFirst();
        Object value = null;
        // The type string picks the cursor getter; an unknown type logs and returns null.
        if (dataType.equals(NUMERIC_SETTINGS_DATA_TYPE)) {
            value = c.getDouble(0);
        } else if (dataType.equals(TEXT_SETTINGS_DATA_TYPE)) {
            value = c.getString(0);
        } else if (dataType.equals(INTEGER_SETTINGS_DATA_TYPE)) {
            value = c.getInt(0);
        } else {
            Log.d(CID, String.format("Critical error with dataType %s", dataType));
        }
        c.close();
        db.close();
        return value;
    }

    public void setSettingValue(String settingName, Object value, String table, String dataType) {
        Log.d(CID, String.format("Setting setting %s to \"%s\"", settingName, value));
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (dataType.equals(NUMERIC_SETTINGS_DATA_TYPE)) {
            values.put(SETTING_VALUE, (Double) value);
        } else if (dataType.equals(TEXT_SETTINGS_DATA_TYPE)) {
            values.put(SETTING_VALUE, (String) value);
        } else if (dataType.equals(INTEGER_SETTINGS_DATA_TYPE)) {
            values.put(SETTING_VALUE, (Integer) value);
        } else {
            Log.d(CID, String.format("Critical error with dataType %s", dataType));
        }
        // Update only: a name with no existing row changes nothing.
        db.update(
                table,
                values,
                String.format("%s = ?", SETTING_NAME),
                new String[]{settingName}
        );
        db.close();
    }

    public double getNumericSettingValue(String settingName) {
        // The Object from getSettingValue is unboxed here, with the table and type fixed to the
        // numeric ones.
        return (Double) this.getSettingValue(settingName, NUMERIC_SETTINGS_TABLE_NAME, NUMERIC_SETTINGS_DATA_TYPE);
    }

    public void setNumericSettingValue(String settingName, double value) {
        this.setSettingValue(settingName, value, NUMERIC_SETTINGS_TABLE_NAME, NUMERIC_SETTINGS_DATA_TYPE);
    }

    public String getTextSettingValue(String settingName) {
        return (String) this.getSettingValue(settingName, TEXT_SETTINGS_TABLE_NAME, TEXT_SETTINGS_DATA_TYPE);
    }

    public void setTextSettingValue(String settingName, String value) {
        this.setSettingValue(settingName, value, TEXT_SETTINGS_TABLE_NAME, TEXT_SETTINGS_DATA_TYPE);
    }

    public int getIntegerSettingValue(String settingName) {
        return (Integer) this.getSettingValue(settingName, INTEGER_SETTINGS_TABLE_NAME, INTEGER_SETTINGS_DATA_TYPE);
    }

    public void setIntegerSettingValue(String settingName, int value) {
        this.setSettingValue(settingName, value, INTEGER_SETTINGS_TABLE_NAME, INTEGER_SETTINGS_DATA_TYPE);
    }


}
