/*
 * Base for a device link that holds its calibrations, a rolling window of recent samples for
 * redrawing graphs, and a sleep period shared by every connection. Calibrations come from
 * CalibrationsDatabase, keyed by getDeviceType and getAddress. loadSettings also reads the trigger
 * and sleep durations into static fields. MainActivity.mService serves as the database context and
 * as the writer of sleep state, so it must be set before a connection is built or sleep changes.
 */
package com.torvato.seabiscuit.mobile;

import android.util.Log;

import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.Datum;
import com.torvato.seabiscuit.shared.SharedConstants;

import java.util.LinkedList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

abstract public class BaseConnection {
	private static final String CID = "sr_mobile:Connection";
	private static DateTime sleeping = SharedConstants.LONG_TIME_AGO;
	public LinkedList<Datum> graphReloadData = new LinkedList<>();

	public final static int GRAPH_TIME_AXIS_SIZE = 60;
	public static Duration sleepTime;
	public static Duration triggerTime;
	public static MainService mService;
	public Calibration[] calibrations;

	public BaseConnection() {
		// Calls the overridable getDeviceType and getAddress before any subclass field
		// initializers run, so those overrides must not rely on subclass fields.
		loadCalibrations();
	}

	public void loadCalibrations() {
		CalibrationsDatabase cDb = new CalibrationsDatabase(MainActivity.mService);
		Log.d(CID, "getting calibrations from BaseConnection with address " + getAddress());
		calibrations = cDb.getCalibrations(getDeviceType(), getAddress());
		cDb.close();
		Log.d(CID, "count is " + Integer.toString(calibrations.length));
	}

	public void loadSettings() {
		loadCalibrations();

		SettingsDatabase db = new SettingsDatabase(MainActivity.mService);
		// Both settings are stored in milliseconds. The Durations are static, so every connection
		// shares the values loaded last.
		triggerTime = new Duration(db.getIntegerSettingValue(SettingsDatabase.TRIGGER_TIME_MILLISECONDS));
		sleepTime = new Duration(db.getIntegerSettingValue(SettingsDatabase.SLEEP_TIME_MILLISECONDS));
		db.close();
	}

	public String getAddress() {
		// Returns null by default, so calibrations are looked up with a null address unless a
		// subclass overrides this.
		return null;
	}

	public void saveGraphReloadData(Datum lastDatum) {
		graphReloadData.addLast(lastDatum);
		// Keeps at most GRAPH_TIME_AXIS_SIZE samples. Adding the 61st drops the oldest, so the
		// window holds 60 in arrival order.
		if (graphReloadData.size() == GRAPH_TIME_AXIS_SIZE+1) {
			graphReloadData.removeFirst();
		}
	}

	public Datum[] getGraphReloadData() {
		// Returns a new array, oldest first.
		return graphReloadData.toArray(new Datum[] {});
	}

	abstract public BaseConnectionActivity getActivity();
	abstract public CalibrationsDatabase.Device getDeviceType();

	/// Lets the devices sleep for a time period.
	/// sleep records the start time and sleepTime records the length;
	/// awaken sets the start time to LONG_TIME_AGO.
	public static void sleep() {
		setSleeping(new DateTime());
	}
	public static void awaken() {
		setSleeping(SharedConstants.LONG_TIME_AGO);
	}
	private static void setSleeping(DateTime sleepTime) {
		sleeping = sleepTime;
		MainActivity.mService.writeSleepSettings();
	}
	public static DateTime getSleeping() {
		return sleeping;
	}
	public static boolean isSleeping() {
		// Asleep while the recorded start plus sleepTime lies in the future.
		return sleeping.plus(sleepTime).isAfterNow();
	}
	public static int sleepSecondsRemaining() {
		// Whole seconds left, truncated. A 30 s sleep started 10.4 s ago gives 19, and not
		// sleeping gives 0.
		return isSleeping() ? (int) new Duration(new DateTime(), sleeping.plus(sleepTime)).getStandardSeconds() : 0;
	}
	abstract public boolean deviceIsConnected();

	abstract public void updateGraph(Datum datum);

	public enum ConnectionStatus {
		CONNECTED, DISCONNECTED;
		public String toString(Integer battery) {
			switch (this) {
				case CONNECTED:
					if (battery == null) {
						return "Connected";
					} else {
						String b = "?";
						// Thresholds are tried from the top: 99 gives Full, 95 High, 92 Medium, 50
						// Low and 0 Dead. A negative value keeps the placeholder ?, and a null
						// battery yields plain Connected.
						if (battery >= 98) {
							b = "Full";
						} else if (battery >= 94) {
							b = "High";
						} else if (battery >= 91) {
							b = "Medium";
						} else if (battery >= 1) {
							b = "Low";
						} else if (battery >= 0) {
							b = "Dead";
						}
						return "Connected" + ",    " + b + " \uD83D\uDD0B";
					}
				case DISCONNECTED:
					return "Not Connected";
				default:
					return "error impossible switch fork (connectionState)";
			}
		}
	}
}
