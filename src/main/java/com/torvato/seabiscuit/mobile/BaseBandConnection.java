/*
 * Keeps one MetaWear bracelet connected, streams its accelerometer into biting detection, and
 * drives its vibration motor. A fixed-rate Timer calls sendAsyncCallIfApplicable every five
 * seconds. That method compares the desired status with the actual state and issues at most one
 * asynchronous step: a BLE scan for the stored address, fetching the board from the bound
 * BtleService, connecting, or disconnecting. awaitingCallback records the pending step and its
 * completion clears it, while lastCallback lets a stuck step time out. Once connected, sample
 * streams readings into handleDatum, which checks them against the calibrations and calls
 * verifyBiting to send warning and confirm vibrations.
 */
package com.torvato.seabiscuit.mobile;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.mbientlab.metawear.Data;
import com.mbientlab.metawear.DeviceInformation;
import com.mbientlab.metawear.MetaWearBoard;
import com.mbientlab.metawear.Route;
import com.mbientlab.metawear.Subscriber;
import com.mbientlab.metawear.android.BtleService;
import com.mbientlab.metawear.builder.RouteBuilder;
import com.mbientlab.metawear.builder.RouteComponent;
import com.mbientlab.metawear.data.Acceleration;
import com.mbientlab.metawear.data.CartesianAxis;
import com.mbientlab.metawear.module.Accelerometer;
import com.mbientlab.metawear.module.AccelerometerMma8452q;
import com.mbientlab.metawear.module.Debug;
import com.mbientlab.metawear.module.Haptic;
import com.mbientlab.metawear.module.Settings;
import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.Datum;
import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SharedFunctions;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Fields here are read and written from the Timer thread, from the Handler's looper and from the
 * library's task continuations.
 */
public abstract class BaseBandConnection extends BaseConnection implements ServiceConnection {
    private static final String CID = "sr_mobile:BandCon";
    /**
     * Bluetooth address of the bracelet to use, loaded from the settings key the subclass
     * provides; the empty string means no bracelet, which keeps sendAsyncCallIfApplicable from
     * scanning.
     */
    public String desiredBracelet;
    /**
     * Exact firmware revisions accepted by validFirmwareVersion; any other revision string queues
     * FIRMWARE_UPDATE_REQUIRED.
     */
    private final String NEWEST_FIRMWARE_VERSION = "1.2.5";
    private final String NEWEST_FIRMWARE_VERSION_2 = "1.3.4";
    private final String NEWEST_FIRMWARE_VERSION_3 = "1.3.5";
    private final String NEWEST_FIRMWARE_VERSION_4 = "1.3.6";
    private final String NEWEST_FIRMWARE_VERSION_5 = "1.3.7";
    private final String NEWEST_FIRMWARE_VERSION_6 = "1.4.0";
    private final int CHECK_CONNECTION_INTERVAL = 5000;  // How long between attempts to restart Bluetooth
    /**
     * With the 5000 ms tick this is 11000 ms, so a pending step is abandoned on the first tick
     * more than 11 s after lastCallback, usually the third.
     */
    private final int CONNECTION_TIMEOUT_INTERVAL = CHECK_CONNECTION_INTERVAL + 6000;  // Time out the old connection request if it's been a while
    /**
     * 4750 ms, so a scan started on a tick is ended by its delayed stopBleScan before the next
     * tick at 5000 ms.
     */
    final int SCAN_LENGTH = CHECK_CONNECTION_INTERVAL - 250;
    /**
     * lastConnected feeds connectedRecently, lastDatumReceived feeds receivedDataRecently, and
     * lastCallback marks when the pending asynchronous step began, for the timeout in
     * sendAsyncCallIfApplicable.
     */
    private DateTime lastConnected = new DateTime();
    private DateTime lastDatumReceived = new DateTime();
    private DateTime lastCallback = new DateTime();
    /**
     * Device found by the scan; set only in the scan callback and cleared together with mwBoard in
     * disconnectAsync, so a null here sends the next cycle back to scanning.
     */
    public BluetoothDevice bracelet = null;
    public MetaWearBoard mwBoard = null;
    /**
     * Status from the last unexpected disconnect, shown by getConnectionStatus until a connect or
     * disconnect completes and resets it to 0.
     */
    private int lastErrorCode = 0;
    /**
     * Names the asynchronous step in flight; sendAsyncCallIfApplicable,
     * setBluetoothDeviceAsyncThroughScan and disconnectAsync start new work only while this is
     * NONE.
     */
    private AwaitingCallback awaitingCallback = AwaitingCallback.NONE;
    /**
     * Settings module of the connected board; null until readBattery runs, and checkBattery reads
     * through it.
     */
    private Settings settings;
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    private final IBinder mBinder = new BandBinder();
    private BtleService.LocalBinder serviceBinder;
    /**
     * Charge from the latest battery reading, or null until the first reading after a connection
     * arrives.
     */
    public Integer batteryPercent = null;
    /**
     * Created with no looper argument, so it runs on the constructing thread's looper; it carries
     * the scan stop timeout and the address match from scan results.
     */
    private Handler mHandler = new Handler();
    private ScanCallback api21ScanCallback = null;
    /**
     * Two seconds after a notification during which no confirm vibration is sent and shakes may
     * put the detector to sleep.
     */
    private final Duration GRACE_PERIOD = new Duration(2000);
    /**
     * Motor run time in milliseconds passed to Haptic.startMotor, and also the window that
     * isVibrating checks.
     */
    private final short VIBRATE_DURATION = 500;
    /**
     * Time of the last warning or confirm vibration from verifyBiting; null until the first one.
     */
    private DateTime lastNotification = null;
    /**
     * Target state that sendAsyncCallIfApplicable works toward; the constructor sets it to
     * CONNECTED only when a bracelet address is stored.
     */
    private DesiredStatus desiredStatus;
    private Timer reconnectTimer;

    /**
     * RECONNECT disconnects and then reverts to CONNECTED once the disconnect callback runs or the
     * step times out; FIRMWARE_UPDATE_REQUIRED disconnects and stays until queue sets another
     * status.
     */
    public enum DesiredStatus {
        CONNECTED, DISCONNECTED, RECONNECT, FIRMWARE_UPDATE_REQUIRED
    }

    /**
     * toString gives the label that getConnectionStatus shows while a step is pending.
     */
    public enum AwaitingCallback {
        SCAN, CONNECT, SHAKE, DISCONNECT, NONE;

        @Override
        public String toString() {
            switch(this) {
                case SCAN:
                    return "Scanning";

                case CONNECT:
                    return "Connecting";

                case SHAKE:
                    return "Setting up shake detection";

                case DISCONNECT:
                    return "Disconnecting";

                case NONE:
                    return "None";

                default:
                    return "error impossible switch fork. (awaitingCallback)";
            }
        }
    }
    /**
     * Static, so every instance shares it; each vibrate call sets it, and the shake handler uses
     * it to skip shakes within 800 ms of the motor starting.
     */
    private static DateTime lastVibration;

    // There needs to be a mechanism to insure two things:
    // 1.- That it connects whenever it isn't trying to or already connected.
    // 2.- That there are never two asynchronous Bluetooth calls at the same time.
    // Use these two flawed assumptions:
    // A.- connect(), disconnect(), scan(), and stopScan() are all potentially asynchronous.
    // B.- If there is no network traffic from the watch for a certain number of seconds, it needs to reconnect

    @Override
    public void updateGraph(Datum datum) {
        // Forwards only when the subclass currently returns an activity; otherwise the datum is
        // not drawn.
        BaseBandActivity activity = getBandActivity();
        if (activity != null) {
            activity.updateGraphThroughThread(datum);
        }
    }

    // Methods
    public BaseBandConnection() {
        // The service binds asynchronously, so serviceBinder stays null until onServiceConnected;
        // settings are loaded before the status is chosen because desiredBracelet decides it.
        Log.d(CID, "Creating BandBaseConnection");

        // Bind to the service
        MainActivity.mService.getApplicationContext().bindService(new Intent(MainActivity.mService, BtleService.class), BaseBandConnection.this, Context.BIND_AUTO_CREATE);
        loadSettings();
        if (desiredBracelet.equals("")) {
            desiredStatus = DesiredStatus.DISCONNECTED;
        } else {
            desiredStatus = DesiredStatus.CONNECTED;
        }
        // The Timer runs on its own background thread, first after 5000 ms and then every 5000 ms.
        reconnectTimer = new Timer();
        reconnectTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                reconnectTimerMethod();
            }
        }, CHECK_CONNECTION_INTERVAL, CHECK_CONNECTION_INTERVAL);
    }

    /**
     * The subclass supplies the settings key under which the bracelet address is stored, and the
     * activity that shows status and graphs, which may be null.
     */
    public abstract String getBandAddressKey();
    public abstract BaseBandActivity getBandActivity();

    public void onDestroy() {
        // Setting DISCONNECTED first keeps any callback that reruns sendAsyncCallIfApplicable from
        // scanning or connecting again; the timer is cancelled before the disconnect, and the
        // service is unbound last.
        Log.d(CID, "Destroying BandBaseConnection");
        desiredStatus = DesiredStatus.DISCONNECTED;
        if (reconnectTimer == null) {
            Log.d(CID, "reconnectTimer is null");
        } else {
            reconnectTimer.cancel();
        }
        disconnectAsync();

        MainActivity.mService.getApplicationContext().unbindService(this);
    }

    @Override
    public BaseConnectionActivity getActivity() {
        return getBandActivity();
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        SettingsDatabase database = new SettingsDatabase(MainActivity.mService);
        // An empty value means no bracelet has been chosen.
        desiredBracelet = database.getTextSettingValue(getBandAddressKey());
        Log.d(CID, String.format("loading desiredBracelet %s in BaseBandConnection", desiredBracelet));
        database.close();
    }

    @Override
    public String getAddress() {
        // Returns the text null, not a null reference.
        return "null";
    }

    public boolean receivedDataRecently() {
        // True within 5 s of the last accelerometer sample; the subscriber in sample refreshes
        // lastDatumReceived.
        return lastDatumReceived.plus(new Duration(5000)).isAfterNow();
    }

    private boolean connectedRecently() {
        // True within 10 s of the last completed connect, which gives a fresh connection time to
        // start streaming before the no-data check forces a reconnect.
        return lastConnected.plus(new Duration(10000)).isAfterNow();
    }

    private void reconnectTimerMethod() {
        // Runs on every Timer tick: it advances the connection state, refreshes the UI text, and
        // then requests a battery reading.
        sendAsyncCallIfApplicable();
        updateConnectionStatusInUI();
        checkBattery();
    }

    private void checkBattery() {
        // Reads only when the board is connected, meant to stay connected, and idle, so the read
        // never overlaps another Bluetooth step; the value arrives through the route that
        // readBattery sets up.
        if (settings != null
                && connectionStatus == ConnectionStatus.CONNECTED
                && desiredStatus == DesiredStatus.CONNECTED
                && awaitingCallback == AwaitingCallback.NONE) {
            settings.battery().read();
        }
    }
    public void queue(DesiredStatus desiredStatus) {
        // Clearing the address on DISCONNECTED stops the scan branch from finding the bracelet
        // again, and the state machine then runs at once instead of waiting for the next tick.
        Log.d(CID, "Setting desired status to " + desiredStatus);
        this.desiredStatus = desiredStatus;
        if (desiredStatus == DesiredStatus.DISCONNECTED) {
            desiredBracelet = "";
        }
        sendAsyncCallIfApplicable();
    }

    public void sendAsyncCallIfApplicable() {
        // Issues at most one step per call, chosen in order: scan when an address is stored but no
        // device is known, fetch the board when a device is known but has no board, otherwise act
        // on desiredStatus. Example with an address stored after start: the first tick scans, the
        // scan's stopBleScan fetches the board, and the next tick finds DISCONNECTED and calls
        // connectAsync.
        if (awaitingCallback == AwaitingCallback.NONE) {
            if (!desiredBracelet.equals("") && bracelet == null &&
                    (desiredStatus == DesiredStatus.CONNECTED || desiredStatus == DesiredStatus.RECONNECT)) { // Check connected? We might have received data recently, but how can we verify?
                setBluetoothDeviceAsyncThroughScan();
            } else if (bracelet != null && mwBoard == null) {
                    Log.d(CID, "Setting mwBoard from bracelet");
                // Only obtains the board object; connecting waits for a later call.
                mwBoard = serviceBinder.getMetaWearBoard(bracelet);
            } else { // mwBoard != null
                    switch (desiredStatus) {
                        case CONNECTED:
                            if (connectionStatus == ConnectionStatus.CONNECTED) {
                                // Connected but silent for 5 s and not connected within the last
                                // 10 s: switching to RECONNECT makes the next call disconnect, the
                                // disconnect callback turns it back into CONNECTED, and the cycle
                                // rescans and reconnects.
                                if (!receivedDataRecently() && !connectedRecently()) {
                                    Log.d(CID, "Reconnecting from no data");
                                    desiredStatus = DesiredStatus.RECONNECT;
                                }
                                // Runs on every call while connected; a revision outside the
                                // accepted list queues FIRMWARE_UPDATE_REQUIRED.
                                checkFirmwareVersion();
                            } else { // getConnectionStatus() == ConnectionStatus.DISCONNECTED
                                Log.d(CID, "Initializing reconnection");
                                connectAsync();
                            }
                            break;
                        // RECONNECT has no break, so after logging it runs the DISCONNECTED branch
                        // and disconnects a connected board.
                        case RECONNECT: Log.d(CID, "Reconnecting");
                        case DISCONNECTED:
                            if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                                // Everything is fine
                            } else { // getConnectionStatus() == ConnectionStatus.CONNECTED
                                stopAccelerometer();
                                disconnectAsync();
                            }
                            break;
                        // Disconnects but keeps the status, so the bracelet stays off until queue
                        // sets another status.
                        case FIRMWARE_UPDATE_REQUIRED: Log.d(CID, "Need firmware update");
                            if (connectionStatus != ConnectionStatus.DISCONNECTED) {
                                Log.d(CID, "Disconnecting from out-of-date firmware");
                                disconnectAsync();
                            }
                            break;
                        default:
                            Log.d(CID, "INTERNAL ERROR. Default should not be reached.");
                    }
            }
            updateConnectionStatusInUI();
        } else {
            Log.d(CID, "Awaiting callback " + awaitingCallback.toString());
            // Gives up on the pending step after 11 s without its callback; connectionStatus is
            // forced to DISCONNECTED and a pending reconnect becomes a plain connect, so the next
            // tick starts over.
            if (lastCallback.plus(CONNECTION_TIMEOUT_INTERVAL).isBeforeNow()) {
                awaitingCallback = AwaitingCallback.NONE;
                Log.d(CID, "Callback timed out");
                connectionStatus = ConnectionStatus.DISCONNECTED;
                if (desiredStatus == DesiredStatus.RECONNECT) {
                    Log.d(CID, "Desired reconnect replaced with connect");
                    desiredStatus = DesiredStatus.CONNECTED;
                }
            }
            updateConnectionStatusInUI();
        }

     }

    public void connectAsync() {
        // Expects bracelet to be set, since its name and address are logged before any check. The
        // step is marked pending first, so ticks wait on it; if the connect never reports back,
        // including when serviceBinder is null, the 11 s timeout clears it.
        awaitingCallback = AwaitingCallback.CONNECT;
        lastCallback = new DateTime();
        updateConnectionStatusInUI();

        Log.d(CID, String.format("Attempting to connect to %s %s", bracelet.getName(), bracelet.getAddress()));

        if (serviceBinder != null) {
            Log.d(CID, "Issued asynchronous connect call");
            mwBoard = serviceBinder.getMetaWearBoard(bracelet);
            mwBoard.connectAsync().continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    // A failed connect only clears the pending step; connectionStatus stays
                    // DISCONNECTED, so the next tick calls connectAsync again.
                    if (task.isFaulted()) {
                        Log.d(CID, "Failed to connect");
                        BaseBandConnection.this.awaitingCallback = AwaitingCallback.NONE;
                    } else {
                        Log.d(CID, "Connected");
                        connected();
                    }
                    return null;
                }
            });
            // Only logs; after a drop, the lack of data later triggers the no-data reconnect in
            // sendAsyncCallIfApplicable.
            mwBoard.onUnexpectedDisconnect(new MetaWearBoard.UnexpectedDisconnectHandler() {
                @Override
                public void disconnected(int status) {
                    Log.d(CID, "Unexpectedly lost connection: " + status);
                }
            });
        } else {
            Log.d(CID, "service binder is null");
        }
        // A disconnect requested while connecting also clears the stored address, so the scan
        // branch does not restart afterwards.
        if (desiredStatus == DesiredStatus.DISCONNECTED) {
            Log.d(CID, "Setting desiredBracelet to empty string");
            desiredBracelet = "";
        }
    }

    private void connected() {
        // Runs in the connect continuation. tearDown removes routes left on the board before
        // sample and readBattery add new ones; connectionStatus becomes CONNECTED only after that
        // setup is issued, and lastConnected starts the 10 s window that holds off the no-data
        // reconnect.
        Log.d(CID, "Connected to " + mwBoard.getModel());
        Log.d(CID, "Removing old routes");
        mwBoard.tearDown();
        if (awaitingCallback == AwaitingCallback.CONNECT) {
            awaitingCallback = AwaitingCallback.NONE;
        } else {
            Log.d(CID, "Not awaiting CONNECT at connected()." );
        }
        Log.d(CID, "Connected to MetaWear");

        sample();
        readBattery();

        connectionStatus = ConnectionStatus.CONNECTED;
        updateConnectionStatusInUI();
        lastConnected = new DateTime();
        lastErrorCode = 0;
    }

    private void readBattery() {
        // Each connection adds a route that stores the charge into batteryPercent; resetting it to
        // null first means no stale charge is shown until the first read that checkBattery
        // requests.
        settings = mwBoard.getModule(Settings.class);
        batteryPercent = null;
        configureMetaWearSettings();

        Log.d(CID, "reading battery");
        settings.battery().addRouteAsync(new RouteBuilder() {
            @Override
            public void configure(RouteComponent source) {
                source.stream(new Subscriber() {
                    @Override
                    public void apply(Data data, Object... env) {
                        BaseBandConnection.this.batteryPercent = (int) data.value(Settings.BatteryState.class).charge;
                    }
                });
            }
        }).continueWith(new Continuation<Route, Void>() {
            @Override
            public Void then(Task<Route> task) throws Exception {
                return null;
            }
        });
    }

    private void disconnected() {
        // Clears only a pending DISCONNECT and leaves any other pending step in place, then marks
        // the board disconnected and clears the error code.
        if (awaitingCallback == AwaitingCallback.DISCONNECT) {
            awaitingCallback = AwaitingCallback.NONE;
            Log.d(CID, "Disconnected from MetaWear");
        } else {
            Log.d(CID, "Not awaiting DISCONNECT at disconnect().");
        }

        connectionStatus = ConnectionStatus.DISCONNECTED;
        updateConnectionStatusInUI();
        lastErrorCode = 0;
    }

    private void failure() {
        Log.d(CID, "Failed to connect");
    }

    private void unexpectedDisconnect(int status) {
        // Treats the drop as the end of a pending connect, records the status for
        // getConnectionStatus, and reruns the state machine so a reconnect can start at once.
        if (awaitingCallback == AwaitingCallback.CONNECT) {
            awaitingCallback = AwaitingCallback.NONE;
        } else {
            Log.d(CID, "Internal Error. Failure on awaiting callback CONNECT");
        }

        connectionStatus = ConnectionStatus.DISCONNECTED;
        lastErrorCode = status;
        Log.d(CID, "Status " + status);

        updateConnectionStatusInUI();
        sendAsyncCallIfApplicable();
    }

    /**
     * Compares major, minor and patch numerically and returns true when the device version is
     * equal or newer. A null or unparseable device version, and an unparseable required version,
     * count as satisfying. Example: device 1.3.4 against required 1.3.5 ties on 1 and 3, then 5 <
     * 4 is false, so the result is false.
     */
    public static boolean firmwareIsAtLeast(String deviceFirmwareVersion, String requiredFirmwareVersion) {
        if (deviceFirmwareVersion == null) { return true; }
        // Only exact three-part dotted numbers match, because matches needs the whole string to
        // fit.
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher matcher = pattern.matcher(requiredFirmwareVersion);
        if (!matcher.matches()) {
            Log.d(CID, "DANGER! You have in unparsible firmware version hard-coded");
            return true;
        }
        int requiredFirmwareMajor = Integer.parseInt(matcher.group(1));
        int requiredFirmwareMinor = Integer.parseInt(matcher.group(2));
        int requiredFirmwarePatch = Integer.parseInt(matcher.group(3));

        if (deviceFirmwareVersion == null) {
            Log.d(CID, "No device firmware version");
            return true;
        }
        matcher = pattern.matcher(deviceFirmwareVersion);
        if (!matcher.matches()) { return true; }
        int firmwareMajor = Integer.parseInt(matcher.group(1));
        int firmwareMinor = Integer.parseInt(matcher.group(2));
        int firmwarePatch = Integer.parseInt(matcher.group(3));

        // The first part that differs decides, so 2.0.0 counts as at least 1.9.9 even though 9 is
        // larger than 0.
        if (requiredFirmwareMajor != firmwareMajor) {
            return requiredFirmwareMajor < firmwareMajor;
        } else if (requiredFirmwareMinor != firmwareMinor) {
            return requiredFirmwareMinor < firmwareMinor;
        } else if (requiredFirmwarePatch != firmwarePatch) {
            return requiredFirmwarePatch < firmwarePatch;
        } else {
            return true;
        }
    }

    private boolean validFirmwareVersion(String string) {
        // Accepts only exact matches with the six listed revisions, so a revision not in the list,
        // such as 1.4.1, is rejected.
        if (string.equals(NEWEST_FIRMWARE_VERSION)) { return true; }
        if (string.equals(NEWEST_FIRMWARE_VERSION_2)) { return true; }
        if (string.equals(NEWEST_FIRMWARE_VERSION_3)) { return true; }
        if (string.equals(NEWEST_FIRMWARE_VERSION_4)) { return true; }
        if (string.equals(NEWEST_FIRMWARE_VERSION_5)) { return true; }
        if (string.equals(NEWEST_FIRMWARE_VERSION_6)) { return true; }
        Log.d(CID, "firmware is " + string);
        return false;
    }

    private void checkFirmwareVersion() {
        if (mwBoard != null) {
            // A null result changes nothing; a revision not in the accepted list goes through
            // queue, which reruns the state machine and disconnects right away when no other step
            // is pending.
            mwBoard.readDeviceInformationAsync().continueWith(new Continuation<DeviceInformation, Void>() {
                @Override
                public Void then(Task<DeviceInformation> task) throws Exception {
                    if (task.getResult() != null) {
                        String firmwareRevisionString = task.getResult().firmwareRevision;
                        if (!validFirmwareVersion(firmwareRevisionString)) {
                            Log.d(CID, "You need to update your firmware");
                            queue(DesiredStatus.FIRMWARE_UPDATE_REQUIRED);
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Starts one BLE scan, marked SCAN with lastCallback set so the timeout can clear it. The
     * delayed stopBleScan ends it after 4750 ms even when nothing matched, and a match ends it
     * early. If no scanner is available the step stays SCAN until the 11 s timeout.
     */
    @TargetApi(22) private void setBluetoothDeviceAsyncThroughScan() {
        if (awaitingCallback == AwaitingCallback.NONE) {
            if (desiredBracelet.equals("")) {
                Log.d(CID, "No need to set null bracelet");
            } else {
                Log.d(CID, "setting device asynchronously through scan");
                awaitingCallback = AwaitingCallback.SCAN;
                lastCallback = new DateTime();
                updateConnectionStatusInUI();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopBleScan();
                    }
                }, SCAN_LENGTH);
                api21ScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, final ScanResult result) {
                        super.onScanResult(callbackType, result);
                        // Only results that carry a scan record with service UUIDs are considered
                        if (result.getScanRecord() == null) {  }
                        else if (result.getScanRecord().getServiceUuids() == null) {  }
                        else {
                            // The address check runs on the handler's looper, the same one as the
                            // delayed stop, so setting bracelet and stopping the scan happen in
                            // order.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Matches by exact address string, so the stored address must
                                    // be in the same format the scanner reports.
                                    if (result.getDevice().getAddress().equals(desiredBracelet)) {
                                        BaseBandConnection.this.bracelet = result.getDevice();
                                        Log.d(CID, String.format("Bracelet %s initalized", desiredBracelet));
                                        stopBleScan();
                                    }
                                }
                            });
                        }
                    }
                };

                if (MainService.btAdapter.getBluetoothLeScanner() != null) {
                    MainService.btAdapter.getBluetoothLeScanner().startScan(api21ScanCallback);
                } else {
                    Log.d(CID, "Not starting connection yet. btAdapter is null");
                }
            }
        } else {
            Log.d(CID, "Error in setBluetoothDeviceAsyncThroughScan");
        }
    }

    public void stopBleScan() {
        // Stops only while a scan is pending, so a match followed by the delayed timeout stops the
        // scan once. It always reruns the state machine, which fetches the board once bracelet is
        // set.
        if (awaitingCallback == AwaitingCallback.SCAN) {
            Log.d(CID, "stopBleScan");
            if (MainService.btAdapter.getBluetoothLeScanner() != null) {
                MainService.btAdapter.getBluetoothLeScanner().stopScan(api21ScanCallback);
                awaitingCallback = AwaitingCallback.NONE;
                lastCallback = new DateTime();
            } else {
                Log.d(CID, "Cannot stop scan without Bluetooth scanner");
            }
        } else {
            Log.d(CID, "Cannot stop scan. Scan already stopped.");
        }
        sendAsyncCallIfApplicable();
    }

    // API wrappers

    public void disconnectAsync() {
        // Marks DISCONNECT before issuing the call so no other step starts. bracelet and mwBoard
        // are cleared right after the call is issued, without waiting for it, so the next cycle
        // scans for the device again. When Bluetooth is off it returns with DISCONNECT pending,
        // and the 11 s timeout in sendAsyncCallIfApplicable clears it.
        if (awaitingCallback == AwaitingCallback.NONE) {
            awaitingCallback = AwaitingCallback.DISCONNECT;
            lastCallback = new DateTime();
            if (mwBoard != null) {
                if (!MainService.btAdapter.isEnabled()) { Log.d(CID, "Cannot disconnect without enabled Bluetooth"); return; }
                stopAccelerometer();
                Log.d(CID, "Disconnecting asynchronously");
                try {
                    mwBoard.disconnectAsync().continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                                // Runs whether or not the disconnect faulted; a pending RECONNECT
                                // becomes CONNECTED and the state machine reruns so the reconnect
                                // begins.
                                Log.d(CID, "Disconnected");
                                BaseBandConnection.this.connectionStatus = ConnectionStatus.DISCONNECTED;
                                if (desiredStatus == DesiredStatus.RECONNECT) {
                                    desiredStatus = DesiredStatus.CONNECTED;
                                }
                            if (awaitingCallback == AwaitingCallback.DISCONNECT) {
                                awaitingCallback = AwaitingCallback.NONE;
                            }
                            BaseBandConnection.this.sendAsyncCallIfApplicable();
                            return null;
                        }
                    });
                } catch (NullPointerException e) {
                    Log.d(CID, "MetaWear disconnectAsync() crashed");
                }

                bracelet = null;
                mwBoard = null;
            } else {
                Log.e(CID, "Could not disconnect null board");
            }
        } else {
            Log.d(CID, "Awaiting callback. Cannot disconnect.");
        }
    }

    public void stopAccelerometer() {
        // Stops the MMA8452Q module only when a board exists and Bluetooth is on; a
        // NullPointerException from the library is logged and not rethrown.
        try {
            if (mwBoard != null && MainService.btAdapter.isEnabled()) {
                AccelerometerMma8452q accelerometer = mwBoard.getModule(AccelerometerMma8452q.class);
                if (accelerometer != null) {
                    accelerometer.stop();
                } else {
                    Log.d(CID, "Could not find accelerometer to stop");
                }
            } else {
                Log.d(CID, "Could not stop accelerometer on null mwBoard");
            }
        } catch (NullPointerException e) {
            Log.d(CID, "MetaWear function getModule() crashed");
        }
    }

    // The crux of vibration
    private boolean withinGracePeriod(DateTime now) {
        // True for 2 s after the last notification; false when there has been none.
        return (lastNotification != null && now.isBefore(lastNotification.plus(GRACE_PERIOD)));
    }

    private boolean outsideLastNotification(DateTime now) {
        // True before any notification, or once the trigger time plus 2 s has passed since the
        // last one, which starts a new warning.
        return (lastNotification == null ||
                now.isAfter(lastNotification.plus(triggerTime).plus(new Duration(2000))));
    }

    public void verifyBiting (Datum datum) {
        // now is taken before lastNotification is reset, so right after a warning now is still
        // inside the grace period and no confirm is sent. Example: the first bite warns at time 0;
        // later calls before 2 s do nothing; a call at 2 s or later, before the trigger time plus
        // 2 s has passed, sends the confirm and records a biting event.
        DateTime now = new DateTime();
        if (!isSleeping()) {
            if (outsideLastNotification(now)) {
                Log.d(CID, "Sending warning vibration");
                vibrate();
                lastNotification = new DateTime();
            }
            if (!withinGracePeriod(now)) {
                Log.d(CID, "Sending confirm vibration");
                vibrate();
                lastNotification = new DateTime();
                MainActivity.mService.registerBitingEvent(SharedConstants.BITING_TRUE);
            }
        }
    }

    // True while the motor is still running from the last notification
    boolean isVibrating() {
        // Measured from lastNotification, which verifyBiting sets just after starting the motor,
        // over VIBRATE_DURATION ms.
        if (lastNotification == null) { return false; }
        else {
            return (new DateTime()).isBefore((lastNotification.plus(new Duration(VIBRATE_DURATION))));
        }
    }

    public void vibrate() {
        // Needs a connected board, because mwBoard is used without a null check.
        Log.d(CID, "Vibrating");
        lastVibration = new DateTime();
        // Make this asynchronous?
        SettingsDatabase database = new SettingsDatabase(MainActivity.mService);
        final int BASE_VALUE = 50;
        int vibrationPercent = database.getIntegerSettingValue(SettingsDatabase.BRACELET_VIBRATE_INTENSITY);
        database.close();

        // Maps a stored percent of 0 to 100 onto a strength of 50 to 100; the halving is integer
        // division, so 75 gives 37 + 50 = 87.0.
        float vibrationFloat = vibrationPercent / 2 + BASE_VALUE;
        mwBoard.getModule(Haptic.class).startMotor(vibrationFloat, VIBRATE_DURATION);

    }

    public String getConnectionStatus() {
        // Priority order: a stored error code, then Bluetooth disabled, then firmware update
        // needed, then the pending step's label, and only when idle the connection status with
        // battery. Code 133 gets its own reconnecting text; other nonzero codes print the number.
        if (lastErrorCode == 133) { return "Reconnecting [133]"; }
        else if (lastErrorCode != 0) { return String.format("Connection Error %s", lastErrorCode); }
        else {
            if (!MainService.btAdapter.isEnabled()) {
                return "It looks like your Bluetooth might be disabled. Please re-enable it so the bracelet can connect.";
            } else if (desiredStatus == DesiredStatus.FIRMWARE_UPDATE_REQUIRED) {
                return "Please update your firmware";
            } else {
                if (awaitingCallback == AwaitingCallback.NONE) {
                    return connectionStatus.toString(batteryPercent);
                } else {
                    return awaitingCallback.toString();
                }
            }
        }
    }

    // Data collection
    public void sample() {
        // Called from connected. tearDown clears earlier routes, then the accelerometer is set to
        // 1 Hz with an 8 g range and streamed into handleDatum, each sample refreshing
        // lastDatumReceived for the no-data check. Streaming starts in the continuation, after the
        // route request completes, and shake detection is set up on the same board.
        Log.d(CID, "Running sample() method");
        if (MainService.btAdapter.isEnabled()) {
            try {
                mwBoard.tearDown();
                final Accelerometer acc= mwBoard.getModule(Accelerometer.class);
                        ((Accelerometer.ConfigEditor)acc.configure())
                        .odr(1f)
                        .range(8.f)
                                .commit();
                acc.acceleration().addRouteAsync(new RouteBuilder() {
                    @Override
                    public void configure(RouteComponent source) {
                        source.stream(new Subscriber() {
                            @Override
                            public void apply(Data data, Object ... env) {
                                final Acceleration acceleration = data.value(Acceleration.class);
                                float x = acceleration.x();
                                float y = acceleration.y();
                                float z = acceleration.z();
                                BaseBandConnection.this.lastDatumReceived = new DateTime();
                                handleDatum(new Datum(SharedFunctions.getTimestamp(), x, y, z));
                            }
                        });
                    }
                }).continueWith(new Continuation<Route, Void>() {
                    @Override
                    public Void then(Task<Route> task) throws Exception {
                        Log.d(CID, "Continuing accelerometer");
                        acc.acceleration().start();
                        acc.start();
                        return null;
                    }
                });
                configureShakeDetection(mwBoard);
            } catch (NullPointerException e) {
                Log.d(CID, "getModule() crashed.");
            }
        } else {
            Log.d(CID, "Cannot sample, bluetooth is disabled");
        }
    }

    private void configureMetaWearSettings() {
    }

    private void configureShakeDetection(MetaWearBoard mwBoard) {
        // Configures the MMA8452Q at 1.56 Hz with an 8 g range and shake detection on the X axis;
        // shake events go to a subscriber, and detection starts once the route request completes.
        final AccelerometerMma8452q accMma8452q = mwBoard.getModule(AccelerometerMma8452q.class);
                accMma8452q.configure()
                        .odr(AccelerometerMma8452q.OutputDataRate.ODR_1_56_HZ)
                        .range(AccelerometerMma8452q.FullScaleRange.FSR_8G)
                        .commit();
                accMma8452q.shake().configure()
                        .axis(CartesianAxis.X)
                        .commit();
                accMma8452q.shake().addRouteAsync(new RouteBuilder() {
                    @Override
                    public void configure(RouteComponent source) {
                        source.stream(new Subscriber() {
                            @Override
                            public void apply(Data data, Object... env) {
                                // The setting is read from the database on each shake; a value of
                                // 1 turns shake-to-sleep off.
                                int shakeSleepProperty = 0;
                                SettingsDatabase database = new SettingsDatabase(MainActivity.mService.getApplicationContext());
                                shakeSleepProperty = database.getIntegerSettingValue(SettingsDatabase.DISABLE_SHAKE_SLEEP);
                                database.close();
                                if (shakeSleepProperty != 1) {
                                    // Ignore shakes that happen from vibrating
                                    if (withinGracePeriod(new DateTime()) && lastVibration.plus(800).isBeforeNow()) {
                                        // A shake counts only within 2 s of a notification and at
                                        // least 800 ms after the motor last started; shakes within
                                        // 500 ms of lastNotification are dropped as well.
                                        if (isVibrating()) {

                                            Log.d(CID, "Ignoring shake caused by vibrating motor");
                                        } else {
                                            Log.d(CID, "Sleeping from shake");
                                            sleep();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }).continueWith(new Continuation<Route, Void>() {
                    @Override
                    public Void then(Task<Route> task) throws Exception {
                        accMma8452q.shake().start();
                        accMma8452q.start();
                        Log.d(CID, "Started shake detection");
                        return null;
                    }
                });
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(CID, "MetaWear service connected");
        serviceBinder = (BtleService.LocalBinder) iBinder;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // serviceBinder keeps its last value.
        Log.d(CID, "MetaWear service disconnected");
    }

    // Meta methods

    public void updateConnectionStatusInUI() {
        // Looks up the activity on each call, since the subclass may return null.
        if (getBandActivity() != null) {
            getBandActivity().updateConnectionStatusThroughThread();
        }
    }

    public class BandBinder extends Binder {
        /**
         * Gives the holder of the binder direct access to this connection object.
         */
        BaseBandConnection getService() {
            return BaseBandConnection.this;
        }
    }

    @Override
    public boolean deviceIsConnected() {
        // Reports whether a device was found by scanning, not whether the link is up; bracelet
        // stays set until disconnectAsync clears it.
        return (bracelet != null);
    }

    public void jumpToBootloader() {
        // Needs a connected board; the returned task is not awaited.
        Debug debug = mwBoard.getModule(Debug.class);
        debug.jumpToBootloaderAsync();
    }

    public double getCalibrationRadius() {
        // Distance passed to every Calibration.triggers check in isBiting.
        return 0.35;
    }

    public void handleDatum(Datum datum) {
        // A sample that triggers any calibration updates mostRecentTrigger. verifyBiting runs only
        // when no non-triggering sample was seen within the last trigger time, the detector is
        // awake, and the sample's own time is within the trigger time. Example: while samples
        // trigger without a break, verifyBiting first runs once the last non-triggering sample is
        // older than the trigger time.
        Calibration calibration = isBiting(datum);
        DateTime now = SharedFunctions.stringToDateTime(datum.timestamp, MainActivity.mService);
        if (calibration != null) {
            mostRecentTrigger = now;
            if ((mostRecentNoTrigger == null || mostRecentNoTrigger.plus(triggerTime).isBeforeNow()) && !isSleeping() && !mostRecentTrigger.plus(triggerTime).isBeforeNow()) {
                verifyBiting(datum);
            }
        } else { // !bite
            mostRecentNoTrigger = now;
        }
        // Every sample, triggering or not, is saved for graph reloads and drawn.
        saveGraphReloadData(datum);
        updateGraph(datum);
    }

    private Calibration isBiting(Datum datum) {
        // Returns the first matching calibration in list order, or null when none triggers,
        // including for an empty list.
        for (Calibration calibration : calibrations) {
            if (calibration.triggers(datum, getCalibrationRadius())) { return calibration; }
        }
        return null;
    }

    /**
     * Starts at SharedConstants.LONG_TIME_AGO until the first triggering sample.
     */
    public DateTime mostRecentTrigger = SharedConstants.LONG_TIME_AGO;
    /**
     * Starts at construction time, so no bite is verified until at least the trigger time has
     * passed after construction.
     */
    public DateTime mostRecentNoTrigger = new DateTime();
}
