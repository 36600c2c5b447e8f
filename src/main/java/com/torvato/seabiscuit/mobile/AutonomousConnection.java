package com.torvato.seabiscuit.mobile;

import com.torvato.seabiscuit.shared.Datum;
import com.torvato.seabiscuit.shared.SharedConstants;

/// A connection to a device that detects biting events itself (the Slightly Robot bracelet, the smartwatch).
/// MainService keeps its calibrations, settings and sleep status written to the device.
abstract public class AutonomousConnection extends BaseConnection {
	abstract public void sync();
	abstract public void writeCalibrations();
	abstract public void writeSettings();
	abstract public void writeSleepStatus();
	abstract public void writeVibrate();

	/// Draws the sample on the device's screen when it is open.
	@Override
	public void updateGraph(final Datum datum) {
		// Null when no screen of this device is open; the sample is then not drawn, only kept for
		// reloading.
		final BaseConnectionActivity activity = getActivity();
		if (activity != null) {
			// Views may only be changed on the UI thread, and samples can arrive on another
			// thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.updateGraph(datum);
				}
			});
		}
	}

	public void onReceiveDatum(Datum datum) {
		// Saved before drawing, so a screen opened later can reload this sample too.
		saveGraphReloadData(datum);
		updateGraph(datum);
	}

	/// The device has detected a biting event.
	public void onReceiveEvent() {
		// Events from the device are always registered as biting.
		MainActivity.mService.registerBitingEvent(SharedConstants.BITING_TRUE);
	}
}
