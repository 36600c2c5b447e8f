/*
 * Builds two bar charts of the records that RecordsDatabase returns for
 * SharedConstants.BITING_TRUE: one count per weekday and one count per hour of the day. setupGraph
 * runs on every resume, so the charts are rebuilt from the database each time the screen is shown.
 * Each chart clears its old series before adding the new one.
 */
package com.torvato.seabiscuit.mobile;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.torvato.seabiscuit.shared.SharedConstants;

import org.joda.time.DateTime;

public class GraphActivity extends BaseActivity {
    private static final String CID = Global.PID + ":GraphActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graph_activity);
	}


    @Override
    public void onPause() {
        super.onPause();
        Log.d(CID, "onPause");
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(CID, "onResume");

        setupGraph();
    }


    public void setupGraph() {
        // get verifications
        RecordsDatabase db = new RecordsDatabase(this);
        DateTime[] ver = db.getVerifications(SharedConstants.BITING_TRUE);
        // The timestamps are already copied into the array, so the database can be closed before
        // the counting starts.
        db.close();

        Log.d(CID, "you have " + ver.length + " verifications");

        int days[] = new int[7];
        int hours[] = new int[26];

        for (DateTime t : ver) {
            int dayOfWeek = CalendarActivity.usaDayOfWeek(t);
            // The seven slots are filled in the order of the labels below, with Su at slot 0.
            days[dayOfWeek]++;

            int hour = t.getHourOfDay();
            // getHourOfDay returns 0 to 23, so only the first 24 slots are filled and then
            // charted.
            hours[hour]++;
            Log.d(CID, "You have a " + t.getHourOfDay());
        }


        setupWeekdayGraph(days);
        setupHourGraph(hours);
    }


    private void setupWeekdayGraph(int[] days) {
        GraphView graph = (GraphView)findViewById(R.id.weekday_graph);
        BarGraphSeries<DataPoint> series = new BarGraphSeries<>(new DataPoint[0]);

        // Bars are placed at x = 11 to 17, and the limit of 7 keeps the series at one bar per day.
        for (int i = 0; i < 7; ++i) series.appendData(new DataPoint(11 + i, days[i]), false, 7);
        series.setSpacing(50);
        // Without this, each resume would stack another series on top of the last one.
        graph.removeAllSeries();
        graph.addSeries(series);
        // There are blank labels so that the actual labels can avoid the edges.
        StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(graph);
        // Nine labels spread evenly over the axis from 10 to 18 fall on 10, 11, …, 18, so "Su"
        // lines up with the bar at x = 11 and the blank labels fall on the edges.
        staticLabelsFormatter.setHorizontalLabels(new String[] {"", "Su", "M", "Tu", "W", "Th", "F", "Sa", ""});
        graph.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatter);

        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(10); // leave a space a space before 11
        graph.getViewport().setMaxX(18); // leave a space on end after 17
    }


    private void setupHourGraph(int[] verifications) {
        GraphView graph = (GraphView)findViewById(R.id.hour_graph);
        BarGraphSeries<DataPoint> series = new BarGraphSeries<>(new DataPoint[0]);

        // Hour i goes to x = i, giving 24 touching bars from 0 to 23.
        for (int i = 0; i < 24; ++i) series.appendData(new DataPoint(i, verifications[i]), false, 24);
        series.setSpacing(0);
        graph.removeAllSeries();
        graph.addSeries(series);

        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        // The extra unit up to 24 leaves room for the bar at hour 23.
        graph.getViewport().setMaxX(24);
    }


    /**
     * If the user clicks on "Day of Week help", display a dialog that explains additional information about the Day
     * of Week graph.
     */
    public void dayOfWeekGraphHelp(View view) {
        createInfoDialog(R.string.day_of_week_graph_help_title, R.string.day_of_week_graph_help_message);
    }

    /**
     * Same thing for the Hour graph.
     */
    public void hourOfDayGraphHelp(View view) { createInfoDialog(R.string.hour_of_day_graph_help_title, R.string.hour_of_day_graph_help_message); }



    @Override
    public String getMenuIdentifier() {
        // Tells BaseActivity which menu section this screen belongs to.
        return GRAPHS;
    }
}
