/*
 * Presents the user-editable settings screen. Three text fields are bound to stored settings
 * values through listener helpers from the parent class. Buttons restore the defaults, wipe the
 * recorded data after a confirmation dialog, open the advanced settings screen or show help
 * dialogs. Each action opens its own SettingsDatabase or RecordsDatabase, uses it and closes it
 * before returning.
 */
package com.torvato.seabiscuit.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class UserSettingsActivity extends BaseSettingsActivity {
    private final String CID = "sr_mobile:UserSettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        // Each helper pairs one field with one settings key: the trigger time goes through the
        // seconds helper, the sleep time through the minutes helper and the habit name through the
        // string helper. The database is closed once all three are attached.
        SettingsDatabase settingsDatabase = new SettingsDatabase(this);
        addSecondListener(settingsDatabase, R.id.trigger_time_milliseconds, SettingsDatabase.TRIGGER_TIME_MILLISECONDS);
        addMinuteListener(settingsDatabase, R.id.sleep_time_milliseconds, SettingsDatabase.SLEEP_TIME_MILLISECONDS);
        addStringListener(settingsDatabase, R.id.habit_name, SettingsDatabase.HABIT_NAME);
        settingsDatabase.close();
    }

    /**
     * Stores the three default values and closes the database first, then overwrites the on-screen
     * fields as text. The two time fields receive the literal strings "1" and "3", not the
     * millisecond constants.
     */
    public void restoreDefaults(View view) {
        SettingsDatabase settingsDatabase = new SettingsDatabase(this);
        settingsDatabase.setIntegerSettingValue(SettingsDatabase.TRIGGER_TIME_MILLISECONDS, SettingsDatabase.TRIGGER_TIME_MILLISECONDS_DEFAULT);
        settingsDatabase.setIntegerSettingValue(SettingsDatabase.SLEEP_TIME_MILLISECONDS, SettingsDatabase.SLEEP_TIME_MILLISECONDS_DEFAULT);
        settingsDatabase.setTextSettingValue(SettingsDatabase.HABIT_NAME, SettingsDatabase.HABIT_NAME_DEFAULT);
        settingsDatabase.close();
        ((EditText)findViewById(R.id.trigger_time_milliseconds)).setText("1");
        ((EditText)findViewById(R.id.sleep_time_milliseconds)).setText("3");
        ((EditText)findViewById(R.id.habit_name)).setText(SettingsDatabase.HABIT_NAME_DEFAULT);
    }

    /**
     * Handles both buttons of the delete confirmation. Only the positive button clears the
     * records; any other button leaves the data as it is.
     */
    private class WipeDatabaseDialog implements DialogInterface.OnClickListener {

        private BaseSettingsActivity activity;

        public WipeDatabaseDialog(UserSettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The records database is opened, cleared and closed inside the click, so no
                // handle outlives the dialog.
                RecordsDatabase recordsDatabase = new RecordsDatabase(activity);
                recordsDatabase.clearData();
                recordsDatabase.close();
            }
        }
    }

    public void deleteRawData(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        WipeDatabaseDialog clickListener = new WipeDatabaseDialog(this);
        // The same listener is given to both buttons, so the which argument in onClick decides
        // what happens.
        builder.setMessage(R.string.delete_dialog_text)
                .setPositiveButton("Yes", clickListener)
                .setNegativeButton("No", clickListener).show();
    }

    public void startAdvancedSettingsActivity(View view) {
        startActivity(new Intent(this, AdvancedSettingsActivity.class));

    }

    public void triggerTimeInfo(View view) {
        createInfoDialog(R.string.trigger_time_help_title, R.string.trigger_time_help_message);
    }

    public void sleepTimeInfo(View view) {
        createInfoDialog(R.string.sleep_time_help_title, R.string.sleep_time_help_message);
    }

    public void habitNameInfo(View view) {
        createInfoDialog(R.string.habit_name_help_title, R.string.habit_name_help_message);
    }
}
