/*
 * Runs the watch app end to end and prints what happens rather than asserting. A sync starts the
 * listener, a sampler is started, samples equal to the calibration are fed in until a validation
 * activity is launched, and that activity is built to show its question.
 */
package com.torvato.seabiscuit.wear;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.torvato.seabiscuit.shared.Calibration;
import com.torvato.seabiscuit.shared.SharedConstants;
import com.torvato.seabiscuit.shared.SyncData;

import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start example of the watch app (not part of the default test run): mvn test -Dtest=WatchStart */
@RunWith(RobolectricTestRunner.class)
public class WatchStart {
    @Test
    public void start() throws Exception {
        Calibration calibration = new Calibration(1, 0, "null", "My Calibration", 2.0, 9.0, 1.0, 1.0);
        // A trigger time of 1 reaches the sampler as 1000 ms. The long-ago sleep moment keeps the
        // watch awake, and the sleep time is 180000 ms.
        SyncData data = new SyncData(1, "bit my nails", new Calibration[] {calibration},
                SharedConstants.LONG_TIME_AGO, new Duration(180000));
        ListenerService listener = Watch.deliver("/start/update/SyncData", Watch.serialize(data));
        System.out.println("Listener asked to start: " + shadowOf(listener).getNextStartedService().getComponent().getClassName());
        AccelerometerSamplerService sampler = Watch.startSampler();

        Intent validate = null;
        // This runs on the real clock, so each pass sleeps 1.1 s, past the 1 s trigger time. The
        // loop stops at the first launched activity or after four samples.
        for (int i = 0; i < 4 && validate == null; i++) {
            // The sample equals the calibration's values (2, 9, 1).
            Watch.sample(2.0f, 9.0f, 1.0f);
            validate = shadowOf(sampler).getNextStartedActivity();
            Thread.sleep(1100);
        }
        System.out.println("Started: " + validate.getComponent().getClassName() + " for " + validate.getStringExtra(ListenerService.TIMESTAMP));
        ValidateActivity activity = Robolectric.buildActivity(ValidateActivity.class, validate).setup().get();
        System.out.println("Shows: " + ((TextView) activity.findViewById(R.id.readout_text_view)).getText());
    }
}
