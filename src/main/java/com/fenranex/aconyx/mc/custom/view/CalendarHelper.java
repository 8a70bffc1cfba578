package com.fenranex.aconyx.mc.custom.view;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import hirondelle.date4j.DateTime;

/**
 * Date helpers of the on-call month calendar. Months are 1-based and week days follow date4j:
 * 1 is Sunday, 7 Saturday.
 */
public class CalendarHelper {

	private static final int DAYS_IN_WEEK = 7;

	/**
	 * The days of the month in whole weeks: from the week day startDayOfWeek on or before the 1st to
	 * the end of the week holding the last day, or always six weeks (42 days) when sixWeeks is set.
	 * Days of the neighbouring months fill the first and last weeks.
	 */
	public static ArrayList<DateTime> getFullWeeks(int month, int year, int startDayOfWeek, boolean sixWeeks) {
		ArrayList<DateTime> days = new ArrayList<DateTime>();
		DateTime firstDay = DateTime.forDateOnly(year, month, 1);
		DateTime lastDay = firstDay.getEndOfMonth().truncate(DateTime.Unit.DAY);

		int daysBefore = (firstDay.getWeekDay() - startDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;
		DateTime day = firstDay.minusDays(daysBefore);
		while (day.lteq(lastDay)) {
			days.add(day);
			day = day.plusDays(1);
		}
		while (days.size() % DAYS_IN_WEEK != 0) {
			days.add(day);
			day = day.plusDays(1);
		}
		if (sixWeeks) {
			while (days.size() < 6 * DAYS_IN_WEEK) {
				days.add(day);
				day = day.plusDays(1);
			}
		}
		return days;
	}

	/** The day (no time) of the date in the default time zone. */
	public static DateTime convertDateToDateTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return DateTime.forDateOnly(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	/** Midnight at the start of the day, in milliseconds of the default time zone. */
	public static long convertDateTimeToMillis(DateTime dateTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay());
		return calendar.getTimeInMillis();
	}
}
