/*
 * Lists MCCallDetailRow entries in the call detail row layout. The adapter copies the caller's
 * rows into its own list, so later changes to the caller's list show only after updateList, which
 * clears the copy, refills it and notifies the list view. getView picks an icon and label from the
 * call type, formats the start time, and shows a duration only for calls that lasted.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.call.MCCallDetailRow;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mcf.sip.SipCallLogs;

import java.util.ArrayList;

/**
 * Lists the calls of one call-log thread: type, date and time, and the duration of answered
 * calls.
 */
public class MCCallThreadAdapter extends BaseAdapter {

	private final Activity mActivity;
	/**
	 * Never null; it is filled only by copying, so the caller's list is not shared.
	 */
	private final ArrayList<MCCallDetailRow> mRows = new ArrayList<MCCallDetailRow>();
	private final LayoutInflater mInflater;

	public MCCallThreadAdapter(Activity activity, ArrayList<MCCallDetailRow> rows) {
		mActivity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null list leaves the adapter empty.
		if (rows != null) {
			mRows.addAll(rows);
		}
	}

	/**
	 * Replaces the rows shown.
	 */
	public void updateList(ArrayList<MCCallDetailRow> rows) {
		mRows.clear();
		if (rows != null) {
			mRows.addAll(rows);
		}
		// Without the notification, the list view would keep drawing the old count and rows.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.call_detail_row, parent, false);
		}
		MCStaticClasses.CallDetailRowHolder holder = (MCStaticClasses.CallDetailRowHolder) convertView.getTag();
		if (holder == null) {
			holder = new MCStaticClasses.CallDetailRowHolder();
			holder.callTypeIcon = (ImageView) convertView.findViewById(R.id.call_detail_type_icon);
			holder.callType = (TextView) convertView.findViewById(R.id.call_detail_type);
			holder.callTime = (TextView) convertView.findViewById(R.id.call_detail_time);
			holder.callDuration = (TextView) convertView.findViewById(R.id.call_detail_duration);
			convertView.setTag(holder);
		}
		MCCallDetailRow row = mRows.get(position);
		// Missed and dialed calls get their own icon and label. Every other call type value falls
		// to the default and is shown as incoming.
		switch (row.getCallType()) {
			case SipCallLogs.CALL_TYPE_MISSED:
				holder.callTypeIcon.setImageResource(R.drawable.ic_call_missed_red_24dp);
				holder.callType.setText(R.string.lbl_missed_call);
				break;
			case SipCallLogs.CALL_TYPE_DIALED:
				holder.callTypeIcon.setImageResource(R.drawable.ic_call_made_green_24dp);
				holder.callType.setText(R.string.lbl_outgoing_call);
				break;
			default:
				holder.callTypeIcon.setImageResource(R.drawable.ic_call_received_blue_24dp);
				holder.callType.setText(R.string.lbl_incoming_call);
				break;
		}
		// The time is formatted by DateUtils as milliseconds since the epoch, with date, time and
		// an abbreviated month name.
		holder.callTime.setText(DateUtils.formatDateTime(mActivity, row.getCallTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
		// The duration is hidden for missed calls and for durations of zero or less. Otherwise
		// formatElapsedTime reads it as seconds, so 75 shows as "01:15". VISIBLE is set again
		// because a recycled row may have been hidden before.
		if (row.isMissedCall() || row.getCallDuration() <= 0) {
			holder.callDuration.setVisibility(View.GONE);
		} else {
			holder.callDuration.setVisibility(View.VISIBLE);
			holder.callDuration.setText(DateUtils.formatElapsedTime(row.getCallDuration()));
		}
		return convertView;
	}
}
