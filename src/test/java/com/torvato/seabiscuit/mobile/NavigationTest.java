/*
 * Checks the navigation drawer, in normal and legacy mode, and the options menu on secondary
 * screens. Drawer items are read as strings from the list adapter, and the checked position shows
 * which screen is current. Each click is verified through the next activity that Robolectric
 * records as started.
 */
package com.torvato.seabiscuit.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Before
    public void setUp() {
        Host.startPhone();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Collects each adapter entry, cast to String, in adapter order.
     */
    private static List<String> items(ListView drawer) {
        ListAdapter adapter = drawer.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void theDrawerListsTheScreensChecksTheCurrentOneAndOpensTheChosenOne() {
        final List<String> lifecycle = new ArrayList<>();
        // A dynamic proxy implements every lifecycle callback by recording the method name and
        // returning null, which suits these void callbacks.
        Host.app().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    lifecycle.add(method.getName());
                    return null;
                }));
        RecentActivity recent = Host.launch(RecentActivity.class, null).get();
        // Launching the screen starts and resumes it exactly once.
        assertEquals(1, Collections.frequency(lifecycle, "onActivityStarted"));
        assertEquals(1, Collections.frequency(lifecycle, "onActivityResumed"));
        ListView drawer = (ListView) recent.findViewById(R.id.left_drawer);

        assertEquals(Arrays.asList("Home", "Devices", "Recent Logs", "Calendar", "Graphs", "Settings", "Help"), items(drawer));
        // Recent Logs sits at position 2, so the drawer checks the current screen.
        assertEquals(2, drawer.getCheckedItemPosition());

        // Position 3 opens the calendar and position 1 the devices screen; each click starts one
        // activity.
        drawer.performItemClick(null, 3, 3);
        assertEquals(CalendarActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(null, 1, 1);
        assertEquals(DevicesActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inLegacyModeTheDrawerListsTheBraceletsAndTheSmartwatch() {
        // In legacy mode the Devices entry is gone and the two bracelets and the smartwatch sit
        // between Graphs and Settings, which moves Graphs to position 3.
        MainActivity.legacyMode = true;
        GraphActivity graphs = Host.launch(GraphActivity.class, null).get();
        ListView drawer = (ListView) graphs.findViewById(R.id.left_drawer);

        assertEquals(Arrays.asList("Home", "Recent Logs", "Calendar", "Graphs", "Bracelet 1", "Bracelet 2", "Smartwatch", "Settings", "Help"), items(drawer));
        assertEquals(3, drawer.getCheckedItemPosition());

        // Position 5 is the second bracelet and position 6 the smartwatch.
        drawer.performItemClick(null, 5, 5);
        assertEquals(BandActivity2.class.getName(), shadowOf(graphs).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(null, 6, 6);
        assertEquals(WearActivity.class.getName(), shadowOf(graphs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOptionsMenuHomeItemFinishesTheScreen() {
        HelpActivity help = Host.launch(HelpActivity.class, null).get();
        // The PopupMenu only supplies an empty Menu for the activity to inflate into, and the home
        // item must then be in it.
        Menu menu = new PopupMenu(help, null).getMenu();
        help.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_home));

        // Choosing home finishes the help screen.
        shadowOf(help).clickMenuItem(R.id.action_home);

        assertTrue(help.isFinishing());
    }
}
