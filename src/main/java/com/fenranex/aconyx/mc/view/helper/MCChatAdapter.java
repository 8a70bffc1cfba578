/*
 * Shows the messages of one conversation. Rows use two layouts, chosen by message direction
 * through isReceived, and two view types, so the list view recycles received rows only into
 * received rows and sent rows only into sent rows. Messages are copied into an internal list that
 * refreshView replaces. Received rows show the partner's name from the recipient contact; sent
 * rows show a status label chosen by getStatusText.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.chat.ChatMessage;
import com.fenranex.aconyx.mcf.chat.ChatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one IM conversation: received messages on the left with the partner's name,
 * sent ones on the right with their delivery state, each with its time.
 */
public class MCChatAdapter extends BaseAdapter {

	/**
	 * View type values must lie between 0 and getViewTypeCount() - 1; these two match the count of
	 * 2.
	 */
	private static final int TYPE_RECEIVED = 0;
	private static final int TYPE_SENT = 1;

	private final Activity mActivity;
	private final Contact mRecipient;
	private final LayoutInflater mInflater;
	/**
	 * Holds copies of the given messages, so the caller's list can change without affecting what
	 * is drawn until refreshView.
	 */
	private final List<ChatMessage> mMessages = new ArrayList<ChatMessage>();

	public MCChatAdapter(List<ChatMessage> messages, Contact recipient, Activity activity) {
		mActivity = activity;
		mRecipient = recipient;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (messages != null) {
			mMessages.addAll(messages);
		}
	}

	/**
	 * Shows the messages given, e.g. after a history fetch or a delivery report.
	 */
	public void refreshView(List<ChatMessage> messages) {
		mMessages.clear();
		if (messages != null) {
			mMessages.addAll(messages);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Uses the same test as getView, so the type the list view recycles by always matches the
		// layout that was inflated.
		return isReceived(mMessages.get(position)) ? TYPE_RECEIVED : TYPE_SENT;
	}

	/**
	 * Waiting messages are drawn as received, on the left; every other direction is drawn as sent.
	 */
	private static boolean isReceived(ChatMessage message) {
		ChatMessage.MessageStatus direction = message.getDirection();
		return direction == ChatMessage.MessageStatus.RECEIVED_MESSAGE
				|| direction == ChatMessage.MessageStatus.WAITING_MESSAGE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage message = mMessages.get(position);
		boolean received = isReceived(message);
		// A recycled row can be reused as it is because the view type guarantees it was inflated
		// from the same layout as this message needs.
		if (convertView == null) {
			convertView = mInflater.inflate(received ? R.layout.chat_row_received : R.layout.chat_row_sent, parent, false);
		}
		MCStaticClasses.ChatRowHolder holder = (MCStaticClasses.ChatRowHolder) convertView.getTag();
		if (holder == null) {
			holder = new MCStaticClasses.ChatRowHolder();
			holder.sender = (TextView) convertView.findViewById(R.id.chat_row_sender);
			holder.message = (TextView) convertView.findViewById(R.id.chat_row_message);
			holder.time = (TextView) convertView.findViewById(R.id.chat_row_time);
			holder.status = (TextView) convertView.findViewById(R.id.chat_row_status);
			convertView.setTag(holder);
		}
		holder.message.setText(message.getMessage());
		holder.time.setText(DateUtils.formatDateTime(mActivity, message.getTimestamp(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
		// Only the sender is set on received rows and only the status on sent rows.
		if (received) {
			holder.sender.setText(ChatUtil.getRemoteUserName(mRecipient));
		} else {
			holder.status.setText(getStatusText(message.getDirection()));
		}
		return convertView;
	}

	/**
	 * Returns a string resource id for setText. Delivered and failed have their own labels; any
	 * other status, including null, shows as sent.
	 */
	private int getStatusText(ChatMessage.MessageStatus direction) {
		if (direction == ChatMessage.MessageStatus.DELIVERED_MESSAGE) {
			return R.string.lbl_chat_delivered;
		} else if (direction == ChatMessage.MessageStatus.FAILED_MESSAGE) {
			return R.string.lbl_chat_failed;
		}
		return R.string.lbl_chat_sent;
	}
}
