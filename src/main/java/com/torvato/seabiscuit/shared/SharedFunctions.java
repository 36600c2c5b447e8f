/*
 * Builds timestamp strings from the current time and parses such strings back into Joda DateTimes
 * using the device locale, logging and returning null when parsing fails.
 */
package com.torvato.seabiscuit.shared;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class SharedFunctions {
    public static final String CID = "sr_shared:functions";

    public static String getTimestamp() {
        Calendar now = Calendar.getInstance();
        // Milliseconds are appended without zero padding, so 5 ms gives ".5"; SimpleDateFormat
        // still parses that as 5 ms, because parsing ignores the SSS letter count here.
        return String.format("%s.%s", DateFormat.format("yyyy-MM-dd_HH:mm:ss", now).toString(), now.getTimeInMillis() % 1000);
    }

    /**
     * getLocales() exists only from API 24, so M (23) and earlier read the older single locale
     * field instead.
     */
    static private Locale getCurrentLocale(Context context){
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? context.getResources().getConfiguration().locale :
                context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Returns null on a ParseException, so callers must check for null before using the result.
     */
    public static DateTime stringToDateTime(String timestamp, Context context) {
        try {
            return new DateTime(new SimpleDateFormat("yyyy-MM-dd_kk:mm:ss.SSS", getCurrentLocale(context)).parse(timestamp));
        } catch (ParseException e) {
            Log.d(CID, "Could not parse timestamp " + timestamp);
        }
        return null;
    }
}
