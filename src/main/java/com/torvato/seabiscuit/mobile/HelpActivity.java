/*
 * Lets the user ask for help: sendEmail fills an email with a subject, a body template and device
 * details and hands it to an email app, while the two instruction handlers open web pages whose
 * addresses come from string resources. The public handlers take a View, which matches the
 * signature of layout click handlers, and each one ends by starting another activity.
 */
package com.torvato.seabiscuit.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class HelpActivity extends BaseActivity {
    /**
     * Log tag for this screen's debug messages.
     */
    private final String CID = "sr_mobile:Help";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.help_activity);
    }

    /*
    **********************************************************************************
    * Sending e-mail
    */

    // This method pre-constructs the email and opens it in the device's email client.
    public void sendEmail (View view) {
        Log.d(CID, "Constructing help request email.");

        // Create the intent using an ACTION_SENDTO action
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.email_subject));

        // Customize a string that will be prepended onto the email's original text
        String prefix = "";
        // The prefix has one line per item, each ending in a newline: the app version from
        // resources, then the OS release with its API level, then manufacturer, brand, device and
        // product.
        prefix += String.format("Slightly Robot version %s\n", this.getResources().getString(R.string.version_name));
        prefix += String.format("SDK Version %s (%d)\n", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
        prefix += String.format("Manufacturer %s\n", Build.MANUFACTURER);
        prefix += String.format("Brand %s\n", Build.BRAND);
        prefix += String.format("Device %s\n", Build.DEVICE);
        prefix += String.format("Product %s\n", Build.PRODUCT);

        // The body template resource receives the prefix as its single format argument, so the
        // device details end up wherever the template places them.
        sendIntent.putExtra (Intent.EXTRA_TEXT, String.format(this.getResources().getString(R.string.email_text), prefix));

        sendIntent.setData (Uri.parse("mailto:help@support.example")); // only email apps should handle this
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sendIntent);
    }

    /*
    **********************************************************************************
    * Open instructions webpages
    */

    private void openInstructions (int resId) {
        // Reads the string resource as a URL and starts a view intent for it, so the system picks
        // an app, such as a browser, to show the page.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(resId))));
    }

    public void openSetupInstructions (View view) {
        openInstructions (R.string.setup_instructions_url);
    }

    public void openAndroidWearInstructions (View view) {
        openInstructions(R.string.android_wear_instructions_url);
    }

    @Override
    public String getMenuIdentifier () {
        // Reports the HELP identifier for this screen.
        return HELP;
    }
}
