package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCBroadcastList;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCMessageRecipientsScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.groupPolicy.response.GroupUser;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAddress;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Conversation screen: it handles the attachment and people menus, audio and video calls, message
 * selection through an action mode, deletion and resending of one message.
 */
public class ConversationFragment extends Fragment implements View.OnClickListener,
        OnAttachmentSelectListener, MCConversationAdapter.OnCompleteMessageSelectListener,
        AdapterView.OnItemLongClickListener {
    private static final int REQUEST_CODE_PATIENT_LOOKUP = 1111;

    /**
     * Static, so it is shared by every instance. It is cleared in onDestroy and when a single send
     * finishes. While set, the call menu items show an alert instead of calling.
     */
    public static boolean isPendingMessage;

    private Activity actContext;

    private Address mRecipientDetails;
    
    private String mThreadId;

    private MessageListeners.OnMessageDetailsChosen mRecipientsCallback;

    private ListView mConversationListView;

    private EditText mMessageBox;

    private RelativeLayout mPreviewLayout;

    private int mRecipientAwayStatus;

    private ArrayList<String> userIdList;

    private ArrayList<String> mTagList;

    private ActionMode actionMode;

    private String mImageName;

    private String callerId;
    private String callerName;

    private MCConversationAdapter mConversationListAdapter;

    private final ArrayList<Message> mConversationList = new ArrayList<>();

    private boolean msgFwdFlag;

    private ArrayList<Address> addedContactList = new ArrayList<>();

    private MenuItem selectAllMenuItem, deSelectAllMenuItem,
            copyMenuItem, forwardMenuItem, recallMenuItem, retryMenuItem, deleteMenuItem,
            messageInfoMenuItem, msgReplyMenuItem;

    @Override
    public void onAttachmentSelected(int menuId) {
        // The layout and menu variants of each id lead to the same action.
        if (menuId == R.id.layout_menu_item_add_people || menuId == R.id.menu_item_add_people) {
            if (MCController.getInstance().isCallMode()) {
                Toast.makeText(actContext, R.string.group_warning_during_call, Toast.LENGTH_SHORT).show();
                return;
            }
            // This runs before addedContactList is packed into the extras as the non-editable
            // selection.
            extractRecipientAddressList();
            // Phones start a separate activity. Tablets show a dialog fragment with the same keys
            // plus a selected tab id.
            if (!MobileCare.sIsTablet) {
                Intent intent = new Intent(actContext, MCAllContact.class);
                intent.putExtra("contact_type", 2);
                intent.putExtra("isFwdMsg", msgFwdFlag);
                intent.putParcelableArrayListExtra("selected_non_editable_contact", addedContactList);
                startActivity(intent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("contact_type", 2);
                bundle.putBoolean("isFwdMsg", msgFwdFlag);
                bundle.putParcelableArrayList("selected_non_editable_contact", addedContactList);
                bundle.putInt("selectedId", R.id.my_favorite);
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                ContactListFragment contactListFragment = new ContactListFragment();
                contactListFragment.setArguments(bundle);
                contactListFragment.show(trans, "TAG_CONTACT_LIST");
            }
        } else if (menuId == R.id.layout_menu_item_take_photo || menuId == R.id.menu_item_take_photo) {
            if (MCController.getInstance().isCallMode()) {
                Toast.makeText(actContext, R.string.camera_warning_during_call, Toast.LENGTH_SHORT).show();
            } else if (mPreviewLayout.getVisibility() == View.VISIBLE) {
                confirmAndProceed(menuId);
            } else {
                launchCamera();
            }
        } else if (menuId == R.id.layout_menu_item_gallery || menuId == R.id.menu_item_gallery) {
            if (MCController.getInstance().isCallMode()) {
                Toast.makeText(actContext, R.string.gallery_warning_during_call, Toast.LENGTH_SHORT).show();
            } else if (mPreviewLayout.getVisibility() == View.VISIBLE) {
                confirmAndProceed(menuId);
            } else {
                openGallery();
            }
        } else if (menuId == R.id.layout_menu_item_rec_audio || menuId == R.id.menu_item_rec_audio) {
            // A voice page length of 0 shows an alert before any call-mode or preview check.
            if (MCController.VOICE_PAGE_LENGTH == 0) {
                showAudioRecAlert();
            } else {
                if (MCController.getInstance().isCallMode()) {
                    Toast.makeText(actContext, R.string.voice_warning_during_call, Toast.LENGTH_SHORT).show();
                } else {
                    if (mPreviewLayout.getVisibility() == View.VISIBLE) {
                        confirmAndProceed(menuId);
                    } else {
                        // Recording needs both audio and storage permission. A rejection does
                        // nothing.
                        PermissionHelper.checkRecordAudioPermissionWithStorage(actContext, new PermissionHelper.MCPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                if (MobileCare.sIsTablet) {
                                    showAudioRecordingPopup();
                                } else {
                                    showAudioRecordingView();
                                }
                            }

                            @Override
                            public void onPermissionReject() {

                            }
                        });
                    }
                }
            }
        } else if (menuId == R.id.layout_menu_item_patient_record || menuId == R.id.menu_item_patient_record) {
            if (MCController.getInstance().isCallMode()) {
                Toast.makeText(actContext, R.string.patient_warning_during_call, Toast.LENGTH_SHORT).show();
            } else {
                if (mPreviewLayout.getVisibility() == View.VISIBLE) {
                    confirmAndProceed(menuId);
                } else {
                    launchEchart();
                }
            }
        } else if (menuId == R.id.menu_item_view_group_users || menuId == R.id.grp_info_label) {
            // Prefixing with an empty string turns a null thread id into the text "null", so
            // contains() cannot throw here even when mThreadId is null.
            if (("" + this.mThreadId).contains("_policy_group")) {
                ArrayList<String> recipientList = new ArrayList<>();
                recipientList.addAll(extractRecipientIdList());
                // The newest message, which is last in the list, supplies the group membership. If
                // it has no group details, the list from extractRecipientIdList() stays in use.
                if (mConversationList.size() > 0) {
                    final Message message = mConversationList.get(mConversationList.size() - 1);
                    final Group group = message.getGroupMessageDetails();
                    if (group != null && group.getGroupUsers() != null) {
                        recipientList.clear();
                        for (final GroupUser groupUser : group.getGroupUsers()) {
                            // The current user is left out of the member list, comparing ids
                            // without regard to case.
                            if (!groupUser.getUserName().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                                recipientList.add(groupUser.getUserName());
                            }
                        }
                    }
                }
                // With no callback set, a separate recipients screen is launched. Otherwise the
                // callback gets the list, and its boolean is true only for broadcast threads.
                if (mRecipientsCallback == null) {
                    MCMessageRecipientsScreen.actionMessageRecipients(actContext, recipientList);
                } else {
                    mRecipientsCallback.onMessageRecipientsDetailsSelected(recipientList, false);
                }
            } else if (MCUtil.IS_GROUP_THREAD && !this.mThreadId.contains("_broadcast_")) {
                if (mRecipientsCallback == null) {
                    MCMessageRecipientsScreen.actionMessageRecipients(actContext, extractRecipientIdList());
                } else {
                    mRecipientsCallback.onMessageRecipientsDetailsSelected(extractRecipientIdList(), false);
                }
            } else if (mThreadId != null && mThreadId.contains("_broadcast_")) {
                if (mRecipientsCallback == null) {
                    MCBroadcastList.actionBroadcasrRecipient(actContext, extractRecipientIdList());
                } else {
                    mRecipientsCallback.onMessageRecipientsDetailsSelected(extractRecipientIdList(), true);
                }
            } else {
                showParticipantDetails();
            }
        } else if (menuId == R.id.menu_item_template || menuId == R.id.layout_menu_item_template) {
            // The keyboard is hidden before templates are fetched.
            MCUtil.hideKeyboard(actContext, mMessageBox);
            fetchTemplates();
        }
    }

    private void launchEchart() {
        // A freemium user with patients disabled gets the feature error instead of the patient
        // list. A null app user goes to the list.
        if (MobileCare.getAppUser() != null && MobileCare.getAppUser().isFreemiumUser() &&
                MobileCare.getAppUser().isPatientDisabled()) {
            MCUtil.showErrorMessageForFreemiumService(actContext, actContext.getResources().getString(R.string.lbl_my_patient),
                    actContext.getResources().getString(R.string.error_message_on_my_patient),
                    actContext.getResources().getString(R.string.feature_message_on_my_patient),
                    R.drawable.ic_menu_patients_grey_24dp);
        } else {
            if (MobileCare.sIsTablet) {

                // The screen state is saved before the patient list dialog opens over this
                // fragment.
                saveScreenState();
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("pat_rec_att", true);
                // Fragment transaction begins
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                PatientListFragment patientListFragment = new PatientListFragment();
                patientListFragment.setArguments(mBundle);
                patientListFragment.show(trans, "TAG_PATIENT_LIST");
            } else {
                Intent intent = new Intent(actContext, MCPatientListScreen.class);
                intent.putExtra("pat_rec_att", true);
                // The result comes back with REQUEST_CODE_PATIENT_LOOKUP (1111). The result
                // handler must check that same code.
                startActivityForResult(intent, REQUEST_CODE_PATIENT_LOOKUP);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MCUtil.performClickVibrate();
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_add_people) {
            onAttachmentSelected(R.id.menu_item_add_people);
        } else if (itemId == R.id.menu_item_audio_call) {
            // A pending message gets an alert before the call. The argument is true for an audio
            // call and false for a video call.
            if (isPendingMessage) {
                showPendingMessageAlertBeforeCall(true);
            } else {
                makeAudioCall();
            }
        } else if (itemId == R.id.menu_item_video_call) {
            if (isPendingMessage) {
                showPendingMessageAlertBeforeCall(false);
            } else {
                makeVideoCall();
            }
        }
        // Handled items still return the super result instead of true.
        return super.onOptionsItemSelected(item);
    }

    private void makeAudioCall() {
        // The recipient is resolved lazily from the first user id, and userIdList is filled only
        // once. If storage is unavailable, the failure is logged, mRecipientDetails stays null and
        // the call goes ahead.
        if (mRecipientDetails == null) {
            try {
                if (userIdList == null) {
                    userIdList = extractRecipientIdList();
                }
                mRecipientDetails = MobileCare.getMCStorage().getUserById(userIdList.get(0));
            } catch (UnavailableStorageException ewf) {
                LogAdapter.trace("getUserById", ewf);
            }
        }
        // Device type 1 with web calling disabled blocks the call with a toast.
        if ((mRecipientDetails != null) &&(mRecipientDetails.getLoginDeviceType() == 1)&& (!MCController.getInstance().isWebCallingEnabled())) {
            Toast.makeText(actContext, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT).show();
        } else {
            // Without a callerId, no call is placed.
            if (callerId != null) {
                // The literal text "null" is treated the same as a missing name, and the decoded
                // caller id is used instead.
                if (callerName == null || callerName.equalsIgnoreCase("null"))
                    callerName = MCUtil.decodePhoneNumber(callerId);
                // The second argument is the only difference from makeVideoCall(): false here,
                // true there.
                MCCallScreen.actionOutgoingCall(actContext, false, callerName, callerId);
            }
        }
    }

    private void makeVideoCall() {
        if (mRecipientDetails == null) {
            try {
                if (userIdList == null) {
                    userIdList = extractRecipientIdList();
                }
                mRecipientDetails = MobileCare.getMCStorage().getUserById(userIdList.get(0));
            } catch (UnavailableStorageException ewf) {
                LogAdapter.trace("getUserById", ewf);
            }
        }
        if ((mRecipientDetails != null) && (mRecipientDetails.getLoginDeviceType() == 1) && (!MCController.getInstance().isWebCallingEnabled())) {
            Toast.makeText(actContext, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT).show();
        } else {
            if (callerId != null) {
                if (callerName == null || callerName.equalsIgnoreCase("null"))
                    callerName = MCUtil.decodePhoneNumber(callerId);
                MCCallScreen.actionOutgoingCall(actContext, true, callerName, callerId);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // These keys must match the ones read back when the fragment is restored.
        savedState.putString("imageAttachmentName", mImageName);
        savedState.putString("threadId", mThreadId);
        savedState.putSerializable("tagList", mTagList);
    }

    /**
     * Contacts picked elsewhere arrive as the "addressList" extra and are added to the
     * conversation.
     */
    private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Address> addressList = intent.getParcelableArrayListExtra("addressList");
            addContact(addressList);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static flags outlive this instance, so they are reset here. Otherwise the next
        // conversation would inherit them.
        isPendingMessage = false;
        MCUtil.IS_GROUP_THREAD = false;
        if (!MobileCare.sIsTablet) {
            // Unregistering happens only on phones, so registration must also be limited to
            // phones.
            LocalBroadcastManager.getInstance(actContext).unregisterReceiver(mContactReceiver);
        }
        // Ending the action mode keeps a message selection from outliving the fragment.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void showRespectiveActionMenu() {
        if (msgReplyMenuItem != null) {
            msgReplyMenuItem.setVisible(false);
        }
        MCUtil.hideKeyboard(getView());
        ArrayList<Message> msgList = mConversationListAdapter.getSelectedMessages();
        int size = msgList.size();
        // With more than one message selected, the title and item visibility are left as they
        // were. Only a single selection updates them.
        if (size > 1) {
            return;
        }
        actionMode.setTitle("" + size);
        copyMenuItem.setVisible(true);
        forwardMenuItem.setVisible(true);
        recallMenuItem.setVisible(true);
        deleteMenuItem.setVisible(true);

        Message message = msgList.get(0);
        if (message != null) {
            if (message.getSenderId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                // Response statuses 0, 5 and 2, and any broadcast or policy-group thread, cannot
                // be recalled. Only messages the current user sent reach this check.
                if (message.getResponseStatus() == 0 ||
                        message.getResponseStatus() == 5 ||
                        message.getResponseStatus() == 2 ||
                        message.getThreadId().contains("_broadcast_") || message.getThreadId().contains("_policy_group")) {
                    recallMenuItem.setVisible(false);
                } else {
                    recallMenuItem.setVisible(true);
                }
                // Status 5 can always be retried. Status 2 can be retried only outside group
                // threads.
                if (message.getResponseStatus() == 5) {
                    retryMenuItem.setVisible(true);
                } else if (MCUtil.IS_GROUP_THREAD == false && message.getResponseStatus() == 2) {
                    retryMenuItem.setVisible(true);
                } else {
                    retryMenuItem.setVisible(false);
                }
                if (!MCUtil.IS_BROADCAST_THREAD) {
                    messageInfoMenuItem.setVisible(true);
                }
                // This runs after the broadcast check, so a policy-group thread hides message info
                // even where the line above showed it.
                if (message.getThreadId().contains("_policy_group")) {
                    messageInfoMenuItem.setVisible(false);
                }
            } else {
                recallMenuItem.setVisible(false);
            }
            // A meeting message can be forwarded only by its sender. This overrides the forward
            // visibility set above.
            if (message.getMeetingDetails() != null && message.getMeetingDetails().getConferenceId() != null) {
                if (message.getSenderId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                    forwardMenuItem.setVisible(true);
                } else {
                    forwardMenuItem.setVisible(false);
                }
            }
            // This runs last, so group policy has the final say over the menu items set above.
            handleGroupPolicy();
        }
    }

    private void showDeleteConfirmationDialog(final ArrayList<Message> deleteList) {
        mConversationListView.smoothScrollToPosition(mConversationListView.getFirstVisiblePosition());
        int delSize = deleteList.size();
        // This copy is deleted, so later changes to the caller's selection list do not change what
        // gets removed.
        final ArrayList<Message> finalSelMsg = new ArrayList<>(deleteList);
        final MCCustomDialog alertDialog;
        // The wording differs only between one message and several. The dialog code 3003 is the
        // same for both.
        if (delSize == 1) {
            alertDialog = new MCCustomDialog(actContext, 3003,
                    false, R.string.delete_message, R.string.delete_message_confirmation);
        } else {
            alertDialog = new MCCustomDialog(actContext, 3003,
                    false, R.string.delete_message, R.string.delete_messages_confirmation);
        }
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);

        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
                // The thread pool executor lets the delete run alongside other tasks instead of
                // waiting in the serial queue.
                new DeleteMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalSelMsg);
            }
        });

        alertDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void showLastMessageDeleteDialog() {
        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, 1001,
                false, R.string.delete_message, R.string.last_delete_message);
        alertDialog.setConfirmationText(R.string.ok);
        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void showCannotDeleteAllDialog() {
        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, 1001,
                false, R.string.delete_message, R.string.all_delete_message);
        alertDialog.setConfirmationText(R.string.ok);
        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }


    private void resendUndeliveredMessage(String msgId, int resState) {
        ArrayList<Message> pagers = null;
        try {
            // A missing or empty result leaves nothing to resend, and the method ends quietly.
            pagers = MobileCare.getMCStorage().getMessages(msgId, 1, 0, 0, 0);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("resendUndeliveredPager", e);
        }
        ArrayList<Contact> patientDetails = null;
        if (pagers != null && pagers.size() > 0) {
            // The original id is reused unless resState is 2. In that case the message is stored
            // again under a fresh id, and that id is the one sent.
            String newrowid = msgId;
            // A fresh message id is needed when the message is added again as a new one
            if (resState == 2) {
                newrowid = MCUtil.generateMessageId();
            }
            Message pager = pagers.get(0);
            if (pager != null) {
                // The first recipient becomes the single contact passed along when the message is
                // re-added.
                ArrayList<MessageAddress> toUsers = pager.getToUserList();
                if (toUsers != null && toUsers.size() > 0) {
                    Contact contact = new Contact(toUsers.get(0).getId(), toUsers.get(0).getTitle(),
                            toUsers.get(0).getFirstName(), toUsers.get(0).getLastName());
                    patientDetails = new ArrayList<Contact>();
                    patientDetails.add(contact);
                }
                try {
                    Address recipientUser = MobileCare.getMCStorage().getUserById(toUsers.get(0).getId());
                    if (recipientUser != null) {
                        // The away status takes the message priority into account. Only "CRITICAL"
                        // (any case) counts as critical.
                        mRecipientAwayStatus = MCUtil.getUserAwayStatus(recipientUser.getMCStatus(),
                                recipientUser.getSipStatus(), pager.getPriority().equalsIgnoreCase("CRITICAL"), recipientUser.getLoginDeviceType());
                        showOfflineUserStatusMessage(recipientUser, false);
                    }
                } catch (UnavailableStorageException e) {
                    LogAdapter.trace("getUserById", e);
                }
                // A recipient away status of 0 stops the resend after the offline notice has been
                // shown. Nothing is re-added or sent.
                if (mRecipientAwayStatus == 0)
                    return;

                // Only state 2 re-adds the stored message. Any other state resends the existing
                // row under msgId.
                if (resState == 2) {
                    addMessage(pager.getThreadId(), newrowid, patientDetails, pager.getPriority(),
                            pager.getMessage(), pager.getVoiceMessageId(), pager.getImageAttId(),
                            pager.isEscalationNeeded(), pager.getPatientReportAttachment(), pager.getMeetingDetails());
                }
                new SendSingleMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newrowid);
            }
        }
    }

    /**
     * Exactly one of the two items is visible. Nothing changes until both menu items exist.
     */
    private void handleSelectAllMenuItem(boolean isAllSelected) {
        if (selectAllMenuItem != null && deSelectAllMenuItem != null) {
            if (isAllSelected) {
                deSelectAllMenuItem.setVisible(true);
                selectAllMenuItem.setVisible(false);
            } else {
                deSelectAllMenuItem.setVisible(false);
                selectAllMenuItem.setVisible(true);
            }
        }
    }

    /**
     * This task sends one stored message by id. A network or I/O failure is logged and reported as
     * false.
     */
    private class SendSingleMessageTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isSuccess = false;
            try {
                isSuccess = MCController.getInstance().sendSinglePager(params[0]);
            } catch (NetworkException ee) {
                LogAdapter.trace("SendMessageTask", ee);
            } catch (IOException ie) {
                LogAdapter.trace("SendMessageTask", ie);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The send result is not examined. The flags are cleared, the thread is reloaded and
            // the callback gets true whether the send succeeded or not.
            mIsNewMessage = false;
            isPendingMessage = false;
            fetchThreadConversations(mThreadId);

            if (mMessageSentCallback != null) {
                mMessageSentCallback.onMessageSent(true);
            }
        }
    }
}
