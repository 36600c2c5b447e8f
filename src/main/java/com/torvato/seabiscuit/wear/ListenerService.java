/*
 * Receives phone messages on the watch and routes them by path: graph shown or hidden, sync data
 * for triggering, and vibration requests. It starts AccelerometerSamplerService if that has not
 * been created, and writes the service's static fields directly so the next accepted reading uses
 * the new settings. Sync payloads are Java-serialized and read through a stream that resolves only
 * allowlisted classes. While the battery is charging or full, vibrate and unknown messages are
 * dropped, but graph and sync messages are still handled.
 */
package com.torvato.seabiscuit.wear;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SyncData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.joda.time.Duration;

public class ListenerService extends WearableListenerService {

    private static final String CID = "sr_wear:Listener";
    public static final String TIMESTAMP = "com.torvato.wear_seabiscuit.TIMESTAMP";
    public static final String HABIT_NAME_FLAG = "habitName";

    /**
     * Takes JVM binary names and strips any array brackets. A one-letter remainder is a primitive
     * array such as "[I", and "[Ljava.lang.String;" unwraps to "java.lang.String". The class must
     * then be under the app's packages or Joda time, or directly in java.lang or java.util.
     * Subpackages such as java.util.concurrent fail because the package is compared for equality,
     * not as a prefix.
     */
    private static boolean isAllowedClass(String name) {
        String n = name;
        boolean isArray = false;
        while (n.startsWith("[")) {
            n = n.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (n.length() == 1) {
                return true;
            }
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            }
        }
        int lastDot = n.lastIndexOf('.');
        // A name with no dot gets an empty package, which fails both package checks.
        String pkg = lastDot < 0 ? "" : n.substring(0, lastDot);
        return n.startsWith("com.torvato.seabiscuit.")
                || n.startsWith("org.joda.time.")
                || pkg.equals("java.lang")
                || pkg.equals("java.util");
    }

    /**
     * Returns null whenever the payload cannot be read. A rejected class raises
     * InvalidClassException, an IOException, so it also ends in null.
     */
    private Serializable readSerializable(MessageEvent messageEvent) {
        byte[] d = messageEvent.getData();
        Log.d(CID, "Got data with length " + d.length);
        Serializable read = null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(d)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // This runs for every class descriptor in the stream, including those of
                    // nested fields, before the class is loaded.
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in message");
                    }
                    return super.resolveClass(desc);
                }
            };
            read = (Serializable)in.readObject();
            Log.d(CID, "receiving serializable");
        } catch (ClassNotFoundException cnf) {
            Log.d(CID, "Could not read SLEEP_TIME object [cnf] " + cnf.getMessage());
        } catch (IOException io) {
            Log.d(CID, "Could not read SLEEP_TIME object [io] " + io.getMessage());
        }
        return read;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        Log.d(CID, "message received");

        // Starts the sampler on the first message so that synced settings reach a running service.
        if (!AccelerometerSamplerService.serviceStarted) {
            Log.d(CID, "starting AccelerometerSamplerService");
            startService(new Intent(this, AccelerometerSamplerService.class));
        }

        final String path = messageEvent.getPath();

        /*
         * Phone is showing the graph
         */
        if( path.equals(SharedConstants.GRAPH_VISIBLE) ) {

            Log.d(CID, "graph visible message received");
            AccelerometerSamplerService.graphVisible = true;
        }

        /*
         * Phone is no longer showing the graph
         */
        else if( path.equals(SharedConstants.GRAPH_HIDDEN) ) {
            Log.d(CID, "graph hidden message received");
            AccelerometerSamplerService.graphVisible = false;
        }

        /*
         * Phone has sent data for triggering on watch.
         */
        else if ( path.equals(SharedConstants.SYNC_DATA_PATH) ) {
            Log.d(CID, "Received SYNC_DATA message");
            SyncData data = (SyncData)readSerializable(messageEvent);
            // When the payload could not be read, the previous settings stay in place.
            if (data != null) {
                AccelerometerSamplerService.calibrations = data.calibrations;
                // Converts seconds to milliseconds, so 3 becomes a 3000 ms Duration; the 1000L
                // keeps the product in long.
                AccelerometerSamplerService.triggerTime = new Duration(data.triggerSeconds * 1000L);
                AccelerometerSamplerService.habitName = data.habitName;
                AccelerometerSamplerService.sleeping = data.sleeping;
                AccelerometerSamplerService.sleepTime = data.sleepTime;
                Log.d(CID, "Got calibrations");
            }
        }

        else if(isCharging()){
            Log.d(CID, "Battery charging. Verification request ignored.");
        }

        /*
         * Phone asked the watch to vibrate
         */
        else if ( path.equals(SharedConstants.VIBRATE_PATH) ) {
            Log.d(CID, "Vibrating");
            Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            vibrate(v);
        }
        else {
            Log.d(CID, "Error. Could not identify message path");
        }
        stopSelf();
    }

    /**
     * Gives a 200 ms one-shot at default amplitude on API 26 and above, and falls back to the
     * older duration call below that.
     */
    public static void vibrate(Vibrator v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot( 200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            oldVibrate(v, 200);
        }
    }

    private static void oldVibrate(Vibrator v, int duration) {
        v.vibrate(duration);
    }

    private boolean isCharging(){
        // A null receiver returns the sticky battery intent without registering anything. A
        // missing status extra gives -1, which counts as not charging.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // A full battery counts as charging, since the status alone does not show whether it is
        // still plugged in.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        return isCharging;
    }
}
