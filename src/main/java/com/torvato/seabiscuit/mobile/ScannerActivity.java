/*
 * Hosts BleScannerFragment from its layout and answers the fragment's ScannerCommunicationBus
 * callbacks with a single service UUID filter and a scan duration. When the user picks a device,
 * it puts the BluetoothDevice into a result intent under EXTRA_DEVICE with RESULT_OK and finishes.
 */
package com.torvato.seabiscuit.mobile;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.mbientlab.bletoolbox.scanner.BleScannerFragment;

import java.util.UUID;

public class ScannerActivity extends AppCompatActivity implements BleScannerFragment.ScannerCommunicationBus {

	/**
	 * Key under which the calling activity reads the chosen BluetoothDevice from the result
	 * intent.
	 */
	public final static String EXTRA_DEVICE = "com.mbientlab.metawear.tutorial.multimw.ScannerActivity.EXTRA_DEVICE";
    private static final String CID = "sr_mobile:ScannerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner);
	}

	@Override
	public UUID[] getFilterServiceUuids() {
		return new UUID[] { UUID.fromString("326a9000-85cb-9195-d9dd-464cfbbae75a") };
	}

	@Override
	public long getScanDuration() {
		// Scan duration in milliseconds: 10000 ms is 10 seconds.
		return 10000L;
	}

	@Override
	public void onDeviceSelected(BluetoothDevice device) {
        Log.d(CID, "Selected");
		Intent intent = new Intent();
		intent.putExtra(ScannerActivity.EXTRA_DEVICE, device);
		setResult(RESULT_OK, intent);
        Log.d(CID, "Pre-finish");
		// finish only schedules the activity to close, so the log line after it still runs.
		finish();
        Log.d(CID, "Finished");
	}
}
