package com.mbientlab.metawear.data;

/** Stand-in for the MetaWear SDK: one acceleration sample in g. */
public class Acceleration {
    private final float x, y, z;

    public Acceleration(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }
}
