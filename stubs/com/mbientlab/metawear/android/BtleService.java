/*
 * Boards come back unconnected; unlike the SDK, a connect completes only when the bracelet's
 * player calls acceptConnection.
 */
package com.mbientlab.metawear.android;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mbientlab.metawear.MetaWearBoard;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the MetaWear SDK's Bluetooth service: it hands out one stand-in board per bracelet address. */
public class BtleService extends Service {
    public class LocalBinder extends Binder {
        public MetaWearBoard getMetaWearBoard(BluetoothDevice device) {
            if (!boards.containsKey(device.getAddress())) {
                boards.put(device.getAddress(), new MetaWearBoard(device));
            }
            return boards.get(device.getAddress());
        }
    }

    private final Map<String, MetaWearBoard> boards = new HashMap<>();
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
