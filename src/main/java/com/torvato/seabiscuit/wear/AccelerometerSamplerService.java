/*
 * Samples the watch accelerometer and checks each reading against calibrations sent from the
 * phone. When a match has lasted long enough, it vibrates and opens ValidateActivity so the wearer
 * can confirm the event. onHandleIntent registers this object as the sensor listener and builds
 * the Google API client. After that, onSensorChanged runs for every reading but acts at most once
 * per samplingDelay. The static fields are written by ListenerService and ValidateActivity and
 * read here, and while graphVisible is set each accepted reading is also published for the phone.
 */
package com.torvato.seabiscuit.wear;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.Datum;
import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SharedFunctions;

import java.util.TimeZone;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class AccelerometerSamplerService extends IntentService implements SensorEventListener,
        DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String CID = "sr_wear:WearService";
    /**
     * Time of the last alert, null until the first one. An alert fires only while this is earlier
     * than mostRecentNoBite, so one unbroken run of matching readings raises a single alert.
     */
    public DateTime mostRecentBite = null;
    /**
     * Time of the last accepted reading that matched no calibration. It starts at construction, so
     * even the first match must persist for triggerTime before it alerts.
     */
    public DateTime mostRecentNoBite = new DateTime();
    public String timestamp;
    public float x, y, z;
    public static double calibrationRadius = SharedConstants.WEAR_CALIBRATION_RADIUS;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Counts readings between accepted ones and is reset each time a reading is accepted.
     */
    private int bufferIndex;
    private DateTime lastDataSent;
    private static boolean jodaTimeInitialized = false;
    private SensorManager sm;
    /**
     * Minimum gap between accepted readings, 1000 ms.
     */
    private Duration samplingDelay = new Duration(1000);
    public static String habitName;

    public static Calibration[] calibrations = new Calibration[0];
    public static Duration triggerTime;
    public static boolean graphVisible = false;
    public static boolean serviceStarted;
    /**
     * LONG_TIME_AGO plus the zero-length sleepTime gives a window already over, so the service
     * starts awake.
     */
    public static DateTime sleeping = SharedConstants.LONG_TIME_AGO;
    public static Duration sleepTime = new Duration(0);

    public static boolean isSleeping() {
        // True while now lies before sleeping + sleepTime. For example, sleep() at time t with a
        // 30 minute sleepTime mutes prompts until t + 30 min.
        return sleeping.plus(sleepTime).isAfterNow();
    }

    public static void sleep() {
        // Starts the mute window now; its length is whatever sleepTime ListenerService last
        // stored.
        sleeping = new DateTime();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public AccelerometerSamplerService() {
        super("AccelerometerSamplerService");
        Log.d(CID, "Creating Service");
        // ListenerService reads this flag to avoid starting the service again.
        serviceStarted = true;
        bufferIndex = 0;
        lastDataSent = null;
    }

    public static void initializeJodaTimeIfNecessary(Context context) {
        // The static flag makes this run once per process, although both this service and
        // ValidateActivity call it.
        if (!jodaTimeInitialized) {
            JodaTimeAndroid.init(context);
            // Makes Joda's default zone match the device's Java default zone, so new DateTime()
            // uses local time.
            DateTimeZone.setDefault(DateTimeZone.forID(TimeZone.getDefault().getID()));
            jodaTimeInitialized = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(CID, "Creating service");
        initializeJodaTimeIfNecessary(AccelerometerSamplerService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(CID, "Destroying service");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(CID, "Receiving Intent");

        // register for accelerometer updates
        try {
            sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            // With no accelerometer, no listener is registered and onSensorChanged never runs. A
            // failure here is logged and the API client is still built.
            if (sm.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
                Sensor s = sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                // SENSOR_DELAY_NORMAL sets the delivery rate; the samplingDelay check thins these
                // readings further.
                sm.registerListener(AccelerometerSamplerService.this, s, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            Log.d(CID, "Could not set up accelerometer listener");
        }

        mGoogleApiClient = new GoogleApiClient.Builder( this )
                .addConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected( Bundle connectionHint ) {
                        Log.d( CID, "onConnected: " + connectionHint );
                    }
                    @Override
                    public void onConnectionSuspended( int cause ) {
                        Log.d(CID, "onConnectionSuspended: " + cause);
                    }
                } )
                .addOnConnectionFailedListener( new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed( ConnectionResult result ) {
                        Log.d( CID, "onConnectionFailed: " + result );
                    }
                } )
                .addApi( Wearable.API )
                .build();

        // connect() is asynchronous, and onSensorChanged checks only that the client is non-null
        // before sending.
        mGoogleApiClient.connect();
    }

    /**
     * Returns true if any calibration triggers within calibrationRadius. With the initial empty
     * array, it never does.
     */
    public boolean isBiting(double x, double y, double z) {
        Datum d = new Datum(x, y, z);
        for (Calibration cal : calibrations) {
            if (cal.triggers(d, calibrationRadius))
                return true;
        }
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        x = sensorEvent.values[0];
        y = sensorEvent.values[1];
        z = sensorEvent.values[2];
        bufferIndex++;

        // sample at most once per samplingDelay
        if (lastDataSent == null || lastDataSent.plus(samplingDelay).isBeforeNow()){
            timestamp = SharedFunctions.getTimestamp();

            bufferIndex = 0;

            if (mGoogleApiClient != null){
                boolean isDatumBiting = isBiting(x, y, z);


                if(isDatumBiting){
                    Log.d(CID, "isbiting");
                    // calibrations[0] exists here because a match needs at least one calibration.
                    // It is logged even if a later calibration is the one that matched.
                    Log.d(CID, String.format("datum (%f, %f, %f) is triggered by %s", x, y, z, calibrations[0].toString()));
                }else{ // reset latches
                    // Any accepted non-matching reading moves this forward, which restarts the
                    // triggerTime wait and re-arms the alert.
                    mostRecentNoBite = new DateTime();
                }

                // if bite and haven't bitten lately and haven't bit yet and not sleeping
                if (isDatumBiting && (mostRecentNoBite == null || mostRecentNoBite.plus(triggerTime).isBeforeNow()) && (mostRecentBite == null || mostRecentBite.isBefore(mostRecentNoBite))) {
                    // This is recorded even while sleeping, so a match during sleep is used up and
                    // will not prompt when sleep ends until a non-match re-arms it.
                    mostRecentBite = new DateTime();
                    if (isSleeping()) {
                        Log.d(CID, "Would verify but I'm sleeping now. Zzzzzzz");
                    }
                    else{
                        Log.d(CID, "verify");
                        // Move on to ValidateActivity
                        Log.d(CID, "Starting ValidateActivity for datum " + timestamp);
                        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                        ListenerService.vibrate(v);
                        Intent verifyIntent = new Intent(this, ValidateActivity.class);
                        // NEW_TASK is needed to start an activity from a service context.
                        verifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The timestamp lets ValidateActivity report the answer against this
                        // reading.
                        verifyIntent.putExtra(ListenerService.TIMESTAMP, timestamp);
                        verifyIntent.putExtra(ListenerService.HABIT_NAME_FLAG, habitName);
                        startActivity(verifyIntent);
                    }
                }


                /*
                 * Data to graph visible on phone
                 */
                if (AccelerometerSamplerService.graphVisible){
                    Log.d(CID, "Streaming data");
                    // Every put uses this one fixed path, so each reading updates the same data
                    // item.
                    PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(SharedConstants.ACCELEROMETER_DATA_KEY);
                    DataMap dataMap = putDataMapRequest.getDataMap();
                    dataMap.putFloat(SharedConstants.X, x);
                    dataMap.putFloat(SharedConstants.Y, y);
                    dataMap.putFloat(SharedConstants.Z, z);
                    dataMap.putString(SharedConstants.TIMESTAMP, timestamp);

                    PutDataRequest request = putDataMapRequest.asPutDataRequest();
                    Wearable.DataApi.putDataItem(mGoogleApiClient, request);

                }

            }else{
                Log.d(CID, "Error mGoogleApiClient is null");
            }

            // This is set even when the client is null, so the throttle still applies.
            lastDataSent = new DateTime();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        Log.d(CID, "Your watch has detected a data change from the phone.");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(CID, "You have been connected to the phone");
        // Registers for phone data changes, which onDataChanged only logs.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(CID, "connection suspended");
    }

    @Override
    public void onConnectionFailed( ConnectionResult result ) {
        Log.d( CID, "connection failed");
    }
}
