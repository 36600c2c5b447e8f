/*
 * Runs the home screen: it starts and binds the background service, shows the time since the last
 * recorded habit event as days, hours, minutes and seconds, and offers buttons to log an event by
 * hand and to toggle sleep. The service reference lives in a static field so other classes can
 * reach it. Once bound, the screen asks for Bluetooth if it is off and checks the legacy-mode
 * setting against the paired bracelets. While resumed, a timer ticks once a second and posts a
 * refresh onto the main thread, and between onStart and onStop the service holds this activity so
 * new events refresh it too.
 */
package com.torvato.seabiscuit.mobile;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SharedFunctions;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class MainActivity extends BaseActivity {
	private static final String CID = "sr_mobile:MainActivity";

    /* Main state variables */

    public static boolean legacyMode;
    public static MainService mService; // These static variables are employed so that other classes can access the service

    /* Activity state variables */

    private Timer timer;

	/*
	**********************************************************************************
	* Life cycle
	*/

	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Initialize things important for time display
        JodaTimeAndroid.init(this); // Initializes the Joda Time Library on this activity context
        // Makes Joda's default zone match the device's current zone, so the DateTime values behind
        // the elapsed-time readout are local.
        DateTimeZone.setDefault(DateTimeZone.forID(TimeZone.getDefault().getID())); // set the timezone (which does not presently seem to be saved in the timestamp)

		// Initialize the service connection and start the service if it isn't already started
		final Intent i = new Intent(this, MainService.class);
		// Binding with auto-create starts the service if needed and delivers it through
		// mConnection; the separate startService keeps it running after an unbind until onDestroy
		// stops it.
		bindService(i, mConnection, BIND_AUTO_CREATE);
		startService(new Intent(this, MainService.class));

        SettingsDatabase db = new SettingsDatabase(this);
        boolean legacymode = db.getIntegerSettingValue(SettingsDatabase.LEGACY_MODE) == 1;
        Log.d(CID, "legacy mode on start is " + legacymode + " from database");
        this.legacyMode = legacymode;

        db.close();

		// The layout must be set before refresh, because refresh looks up its text views and
		// button by id.
		this.setContentView(R.layout.main_activity);
		this.refresh();
	}

    /**
     * Runs three independent checks, each of which can open its own dialog, so more than one may
     * appear: a desired bracelet on either band connection while legacy mode is off, firmware
     * connections while legacy mode is on, and a bonded device with a fixed name in either mode.
     * Every positive button toggles legacy mode and restarts the app, and the negative buttons
     * only close the dialog. It needs mService to be set, which holds when it is called from
     * onMainServiceBound.
     */
    private void checkForIncorrectLegacyMode () {
        // REFACTOR: determine incorrect bonding for the seabiscuit behavior as well

        if (!(mService.bandService1.desiredBracelet.equals("") && mService.bandService2.desiredBracelet.equals(""))) {
            if (legacyMode) {
                // All is fine.
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Should you be in legacy mode?")
                        .setMessage("You appear to be connected to an old version of our bracelets but have disabled legacy mode. Perhaps you disabled legacy mode by mistake.")
                        .setCancelable(true)
                        .setPositiveButton("Enable legacy mode and restart Slightly Robot",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int which) {
                                        AdvancedSettingsActivity.toggleLegacyModeAndRestartApp(MainActivity.this, getApplicationContext());
                                    }
                                }).setNegativeButton("I know what I'm doing.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {

                            }
                        }).show();
            }
        }
        if (legacyMode) {
            if (!mService.customServices.isEmpty()) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Should you be in legacy mode?")
                        .setMessage("You appear to be in legacy mode, yet you're paired to one of our newer, non-legacy bracelets. Perhaps you enabled legacy mode by mistake.")
                        .setCancelable(true)
                        .setPositiveButton("Disable legacy mode and restart Slightly Robot",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int which) {
                                        AdvancedSettingsActivity.toggleLegacyModeAndRestartApp(MainActivity.this, getApplicationContext());
                                    }
                                }).setNegativeButton("I know what I'm doing.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {

                            }
                        }).show();
            } else {
                // All is fine.
            }
        }

        // Scans every bonded device on the service's adapter by name; a single match is enough.
        boolean seabiscuitPaired = false;
        for (BluetoothDevice d : MainService.btAdapter.getBondedDevices()) {
            if ("MetaWear".equals(d.getName())) {
                seabiscuitPaired = true;
            }
        }
        if (seabiscuitPaired) {
            // In legacy mode this dialog has no buttons and only asks the user to unbond the
            // device in the system settings.
            if (legacyMode) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Incorrect Bonding")
                        .setMessage("You appear to be bonded to one of our older bracelets. Please unbond it from the system Bluetooth menu.")
                        .setCancelable(true)
                        .show();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Should you be in legacy mode?")
                        .setMessage("You appear to be bonded to one of our legacy bracelets but do not have Legacy Mode enabled. Would you like to enable legacy mode?")
                        .setCancelable(true)
                        .setPositiveButton("Enable legacy mode and restart Slightly Robot",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int which) {
                                        AdvancedSettingsActivity.toggleLegacyModeAndRestartApp(MainActivity.this, getApplicationContext());
                                    }
                                }).setNegativeButton("I know what I'm doing.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {

                            }
                        }).show();
            }
        }
    }

	@Override
	public void onBackPressed () {
		// Pretending to "go back" really just puts us in the background.
		moveTaskToBack(true);
	}

	@Override
	public void onDestroy () {
		// Stops the service when the activity is destroyed.
		Log.d(CID, "Destroying MainActivity");
		super.onDestroy();
        // Both unbinding and stopping are needed, because the service was both bound and started
        // in onCreate and either one alone would leave it running.
        unbindService(mConnection);
        stopService(new Intent(this, MainService.class));
	}

    @Override
    public void onPause () {
        super.onPause();
        // Stops the one-second refresh; a Timer cannot be reused after cancel, which is why
        // onResume builds a new one.
        timer.cancel();
    }

    @Override
    public void onResume () {
        super.onResume();

        // Regularly update the app UI to reflect new information
        timer = new Timer();
        // The first run comes one interval (1000 ms) after resuming, and the task then repeats at
        // that interval.
        timer.scheduleAtFixedRate(new UpdateMainActivityTimerTask(this), MAIN_ACTIVITY_UI_REFRESH_RATE, MAIN_ACTIVITY_UI_REFRESH_RATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mService != null) {
            // Clearing the back reference stops the service from refreshing a screen that is no
            // longer visible.
            mService.mainActivity = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // mService is still null on the first start, before binding completes; later starts
        // register this activity with the service again and redraw at once.
        if (mService != null) {
            mService.mainActivity = this;
            this.refresh();
        }
        this.updateTurtle();
    }

    /*
    **********************************************************************************
    * Refresh UI and update data (timer updates)
    */

    public void refresh () {
        // Update text readouts with the newest information from disk

        RecordsDatabase db = new RecordsDatabase(this);
        // Looks up the time of the newest real event; null means none exists yet, so the readout
        // stays at zero under the no-event heading.
        DateTime newestNibble = db.getNewestVerification(SharedConstants.BITING_TRUE);
        db.close();

        long currentIntervalSeconds = 0;
        TextView t = (TextView) findViewById(R.id.readout_heading);
        if (newestNibble != null) {
            DateTime now = new DateTime();

            Duration currentIntervalDuration = new Duration(newestNibble, now);
            // Whole seconds from that event to now; for example 90061 seconds shows as 1 day, 1
            // hour, 1 minute and 1 second in the fields below.
            currentIntervalSeconds = currentIntervalDuration.getStandardSeconds();
            // Fills the habit name into the heading template, then swaps each "my" for "your" so
            // the text addresses the user.
            t.setText(String.format(getResources().getString(R.string.main_bite_text), MainService.habitName).replaceAll("my", "your"));
        } else {
            t.setText(String.format(getResources().getString(R.string.main_no_bite_text), MainService.habitName).replace("my", "your"));
        }
        updateButtonName();

        // Display the timer readout
        ((TextView) findViewById(R.id.seconds_number)).setText("" + currentIntervalSeconds % 60);
        ((TextView) findViewById(R.id.minutes_number)).setText("" + (currentIntervalSeconds / 60) % 60);
        ((TextView) findViewById(R.id.hours_number)).setText("" + (currentIntervalSeconds / (60 * 60)) % 24);
        ((TextView) findViewById(R.id.days_number)).setText("" + currentIntervalSeconds / (60 * 60 * 24));
    }

    /**
     * Runnable posted to the main thread on each tick; it redraws the elapsed time and the sleep
     * indicator.
     */
    private class UpdateMainActivity implements Runnable {
        private MainActivity mainActivity;

        public UpdateMainActivity (MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        public void run () {
            // Called by UpdateMainActivityTimerTask as part of the timing thread process
            this.mainActivity.refresh();
            this.mainActivity.updateTurtle();
        }
    }

    final int MAIN_ACTIVITY_UI_REFRESH_RATE = 1000; // in ms
    /**
     * Created along with the activity on the main thread, so runnables posted to it run on the UI
     * thread, where views may be touched.
     */
    private Handler timerTaskHandler = new Handler();

    /**
     * Runs on the Timer's background thread, which must not touch views, so it only posts an
     * UpdateMainActivity to the main-thread handler with no delay.
     */
    public class UpdateMainActivityTimerTask extends TimerTask {
        /**
         *
         * Calls the update method for the given MainActivity as part of the timing thread process
         */

        private MainActivity mainActivity;

        public UpdateMainActivityTimerTask (MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        public void run () {
            UpdateMainActivity update = new UpdateMainActivity(this.mainActivity);
            timerTaskHandler.postDelayed(update, 0);
        }
    }

    /*
    **********************************************************************************
    * Manual user input
    */

    public void manualInput (View view) {
        // The timestamp is taken before the service check, but when the service is not bound yet
        // nothing is recorded and no toast is shown.
        String timestamp = SharedFunctions.getTimestamp();
        Log.d(CID, "mService is null " + (mService == null));
        if (mService == null) return;
        // The service stores the event and refreshes this screen if it is registered, so the
        // readout restarts from the new event.
        mService.registerBitingEvent(timestamp, SharedConstants.BITING_TRUE);
        Log.d(CID, "Event recorded");

        Toast t = Toast.makeText(this, "Event recorded", Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    public void sleepButtonClick (View view) {
        Log.d(CID, "Sleep button pressed");

        // An awake press starts sleep and shows a toast with its length; a press while sleeping
        // only wakes, with no toast.
        if (BaseConnection.isSleeping()) {
            BaseConnection.awaken();
        } else {
            BaseConnection.sleep();

            long seconds = BaseConnection.sleepTime.getStandardSeconds();
            String text = "Sleeping for";
            // Splits the sleep length for the toast: 150 seconds gives "Sleeping for 2 minutes 30
            // seconds", 60 gives "Sleeping for 1 minute" and 45 gives "Sleeping for 45 seconds".
            if (seconds >= 60) {
                long minutes = seconds / 60;
                text = String.format("%s %d minute%s", text, minutes, minutes == 1 ? "" : "s");
                seconds = seconds % 60;
            }
            if (seconds != 0) {
                text = String.format("%s %d seconds", text, seconds);
            }

            Toast t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }

        // Runs in both branches so the image and the button label match the new sleep state.
        updateTurtle();
    }

    public void updateButtonName () {
        // The label follows the current habit name, which the service reloads in loadAllSettings
        // before calling this method.
        String buttonText = "I just " + MainService.habitName;
        Button b = (Button) findViewById(R.id.manual_input_button);
        b.setText(buttonText);
    }

    /*
    **********************************************************************************
    * MainService connection
    */

    private class MainServiceConnection implements ServiceConnection {

        private MainActivity activity;

        public MainServiceConnection (MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // This method is triggered when we establish a connection to MainService.
            mService = ((MainService.ReceiveDataBinder) binder).getService();
            // Runs after mService is assigned, so the checks there can use it.
            activity.onMainServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared when the connection is lost, which is why callers such as manualInput check
            // mService for null.
            mService = null;
        }
    }

    public void onMainServiceBound () {
        // Asks the user to turn Bluetooth on, with the service's request code so the result can be
        // told apart; the legacy-mode check then runs without waiting for the answer.
        if (!mService.btAdapter.isEnabled()) {
            Log.d(CID, "Requesting user to enable bluetooth");
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(i, MainService.REQUEST_ENABLE_BT_ID);
        }
        checkForIncorrectLegacyMode();
    }

    private ServiceConnection mConnection = new MainServiceConnection(this);

    /**
     * Switches the image and the button label between the sleeping pair and the awake pair, so the
     * button always offers the opposite action.
     */
    private void updateTurtle () {
        ImageView iv = (ImageView) findViewById(R.id.turtle);
        Button b = (Button) findViewById(R.id.sleep_button);

        if (BaseConnection.isSleeping()) {
            iv.setImageResource(R.drawable.turtle_670x300_sleeping);
            b.setText(getResources().getString(R.string.awaken_button_text));
        } else {
            iv.setImageResource(R.drawable.turtle_670x300_awake);
            b.setText(getResources().getString(R.string.sleep_button_text));
        }
    }

    @Override
    public String getMenuIdentifier () {
        return HOME;
    }
}
