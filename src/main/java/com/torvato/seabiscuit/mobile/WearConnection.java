/*
 * Links the phone to connected Android Wear nodes through a GoogleApiClient. Incoming data items
 * carry accelerometer samples and bite validations, which are handed to the parent connection
 * logic. Outgoing messages go to each connected node from background AsyncTasks. Settings,
 * calibrations and sleep state leave the phone as one serialized SyncData object, sent on
 * connection, on each write call and every 20 seconds from a Timer. The isConnected flag, set by
 * onConnected and countNodes, gates every sync, and onDestroy disconnects the client and cancels
 * the timer.
 */
package com.torvato.seabiscuit.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.torvato.seabiscuit.shared.Datum;
import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SyncData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class WearConnection  extends AutonomousConnection implements DataApi.DataListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private static final String CID = "sr_mobile:Wear";

    @Override
    public CalibrationsDatabase.Device getDeviceType() { return CalibrationsDatabase.Device.WEAR; }

    @Override
    public BaseConnectionActivity getActivity() {
        // Returns the activity that WearActivity registers in onStart and clears in onStop. It is
        // null while that screen is stopped or the service is missing.
        if (MainActivity.mService == null) {
            return null;
        } else {
            return MainActivity.mService.wearActivity;
        }
    }

	/**
	 * loadSettings runs before the client exists, and MainActivity.mService serves as the client's
	 * context.
	 */
	public WearConnection() {
        loadSettings();
        START_WEAR_INTERVAL = 20000;
        mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.mService)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once. onConnected later registers the data listener, marks the link
        // connected and performs the first sync.
        mGoogleApiClient.connect();

        startWearConnectionTimer = new Timer();
        // The timer thread calls sync every 20000 ms after an initial 20000 ms delay. Until the
        // client connects, each call does nothing because isConnected is still false.
        startWearConnectionTimer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run(){
                WearConnection.this.sync();
            }
        }, START_WEAR_INTERVAL, START_WEAR_INTERVAL);
    }

	@Override
	public void loadCalibrations() {
		Log.d(CID, "test code");
		super.loadCalibrations();
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		// Only changed items are handled; deleted items are ignored.
		for (DataEvent event : dataEvents) {

			if (event.getType() == DataEvent.TYPE_CHANGED) {
				// DataItem changed
				DataItem item = event.getDataItem();
				String path = item.getUri().getPath();
				// the count path carries an accelerometry sample
				final DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                // The timestamp is read for every changed item, before the path decides how the
                // rest of the map is read.
                String timestamp = dataMap.getString(SharedConstants.TIMESTAMP);
				// Each accelerometer item becomes one Datum built from its timestamp and its x, y
				// and z floats.
				if (path.compareTo(SharedConstants.ACCELEROMETER_DATA_KEY) == 0) {
                    Datum newDatum = new Datum(timestamp,
                                               dataMap.getFloat(SharedConstants.X),
                                               dataMap.getFloat(SharedConstants.Y),
                                               dataMap.getFloat(SharedConstants.Z));
                    onReceiveDatum(newDatum);
				} else if(path.compareTo(SharedConstants.VALIDATE_KEY) == 0){

                    // the message tells whether the watch confirmed a biting event (1) or not (0)
                    Log.d(CID, "receiving event validation");
                    int b = dataMap.getInt(SharedConstants.BITING);
                    String result = String.format("Registering validation %s %d", timestamp, b);
                    Log.d(CID, result);

                    // A value matching neither BITING_TRUE nor BITING_FALSE is only logged.
                    if(b == SharedConstants.BITING_TRUE){
                        onReceiveEvent();
                    }
                    if(b == SharedConstants.BITING_FALSE){
                        sleep();
                    }
                }
			} else if (event.getType() == DataEvent.TYPE_DELETED) {
				// DataItem deleted
			}
		}
	}
	@Override
	public void writeVibrate() {
		Log.d(CID, "Requestion wear vibration");
		// Passes a single argument, so MobileActivateTask sends an empty payload.
		new MobileActivateTask().execute(SharedConstants.VIBRATE_PATH);
	}

	@Override
	public void onConnected(Bundle arg0) {
		Wearable.DataApi.addListener(mGoogleApiClient, this);
		isConnected = true;
        sync();
	}
	@Override
	public void onConnectionSuspended(int arg0) {
		Log.d(CID, "Connection suspended");

	}
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		Log.d(CID, "Connection failed");
	}

	public int countNodes(){
		// await blocks the calling thread until the node list arrives. A result with zero nodes
		// also clears isConnected.
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
		int numNodes = nodes.getNodes().size();
		isConnected = numNodes != 0;
		return numNodes;
	}


	// Mobile -> Wear communication interface

	public void runTask(String path){
		new WearConnection.MobileActivateTask().execute(path, "");
	}

	public void runTask(String path, String data){
		new WearConnection.MobileActivateTask().execute(path, data);
	}

	/**
	 * Takes a path and an optional second string, which is sent as bytes in the platform default
	 * charset. For example, execute(VIBRATE_PATH) sends zero bytes, and runTask(path) sends ""
	 * with the same result.
	 */
	public class MobileActivateTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String message = params[0];
            byte[] payload;
            if (params.length == 2) {
				payload = params[1].getBytes();
			}else{
                payload = "".getBytes();
            }
            sendData(message, payload);
			return null;
		}
	}

	/**
	 * Pairs a message path with the object that SendSerializable serializes as its payload.
	 */
	public class Letter {
		public String path;
		public Serializable data;

		public Letter(String p, Serializable d){
			path =  p;
			data = d;
		}
	}

	public class SendSerializable extends AsyncTask<Letter, Void, Void> {
		@Override
		protected Void doInBackground(Letter... letters) {
			// Only the first Letter is used, and letter.data is written with Java serialization
			// into an in-memory array. A serialization error is logged and sending still goes
			// ahead.
			Letter letter = letters[0];
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(byteStream);
				out.writeObject(letter.data);
				out.close();
			} catch (IOException ex) {
				Log.d(CID, "Could not serialize object " + ex.getMessage());
			}
			byte[] payload = byteStream.toByteArray();
            sendData(letter.path, payload);
			return null;
		}
	}


	/**
	 * Blocks twice, once for the node list and once per message, which is why both callers run it
	 * inside doInBackground. Each connected node receives the same path and payload. A failed send
	 * is logged and the loop moves on, and with no nodes nothing is sent.
	 */
	private void sendData(String path, byte[] payload){
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
		for (Node node : nodes.getNodes()) {
			//returns a pending result since sendMessage() is asynchronous
			PendingResult<MessageApi.SendMessageResult> keyMessage =
					Wearable.MessageApi.sendMessage(
							mGoogleApiClient,
							node.getId(),
							path,
							payload);
			//use the await method of PendingResult's extended interface to wait
			//synchronously (on the background thread) until the messaging attempt is complete
			MessageApi.SendMessageResult result = keyMessage.await();
			if (!result.getStatus().isSuccess()) {
				Log.d(CID, "error");
			}
		}
	}

    public double getCalibrationRadius(){
        return SharedConstants.WEAR_CALIBRATION_RADIUS;
    }


	@Override
	public boolean deviceIsConnected(){
		return isConnected;
	}

	public void checkConnected(){
		// Reads MainActivity.mService directly and runs the check on a background thread.
		new CheckWearConnectionTask().execute(MainActivity.mService.wearActivity);
	}

	private class CheckWearConnectionTask extends AsyncTask<WearActivity, Void, Void> {
		@Override
		protected Void doInBackground(WearActivity... activities) {
			WearActivity activity = activities[0];
			if(!deviceIsConnected()) {
				Log.d(CID, "No Android Wear device found");
			}
			return null;
		}
	}

    @Override
    public void writeCalibrations() {
        loadCalibrations();
        // mGoogleApiClient stays null until the constructor assigns it, so a call before then
        // reloads calibrations but skips the sync.
        if (mGoogleApiClient != null) {
            sync();
        }
    }

    @Override
    public void writeSettings() {
        sync();
    }

    // signals to the watch that the phone has slept or woken up

    @Override
    public void writeSleepStatus() {
        Log.d(CID, "Writing wear sleep status");
        sync();
    }

    @Override
    public void sync(){
		if (deviceIsConnected()) {
            SyncData data = new SyncData(
                    triggerTime.getStandardSeconds(),
                    MainService.habitName,
                    calibrations,
                    getSleeping(),
                    sleepTime
            );
            Letter letter = new Letter(SharedConstants.SYNC_DATA_PATH, data);
            new SendSerializable().execute(letter);
        }
	}

	public void onDestroy() {
		Log.d(CID, "Destroying WearConnection");

		// Cancelling the timer stops the periodic sync calls once the client is disconnected.
		mGoogleApiClient.disconnect();
        startWearConnectionTimer.cancel();
	}

    @Override
    public String getAddress() {
        return "null";
    }

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Written by onConnected and countNodes, and read through deviceIsConnected before each sync.
	 */
	private boolean isConnected = false;

    private Timer startWearConnectionTimer;

    /**
     * Blank final assigned once in the constructor; it is both the first delay and the period of
     * the sync timer.
     */
    private final int START_WEAR_INTERVAL;



}
