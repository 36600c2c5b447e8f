/*
 * Shared screen for one bracelet connection: it starts a scan-and-pick flow, connects or
 * disconnects the chosen device, and shows status, a live graph and calibrations. Subclasses
 * supply the band connections and register themselves through setBandActivity in onCreate. Samples
 * and status changes reach the views by posting runnables to handlers created with the activity,
 * so views are touched on the thread that built it. The picked device returns through
 * onActivityResult, which stores it on the connection, queues a connect and saves its address in
 * SettingsDatabase. Disconnecting blanks that saved address.
 */
package com.torvato.seabiscuit.mobile;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.seabiscuit.shared.Datum;

abstract public class BaseBandActivity extends BaseConnectionActivity {
	private static final String CID = "sr_mobile:BandActivity";
	private Handler updateGraphHandler = new Handler();
	Handler updateConnectionStatusHandler = new Handler();

	/**
	 * Half-height of the graph's Y axis, so readings are drawn from -2 to 2.
	 */
	public int getGraphYMax() {
		return 2;
	}

	private ListView listView;
	private ArrayAdapter<BluetoothDevice> listAdapter;
	PopupWindow pw;
	private int seriesIndex;

	/**
	 * Acts on the desired address rather than on the live link, so a connection still being
	 * attempted is also cancelled here.
	 */
	public void toggleConnectButtonPress(View v) {
		BaseBandConnection service = getBandService();
		// Tries to connect if nothing currently desired.
		// Disconnects if currently connected or trying to connect.
		if (service.desiredBracelet.equals("")) {
			if (MainService.btAdapter.isEnabled()) {
				// request code 1: result from ScannerActivity
				startActivityForResult(new Intent(this, ScannerActivity.class), 1);
			} else {
				Toast.makeText(this, "Your bluetooth is disabled. Please enable it and try again.", Toast.LENGTH_LONG).show();
			}
		} else { // attempt to disconnect.
			// Queues the disconnect, then blanks the saved address under this band's key, the same
			// key onActivityResult writes.
			service.queue(BaseBandConnection.DesiredStatus.DISCONNECTED);

			SettingsDatabase db = new SettingsDatabase(this);
			db.setTextSettingValue(service.getBandAddressKey(), "");
			db.close();
		}

		// Posts a status refresh so the title and button text follow the new desired state.
		updateConnectionStatusThroughThread();
	}

	public void dismissPopup(View v) {
		Log.d(CID, "Stopping scan");
		pw.dismiss();
	}
	/**
	 * Adds each device a scan reports to the list once. A getPosition result of -1 means it is not
	 * yet listed.
	 */
	final ScanCallback callback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			final BluetoothDevice device = result.getDevice();
			Log.d(CID, String.format("Found %s %s", device.getName(), device.getAddress()));
			if (listAdapter.getPosition(device) == -1) {
				Log.d(CID, String.format("Adding %s to list", device.getName()));
				listAdapter.add(device);
				listAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			// Logs the error code both in hex, from its low 20 bits, and in decimal.
			Log.d(CID, String.format("Error %05X %d occurred", errorCode & 0xFFFFF, errorCode));
		}
	};

	public void jumpToBootloader(View v) {
		getBandService().jumpToBootloader();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(CID, "Starting BandActivity");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.band_activity);
		setupGraphView();

		Button b;
		b = (Button) findViewById(R.id.calibrate_button);
		// Calibrate stays disabled until a sample has been graphed or a status refresh finds
		// recent data on a connected device.
		b.setEnabled(false);

		Log.d(CID, "mService is null " + (MainActivity.mService == null));
		setBandActivity(this);
		updateConnectionStatusThroughThread();

		if (getDataService() != null) {
			// Replays the samples the connection kept, so a recreated screen starts with the
			// recent graph instead of an empty one.
			for (Datum datum : getDataService().getGraphReloadData()) {
				updateGraph(datum);
			}
		}

		TextView tv = (TextView) findViewById(R.id.connection_status);

		final BaseBandConnection service = getBandService();
		if (service != null) {
			Log.d(CID, "Setting text from onServiceConnected");
			tv.setText(service.getConnectionStatus());
		}
		// Fills the calibration_list view, so it runs after the content view is set.
		reloadCalibrations();
	}

	@Override
	public void onResume() {
		super.onResume();

		TextView tv = (TextView) findViewById(R.id.connection_status);
		BaseBandConnection service = getBandService();
		if (service != null) {
			String statusString = service.getConnectionStatus();
			tv.setText(statusString);
			Log.d(CID, String.format("Setting connection status to %s from onResume()", statusString));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public boolean isConnected() {
		// The null check comes first, so a missing band service reads as not connected instead of
		// failing.
		return getBandService() != null && getBandService().deviceIsConnected();
	}

	abstract public BaseBandConnection getBandService();
	abstract public BaseBandConnection getOtherBandService();
	abstract public BaseBandActivity getBandActivity();
	abstract public void setBandActivity(BaseBandActivity bandActivity);

	@Override
	public BaseConnection getDataService() {
		return getBandService();
	}

	/**
	 * Can be called from any thread. The handler runs the update on the thread that created this
	 * activity, and a delay of 0 only queues it.
	 */
	public void updateGraphThroughThread(Datum nextData) {
		UpdateGraphThread ugt = new UpdateGraphThread(nextData);
		updateGraphHandler.postDelayed(ugt, 0);
	}

	/**
	 * A Runnable run by the handler, not a separate thread. It also enables calibrate, since a
	 * sample has now arrived.
	 */
	public class UpdateGraphThread implements Runnable {
		private Datum datum;
		public UpdateGraphThread(Datum datum) {
			this.datum = datum;
		}
		public void run() {
			updateGraph(datum);
			Button b = (Button) findViewById(R.id.calibrate_button);
			b.setEnabled(true);
		}
	}

	public void updateConnectionStatusThroughThread() {
		// Captures the band service at posting time. run uses that instance for the status text
		// and buttons, but calls getBandService again for the calibrate check.
		UpdateConnectionStatusThread ucdt = new UpdateConnectionStatusThread(getBandService());
		updateConnectionStatusHandler.postDelayed(ucdt, 0);
	}

	public class UpdateConnectionStatusThread implements Runnable {
		private BaseBandConnection service;
		public UpdateConnectionStatusThread(BaseBandConnection service) {
			this.service = service;
		}
		public void run() {
			TextView tv = (TextView) findViewById(R.id.connection_status);
			tv.setText(service.getConnectionStatus());
			// The title carries the desired address, so it shows the bracelet being sought even
			// before the link is up.
			setTitle(String.format("Bracelet %s", service.desiredBracelet));

			Button toggle = (Button) findViewById(R.id.connect_toggle_button);
			if (service.desiredBracelet.equals("")) {
				toggle.setText(getResources().getString(R.string.connect_device_text));
			} else {
				toggle.setText(getResources().getString(R.string.disconnect_device_text));
			}

			Button b = (Button) findViewById(R.id.calibrate_button);
			b.setEnabled(getBandService().receivedDataRecently() && isConnected());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(CID, "onActivityResult");
		switch (requestCode) {
			case 1: // result from ScannerActivity
				Log.d(CID, "Received result from ScannerActivity");
				switch (resultCode) {
					// Only a successful pick is handled. Any other result code leaves the
					// connection unchanged.
					case Activity.RESULT_OK:
						Log.d(CID, "received ok");
						BluetoothDevice btDevice = data.getParcelableExtra(ScannerActivity.EXTRA_DEVICE);
						Log.d(CID, "Got device");
						// Stores the device and its address on the connection, then queues the
						// connect request.
						getBandService().bracelet = btDevice;
						getBandService().desiredBracelet = btDevice.getAddress();
						getBandService().queue(BaseBandConnection.DesiredStatus.CONNECTED);

						Log.d(CID, String.format("Saving address %s", btDevice.getAddress()));
						SettingsDatabase db = new SettingsDatabase(this);
						db.setTextSettingValue(getBandService().getBandAddressKey(), btDevice.getAddress());
						db.close();

						Button b = (Button) findViewById(R.id.connect_toggle_button);
						b.setText(getResources().getString(R.string.disconnect_device_text));

						getBandService().updateConnectionStatusInUI();
						break;
				}
				break;
		}
	}
}
