package com.fenranex.recurringLibrary;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Repeat rule of an event as RecurringDialog edits it: the interval (1001 no repeat, 1002 daily,
 * 1003 weekly, 1004 on week days, 1005 monthly, 1006 yearly), the days of a weekly repeat, the
 * monthly option (4001, 4002) and the end, either a date (2002) or a number of events (2003); no
 * end (0) until one is set.
 */
public class Recurring {

    /**
     * Day codes of the week list. Boxed, so that removing a day from a list of Integer removes
     * the day and not the element at that index.
     */
    public static final Integer MONDAY = Calendar.MONDAY;
    public static final Integer TUESDAY = Calendar.TUESDAY;
    public static final Integer WEDNESDAY = Calendar.WEDNESDAY;
    public static final Integer THURSDAY = Calendar.THURSDAY;
    public static final Integer FRIDAY = Calendar.FRIDAY;
    public static final Integer SATURDAY = Calendar.SATURDAY;
    public static final Integer SUNDAY = Calendar.SUNDAY;

    private int repeatInterval = 1001;
    private ArrayList<Integer> weekList = new ArrayList<>();
    private int monthlyOption = 4001;
    private int repeatUntil;
    private Calendar repeatUntilDate;
    private int repeatUntilEvents;

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public ArrayList<Integer> getWeekList() {
        return weekList;
    }

    public void setWeekList(ArrayList<Integer> weekList) {
        this.weekList = weekList;
    }

    public void setMonthlyOption(int monthlyOption) {
        this.monthlyOption = monthlyOption;
    }

    public int getRepeatUntil() {
        return repeatUntil;
    }

    public void setRepeatUntil(int repeatUntil) {
        this.repeatUntil = repeatUntil;
    }

    public Calendar getRepeatUntilDate() {
        return repeatUntilDate;
    }

    public void setRepeatUntilDate(Calendar repeatUntilDate) {
        this.repeatUntilDate = repeatUntilDate;
    }

    public int getRepeatUntilEvents() {
        return repeatUntilEvents;
    }

    public void setRepeatUntilEvents(int repeatUntilEvents) {
        this.repeatUntilEvents = repeatUntilEvents;
    }
}
