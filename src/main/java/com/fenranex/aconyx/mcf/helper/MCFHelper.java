/*
 * Formats timestamps for display and gathers device details, shared through one lazily created
 * instance that keeps the first Context it was given. Three cached formats are built in the
 * constructor and reused by formatDate, formatDateTime, getDateTimeString and formatTime: the
 * locale's short date, the locale's medium date, and a fixed "HH:mm". refreshDateFormats rebuilds
 * only the two locale formats. Most pattern getters build a fresh SimpleDateFormat, store it in
 * mDateFormater and format with it at once. Static methods build the device id and name and parse
 * "year-month-day hour:minute AM/PM" strings into milliseconds.
 */
package com.fenranex.aconyx.mcf.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.fenranex.aconyx.mc.util.PermissionHelper;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common date formatting and device utilities
 */
public class MCFHelper {
	/**
	 * hh is the 1-12 hour, so 12:30 PM renders as "12:30 PM".
	 */
	static final private String HOME_SCREEN_DATE_FORMATE = "dd MMM yyyy, hh:mm a";
	/**
	 * Overwritten by each pattern getter just before use, so it holds only the format of the
	 * latest call.
	 */
	private SimpleDateFormat mDateFormater;
	private static final String COLD_FEED_TIME = "EEE, dd-MM-yyyy, hh:mm a";
	private static final String FULL_DAY_NOTES_FORMAT = "dd-MMM-yyyy, hh:mm a";

	/**
	 * "HHmm" renders 9:30 in the evening as "2130", with no separator.
	 */
	private static final String MILITARY_TIME = "HHmm";
	private static final String MILITARY_TIME_C = "HH:mm";

	// date patterns
	private final String DATE_DAY_FORMAT = "E, dd MMM yyyy";

	private final String TIME_FORMAT = "hh:mm a";
	private final String DATE_FORMAT = "dd MMM yyyy";
	private final String MONTH_DATE_FORMAT = "MMM dd, yyyy";
	private final String DAY_MONTH_DATE_FORMAT = "EEEE, MMMM dd";
	private final String FULL_DAY_FORMAT = "MMM dd,yyyy hh:mm a";
	private final String MONTH_DAY_TIME_FORMAT = "MMM dd, HHmm";
	private final String MONTH_DAY_TIME_FORMAT_INFO_ASSESED = "MMM dd";

	/**
	 * instance of {@link MCFHelper}
	 */
	private static MCFHelper sMCFHelperInstance;
	/**
	 * The context passed to the first getInstance call; contexts passed in later calls are
	 * ignored.
	 */
	private final Context mContext;
	private DateFormat mDetailDateFormat;
	private DateFormat mTodayDateFormat;
	private DateFormat mDateFormat;

	/**
	 * Function to get the instance of MCF helper
	 * 
	 * @param context
	 * @return MCFHelper instance
	 */
	public static synchronized MCFHelper getInstance(Context context) {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (sMCFHelperInstance == null) {
			sMCFHelperInstance = new MCFHelper(context);
		}
		return sMCFHelperInstance;
	}

	/**
	 * Refresh date formats
	 * 
	 * @param ctx
	 *            the ctx
	 */
	public void refreshDateFormats(Context ctx) {
		// Only the short and medium date formats are rebuilt; mTodayDateFormat stays "HH:mm".
		mDateFormat = android.text.format.DateFormat.getDateFormat(ctx);
		mDetailDateFormat = android.text.format.DateFormat
				.getMediumDateFormat(ctx);

	}

	/**
	 * Treats a date within 18 hours of now as today
	 */
	public boolean isDateToday(Date date) {
		Date currentDate = new Date();
		if (date == null) {
			return false;
		} else if (currentDate.getTime() - DateUtils.DAY_IN_MILLIS * 0.75 <= date
				.getTime()
				&& currentDate.getTime() + DateUtils.DAY_IN_MILLIS * 0.75 >= date
						.getTime()) {
			return true;
		} else
			return false;
	}

	/**
	 * Get common date format
	 * 
	 * @param time
	 * @param formatString
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public String getStringDate(long time, String formatString) {
		// Each call builds its own formatter in the default locale and time zone from the caller's
		// pattern.
		SimpleDateFormat format = new SimpleDateFormat(formatString);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return format.format(cal.getTime());
	}

	/**
	 * convert milliseconds date to date format
	 * 
	 * @param time
	 * @return
	 */
	public Date convertToDate(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal.getTime();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	private MCFHelper(Context context) {
		mContext = context;
		mDateFormat = android.text.format.DateFormat
				.getDateFormat(mContext);
		// A 24-hour pattern is used whatever the locale. It supplies the time part of several
		// outputs and the full result for dates treated as today.
		mTodayDateFormat = new SimpleDateFormat("HH:mm");
		mDetailDateFormat = android.text.format.DateFormat
				.getMediumDateFormat(mContext);
	}

	/**
	 * Format the given time based on default locale
	 * 
	 * @param time
	 * @return
	 */
	public String formatDate(long time) {
		Date date = convertToDate(time);
		// A time an hour ago shows as something like "14:05"; a time two days back uses the
		// locale's short date.
		if (isDateToday(date)) {
			return mTodayDateFormat.format(date);
		} else {
			return mDateFormat.format(date);
		}
	}

	/**
	 * Format the given date based on default locale
	 * 
	 * @param time
	 * @return
	 */
	public String formatOnlyDate(long time) {
		Date date = convertToDate(time);
		return mDateFormat.format(date);

	}

	/**
	 * Format the given time based on default locale
	 * 
	 * @param date
	 * @return
	 */
	public String formatDate(Date date) {
		if (isDateToday(date)) {
			return mTodayDateFormat.format(date);
		} else {
			return mDateFormat.format(date);
		}
	}

	/**
	 * Format the seconds to HH:mm:SS
	 * 
	 * @param time
	 * @return
	 */
	public String formatHHMMSS(long time) {

		// The input is in seconds. For example, 3725 splits into 1 hour, 2 minutes and 5 seconds
		// and gives "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00".
		long hours = time / 3600;
		long mins = (time % 3600) / 60;
		long secs = time % 60;

		return (hours < 10 ? "0" : "") + hours + ":" + (mins < 10 ? "0" : "")
				+ mins + ":" + (secs < 10 ? "0" : "") + secs;
	}

	/**
	 * get the unique device id
	 * 
	 * @return deviceId
	 */

	public static String getDeviceId(Context context) {

		String devID = "";

		// Emulator builds whose model is "sdk" get a fixed id, without the lookups below.
		if (android.os.Build.MODEL.equals("sdk")) {
			return "MCEMULATOR123";
		}

		try {
			// The serial number is read through reflection on the hidden SystemProperties class.
			// An empty result falls back to the telephony device id when the read-phone-state
			// permission is held, and then to ANDROID_ID.
			Class c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			devID = (String) (get.invoke(c, "ro.serialno"));

			if (devID == null || devID.equals(""))
			{
				if (PermissionHelper.validateReadPhoneStatePermission(context)) {
					TelephonyManager tm = (TelephonyManager) (context
							.getSystemService(Context.TELEPHONY_SERVICE));
					try {
						devID = tm.getDeviceId();
					} catch (SecurityException se) {
						// A refused telephony call leaves the id empty, so the ANDROID_ID fallback
						// runs next.
						devID = "";
					}
				}

			}

			if (devID == null || devID.equals("")) {
				devID = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}

		} catch (Exception e) {
			// Any other exception yields a fresh random UUID, so the id then differs on every call.
			devID = UUID.randomUUID().toString();
		}

		// Every non-emulator result gets the "MC" prefix, including the random UUID fallback.
		return "MC" + devID;

	}

	/**
	 * get the device identifier
	 * 
	 * @return device name
	 */
	public static String getDeviceName() {
		String deviceId = android.os.Build.MODEL;

		return "ANDROID " + deviceId;

	}

	public boolean isNameValid(String userName) {

		// Strips dots, commas, '@', '<' and '>' before matching, so "a.b@c" becomes "abc" and
		// passes. Any other punctuation fails. Text made only of stripped characters leaves an
		// empty string, which the + in the pattern rejects.
		String nameReplace = userName.replace(".", "").replace(",", "")
				.replace("@", "").replace(">", "").replace("<", "");

		Pattern mPattern = Pattern.compile("[A-Za-z0-9 _-]+");
		Matcher matcher = mPattern.matcher(nameReplace);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	public String formatDateTime(long mediaTime) {
		String date = "";
		String time = "";
		String mesageDate = "";

		// Zero or negative times give an empty string. Otherwise the output is the medium date, a
		// comma and the 24-hour time.
		if (mediaTime > 0) {
			Date dateMedia = convertToDate(mediaTime);
			date = mDetailDateFormat.format(dateMedia);
			time = mTodayDateFormat.format(dateMedia);

			mesageDate = date + ", " + time;
		}

		return mesageDate;
	}

	@SuppressLint("SimpleDateFormat")
	public String formatConversationDateTime(long mediaTime) {
		String date = "";
		String mesageDate = "";

		if (mediaTime > 0) {
			// Uses a fixed 24-hour month-day pattern in the default locale, not the cached locale
			// formats.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"MMM dd, HH:mm");

			Date dateMedia = convertToDate(mediaTime);

			date = simpleDateFormat.format(dateMedia);

			mesageDate = date;
		}

		return mesageDate;
	}

	public String getDateTimeString(long mediaTime, boolean singleLine) {
		String date = "";
		String time = "";
		String mesageDate = "";

		if (mediaTime > 0) {
			Date dateMedia = convertToDate(mediaTime);

			// This sets the time zone on the shared cached formats, so the change carries over to
			// other methods that use them.
			mDetailDateFormat.setTimeZone(TimeZone.getDefault());
			mTodayDateFormat.setTimeZone(TimeZone.getDefault());

			date = mDetailDateFormat.format(dateMedia);
			time = mTodayDateFormat.format(dateMedia);

			if (singleLine) {
				// Single-line output separates date and time with four spaces; otherwise a newline
				// splits them.
				mesageDate = date + "    " + time;
			} else
				mesageDate = date + "\n" + time;
		}

		return mesageDate;
	}

	/**
	 * @param cal
	 *            the cal
	 */
	public long getDateMilliSecondStart(Calendar cal) {
		// Changes the caller's Calendar in place and returns midnight of its day, in the
		// calendar's own time zone.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * @param cal
	 *            the cal
	 */
	public long getDateMilliSecondEnd(Calendar cal) {
		// Sets the last millisecond of the same day, 23:59:59.999, also changing the passed
		// Calendar.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		return cal.getTimeInMillis();
	}

	/**
	 * for on call format time
	 * 
	 * @param time
	 *            time
	 * @return time
	 */
	public String formatTime(long time) {
		Date date = convertToDate(time);
		return mTodayDateFormat.format(date);
	}

	/**
	 * This function is used to get date in given date format
	 * 
	 * @param date
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public String getOnCallDayDate(long date) {
		mDateFormater = new SimpleDateFormat(DATE_DAY_FORMAT);
		Date dateTime = new Date(date);
		return mDateFormater.format(dateTime);
	}

	/**
	 * This function is used to get date in given date format
	 * 
	 * @param date
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public String getOnCallDate(long date) {
		mDateFormater = new SimpleDateFormat(DATE_FORMAT);
		Date dateTime = new Date(date);
		return mDateFormater.format(dateTime);
	}

	/**
	 * This function is used to get time in given time format
	 * 
	 * @param time
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public String getOnCallTime(long time) {
		mDateFormater = new SimpleDateFormat(TIME_FORMAT);
		Date dateTime = new Date(time);
		return mDateFormater.format(dateTime);
	}

	@SuppressLint("SimpleDateFormat")
	public String getMeetingDate(long date) {
		mDateFormater = new SimpleDateFormat(MONTH_DATE_FORMAT);
		Date dateTime = new Date(date);
		return mDateFormater.format(dateTime);
	}

	@SuppressLint("SimpleDateFormat")
	public String getMeetingDashboardDate(long date) {
		mDateFormater = new SimpleDateFormat(DAY_MONTH_DATE_FORMAT);
		Date dateTime = new Date(date);
		return mDateFormater.format(dateTime);
	}

	@SuppressLint("SimpleDateFormat")
	public String getMeetingTime(long mTime) {
		mDateFormater = new SimpleDateFormat(FULL_DAY_FORMAT);
		Date dateTime = new Date(mTime);
		return mDateFormater.format(dateTime);
	}

	@SuppressLint("SimpleDateFormat")
	public String getNotesAddDateTime(long mTime) {
		mDateFormater = new SimpleDateFormat(FULL_DAY_NOTES_FORMAT);
		Date dateTime = new Date(mTime);
		return mDateFormater.format(dateTime);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getDateWithTime(long mTime) {
		return new SimpleDateFormat(FULL_DAY_NOTES_FORMAT).format(new Date(
				mTime));
	}

	public String getMonthDateTime(final long dateInMillis) {
		mDateFormater = new SimpleDateFormat(MONTH_DAY_TIME_FORMAT);
		final Date dateTime = new Date(dateInMillis);
		return mDateFormater.format(dateTime);
	}

	public String getMonthDateTimeAssesed(final long dateInMillis) {
		mDateFormater = new SimpleDateFormat(MONTH_DAY_TIME_FORMAT_INFO_ASSESED);
		final Date dateTime = new Date(dateInMillis);
		return mDateFormater.format(dateTime);
	}

	public String getMillatryTime(final long dateInMillis) {

		mDateFormater = new SimpleDateFormat(MILITARY_TIME);

		final Date dateTime = new Date(dateInMillis);
		return mDateFormater.format(dateTime);
	}

	/**
	 * Returns ONCALL/COLDFFED DATE FORMAT
	 * 
	 * @param dateInMillis
	 * @return
	 */
	public String getColdFeedTime(final long dateInMillis) {
		mDateFormater = new SimpleDateFormat(COLD_FEED_TIME);
		final Date dateTime = new Date(dateInMillis);
		return mDateFormater.format(dateTime);
	}

	/**
	 * convert date string to milliseconds
	 * 
	 * @param dateTime
	 * @return
	 */
	public static long convertDateStringToMillis(final String dateTime) {
		// The string must be whitespace-separated into date, time and marker, such as
		// "year-month-day 3:45 PM". Fewer tokens throw ArrayIndexOutOfBoundsException, and
		// non-numeric parts throw NumberFormatException.
		String[] temp = dateTime.split("\\s+");
		String[] temp1 = temp[0].split("-");
		String[] temp2 = temp[1].split(":");
		String dateFromat = temp[2];

		// Calendar.HOUR runs 0–11, so 12 becomes 0. "12:30 AM" then resolves to 00:30, and "12:30
		// PM" resolves to 12:30.
		if (Integer.valueOf(temp2[0]) == 12) {
			temp2[0] = "0";
		}
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.valueOf(temp1[0]));
		cal.set(Calendar.MONTH, Integer.valueOf(temp1[1]) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp1[2]));

		// Calendar resolves the hour from the most recently set hour fields, so the later HOUR and
		// AM_PM values decide the result instead of this HOUR_OF_DAY.
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp2[0]) + 12);
		cal.set(Calendar.HOUR, Integer.valueOf(temp2[0]));
		cal.set(Calendar.MINUTE, Integer.valueOf(temp2[1]));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Any marker other than "AM", compared without case, is treated as PM.
		if (dateFromat.equalsIgnoreCase("AM")) {
			cal.set(Calendar.AM_PM, Calendar.AM);
		} else {
			cal.set(Calendar.AM_PM, Calendar.PM);
		}

		return cal.getTimeInMillis();

	}

	@SuppressLint("SimpleDateFormat")
	public String getHomeScreenDateFormate(long timeInMili) {

		String message = "";
		// Non-positive times return an empty string. A formatting exception also leaves the result
		// empty.
		if (timeInMili > 0) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(
						HOME_SCREEN_DATE_FORMATE);
				Date dateMedia = new Date(timeInMili);
				String date = formatter.format(dateMedia);

				message = date;
			} catch (Exception e) {
				// formatting failed, return empty message
			}
		}
		return message;
	}

	@SuppressLint("SimpleDateFormat")
	public String getDateTimeStringCallLogs(long mediaTime, final Context ctx,
			boolean singleLine) {
		String date = "";
		String time = "";
		String mesageDate = "";

		if (mediaTime > 0) {
			Date dateMedia = convertToDate(mediaTime);
			// The time part here is 12-hour ("hh:mm a"), unlike the 24-hour time in
			// getDateTimeString; both formats are built fresh, so the cached ones are not touched.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy");
			dateFormat.setTimeZone(TimeZone.getDefault());
			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
			timeFormat.setTimeZone(TimeZone.getDefault());

			date = dateFormat.format(dateMedia);
			time = timeFormat.format(dateMedia);

			if (singleLine) {
				mesageDate = date + "    " + time;
			} else
				mesageDate = date + "\n" + time;
		}

		return mesageDate;
	}
}
