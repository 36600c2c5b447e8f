package com.torvato.seabiscuit.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.mbientlab.metawear.android.BtleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Plays the Android host for the phone app, as the launcher and the system would: it creates MainService
 *  (and the MetaWear stand-in's BtleService), hands their binders to bindService and launches activities. */
public class Host {
    public static final Application app = RuntimeEnvironment.getApplication();
    public static ServiceController<BtleService> btleService;
    public static ServiceController<MainService> mainService;

    public static MainService startPhone() {
        btleService = Robolectric.buildService(BtleService.class).create();
        bind(BtleService.class, btleService.get().onBind(null));
        mainService = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        bind(MainService.class, mainService.get().onBind(null));
        return mainService.get();
    }

    public static void bind(Class<? extends Service> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    public static <T extends android.app.Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
