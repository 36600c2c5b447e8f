/*
 * Gathers the key names, message paths and fixed values that the app's shared code refers to by
 * name; every member is a public static final constant, so nothing here holds state.
 */
package com.torvato.seabiscuit.shared;

import org.joda.time.DateTime;

public class SharedConstants {
    public static final String X = "x";
    public static final String Y = "y";
    public static final String Z = "z";
    public static final String TIMESTAMP = "timestamp";
    /**
     * Values stored under this key are the three ints below, with BITING_NULL (2) as a third value
     * beside false (0) and true (1).
     */
    public static final String BITING = "biting"; //0 is false, 1 is true
    public static final int BITING_FALSE = 0;
    public static final int BITING_TRUE = 1;
    public static final int BITING_NULL = 2;
    public static final String VIBRATE_PATH = "/start/VibrateWear";
    public static final String ACCELEROMETER_DATA_KEY = "/com.torvato.seabiscuit.count";
    public static final String VALIDATE_KEY = "/com.torvato.seabiscuit.validate";
    public static final String START_SERVICE_PATH = "/start/WearListenerService/start";
    public static final String SYNC_DATA_PATH = "/start/update/SyncData";
    public static final String GRAPH_HIDDEN = "/start/graphhidden";
    public static final String GRAPH_VISIBLE = "/start/graphvisible";
    /**
     * Joda DateTime for year 0, January 1, 01:01 in the default time zone, which is earlier than
     * any real timestamp.
     */
    public static final DateTime LONG_TIME_AGO= new DateTime(0, 1, 1, 1, 1);
    public static final double WEAR_CALIBRATION_RADIUS = 3.5;

}
