/*
 * Shows one bracelet's connection status, calibrations and firmware update option, chosen by the
 * address in the "ADDRESS" intent extra. It binds to MainService when created and registers itself
 * as the service's customActivity between onStart and onStop. Every data call goes through
 * getDataService, which looks up the FirmwareConnection for this address. On each resume it
 * refreshes the connection text, the enabled state of the add-calibration button, and whether the
 * update button or the add-calibration button is shown.
 */
package com.torvato.seabiscuit.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class FirmwareActivity extends ImprovedConnectionActivity {
	private static final String CID = Global.PID + ":FirmwareActivity";

    /**
     * Upper limit checked by addCalibration before it hands off to the parent's add flow.
     */
    private static int MAX_CALIBRATION_COUNT = 20;

    /**
     * Created when the activity is built, so its posted runnables run on the UI thread.
     */
    private Handler updateUserInterfaceHandler = new Handler();
    String address;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.firmware_menu, menu);
        return true;
    }


    public void setUpdateFirmwareButtonVisibility() {
        FirmwareConnection con = (FirmwareConnection) getDataService();
        // An update is offered only when the device has reported a version and that version
        // differs from CURRENT_FIRMWARE_VERSION; a null version counts as no update.
        boolean updateAvailable = con.firmwareVersion != null && !FirmwareConnection.CURRENT_FIRMWARE_VERSION.equals(con.firmwareVersion);
        Button b = (Button) findViewById(R.id.update_firmware_button);
        b.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);
        ((Button)findViewById(R.id.add_calibration_button)).setVisibility(updateAvailable ? View.GONE : View.VISIBLE);
    }



	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_activity);
        address = getIntent().getStringExtra("ADDRESS");
        Log.d(CID, "address is " + address);
        setupGraphView();

        Intent mainService = new Intent(this, MainService.class);
        bindService(mainService, mConnection, Context.BIND_AUTO_CREATE);

        // The window title is the device's address.
        setTitle(getAddress());

        Log.d(CID, "Starting FirmwareActivity");
    }

    @Override
    public void onStart() {
        if (MainActivity.mService != null) {
            // Registers this activity as the service's custom activity, but only if the service
            // reference is already set.
            MainActivity.mService.customActivity = this;
        }
        else {
            Log.d(CID, "could not custom start; MainActivity.mService is null");
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unlike onStart, there is no null check here, so this relies on mService being set by the
        // time the activity stops.
        MainActivity.mService.customActivity = null;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateConnectionStatus();
        setUpdateFirmwareButtonVisibility();
    }

    public void updateConnectionStatus() {

        if (MainActivity.mService.customActivity != null) {
            // With a delay of 0, the text change is queued on the UI handler and runs after the
            // current call returns, and only while this activity is registered with the service.
            updateUserInterfaceHandler.postDelayed(new Runnable() {
                public void run() {
                    TextView connectionStatusText = (TextView) findViewById(R.id.connection_status);
                    connectionStatusText.setText(MainService.getFirmwareConnection(address).getConnectionStatusString());
                    Log.d(CID, "updating text to " + MainService.getFirmwareConnection(address).getConnectionStatusString());
                }
            }, 0);
        }

        ((Button)findViewById(R.id.add_calibration_button)).setEnabled(getDataService().deviceIsConnected());
    }


    @Override
    public CalibrationsDatabase.Device getDeviceType() {
        // Calibrations made on this screen are stored under the CUSTOM device code.
        return CalibrationsDatabase.Device.CUSTOM;
    }

    @Override
    public AutonomousConnection getDataService() {
        if (MainService.getFirmwareConnection(address) == null) {
            Log.d(CID, "Warning: FirmwareActivity getDataService() returns null ");
        }
        // May return null for an address that has no connection; callers in this class dereference
        // the result without checking.
        return MainService.getFirmwareConnection(address);
    }

    @Override
    public void setActivity() {
        if (MainActivity.mService != null)
            MainActivity.mService.customActivity = this;
    }


    /* Calibration stuff */


    @Override
    public void addCalibration(View v) {
        // For example, with 20 stored calibrations the toast is shown and no new calibration is
        // started.
        if (getDataService().calibrations.length >= MAX_CALIBRATION_COUNT) {
            Toast.makeText(this, String.format("You cannot have more than %d calibrations.", MAX_CALIBRATION_COUNT), Toast.LENGTH_SHORT).show();
        }
        else super.addCalibration(v);
    }



    @Override
    public String getAddress() {
        return address;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
	}



    public void updateFirmwareButtonPress(View v) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        ((FirmwareConnection)getDataService()).queueUpdateFirmware();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Plug your bracelet in to power before updating firmware.")
                .setPositiveButton("Yes. The bracelet is plugged-in.", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }



    @Override
    public int getGraphYMax() {
        // Fixed upper bound of the y-axis, reported to the graph that setupGraphView prepares.
        return 0x4fff;
    }


    @Override
    public String getMenuIdentifier() {
        return DEVICES;
    }

}
