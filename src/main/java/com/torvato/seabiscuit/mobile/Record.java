/*
 * Holds one verification row (database id, parsed timestamp, biting value) and formats its
 * timestamp for display with Joda-Time.
 */
package com.torvato.seabiscuit.mobile;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class Record {
    public int id;
    public DateTime timestamp;
    public int validation;

    public Record(int _id, DateTime _timestamp, int _validation) {
        id = _id;
        timestamp = _timestamp;
        validation = _validation;
    }

    /**
     * Both patterns give full month name, two-digit day, year and 12-hour time with AM/PM;
     * multiline splits date and time with a newline, otherwise they are joined with "at".
     */
    public String toString(boolean multiline) {
        if (multiline) {
            return DateTimeFormat.forPattern("MMMM dd, yyyy'\n'hh:mm:ss aa").print(this.timestamp);
        } else {
            return DateTimeFormat.forPattern("MMMM dd, yyyy 'at' hh:mm:ss aa").print(this.timestamp);
        }
    }
}
