/*
 * Static helpers let a test act as the phone and as the watch's sensor. `message` wraps a path and
 * payload as a `MessageEvent` from node `phone`. `serialize` turns an object into Java
 * serialization bytes, and `sync` uses it to deliver `SyncData` on the update path. `startSampler`
 * must run before `sample`, because `sample` sends its events through the accelerometer that
 * `startSampler` registers.
 */
package com.torvato.seabiscuit.wear;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.android.gms.wearable.MessageEvent;
import com.torvato.seabiscuit.shared.SyncData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Plays the watch's host: the Wear data layer hands ListenerService the phone's messages, and the accelerometer
 *  hands AccelerometerSamplerService its samples. */
public class Watch {
    public static MessageEvent message(final String path, final byte[] data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "phone"; }
        };
    }

    public static byte[] serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing the stream flushes it, so `toByteArray` holds the whole object.
        out.close();
        return bytes.toByteArray();
    }

    public static ListenerService deliver(String path, byte[] data) {
        // Each delivery builds a new listener, so anything a test checks afterwards must be static
        // state or found on the returned instance.
        ListenerService listener = Robolectric.buildService(ListenerService.class).create().get();
        listener.onMessageReceived(message(path, data));
        return listener;
    }

    public static void sync(SyncData data) throws IOException {
        deliver("/start/update/SyncData", serialize(data));
    }

    /** Creates the sampler service with an accelerometer on the watch and runs it as the system would. */
    public static AccelerometerSamplerService startSampler() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added only when none exists yet, so calling `startSampler` twice in one
        // test still leaves a single accelerometer.
        if (sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        AccelerometerSamplerService sampler = Robolectric.buildService(AccelerometerSamplerService.class).create().get();
        // `onHandleIntent` runs directly on the test thread with a null intent, which registers
        // the sampler before any sample is sent.
        sampler.onHandleIntent(null);
        return sampler;
    }

    public static void sample(float x, float y, float z) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The shadow passes the event to every registered listener straight away; the timestamp
        // comes from `System.nanoTime`, not from the Joda clock that the tests shift.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
    }
}
