/*
 * Tests drive the phone side of the watch link: each test talks to the `WearConnection` held by
 * the `MainService` that `Host` starts. Most tests feed it fake data-layer events, then check the
 * `WearActivity` list and graph, the records and calibrations databases, and the phone's sleep
 * state. `changed()` wraps a `DataMap` as one changed item under a path, which is the shape
 * `onDataChanged` receives. The last test carries the phone's state to the watch through
 * `Watch.sync` and reads it back from the static fields of `AccelerometerSamplerService`.
 */
package com.torvato.seabiscuit.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.ListView;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.Datum;
import com.torvato.seabiscuit.shared.SyncData;
import com.torvato.seabiscuit.wear.AccelerometerSamplerService;
import com.torvato.seabiscuit.wear.Watch;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WearPhoneTest {
    private MainService service;

    @Before
    public void setUp() {
        // The executor drops every task, so `AsyncTask` background work never runs; the assertions
        // see only work done on the calling thread or posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        service = Host.startPhone();
    }

    @After
    public void tearDown() {
        // Undoes the `Host.startPhone` of `setUp` after every test, so each test starts from a
        // fresh phone service.
        Host.tearDown();
    }

    /** Plays the Wear data layer: one changed data item on {@code path}. */
    private static DataEventBuffer changed(final String path, DataMap map) {
        final byte[] data = map.toByteArray();
        final DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse("wear://watch" + path); }
            public byte[] getData() { return data; }
            public DataItem setData(byte[] bytes) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        final DataEvent event = new DataEvent() {
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // `DataHolder.empty(0)` holds no rows, so only the overridden iterator supplies the event;
        // each `iterator()` call starts a new pass over the one-element list, so the buffer can be
        // walked more than once.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        };
    }

    /**
     * The `biting` flag picks the outcome: the second test shows 1 logs a verification and 0 puts
     * the phone to sleep.
     */
    private static DataMap validation(int biting) {
        DataMap map = new DataMap();
        map.putString("timestamp", "2026-12-10_12:00:00.5");
        map.putInt("biting", biting);
        return map;
    }

    @Test
    public void theSmartwatchScreenListsTheWatchCalibrationsAndGraphsItsSamples() {
        CalibrationsDatabase calibrations = new CalibrationsDatabase(Host.app());
        // The watch calibration is stored before launch, so the activity finds it when it builds
        // its list, and the list shows one row.
        calibrations.addCalibration(calibrations.getWritableDatabase(), CalibrationsDatabase.Device.WEAR, null, "Thumb", 1, 2, 3, 1);
        calibrations.close();
        WearActivity activity = Host.launch(WearActivity.class, null).get();
        assertEquals(1, ((ListView) activity.findViewById(R.id.calibration_list)).getAdapter().getCount());

        DataMap sample = new DataMap();
        sample.putString("timestamp", "2026-12-10_12:00:00.5");
        sample.putFloat("x", 1.5f);
        sample.putFloat("y", -2f);
        sample.putFloat("z", 9f);
        // The count path carries one accelerometer sample; `Host.idle` then runs what was posted
        // to the main thread, which is how the sample reaches the activity.
        service.wearService.onDataChanged(changed("/com.torvato.seabiscuit.count", sample));
        Host.idle();

        // The graph data's first entry is the sample just sent (y = -2), the same object the
        // activity keeps as `lastDatum`, and its z of 9 is the highest value in the z series.
        Datum datum = service.wearService.getGraphReloadData()[0];
        assertEquals(-2, datum.y, 0);
        assertEquals(datum, activity.lastDatum);
        assertEquals(9, activity.seriesZ.getHighestValueY(), 0);
    }

    @Test
    public void watchValidationsLogAnEventOrPutThePhoneToSleep() {
        // `biting` 1 leaves one verification readable through `getVerifications(1)` and does not
        // put the phone to sleep.
        service.wearService.onDataChanged(changed("/com.torvato.seabiscuit.validate", validation(1)));
        RecordsDatabase records = new RecordsDatabase(Host.app());
        assertEquals(1, records.getVerifications(1).length);
        records.close();
        assertTrue(!BaseConnection.isSleeping());

        // No `Host.idle` runs between the event and the check, so `onDataChanged` sets the sleep
        // state on the calling thread.
        service.wearService.onDataChanged(changed("/com.torvato.seabiscuit.validate", validation(0)));
        assertTrue(BaseConnection.isSleeping());
    }

    @Test
    public void aCalibrationAddedForTheWatchIsStoredAsAWatchCalibration() {
        WearActivity activity = Host.launch(WearActivity.class, null).get();
        // The connection is marked connected and given one datum (1, 2, 3) before the activity
        // adds a calibration, and the stored calibration takes its z of 3 from that datum.
        service.wearService.onConnected(null);
        service.wearService.onReceiveDatum(new Datum("2026-12-10_12:00:00.5", 1, 2, 3));
        Host.idle();

        activity.addCalibration(activity.findViewById(R.id.calibration_list));

        Calibration[] watch = service.wearService.calibrations;
        assertEquals(1, watch.length);
        assertEquals(CalibrationsDatabase.Device.WEAR.getValue(), watch[0].device);
        assertEquals(3, watch[0].z, 0);
        assertEquals(1, ((ListView) activity.findViewById(R.id.calibration_list)).getAdapter().getCount());
    }

    @Test
    public void theSyncDataOfTheWatchConnectionReadsBackWholeOnTheWatch() throws Exception {
        CalibrationsDatabase calibrations = new CalibrationsDatabase(Host.app());
        calibrations.addCalibration(calibrations.getWritableDatabase(), CalibrationsDatabase.Device.WEAR, null, "Thumb", 1, 2, 3, 0.5);
        calibrations.close();
        // Reloading pulls the new row into `wear.calibrations`, and `sleep()` marks the phone
        // asleep, so the sync below carries both.
        service.reloadCalibrations();
        BaseConnection.sleep();
        WearConnection wear = service.wearService;

        // The trigger time goes out in whole seconds and the watch reads it back as 1000 ms, so
        // the phone's trigger time is 1 s here.
        Watch.sync(new SyncData(WearConnection.triggerTime.getStandardSeconds(), MainService.habitName, wear.calibrations,
                WearConnection.getSleeping(), WearConnection.sleepTime));

        // The calibrations are compared as text, field by field as `toString` prints them.
        assertEquals(wear.calibrations[0].toString(), AccelerometerSamplerService.calibrations[0].toString());
        assertEquals(1000, AccelerometerSamplerService.triggerTime.getMillis());
        assertEquals("bit my nails", AccelerometerSamplerService.habitName);
        assertEquals(WearConnection.getSleeping(), AccelerometerSamplerService.sleeping);
        // The sleep time of 180000 ms (3 minutes) reaches the watch unchanged, and the sleep
        // moment sent just now makes the watch report itself asleep.
        assertEquals(180000, AccelerometerSamplerService.sleepTime.getMillis());
        assertTrue(AccelerometerSamplerService.isSleeping());
    }
}
