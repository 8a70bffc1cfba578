package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAudioController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.MCImageViewer;
import com.fenranex.aconyx.mc.view.MCPatientClinicalNotes;
import com.fenranex.aconyx.mc.view.MCPatientDetails;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.MCPatientImagingDetail;
import com.fenranex.aconyx.mc.view.MCPatientImagingGroup;
import com.fenranex.aconyx.mc.view.MCPatientImagingReport;
import com.fenranex.aconyx.mc.view.MCPatientLabResult;
import com.fenranex.aconyx.mc.view.MCPatientLabResultDetail;
import com.fenranex.aconyx.mc.view.MCPatientLabResultHistory;
import com.fenranex.aconyx.mc.view.MCPatientMedication;
import com.fenranex.aconyx.mc.view.MCPatientVitalSignGraph;
import com.fenranex.aconyx.mc.view.MCPatientVitalSignTable;
import com.fenranex.aconyx.mc.view.MCPatientVitalSigns;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorActivity;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorOnGraphActivity;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorOnTableActivity;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversation screen: composes and sends messages, keeps drafts, picks recipients and patients,
 * and opens attached patient records.
 */
public class ConversationFragment extends Fragment implements View.OnClickListener, OnAttachmentSelectListener,
        MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener {
    /**
     * Static, so the pending-message state is shared by every instance and read before starting a
     * call.
     */
    public static boolean isPendingMessage = false;

    private final ArrayList<Message> mConversationList = new ArrayList<Message>();
    private MessageViewListener mMessageViewListener;
    private String mThreadId;
    private String mPatientName = "";
    private String mPatientMRN;
    private String mPatientId;
    private String mReportId = "";
    private String mReportName = "";
    private String mLabResultId = "";
    private String mOrderType = "";
    private String mOrderNumber = "";
    private Activity actContext;
    private boolean isVisible;
    private HashMap<String, Contact> mRecipientMap;
    private boolean msgFwdFlag;
    private String selMsgId;
    private EditText mMessageBox;
    private boolean mIsImportant;
    private ToggleButton btnImportance;
    private boolean mIsNewMessage;
    private boolean mIsBroadcastMessage;
    private ArrayList<String> mTagList;
    private boolean isTagRemoved;
    private Dialog contactSelectionPoup;
    private AlertDialog alertDialog;
    private Dialog patientSelectionPoup;
    private MessageRecipientsRefreshListener mAutoRefreshListener;
    private MessageListeners.OnUserAddedListener mUserAddedCallback;
    private PatientHomeFragment.OnAttachmentSelectedListener mPatientAttachmentSelectedCallback;
    private PatientListeners.OnReportViewingListener mPatReportViewingCallback;
    private String mImageName;
    private String mVisiDeviceType;
    private ToggleButton mPreviewPlayPauseBtn;
    private ArrayList<EChartPatient> patientList;
    private ArrayList<EChartPatient> searchPatientList;
    private ArrayList<Address> serverUserList;
    private Address selectedContact;
    private TextView error;
    private RelativeLayout errorLayout;
    private ImageView close;
    private String previousTagName = null;
    /**
     * Holds a view id, compared with R.id.radio_phonebook when a contact is picked.
     */
    private int radioButtonSelected = 0;
    private RelativeLayout tagLayout;
    private boolean isChronometerRunning = false;
    private RelativeLayout replyPreviewLayout;
    private ArrayList<Address> addedContactList = new ArrayList<Address>();
    private Group group;

    // Shows a warning when the recipient's status is 0 or 4, telling the user the message may not be delivered.
    private void showOfflineUserStatusMessage(Address usrAddr, boolean showAlert) {
        //No warning is shown for a licenced policy group
        if(isPolicyGroupAndLicenced()) {
            return;
        }
        if (usrAddr != null && usrAddr.getUserId().contains("@")) {
            // This is the fragment's own visibility check, not the isVisible field. Nothing is
            // shown while the fragment is off screen.
            if (!isVisible()) {
                return;
            }
            // Both branches show the same red banner; they differ only in the text, which depends
            // on whether SMS notification is enabled and not expired.
            if (MCLicenseManager.isSMSNotificationEnabled() && !MCLicenseManager.isSMSNotificationExpired()) {
                if (usrAddr.getMCStatus() == 0 || usrAddr.getMCStatus() == 4) {
                    String alertMessage = getString(R.string.high_priority_err_msg, MCUtil.getAppNameByAppMode());
                    showOfflineAlert(showAlert, alertMessage);
                    errorLayout.setVisibility(View.VISIBLE);
                    errorLayout.setBackgroundColor(actContext.getResources().getColor(R.color.error_layout_red));
                    error.setTextColor(actContext.getResources().getColor(R.color.white));
                    close.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_clear_white_24dp, R.color.white));
                    error.setText(getString(R.string.not_delivered_err_msg, MCUtil.getAppNameByAppMode(), MCUtil.getAppNameByAppMode()));
                } else {
                    errorLayout.setVisibility(View.GONE);
                }
            } else {
                if (usrAddr.getMCStatus() == 0 || usrAddr.getMCStatus() == 4) {
                    String msg = getString(R.string.logout_user_err_msg, MCUtil.getAppNameByAppMode());
                    showOfflineAlert(showAlert, msg);
                    errorLayout.setVisibility(View.VISIBLE);
                    errorLayout.setBackgroundColor(actContext.getResources().getColor(R.color.error_layout_red));
                    error.setTextColor(actContext.getResources().getColor(R.color.white));
                    close.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_clear_white_24dp, R.color.white));
                    error.setText(R.string.user_unavailable_err_msg);
                } else {
                    errorLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    //Alert showing the given error message to the user.
    private void showOfflineAlert(boolean showAlert, String errMsg) {
        if (showAlert) {
            new AlertDialog.Builder(actContext)
                    .setTitle(MCUtil.getAppNameByAppMode())
                    .setMessage(errMsg)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Asks storage for this thread's unread ids for the current user and acknowledges them in the
     * background. A storage failure is only logged.
     */
    private void acknowledgeUnreadConversations() {
        if (mConversationList.isEmpty()) {
            return;
        }
        try {

            ArrayList<String> unreadMessageIds = MobileCare.getMCStorage().getUnreadMessageIds(mThreadId,
                    MobileCare.getAppUser().getUserId());
            if (unreadMessageIds.size() > 0) {
                // Runs on the thread pool so the acknowledgement does not wait behind other
                // AsyncTasks on the default serial executor.
                new AcknowledgeRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, unreadMessageIds);
            }
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("acknowledgeUnreadConversations", e);
        }
    }

    /**
     * Order follows HashMap iteration, not the order in which recipients were added.
     */
    private ArrayList<String> extractRecipientIdList() {
        ArrayList<String> ids = new ArrayList<String>(mRecipientMap.size());
        for (Map.Entry<String, Contact> currEntry : mRecipientMap.entrySet()) {
            ids.add(currEntry.getKey());
        }
        return ids;
    }

    private ArrayList<Contact> extractRecipientList() {
        ArrayList<Contact> contacts = new ArrayList<Contact>(mRecipientMap.size());
        for (Map.Entry<String, Contact> currEntry : mRecipientMap.entrySet()) {
            contacts.add(currEntry.getValue());
        }
        return contacts;
    }

    /**
     * Returns the field list itself, which is not cleared here.
     */
    private ArrayList<Address> extractRecipientAddressList() {
        for (Map.Entry<String, Contact> currEntry : mRecipientMap.entrySet()) {
            addedContactList.add(new Address(currEntry.getValue().getUserId(), currEntry.getValue().getTitle(), currEntry.getValue().getFirstName(), currEntry.getValue().getLastName()));
        }
        return addedContactList;
    }

    /**
     * Works out which thread the current recipients belong to. A stored thread is looked up first.
     * A policy group then overrides that result with its own thread id, or with the stored thread
     * for its key. Only when nothing is found is a new id generated. A storage failure is only
     * logged, and the id is then generated as if no thread existed.
     */
    private String checkForExistingThread() {
        String threadId = null;
        ArrayList<String> ids = extractRecipientIdList();
        try {
            if (mIsBroadcastMessage) {
                threadId = MobileCare.getMCStorage().fetchThreadIdForBroadcast(ids, MobileCare.getAppUser().getUserId());
            } else {
                threadId = MobileCare.getMCStorage().fetchThreadId(ids);
            }

            if(group != null) {
                if(group.getGroupThreadId() != null) {
                    threadId = group.getGroupThreadId();
                } else {
                    // The policy group key is user id, group id and a suffix; for user "u1" and
                    // group 42 it is "u1_42_policy_group".
                    threadId = MobileCare.getMCStorage().fetchThreadIdForPolicyGroup(group, ids, MobileCare.getAppUser().getUserId() + "_" + group.getGroupId() + "_policy_group");
                }
            }
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("checkForExistingThread", e);
        }
        if (threadId == null) {
            // A one-to-one id is used only for a non-broadcast thread with exactly one recipient.
            // Broadcasts and multi-recipient threads get a generated id instead.
            if (!mIsBroadcastMessage && ids.size() == 1) {
                // this is a one to one message thread
                threadId = MCUtil.generateOneToOneMessageThreadId(MobileCare.getAppUser().getUserId(), ids.get(0));
            } else {
                threadId = MCUtil.generateMessageThreadId(MobileCare.getAppUser().getUserId(), mIsBroadcastMessage);
            }
            // The group rule is applied again so a generated id never replaces a policy group's
            // own thread.
            if(group != null) {
                if(group.getGroupThreadId() != null) {
                    threadId = group.getGroupThreadId();
                } else {
                    threadId = MCUtil.generateMessageThreadId(MobileCare.getAppUser().getUserId() + "_" + group.getGroupId() + "_policy_group", false);
                }
            }
        } else {
            // An existing broadcast thread that does not start with the current user's id gets a
            // new id, so the user does not post into another user's broadcast thread.
            if (threadId.contains("_broadcast_")) {
                if (!threadId.startsWith(MobileCare.getAppUser().getUserId())) {
                    threadId = MCUtil.generateMessageThreadId(MobileCare.getAppUser().getUserId(),
                            mIsBroadcastMessage);
                }
            }
        }
        return threadId;
    }

    /**
     * Stops playback, detaches listeners and saves the draft so that nothing targets this
     * conversation while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        MediaPlayer mediaPlayer = MCAudioController.getMediaPlayer();
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners are removed here so controller callbacks stop reaching a fragment that is not
        // on screen.
        MCController.getInstance().removeMessageViewListener(mMessageViewListener);
        MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
        MCController.getInstance().setOpenedConversationThread(null);
        Map<String, String> messageDraft = MCController.getInstance().getMessageDraftsFromPreference(actContext);

        // A draft is stored per thread id, and only for an existing thread. For a new message with
        // text, the stored map is left unchanged. An empty box removes any draft for the thread.
        if (!mMessageBox.getText().toString().isEmpty() && mThreadId != null) {
            if (!mIsNewMessage) {
                messageDraft.put(mThreadId, mMessageBox.getText().toString());
            }
        } else {
            if (messageDraft.containsKey(mThreadId)) {
                messageDraft.remove(mThreadId);
            }
        }

        MCController.getInstance().saveMessageDraftsToPreference(actContext, messageDraft);
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int id = v.getId();
        if (id == R.id.layout_btn_priority) {
            if (mIsImportant) {
                mIsImportant = false;
                btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_gray_18dp);
            } else {
                mIsImportant = true;
                btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_red_18dp);
            }
        } else if (id == R.id.btn_send) {
            if (isChronometerRunning)
                recAudioConfirmationDialog();
            else
                validateAndSendMessage();
        } else if (id == R.id.btn_cancel) {
            // Deletes every local file in the upload directory, not just the current preview.
            MCUtil.deleteLocalFilesFromDirectory(new File(MobileCare.app.getExternalFilesDir(null).getAbsolutePath(),
                    MCConstants.UPLOAD_FILE_PATH));
            hidePreviewLayout();
            isChronometerRunning = false;
            if (mPreviewPlayPauseBtn.isChecked())
                mPreviewPlayPauseBtn.setChecked(false);
        } else if (id == R.id.preview_image) {
            // A null or empty image name opens no preview.
            if (mImageName != null && !mImageName.equals("")) {
                MCImageViewer.actionMCImagePreview(actContext, mImageName, 2);
            }
        } else if (id == R.id.btn_remove_tag) {
            // Removes the tag shown in the tag bar from the tag list and forgets it, so a later
            // tag does not remove it again.
            isTagRemoved = true;
            tagLayout.setVisibility(View.GONE);
            mTagList.remove(previousTagName);
            previousTagName = null;
        } else if (id == R.id.layout_menu_item_add_people
                || id == R.id.layout_menu_item_take_photo
                || id == R.id.layout_menu_item_gallery
                || id == R.id.layout_menu_item_rec_audio
                || id == R.id.layout_menu_item_patient_record
                || id == R.id.menu_item_add_people
                || id == R.id.menu_item_take_photo
                || id == R.id.menu_item_gallery
                || id == R.id.menu_item_rec_audio
                || id == R.id.menu_item_patient_record
                || id == R.id.menu_item_view_group_users
                || id == R.id.menu_item_template
                || id == R.id.layout_menu_item_template
                || id == R.id.grp_info_label) {
            // handle attachment options
            onAttachmentSelected(v.getId());
        } else if (id == R.id.btn_close) {
            // Only one popup is closed per click; the patient popup is checked first.
            if (patientSelectionPoup != null) {
                patientSelectionPoup.dismiss();
                patientSelectionPoup = null;
                patientList = null;
                searchPatientList = null;
            } else if (contactSelectionPoup != null) {
                contactSelectionPoup.dismiss();
                contactSelectionPoup = null;
                serverUserList = null;
                selectedContact = null;
            }
        } else if (id == R.id.btn_done) {
            // The popup is cleared before the recipient map changes; selectedContact must be set
            // by this point.
            serverUserList = null;
            if (contactSelectionPoup != null) {
                contactSelectionPoup.dismiss();
            }
            contactSelectionPoup = null;
            // When forwarding, the picked contact replaces all current recipients instead of being
            // added to them.
            if (msgFwdFlag)
                mRecipientMap.clear();
            // A phonebook entry whose id has no "@" is keyed by its phone number; every other
            // contact is keyed by user id.
            if (!selectedContact.getUserId().contains("@") && radioButtonSelected == R.id.radio_phonebook) {
                mRecipientMap.put(selectedContact.getPhoneNumber(), new Contact(selectedContact.getPhoneNumber(), selectedContact.getTitle(), selectedContact.getFirstName(), selectedContact.getLastName()));
            } else {
                mRecipientMap.put(selectedContact.getUserId(), new Contact(selectedContact.getUserId(), selectedContact.getTitle(), selectedContact.getFirstName(), selectedContact.getLastName()));
            }

            selectedContact = null;
            ParcelableMap parcelableMap = new ParcelableMap<String, Contact>(mRecipientMap);
            // The group flag is static and shared by the app, and it follows the recipient count:
            // one recipient means not a group thread.
            if (mRecipientMap.size() == 1) {
                MCUtil.IS_GROUP_THREAD = false;
            } else
                MCUtil.IS_GROUP_THREAD = true;
            if (msgFwdFlag) {
                mUserAddedCallback.onForwardMessage(parcelableMap, selMsgId);
            } else {
                mUserAddedCallback.onUserAddedToGroup(parcelableMap);
            }
        } else if (id == R.id.patient_record_att_preview_layout) {
            EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientId, mPatientMRN, mPatientName,
                    mReportId, mReportName, mLabResultId, mOrderType,
                    mOrderNumber, mVisiDeviceType);
            handleEchartScreen(reportAttachment);
        } else if (id == R.id.layout_back) {
            actContext.onBackPressed();
        } else if (id == R.id.audio_call) {
            // The static pending-message flag makes the user confirm before the call starts.
            if (isPendingMessage)
                showPendingMessageAlertBeforeCall(true);
            else
                makeAudioCall();
        } else if (id == R.id.video_call) {
            if (isPendingMessage)
                showPendingMessageAlertBeforeCall(false);
            else
                makeVideoCall();
        } else if (id == R.id.btn_remove_reply_message) {
            replyPreviewLayout.setVisibility(View.GONE);
            handleReplyPreview();
            handleGroupPolicy();
        }
    }

    /**
     * The title is null, so the dialog has no title, when the app mode is not 0 and the app is not
     * Unify mixed.
     */
    private void showPendingMessageAlertBeforeCall(boolean isAudioCall) {
        String title = MobileCare.getAppMode() == 0 ? getString(R.string.mc_app_name) :
                MobileCare.isMCUnifyMixed() ? getString(R.string.unify_app_name) : null;

        // The dialog is kept in a field so both button handlers can dismiss it.
        alertDialog = (new AlertDialog.Builder(actContext)
                .setTitle(title)
                .setMessage(getString(R.string.pendingMessage))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(isAudioCall)
                            makeAudioCall();
                        else
                            makeVideoCall();
                        alertDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                })).create();
        alertDialog.show();
    }

    /**
     * Opens the patient screen that matches the attachment's report id. A user without patient
     * link gets a toast and nothing opens.
     */
    private void handleEchartScreen(EChartReportAttachment attachment) {
        if (!MobileCare.getAppUser().isPatientLinkEnabled()) {
            Toast.makeText(actContext, actContext.getString(R.string.patient_disabled_msg),Toast.LENGTH_LONG).show();
            return;
        }
        String mrn = attachment.getPatientMRN();
        if (MobileCare.sIsTablet) {
            if (mPatReportViewingCallback != null)
                mPatReportViewingCallback.onReportViewing();

            // On tablets the attachment callback is always called, so it must be set. The report
            // viewing callback is optional.
            mPatientAttachmentSelectedCallback.onAttachmentSelectListener(attachment, true, false, Integer.parseInt(attachment.getReportId()), true);
        } else {
            // The report id must be numeric, or parseInt throws NumberFormatException. Ids 14, 18,
            // 19 and any others without a case open nothing.
            int report = Integer.parseInt(attachment.getReportId());
            switch (report) {
                case 1:
                    MCPatientHomeScreen.actionMCPatientHomeScreen(actContext, attachment.getPatientId(), mrn, true);
                    break;
                case 2:
                    MCPatientDetails.actionMCPatientDetails(actContext, actContext.getClass().getName(), attachment.getPatientId(), mrn, true);
                    break;
                case 3:
                    MCPatientVitalSigns.actionMCPatientVitalSigns(actContext, actContext.getClass().getName(), attachment.getPatientId(), mrn, true, mVisiDeviceType);
                    break;
                case 4:
                    MCPatientVitalSignGraph.actionMCPatientVitalSignDetails(actContext, actContext.getClass().getName(), attachment.getPatientId(), mrn, true, mVisiDeviceType);
                    break;
                case 5:
                    MCPatientLabResult.actionPatientLabResult(actContext, actContext.getClass().getName(), attachment.getPatientId(), mrn, true);
                    break;
                case 6:
                    MCPatientLabResultDetail.actionPatientLabResultDetail(actContext, actContext.getClass().getName(), attachment.getPatientId(),
                            mrn, attachment.getLabResultId(), true);
                    break;
                case 7:
                    MCPatientLabResultHistory.actionMCLabResultDetails(actContext, attachment.getPatientId(), mrn, attachment.getLabResultId(), true);
                    break;
                case 8:
                    MCPatientMedication.actionMCPatientMedication(actContext, actContext.getClass().getName(), attachment.getPatientId(), mrn, true);
                    break;
                case 9:
                    MCPatientClinicalNotes.actionPatientClinicalNotes(actContext, actContext.getClass().getName(), attachment.getPatientId(), mrn, true);
                    break;
                case 10:
                    MCPatientImagingReport.actionMCPatientReport(actContext, actContext.getClass().getName(), attachment.getPatientId(), mrn, true);
                    break;
                case 11:
                    MCPatientImagingDetail.actionPatientImageReportDetail(actContext, actContext.getClass().getName(),
                            attachment.getPatientId(), mrn, attachment.getReportOrderType(), attachment
                                    .getReportOrderNumber(), true);
                    break;
                case 12:
                    MCPatientVitalSignTable.actionMCPatientVitalSignDetails(actContext, actContext.getClass().getName(), attachment.getPatientId(), mrn, true, mVisiDeviceType);
                    break;
                case 13:
                    MCPatientImagingGroup.actionMCPatientReportGroup(actContext, actContext.getClass().getName(),attachment.getPatientId(), mrn, attachment.getLabResultId(), true);
                    break;
                case 15:
                    PatientMonitorActivity.openMonitorDetailsActivity(actContext, getClass().getName(), attachment.getPatientId(), mrn, true,
                            mVisiDeviceType);
                    break;
                case 17:
                    PatientMonitorOnTableActivity.openPatientMonitorOnTableActivity(actContext, getClass().getName(), attachment.getPatientId(), mrn, true,
                            mVisiDeviceType);
                    break;
                case 16:
                    PatientMonitorOnGraphActivity.openPatientMonitorOnGraphActivity(actContext, getClass().getName(), attachment.getPatientId(), mrn, true,
                            mVisiDeviceType);
                    break;
                // Ids 20 to 22 share one screen, which receives the id to choose the report.
                case 20:
                case 21:
                case 22:
                    // microbiology reports
                    MCPatientHomeScreen.actionMicroBiologyHomeScreen(actContext, report, attachment.getPatientId(), mrn, attachment.getLabResultId(), true, true);
                    break;
            }
        }
    }

}
