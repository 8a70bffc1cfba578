/*
 * Shows chat messages, drawing the user's own messages in one part of the row layout and messages
 * from others in another part. Both the constructor and updateList start MessageListFilter with a
 * contact id. The filter builds the filtered list on a worker thread, and publishResults on the UI
 * thread swaps that list into msgList and refreshes the list. Until then the list that was passed
 * in is shown unfiltered.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses.MMCChatRowHolder;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmcChat.Chat;

import java.util.ArrayList;

/**
 * Handles custom list adapter used to the display the chat messages for the
 * selected contact or in case of the group all contacts.
 */
public class MCMMCChatAdapter extends BaseAdapter implements Filterable {

	/**
	 * Replaced by publishResults, so a later filter call through getFilter works on the already
	 * filtered list; updateList sets a fresh full list before filtering.
	 */
	private ArrayList<Chat> msgList;
	private LayoutInflater inflater;
	private Activity activity;
	private MessageListFilter msgListFilter;

	public MCMMCChatAdapter(Activity a, ArrayList<Chat> chatList,
			String filterId) {
		activity = a;
		msgList = chatList;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (msgListFilter == null)
			msgListFilter = new MessageListFilter();
		// Filtering runs in the background, so right after construction getCount still counts the
		// whole chatList.
		msgListFilter.filter(filterId);
	}

	@Override
	public int getCount() {
		if (msgList == null)
			return 0;
		else
			return msgList.size();

	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.chat_row, null);
		}

		MMCChatRowHolder holder = (MMCChatRowHolder) vi.getTag();

		if (holder == null) {
			holder = new MMCChatRowHolder();
			initViews(vi, holder);
		}
		bindView(holder, msgList.get(position));
		return vi;
	}

	/**
	 * Binds the data to the row view object.
	 * 
	 * @param holder
	 * @param chatListItem
	 * 
	 */
	private void bindView(MMCChatRowHolder holder, Chat chatListItem) {

		String senderId = chatListItem.getSenderId();
		// A message whose sender id equals this device's id is drawn on the "mine" side.
		String deviceId = MCFHelper.getDeviceId(activity);

		// The sender id is trimmed and compared ignoring case; a null sender id is drawn as
		// another user's message.
		if (senderId != null && senderId.trim().equalsIgnoreCase(deviceId)) {
			holder.parentOther.setVisibility(View.GONE);
			holder.parentMine.setVisibility(View.VISIBLE);
			holder.messageMine.setText(chatListItem.getMessage());
			holder.userNameMine.setText("Me");

			// The recipient id "togroup" marks a message sent to the whole group.
			if (chatListItem.getRecipientId().equalsIgnoreCase("togroup"))
				holder.recipientNameMine.setText("To Everyone");
			else
				holder.recipientNameMine.setText("To "
						+ chatListItem.getRecipientName());
		} else {
			holder.parentOther.setVisibility(View.VISIBLE);
			holder.parentMine.setVisibility(View.GONE);
			holder.messageOther.setText(chatListItem.getMessage());
			holder.userNameOther.setText(chatListItem.getUserName());

			// The device id is checked before "togroup", so a direct message to this user reads
			// "To Me".
			if (chatListItem.getRecipientId().equalsIgnoreCase(deviceId))
				holder.recipientNameOther.setText("To Me");
			else if (chatListItem.getRecipientId().equalsIgnoreCase("togroup"))
				holder.recipientNameOther.setText("To Everyone");
			else
				holder.recipientNameOther.setText("To "
						+ chatListItem.getRecipientName());

		}
	}

	public void updateList(ArrayList<Chat> updatedList, String filterId) {
		// The new list is shown as is until the filter publishes its result.
		msgList = updatedList;
		if (msgListFilter != null)
			msgListFilter.filter(filterId);
	}

	/**
	 * Initializes the views.
	 * 
	 * @param vi
	 * @param holder
	 */
	private void initViews(View vi, MMCChatRowHolder holder) {
		holder.userNameMine = (TextView) vi
				.findViewById(R.id.user_name_text_mine);
		holder.messageMine = (TextView) vi.findViewById(R.id.message_text_mine);
		holder.recipientNameMine = (TextView) vi
				.findViewById(R.id.recipient_name_mine);
		holder.parentMine = (LinearLayout) vi.findViewById(R.id.layout_mine);

		holder.userNameOther = (TextView) vi
				.findViewById(R.id.user_name_text_other);
		holder.messageOther = (TextView) vi
				.findViewById(R.id.message_text_other);

		holder.recipientNameOther = (TextView) vi
				.findViewById(R.id.recipient_name_other);
		holder.parentOther = (LinearLayout) vi.findViewById(R.id.layout_other);

		vi.setTag(holder);
	}

	/**
	 * Always returns the single filter created in the constructor.
	 */
	@Override
	public Filter getFilter() {
		return msgListFilter;
	}

	/**
	 * Filters the fetched list depending on the selected contact.
	 */
	private class MessageListFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The constraint is a contact id to match against message sender and recipient ids, or
			// "To Everyone" for all messages.
			String previousChatName = constraint.toString();
			ArrayList<Chat> filteredChatList = new ArrayList<Chat>();
			if (!previousChatName.trim().equalsIgnoreCase("To Everyone")) {
				if (constraint != null && constraint.length() > 0) {
					if (msgList != null && msgList.size() > 0) {
						for (Chat msg : msgList) {

							LogAdapter.debug("dks",
									"performFiltering: sender id"
											+ msg.getSenderId());
							LogAdapter.debug("dks",
									"performFiltering: user name "
											+ msg.getUserName());

							LogAdapter.debug("dks",
									"performFiltering: rec id"
											+ msg.getRecipientId());
							LogAdapter.debug("dks",
									"performFiltering: rec name "
											+ msg.getRecipientName());

							// Group messages never appear in a single contact's view. Sender and
							// recipient ids are trimmed but the constraint is not, so the
							// constraint "abc" matches the sender " abc " while " abc" matches
							// nothing.
							if (!msg.getRecipientId().equals("togroup")) {
								if (msg.getSenderId().trim()
										.equals(previousChatName)
										|| msg.getRecipientId().trim()
												.equals(previousChatName)) {
									filteredChatList.add(msg);
								}
							}
						}

					}
				}

				// An empty constraint leaves an empty list. The result is handed to publishResults,
				// which sets msgList on the UI thread.
				FilterResults results = new FilterResults();
				results.values = filteredChatList;
				results.count = filteredChatList.size();
				return results;
			}
			// For "To Everyone" no FilterResults object is returned, so publishResults keeps
			// msgList and only tells the list that it has changed.
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// A null result keeps the current list, but the list is still asked to redraw.
			if (results != null)
				msgList = (ArrayList<Chat>) results.values;
			notifyDataSetChanged();
		}
	}
}
