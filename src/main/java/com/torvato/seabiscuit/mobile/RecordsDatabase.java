/*
 * Wraps an SQLite database with two tables: raw accelerometer samples (x, y, z) and verifications
 * (timestamp plus an integer biting value). Every public method opens the database, does one
 * insert, delete or query, and closes it again. Writes of verifications all end in
 * addValidation(String, int). Timestamp reads go through the private getVerifications(int, String,
 * String), which filters by biting value and converts the stored strings with
 * SharedFunctions.stringToDateTime.
 */
package com.torvato.seabiscuit.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SharedFunctions;

import org.joda.time.DateTime;

public class RecordsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "raw_data";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on devices that already have the
     * database.
     */
    private static final int DATABASE_VERSION = 27;
    private static final String RAW_RECORDS_TABLE_NAME = "raw_movement_data";
    private static final String VERIFICATIONS_TABLE_NAME = "verifications";
    private static final String ID = "id";
    private static final String T = "timestamp";
    private static final String X = "x_raw";
    private static final String Y = "y_raw";
    private static final String Z = "z_raw";
    private static final String BITING = "biting";
    private final static String CID = "sr_mobile:Records";
    private Context context;

    public RecordsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(CID, "creating records database");
        Log.d(CID, "Creating accelerometer records table");
        // The raw table is created without IF NOT EXISTS and relies on onUpgrade dropping it
        // first; the verifications table uses IF NOT EXISTS, so an upgrade keeps existing
        // verification rows.
        db.execSQL(String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s DATETIME DEFAULT CURRENT_TIMESTAMP, %s NUMERIC, %s NUMERIC, %s NUMERIC)",
                RAW_RECORDS_TABLE_NAME,
                ID,
                T,
                X,
                Y,
                Z)
        );
        Log.d(CID, "Creating verifications table");
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s DATETIME DEFAULT CURRENT_TIMESTAMP, %s INTEGER)",
                VERIFICATIONS_TABLE_NAME,
                ID,
                T,
                BITING)
        );
        Log.d(CID, "Created verifications table");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(CID, "Recreating records database");
        // Only the raw table is dropped, so verification rows and their schema survive an upgrade
        // unchanged.
        db.execSQL("DROP TABLE IF EXISTS " + RAW_RECORDS_TABLE_NAME);
        this.onCreate(db);
    }

    public void clearData() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(RAW_RECORDS_TABLE_NAME, null, null);
        db.delete(VERIFICATIONS_TABLE_NAME, null, null);
        db.close();
        // After the wipe, one row with BITING_NULL stamped with the current time is written, so
        // the verifications table holds exactly one row after clearData.
        this.addValidation(SharedConstants.BITING_NULL);
    }

    public void addValidation(int bitingInt) {
        // The stored timestamp is the string from SharedFunctions.getTimestamp, the same text that
        // the readers later parse back.
        String now = SharedFunctions.getTimestamp();
        this.addValidation(now, bitingInt);
    }

    public void addValidation(String timestamp, boolean biting) {
        // true maps to BITING_TRUE and false to BITING_FALSE before the shared insert.
        int bitingInt = (biting) ? SharedConstants.BITING_TRUE : SharedConstants.BITING_FALSE;
        this.addValidation(timestamp, bitingInt);
    }

    public void addValidation(String timestamp, int biting) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(T, timestamp);
        values.put(BITING, biting);
        db.insert(VERIFICATIONS_TABLE_NAME, null, values);
        db.close();
    }

    public void deleteValidation(int id) {
        Log.d(CID, "Deleting validation with id " + id);
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is an int concatenated into the WHERE clause, so no bind arguments are needed.
        db.delete(VERIFICATIONS_TABLE_NAME, ID + "=" + id, null);
        Log.d(CID, "deleted");
        db.close();
    }

    public void clearVerifications() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(VERIFICATIONS_TABLE_NAME, null, null);
        db.close();
    }

    public String getVerificationsCSV() {
        Log.d(CID, "Getting database for verification export");
        SQLiteDatabase db = this.getReadableDatabase();
        // Every verification row, ordered by the stored timestamp text in ascending order.
        Cursor c = db.query(VERIFICATIONS_TABLE_NAME, new String[]{T, BITING}, null, null, null, null, T + " ASC", null);
        Log.d(CID, "got verification cursor");

        // The first CSV line is the header "timestamp,biting".
        String outputString = T + "," + BITING;
        if (c.getCount() > 0 && c.moveToFirst()) {
            do {
                Log.d(CID, "Reading cursor");
                // Any nonzero biting value becomes "t" and zero becomes "f"; a row with biting 1
                // adds a newline, its timestamp, a comma and "t".
                outputString += String.format("\n%s,%s", c.getString(0), (c.getInt(1) != 0) ? "t" : "f");
            } while (c.moveToNext());
            Log.d(CID, "Finished generating verification text");
        }
        c.close();
        db.close();

        return outputString;
    }

    public DateTime[] getVerifications(int biting) {
        return this.getVerifications(biting, null);
    }

    public DateTime getOldestVerification(int biting) {
        // Limit "1" with ascending order gives the earliest timestamp; null is returned when no
        // row has this biting value.
        DateTime[] verifications = this.getVerifications(biting, "1", "ASC");
        if (verifications.length == 0) {
            return null;
        } else {
            return verifications[0];
        }
    }

    public DateTime getNewestVerification(int biting) {
        DateTime[] verifications = this.getVerifications(biting, "1", "DESC");
        if (verifications.length == 0) {
            return null;
        } else {
            return verifications[0];
        }
    }

    /**
     * A null limit returns every matching row.
     */
    private DateTime[] getVerifications(int biting, String limit) {
        return this.getVerifications(biting, limit, "ASC");
    }

    private DateTime[] getVerifications(int biting, String limit, String order) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The biting value is concatenated into the WHERE clause, so only rows with exactly that
        // integer match.
        Cursor c = db.query(
                VERIFICATIONS_TABLE_NAME,
                new String[]{T, BITING},
                " " + BITING + " =" + biting, // condition
                null, // conditionArgs
                null, // groupBy
                null, // having
                T + " " + order, // orderBy
                limit // limit
        );
        // The array is sized from the cursor count, so an empty array comes back when nothing
        // matches.
        DateTime[] utcTimestamps = new DateTime[c.getCount()];
        if (utcTimestamps.length > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                // Only column 0, the timestamp, is read; the biting column is selected but not
                // used.
                utcTimestamps[i] = SharedFunctions.stringToDateTime(c.getString(0), this.context);
                c.moveToNext();
            }
        }
        c.close();
        db.close();
        return utcTimestamps;
    }

    /**
     * Like getVerifications, but fixed to BITING_TRUE rows, newest first, and returns id and
     * biting value with each timestamp.
     */
    public Record[] getRecentVerificationRecords(String limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(
                VERIFICATIONS_TABLE_NAME,
                new String[]{ID, T, BITING},
                " " + BITING + " =" + SharedConstants.BITING_TRUE, // condition
                null, // conditionArgs
                null, // groupBy
                null, // having
                T + " " + "DESC", // orderBy
                limit // limit
        );
        Record[] records = new Record[c.getCount()];
        if (records.length > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                int id = c.getInt(0);
                String timestampString = c.getString(1);
                int validation = c.getInt(2);
                DateTime timestamp = SharedFunctions.stringToDateTime(timestampString, this.context);
                Record record = new Record(id, timestamp, validation);
                records[i] = record;
                c.moveToNext();
            }
        }
        c.close();
        db.close();
        return records;
    }

    public int getDataCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT Count(*) FROM " + RAW_RECORDS_TABLE_NAME, null);
        // A COUNT(*) query always returns exactly one row, so moveToFirst has a row to land on
        // even when the table is empty.
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        db.close();
        return count;
    }
}
