/*
 * Provides shared helpers for settings screens that bind EditText fields to stored settings. Each
 * add*Listener method reads the current value from the given SettingsDatabase, shows it, and only
 * then attaches a watcher, so the initial fill is not written back. On every later edit the
 * watcher opens its own SettingsDatabase on the activity, stores the new value, closes it, and
 * tells MainActivity.mService to reload settings. Time settings are stored in milliseconds but
 * shown in whole seconds or minutes; the TimeWatcher subclasses supply the unit used for both
 * conversions.
 */
package com.torvato.seabiscuit.mobile;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

public class BaseSettingsActivity extends BaseActivity {
    private final String CID = "sr_mobile:BaseSettings";
    /**
     * Milliseconds per displayed unit: stored values are divided by these for display, and typed
     * values are multiplied by them before storing.
     */
    private static final int MILLISECONDS_IN_SECOND = 1000;
    private static final int MILLISECONDS_IN_MINUTE = 60000;

    public BaseSettingsActivity() {
    }

    /**
     * The passed database is used only for the initial read; the attached watcher opens its own
     * database for every later write.
     */
    public void addStringListener(
            SettingsDatabase settingsDatabase,
            int viewResourceId,
            String parameter) {
        EditText editText = (EditText) findViewById(viewResourceId);
        String value = settingsDatabase.getTextSettingValue(parameter);
        editText.setText(value);
        // The watcher is attached after setText, so filling in the stored value does not trigger a
        // save of that same value.
        editText.addTextChangedListener(new StringWatcher(this, editText, parameter));
    }

    public void addSecondListener(
            SettingsDatabase settingsDatabase,
            int viewResourceId,
            String parameter) {
        EditText editText = (EditText) findViewById(viewResourceId);
        // Integer division truncates toward zero: a stored 90500 shows as "90", and any later edit
        // stores whole seconds only (90 becomes 90000).
        String value = (settingsDatabase.getIntegerSettingValue(parameter)/MILLISECONDS_IN_SECOND) + "";
        editText.setText(value);
        editText.addTextChangedListener(new SecondWatcher(this, editText, parameter));
    }

    public void addMinuteListener(
            SettingsDatabase settingsDatabase,
            int viewResourceId,
            String parameter) {
        EditText editText = (EditText) findViewById(viewResourceId);
        // Same truncation per minute: a stored 150000 shows as "2", and an edit back to 2 would
        // store 120000.
        String value = (settingsDatabase.getIntegerSettingValue(parameter)/MILLISECONDS_IN_MINUTE) + "";
        editText.setText(value);
        editText.addTextChangedListener(new MinuteWatcher(this, editText, parameter));
    }

    public void addIntegerListener(
            SettingsDatabase settingsDatabase,
            int viewResourceId,
            String parameter) {
        EditText editText = (EditText) findViewById(viewResourceId);
        String value = settingsDatabase.getIntegerSettingValue(parameter) + "";
        editText.setText(value);
        editText.addTextChangedListener(new IntegerWatcher(this, editText, parameter));
    }

    /**
     * Stores the field's raw text on every change, including an empty string when the field is
     * cleared.
     */
    public class StringWatcher implements TextWatcher {
        private Activity activity;
        private EditText editText;
        private String setting;

        public StringWatcher(
                Activity activity,
                EditText editText,
                String setting) {
            this.activity = activity;
            this.editText = editText;
            this.setting = setting;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(CID, "setting " + setting + " changed");
            String value = editText.getText().toString();
            // A new database helper is built from the activity for each change and closed right
            // after the single write.
            SettingsDatabase settingsDatabase = new SettingsDatabase(activity);
            settingsDatabase.setTextSettingValue(setting, value);
            settingsDatabase.close();
            // Reloading makes the service read the value just written, so the database write must
            // come first.
            MainActivity.mService.loadAllSettings();
            Log.d(CID, "setting saved");
        }
    }

    /**
     * Stores the typed number as-is, then has the service reload and write out its settings.
     */
    public class IntegerWatcher implements TextWatcher {
        private Activity activity;
        private EditText editText;
        private String setting;

        public IntegerWatcher(
                Activity activity,
                EditText editText,
                String setting) {
            this.activity = activity;
            this.editText = editText;
            this.setting = setting;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(CID, "setting " + setting + " changed");
            try {
                SettingsDatabase settingsDatabase = new SettingsDatabase(activity);
                // Empty text, a lone "-", non-digits or values beyond int range throw
                // NumberFormatException before anything is stored, so the previous value stays and
                // no service call is made.
                int value = Integer.parseInt(editText.getText().toString());
                settingsDatabase.setIntegerSettingValue(setting, value);
                settingsDatabase.close();
                MainActivity.mService.loadAllSettings();
                MainActivity.mService.writeSettings();
            } catch (NumberFormatException e) {
                //do nothing
            }
        }
    }


    /**
     * Shared logic for fields typed in a coarse unit and stored in milliseconds; subclasses supply
     * only the unit size.
     */
    public abstract class TimeWatcher implements TextWatcher {
        private Activity activity;
        private EditText editText;
        private String setting;

        public TimeWatcher(
                Activity activity,
                EditText editText,
                String setting) {
            this.activity = activity;
            this.editText = editText;
            this.setting = setting;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        /**
         * Milliseconds per typed unit; used both to scale the typed value and as the floor stored
         * when zero is typed.
         */
        public abstract int numMillisecondsIncrement();

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(CID, "setting " + setting + " changed");
            try {
                SettingsDatabase settingsDatabase = new SettingsDatabase(activity);
                // Example for SecondWatcher: typing "5" stores 5 * 1000 = 5000; for MinuteWatcher
                // "5" stores 300000.
                int value = Integer.parseInt(editText.getText().toString()) * numMillisecondsIncrement();
                // A typed zero is replaced by one unit; setText("1") fires this watcher again,
                // which parses "1" and stores the same one-unit value.
                if(value == 0) {
                    value = numMillisecondsIncrement();
                    editText.setText("1");
                }
                settingsDatabase.setIntegerSettingValue(setting, value);
                settingsDatabase.close();
                // The value is already saved at this point; the null checks only decide whether
                // the running service and wear link are told about it.
                if (MainActivity.mService != null) {
                    MainActivity.mService.loadAllSettings();
                    if (MainActivity.mService.wearService != null) {
                        MainActivity.mService.wearService.sync();
                    }
                    else {
                        Log.d(CID, "wearService is null, can't send seconds");
                    }
                }
                else {
                    Log.d(CID, "mService is null, can't send seconds");
                }
            } catch (NumberFormatException e) {
                //do nothing
            }
        }
    }

    public class SecondWatcher extends TimeWatcher {
        public SecondWatcher(
                Activity activity,
                EditText editText,
                String setting) {
            super(activity, editText, setting);
        }

        @Override
        public int numMillisecondsIncrement() {
            return MILLISECONDS_IN_SECOND;
        }
    }

    public class MinuteWatcher extends TimeWatcher {
        public MinuteWatcher(
                Activity activity,
                EditText editText,
                String setting) {
            super(activity, editText, setting);
        }

        @Override
        public int numMillisecondsIncrement() {
            return MILLISECONDS_IN_MINUTE;
        }
    }


    @Override
    public String getMenuIdentifier() {
        return SETTINGS;
    }


    /**
     * Same save-and-reload flow as StringWatcher, but always writes to the EXPORT_EMAIL key rather
     * than a key given per field.
     */
    public class ExportEmailWatcher implements TextWatcher {
        private Activity activity;
        private EditText exportEmail;

        public ExportEmailWatcher(Activity activity, EditText exportEmail) {
            this.activity = activity;
            this.exportEmail = exportEmail;
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(CID, "export email changed");
            SettingsDatabase settingsDatabase = new SettingsDatabase(activity);
            settingsDatabase.setTextSettingValue(SettingsDatabase.EXPORT_EMAIL, exportEmail.getText().toString());
            settingsDatabase.close();
            MainActivity.mService.loadAllSettings();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
