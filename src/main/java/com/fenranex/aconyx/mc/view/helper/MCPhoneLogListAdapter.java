/*
 * Binds call-log entries to rows with avatar, caller name, call type icon, relative time and
 * presence, reusing recycled rows through a holder in the view's tag. bindView first checks for
 * the placeholder entry, then resolves the name through getCallerName and the isEmpty rule. It
 * then loads the avatar by one of two paths: numbers containing "@" go through the avatar
 * downloader together with the presence icon, and others through the phone-book contact photo.
 * Every branch sets the visibility of each view it may hide, so recycled rows show no stale icons.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.call.MCCallLog;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mcf.sip.SipCallLogs;

import java.util.ArrayList;

/**
 * Lists the call-log threads, one row per caller: photo, name, the type and time of the latest
 * call and, for app users, their presence. An unseen missed call shows the name in red. The
 * "no call logs" placeholder entry shows its text alone.
 */
public class MCPhoneLogListAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final ArrayList<MCCallLog> mCallLogs;
	private final LayoutInflater mInflater;
	private final UserAvtarDownloader mAvtarDownloader;

	public MCPhoneLogListAdapter(Activity activity, ArrayList<MCCallLog> callLogs) {
		mActivity = activity;
		// A null list becomes an empty one, so getCount and getItem need no null check.
		mCallLogs = callLogs != null ? callLogs : new ArrayList<MCCallLog>();
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAvtarDownloader = UserAvtarDownloader.getInstance();
		// The placeholder bitmap is set on the downloader each time an adapter is built.
		mAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
	}

	@Override
	public int getCount() {
		return mCallLogs.size();
	}

	@Override
	public Object getItem(int position) {
		return mCallLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against the parent without attaching, so the row root keeps its layout
			// parameters.
			convertView = mInflater.inflate(R.layout.call_log_list_row, parent, false);
		}
		MCStaticClasses.CallLogRowHolder holder = (MCStaticClasses.CallLogRowHolder) convertView.getTag();
		if (holder == null) {
			holder = new MCStaticClasses.CallLogRowHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.call_log_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.call_log_name);
			holder.callTypeIcon = (ImageView) convertView.findViewById(R.id.call_log_type_icon);
			holder.callTime = (TextView) convertView.findViewById(R.id.call_log_time);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.call_log_status_icon);
			convertView.setTag(holder);
		}
		bindView(holder, mCallLogs.get(position));
		return convertView;
	}

	private void bindView(MCStaticClasses.CallLogRowHolder holder, MCCallLog callLog) {
		SipCallLogs log = callLog.getSipCallLog();
		String number = log.getCallerNumber();
		// The placeholder entry is recognised when its caller number equals the "no call logs"
		// text, and it shows only that text in grey.
		if (number.equals(mActivity.getString(R.string.msg_no_call_logs))) {
			holder.name.setText(number);
			holder.name.setTextColor(mActivity.getResources().getColor(R.color.grey));
			holder.avatar.setVisibility(View.GONE);
			holder.callTypeIcon.setVisibility(View.GONE);
			holder.callTime.setVisibility(View.GONE);
			holder.statusIcon.setVisibility(View.GONE);
			return;
		}
		// These are shown again because a recycled row may have been the placeholder, which hid
		// them; the status icon is set in the branches below.
		holder.avatar.setVisibility(View.VISIBLE);
		holder.callTypeIcon.setVisibility(View.VISIBLE);
		holder.callTime.setVisibility(View.VISIBLE);

		String name = getCallerName(callLog);
		holder.name.setText(name);
		// Only missed calls with a seen status of 0 are red; every other call is black.
		boolean unseenMissedCall = log.getCallType() == SipCallLogs.CALL_TYPE_MISSED && log.getSeenStatus() == 0;
		holder.name.setTextColor(mActivity.getResources().getColor(unseenMissedCall ? R.color.red : R.color.black));

		// Missed and dialled calls have their own icons, and any other call type shows the
		// received icon.
		switch (log.getCallType()) {
			case SipCallLogs.CALL_TYPE_MISSED:
				holder.callTypeIcon.setImageResource(R.drawable.ic_call_missed_red_24dp);
				break;
			case SipCallLogs.CALL_TYPE_DIALED:
				holder.callTypeIcon.setImageResource(R.drawable.ic_call_made_green_24dp);
				break;
			default:
				holder.callTypeIcon.setImageResource(R.drawable.ic_call_received_blue_24dp);
				break;
		}
		// A call time of zero or less shows no time.
		holder.callTime.setText(log.getCallTime() > 0 ? MCUtil.getRelativeTime(mActivity, log.getCallTime()) : "");

		// Numbers with "@" are app users: the avatar comes from the downloader, keyed by the
		// number and getCallerAvtarLUT, and presence shows only while the user is active.
		if (number.contains("@")) {
			mAvtarDownloader.downloadUserAvtar(number, log.getCallerAvtarLUT(), holder.avatar, name);
			holder.statusIcon.setVisibility(callLog.isUserActive() ? View.VISIBLE : View.GONE);
			// Status 1 shows grey in unify mode and the on-call icon otherwise, 2 shows busy, and
			// anything else shows grey.
			switch (callLog.getMCStatus()) {
				case 1:
					holder.statusIcon.setImageResource(MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY ? R.drawable.away_gray : R.drawable.call_on);
					break;
				case 2:
					holder.statusIcon.setImageResource(R.drawable.red_busy);
					break;
				default:
					holder.statusIcon.setImageResource(R.drawable.away_gray);
					break;
			}
		} else {
			// Phone numbers have no presence icon; their photo is looked up by the decoded number.
			holder.statusIcon.setVisibility(View.GONE);
			MCPBController.getInstance().loadContactPhoto(mActivity, MCUtil.decodePhoneNumber(number), holder.avatar, name);
		}
	}

	/**
	 * The name found for the caller, else the caller's formatted or display name, else the
	 * number.
	 */
	private String getCallerName(MCCallLog callLog) {
		SipCallLogs log = callLog.getSipCallLog();
		// Each fallback runs only when the previous result is empty by isEmpty; for example, a
		// name of "null", a blank formatted name and an empty display name end with the decoded
		// number.
		String name = callLog.getName();
		if (isEmpty(name)) {
			name = MCUtil.formatName(log.getCallerTitle(), log.getCallerFirstName(), log.getCallerLastName());
		}
		if (isEmpty(name)) {
			name = log.getCallerDisplayName();
		}
		if (isEmpty(name)) {
			name = MCUtil.decodePhoneNumber(log.getCallerNumber());
		}
		return name;
	}

	private static boolean isEmpty(String s) {
		// The literal text "null" in any letter case counts as empty, along with null and blank
		// strings.
		return s == null || s.trim().isEmpty() || s.equalsIgnoreCase("null");
	}
}
