/*
 * Base for activities that show a live graph and calibrations fed by the main service. When the
 * service binds, the connection object records the service globally, lets the subclass set up its
 * data source, replays buffered graph points and tells the wear connection whether the graph is on
 * screen, using the paused flag kept by onPause and onResume. Adding a calibration writes it
 * through the data source and then asks the service to reload calibrations on every connection.
 */
package com.torvato.seabiscuit.mobile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.torvato.seabiscuit.shared.Datum;
import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SharedFunctions;

public abstract class ImprovedConnectionActivity extends BaseConnectionActivity {

    private static final String CID = "sr_mobile:ImpAct";

    /**
     * Called on bind right before getDataService is first read in the connection callback.
     */
    public abstract void setActivity ();
    @Override
    public abstract AutonomousConnection getDataService ();

    /**
     * Starts true, so a bind that completes before the first onResume reports the graph as hidden.
     */
    boolean paused = true;

    @Override
    public void onPause () {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume () {
        super.onResume();
        paused = false;
    }

    public ServiceConnection mConnection = new ReceiveDataConnection(this);

    private class ReceiveDataConnection implements ServiceConnection {

        private ImprovedConnectionActivity activity;

        public ReceiveDataConnection (ImprovedConnectionActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // This method is triggered when we establish a connection to MainService.
            MainActivity.mService = ((MainService.ReceiveDataBinder) binder).getService();
            activity.setActivity();
            // Each bind records a BITING_NULL event stamped with the current time.
            MainActivity.mService.registerBitingEvent(SharedFunctions.getTimestamp(), SharedConstants.BITING_NULL);

            // Replays every stored point in array order so the graph is rebuilt after binding.
            Datum[] datumArray = activity.getDataService().getGraphReloadData();
            for (int i = 0; i < datumArray.length; i++) {
                activity.updateGraph(datumArray[i]);
            }

            if (paused) {
                MainActivity.mService.wearService.runTask(SharedConstants.GRAPH_HIDDEN);
            } else {
                MainActivity.mService.wearService.runTask(SharedConstants.GRAPH_VISIBLE);
            }

            activity.reloadCalibrations();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Our app doesn't do anything if the service is disconnected.
        }
    };

    @Override
    public void addCalibration (View view) {
        super.addCalibration(view);

        // The calibrations are written through the data service before the main service reloads
        // them, so the reload sees the new entry; without a bound service only a log line is
        // written.
        getDataService().writeCalibrations();
        if (MainActivity.mService != null) {
            MainActivity.mService.reloadCalibrations();
        } else {
            Log.d(CID, "Your useless test isn't useless");
        }
    }

}
