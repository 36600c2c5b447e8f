/*
 * Base screen that draws incoming x, y and z samples as three scrolling line series and manages
 * the calibration list for a device connection. setupGraphView must run before updateGraph, which
 * appends to the series it creates and remembers the last sample. addCalibration stores that last
 * sample as a new calibration, then rebuilds the list through reloadCalibrations. The graphing
 * flag, cleared in onPause and set in onResume, stops updates while the screen is hidden.
 */
package com.torvato.seabiscuit.mobile;

import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.Datum;

import java.util.ArrayList;
import java.util.Arrays;

abstract public class BaseConnectionActivity extends BaseActivity {
	private static final String CID = "sr_mobile:ConAct";
	public LineGraphSeries<DataPoint> seriesX;
	public LineGraphSeries<DataPoint> seriesY;
	public LineGraphSeries<DataPoint> seriesZ;
	public Datum lastDatum;
	public int seriesIndex;

	/**
	 * Cleared while paused, so samples arriving then are neither drawn nor kept as lastDatum.
	 */
	public boolean graphing = true;


	abstract public int getGraphYMax();

	abstract public BaseConnection getDataService();

	abstract public CalibrationsDatabase.Device getDeviceType();

	public String getAddress() {
		// This null default is saved with each new calibration unless a subclass overrides it.
		return null;
	}

	public void reloadCalibrations() {
		if (getDataService() != null) {
			getDataService().loadCalibrations();
			// Copies the freshly loaded array into a list for a new adapter, replacing whatever
			// adapter the list had.
			final ArrayList<Calibration> calibs = new ArrayList<>(Arrays.asList(getDataService().calibrations));
			final ListView calibrationListView = (ListView) findViewById(R.id.calibration_list);
			calibrationListView.setAdapter(new CalibrationAdapter(this, R.layout.calibration_row_item, calibs));
		} else {
			Log.d(CID, "Cannot reload calibrations. getDataService() is null");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		graphing = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		graphing = true;
		try {
			// A NullPointerException from the reload is ignored, so resuming carries on.
			reloadCalibrations();
		} catch (NullPointerException e) {
		}
	}

	public void addCalibration(View view) {
		Toast toast;
		// Without a graphed sample there is nothing to calibrate to, so the method stops after the
		// toast.
		if (lastDatum == null) {
			toast = Toast.makeText(this, "Please connect an Android Wear smartwatch", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		if (getDataService().deviceIsConnected()) {
			Log.d(CID, String.format("Calibrating to (%f, %f, %f)", lastDatum.x, lastDatum.y, lastDatum.z));

			CalibrationsDatabase db = new CalibrationsDatabase(view.getContext());
			String name = getResources().getString(R.string.default_calibration_name);
			// Saves the current x, y and z as a calibration with the default name and sensitivity,
			// keyed by this screen's device type and address.
			db.addCalibration(db.getWritableDatabase(), getDeviceType(), getAddress(), name, lastDatum.x, lastDatum.y, lastDatum.z, CalibrationsDatabase.DEFAULT_SENSITIVITY);
			db.close();

			String toastMsg = getResources().getString(R.string.calibrate_button_toast);
			toast = Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			// Reloads the connection's settings and then the list, so the new calibration is
			// shown.
			getDataService().loadSettings();
			reloadCalibrations();
		} else {
			String toastMsg = getResources().getString(R.string.calibrate_button_no_device);
			toast = Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public void setupGraphView() {
		GraphView graphView = (GraphView) findViewById(R.id.graph);

		// Keep the Y axis symmetric around 0
		Viewport vPort = graphView.getViewport();
		vPort.setYAxisBoundsManual(true);
		// The Y range is symmetric: a getGraphYMax of 2 gives -2 to 2.
		vPort.setMinY(-getGraphYMax());
		vPort.setMaxY(getGraphYMax());

		vPort.setXAxisBoundsManual(true);
		vPort.setMinX(0);
		// X runs from 0 to 60, matching the number of points each series keeps.
		vPort.setMaxX(BaseConnection.GRAPH_TIME_AXIS_SIZE);

		// Set up series
		seriesIndex = 0;
		// Each X value is a running count of samples drawn since setup, reset to 0 just above.
		seriesX = new LineGraphSeries<>(new DataPoint[] {});
		seriesY = new LineGraphSeries<>(new DataPoint[] {});
		seriesZ = new LineGraphSeries<>(new DataPoint[] {});
		seriesX.setColor(ContextCompat.getColor(this, R.color.xGraph));
		seriesY.setColor(ContextCompat.getColor(this, R.color.yGraph));
		seriesZ.setColor(ContextCompat.getColor(this, R.color.zGraph));
		graphView.addSeries(seriesX);
		graphView.addSeries(seriesY);
		graphView.addSeries(seriesZ);
		seriesX.setTitle("x");
		seriesY.setTitle("y");
		seriesZ.setTitle("z");
	}

	public void updateGraph(Datum datum) {
		if (graphing) {
			seriesIndex++;
			// appendData scrolls to the newest point and drops the oldest beyond 60, so after the
			// 61st sample each series holds points 2 to 61.
			seriesX.appendData(new DataPoint(seriesIndex, datum.x), true, BaseConnection.GRAPH_TIME_AXIS_SIZE);
			seriesY.appendData(new DataPoint(seriesIndex, datum.y), true, BaseConnection.GRAPH_TIME_AXIS_SIZE);
			seriesZ.appendData(new DataPoint(seriesIndex, datum.z), true, BaseConnection.GRAPH_TIME_AXIS_SIZE);
			lastDatum = datum;
		}
	}
}
