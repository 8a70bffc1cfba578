/*
 * Feeds a month calendar grid whose cells are TextViews showing day numbers. populateFromData
 * reads a configuration map (disabled and selected date lists, min/max dates, first day of week,
 * six-week flag) and builds hash maps for fast date lookup, then asks CalendarHelper for the full
 * weeks covering the month. getView hands each cell to customizeTextView, which applies disabled,
 * selected and today styling in that order and hides days from neighbouring months. The map must
 * hold "startDayOfWeek" and "sixWeeksInCalendar", because unboxing a missing value throws
 * NullPointerException.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.custom.view.CalendarHelper;
import com.fenranex.aconyx.mc.util.MCConstants;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OnCallCalendarGridAdapter extends BaseAdapter{

	protected Context context;
	protected int month, year;
	protected DateTime today;
	protected ArrayList<DateTime> disableDates;
	/**
	 * Lookup set for disabled dates, rebuilt in populateFromData; only consulted when the
	 * disableDates list is non-null.
	 */
	protected HashMap<DateTime, Integer> disableDatesMap = new HashMap<DateTime, Integer>();
	protected ArrayList<DateTime> selectedDates;
	protected HashMap<DateTime, Integer> selectedDatesMap = new HashMap<DateTime, Integer>();
	protected HashMap<String, Object> mData;
	protected Resources resources;
	protected ArrayList<DateTime> datetimeList;
	protected int startDayOfWeek;
	protected boolean sixWeeksInCalendar;
	protected DateTime minDateTime;
	protected DateTime maxDateTime;
	
	/**
	 * The data map is read immediately, so it must be complete before construction.
	 */
	public OnCallCalendarGridAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData){
		super();
		this.month = month;
		this.year = year;
		this.context = context;
		this.mData = caldroidData;
		resources = context.getResources();
		populateFromData();
	}

	/**
	 * Recomputes the grid for another month using the cached start day and six-week flag; the data
	 * map is not reread.
	 */
	public void setAdapterDateTime(DateTime newDateTime) {
		this.month = newDateTime.getMonth();
		this.year = newDateTime.getYear();
		this.datetimeList = CalendarHelper.getFullWeeks(month, year,
				startDayOfWeek, sixWeeksInCalendar);
	}
	
	public ArrayList<DateTime> getDatetimeList() {
		return datetimeList;
	}
	
	public DateTime getMinDateTime() {
		return minDateTime;
	}

	public void setMinDateTime(DateTime minDateTime) {
		this.minDateTime = minDateTime;
	}

	public DateTime getMaxDateTime() {
		return maxDateTime;
	}

	public void setMaxDateTime(DateTime maxDateTime) {
		this.maxDateTime = maxDateTime;
	}
	
	public ArrayList<DateTime> getDisableDates() {
		return disableDates;
	}

	/**
	 * Only the list is replaced; the lookup maps used by customizeTextView are rebuilt only by
	 * populateFromData, which setData triggers.
	 */
	public void setDisableDates(ArrayList<DateTime> disableDates) {
		this.disableDates = disableDates;
	}

	public ArrayList<DateTime> getSelectedDates() {
		return selectedDates;
	}

	public void setSelectedDates(ArrayList<DateTime> selectedDates) {
		this.selectedDates = selectedDates;
	}
	
	public HashMap<String, Object> getData() {
		return mData;
	}

	public void setData(HashMap<String, Object> data) {
		this.mData = data;
		populateFromData();
	}
	
	
	private void populateFromData() {
	
		disableDates = (ArrayList<DateTime>) mData.get("disableDates");
		// Maps are cleared only when a new list exists; if a list becomes null the old map stays,
		// but customizeTextView checks the list first, so it is ignored.
		if (disableDates != null) {
			disableDatesMap.clear();
			for (DateTime dt : disableDates) {
				disableDatesMap.put(dt, 1);
			}
		}

		selectedDates = (ArrayList<DateTime>) mData
				.get("selectedDates");
		if (selectedDates != null) {
			selectedDatesMap.clear();
			for (DateTime dt : selectedDates) {
				selectedDatesMap.put(dt, 1);
			}
		}

		minDateTime = (DateTime) mData.get("_minDateTime");
		maxDateTime = (DateTime) mData.get("_maxDateTime");

		
		// Unboxing throws NullPointerException if either of these keys is absent.
		startDayOfWeek = ((Integer) mData.get("startDayOfWeek")).intValue();
		sixWeeksInCalendar = ((Boolean) mData.get("sixWeeksInCalendar"))
				.booleanValue();
		datetimeList = CalendarHelper.getFullWeeks(month, year, startDayOfWeek,
				sixWeeksInCalendar);

	}
	
	public void updateToday() {
		this.today = CalendarHelper.convertDateToDateTime(new Date());
	}
	
	/**
	 * Computed lazily and then cached; call updateToday to move the highlight to a new current
	 * date.
	 */
	protected DateTime getToday() {
		if (today == null) {
			this.today = CalendarHelper.convertDateToDateTime(new Date());
		}
		return today;
	}

	protected void setCustomResources(DateTime dateTime, View backgroundView,
			TextView textView) {
		// set custom background for the datetime
		ArrayList<DateTime> tempDateTime = (ArrayList<DateTime>) mData.get("_backgroundForDateTimeMap");
		// Linear scan of the list stored under this key; the first matching date gets a blue
		// background and white text.
		if (tempDateTime == null) {
			return;
		}

		for (DateTime date : tempDateTime) {
			if (dateTime.equals(date)) {
				backgroundView.setBackgroundResource(R.color.holo_blue_light);
				textView.setTextColor(resources
						.getColor(R.color.white));
				return;
			}
		}

	}

	

	



//here set color of day cell
	protected void customizeTextView(int position, TextView cellView) {
		// Set the color
		cellView.setTextColor(Color.BLACK);
		
		// Styling is layered: disabled first, then selected overrides the background and text
		// colour, and the default or today background is applied only when neither applies.
		// Example: with a minimum of the 5th, the 3rd is disabled and grey; a selected 3rd still
		// ends up with the selected background.
		DateTime dateTime = datetimeList.get(position);

		boolean shouldResetDiabledView = false;
		boolean shouldResetSelectedView = true;

		// Customize for disabled dates and date outside min/max dates
		if ((minDateTime != null && dateTime.lt(minDateTime))
				|| (maxDateTime != null && dateTime.gt(maxDateTime))
				|| (disableDates != null && disableDatesMap.containsKey(dateTime))) {

			cellView.setTextColor(MCConstants.disabledTextColor);
			if (MCConstants.disabledBackgroundDrawable == -1) {
				cellView.setBackgroundResource(R.drawable.disable_cell);
			} else {
				cellView.setBackgroundResource(MCConstants.disabledBackgroundDrawable);
			}

			// today keeps its red border even when disabled
			if (dateTime.equals(getToday())) {
				 // Today keeps a red border even when disabled, drawn on a grey background instead
				 // of white.
				 cellView.setBackgroundResource(R.drawable.red_border_gray_bg);
				 

			}

		} else {
			shouldResetDiabledView = true;
		}

		// Customize for selected dates
		if (selectedDates != null && selectedDatesMap.containsKey(dateTime)) {
			
			if (MCConstants.selectedBackgroundDrawable != -1) {
				cellView.setBackgroundResource(MCConstants.selectedBackgroundDrawable);
			} else {
				cellView.setBackgroundColor(resources
						.getColor(R.color.sky_blue));
			}

			cellView.setTextColor(MCConstants.selectedTextColor);
			shouldResetSelectedView = false;
		}

		if (shouldResetDiabledView) {
			// Customize for today
			if (shouldResetSelectedView) {
				if (dateTime.equals(getToday())) {
					cellView.setBackgroundResource(R.drawable.red_border_white_bg);

				} else {
					cellView.setBackgroundResource(R.drawable.cell_bg);
				}
			}
		}

		// Set text
		cellView.setText("" + dateTime.getDay());

		// Customized resources
		if (dateTime.getMonth() == month) {
			cellView.setVisibility(View.VISIBLE);
			setCustomResources(dateTime, cellView, cellView);
		} else {
			cellView.setVisibility(View.GONE);
		}

	}
	
	@Override
	public int getCount() {
		return datetimeList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Recycling relies on the date_cell layout's root being a TextView; the cast fails
		// otherwise.
		TextView dateCell = (TextView) convertView;

		// For reuse
		if (convertView == null) {
			dateCell = (TextView) inflater.inflate(R.layout.date_cell, null);
		}
		
	
		//set day inside date cell
		customizeTextView(position, dateCell);
		return dateCell;
	}

}
