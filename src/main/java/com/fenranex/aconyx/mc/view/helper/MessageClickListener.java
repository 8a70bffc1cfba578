package com.fenranex.aconyx.mc.view.helper;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.MCTagConversationScreen;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAddress;

import java.util.HashMap;
import java.util.List;

/**
 * Opens what a row of the message list stands for: in recipient view the conversation of the
 * row's thread with everyone in it but the user, in tag view the conversation of the row's tag.
 * The choice goes to the host's OnMessageSelectedListener, or straight to the conversation screen
 * when there is none.
 */
public class MessageClickListener implements AdapterView.OnItemClickListener {

    private final List<Message> mMessageList;
    private final boolean mIsRecipientView;
    private final MessageListeners.OnMessageSelectedListener mMessageSelectCallback;
    private final String mSearchText;

    public MessageClickListener(List<Message> messageList, boolean isRecipientView,
            MessageListeners.OnMessageSelectedListener messageSelectCallback, String searchText) {
        mMessageList = messageList;
        mIsRecipientView = isRecipientView;
        mMessageSelectCallback = messageSelectCallback;
        mSearchText = searchText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= mMessageList.size()) {
            return;
        }
        Message message = mMessageList.get(position);
        if (!mIsRecipientView) {
            String tagName = message.getTagList() != null && !message.getTagList().isEmpty()
                    ? message.getTagList().get(0) : message.getThreadId();
            if (mMessageSelectCallback != null) {
                mMessageSelectCallback.onTagMessageSelect(tagName);
            } else {
                MCTagConversationScreen.actionViewTagConversations(getContext(parent, view), tagName);
            }
            return;
        }
        ParcelableMap<Contact> recipients = new ParcelableMap<Contact>(getParticipants(message));
        if (mMessageSelectCallback != null) {
            mMessageSelectCallback.onMessageSelect(recipients, message.getThreadId(), mSearchText,
                    message.getUnseenCount());
        } else {
            MCConversationScreen.actionViewConversations(getContext(parent, view), recipients,
                    message.getThreadId(), message.getUnseenCount());
        }
    }

    /** The list's context, or the row's when the click comes from the row itself. */
    private static Context getContext(AdapterView<?> parent, View view) {
        return parent != null ? parent.getContext() : view.getContext();
    }

    /**
     * The people of a thread other than the user, keyed by user id: the sender and the recipients
     * of its message.
     */
    public static HashMap<String, Contact> getParticipants(Message message) {
        String me = MobileCare.getAppUser().getUserId();
        HashMap<String, Contact> participants = new HashMap<String, Contact>();
        if (message.getSenderId() != null && !message.getSenderId().equalsIgnoreCase(me)) {
            participants.put(message.getSenderId(), new Contact(message.getSenderId(), message.getSenderTitle(),
                    message.getSenderFirstName(), message.getSenderLastName()));
        }
        if (message.getToUserList() != null) {
            for (MessageAddress address : message.getToUserList()) {
                if (!address.getId().equalsIgnoreCase(me)) {
                    participants.put(address.getId(), new Contact(address.getId(), address.getTitle(),
                            address.getFirstName(), address.getLastName()));
                }
            }
        }
        return participants;
    }
}
