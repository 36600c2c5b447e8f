package com.mbientlab.metawear.module;

/** Stand-in for the MetaWear SDK: the vibration motor; it records each start. */
public class Haptic {
    public int motorStarts;

    public void startMotor(float dutyCycle, short pulseWidth) {
        motorStarts++;
    }
}
