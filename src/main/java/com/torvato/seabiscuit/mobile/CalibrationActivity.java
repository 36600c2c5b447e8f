/*
 * Edits a single stored calibration chosen by the id passed in the starting intent, with an
 * optional "ADDRESS" extra. The title field and the sensitivity bar are filled from the loaded
 * Calibration, and their listeners then update that same object and write the whole object back on
 * every change. Sensitivity changes also ask MainActivity.mService to reload calibrations.
 * deleteCalibration removes the record, reloads the service and pushes the calibration list to the
 * watch or to the firmware connection at the given address, depending on the calibration's device,
 * then closes the screen.
 */
package com.torvato.seabiscuit.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.torvato.seabiscuit.shared.Calibration;

public class CalibrationActivity extends BaseActivity {
    private final static String CID = "sr_mobile:CalAct";
    public final static String CALIBRATION_ID_KEY = "calibration_id";
    private Calibration calibration;
    String address;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration_activity);

        Intent intent = getIntent();
        address = intent.getStringExtra("ADDRESS");
        // The id extra must be present, because the cast result is unboxed into an int.
        int calibrationId = (Integer) getIntent().getSerializableExtra(CALIBRATION_ID_KEY);

        CalibrationsDatabase calibrationsDatabase = new CalibrationsDatabase(this);
        this.calibration = calibrationsDatabase.getCalibration(calibrationId);
        calibrationsDatabase.close();
        EditText editText = (EditText) findViewById(R.id.calibration_title);
        editText.setText(calibration.title);
        // The watcher is attached only after setText, so showing the stored title does not trigger
        // an update.
        editText.addTextChangedListener(new TitleWatcher(this, editText, calibration));

        CalibrationsDatabase cdb = new CalibrationsDatabase(this);
        cdb.getCalibration(calibrationId);
        cdb.close();
        SeekBar sb = (SeekBar) findViewById(R.id.sensitivity_bar);
        // Sensitivity is stored as a fraction and shown as a percentage; 0.35 gives progress 35,
        // and the cast truncates, so 0.355 also shows 35.
        sb.setProgress((int)(calibration.sensitivity*100.0));
        sb.setOnSeekBarChangeListener(new SensitivityListener(this, calibration));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.base_menu, menu);
        return true;
    }

    @Override
    public String getMenuIdentifier() {
        return null;
    }

    /**
     * It holds the same Calibration instance as SensitivityListener, so each update writes the
     * latest title and sensitivity together.
     */
    private class TitleWatcher implements TextWatcher {
        private Activity activity;
        private EditText editText;
        private Calibration calibration;

        public TitleWatcher(Activity activity, EditText editText, Calibration calibration) {
            this.activity = activity;
            this.editText = editText;
            this.calibration = calibration;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            calibration.title = editText.getText().toString();
            CalibrationsDatabase calibrationsDatabase = new CalibrationsDatabase(activity);
            calibrationsDatabase.updateCalibration(calibration);
            calibrationsDatabase.close();
        }
    }

    private class SensitivityListener implements SeekBar.OnSeekBarChangeListener {
        private Activity activity;
        private Calibration calibration;

        public SensitivityListener(Activity activity, Calibration calibration) {
            this.activity = activity;
            this.calibration = calibration;
        }


        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Reverse of the mapping used in onCreate: progress 35 is stored as 0.35.
            calibration.sensitivity = progress/100.0;
            CalibrationsDatabase cdb = new CalibrationsDatabase(activity);
            cdb.updateCalibration(calibration);
            cdb.close();
            // The change is saved even when the service is absent; only the reload is skipped.
            if(MainActivity.mService != null) {
                MainActivity.mService.reloadCalibrations();
            }
            else {
                Log.d(CID, "mService is null. cannot reload calibrations");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Called with the clicked View; after the delete it always finishes the activity, including
     * when the service is absent and nothing is pushed.
     */
    public void deleteCalibration(View v) {
        CalibrationsDatabase cdb = new CalibrationsDatabase(this);
        cdb.deleteCalibration(calibration.id);
        cdb.close();
        if(MainActivity.mService == null) {
            Log.d(CID, "mService is null. cannot reload calibrations");
            finish();
            return;
        }
        MainActivity.mService.reloadCalibrations();
        // The device value decides where the updated list goes: WEAR calibrations go through the
        // wear service, CUSTOM ones through the firmware connection for this screen's address.
        if(calibration.device == CalibrationsDatabase.Device.WEAR.getValue()) {
            MainActivity.mService.wearService.writeCalibrations();
        }
        else if(calibration.device == CalibrationsDatabase.Device.CUSTOM.getValue()) {
            Log.d(CID, "Deleting calibration");
            Log.d(CID, "Address is " + address);
            Log.d(CID, "FirmwareConnection is null is " + (MainService.getFirmwareConnection(address) == null));
            // The address comes from the "ADDRESS" intent extra, which is set only when the
            // calibration has an address.
            MainService.getFirmwareConnection(address).writeCalibrations();
        }
        finish();
    }
}
