/*
 * Builds a month grid of days, lets the user page between months and reports a tapped day to the
 * host. readArguments sets the shown month, the bounds and the marked days once, before the grid
 * exists. showMonth then fills DayAdapter with whole weeks, and the adapter's isEnabled both greys
 * out cells and gates clicks. The shown month is kept in mMonthCal, which the click handlers,
 * showMonth and isEnabled all share, so it must always hold the 1st of a month at midnight.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month calendar used to pick a day, shown as a dialog or embedded in a screen. Arguments, all
 * optional: "month" (1-12) and "year" to open on, "width" of the dialog window, "selectedDates"
 * (days marked, "yyyy-MM-dd"), "_minDateTime" and "_maxDateTime" (first and last day that can be
 * picked, "yyyy-MM-dd"). A picked day is handed, at midnight, to the parent fragment or activity
 * as OnDateSelected; the current-month button goes to OnCurrentMonthSelected where the host
 * offers it, otherwise the calendar turns back to the current month itself.
 */
public class MeetingsCalenderFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "MeetingsCalenderFragment";
    /**
     * Pattern of the minimum and maximum arguments, parsed with US locale symbols whatever the
     * device language is.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public interface OnDateSelected {
        void onDateSelected(Calendar calendar);
    }

    public interface OnCurrentMonthSelected {
        void onCurrentMonthSelected();
    }

    /** First day of the month shown. */
    private Calendar mMonthCal;
    /**
     * The bounds are inclusive and set to midnight; null means no bound, including when the
     * argument is missing or cannot be parsed.
     */
    private Calendar mMinDate;
    private Calendar mMaxDate;
    /**
     * Marked days as yyyy-MM-dd strings, compared as strings with MCUtil.formateDate of each
     * cell's day.
     */
    private ArrayList<String> mSelectedDates = new ArrayList<String>();
    /**
     * Dialog window width in pixels; 0 keeps the default size.
     */
    private int mWidth;

    private TextView mMonthTitle;
    private DayAdapter mDayAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is embedded in a screen rather than shown as a
        // dialog.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.meetings_calender, container, false);
        // Must run before showMonth below, which reads mMonthCal.
        readArguments();

        mMonthTitle = (TextView) view.findViewById(R.id.calender_month_title);
        view.findViewById(R.id.calender_prev_month).setOnClickListener(this);
        view.findViewById(R.id.calender_next_month).setOnClickListener(this);
        view.findViewById(R.id.calender_current_month).setOnClickListener(this);

        GridView weekdayGrid = (GridView) view.findViewById(R.id.calender_weekday_grid);
        String[] shortWeekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        // Calendar.SUNDAY is 1, so the names start at index 1.
        weekdayGrid.setAdapter(new WeekdayArrayAdapter(getActivity(), R.layout.meetings_calender_weekday,
                Arrays.asList(Arrays.copyOfRange(shortWeekdays, Calendar.SUNDAY, Calendar.SATURDAY + 1))));

        GridView dayGrid = (GridView) view.findViewById(R.id.calender_day_grid);
        mDayAdapter = new DayAdapter();
        dayGrid.setAdapter(mDayAdapter);
        dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Calendar day = mDayAdapter.getItem(position);
                // Days of other months or outside the bounds are ignored. The host gets a clone,
                // so changes it makes do not alter the grid's entry.
                if (mDayAdapter.isEnabled(position)) {
                    MCUtil.performClickVibrate();
                    onDayPicked((Calendar) day.clone());
                }
            }
        });
        showMonth();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so mWidth has been read by now; 0 leaves the window as
        // it is.
        if (getDialog() != null && getDialog().getWindow() != null && mWidth != 0) {
            getDialog().getWindow().setLayout(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void readArguments() {
        // Starts from today at midnight. When both month and year are given, the month replaces
        // it; the argument runs 1-12 and Calendar's months run 0-11, so 3 becomes 2 (March).
        mMonthCal = startOfDay(Calendar.getInstance());
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("month") && args.containsKey("year")) {
                mMonthCal.set(Calendar.YEAR, args.getInt("year"));
                mMonthCal.set(Calendar.MONTH, args.getInt("month") - 1);
            }
            mWidth = args.getInt("width", 0);
            // Without this key the empty list from the field initializer stays, so getView never
            // calls contains on null.
            if (args.getStringArrayList("selectedDates") != null) {
                mSelectedDates = args.getStringArrayList("selectedDates");
            }
            mMinDate = parseDate(args.getString("_minDateTime"));
            mMaxDate = parseDate(args.getString("_maxDateTime"));
        }
        // Day 1 is set last. Calendar.set defers recomputation, so a today of the 31st with month
        // 2 still resolves to 1 February and does not roll into March.
        mMonthCal.set(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Returns null for null or unparsable text; a parsed date is moved to midnight so the
     * inclusive checks in isEnabled compare whole days.
     */
    private static Calendar parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
            return startOfDay(cal);
        } catch (ParseException e) {
            LogAdapter.trace(TAG, e);
            return null;
        }
    }

    /**
     * Clears the time fields in place and returns the same instance.
     */
    private static Calendar startOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** Shows the month of mMonthCal, in whole weeks from Sunday to Saturday. */
    private void showMonth() {
        mMonthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mMonthCal.getTime()));
        ArrayList<Calendar> days = new ArrayList<Calendar>();
        Calendar day = (Calendar) mMonthCal.clone();
        // Steps back to the Sunday on or before the 1st. DAY_OF_WEEK runs from 1 (Sunday) to 7, so
        // a 1st that falls on a Wednesday (4) moves back 3 days.
        day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
        // Adds whole weeks until the day after a week lies outside the month. Example: a 31-day
        // month starting on a Wednesday runs from day -3 to day 31, which is 5 weeks and 35 cells.
        do {
            for (int i = 0; i < 7; i++) {
                days.add((Calendar) day.clone());
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        } while (day.get(Calendar.MONTH) == mMonthCal.get(Calendar.MONTH));
        mDayAdapter.setDays(days);
    }

    /**
     * The parent fragment is asked before the activity; when neither implements OnDateSelected,
     * the pick is dropped.
     */
    private void onDayPicked(Calendar day) {
        if (getParentFragment() instanceof OnDateSelected) {
            ((OnDateSelected) getParentFragment()).onDateSelected(day);
        } else if (getActivity() instanceof OnDateSelected) {
            ((OnDateSelected) getActivity()).onDateSelected(day);
        }
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int id = v.getId();
        if (id == R.id.calender_prev_month) {
            // mMonthCal holds day 1, so adding months never overflows the day; January minus one
            // gives December of the year before.
            mMonthCal.add(Calendar.MONTH, -1);
            showMonth();
        } else if (id == R.id.calender_next_month) {
            mMonthCal.add(Calendar.MONTH, 1);
            showMonth();
        } else if (id == R.id.calender_current_month) {
            // A host that implements OnCurrentMonthSelected takes over, and this calendar then
            // stays on its month unless the host changes it.
            if (getParentFragment() instanceof OnCurrentMonthSelected) {
                ((OnCurrentMonthSelected) getParentFragment()).onCurrentMonthSelected();
            } else if (getActivity() instanceof OnCurrentMonthSelected) {
                ((OnCurrentMonthSelected) getActivity()).onCurrentMonthSelected();
            } else {
                mMonthCal = startOfDay(Calendar.getInstance());
                mMonthCal.set(Calendar.DAY_OF_MONTH, 1);
                showMonth();
            }
        }
    }

    /**
     * Days of the grid. A day of another month, or outside the minimum and maximum, cannot be
     * picked.
     */
    private class DayAdapter extends BaseAdapter {
        private ArrayList<Calendar> mDays = new ArrayList<Calendar>();

        void setDays(ArrayList<Calendar> days) {
            mDays = days;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDays.size();
        }

        @Override
        public Calendar getItem(int position) {
            return mDays.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only the month field is compared; the grid spans at most three consecutive months, so
         * that field alone identifies the shown month. The cells and bounds are all at midnight,
         * so a day equal to mMinDate is not before it and can be picked.
         */
        @Override
        public boolean isEnabled(int position) {
            Calendar day = mDays.get(position);
            return day.get(Calendar.MONTH) == mMonthCal.get(Calendar.MONTH)
                    && (mMinDate == null || !day.before(mMinDate))
                    && (mMaxDate == null || !day.after(mMaxDate));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused. Every path below resets the typeface, background and text
            // colour, so no state carries over from another day.
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.meetings_calender_day, parent, false);
            }
            Calendar day = mDays.get(position);
            Context context = parent.getContext();
            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            // Today and the marked days are matched by formatted string, not by Calendar equality.
            String date = MCUtil.formateDate(day.getTimeInMillis());
            boolean isToday = date.equals(MCUtil.formateDate(System.currentTimeMillis()));
            cell.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);
            // A marked day is highlighted even when it cannot be picked.
            if (mSelectedDates.contains(date)) {
                cell.setBackgroundResource(R.drawable.calender_selected_day_bg);
                cell.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                cell.setBackgroundResource(0);
                // A pickable today is blue, other pickable days are black, and the rest are grey.
                cell.setTextColor(context.getResources().getColor(isEnabled(position)
                        ? (isToday ? R.color.header_items_blue : R.color.black) : R.color.grey));
            }
            return cell;
        }
    }
}
