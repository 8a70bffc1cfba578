package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCAudioController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ConversationFragment extends Fragment implements View.OnClickListener, OnAttachmentSelectListener, MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener {

    private ListView mTemplateListView;
    private EditText mMessageBox;

    private ArrayList<String> mTagList;

    private String[] mTemplateList;
    private int templateSelPos = -1;
    private PopupWindow mTemplateSelectorPopup;

    private TextView mBanner;
    private TextView mCancel;
    private Chronometer mPreviewMsgPlayTimer;
    private Chronometer mRecTimer;
    private ProgressBar mRecProgress, mOnRecProgress, mPreviewAudioProgress;
    private String mPagerId;
    private String mPatientId;
    private String mPatientMRN;
    private String mPatientName = "";
    private String mReportId = "";
    private String mReportName = "";
    private String mLabResultId = "";
    private String mOrderType = "";
    private String mOrderNumber = "";

    private String mImageName;
    private String mAudioPage;
    private int mCurrentDuration;

    private boolean isOutside = false;
    private String previousTagName = null;
    private  String attachedTagName;
    private boolean isTagRemoved;

    private boolean mIsImportant;

    private String mVisiDeviceType;
    private MCAttechmentController mAttachmentController;
    private RelativeLayout mAudioAttPreviewLayout;
    private RelativeLayout replyPreviewLayout;
    private RelativeLayout tagLayout;
    private TextView tagView;
    private ImageView removeTagView;
    private FrameLayout layoutAudioRecording;
    private RelativeLayout mPreviewLayout, mPatReportAttPreviewLayout;
    private ToggleButton btnImportance, btnAudioRecording;
    private ToggleButton mPreviewPlayPauseBtn, mPlayPauseBtn;
    private ToggleButton mPreviewBlutoothBtn, mPreviewSpeakerBtn;
    private ToggleButton mBlutoothBtn, mSpeakerBtn;

    private int mAudioSize;
    private boolean mIsBroadcastMessage;

    private MCAudioController mAudioController;

    private MyMeeting meetingDetails;
    private HashMap<String, Contact> mRecipientMap;
    private ArrayList<String> userIdList;
    private String mThreadId;
    int unseenCount = 0;
    private boolean isChronometerRunning = false;


    private Activity actContext;
    private Address mRecipientDetails;
    private int mRecipientAwayStatus;


    /**
     * Sends in the background, then reloads the thread so the list shows what storage holds after
     * the send.
     */
    class SendMessageTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;
            try {

                // Network and I/O failures are logged and returned as false instead of being
                // thrown.
                result = MCController.getInstance().sendPager();

            } catch (NetworkException e) {
                LogAdapter.trace("SendMessageTask", e);

            } catch (IOException e) {
                LogAdapter.trace("SendMessageTask", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs on the UI thread. The flags are cleared and the thread is reloaded whether or
            // not the send succeeded.
            mIsNewMessage = false;
            isPendingMessage = false;
            fetchThreadConversations(mThreadId);
            if (mMessageSentCallback != null) {
                mMessageSentCallback.onMessageSent(true);
            }
        }
    }

    /**
     * If storage fails, the list stays empty, but the call-back entry is still added, so the popup
     * always has at least one row.
     */
    private void fetchTemplates() {

        ArrayList<String> list = new ArrayList<>();

        try {
            list = MobileCare.getMCStorage().getTemplateList();

        } catch (UnavailableStorageException e) {
            LogAdapter.trace("getTemplateList", e);
        }

        String phoneNumber = MobileCare.getAppUser().getPhoneNumber();
        phoneNumber = phoneNumber.trim();
        String callBackmsg;
        // If the number is blank after trimming, the generic call-back text is used instead of one
        // naming the number.
        if (phoneNumber.equalsIgnoreCase("")) {
            callBackmsg = getString(R.string.call_back_msg);
            list.add(0, callBackmsg);
        } else {
            callBackmsg = getString(R.string.call_back_on_no, phoneNumber);
            list.add(0, callBackmsg);
        }

        showTemplatesPopup(list);
    }

    private void showTemplatesPopup(final ArrayList<String> templateList) {
        LayoutInflater inflater = (LayoutInflater) actContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupLayout;

        // Tablets get a centred popup sized to its content; phones get a full-width one near the
        // bottom.
        if (MobileCare.sIsTablet) {
            popupLayout = inflater.inflate(R.layout.template_popup, null);

            mTemplateSelectorPopup = new PopupWindow(popupLayout,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, true);
        } else {
            popupLayout = inflater.inflate(R.layout.template_popup, null);

            mTemplateSelectorPopup = new PopupWindow(popupLayout,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, true);
        }

        // PopupWindow needs a background before outside touches can dismiss it on older Android
        // versions.
        mTemplateSelectorPopup.setBackgroundDrawable(new BitmapDrawable());

        mBanner = (TextView) popupLayout.findViewById(R.id.banner);
        mTemplateListView = (ListView) popupLayout
                .findViewById(R.id.template_list);
        mTemplateListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mTemplateListView.setItemsCanFocus(true);

        // The adapter is built over this copied array, so later changes to templateList don't
        // appear in the list.
        mTemplateList = new String[templateList.size()];

        for (int i = 0; i < templateList.size(); i++) {
            mTemplateList[i] = templateList.get(i);
        }

        mTemplateSelectorPopup.setOutsideTouchable(true);

        if (MobileCare.sIsTablet) {
            mTemplateSelectorPopup.showAtLocation(popupLayout, Gravity.CENTER,
                    0, 0);
        } else {
            // The 50 is an offset in pixels up from the bottom edge.
            mTemplateSelectorPopup.showAtLocation(popupLayout,
                    Gravity.BOTTOM, 0, 50);
        }

        mTemplateListView.setAdapter(new ArrayAdapter<String>(
                actContext, R.layout.single_choice_list, mTemplateList));
        mBanner.setText(R.string.lbl_select_template);

        mTemplateListView.setTextFilterEnabled(true);
        mTemplateListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        MCUtil.performClickVibrate();

                        // The position goes back to -1 after every click, so no selection carries
                        // over to the next opening.
                        templateSelPos = position;

                        if (templateSelPos == -1) {
                            Toast.makeText(
                                    actContext,
                                    actContext
                                            .getString(R.string.msg_select_security_question),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            mMessageBox.requestFocus();

                            if (templateList.get(templateSelPos)
                                    .equalsIgnoreCase(actContext.getString(R.string.template_admit_transfer))) {
                                mMessageBox.setText(actContext.getString(R.string.template_admit_transfer_content));
                                // Puts the cursor at a fixed offset instead of at the end. The
                                // offset must not exceed the length of the template content, or
                                // setSelection throws.
                                mMessageBox.setSelection(23);
                            } else {
                                mMessageBox.setText(templateList
                                        .get(templateSelPos));
                                mMessageBox.setSelection(mMessageBox.getText()
                                        .length());
                            }
                            mTemplateSelectorPopup.dismiss();
                        }

                        templateSelPos = -1;
                    }
                });

        mCancel = (TextView) popupLayout.findViewById(R.id.template_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MCUtil.performClickVibrate();

                mTemplateSelectorPopup.dismiss();
                templateSelPos = -1;
            }
        });
    }

    /**
     * Checks tags and recipient status before sending. Early returns keep mIsImportant set, so the
     * user's choice survives a retry; only a completed pass resets it.
     */
    private void validateAndSendMessage() {

        if (unseenCount != 0 ) {
            updateCountAndPosition(0);
        }

        // Get the list of tags from message
        mTagList = getMessageTags(mMessageBox.getText().toString().trim());


        //add new tag
        if (tagLayout.getVisibility() == View.VISIBLE){
            // The thread's tag counts only while its bar is shown, so a hidden "type::VU-" tag is
            // never added here.
            if (previousTagName != null){
                mTagList.add(previousTagName);
            }
        }


        if (mPatReportAttPreviewLayout.getVisibility() == View.VISIBLE) {
            mTagList.add("mrn::" + mPatientId);
        }

        // Tags are compared without regard to case. Example: "mrn::A1" and "MRN::a1" make one
        // entry and pass; "mrn::A1" plus any other tag makes two and blocks the send.
        Set<String> stringSet = new HashSet<>();

        for (String s : mTagList) {
            stringSet.add(s.toLowerCase());
        }

        if (stringSet.size() > 1) {
            Toast.makeText(
                    actContext,
                    actContext
                            .getString(R.string.msg_only_one_tag_allowed),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Check if user is away/available and importance
        if (mRecipientMap.size() == 1) {
            // Recipient details are fetched once and cached. If storage fails, they stay null and
            // the away status from the last check is kept.
            if (mRecipientDetails == null) {
                try {
                    if (userIdList == null) {
                        userIdList = extractRecipientIdList();
                    }
                    mRecipientDetails = MobileCare.getMCStorage()
                            .getUserById(userIdList.get(0));
                } catch (UnavailableStorageException e) {
                    LogAdapter.trace("getUserById", e);
                }
            }
            // Ids without "@" get status 1, so only "@" ids can be blocked as away.
            if (mRecipientDetails != null) {

                // Set user status
                if (mRecipientDetails.getUserId().contains("@")) {
                    mRecipientAwayStatus = MCUtil.getUserAwayStatus(mRecipientDetails.getMCStatus(), mRecipientDetails.getSipStatus(), mIsImportant, mRecipientDetails.getLoginDeviceType());
                } else {
                    mRecipientAwayStatus = 1;
                }

            }
        }

        // With no text, a message goes out only when an attachment preview is shown, and then only
        // after confirmation.
        if (mMessageBox.getText().toString().trim().equalsIgnoreCase("")) {

            if (mPreviewLayout.getVisibility() == View.VISIBLE) {

                if (mRecipientMap.size() == 1) {
                    // Status 0 blocks sending unless the conversation is a licensed policy group.
                    if (mRecipientAwayStatus == 0 && !isPolicyGroupAndLicenced()) {
                        showOfflineUserStatusMessage(mRecipientDetails, true);
                        return;
                    } else {
                        confirmAndSendAttachment(mIsImportant);
                    }
                }else {
                    confirmAndSendAttachment(mIsImportant);
                }

            } else {
                Toast.makeText(actContext,
                        actContext.getString(R.string.msg_no_text),
                        Toast.LENGTH_SHORT).show();
            }
        } else {

            if (mRecipientMap.size() == 1) {
                if (mRecipientAwayStatus == 0 && !isPolicyGroupAndLicenced()) {
                    showOfflineUserStatusMessage(mRecipientDetails, true);
                    return;
                }else {
                    sendMessage(mIsImportant);
                }
            }else {
                sendMessage(mIsImportant);
            }

        }

        // Reset Message Importance
        btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_gray_18dp);
        // The attachment dialog took the flag as a parameter, so clearing it here doesn't change a
        // confirmation that is still pending.
        mIsImportant = false;

    }

    private ArrayList<String> getMessageTags(String message) {

        ArrayList<String> list = (ArrayList<String>) MCUtil.getGenericTags(message);

        // Patient tags are read only when eChart is licensed and unexpired and the conversation is
        // not a broadcast.
        if (MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired() && !mIsBroadcastMessage && !isBroadcastConversationView()) {
            ArrayList<String> patientTagList = (ArrayList<String>) MCUtil.getPatientTags(message);
            list.addAll(patientTagList);
        }

        list = (ArrayList<String>) MCUtil.formatTags(list);

        return list;
    }

    private void displayTagLayout() {

        // While a patient report is attached, its mrn tag replaces the thread tag.
        if (mPatReportAttPreviewLayout  != null && mPatReportAttPreviewLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        // attachedTagName is used once and then cleared. Without it, the thread's latest stored
        // tag is shown.
        if (attachedTagName == null){
            ArrayList<String> list = null;
            try {
                list = MobileCare.getMCStorage().fetchThreadLatestTags(mThreadId);
                if (list.size() > 0 ) {

                    previousTagName = list.get(0);
                    String tagTitle = MCUtil.getFullTagName(list.get(0));
                    // for pagers if the tag is type::VU- ..we dont show the the tag
                    if (!previousTagName.startsWith("type::VU-")) {
                        tagView.setText(tagTitle);
                        tagLayout.setVisibility(View.VISIBLE);
                        tagView.setTextColor(MCUtil.getTagColor(tagTitle));
                    }
                }


            } catch (UnavailableStorageException e) {
                LogAdapter.trace("displayTagLayout", e);
            }
        }else {
            previousTagName = attachedTagName;
            attachedTagName = null;

            String tagTitle = MCUtil.getFullTagName(previousTagName);
            tagView.setText(tagTitle);
            tagLayout.setVisibility(View.VISIBLE);
            tagView.setTextColor(MCUtil.getTagColor(tagTitle));


            // An attached "type::VU-" tag is shown but can't be removed.
            if (previousTagName.startsWith("type::VU-")){
                removeTagView.setVisibility(View.GONE);
            }
        }

    }

    private void resetAudioRecView() {
        try {
            mAudioController.stopPlayingAudio(mPreviewAudioProgress, mPreviewMsgPlayTimer, mPreviewPlayPauseBtn, mPreviewBlutoothBtn, mPreviewSpeakerBtn);
            mCurrentDuration = 0;
            mAudioSize = 0;
            isOutside = true;
            stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn, mBlutoothBtn, mSpeakerBtn);
            mRecProgress.setProgress(0);
            mRecProgress.invalidate();
            // Setting the base to the current time makes the recording timer read zero.
            mRecTimer.setBase(SystemClock.elapsedRealtime());
            mOnRecProgress.setVisibility(View.GONE);
            mPlayPauseBtn.setVisibility(View.VISIBLE);
        } catch (IOException exception) {
            LogAdapter.trace("resetAudioRecView", exception);
        }
    }

    // Asks whether the audio being recorded should be sent
    private void recAudioConfirmationDialog() {

        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, 3003, false,
                actContext.getString(R.string.audio_progress_msg));
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);

        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
                isChronometerRunning = false;
                validateAndSendMessage();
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

    // Asks before replacing the current attachment with a new one
    private void confirmAndProceed(final int selectedAttachmentId) {

        btnAudioRecording.setClickable(false);
        layoutAudioRecording.setClickable(false);

        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, 3003, false,
                R.string.title_replace_attachment, R.string.msg_confirm_remove_attachment);
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);

        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();

                // Audio being recorded or previewed is stopped and cleared before the preview is
                // hidden, so it doesn't keep playing under the new attachment.
                if (mAudioAttPreviewLayout.getVisibility() == View.VISIBLE) {
                    resetAudioRecView();
                }
                hidePreviewLayout();

                if (selectedAttachmentId == R.id.menu_item_take_photo) {
                    launchCamera();
                } else if (selectedAttachmentId == R.id.menu_item_gallery) {
                    openGallery();
                } else if (selectedAttachmentId == R.id.menu_item_rec_audio) {
                    // The recorder opens only after audio and storage permissions are granted; if
                    // they are rejected, the screen stays as it is.
                    PermissionHelper.checkRecordAudioPermissionWithStorage(actContext,
                            new PermissionHelper.MCPermissionListener() {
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
                } else if (selectedAttachmentId == R.id.layout_menu_item_patient_record
                        || selectedAttachmentId == R.id.menu_item_patient_record) {
                    launchEchart();
                }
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

        btnAudioRecording.setClickable(true);
        layoutAudioRecording.setClickable(true);
    }

    private void confirmAndSendAttachment(final boolean isMsgImportant) {

        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, 3003, false,
                R.string.title_send_attachment, R.string.msg_send_attachment);
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);

        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
                sendMessage(isMsgImportant);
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

    private void sendMessage(boolean isMsgImportant) {

        // Create a thread id for a new conversation
        if (mThreadId == null) {
            // A one-to-one id is used only for a non-broadcast message with exactly one recipient;
            // every other case gets a generated id that carries the broadcast flag.
            ArrayList<String> recipientIds = extractRecipientIdList();
            if (!mIsBroadcastMessage && recipientIds.size() == 1) {
                mThreadId = MCUtil.generateOneToOneMessageThreadId(MobileCare.getAppUser().getUserId(), recipientIds.get(0));
            } else {
                mThreadId = MCUtil.generateMessageThreadId(MobileCare.getAppUser().getUserId(), mIsBroadcastMessage);
            }
        }

        String outboundText = mMessageBox.getText().toString();

        // Resolve the audio attachment path, a downloaded copy wins over an uploaded one
        String audioPath;
        // Example: if both the upload and download folders hold the file, the download path is
        // sent; if neither does, the bare mAudioPage name is sent. A path that fails sanitizing
        // counts as absent.
        if (mAudioPage != null && !mAudioPage.equals("")) {
            String localAudioPath;
            try {
                File file = new File(mAudioController.sanitizePath(MCConstants.UPLOAD_FILE_PATH, mAudioPage));
                localAudioPath = file.exists() ? file.getAbsolutePath() : "";
            } catch (IOException e) {
                e.printStackTrace();
                localAudioPath = "";
            }
            try {
                File file = new File(mAudioController.sanitizePath(MCConstants.DOWNLOAD_FILE_PATH, mAudioPage));
                if (file.exists()) {
                    localAudioPath = file.getAbsolutePath();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            audioPath = localAudioPath.equalsIgnoreCase("") ? mAudioPage : localAudioPath;
        } else {
            audioPath = "";
        }

        // Resolve the image attachment path, a downloaded copy wins over an uploaded one
        String imagePath;
        // Same order as for audio. A name that fails validateFileName sends no image.
        if (mImageName != null && MCUtil.validateFileName(mImageName)) {
            String localImagePath;
            try {
                File file = new File(mAttachmentController.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, mImageName));
                localImagePath = file.exists() ? file.getAbsolutePath() : "";
            } catch (IOException e) {
                e.printStackTrace();
                localImagePath = "";
            }
            try {
                File file = new File(mAttachmentController.sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH, mImageName));
                if (file.exists()) {
                    localImagePath = file.getAbsolutePath();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            imagePath = localImagePath.equalsIgnoreCase("") ? mImageName : localImagePath;
        } else {
            imagePath = "";
        }

        String messagePriority = isMsgImportant ? "CRITICAL" : "NORMAL";

        EChartReportAttachment attachment = null;
        // A report is attached only when a patient id is set; the other fields may still be empty
        // strings.
        if (mPatientId != null && !mPatientId.equals("")) {
            attachment = new EChartReportAttachment(mPatientId, mPatientMRN, mPatientName, mReportId, mReportName,
                    mLabResultId, mOrderType, mOrderNumber, mVisiDeviceType);
        }

        hidePreviewLayout();

        // Each send gets a new message id, and the message is added locally before the background
        // send starts.
        mPagerId = MCUtil.generateMessageId();
        addMessage(mThreadId, mPagerId, extractRecipientList(), messagePriority, outboundText, audioPath, imagePath,
                true, attachment, meetingDetails);

        // The text was already read into outboundText, so clearing the box now doesn't change what
        // is sent.
        mMessageBox.setText("");
        isTagRemoved = false;
        mTagList.clear();
        tagLayout.setVisibility(View.GONE);
        replyPreviewLayout.setVisibility(View.GONE);
        handleReplyPreview();
        handleGroupPolicy();
        // Cleared last so that this message's tag isn't carried onto the next one.
        previousTagName = null;

        // THREAD_POOL_EXECUTOR keeps the send from waiting behind other AsyncTasks on the default
        // serial executor.
        new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

}
