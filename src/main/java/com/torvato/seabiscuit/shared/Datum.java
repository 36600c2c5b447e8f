package com.torvato.seabiscuit.shared;

import java.io.Serializable;

/**
 *  data class for one accelerometer sample and the time it was taken (SharedFunctions.getTimestamp format)
 */
public class Datum implements Serializable {
    public String timestamp;
    public double x;
    public double y;
    public double z;

    public Datum(String timestamp, double x, double y, double z) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Datum(double x, double y, double z) {
        this(null, x, y, z);
    }
}
