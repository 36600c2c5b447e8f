package com.mbientlab.metawear;

import android.bluetooth.BluetoothDevice;

import com.mbientlab.metawear.data.Acceleration;
import com.mbientlab.metawear.module.AccelerometerMma8452q;
import com.mbientlab.metawear.module.Debug;
import com.mbientlab.metawear.module.Haptic;
import com.mbientlab.metawear.module.Settings;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Stand-in for the MetaWear SDK's board (the legacy bracelet), which no package registry serves.
 * Connect and disconnect complete through bolts Tasks: a connect waits until whoever plays the bracelet
 * (a test, the start example) accepts it. The player hands the board its acceleration samples, shakes,
 * battery charge and firmware revision; the board passes them on to the routes of started producers
 * and records motor and bootloader calls in its modules. It makes up no values of its own.
 */
public class MetaWearBoard {
    public interface UnexpectedDisconnectHandler {
        void disconnected(int status);
    }

    public final BluetoothDevice device;
    public final AccelerometerMma8452q accelerometer = new AccelerometerMma8452q();
    public final Settings settings = new Settings();
    public final Haptic haptic = new Haptic();
    public final Debug debug = new Debug();
    public String firmwareRevision;
    public boolean connected;
    public UnexpectedDisconnectHandler unexpectedDisconnectHandler;
    private TaskCompletionSource<Void> pendingConnect;

    public MetaWearBoard(BluetoothDevice device) {
        this.device = device;
    }

    public Task<Void> connectAsync() {
        pendingConnect = new TaskCompletionSource<>();
        return pendingConnect.getTask();
    }

    public Task<Void> disconnectAsync() {
        connected = false;
        return Task.forResult(null);
    }

    public void onUnexpectedDisconnect(UnexpectedDisconnectHandler handler) {
        unexpectedDisconnectHandler = handler;
    }

    public String getModel() {
        return device.getName();
    }

    /** Removes every route the app has added. */
    public void tearDown() {
        accelerometer.acceleration().tearDown();
        accelerometer.shake().tearDown();
        settings.battery().tearDown();
    }

    public <T> T getModule(Class<T> moduleClass) {
        for (Object module : new Object[] {accelerometer, settings, haptic, debug}) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public Task<DeviceInformation> readDeviceInformationAsync() {
        return Task.forResult(firmwareRevision == null ? null : new DeviceInformation(firmwareRevision));
    }

    /* The bracelet's side */

    public void acceptConnection() {
        connected = true;
        pendingConnect.setResult(null);
    }

    public void receiveAcceleration(float x, float y, float z) {
        if (accelerometer.started) {
            accelerometer.acceleration().deliver(new Acceleration(x, y, z));
        }
    }

    public void receiveShake() {
        if (accelerometer.started) {
            accelerometer.shake().deliver(Boolean.TRUE);
        }
    }

    public void receiveBatteryCharge(int charge) {
        settings.battery().charge = charge;
    }
}
