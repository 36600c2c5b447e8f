package com.mbientlab.metawear.data;

/** Stand-in for the MetaWear SDK: an accelerometer axis. */
public enum CartesianAxis {
    X, Y, Z
}
