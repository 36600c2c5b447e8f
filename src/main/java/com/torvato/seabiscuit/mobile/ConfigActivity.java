/*
 * Shows command buttons for the firmware connection whose address arrives in the "ADDRESS" intent
 * extra. Each button handler runs its command only when that connection reports it is connected,
 * and otherwise shows a short "No device connected" toast.
 */
package com.torvato.seabiscuit.mobile;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

public class ConfigActivity extends BaseActivity {
	private static final String CID = Global.PID + ":ConfigActivity";
    /**
     * Set in onCreate from the intent, and used by every handler to look up its connection from
     * MainService.
     */
    String address;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.base_menu, menu);
		return true;
	}


    @Override
    public String getMenuIdentifier() {
        return DEVICES;
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_activity);
        address = getIntent().getStringExtra("ADDRESS");
		Log.d(CID, "Starting ConfigActivity");
	}




	public void readName(View view) {
		if (MainService.getFirmwareConnection(address).isConnected())
			MainService.getFirmwareConnection(address).readName();
		else
			Toast.makeText(this, "No device connected", Toast.LENGTH_SHORT).show();
	}

	public void readBattery(View view) {
		if (MainService.getFirmwareConnection(address).isConnected()) {
			MainService.getFirmwareConnection(address).readBattery();
		}
		else Toast.makeText(this, "No device connected", Toast.LENGTH_SHORT).show();
	}

	public void sync(View view) {
		if (MainService.getFirmwareConnection(address).isConnected()) {
			MainService.getFirmwareConnection(address).sync();
		}
		else Toast.makeText(this, "No device connected", Toast.LENGTH_SHORT).show();
	}


	public void updateFirmware(View view) {
		if (MainService.getFirmwareConnection(address).isConnected()) {
			MainService.getFirmwareConnection(address).queueUpdateFirmware();
		}
		else Toast.makeText(this, "No device connected", Toast.LENGTH_SHORT).show();
		// The activity closes after an update attempt, whether or not a device was connected.
		finish();
	}
}
