/*
 * Background service that owns the band, wear and custom firmware connections, keeps the Bluetooth
 * adapter and habit name in static fields, and records habit events in the records database. The
 * constructor publishes the service through MainActivity.mService, and activities bind to it to
 * call its public methods directly. onCreate builds its state in a fixed order: a first
 * BITING_NULL record, the adapter, the firmware connections from bonded devices, the settings,
 * then the band and wear connections. Settings, sleep state and calibrations reach the connections
 * through the two connection lists, and while a home screen is registered each new event refreshes
 * it.
 */
package com.torvato.seabiscuit.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SharedFunctions;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MainService extends Service {
    private static final String CID = "sr_mobile:MainService";

    /**
     * Static so static helpers and activities can reach it; it is set in onCreate and must exist
     * before setFirmwareConnections scans the bonded devices.
     */
    public static BluetoothAdapter btAdapter;

    public BandConnection1 bandService1;
    public BandConnection2 bandService2;
    public WearConnection wearService;
    public Set<FirmwareConnection> customServices;

	// This is the word used for the habit in user-facing displays (e.g. "nail-biting")
    public static String habitName = SettingsDatabase.HABIT_NAME_DEFAULT;

    /**
     * Set by MainActivity between onStart and onStop; null means there is no home screen to
     * refresh.
     */
    public MainActivity mainActivity = null;
    public BandActivity1 bandActivity1 = null;
    public BandActivity2 bandActivity2 = null;
    public WearActivity wearActivity = null;
    public FirmwareActivity customActivity = null;

	/*
	**********************************************************************************
	* Service life cycle
	*/

	public MainService () {
		// Does very little. Almost all the initialization is done in onCreate.
		MainActivity.mService = this;
	}

    @Override
    public void onCreate () {
        RecordsDatabase db = new RecordsDatabase(this);
        // Records a BITING_NULL entry as soon as the service is created; another one follows
        // through registerBitingEvent once the connections exist.
        db.addValidation(SharedConstants.BITING_NULL);
        db.close();

        btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Depends on btAdapter from the line above, since it reads the bonded devices.
        this.setFirmwareConnections();

        // Runs before the band and wear connections are created, so those entries are still null
        // in getBaseConnections and are skipped; only the firmware connections load settings here.
        loadAllSettings();

        bandService1 = new BandConnection1();
        bandService2 = new BandConnection2();
        wearService = new WearConnection();

        registerBitingEvent(SharedFunctions.getTimestamp(), SharedConstants.BITING_NULL);
    }

    /**
     * Destroys any existing firmware connections, then builds a fresh set with one connection per
     * bonded device whose name matches a fixed string, keyed by its Bluetooth address; with no
     * match the set is empty rather than null.
     */
    public void setFirmwareConnections () {
        if (customServices != null) {
            for (FirmwareConnection customService : customServices) {
                customService.onDestroy();
            }
        }
        customServices = new HashSet<FirmwareConnection>();

        for(BluetoothDevice device : btAdapter.getBondedDevices()) {
            if ("Slightly_Robot".equals(device.getName())) {
                FirmwareConnection c = new FirmwareConnection(device.getAddress());
                customServices.add(c);
            }
        }
    }

	@Override
	public void onDestroy() {
        // Each firmware connection is destroyed before the set is dropped; the field is then null,
        // so methods that iterate it must not run after onDestroy.
        for (FirmwareConnection c : customServices) {
            Log.d(CID, "Trying to destroy customService " + c.address);
            c.onDestroy();
        }
        customServices = null;
		bandService1.onDestroy();
        bandService2.onDestroy();

        wearService.onDestroy();
	}

	/*
    **********************************************************************************
    * Bluetooth
    */

    public static FirmwareConnection getFirmwareConnection (String address) {
        // Linear search by address over the firmware connections of the service held in
        // MainActivity.mService, which must be set; entries with a null address are skipped, and
        // null comes back when nothing matches.
        for (FirmwareConnection c : MainActivity.mService.customServices) {
            if (c.address == null) {
                Log.d(CID, "Warning: service address is null.");
                continue;
            }
            if (c.address.equals(address)) {
                return c;
            }
        }
        Log.d(CID, "Giving up: returning null");
        return null;
    }

	/*
	**********************************************************************************
	* Service interface
	*/
	
	// The service interface is returned by the onBind function. The interface is part of a
	// network of code that effectively allows Activities to communicate with the service.
	// For example, the registerBitingEvent function is called by MainActivity when the user
	// manually informs the app that he has bitten his nails.
	// The interface itself is set up to allow the MainActivity to access any public function
	// in MainService.
	private final IBinder mBinder = new ReceiveDataBinder();

	// The class is employed only as part of the interface schema.
	public class ReceiveDataBinder extends Binder {
		/**
		 * Hands back the running service so a bound activity in the same process can call its
		 * public methods.
		 */
		MainService getService() {
			return MainService.this;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	/*
	**********************************************************************************
	* Start Service
	*/

	static final String CHANNEL_ID = "slightly_robot";
	static final int ONGOING_NOTIFICATION_ID = 1932;
	static final int REQUEST_ENABLE_BT_ID = 38472;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The onStartCommand method comes when the class is instantiated with startService
		this.createNotificationChannel();

		// Make a notification for the background persistent service.
		final Intent notificationIntent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(this.getResources().getString(R.string.notification_title))
                .setTicker(this.getResources().getString(R.string.notification_title))
				.setContentText(this.getResources().getString(R.string.notification_text))
				.setSmallIcon(R.drawable.torvato_logo_notification)
				.setContentIntent(pendingIntent)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setOngoing(true)
				.build();

		// Runs the service in the foreground with an ongoing notification, which makes the system
		// much less likely to kill it.
		this.startForeground(ONGOING_NOTIFICATION_ID, notification);

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

    /**
     * Ordered list with the firmware connections first, then wear, band 1 and band 2; entries can
     * be null, as during onCreate, so callers skip nulls.
     */
    private BaseConnection[] getBaseConnections () {
        List<BaseConnection> list = new LinkedList<BaseConnection>();

        for (FirmwareConnection c : customServices) {
            list.add(c);
        }
        list.add(wearService);
        list.add(bandService1);
        list.add(bandService2);

        BaseConnection[] connections = new BaseConnection[list.size()];
        list.toArray(connections);
        return connections;
    }

    /**
     * Holds only the connections that accept writes, the firmware connections and the wear
     * connection; being a HashSet, its iteration order is undefined.
     */
    private AutonomousConnection[] getImprovedBaseConnections () {
        Set<AutonomousConnection> list = new HashSet<AutonomousConnection>();

        for (FirmwareConnection c : customServices) {
            list.add(c);
        }
        list.add(wearService);

        AutonomousConnection[] connections = new AutonomousConnection[list.size()];
        list.toArray(connections);
        return connections;
    }

    /**
     * Pushes the current sleep status to each autonomous connection, logging and skipping null
     * entries.
     */
    public void writeSleepSettings () {
        AutonomousConnection[] connections = this.getImprovedBaseConnections();

        Log.d(CID, "wss");
        for (AutonomousConnection ic : connections) {
            if (ic != null) {
                ic.writeSleepStatus();
            } else {
                Log.d(CID, "cannot write to null service");
            }
        }
    }

    public void writeSettings () {
        AutonomousConnection[] connections = this.getImprovedBaseConnections();
        for (AutonomousConnection ic : connections) {
            ic.writeSettings();
        }
    }

    public void loadAllSettings () {
        Log.d(CID, "MainService loadAllSettings");
        SettingsDatabase db = new SettingsDatabase(this);

        // Loads the user's habit name into the static field that the home screen uses for its
        // heading and button.
        MainService.habitName = db.getTextSettingValue(SettingsDatabase.HABIT_NAME);

		db.close();

        // Refreshes the manual-input button label only when a home screen is registered.
        if (mainActivity != null) {
            mainActivity.updateButtonName();
        }

        BaseConnection[] connections = this.getBaseConnections();

        for (BaseConnection c : connections) {
            if (c != null) {
                c.loadSettings();
            }
        }
    }

    /**
     * Each non-null connection reloads its calibrations, and the autonomous ones then write them
     * out; the load must come first so that what gets written is the freshly loaded set.
     */
    public void reloadCalibrations() {
        BaseConnection[] connections = this.getBaseConnections();
        for (BaseConnection c : connections) {
            if (c != null) {
                c.loadCalibrations();
                if (c instanceof AutonomousConnection) {
                    AutonomousConnection ic = (AutonomousConnection) c;
                    ic.writeCalibrations();
                }
            }
        }
    }

	/*
	**********************************************************************************
	* Registering Biting Events from Device
	*/
	
	public void registerBitingEvent (int eventType) {
		// Stamps the event with the current time and delegates to the two-argument overload.
		String timestamp = SharedFunctions.getTimestamp();
		this.registerBitingEvent(timestamp, eventType);
	}
	
	// This function handles a new biting event regardless of where it came from
    public void registerBitingEvent(String timestamp, int eventType) {
        RecordsDatabase db = new RecordsDatabase(this);
		// Opens, writes and closes the records database for each event, so the home screen refresh
		// that follows can read the new record.
		db.addValidation(timestamp, eventType);
		db.close();

		if (mainActivity != null) {
			mainActivity.refresh();
		}
    }

	public static void createToast (final String message) {
        // Callable from any thread; the toast takes its context from MainActivity.mService when
        // the runnable runs, so the service must still be set at that point.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            // This code must run on the main thread, so we use the main looper
            public void run() {
                Toast t = Toast.makeText(MainActivity.mService.getApplicationContext(), message, Toast.LENGTH_SHORT);
                t.show();
            }
        });
	}

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; the mask maps a negative
     * byte to 0 to 255, so -1 becomes 255 and then "FF", and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void createNotificationChannel() {
        // Notification channels exist only on Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getString(R.string.channel_name);
            String description = this.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Uses the same channel id as the notification built in onStartCommand; creating a
            // channel that already exists is allowed.
            NotificationChannel channel = new NotificationChannel(MainService.CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
