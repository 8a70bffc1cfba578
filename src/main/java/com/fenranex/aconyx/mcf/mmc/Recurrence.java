package com.fenranex.aconyx.mcf.mmc;

import java.util.ArrayList;

/**
 * Recurrence of a meeting as the meeting server reports it: the pattern code (see
 * MyMeetingsAdapter.RECURRING_PATTERN_*), the end date as sent by the server, the number of
 * occurrences and the dates of the occurrences.
 */
public class Recurrence {

	private String repeatIntervalPattern;
	private String recurringEndDate;
	private int recurringOcurrence;
	private ArrayList<String> recurringDateList;

	public String getRepeatIntervalPattern() {
		return repeatIntervalPattern;
	}

	public void setRepeatIntervalPattern(String repeatIntervalPattern) {
		this.repeatIntervalPattern = repeatIntervalPattern;
	}

	public String getRecurringEndDate() {
		return recurringEndDate;
	}

	public void setRecurringEndDate(String recurringEndDate) {
		this.recurringEndDate = recurringEndDate;
	}

	public int getRecurringOcurrence() {
		return recurringOcurrence;
	}

	public void setRecurringOcurrence(int recurringOcurrence) {
		this.recurringOcurrence = recurringOcurrence;
	}

	public void setRecurringDateList(ArrayList<String> recurringDateList) {
		this.recurringDateList = recurringDateList;
	}
}
