/*
 * Base for the app's screens that builds a navigation drawer from a fixed list of labels and sends
 * drawer taps to other activities. After creation, onPostCreate calls setupNavigation, which wires
 * the drawer toggle and list and then checks the row whose label equals the subclass's
 * getMenuIdentifier. onResume repeats that check. Taps are matched by label text against the
 * constants, so a row's text, its constant and its branch in the click listener must agree.
 * MainActivity.legacyMode picks which label list is shown and which activity the bracelet rows
 * open.
 */
package com.torvato.seabiscuit.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/// A base {@link AppCompatActivity} that provides
/// access to generic app behaviors such as the
/// navigation menu and the options menu.
abstract public class BaseActivity extends AppCompatActivity {
	public final static String HOME = "Home";
	public final static String DEVICES = "Devices";
	public final static String RECENT = "Recent Logs";
	public final static String CALENDAR = "Calendar";
	public final static String GRAPHS = "Graphs";
	public final static String BRACELET_1 = "Bracelet 1";
	public final static String BRACELET_2 = "Bracelet 2";
	public final static String SMARTWATCH = "Smartwatch";
	public final static String SETTINGS = "Settings";
	public final static String HELP = "Help";
	public final static String CUSTOM = "Custom Activity";

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	private ActionBarDrawerToggle mDrawerToggle;

	private static final String CID = "sr_mobile:Menu";

	/**
	 * Standard drawer order. A label's position here is its row index, so HOME is 0, DEVICES 1 and
	 * RECENT 2.
	 */
	private final String[] MENU_ITEMS = {
			HOME,
			DEVICES,
			RECENT,
			CALENDAR,
			GRAPHS,
			SETTINGS,
			HELP
	};

	/**
	 * Used instead when MainActivity.legacyMode is set. It drops DEVICES and adds the bracelet and
	 * smartwatch rows, so RECENT moves to index 1.
	 */
	private final String[] LEGACY_MENU_ITEMS = {
			HOME,
			RECENT,
			CALENDAR,
			GRAPHS,
			BRACELET_1,
			BRACELET_2,
			SMARTWATCH,
			SETTINGS,
			HELP
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance, so a tap on the home icon opens or closes the
		// drawer rather than reaching the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.action_home:
				// The action_home item closes the current screen, returning to whatever is beneath
				// it on the back stack.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Needs the content view to contain main_drawer_layout and left_drawer, so a subclass must
	 * call setContentView before onPostCreate runs.
	 */
	public void setupNavigation() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Forces the options menu to be rebuilt after the drawer moves.
				invalidateOptionsMenu();
			}
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		// legacyMode is read only when navigation is set up, so changing it does not alter an
		// existing list.
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, MainActivity.legacyMode ? LEGACY_MENU_ITEMS : MENU_ITEMS));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		checkAppropriateDrawerItem();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(CID, "activity will start");
		checkAppropriateDrawerItem();
	}

	/**
	 * Inflates each row through the adapter and compares its text with getMenuIdentifier, checking
	 * every row that matches. For example, an identifier of RECENT checks row 2 in the standard
	 * list or row 1 in the legacy list. An identifier with no match leaves the checks as they
	 * were.
	 */
	private void checkAppropriateDrawerItem() {
		ListAdapter adapter = mDrawerList.getAdapter();

		for (int i = 0; i < adapter.getCount(); i++) {
			if (((TextView)adapter.getView(i, null, mDrawerList)).getText().toString().equals(getMenuIdentifier())) {
				Log.d(CID, "matches" + getMenuIdentifier());
				mDrawerList.setItemChecked(i, true);
			}
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String item = (String) parent.getItemAtPosition(position);
			if (item.equals(HOME)) {
				startLocalActivity(MainActivity.class);
			} else if (item.equals(RECENT)) {
				startLocalActivity(RecentActivity.class);
			} else if (item.equals(CALENDAR)) {
				startLocalActivity(CalendarActivity.class);
			} else if (item.equals(GRAPHS)) {
				startLocalActivity(GraphActivity.class);
			} else if (item.equals(DEVICES)) {
				startLocalActivity(DevicesActivity.class);
			} else if (item.equals(BRACELET_1)) {
				// Outside legacy mode both bracelet rows would open FirmwareActivity.
				startLocalActivity(MainActivity.legacyMode ? BandActivity1.class : FirmwareActivity.class);
			} else if (item.equals(BRACELET_2)) {
				startLocalActivity(MainActivity.legacyMode ? BandActivity2.class : FirmwareActivity.class);
			} else if (item.equals(SMARTWATCH)) {
				startLocalActivity(WearActivity.class);
			} else if (item.equals(SETTINGS)) {
				startLocalActivity(UserSettingsActivity.class);
			} else if (item.equals(HELP)) {
				startLocalActivity(HelpActivity.class);
			} else {
				Log.d(CID, "Error. Selected unregistered menu item.");
			}

			// Runs after every tap, including one on an unmatched label.
			mDrawerLayout.closeDrawers();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Navigation must be built before syncState, because the toggle it syncs is created in
		// setupNavigation.
		setupNavigation();
		mDrawerToggle.syncState();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Both arguments are string resource IDs. The dialog cannot be cancelled by back or by outside
	 * taps, so only the OK button closes it. Its listener does nothing beyond the button's default
	 * dismiss.
	 */
	public void createInfoDialog(int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private boolean startLocalActivity(Class clazz) {
		return startLocalActivity(this, clazz);
	}
	/**
	 * Starts the given activity on top of sourceActivity with a plain explicit intent. It always
	 * returns true, which lets callers return it straight from handlers.
	 */
	public static boolean startLocalActivity(Activity sourceActivity, Class clazz) {
		Log.d(CID, String.format("Starting %s activity", clazz));
		Intent i = new Intent(sourceActivity, clazz);
		sourceActivity.startActivity(i);
		return true;
	}
	
	/**
	 * Must equal one of the label constants for a drawer row to be shown as selected.
	 */
	public abstract String getMenuIdentifier();
}
