package com.torvato.seabiscuit.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.mbientlab.metawear.android.BtleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Plays the Android host for the phone app, as the launcher and the system would: it creates MainService
 *  (and the MetaWear stand-in's BtleService), hands their binders to bindService and launches activities. */
public class Host {
    public static ServiceController<BtleService> btleService;
    public static ServiceController<MainService> mainService;
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Starts the phone app on a phone with Bluetooth on. */
    public static MainService startPhone() {
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: only a lost service disconnects
        // Bound before MainService is created, so a bind it makes on creation is answered.
        btleService = Robolectric.buildService(BtleService.class).create();
        bind(BtleService.class, btleService.get().onBind(null));
        // Started as well as bound, as a launcher start would.
        mainService = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        bind(MainService.class, mainService.get().onBind(null));
        return mainService.get();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void bind(Class<? extends Service> service, IBinder binder) {
        Application app = app();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    public static <T extends android.app.Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        // Setup runs create, start and resume. Idling then runs what they posted.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    /** Closes what the test opened, so that no timer of the app outlives its test. */
    public static void tearDown() {
        // Newest first, as a back stack closes.
        Collections.reverse(launched);
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
        idle();
        // Sleep state is static and would otherwise carry into the next test.
        if (BaseConnection.isSleeping()) {
            BaseConnection.awaken();
        }
        mainService.destroy();
        // Static, so it is reset for the next test.
        MainActivity.legacyMode = false;
    }

    /** The last start of {@code service} that {@code context} asked for. */
    public static Intent started(android.content.ContextWrapper context, Class<? extends Service> service) {
        Intent found = null;
        // Each call consumes the start queue, so a later call sees only newer starts.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** A timestamp as SharedFunctions.getTimestamp writes it. */
    public static String stamp(DateTime time) {
        // Joda pattern with an underscore between date and time and milliseconds kept.
        return DateTimeFormat.forPattern("yyyy-MM-dd_HH:mm:ss.SSS").print(time);
    }

    public static void addEvent(DateTime time, int type) {
        RecordsDatabase records = new RecordsDatabase(app());
        records.addValidation(stamp(time), type);
        records.close();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
