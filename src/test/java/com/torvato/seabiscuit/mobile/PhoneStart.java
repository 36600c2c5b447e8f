/*
 * Starts the phone service, opens the home screen and prints its heading, timer fields, button
 * labels and foreground notification title, asserting nothing.
 */
package com.torvato.seabiscuit.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start example of the phone app (not part of the default test run): mvn test -Dtest=PhoneStart */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    @Test
    public void start() {
        // The service handle is kept so its last foreground notification can be read at the end.
        MainService service = Host.startPhone();
        MainActivity home = Host.launch(MainActivity.class, null).get();

        System.out.println("Heading: " + text(home, R.id.readout_heading));
        // The four timer fields are joined into one line in days, hours, minutes and seconds
        // order.
        System.out.println("Timer:   " + text(home, R.id.days_number) + " days " + text(home, R.id.hours_number) + " hours "
                + text(home, R.id.minutes_number) + " minutes " + text(home, R.id.seconds_number) + " seconds");
        System.out.println("Buttons: " + text(home, R.id.manual_input_button) + " | " + text(home, R.id.sleep_button));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Reads the text of the TextView with the given id on the home screen.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
