package com.mbientlab.metawear;

/** Stand-in for the MetaWear SDK: the board's device information. */
public class DeviceInformation {
    public final String firmwareRevision;

    public DeviceInformation(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }
}
