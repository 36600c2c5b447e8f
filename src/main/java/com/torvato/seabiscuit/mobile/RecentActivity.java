/*
 * Shows the most recent verification records whose biting value equals SharedConstants.BITING_TRUE
 * (up to 50) in a list, and lets the user delete one after a Yes/No dialog. onCreate sets the
 * layout and calls loadEvents, which reads the records from RecordsDatabase and binds a new
 * RecentRecordAdapter to the list. Each row stores its position as a view tag, and the row click
 * listener uses that position to find the record. A confirmed delete removes the row by id, calls
 * loadEvents again to rebuild the list from a fresh query, and shows a centred toast. The adapter
 * casts its context to RecentActivity, so it must be built with this activity.
 */
package com.torvato.seabiscuit.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

public class RecentActivity extends BaseActivity {

    private static final String CID = "sr_mobile:Recent";
    private ArrayAdapter<String> listAdapter;
    private ListView mainListView;
    ListView recentEventsListView;
    /**
     * The adapter currently bound to the event list; loadEvents replaces it with a new one on
     * every reload.
     */
    ArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_activity);
        // Must run after setContentView, because loadEvents looks up the list view in the inflated
        // layout.
        this.loadEvents();

    }

    private void loadEvents() {
        ListView view = (ListView) findViewById(R.id.event_list);
        RecordsDatabase records = new RecordsDatabase(this);
        // The limit is passed as a string because it goes straight into the SQL LIMIT clause; rows
        // come newest first.
        Record[] recentEvents = records.getRecentVerificationRecords("50");
        // The array is fully built before getRecentVerificationRecords returns, so closing the
        // helper here does not affect the list.
        records.close();
        Log.d(CID, "Loading events");
        // Arrays.asList gives a fixed-size list, so adapter add or remove calls would throw; the
        // list changes only through loadEvents.
        List<Record> recordsArray = Arrays.asList(recentEvents);
        mAdapter = new RecentRecordAdapter(this, R.layout.recent_row_item, recordsArray);
        view.setAdapter(mAdapter);
    }

    @Override
    public String getMenuIdentifier() {
        return RECENT;
    }

    /**
     * Builds one row per record from the given layout and attaches the delete-on-click behaviour
     * to it.
     */
    private class RecentRecordAdapter extends ArrayAdapter<Record> {
        private LayoutInflater inflater;
        private int resource;
        private Context context;
        private RecentActivity activity;

        public RecentRecordAdapter(Context context, int resource, List<Record> objects) {
            super(context, resource, objects);
            this.resource = resource;
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            // The cast throws ClassCastException unless the context is a RecentActivity.
            this.activity = (RecentActivity) this.context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Record record = getItem(position);

            RelativeLayout recordView;

            // A new row is inflated on every call; convertView is not reused.
            recordView = (RelativeLayout) inflater.inflate(resource, null);

            // The click listener reads this tag back to find which record the row shows.
            recordView.setTag(position);

            TextView eventText = (TextView) recordView.findViewById(R.id.event);

            // The multiline format puts the date and the time on separate lines of the row.
            String text = record.toString(true);
            eventText.setText(text);

            // One instance handles both dialog buttons; only the positive button deletes anything.
            class RecordConfirmClickListener implements DialogInterface.OnClickListener {
                private int recordId;
                private RecentRecordAdapter adapter;
                private RecentActivity activity;

                public RecordConfirmClickListener(int _recordId, RecentRecordAdapter _adapter, RecentActivity _activity) {
                    recordId = _recordId;
                    adapter = _adapter;
                    activity = _activity;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        RecordsDatabase records = new RecordsDatabase(context);
                        records.deleteValidation(recordId);
                        records.close();
                        // loadEvents queries again and sets a new adapter on the list, which is
                        // what removes the deleted row from the screen.
                        this.activity.loadEvents();
                        adapter.notifyDataSetChanged();
                        final Toast confirmToast = Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT);
                        confirmToast.setGravity(Gravity.CENTER, 0, 0);
                        confirmToast.show();
                    }
                }
            }

            class RecordClickListener implements View.OnClickListener {
                private RecentRecordAdapter adapter;
                private RecentActivity activity;

                public RecordClickListener(RecentRecordAdapter _adapter, RecentActivity _activity) {
                    adapter = _adapter;
                    activity = _activity;
                }

                @Override
                public void onClick(View v) {
                    Log.d(CID, "clicked");
                    // The tag is the Integer position set in getView, so it indexes this adapter's
                    // items.
                    int position = (Integer) v.getTag();
                    Log.d(CID, "You clicked on position " + position);
                    Record recordClicked = getItem(position);
                    Log.d(CID, "This record has id " + recordClicked.id);
                    // The record id is captured now, so the delete targets this record even if the
                    // list is reloaded before the user answers.
                    RecordConfirmClickListener listener = new RecordConfirmClickListener(recordClicked.id, this.adapter, this.activity);
                    new AlertDialog.Builder(context)
                            .setMessage("Delete event " + recordClicked.toString(false) + "?")
                            .setPositiveButton("Yes", listener)
                            .setNegativeButton("No", listener)
                            .show();

                }
            }

            // this.activity here is the adapter's field, the context cast to RecentActivity.
            recordView.setOnClickListener(new RecordClickListener(this, this.activity));

            Log.d(CID, "got view " + record.toString(false));

            return recordView;
        }

    }



}
