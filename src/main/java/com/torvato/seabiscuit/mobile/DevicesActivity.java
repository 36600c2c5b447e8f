/*
 * Lists the paired bracelets from the main service's custom connections and lets the user open a
 * FirmwareActivity for one of them, or open the Wear screen. Only the first two connections get
 * buttons, each labelled with the first five characters of its address and backed by a stored full
 * address. The Wear button is hidden when two bracelets are shown or when the Android Wear
 * companion app is not installed.
 */
package com.torvato.seabiscuit.mobile;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class DevicesActivity extends BaseActivity {
	private final String CID = "sr_mobile:Devices";

    /**
     * Counts every connection seen in the last scan, including any beyond the two that get
     * buttons.
     */
    int braceletCount = 0;
    BluetoothDevice bracelet1 = null, bracelet2 = null;
    boolean wearBonded = false;
    String firstAddress = null, secondAddress = null;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devices_activity);

        checkForPairedDevices();
	}


	public void clickCheckForPairedDevices(View view) {
		// The service's connection list is rebuilt first, so the scan below sees the newly bonded
		// devices.
		MainActivity.mService.setFirmwareConnections();
        checkForPairedDevices();
	}

	private void checkForPairedDevices() {
        Button firm1 = (Button) findViewById(R.id.custom_button_1);
        Button firm2 = (Button) findViewById(R.id.custom_button_2);

        // Dynamically set text for firmware buttons
        braceletCount = 0;
        for (FirmwareConnection c : MainActivity.mService.customServices) {
            switch (braceletCount) {
                case 0:
                    // A Bluetooth address such as "AA:BB:CC:DD:EE:FF" is shown as "AA:BB".
                    firm1.setText(c.device.getAddress().substring(0,5));
                    firstAddress = c.device.getAddress();
                    break;
                case 1:
                    firm2.setText(c.device.getAddress().substring(0,5));
                    secondAddress = c.device.getAddress();
                    break;
                default:
                    Log.d(CID, "Warning: There's more paired devices than I can handle");
            }
            braceletCount++;
        }
        // For example, with one bracelet the first button shows, the second is hidden, and the
        // Wear button stays visible unless the package check below hides it.
        firm1.setVisibility(braceletCount > 0 ? View.VISIBLE : View.GONE);
        firm2.setVisibility(braceletCount > 1 ? View.VISIBLE : View.GONE);
        Button b = (Button) findViewById(R.id.wear_button);
        b.setVisibility(braceletCount >= 2 ? View.GONE : View.VISIBLE);

        // Hide the wear button if the Android Wear app isn't installed
        try {
            // Only the lookup's success or failure matters here; the returned package info is not
            // used.
            getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            b.setVisibility(View.GONE);
        }
	}

	public void openWearActivity(View view) {
		startLocalActivity(this, WearActivity.class);
	}

    public void openFirmwareActivity1(View view) {
        // Guards against opening a FirmwareActivity with no address when no bracelet has been
        // found.
        if (braceletCount == 0) {
            Toast t = Toast.makeText(this, "Please bond a Slightly Robot bracelet", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
        else openFirmwareActivity(firstAddress);
    }

    public void openFirmwareActivity2(View view) {
        // The second button is only visible once a second connection has been seen, which is when
        // secondAddress gets set.
        openFirmwareActivity(secondAddress);
    }

    public void openFirmwareActivity(String address) {
        Log.d(CID, "opening custom activity" + address);
        Intent customActivity = new Intent(this, FirmwareActivity.class);
        // FirmwareActivity reads this same "ADDRESS" key to choose which connection it shows.
        customActivity.putExtra("ADDRESS", address);
        startActivity(customActivity);
        Log.d(CID, "opening custom activity intent sent");
    }


    @Override
    public String getMenuIdentifier() {
        return DEVICES;
    }
}
