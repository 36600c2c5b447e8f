/*
 * Tests of the shared code. The first two cover `Calibration`: whether a datum triggers it, and
 * how it splits into fixed-size byte packets with a metadata header. The last checks that
 * `SharedFunctions` reads back a fresh timestamp as the current time and gives null for text it
 * cannot parse.
 */
package com.torvato.seabiscuit.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedTest {
    @Test
    public void aCalibrationTriggersOnlyWithinItsScaledSensitivityOnEveryAxis() {
        // Worked through the asserts: with a second argument of 2, offsets of 0.9 on every axis
        // trigger, but an x offset of 1.0 or a z offset of 1.5 does not. With 1, even 0.9 fails.
        // This fits an offset that must stay below 0.5 × the second argument on each axis.
        Calibration calibration = new Calibration(1, 2, 3, 0.5);

        assertTrue(calibration.triggers(new Datum(1.9, 2.9, 3.9), 2));
        assertFalse(calibration.triggers(new Datum(2.0, 2.0, 3.0), 2));
        assertFalse(calibration.triggers(new Datum(1.0, 2.0, 4.5), 2));
        assertFalse(calibration.triggers(new Datum(1.9, 2.9, 3.9), 1));
    }

    @Test
    public void calibrationsSerialiseInTheBraceletsFormat() {
        // The count goes in the fifth and last byte, after four zero bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 3}, Calibration.metadataToBytes(3));
        Calibration calibration = new Calibration(7, 3, "AA", "a", 1.5, -2.0, 0.25, 0.75);

        // Each packet is 20 bytes. The first starts with the three byte arguments, then a zero,
        // then the first constructor value as a big-endian int at offset 4, since `ByteBuffer`
        // reads big-endian by default.
        ByteBuffer first = ByteBuffer.wrap(calibration.toBytes((byte) 1, (byte) 2, (byte) 0));
        assertEquals(20, first.capacity());
        assertEquals(1, first.get(0));
        assertEquals(2, first.get(1));
        assertEquals(0, first.get(2));
        assertEquals(0, first.get(3));
        assertEquals(7, first.getInt(4));
        // The doubles are little-endian, unlike the int, so the byte order is switched only after
        // the int has been read.
        first.order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0.75, first.getDouble(8), 0);
        ByteBuffer second = ByteBuffer.wrap(calibration.toBytes((byte) 2, (byte) 2, (byte) 1)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1.5, second.getDouble(4), 0);
        assertEquals(-2.0, second.getDouble(12), 0);
        // The third packet holds the one remaining double (0.25), and its last eight bytes are
        // zero.
        ByteBuffer third = ByteBuffer.wrap(calibration.toBytes((byte) 3, (byte) 2, (byte) 2)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0.25, third.getDouble(4), 0);
        assertEquals(0, third.getLong(12));
    }

    @Test
    public void timestampsReadBackAsTheTimeTheyWereTaken() {
        long before = System.currentTimeMillis();
        DateTime read = SharedFunctions.stringToDateTime(SharedFunctions.getTimestamp(), RuntimeEnvironment.getApplication());
        // One second of slack below the start time allows for the timestamp text keeping less
        // precision than milliseconds.
        assertTrue(read.getMillis() >= before - 1000 && read.getMillis() <= System.currentTimeMillis());
        // Text that cannot be parsed gives null instead of throwing.
        assertEquals(null, SharedFunctions.stringToDateTime("yesterday", RuntimeEnvironment.getApplication()));
    }
}
