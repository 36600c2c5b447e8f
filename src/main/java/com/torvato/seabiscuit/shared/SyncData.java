/*
 * Serializable bundle of trigger seconds, habit name, calibrations and sleep fields; the
 * constructor stores the given references directly, so the calibrations array is shared with the
 * caller rather than copied.
 */
package com.torvato.seabiscuit.shared;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class SyncData implements Serializable {
    public long triggerSeconds;
    public String habitName;
    public Calibration[] calibrations;
    public DateTime sleeping;
    public Duration sleepTime;

    public SyncData(long triggerSeconds, String habitName, Calibration[] calibrations, DateTime sleeping, Duration sleepTime) {
        this.triggerSeconds = triggerSeconds;
        this.habitName = habitName;
        this.calibrations = calibrations;
        this.sleeping = sleeping;
        this.sleepTime = sleepTime;
    }

}
