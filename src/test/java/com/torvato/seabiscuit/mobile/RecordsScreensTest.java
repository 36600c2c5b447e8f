/*
 * Checks the recent log list, the calendar grid and the two graphs against events seeded through
 * Host.addEvent before each screen is launched. Lists and grids are inspected by asking their
 * adapters for views, and graph values by looking up exact x positions in the first series.
 * Deletion goes through the confirmation dialog and is then checked in RecordsDatabase.
 */
package com.torvato.seabiscuit.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.Series;

import java.util.Iterator;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordsScreensTest {
    @Before
    public void setUp() {
        Host.startPhone();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void recentLogsListsEventsNewestFirstAndDeletesAConfirmedOne() {
        DateTime newest = new DateTime().minusMinutes(1);
        // The events are added out of order, so the list must sort them; the one added with 0 is
        // not listed, which leaves three rows.
        Host.addEvent(newest.minusDays(2), 1);
        Host.addEvent(newest, 1);
        Host.addEvent(newest.minusDays(1), 1);
        Host.addEvent(newest.minusHours(1), 0);
        RecentActivity recent = Host.launch(RecentActivity.class, null).get();
        ListView list = (ListView) recent.findViewById(R.id.event_list);
        ListAdapter adapter = list.getAdapter();

        assertEquals(3, adapter.getCount());
        TextView first = (TextView) adapter.getView(0, null, list).findViewById(R.id.event);
        // The first row is the newest event, formatted as Record.toString(true).
        assertEquals(new Record(0, newest, 1).toString(true), first.getText().toString());

        // Clicking a row asks for confirmation; yes deletes it, so two remain and the day-old
        // event becomes the newest.
        adapter.getView(0, null, list).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        RecordsDatabase records = new RecordsDatabase(recent);
        assertEquals(2, records.getVerifications(1).length);
        assertEquals(newest.minusDays(1).getMillis(), records.getNewestVerification(1).getMillis());
        records.close();
        // Re-reads the adapter from the list, which now shows two rows.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void theCalendarCountsEventsPerDaySinceTheFirstStart() {
        DateTime now = new DateTime();
        // Today holds two events, yesterday one and three days back one.
        Host.addEvent(now.minusDays(3), 2);
        Host.addEvent(now.minusSeconds(1), 1);
        Host.addEvent(now.minusSeconds(2), 1);
        Host.addEvent(now.minusDays(1), 1);
        CalendarActivity calendar = Host.launch(CalendarActivity.class, null).get();
        GridView grid = (GridView) calendar.findViewById(R.id.gridview);
        ListAdapter adapter = grid.getAdapter();

        // Each row has eight cells, with the first not counted as a day, and today sits at 8 plus
        // its column. If today is in the first day column, yesterday falls in the last cell of the
        // next row, 16 + 7 = 23, so the rows run from this week back to older ones; for example,
        // usaDayOfWeek 3 gives column 4, today at 12 and yesterday at 11.
        int todayColumn = CalendarActivity.usaDayOfWeek(now) + 1;
        int yesterday = todayColumn > 1 ? 8 + todayColumn - 1 : 16 + 7;
        assertEquals("2", ((TextView) adapter.getView(8 + todayColumn, null, grid)).getText().toString());
        assertEquals("1", ((TextView) adapter.getView(yesterday, null, grid)).getText().toString());
        int days = 0;
        // Counts day cells with text from row 1 on, skipping each row's first cell; four such
        // cells exist, one more than the three days that have events.
        for (int position = 8; position < adapter.getCount(); position++) {
            String text = ((TextView) adapter.getView(position, null, grid)).getText().toString();
            if (position % 8 != 0 && !text.isEmpty()) {
                days++;
            }
        }
        assertEquals(4, days);
    }

    private static double valueAt(GraphView graph, double x) {
        // Queries the first series over the single-point range [x, x] and returns the y of the
        // point exactly at x, or fails if there is none.
        Iterator<DataPoint> points = ((Series<DataPoint>) graph.getSeries().get(0)).getValues(x, x);
        while (points.hasNext()) {
            DataPoint point = points.next();
            if (point.getX() == x) {
                return point.getY();
            }
        }
        throw new AssertionError("no point at " + x);
    }

    @Test
    public void theGraphsCountEventsPerWeekdayAndPerHourAndExplainThemselves() {
        // Two events fall on Wednesdays at hour 14, one week apart, and one falls four days later,
        // a Sunday at hour 9.
        DateTime wednesday = new DateTime(2026, 12, 2, 14, 30);
        Host.addEvent(wednesday, 1);
        Host.addEvent(wednesday.plusWeeks(1), 1);
        Host.addEvent(wednesday.plusDays(4).withHourOfDay(9), 1);
        ActivityController<GraphActivity> controller = Host.launch(GraphActivity.class, null);
        GraphActivity graphs = controller.get();
        GraphView weekdays = (GraphView) graphs.findViewById(R.id.weekday_graph);
        GraphView hours = (GraphView) graphs.findViewById(R.id.hour_graph);

        // The weekday graph's x starts at 11 for Sunday, so Wednesday is 14 with two events,
        // Sunday is 11 with one and Monday is 12 with none; the hour graph has 2 at 14 and 1 at 9.
        assertEquals(2.0, valueAt(weekdays, 11 + 3), 0);
        assertEquals(1.0, valueAt(weekdays, 11 + 0), 0);
        assertEquals(0.0, valueAt(weekdays, 11 + 1), 0);
        assertEquals(2.0, valueAt(hours, 14), 0);
        assertEquals(1.0, valueAt(hours, 9), 0);
        // Pausing and resuming must not add a second series to either graph.
        controller.pause().resume();
        assertEquals(1, weekdays.getSeries().size());
        assertEquals(1, hours.getSeries().size());

        // Each help method shows an alert; the hour one shows its help string as the message.
        graphs.dayOfWeekGraphHelp(null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        graphs.hourOfDayGraphHelp(null);
        assertEquals(graphs.getString(R.string.hour_of_day_graph_help_message),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
