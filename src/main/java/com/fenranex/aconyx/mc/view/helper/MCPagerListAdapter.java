/*
 * Builds one list row per message for the message screen, reusing recycled row views through a
 * holder stored in each view's tag. getView inflates or reuses a row, initialiseView looks up its
 * child views once, and bindViews fills the text, icons and status for the message at that
 * position. The shared mIsRecipientView flag, set through setRecipientView, decides whether a row
 * is titled by its participants with a presence icon or by its first tag. The same flag goes to
 * MessageClickListener when a row is tapped.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the message list: in recipient view one row per thread with the people in it, in tag
 * view one row per tag; each shows the latest message, its time and its priority, escalation and
 * attachment marks. A tap opens the row's conversation; a long press reaches the list's context
 * menu.
 */
public class MCPagerListAdapter extends BaseAdapter {

    /**
     * Used for strings, time formatting and the lookup of the search box.
     */
    private final Activity mActivity;
    private final ArrayList<Message> mMessageList;
    private final LayoutInflater inflater;
    private final MessageListeners.OnMessageSelectedListener mMessageSelectCallback;
    /**
     * Starts as true, so rows show participants until setRecipientView(false) is called; it is
     * read on every bind and every tap.
     */
    private boolean mIsRecipientView = true;

    public MCPagerListAdapter(Activity activity, ArrayList<Message> messageList) {
        mActivity = activity;
        mMessageList = messageList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Null when the activity does not implement the listener; it is passed on to
        // MessageClickListener as it is.
        mMessageSelectCallback = activity instanceof MessageListeners.OnMessageSelectedListener
                ? (MessageListeners.OnMessageSelectedListener) activity : null;
    }

    /** True shows threads by their people, false by their tag. */
    public void setRecipientView(boolean isRecipientView) {
        mIsRecipientView = isRecipientView;
    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_list_row, null);
        }
        // A recycled row already carries its holder in its tag, set by initialiseView, so child
        // lookups happen once per row view.
        MCStaticClasses.MessageListRowHolder holder = (MCStaticClasses.MessageListRowHolder) convertView.getTag();
        if (holder == null) {
            holder = new MCStaticClasses.MessageListRowHolder();
            initialiseView(holder, convertView);
        }
        bindViews(holder, mMessageList.get(position));
        // The listener is replaced on every bind, so a recycled row opens the message now at its
        // position and not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                openConversationScreen(view, position);
            }
        });
        // Long presses go up to the list, which shows its context menu for the row.
        convertView.setLongClickable(true);
        return convertView;
    }

    /**
     * Opens the conversation (or tag conversation) of the row at position; rows of a server search
     * open it with the searched text.
     */
    public void openConversationScreen(View view, int position) {
        // A new MessageClickListener is built for each tap with the current list, view mode,
        // callback and search text; position is passed as both position and id, with no
        // AdapterView.
        new MessageClickListener(mMessageList, mIsRecipientView, mMessageSelectCallback, getSearchText())
                .onItemClick(null, view, position, position);
    }

    /** The text of the screen's server search box, or null where the list is no search result. */
    private String getSearchText() {
        // findViewById returns null when the screen has no such box, and the instanceof check
        // turns that into a null search text.
        View box = mActivity.findViewById(R.id.server_search_box);
        return box instanceof TextView ? ((TextView) box).getText().toString().trim() : null;
    }

    private void initialiseView(MCStaticClasses.MessageListRowHolder holder, View convertView) {
        holder.senderName = convertView.findViewById(R.id.user_name_text);
        holder.messageText = convertView.findViewById(R.id.message_text);
        holder.messageTimeTextOne = convertView.findViewById(R.id.message_time_text_1);
        holder.messageTimeTextTwo = convertView.findViewById(R.id.message_time_text_2);
        holder.iconAttachment = convertView.findViewById(R.id.img_attachment);
        holder.iconEscalation = convertView.findViewById(R.id.img_escalation);
        holder.iconImportance = convertView.findViewById(R.id.img_importance);
        holder.msgStatusPic = convertView.findViewById(R.id.msg_status_icon);
        holder.onCallStatusPic = convertView.findViewById(R.id.call_status_icon);
        convertView.setTag(holder);
    }

    private void bindViews(MCStaticClasses.MessageListRowHolder holder, Message message) {
        // The relative time comes as two strings, one for each time text view.
        String[] time = MCUtil.getRelativeMessageTime(mActivity, message.getServerTime());
        holder.messageTimeTextOne.setText(time[0]);
        holder.messageTimeTextTwo.setText(time[1]);

        holder.messageText.setText(getPreviewText(message));
        // A row is bold only when the message is unread and was not sent by the app user; the
        // sender id is compared ignoring case.
        boolean unread = message.getLocalReadFlag() == MessageAdapter.MESSAGE_UNREAD
                && !MobileCare.getAppUser().getUserId().equalsIgnoreCase(message.getSenderId());
        holder.messageText.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);

        // The clip shows for voice or image ids and also for an attached patient report or
        // meeting, although the preview text names only voice and image.
        boolean hasAttachment = notEmpty(message.getVoiceMessageId()) || notEmpty(message.getImageAttId())
                || message.getPatientReportAttachment() != null || message.getMeetingDetails() != null;
        holder.iconAttachment.setVisibility(hasAttachment ? View.VISIBLE : View.GONE);
        holder.iconEscalation.setVisibility(message.getEscalationFlag() == 1 ? View.VISIBLE : View.GONE);
        boolean important = MessageAdapter.MESSAGE_PRIORITY_CRITICAL.equalsIgnoreCase(message.getPriority())
                || MessageAdapter.MESSAGE_PRIORITY_URGENT.equalsIgnoreCase(message.getPriority());
        holder.iconImportance.setVisibility(important ? View.VISIBLE : View.GONE);
        // Hidden on every bind so a recycled row does not keep the on-call icon;
        // setRecipientStatus shows it again only when needed.
        holder.onCallStatusPic.setVisibility(View.GONE);

        if (!mIsRecipientView) {
            // Tag rows are titled by the first tag, or by the thread id when the message has no
            // tags.
            holder.senderName.setText(message.getTagList() != null && !message.getTagList().isEmpty()
                    ? message.getTagList().get(0) : message.getThreadId());
            // Tag rows never show presence and return before setRecipientStatus runs.
            holder.msgStatusPic.setVisibility(View.GONE);
            return;
        }
        holder.senderName.setText(getThreadTitle(message));
        setRecipientStatus(holder, message);
    }

    /** The text shown for a message, or what it carries when it has no text. */
    private String getPreviewText(Message message) {
        if (notEmpty(message.getMessage())) {
            return message.getMessage();
        }
        if (notEmpty(message.getVoiceMessageId())) {
            return mActivity.getString(R.string.lbl_voice_message);
        }
        if (notEmpty(message.getImageAttId())) {
            return mActivity.getString(R.string.lbl_image);
        }
        // A message with no text, voice or image shows an empty preview.
        return "";
    }

    /**
     * Broadcast threads show the broadcast name, policy group threads their group's name and
     * other threads the names of everyone in them but the user.
     */
    private String getThreadTitle(Message message) {
        if (message.isBroadcastMsg()) {
            return MessageAdapter.BROADCAST_USER_NAME;
        }
        Group group = message.getGroupMessageDetails();
        if (group != null && group.getGroupName() != null) {
            return group.getGroupName();
        }
        StringBuilder title = new StringBuilder();
        // Names are joined with ", " in the map's iteration order, so two participants give "A, B"
        // and an empty map gives an empty title.
        for (Contact contact : MessageClickListener.getParticipants(message).values()) {
            if (title.length() > 0) {
                title.append(", ");
            }
            title.append(MCUtil.formatName(contact.getTitle(), contact.getFirstName(), contact.getLastName()));
        }
        return title.toString();
    }

    /**
     * One-to-one threads show the other person's presence and on-call mark as stored; group
     * threads show none.
     */
    private void setRecipientStatus(MCStaticClasses.MessageListRowHolder holder, Message message) {
        HashMap<String, Contact> participants = MessageClickListener.getParticipants(message);
        // Hidden first so that each early return below leaves the presence icon off on a recycled
        // row.
        holder.msgStatusPic.setVisibility(View.GONE);
        // Zero participants and several participants both mean there is no single person to show.
        if (participants.size() != 1) {
            return;
        }
        Address user = null;
        try {
            // The map's one key is the user id looked up in storage.
            user = MobileCare.getMCStorage().getUserById(participants.keySet().iterator().next());
        } catch (UnavailableStorageException e) {
            // A storage failure is only logged; user stays null and the row shows no presence.
            LogAdapter.trace("MCPagerListAdapter", e);
        }
        if (user == null) {
            return;
        }
        holder.msgStatusPic.setVisibility(View.VISIBLE);
        // Status 1 shows grey in unify mode and the on-call icon otherwise, 2 shows busy, and any
        // other value shows grey.
        switch (user.getMCStatus()) {
            case 1:
                holder.msgStatusPic.setBackgroundResource(MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY ? R.drawable.away_gray
                        : R.drawable.call_on);
                break;
            case 2:
                holder.msgStatusPic.setBackgroundResource(R.drawable.red_busy);
                break;
            default:
                holder.msgStatusPic.setBackgroundResource(R.drawable.away_gray);
                break;
        }
        // Only a value of 1 shows the on-call mark; otherwise it stays hidden as bindViews left
        // it.
        if (user.getOnCallStatus() == 1) {
            holder.onCallStatusPic.setBackgroundResource(R.drawable.online_icon);
            holder.onCallStatusPic.setVisibility(View.VISIBLE);
        }
    }

    private static boolean notEmpty(String value) {
        // Null and whitespace-only strings both count as empty.
        return value != null && !value.trim().isEmpty();
    }
}
