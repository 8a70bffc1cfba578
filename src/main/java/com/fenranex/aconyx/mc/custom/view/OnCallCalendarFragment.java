/*
 * Shows a month grid through OnCallCalendarGridAdapter under a Sunday-first weekday header, pages
 * between months, and marks the days covered by the user's on-call shifts. The shown month is kept
 * in mMonth and mYear, and every change goes through showMonth. showMonth moves the adapter to the
 * new month and starts a background GetMonthSchedule for it. mCalendarData holds the same
 * mShiftDays and mSelectedDates lists that the fragment fills, and after each change it is handed
 * to the adapter again with setData. A schedule that arrives after the month has changed is
 * dropped.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.OnCallCalendarGridAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.oncall.OnCallSchedule;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import hirondelle.date4j.DateTime;

/**
 * Month calendar of the tablet on-call screen. The days holding one of the user's shifts are
 * highlighted; a tapped day goes to the host activity as OnDateSelected, and the current-month
 * button to OnCurrentMonthSelected. Arguments: "month" (1-12) and "year" to open on.
 */
public class OnCallCalendarFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "OnCallCalendarFragment";

    public interface OnDateSelected {
        void onDateSelected(Calendar calendar);
    }

    public interface OnCurrentMonthSelected {
        void onCurrentMonthSelected();
    }

    /**
     * Host activity kept from onAttach; it serves as the adapter's context and as the listener
     * target.
     */
    private Activity actContext;
    /**
     * Month 1-12, as DateTime uses, not Calendar's 0-11.
     */
    private int mMonth;
    private int mYear;
    private TextView mMonthTitle;
    private GridView mDayGrid;
    private OnCallCalendarGridAdapter mGridAdapter;
    /**
     * Settings map given to the adapter; the two lists below are put in it by reference.
     */
    private final HashMap<String, Object> mCalendarData = new HashMap<String, Object>();
    /**
     * Days touched by a shift of the shown month, each held once.
     */
    private final ArrayList<DateTime> mShiftDays = new ArrayList<DateTime>();
    /**
     * Holds at most the one tapped day.
     */
    private final ArrayList<DateTime> mSelectedDates = new ArrayList<DateTime>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.oncall_calendar, container, false);

        Calendar today = Calendar.getInstance();
        // Calendar's MONTH is 0-based, so 1 is added to match mMonth's 1-12 range.
        mMonth = today.get(Calendar.MONTH) + 1;
        mYear = today.get(Calendar.YEAR);
        Bundle args = getArguments();
        if (args != null && args.containsKey("month") && args.containsKey("year")) {
            mMonth = args.getInt("month");
            mYear = args.getInt("year");
        }

        mMonthTitle = (TextView) view.findViewById(R.id.calender_month_title);
        view.findViewById(R.id.calender_prev_month).setOnClickListener(this);
        view.findViewById(R.id.calender_next_month).setOnClickListener(this);
        view.findViewById(R.id.calender_current_month).setOnClickListener(this);

        GridView weekdayGrid = (GridView) view.findViewById(R.id.calender_weekday_grid);
        String[] shortWeekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        // Calendar.SUNDAY is 1, so the names start at index 1.
        weekdayGrid.setAdapter(new WeekdayArrayAdapter(actContext, R.layout.meetings_calender_weekday,
                Arrays.asList(Arrays.copyOfRange(shortWeekdays, Calendar.SUNDAY, Calendar.SATURDAY + 1))));

        // Filled before the adapter is built, since the map is passed to its constructor.
        mCalendarData.put(MCConstants.START_DAY_OF_WEEK, Integer.valueOf(1));
        mCalendarData.put(MCConstants.SIX_WEEKS_IN_CALENDAR, Boolean.TRUE);
        mCalendarData.put(MCConstants.SHIFTS_LIST, mShiftDays);
        mCalendarData.put(MCConstants.SELECTED_DATES, mSelectedDates);

        mDayGrid = (GridView) view.findViewById(R.id.calender_day_grid);
        mGridAdapter = new OnCallCalendarGridAdapter(actContext, mMonth, mYear, mCalendarData);
        mDayGrid.setAdapter(mGridAdapter);
        mDayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                DateTime day = mGridAdapter.getDatetimeList().get(position);
                // Cells outside the shown month are ignored; a tapped day replaces any earlier
                // selection.
                if (day.getMonth() != mMonth) {
                    return;
                }
                MCUtil.performClickVibrate();
                mSelectedDates.clear();
                mSelectedDates.add(day);
                mGridAdapter.setData(mCalendarData);
                mGridAdapter.notifyDataSetChanged();
                // The selection shows even when the host does not implement OnDateSelected; the
                // DateTime is turned into milliseconds through CalendarHelper to build the host's
                // Calendar.
                if (actContext instanceof OnDateSelected) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(CalendarHelper.convertDateTimeToMillis(day));
                    ((OnDateSelected) actContext).onDateSelected(calendar);
                }
            }
        });
        showMonth();
        return view;
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int id = v.getId();
        if (id == R.id.calender_prev_month) {
            moveMonth(-1);
        } else if (id == R.id.calender_next_month) {
            moveMonth(1);
        } else if (id == R.id.calender_current_month) {
            // A host that implements OnCurrentMonthSelected takes over; otherwise the calendar
            // returns to today's month itself.
            if (actContext instanceof OnCurrentMonthSelected) {
                ((OnCurrentMonthSelected) actContext).onCurrentMonthSelected();
            } else {
                Calendar today = Calendar.getInstance();
                mMonth = today.get(Calendar.MONTH) + 1;
                mYear = today.get(Calendar.YEAR);
                showMonth();
            }
        }
    }

    private void moveMonth(int months) {
        DateTime first = DateTime.forDateOnly(mYear, mMonth, 1);
        // Starting from the 1st means no day can overflow the target month. plus and minus take a
        // positive count, hence the split on sign; month 1 of 2024 with -1 gives month 12 of 2023.
        first = months > 0 ? first.plus(0, months, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay)
                : first.minus(0, -months, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay);
        mMonth = first.getMonth();
        mYear = first.getYear();
        showMonth();
    }

    private void showMonth() {
        Calendar month = Calendar.getInstance();
        // clear drops the time and other fields, so the title is formatted from midnight of the
        // 1st; mMonth - 1 converts to Calendar's 0-based month.
        month.clear();
        month.set(mYear, mMonth - 1, 1);
        mMonthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        // mShiftDays keeps the previous month's days until the new fetch replaces them.
        mGridAdapter.setAdapterDateTime(DateTime.forDateOnly(mYear, mMonth, 1));
        mGridAdapter.updateToday();
        mGridAdapter.notifyDataSetChanged();
        refreshCalendarView();
    }

    /**
     * Fetches the user's shifts of the month shown again and highlights their days.
     */
    public void refreshCalendarView() {
        // Each call starts a new task on the shared pool, so several may run at once;
        // onPostExecute keeps only the result for the month still shown.
        new GetMonthSchedule(mMonth, mYear).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the shifts of one month; the days they cover are highlighted if that month is still
     * shown when they arrive.
     */
    private class GetMonthSchedule extends AsyncTask<Void, Void, ArrayList<OnCallSchedule>> {

        /**
         * Month and year captured at start and compared with the fields when the result arrives.
         */
        private final int month;
        private final int year;

        GetMonthSchedule(int month, int year) {
            this.month = month;
            this.year = year;
        }

        @Override
        protected ArrayList<OnCallSchedule> doInBackground(Void... params) {
            Calendar start = Calendar.getInstance();
            start.clear();
            // start is midnight on the 1st of the requested month, with month converted back to
            // 0-based.
            start.set(year, month - 1, 1);
            try {
                return MCController.getInstance().getOCMonthSchedule(start);
            } catch (NetworkException | IOException | AddressbookException e) {
                LogAdapter.trace(TAG, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<OnCallSchedule> schedules) {
            super.onPostExecute(schedules);
            // Results are dropped for a fragment no longer added, and for another month, so a slow
            // reply cannot overwrite a newer one.
            if (!isAdded() || month != mMonth || year != mYear) {
                return;
            }
            mShiftDays.clear();
            if (schedules != null) {
                for (OnCallSchedule schedule : schedules) {
                    // Each shift marks every day from its start to its end, with the end taken 1
                    // ms earlier so a shift ending exactly at midnight does not mark the next day.
                    // Math.max keeps the start day for an empty or inverted shift. Example: 20:00
                    // on the 3rd to 08:00 on the 5th marks the 3rd, 4th and 5th.
                    DateTime day = CalendarHelper.convertDateToDateTime(new Date(schedule.getScheduleStart()));
                    DateTime last = CalendarHelper.convertDateToDateTime(new Date(Math.max(schedule.getScheduleStart(),
                            schedule.getScheduleEnd() - 1)));
                    while (day.lteq(last)) {
                        // contains uses DateTime equality, so a day covered by overlapping shifts
                        // is added once.
                        if (!mShiftDays.contains(day)) {
                            mShiftDays.add(day);
                        }
                        day = day.plusDays(1);
                    }
                }
            }
            // The map is passed again so the adapter picks up the refilled mShiftDays.
            mGridAdapter.setData(mCalendarData);
            mGridAdapter.notifyDataSetChanged();
        }
    }
}
