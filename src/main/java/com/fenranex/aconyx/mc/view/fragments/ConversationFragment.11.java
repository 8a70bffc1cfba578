package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.groupPolicy.GroupPolicy;
import com.fenranex.aconyx.mcf.groupPolicy.request.GetGroupPolicyListHelper;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.groupPolicy.response.GroupUser;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.gson.Gson;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Shows one conversation thread and applies group policy, licence and recipient status to what the
 * user may send.
 */
public class ConversationFragment extends Fragment implements View.OnClickListener, OnAttachmentSelectListener,
        MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener {
    /**
     * Static, so it is shared by all instances. Both send tasks clear it when they finish.
     */
    public static boolean isPendingMessage = false;
    private final ArrayList<Message> mConversationList = new ArrayList<>();
    private LinearLayout mSendPagerLayout;
    private TextView mReplyHintTextView;
    private Address mRecipientDetails;
    private String mThreadId;
    private boolean mIsNewMessage;
    private MessageListeners.OnMessageSendListener mMessageSentCallback;
    private TextView title, error, subTitleType, lastSeenTime;
    private ImageView audioCall, videoCall, subTitleStatus, subTitleOnCall, titleIcon;
    /**
     * -1 means no message has been scrolled to.
     */
    private int curSelIndex = -1;
    private ListView mConversationListView;
    private FrameLayout loadLayout,layoutPatientRecord;
    private RelativeLayout errorLayout;
    private LinearLayout subTitleLayout;
    private HashMap<String, Contact> mRecipientMap;
    /**
     * Compared with radio button view ids. Until it is set, the server search is used.
     */
    private int radioButtonSelected = 0;
    private ArrayList<Address> serverUserList;
    private Activity actContext;
    private ArrayList<String> userIdList;
    private Group group;
    /**
     * Filled from a background thread in checkForDeletedUser and read on the calling thread.
     */
    private List<Address> legacyGroupParticipantList = new ArrayList<>();
    //MC Menu items
    private MenuItem addPeople, videoItem, audioItem, msgReplyMenuItem;
    /**
     * Sets the input, hint, title and menu state for the open thread. Later steps override earlier
     * ones, so order matters: defaults first, then permission checks. A broadcast thread goes to
     * handleBroadcastThread and nothing below runs.
     */
    private void handleGroupPolicy(){
        if (MCUtil.IS_BROADCAST_THREAD){
            if (msgReplyMenuItem != null)
                msgReplyMenuItem.setVisible(false);
            handleBroadcastThread();
            return;
        }else {
            mSendPagerLayout.setVisibility(View.VISIBLE);
            mReplyHintTextView.setVisibility(View.GONE);
            if (msgReplyMenuItem != null)
                msgReplyMenuItem.setVisible(false);
        }
        // A policy group thread whose group details are not loaded gets no input. This does not
        // return. With group null the check below is false, so checkForDeletedUser runs.
        if (group == null && mThreadId.contains("_policy_group")) {
            loadLayout.setVisibility(View.GONE);
            mSendPagerLayout.setVisibility(View.GONE);
            subTitleLayout.setVisibility(View.GONE);
            mReplyHintTextView.setVisibility(View.VISIBLE);
            mReplyHintTextView.setText(actContext.getString(R.string.group_policy_not_have_permission_two_way));
        }
        if (isPolicyGroupAndLicenced()) {
            LogAdapter.debug("ConversationFragment", "" + new Gson().toJson(group));
            subTitleLayout.setVisibility(View.GONE);
            title.setText(group.getGroupName() + "");
            if (audioCall != null)
                audioCall.setVisibility(View.GONE);
            if (videoCall != null)
                videoCall.setVisibility(View.GONE);
            // The patient record layout is only hidden here, never shown again.
            if (!group.getPatientAccess())
                layoutPatientRecord.setVisibility(View.GONE);
            if (!group.getGroupStatus()){
                mSendPagerLayout.setVisibility(View.GONE);
                mReplyHintTextView.setVisibility(View.VISIBLE);
                mReplyHintTextView.setText(actContext.getString(R.string.group_closed));
            }
            // An unknown policy id leaves the title icon unchanged.
            if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
                titleIcon.setImageResource(R.drawable.ic_reply_policy);
            }else if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.BROADCAST.getId())) {
                titleIcon.setImageResource(R.drawable.ic_broadcast_policy);
            }else if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.TWO_WAY.getId())) {
                titleIcon.setImageResource(R.drawable.ic_two_way_policy);
            }
            if (group.getGroupUsers() != null ) {
                if (group.getGroupStatus()){
                    // If the current user is the only member, there is no one to write to. The
                    // early return skips the member and licence checks below.
                    if (group.getGroupUsers().size() == 1 && group.getGroupUsers().get(0).getUserName().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                        mSendPagerLayout.setVisibility(View.GONE);
                        mReplyHintTextView.setVisibility(View.VISIBLE);
                        mReplyHintTextView.setText(actContext.getString(R.string.no_participant_in_group));
                        return;
                    }
                    for (GroupUser groupUser : group.getGroupUsers()) {
                        if (groupUser.getUserName().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                            // Only non-senders are restricted. In a two-way group the hint text is
                            // set but the input is shown again, so non-senders can still write. In
                            // a reply group the input stays hidden and the reply menu item is
                            // offered instead.
                            if (groupUser.getMessageSender() == false) {
                                mSendPagerLayout.setVisibility(View.GONE);
                                mReplyHintTextView.setVisibility(View.VISIBLE);
                                if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.BROADCAST.getId())) {
                                    mReplyHintTextView.setText(actContext.getString(R.string.group_policy_not_have_permission_broadcast));
                                }else if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.TWO_WAY.getId())) {
                                    mReplyHintTextView.setText(actContext.getString(R.string.group_policy_not_have_permission_two_way));
                                    mSendPagerLayout.setVisibility(View.VISIBLE);
                                    mReplyHintTextView.setVisibility(View.GONE);
                                }else if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
                                    mReplyHintTextView.setText(actContext.getString(R.string.group_policy_not_have_permission_reply));
                                    if (msgReplyMenuItem != null)
                                        msgReplyMenuItem.setVisible(true);
                                }
                            }
                            // Stops at the first member matching the current user, ignoring case.
                            break;
                        }
                    }

                    //if user is removed
                    GroupUser currentGroupUser = null;
                    //check if current user is a part of the group
                    for (GroupUser groupUser : group.getGroupUsers()) {
                        if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(groupUser.getUserName())) {
                            currentGroupUser = groupUser;
                            break;
                        }
                    }
                    // A current user who is no longer in the group loses the input whatever the
                    // policy.
                    if (currentGroupUser == null) {
                        //hide the input layout
                        loadLayout.setVisibility(View.GONE);
                        mSendPagerLayout.setVisibility(View.GONE);
                        mReplyHintTextView.setVisibility(View.VISIBLE);
                        mReplyHintTextView.setText(actContext.getString(R.string.group_policy_not_have_permission_two_way));
                        if (msgReplyMenuItem != null)
                            msgReplyMenuItem.setVisible(false);
                    }
                }
            }

            if (!MCLicenseManager.isPolicyGroupEnabled() || MCLicenseManager.isPolicyGroupFeatureExpired()) {
                if (msgReplyMenuItem != null)
                    msgReplyMenuItem.setVisible(false);
                mReplyHintTextView.setText(actContext.getString(R.string.do_not_have_permission_msg));
                mSendPagerLayout.setVisibility(View.GONE);
                mReplyHintTextView.setVisibility(View.VISIBLE);
            }
        } else {
            checkForDeletedUser();
        }
    }

    /**
     * Sets MCUtil.IS_GROUP_THREAD for any thread id containing "_policy_group", even when the
     * result is false, and never clears it.
     */
    boolean isPolicyGroupAndLicenced(){
        if (mThreadId.contains("_policy_group"))
            MCUtil.IS_GROUP_THREAD = true;
        return group != null && mThreadId.contains("_policy_group") && MCLicenseManager.isPolicyGroupEnabled() && !MCLicenseManager.isPolicyGroupFeatureExpired();
    }

    /**
     * Fetches the group list on the thread pool. The members of the group whose id equals
     * mThreadId, ignoring case, are copied into the current group. The group is then written to
     * storage on a separate thread. A failed write or fetch changes nothing else.
     */
    void updateGroupUserList(){
        new GetGroupPolicyListHelper(MobileCare.app, new GetGroupPolicyListHelper.OnGroupListRecieveListener() {
            @Override
            public void onSuccess(List<Group> groupList) {
                for (Group group1 : groupList) {
                    if (group1.getGroupId().equalsIgnoreCase("" + mThreadId)) {
                        group.setGroupUsers(group1.getGroupUsers());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MobileCare.getMCStorage().updateGroupDetails(mThreadId,""+new Gson().toJson(group));
                                }catch (Exception e){

                                }
                            }
                        }).start();
                        break;
                    }
                }
            }
            @Override
            public void onError(String errorMessage) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This method will check if user is deleted or disabled.
     */
    private void checkForDeletedUser() {
            // Only one-to-one threads are checked here. An inactive recipient gets no calls, no
            // add-people and no input. The hint text is set only for INACTIVE and DELETED; any
            // other status keeps the previous text.
            if (!(isPolicyGroupAndLicenced() || MCUtil.IS_GROUP_THREAD) && mRecipientDetails != null && !mRecipientDetails.isUserActive()) {
                lastSeenTime.setVisibility(View.GONE);
                subTitleType.setVisibility(View.GONE);
                subTitleOnCall.setVisibility(View.GONE);
                subTitleStatus.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                if (videoItem != null)
                    videoItem.setVisible(false);
                if (audioItem != null)
                    audioItem.setVisible(false);
                if (addPeople != null)
                    addPeople.setVisible(false);
                if (mRecipientDetails.getUserStatus() == UserStatus.INACTIVE.getId()) {
                    mReplyHintTextView.setText(actContext.getString(R.string.user_inactive));
                } else if (mRecipientDetails.getUserStatus() == UserStatus.DELETED.getId()) {
                    mReplyHintTextView.setText(actContext.getString(R.string.user_deleted));
                }
                mReplyHintTextView.setBackgroundColor(actContext.getColor(R.color.error_layout_red));
                mSendPagerLayout.setVisibility(View.GONE);
                mReplyHintTextView.setVisibility(View.VISIBLE);
            } else if (MCUtil.IS_GROUP_THREAD && mSendPagerLayout.getVisibility() == View.VISIBLE) {
                // The check below does not wait for this thread. It works on whatever the list
                // already holds, which this call or an earlier one may have filled.
                new Thread(() -> {
                    if (userIdList == null)
                        userIdList = extractRecipientIdList();
                    // The participant list is loaded only once, while it is still empty and there
                    // are ids to look up. The current user is left out.
                    if (legacyGroupParticipantList.size() == 0 && userIdList.size() > 0) {
                        for (String userId : userIdList) {
                            try {
                                Address address = MobileCare.getMCStorage().getUserById(userId + "");
                                if (address != null) {
                                    if (!MobileCare.getAppUser().getUserId().equalsIgnoreCase(address.getUserId()))
                                        legacyGroupParticipantList.add(address);
                                } else {
                                    // An id missing from local storage empties the list and
                                    // requests that user's details, so a later call loads the list
                                    // again. Ids after it in this loop are still added.
                                    legacyGroupParticipantList.clear();
                                    MCController.getInstance().getUserDetails(userId + "");
                                }
                            }catch (Exception e){

                            }
                        }
                    }
                }).start();
                if (legacyGroupParticipantList.size() > 0) {
                    // The group still has a participant unless every known one is inactive
                    boolean isUserExist = false;
                    for (Address recipientDetails : legacyGroupParticipantList) {
                        if (recipientDetails == null || recipientDetails.isUserActive()) {
                            isUserExist = true;
                            break;
                        }
                    }
                    // Clearing the list makes the next call reload it, so participants who become
                    // active again are noticed.
                    if (isUserExist == false) {
                        legacyGroupParticipantList.clear();
                        mSendPagerLayout.setVisibility(View.GONE);
                        mReplyHintTextView.setVisibility(View.VISIBLE);
                        mReplyHintTextView.setText(actContext.getString(R.string.no_participant_in_group));
                        return;
                    }
                }
            }
    }

    /**
     * Sets the message recipients from the group members allowed by the group's policy.
     */
    private void addParticipantsBasedOnGroupPolicy(Message message) {
        // Rebuilds mRecipientMap from the group members before the recipient list is set.
        // Broadcast and two-way send to every member except the current user. An unknown policy id
        // leaves the map and the message unchanged.
        if (group == null)
            return;
        GroupUser currentGroupUser = null;
        for (GroupUser groupUser : group.getGroupUsers()) {
            if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(groupUser.getUserName())) {
                currentGroupUser = groupUser;
                break;
            }
        }
        if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.BROADCAST.getId())) {
            mRecipientMap.clear();
            for (GroupUser groupUser : group.getGroupUsers()) {
                if (!MobileCare.getAppUser().getUserId().equalsIgnoreCase(groupUser.getUserName()))
                    mRecipientMap.put(groupUser.getUserName(), new Contact(groupUser.getUserName(), "", "", ""));
            }
            message.setRecipientList(extractRecipientList());
        }
        if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.TWO_WAY.getId())) {
            mRecipientMap.clear();
            for (GroupUser groupUser : group.getGroupUsers()) {
                if (!MobileCare.getAppUser().getUserId().equalsIgnoreCase(groupUser.getUserName()))
                    mRecipientMap.put(groupUser.getUserName(), new Contact(groupUser.getUserName(), "", "", ""));
            }
            message.setRecipientList(extractRecipientList());
        }
        if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
            mRecipientMap.clear();
            for (GroupUser groupUser : group.getGroupUsers()) {
                // A current user who is not a member gets no recipients under the reply policy.
                if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(groupUser.getUserName()) || currentGroupUser == null)
                    continue;
                // A sender replies to everyone, other members only to the senders
                if (currentGroupUser.getMessageSender() || groupUser.getMessageSender())
                    mRecipientMap.put(groupUser.getUserName(), new Contact(groupUser.getUserName(), "", "", ""));
            }
            message.setRecipientList(extractRecipientList());
        }
    }

    /**
     * In a reply policy group the input is shown only to senders that have someone to write to.
     */
    private void handleReplyPreview() {
        if (MCUtil.IS_BROADCAST_THREAD)
            return;
        if (MCLicenseManager.isPolicyGroupEnabled() && !MCLicenseManager.isPolicyGroupFeatureExpired()) {
            if (group == null)
                return;
            if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
                mSendPagerLayout.setVisibility(View.GONE);
                GroupUser currentGroupUser = null;
                for (GroupUser groupUser : group.getGroupUsers()) {
                    if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(groupUser.getUserName())) {
                        currentGroupUser = groupUser;
                        break;
                    }
                }
                for (GroupUser groupUser : group.getGroupUsers()) {
                    if (!MobileCare.getAppUser().getUserId().equalsIgnoreCase(groupUser.getUserName())
                            && currentGroupUser != null && currentGroupUser.getMessageSender())
                        mSendPagerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Scrolls the conversation to the message that the given message replies to.
     */
    private void moveToReplyPosition(Message message) {
        // A match at index 0 is not scrolled to, because position 0 also stands for no match. The
        // scrolled-to index is kept in curSelIndex.
        if (message.getRepliedMessage() != null && message.getRepliedMessage().getMessage() != null
                && message.getReplyPolicyPagerId() != null) {
            int position = 0;
            int index = 0;
            for (Message conversationMessage : mConversationList) {
                if (message.getReplyPolicyPagerId() != null
                        && message.getReplyPolicyPagerId().equalsIgnoreCase(conversationMessage.getId())) {
                    position = index;
                    break;
                }
                index++;
            }
            if (position > 0) {
                mConversationListView.setSelection(position);
                curSelIndex = position;
            }
        }
    }

    /**
     * Returning true consumes the long click, so no further long-click handling follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    /**
     * Orders messages by server time, oldest first: times 100 and 200 give -1, so 100 comes first.
     * Comparing rather than subtracting avoids overflow when a long difference is cast to int.
     */
    public static class TimeComparator implements Comparator<Message> {
        @Override
        public int compare(Message msg1, Message msg2) {
            if (msg2.getServerTime() < msg1.getServerTime()) {
                return 1;
            }

            if (msg2.getServerTime() > msg1.getServerTime()) {
                return -1;
            }

            return 0;
        }
    }

    /**
     * AsyncTask to send single message.
     */
    private class SendSingleMessageTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isSuccess = false;
            try {
                isSuccess = MCController.getInstance().sendSinglePager(params[0]);
            } catch (NetworkException | IOException e) {
                LogAdapter.trace("SendMessageTask", e);
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            mIsNewMessage = false;
            ConversationFragment.isPendingMessage = false;
            fetchThreadConversations(mThreadId);
            if (mMessageSentCallback != null) {
                mMessageSentCallback.onMessageSent(true);
            }

        }
    }

    /**
     * Sends through sendPager with no arguments; the task's params are not used.
     */
    class SendMessageTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isSuccess = false;
            try {
                isSuccess = MCController.getInstance().sendPager();
            } catch (NetworkException | IOException e) {
                LogAdapter.trace("SendMessageTask", e);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            mIsNewMessage = false;
            ConversationFragment.isPendingMessage = false;

            fetchThreadConversations(mThreadId);

            if (mMessageSentCallback != null) {
                mMessageSentCallback.onMessageSent(true);
            }
        }
    }


    /**
     * Async task to load search contacts
     */
    protected class SearchContacts extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            // The phonebook search reads local contacts with no delay. The list is reset first, so
            // a storage failure leaves it empty.
            if (radioButtonSelected == R.id.radio_phonebook) {
                serverUserList = new ArrayList<>();
                try {
                    serverUserList = MobileCare.getMCStorage().fetchPhoneBookContacts(args[0]);
                } catch (UnavailableStorageException e) {
                    LogAdapter.trace("showUserList->searchPhonebook:", e);
                }

            } else {
                // To delay search to increase performance
                try {
                    // Waits a second before the server search so that a task cancelled meanwhile,
                    // for example by a newer search, skips the network call. An interruption just
                    // ends the wait early.
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    // Do nothing
                }
                if (!isCancelled()) {
                    AddressbookSearchFilter searchFilter = new AddressbookSearchFilter();
                    searchFilter.setSearchString(args[0]);

                    try {
                        // On any search failure serverUserList keeps its previous contents.
                        serverUserList = MCController.getInstance().searchServerUsers(searchFilter);
                    } catch (NetworkException e) {
                        LogAdapter.error("ConversationFragment", "showUserList->searchServerUsers::NetworkException");
                    } catch (IOException e) {
                        LogAdapter.error("ConversationFragment", "showUserList->searchServerUsers::IOException");
                    } catch (AddressbookException e) {
                        LogAdapter.error("ConversationFragment", "showUserList->searchServerUsers::AddressbookException");
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // mHandler gets message 1 even when the search failed.
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Async task to refresh the recipient's contact status
     */
    public class RefreshContactsTask extends AsyncTask<Void, Void, Void> {

        private boolean forcedRefresh;

        public RefreshContactsTask(boolean forcedRefresh) {
            this.forcedRefresh = forcedRefresh;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogAdapter.debug("ConversationFragment", "doInBackground() called with: params = [" + params + "]");
            // Group and policy group threads have no single recipient whose status could be
            // refreshed.
            if (MCUtil.IS_GROUP_THREAD)
                return null;

            if (mThreadId.contains("_policy_group"))
                return null;

            try {
                // Only the first key of mRecipientMap is refreshed. HashMap order is not defined,
                // so this fits a one-to-one thread with a single recipient.
                if (mRecipientMap!=null && mRecipientMap.keySet().toArray()!=null && mRecipientMap.keySet().toArray()[0]!=null) {
                    String userId = (String) mRecipientMap.keySet().toArray()[0];
                    ArrayList<String> userIdList = new ArrayList<>();
                    userIdList.add(userId);
                    MCController.getInstance().refreshContactStatus(forcedRefresh, userIdList);
                }
            } catch (AddressbookException | IOException | NetworkException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (MobileCare.sIsTablet) {
                // userIdList is built once and reused by later refreshes.
                if (userIdList == null) {
                    userIdList = extractRecipientIdList();
                }

                // The offline status message is shown only for a single recipient.
                if (userIdList.size() == 1) {
                    Address addressBook = getRecipientDetails(userIdList);

                    showOfflineUserStatusMessage(addressBook, false);
                }
                setUserStatusTablet();
            } else {
                setUserStatus();
            }

        }
    }
}
