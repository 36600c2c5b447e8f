/*
 * Settings screen that hands two views and their integer setting keys to addIntegerListener, and
 * can flip the legacy-mode flag and relaunch the app. Each SettingsDatabase handle is opened, used
 * and closed within a single call.
 */
package com.torvato.seabiscuit.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AdvancedSettingsActivity extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);
        SettingsDatabase settingsDatabase = new SettingsDatabase(this);
        addIntegerListener(settingsDatabase, R.id.wear_vibrate_length, SettingsDatabase.BRACELET_VIBRATE_INTENSITY);
        addIntegerListener(settingsDatabase, R.id.disable_shake_sleep, SettingsDatabase.DISABLE_SHAKE_SLEEP);
        settingsDatabase.close();
    }

    public void toggleLegacyMode(View view) {
        toggleLegacyModeAndRestartApp(this, getApplicationContext());
    }

    public static void toggleLegacyModeAndRestartApp(Activity activity, Context context) {
        SettingsDatabase settingsDatabase = new SettingsDatabase(context);
        // Legacy mode counts as on only when the stored value is exactly 1, so any other value is
        // read as off and gets replaced by 1.
        boolean legacyMode = settingsDatabase.getIntegerSettingValue(SettingsDatabase.LEGACY_MODE) == 1;
        settingsDatabase.setIntegerSettingValue(SettingsDatabase.LEGACY_MODE, legacyMode ? 0 : 1);
        settingsDatabase.close();

        Intent restart = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops the current task's activities, so MainActivity starts in
        // a fresh task and the caller is then finished.
        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(restart);
        activity.finish();
    }
}
