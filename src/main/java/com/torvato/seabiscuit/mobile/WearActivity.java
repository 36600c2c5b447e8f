/*
 * Shows the smartwatch screen. It binds to MainService while alive and registers itself as the
 * service's wearActivity between onStart and onStop, so the wear connection can reach it. On
 * resume and pause it tells the watch whether its graph is visible. Overrides supply the data
 * source, device type, graph range and menu entry to the parent class.
 */
package com.torvato.seabiscuit.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.SharedConstants;

import java.util.ArrayList;
import java.util.List;

public class WearActivity extends ImprovedConnectionActivity {
    private static final String CID = "sr_mobile:WearActivity";


    @Override
    public void onPause() {
        super.onPause();
        Log.d(CID, "onPause WearConnectionActivity");

        // getDataService dereferences MainActivity.mService and its wearService. If either is
        // null, the NullPointerException is caught and logged, so the pause still completes
        // without sending the hidden message.
        try {
            ((WearConnection) getDataService()).runTask(SharedConstants.GRAPH_HIDDEN);
        }catch (NullPointerException npe) {
            Log.d(CID, "onPause error");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(CID, "onResume WearConnectionActivity");

        // Same guard as in onPause: with no service yet, the visible message is skipped instead of
        // failing the resume.
        try {
            ((WearConnection) getDataService()).runTask(SharedConstants.GRAPH_VISIBLE);
        } catch (NullPointerException npe) {
            Log.d(CID, "onResume error");
        }
    }

    @Override
    public int getGraphYMax(){
        return 20;
    }

    @Override
    public AutonomousConnection getDataService() { return MainActivity.mService.wearService; }

    @Override
    public CalibrationsDatabase.Device getDeviceType() { return CalibrationsDatabase.Device.WEAR; }

    @Override
    public String getMenuIdentifier() {
        // legacyMode selects the SMARTWATCH menu entry; otherwise the screen is listed under
        // DEVICES.
        if (MainActivity.legacyMode) {
            return SMARTWATCH;
        } else {
            return DEVICES;
        }
    }

    @Override
    public void setActivity() { MainActivity.mService.wearActivity = this; }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wear_activity);
        setupGraphView();

        Intent intent = new Intent(this, MainService.class);
        // BIND_AUTO_CREATE starts MainService if it is not running; the matching unbind is in
        // onDestroy.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        List<Calibration> nothing = new ArrayList<Calibration>();
        final ListView calibrationsListView = (ListView) findViewById(R.id.calibration_list);
        Log.d(CID, "calibrationsListView is null " + (calibrationsListView == null));
        // The calibration list starts with an empty adapter.
        calibrationsListView.setAdapter(new CalibrationAdapter(this, R.layout.calibration_row_item, nothing));
    }

    @Override
    public void onDestroy() {
        Log.d(CID, "onDestroy");
        super.onDestroy();
        unbindService(mConnection);
    }

    @Override
    public void onStart() {
        Log.d(CID, "starting WearActivity");
        // The null check covers a start before the service exists. The reference set here is what
        // WearConnection.getActivity returns, and onStop clears it again.
        if (MainActivity.mService != null) {
            MainActivity.mService.wearActivity = this;
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(CID, "stopping WearActivity");
        if (MainActivity.mService != null) {
            MainActivity.mService.wearActivity = null;
        }
        super.onStop();
    }
}
