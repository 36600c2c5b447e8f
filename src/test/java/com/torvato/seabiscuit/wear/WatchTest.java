/*
 * Watch-side tests drive `ListenerService` through message paths and feed accelerometer samples to
 * `AccelerometerSamplerService`. They also build `ValidateActivity` from intents to check its
 * question, buttons and toasts. `setUp` resets the sampler's static fields, because they outlive a
 * single test. The tests move time with Joda's `DateTimeUtils` offset, which `tearDown` puts back
 * on the system clock. `AsyncTask` work is queued in `backgroundTasks`, not run, so a test can run
 * it by hand.
 */
package com.torvato.seabiscuit.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.widget.TextView;

import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SyncData;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Calibration at (2, 9, 1); the samples below are placed near it or away from it on z.
     */
    private static final Calibration CALIBRATION = new Calibration(4, 0, "null", "My Calibration", 2.0, 9.0, 1.0, 1.0);
    private final List<Runnable> backgroundTasks = new ArrayList<>();

    @Before
    public void setUp() {
        // Queued tasks run only when a test calls them, which the validation test uses to play the
        // activity's timeout.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
        AccelerometerSamplerService.serviceStarted = false;
        AccelerometerSamplerService.graphVisible = false;
        // A long-ago sleep moment with a zero sleep time starts each test awake.
        AccelerometerSamplerService.sleeping = SharedConstants.LONG_TIME_AGO;
        AccelerometerSamplerService.sleepTime = new Duration(0);
    }

    @After
    public void tearDown() {
        // Without this, a clock offset set by one test would shift every later test's time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static SyncData syncData(DateTime sleeping) {
        // Trigger time 1 gives 1000 ms on the watch; `sleeping` decides whether the watch starts
        // asleep within its 3-minute sleep time.
        return new SyncData(1, "bit my nails", new Calibration[] {CALIBRATION}, sleeping, new Duration(180000));
    }

    @Test
    public void theListenerFollowsTheGraphAndTheSyncAndStartsTheSamplerOnce() throws Exception {
        ListenerService listener = Watch.deliver("/start/graphvisible", new byte[0]);
        assertTrue(AccelerometerSamplerService.graphVisible);
        assertEquals(AccelerometerSamplerService.class.getName(), shadowOf(listener).getNextStartedService().getComponent().getClassName());

        // Once a sampler has been created, the graph-hidden message starts no further service.
        Robolectric.buildService(AccelerometerSamplerService.class).create();
        listener = Watch.deliver("/start/graphhidden", new byte[0]);
        assertFalse(AccelerometerSamplerService.graphVisible);
        assertNull(shadowOf(listener).getNextStartedService());

        DateTime sleeping = new DateTime().minusMinutes(1);
        // Trigger 7 arrives as 7000 ms. A sleep moment one minute ago is still inside the 180000
        // ms sleep time, so the watch is asleep.
        Watch.sync(new SyncData(7, "pulled my hair", new Calibration[] {CALIBRATION}, sleeping, new Duration(180000)));
        assertEquals(1, AccelerometerSamplerService.calibrations.length);
        assertEquals(CALIBRATION.toString(), AccelerometerSamplerService.calibrations[0].toString());
        assertEquals(7000, AccelerometerSamplerService.triggerTime.getMillis());
        assertEquals("pulled my hair", AccelerometerSamplerService.habitName);
        assertEquals(sleeping.getMillis(), AccelerometerSamplerService.sleeping.getMillis());
        assertEquals(180000, AccelerometerSamplerService.sleepTime.getMillis());
        assertTrue(AccelerometerSamplerService.isSleeping());
        // Creating the sampler again leaves the synced calibrations in place.
        Robolectric.buildService(AccelerometerSamplerService.class).create();
        assertEquals(1, AccelerometerSamplerService.calibrations.length);

        // An empty payload leaves the earlier sync in force; the trigger time stays 7000 ms.
        Watch.deliver("/start/update/SyncData", new byte[0]);
        assertEquals(7000, AccelerometerSamplerService.triggerTime.getMillis());
    }

    @Test
    public void theListenerVibratesOnRequestUnlessCharging() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        // The status is broadcast sticky, so the listener can read it afterwards; while charging,
        // the vibrate request is ignored.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        Watch.deliver("/start/VibrateWear", new byte[0]);
        assertFalse(shadowOf(vibrator()).isVibrating());

        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        Watch.deliver("/start/VibrateWear", new byte[0]);
        assertTrue(shadowOf(vibrator()).isVibrating());
    }

    /** Hands the sampler the same sample twice, the trigger time apart, as the accelerometer would. */
    private static Intent sampleTwice(AccelerometerSamplerService sampler, float x, float y, float z) {
        Watch.sample(x, y, z);
        // 1100 ms on the Joda clock is past the 1000 ms trigger time, so the second sample arrives
        // after it.
        DateTimeUtils.setCurrentMillisOffset(1100);
        Watch.sample(x, y, z);
        return shadowOf(sampler).getNextStartedActivity();
    }

    @Test
    public void theSamplerAsksForValidationAfterTheTriggerTimeAtACalibration() throws Exception {
        AccelerometerSamplerService sampler = Watch.startSampler();
        // The sync comes after the sampler starts, and the sampler still uses it, because the
        // calibrations live in static fields.
        Watch.sync(syncData(SharedConstants.LONG_TIME_AGO));

        // (2.5, 8, 3) sits at offsets 0.5, 1 and 2 from the calibration and asks for validation.
        Intent validate = sampleTwice(sampler, 2.5f, 8.0f, 3.0f);

        assertEquals(ValidateActivity.class.getName(), validate.getComponent().getClassName());
        assertEquals("bit my nails", validate.getStringExtra(ListenerService.HABIT_NAME_FLAG));
        // The intent carries the same timestamp that the sampler recorded.
        assertEquals(sampler.timestamp, validate.getStringExtra(ListenerService.TIMESTAMP));
        assertTrue(shadowOf(vibrator()).isVibrating());

        // The asserts show that staying at the calibration after a validation does not ask again
        // at 2200 ms. A sample away from it at 3300 ms (z 5) lets the return at 4400 ms ask again.
        DateTimeUtils.setCurrentMillisOffset(2200);
        Watch.sample(2.5f, 8.0f, 3.0f);
        assertNull(shadowOf(sampler).getNextStartedActivity());
        DateTimeUtils.setCurrentMillisOffset(3300);
        Watch.sample(2.0f, 9.0f, 5.0f);
        DateTimeUtils.setCurrentMillisOffset(4400);
        Watch.sample(2.5f, 8.0f, 3.0f);
        assertEquals(ValidateActivity.class.getName(), shadowOf(sampler).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSamplerStaysQuietAwayFromCalibrationsAndWhileSleeping() throws Exception {
        AccelerometerSamplerService sampler = Watch.startSampler();
        Watch.sync(syncData(SharedConstants.LONG_TIME_AGO));
        // A z of 5 against the calibration's 1 never triggers, even when held past the trigger
        // time.
        assertNull(sampleTwice(sampler, 2.0f, 9.0f, 5.0f));

        // The clock goes back to real time before the sleep moment is taken as "now". The 1100 ms
        // offset in `sampleTwice` then stays inside the 3-minute sleep.
        DateTimeUtils.setCurrentMillisSystem();
        sampler = Watch.startSampler();
        Watch.sync(syncData(new DateTime()));
        // Even the exact calibration point starts nothing and does not vibrate while the watch is
        // asleep.
        assertNull(sampleTwice(sampler, 2.0f, 9.0f, 1.0f));
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    private static ValidateActivity validate(String habitName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValidateActivity.class)
                .putExtra(ListenerService.TIMESTAMP, "2026-12-10_12:00:00.5").putExtra(ListenerService.HABIT_NAME_FLAG, habitName);
        return Robolectric.buildActivity(ValidateActivity.class, intent).setup().get();
    }

    @Test
    public void validationAsksInThePresentTenseAndClosesByItselfOrWhenConfirmed() {
        ValidateActivity activity = validate("bit my nails");
        // Both "bit my nails" and "bite my nails" are shown as "bite your nails", so the question
        // is put in the present tense either way.
        assertEquals("Did you just bite your nails?", ((TextView) activity.findViewById(R.id.readout_text_view)).getText().toString());
        assertEquals("Did you just bite your nails?", ((TextView) validate("bite my nails").findViewById(R.id.readout_text_view)).getText().toString());

        // Index 0 is the first activity's task, since the second `validate` call queued its own
        // later; running it finishes the activity on its own.
        backgroundTasks.get(0).run();
        assertTrue(activity.isFinishing());

        activity = validate("picked my skin");
        // Confirming with a null view finishes the activity, shows "Event recorded" and leaves the
        // watch awake.
        activity.validateTrue(null);
        assertTrue(activity.isFinishing());
        assertEquals("Event recorded", ShadowToast.getTextOfLatestToast());
        assertFalse(AccelerometerSamplerService.isSleeping());
    }

    @Test
    public void denyingClosesAndTheWatchSleepsForTheSyncedSleepTime() throws Exception {
        // The sync sets the sleep time to 180000 ms; without it, `setUp` leaves it at 0 ms.
        Watch.sync(syncData(SharedConstants.LONG_TIME_AGO));
        ValidateActivity activity = validate("bit my nails");

        activity.validateFalse(null);

        assertTrue(activity.isFinishing());
        assertEquals("Sleeping", ShadowToast.getTextOfLatestToast());
        assertTrue(AccelerometerSamplerService.isSleeping());
        // 181000 ms is past the 180000 ms sleep time, so the watch is awake again.
        DateTimeUtils.setCurrentMillisOffset(181000);
        assertFalse(AccelerometerSamplerService.isSleeping());
    }

    @Test
    public void withoutAHabitNameValidationAsksToRunThePhoneApp() {
        // A missing habit name makes the activity show a toast asking the user to start the phone
        // app.
        validate(null);

        assertEquals("Please run the companion Android mobile (smartphone) app", ShadowToast.getTextOfLatestToast());
    }
}
