package com.fenranex.aconyx.mc.view.helper;

import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mcf.addressbook.Contact;

import java.util.ArrayList;

/**
 * Callbacks through which the message fragments talk to the activity that hosts them (the phone
 * screens or the tablet message container). A host implements the ones it handles; the fragments
 * cast their activity to each one and skip those it does not implement.
 */
public class MessageListeners {

    /**
     * A conversation was chosen from the list: its recipients, thread id, the search text it was
     * found with (null when not searched) and its count of unseen messages.
     */
    public interface OnMessageSelectedListener {
        void onMessageSelect(ParcelableMap<Contact> recipientMap, String threadId, String searchText,
                int unseenCount);

        void onTagMessageSelect(String tagName);
    }

    /**
     * The message list was reloaded, so the menu counters may change.
     */
    public interface OnMessageListRefreshListener {
        void onMessageListRefresh();
    }

    /**
     * A header or toolbar button was tapped; the argument is its view id.
     */
    public interface OnHeaderButtonTapListener {
        void OnHeaderButtonTapped(int buttonId);
    }

    public interface OnMessageSendListener {
        void onMessageSent(boolean isNetwork);

        void onMessageSentFromSearchScreen(ParcelableMap<Contact> recipientMap, String threadId);

        void onMessageListUpdate(boolean isNetwork);
    }

    public interface OnMessageDetailsChosen {
        void onMessageRecipientsDetailsSelected(ArrayList<String> recipientIdList, boolean isBroadcast);

        void onMessageRecipientsDeliveryStatusSelected(String messageId, ArrayList<String> recipientIdList);

        void openUserDetails(boolean isFromMessage);
    }

    public interface OnBackButtonPressed {
        void onBackButtonPressed();
    }

    /**
     * Returns true when the host has already chosen what to show, so the list skips its own
     * selection.
     */
    public interface OnMessageListScreenLoaded {
        boolean onMessageListScreenLoaded();
    }

    public interface OnServerSearchListener {
        void onServerSearch(String searchText);
    }

    public interface OnUserAddedListener {
        void onUserAddedToGroup(ParcelableMap<Contact> recipientMap);

        void onForwardMessage(ParcelableMap<Contact> recipientMap, String messageId);

        void addContactToGroup();
    }

    public interface OnConversationLoaded {
        void onConversationLoaded(String threadId);

        void onTagConversationLoaded(String tagName);
    }

    public interface OnMessageReply {
        void onMessageReply(String contactUserId, String contactTitle, String contactFirstName,
                String contactLastName, int userAwayStatus, String tagName);
    }

    public interface OnRemoveConversation {
        void onRemoveConversation();

        void onRemoveSearchConversation();
    }

    public interface OnMessageRecalled {
        void onMessageRecalled();
    }
}
