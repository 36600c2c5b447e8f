/*
 * Shows a calendar grid of how many BITING_TRUE verifications fall on each day, from the day of
 * the oldest BITING_NULL verification up to today. The adapter counts records per day once, in its
 * constructor, into an array where index 0 is today and index k is k days ago. The grid has eight
 * columns: a week label followed by Sunday through Saturday. Row 0 is the header, row 1 is the
 * current week, and each later row goes one week further back; getView maps each cell position to
 * a day offset to choose its text and color.
 */
package com.torvato.seabiscuit.mobile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.torvato.seabiscuit.shared.SharedConstants;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class CalendarActivity extends BaseActivity {
    private static final String CID = "sr_mobile:Calendar";

    /**
     * Joda's dayOfWeek runs from 1 for Monday to 7 for Sunday, so mod 7 gives Sunday 0, Monday 1,
     * and so on up to Saturday 6.
     */
    public static int usaDayOfWeek(DateTime dt) {
        return dt.dayOfWeek().get()%7;
    }


    private class CalendarDayAdapter extends BaseAdapter {
        private Context mContext;
        private DateTime today;
        private int[] countsPerDay;
        private int numDays;

        public CalendarDayAdapter(Context c) {
            mContext = c;
            today = new DateTime();
            RecordsDatabase recordsDatabase = new RecordsDatabase(mContext);
            // Counts come from BITING_TRUE records only, while the start of the range is taken
            // from the oldest BITING_NULL record.
            DateTime[] dts = recordsDatabase.getVerifications(SharedConstants.BITING_TRUE);
            DateTime oldestDt = recordsDatabase.getOldestVerification(SharedConstants.BITING_NULL);
            recordsDatabase.close();
            Log.d(CID, today + "is today");
            Log.d(CID, today.minusMillis(today.millisOfDay().get()) + " is today minusmillis");
            Log.d(CID, oldestDt + " is oldest");
            Log.d(CID, oldestDt.minusMillis(oldestDt.millisOfDay().get()) + " is oldest minusmillis");
            // Subtracting millisOfDay moves both times to midnight, so partial days count fully;
            // for example, oldest yesterday 23:00 and today 01:00 give 1 day, and numDays is 2.
            Days d = Days.daysBetween(oldestDt.minusMillis(oldestDt.millisOfDay().get()), today.minusMillis(today.millisOfDay().get()));
            numDays = d.getDays() + 1;
            Log.d(CID, "numDays is " + numDays);
            countsPerDay = new int[numDays];
            // today is kept at midnight from here on, both for the offsets below and for the grid
            // layout methods.
            today = today.minusMillis(today.millisOfDay().get());
            for(int i = 0; i < dts.length; i++) {
                dts[i] = dts[i].minusMillis(dts[i].millisOfDay().get());
                // Offset counts back from today: a record from today gives 0, and one from three
                // days ago gives 3.
                int dayOffset = Days.daysBetween(new DateTime(dts[i]), new DateTime(today)).getDays();
                // Records dated after today or before the oldest day fall outside the array; they
                // are logged and not counted.
                if(dayOffset >= 0 && dayOffset < countsPerDay.length) {
                    countsPerDay[dayOffset] += 1;
                }
                else {
                    Log.d(CID, "Could not increment index " + dayOffset + " with array of length " + countsPerDay.length + " out of days " + numDays);
                }
            }
        }

        @Override
        public int getCount() {
            // Example with numDays 1 on a Wednesday (3): x = 1+1+8+7-3 = 14, then 14 + 3 = 17,
            // then rounded up to 24, giving the header row plus two week rows.
            int x = numDays + 1 + 8 + 7 - usaDayOfWeek(today);
            x += x/7 + 1;
            if(x%8 != 0) {
                x += 8 - (x%8);
            }
            return x;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private int indexFromPosition(int position) {
            int x = position%8;
            int y = position/8;
            // Example on a Wednesday: row 1, column 4 gives 3+1-4 = 0, which is today. Column 5
            // gives -1, a future day. Row 2, column 1 gives 3+1-1+7 = 10 days ago.
            int index = (usaDayOfWeek(today) + 1 - x) + (y - 1)*7;
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = new TextView(mContext);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 0, 0, 0);
            if(position == 0) {
                tv.setText("Week");
            }
            else if(position < 8) {
                tv.setLayoutParams(new GridView.LayoutParams(85, 85));
                String[] dows = {"", "S", "M", "T", "W", "T", "F", "S"};
                tv.setText(dows[position]);
            }
            else if(position%8 == 0) {
                tv.setLayoutParams(new GridView.LayoutParams(85, 85));
                // The label counts down so the row holding the oldest day reads 1. Example on a
                // Wednesday with 10 days: weekOffset = 4+9 = 13, so row 1 shows 2 and row 2 shows
                // 1.
                int weekOffset = 7-usaDayOfWeek(today) + countsPerDay.length-1;
                tv.setText(String.format("%d", (weekOffset/7) + 2 - position/8));
            }
            else {
                int idx = indexFromPosition(position);
                tv.setLayoutParams(new GridView.LayoutParams(85, 85));
                // Negative indexes are days after today in the current week and are left
                // transparent and blank.
                if(idx < 0) {
                    tv.setBackgroundColor(0x00000000);
                    tv.setText("");
                }
                else if(idx >= countsPerDay.length) {
                    tv.setBackgroundColor(0xffBBBBBB);
                    tv.setText("");
                }
                else {
                    int colors[] = {
                        0x8F2F6459, 0x9F4F5469, 0xAF6F4478, 0xBF8F3487,
                        0xCFAF2496, 0xDFCF14A5, 0xEFEF04B4, 0xFFF000C4
                    };
                    // The count picks a palette entry directly; counts of 7 or more all use the
                    // last color.
                    if(countsPerDay[idx] < colors.length) {
                        tv.setBackgroundColor(colors[countsPerDay[idx]]);
                    }
                    else {
                        tv.setBackgroundColor(colors[colors.length-1]);
                    }
                    tv.setText(countsPerDay[idx] + "");
                }
            }
            return tv;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new CalendarDayAdapter(this));
        Log.d(CID, "Starting CalendarActivity");
    }

    @Override
    public String getMenuIdentifier() {
        return CALENDAR;
    }

}
