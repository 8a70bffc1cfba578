/*
 * Binds MyMeeting entries to rows of the meeting dashboard layout and gives each row a click
 * listener for the meeting it currently shows. bindView formats the title, a date and time range
 * through the MCFHelper singleton, and an organiser line. openMeeting sends instant meetings to
 * MCInstantMeetingScreen and every other meeting to MCAddEventScreen. It passes the conference id,
 * the search mode and the start time, plus the status for the event screen.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses.MeetingDashboardRowHolder;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAddEventScreen;
import com.fenranex.aconyx.mc.view.MCInstantMeetingScreen;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.mmc.MyMeetingsAdapter;

import java.util.ArrayList;

/**
 * List adapter of the meetings dashboard: one row per meeting with its title, date and time and
 * organiser. A tap opens the meeting, instant meetings in the meet-now screen and all others in
 * the event screen, with the search mode the list was built in so the screen reads the meeting
 * from the matching store.
 */
public class MCMeetingDashboardAdapter extends BaseAdapter {

	private final Activity mActivity;
	/**
	 * Not used for display; it is only passed on to the screen that openMeeting starts.
	 */
	private final boolean mIsSearchMode;
	private final ArrayList<MyMeeting> mMeetingsList;
	private final LayoutInflater mInflater;

	public MCMeetingDashboardAdapter(Activity activity, boolean isSearchMode,
			ArrayList<MyMeeting> meetingsList) {
		mActivity = activity;
		mIsSearchMode = isSearchMode;
		mMeetingsList = meetingsList;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list shows as empty.
		return mMeetingsList == null ? 0 : mMeetingsList.size();
	}

	@Override
	public MyMeeting getItem(int position) {
		return mMeetingsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.meeting_dashboard_row, parent, false);
		}
		// The tag is null only on a row inflated just above; recycled rows reuse their three
		// cached views.
		MeetingDashboardRowHolder holder = (MeetingDashboardRowHolder) view.getTag();
		if (holder == null) {
			holder = new MeetingDashboardRowHolder();
			holder.title = (TextView) view.findViewById(R.id.meeting_title);
			holder.dateTime = (TextView) view.findViewById(R.id.meeting_date_time);
			holder.organizer = (TextView) view.findViewById(R.id.meeting_organizer);
			view.setTag(holder);
		}
		final MyMeeting meeting = getItem(position);
		bindView(holder, meeting);
		// The listener is replaced on every bind so it captures this row's meeting. Otherwise a
		// recycled row would open the meeting it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				openMeeting(meeting);
			}
		});
		return view;
	}

	private void bindView(MeetingDashboardRowHolder holder, MyMeeting meeting) {
		MCFHelper helper = MCFHelper.getInstance(mActivity);
		holder.title.setText(meeting.getTitle());
		// The text is the start date, a comma, then the start and end times joined by " - ", all
		// formatted by the helper from the meeting's start and end values.
		holder.dateTime.setText(helper.getMeetingDate(meeting.getStartTime()) + ", "
				+ helper.getOnCallTime(meeting.getStartTime()) + " - "
				+ helper.getOnCallTime(meeting.getEndTime()));
		// Meetings flagged as admin meetings read as organised by the user. All others show the
		// organiser's first and last name, formatted with an empty title.
		if (meeting.isAdminMeeting()) {
			holder.organizer.setText(R.string.lbl_organized_by_me);
		} else {
			holder.organizer.setText(mActivity.getString(R.string.lbl_organized_by,
					MCUtil.formatName("", meeting.getOrganizerFirstName(), meeting.getOrganizerLastName())));
		}
	}

	private void openMeeting(MyMeeting meeting) {
		// Only the instant meeting flag selects the meet-now screen. Any other flag value opens
		// the event screen, which also receives the meeting's status.
		if (meeting.getMeetingFlag() == MyMeetingsAdapter.INSTANT_MEETING_FLAG) {
			MCInstantMeetingScreen.actionInstantMeeting(mActivity, meeting.getConferenceId(), mIsSearchMode,
					meeting.getStartTime());
		} else {
			MCAddEventScreen.actionAddMeetings(mActivity, meeting.getConferenceId(), mIsSearchMode,
					meeting.getStatus(), meeting.getStartTime());
		}
	}
}
