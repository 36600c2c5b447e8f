package android.support.wearable.activity;

import android.app.Activity;

/** Stand-in for the Wear support library's WearableActivity (not served): the plain Activity base ValidateActivity extends. */
public class WearableActivity extends Activity {
}
