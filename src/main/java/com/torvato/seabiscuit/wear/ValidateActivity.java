/*
 * Shows the prompt that asks the wearer whether a detected event really happened, then reports the
 * answer to the phone as a data item keyed by the triggering reading's timestamp. A rightward
 * fling answers no; any other fling answers yes. A no also starts the sampler's sleep window,
 * which blocks new prompts for sleepTime. A background task closes the screen after SHOW_TIME if
 * no answer comes, and the habit name is rewritten into second-person present tense before it
 * fills the message.
 */
package com.torvato.seabiscuit.wear;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.torvato.seabiscuit.shared.SharedConstants;

public class ValidateActivity extends WearableActivity {

    public static final String PROJECT_LOG_ID = "sr_wear";
    public final String CID = PROJECT_LOG_ID + ":Validate";
    public String timestamp;
    private static final int SHOW_TIME = 8500; // time to display the activity (milliseconds)
    private GoogleApiClient mGoogleApiClient;
    private GestureDetectorCompat mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(CID, "Create VerifyMainWearActivity");
        super.onCreate(savedInstanceState);
        // Joda must be initialized before this activity's DateTime use and before the sampler's
        // sleep() is called from here.
        AccelerometerSamplerService.initializeJodaTimeIfNecessary(this);

        setContentView(R.layout.activity_validate_wear_square);

        final Intent intent = getIntent();
        timestamp = intent.getStringExtra(ListenerService.TIMESTAMP);

        String habitName = intent.getStringExtra(ListenerService.HABIT_NAME_FLAG);
        // Returning early skips the API client, the auto-dismiss and the touch handling, so the
        // screen shows only the toast.
        if(habitName == null){
            Toast.makeText(this, "Please run the companion Android mobile (smartphone) app", Toast.LENGTH_LONG).show();
            return;
        }

        // For example, "bit my nails" becomes "bit your nails" and then "bite your nails". The \b
        // word boundaries keep "habit" intact, while the two plain replaces below also match
        // inside longer words.
        habitName = habitName.replace(" my ", " your ");
        habitName = habitName.replaceAll("\\bbit\\b", "bite"); //     | "bit" in the past tense                 | Tense
        habitName = habitName.replace("pulled", "pull"); //  | "pulled" in the past tense              | Tense
        habitName = habitName.replace("picked", "pick"); //  | "picked" in the past tense              | Tense



        final TextView readout = (TextView)findViewById(R.id.readout_text_view);
        // The rewritten habit name fills the format argument of on_event_message.
        readout.setText(String.format(getResources().getString(R.string.on_event_message), habitName));

        Log.d(CID, String.format("Created activity with timestamp %s ", timestamp, habitName));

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

        mGoogleApiClient.connect();


        AsyncDismiss asyncDismiss = new AsyncDismiss();
        // The task holds this activity for SHOW_TIME and then finishes it, whether or not an
        // answer was given.
        asyncDismiss.execute(this);

        // Gesture handling stuff
        mDetector = new GestureDetectorCompat(this, new ValidateGestureListener(this));
        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(CID, "touched");
                mDetector.onTouchEvent(motionEvent);
                return true;  // consume the event so the rest of the gesture is delivered
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect(); // a client still connecting holds a report not yet sent
    }

    /**
     * Closes the activity after SHOW_TIME milliseconds.
     */
    private static class AsyncDismiss extends AsyncTask<ValidateActivity, Void, Void> {

        @Override
        protected Void doInBackground(ValidateActivity... activities) {
            ValidateActivity act = activities[0];
            // Blocks the task's worker thread, not the UI, for the 8.5 s.
            SystemClock.sleep(SHOW_TIME);
            act.finish();

            return null;
        }
    }

    /**
     * Publishes under VALIDATE_KEY the timestamp and BITING_TRUE or BITING_FALSE. Each answer
     * reuses that path, so it updates the same data item. Nothing is sent when the client is null.
     */
    private void reportValid(boolean isBiting){
        if (mGoogleApiClient != null){
            Log.d(CID, "sending info");
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(SharedConstants.VALIDATE_KEY);
            final DataMap dataMap = putDataMapRequest.getDataMap();
            dataMap.putString(SharedConstants.TIMESTAMP, timestamp);
            dataMap.putInt(SharedConstants.BITING, isBiting ? SharedConstants.BITING_TRUE : SharedConstants.BITING_FALSE);
            final PutDataRequest request = putDataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);
            Log.d(CID, "finishing reportValid method");
        }
    }

    /*************************
     * Gesture handling stuff
     ************************/

    public void validateTrue(View view) {
        validateTrue();
    }

    public void validateFalse(View view) {
        validateFalse();
    }

    private void validateTrue(){
        Log.d(CID, "Verifying true");
        reportValid(true);
        finish();
        Toast toast = Toast.makeText(this, "Event recorded", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void validateFalse(){
        Log.d(CID, "Verifying false");
        reportValid(false);
        finish();

        Toast toast = Toast.makeText(this, "Sleeping", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // Starts the sleep window now. The sampler still tracks matches but will not open this
        // activity again until sleepTime has passed.
        AccelerometerSamplerService.sleep();
    }

    private class ValidateGestureListener extends GestureDetector.SimpleOnGestureListener {
        private ValidateActivity activity;

        public ValidateGestureListener(ValidateActivity activity){
            this.activity = activity;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            // Positive X velocity is a left-to-right fling. A purely vertical fling has zero X
            // velocity and counts as yes.
            if (velocityX > 0){
                activity.validateFalse();
            }else{
                activity.validateTrue();
            }
            return true;
        }

    }
}
