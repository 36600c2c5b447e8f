package com.torvato.seabiscuit.shared;

import android.util.Log;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 *  data class to keep together a known point (which is a qualitatively true or false condition) and sensitivity
 */
public class Calibration implements Serializable {
    public double x;
    public double y;
    public double z;
    public double sensitivity;
    public int id;
    public int device;
    public String address;
    public String title;

    public Calibration(double x, double y, double z, double sensitivity) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.sensitivity = sensitivity;
    }

    public Calibration(int id, int device, String address, String title, double x, double y, double z, double sensitivity) {
        this.id = id;
        this.device = device;
        this.address = address;
        this.title = title;
        this.x = x;
        this.y = y;
        this.z = z;
        this.sensitivity = sensitivity;
    }

    /**
     *
     * @param datum is the datum to test
     * @param sensScale scales this.sensitivity
     * @return True if datum is closer than (this.sensitivity * sensScale) to this point on every axis.
     */

    public boolean triggers(Datum datum, double sensScale) {
        // Both bounds compare strictly, so a sensitivity or scale of zero never triggers. The test
        // is a cube around the point, not a sphere.
        double sens = this.sensitivity * sensScale;
        return Math.abs(this.x - datum.x) < sens &&
                Math.abs(this.y - datum.y) < sens &&
                Math.abs(this.z - datum.z) < sens;
    }

    @Override
    public String toString() {
        return String.format("id=%d, title=%s, (%f,%f,%f), device=%d, sens=%f", this.id, this.title, this.x, this.y, this.z, this.device, this.sensitivity);
    }

    /**
     * Five bytes: a zero marker, then the id big-endian, which is ByteBuffer's default order. For
     * example, id 1 gives 00 00 00 00 01.
     */
    public static byte[] metadataToBytes(int id) {
        ByteBuffer bytes = ByteBuffer.allocate(1 + 4);
        bytes.put((byte) 0);
        bytes.putInt(id);

        return bytes.array();
    }

    public byte[] toBytes(byte bin, byte index, byte subIndex) {
        // Always 20 bytes: 3 header bytes, a zero byte, then 16 payload bytes. subIndex 0 fills
        // the payload with id and sensitivity, 1 with x and y, and 2 with z followed by 8 zeros.
        // Any other value leaves all 16 zero.
        ByteBuffer bytes = ByteBuffer.allocate(3+1+8+8);
        bytes.put(bin);
        bytes.put(index);
        bytes.put(subIndex);
        bytes.put((byte) 0); //index byte
        switch (subIndex) {
            case 0:
                bytes.putInt(this.id); //cal id
                // The double goes out little-endian while the id above stays big-endian.
                bytes.put(flipByteEndiness(doubleToBytes(this.sensitivity))); //sensitivity, flip for some reason so it reads right
                Log.d("sr_shared:functions", "Writing sensitivty of " + this.sensitivity);
                break;
            case 1:
                bytes.put(flipByteEndiness(doubleToBytes(this.x))); //x, flip for some reason so it reads right
                bytes.put(flipByteEndiness(doubleToBytes(this.y))); //y, flip for some reason so it reads right
                break;
            case 2:
                bytes.put(flipByteEndiness(doubleToBytes(this.z))); //z, flip for some reason so it reads right
                break;
        }

        return bytes.array();
    }

    /**
     * Big-endian IEEE 754 bits, so 1.0 gives 3F F0 00 00 00 00 00 00.
     */
    public static byte[] doubleToBytes(double data) {
        byte[] bytes = new byte[8];
        long value = Double.doubleToLongBits(data);
        bytes[0] = (byte) ((value >> 56) & 0xff);
        bytes[1] = (byte) ((value >> 48) & 0xff);
        bytes[2] = (byte) ((value >> 40) & 0xff);
        bytes[3] = (byte) ((value >> 32) & 0xff);
        bytes[4] = (byte) ((value >> 24) & 0xff);
        bytes[5] = (byte) ((value >> 16) & 0xff);
        bytes[6] = (byte) ((value >> 8) & 0xff);
        bytes[7] = (byte) ((value >> 0) & 0xff);
        return bytes;
    }

    /**
     * Reverses exactly the first 8 bytes; a shorter array throws.
     */
    public static byte[] flipByteEndiness(byte[] bytes) {
        byte[] newBytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            newBytes[i] = bytes[7 - i];
        }
        return newBytes;
    }


}
