package com.torvato.seabiscuit.mobile;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/// Runs the Nordic firmware update of the Slightly Robot bracelet; its notification opens FirmwareActivity.
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // DfuBaseService needs an activity for its notification; tapping it returns here.
        return FirmwareActivity.class;
    }
}
