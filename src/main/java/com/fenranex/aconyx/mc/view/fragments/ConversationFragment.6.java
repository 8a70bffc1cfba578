package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.groupPolicy.GroupPolicy;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.google.gson.Gson;
import java.util.ArrayList;

/**
 * Screen for one message thread: shows its conversation list and composes replies with text, tags,
 * priority and attachments. It is its own click, attachment-menu, message-select and long-click
 * listener.
 */
public class ConversationFragment extends Fragment implements View.OnClickListener, OnAttachmentSelectListener, MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener {

    /**
     * Final so it is never replaced; updateMessageListFromDatabase refills it in place.
     */
    private final ArrayList<Message> mConversationList = new ArrayList<Message>();
    TextView limitText;
    private ArrayList<String> mTagList;
    private LinearLayout mSendPagerLayout;
    private TextView mReplyHintTextView;
    private Activity actContext;
    private EditText mMessageBox;
    private TextView btnSend;
    private String mThreadId;
    /**
     * -1 means no message is selected; reset after each send attempt.
     */
    private int curSelIndex = -1;
    private ListView mConversationListView;
    private FrameLayout mListHeaderView;

    private TextView mMoreConversations;
    private FrameLayout loadLayout;

    private MCFHelper mcfHelper;

    private ToggleButton btnImportance, btnGallery, btnCamera, btnAudioRecording, btnPatientRecord;
    private FrameLayout layoutImportance, layoutGallery, layoutCamera, layoutPatientRecord, layoutAudioRecording;

    private TextView error;
    private ImageView close;
    private RelativeLayout errorLayout;

    private RelativeLayout conversationParentLayout;

    private RelativeLayout mImageAttPreviewLayout;
    private ImageView mImagePreview;
    private TextView mImagePreviewName;

    private ImageView btnCancelPreview;

    private RelativeLayout mPatReportAttPreviewLayout;
    private TextView mAttPatName, mAttPatReportName;

    private RelativeLayout mPreviewLayout;
    private FrameLayout addUserLayout;
    private TextView btnAddUser, recipientsView;
    private ImageView audioCall, videoCall;
    private ImageView sendMsg;
    private TextView recipientsInfo;

    private RelativeLayout mAudioAttPreviewLayout;

    private RelativeLayout mAudioRecAttLayout;
    private ProgressBar mRecProgress, mOnRecProgress;
    private Chronometer mRecTimer, mPreviewMsgPlayTimer;
    private TextView mAudioLimit, mPreviewMsgAudioSize;
    private TextView mStop, mRecord, mDone;
    private ToggleButton mPlayPauseBtn, mPreviewPlayPauseBtn;
    private ToggleButton mBlutoothBtn, mPreviewBlutoothBtn;
    private ToggleButton mSpeakerBtn, mPreviewSpeakerBtn;
    private ProgressBar mPreviewAudioProgress;

    private ProgressBar mLoadMoreProgress;
    private RelativeLayout tagLayout;
    private TextView tagView;
    private ImageView removeTagView;

    private Group group;

    private FrameLayout templateLayout;
    private TextView btnTemplate;

    private Toolbar toolbar;
    private TextView title, subTitleType, lastSeenTime;
    private ImageView titleIcon, subTitleStatus, subTitleOnCall;
    private LinearLayout subTitleLayout;

    private RelativeLayout replyPreviewLayout;
    private TextView replyMessageHint, replyUserName;
    private ImageView btnRemoveReply;
    private Message repliedMessage;

    /**
     * Builds an outgoing message from the current app user's profile and stores it. When a group
     * is set and no recipients remain after group policy is applied, it shows a toast and returns
     * without storing anything.
     */
    private void addMessage(String threadId, String messageId, ArrayList<Contact> recipients, String importance, String message,
                            String voiceMessageId, String imageAttId, boolean escalation, EChartReportAttachment echartReport, MyMeeting
                                    meeting) {
        UserProfile user = MobileCare.getAppUser();

        Message msg = new Message();
        msg.setThreadId(threadId);
        msg.setId(messageId);
        // The stored escalation flag always starts at 0; the escalation parameter goes only to
        // setNeedEscalation below.
        msg.setEscalationFlag(0);
        msg.setSenderId(user.getUserId());
        msg.setSenderTitle(user.getTitle());
        msg.setSenderFirstName(user.getFirstName());
        msg.setSenderLastName(user.getLastName());
        msg.setSenderDepartment(user.getDepartment());
        msg.setSenderPractice(user.getPractice());
        msg.setSenderLocation(user.getLocation());
        msg.setSenderRole(user.getRole());
        msg.setTagList(mTagList);
        msg.setRecipientList(recipients);
        // Runs after the caller's recipients are set, so the empty-recipient check below sees the
        // list as group policy leaves it.
        addParticipantsBasedOnGroupPolicy(msg);
        msg.setMessage(message);
        msg.setPriority(importance);
        msg.setVoiceMessageId(voiceMessageId);
        msg.setImageAttId(imageAttId);
        msg.setNeedEscalation(escalation);
        msg.setPatientReportAttachment(echartReport);
        msg.setMeetingDetails(meeting);

        if (group != null) {
            msg.setGroupDetails(new Gson().toJson(group));
            // A reply link is attached only under the REPLY policy and only while a message is
            // being replied to.
            if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId()) && repliedMessage != null) {
                msg.setReplyPolicyPagerId(repliedMessage.getId());
            }
            // Nothing is stored in this case, but the reply and selection state are still cleared
            // so the next send starts fresh.
            if (msg.getRecipientList().size() == 0) {
                Toast.makeText(actContext, actContext.getString(R.string.no_participant_in_group), Toast.LENGTH_LONG).show();
                repliedMessage = null;
                curSelIndex = -1;
                showConversationsList();
                return;
            }
        }
        // Cleared before the insert, so a failed insert also drops the reply target.
        repliedMessage = null;

        try {
            // On storage failure the error is only logged: the list is not refreshed and the
            // selection is kept.
            MobileCare.getMCStorage().insertOutgoingMessage(msg);
            updateMessageListFromDatabase();
            curSelIndex = -1;
            showConversationsList();
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("insertOutgoingPager", e);
        }
    }

    /**
     * Reloads the whole thread from storage. The fetch happens before clear(), so if storage
     * throws, the current list stays unchanged.
     */
    private void updateMessageListFromDatabase() throws UnavailableStorageException {
        ArrayList<Message> newConversationList = MobileCare.getMCStorage().getThreadConversations(mThreadId);
        mConversationList.clear();
        mConversationList.addAll(newConversationList);
    }

    /**
     * Looks up and wires every view under getView(), so it must run after the fragment's view
     * exists.
     */
    private void initViews() {
        mcfHelper = MCFHelper.getInstance(actContext);
        conversationParentLayout = (RelativeLayout) getView().findViewById(R.id.conversation_parent_layout);
        // Must follow the assignment above, because initToolbar looks up the toolbar inside
        // conversationParentLayout.
        initToolbar();
        mConversationListView = (ListView) getView().findViewById(R.id.conversation_list);
        mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // Adds the "load more" header only once. Calling initViews again reuses the existing
        // header instead of stacking a second one.
        if (mConversationListView.getHeaderViewsCount() == 0 || mListHeaderView == null) {
            mListHeaderView = (FrameLayout) actContext.getLayoutInflater().inflate(R.layout.more_layout, null);
            mConversationListView.addHeaderView(mListHeaderView);
        }

        loadLayout = (FrameLayout) mListHeaderView.findViewById(R.id.more_layout);
        mLoadMoreProgress = (ProgressBar) getView().findViewById(R.id.load_more_progress);
        mMoreConversations = (TextView) mListHeaderView.findViewById(R.id.show_more_pagers);
        mMoreConversations.setText(R.string.lbl_load_more);
        mMoreConversations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                LoadMoreConversationsTask loadMoreConversationsTask = new LoadMoreConversationsTask();
                // Runs on the shared thread pool rather than the default serial executor, so
                // loading older messages is not queued behind other AsyncTasks.
                loadMoreConversationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });


        layoutCamera = (FrameLayout) getView().findViewById(R.id.layout_menu_item_take_photo);
        layoutCamera.setOnClickListener(this);
        if (!MCController.isCameraOptionAvailableForView()) {
            layoutCamera.setVisibility(View.GONE);
        }

        btnGallery = (ToggleButton) getView().findViewById(R.id.menu_item_gallery);
        btnGallery.setOnClickListener(this);

        layoutGallery = (FrameLayout) getView().findViewById(R.id.layout_menu_item_gallery);
        layoutGallery.setOnClickListener(this);
        if (MCController.getInstance().canPickFromGallery()) {
            layoutGallery.setVisibility(View.VISIBLE);
        } else {
            layoutGallery.setVisibility(View.GONE);
        }


        layoutAudioRecording = (FrameLayout) getView().findViewById(R.id.layout_menu_item_rec_audio);
        layoutAudioRecording.setOnClickListener(this);

        btnAudioRecording = (ToggleButton) getView().findViewById(R.id.menu_item_rec_audio);
        btnAudioRecording.setOnClickListener(this);
        // Voice messages must be both licensed and unexpired; otherwise the recording entry is
        // hidden.
        if (MCLicenseManager.isVoiceMessageEnabled() && !MCLicenseManager.isVoiceMessageExpired()) {
            layoutAudioRecording.setVisibility(View.VISIBLE);
        } else {
            layoutAudioRecording.setVisibility(View.GONE);
        }


        layoutPatientRecord = (FrameLayout) getView().findViewById(R.id.layout_menu_item_patient_record);
        layoutPatientRecord.setOnClickListener(this);

        btnPatientRecord = (ToggleButton) getView().findViewById(R.id.menu_item_patient_record);
        btnPatientRecord.setOnClickListener(this);

        // Patient records are offered only outside broadcast threads and only with a licensed,
        // unexpired eChart feature.
        if (!MCUtil.IS_BROADCAST_THREAD && MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired()) {
            layoutPatientRecord.setVisibility(View.VISIBLE);
        } else {
            layoutPatientRecord.setVisibility(View.GONE);
        }

        btnCamera = (ToggleButton) getView().findViewById(R.id.menu_item_take_photo);
        btnCamera.setOnClickListener(this);
        // Tablet-only controls: calls, add people and recipient info. On phones these fields stay
        // null.
        if (MobileCare.sIsTablet) {

            btnAddUser = (TextView) getView().findViewById(R.id.menu_item_add_people);
            audioCall = (ImageView) getView().findViewById(R.id.audio_call);
            audioCall.setOnClickListener(this);
            videoCall = (ImageView) getView().findViewById(R.id.video_call);
            videoCall.setOnClickListener(this);
            // Video calling is hidden unless it is licensed and unexpired.
            if (!MCLicenseManager.isVideoEnabled() || MCLicenseManager.isVideoExpired()) {
                videoCall.setVisibility(View.GONE);
            }
            Drawable wrappedDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_person_add_white_24dp));
            DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.black));
            btnAddUser.setOnClickListener(this);

            recipientsInfo = (TextView) getView().findViewById(R.id.grp_info_label);
            recipientsInfo.setOnClickListener(this);

            addUserLayout = (FrameLayout) getView().findViewById(R.id.layout_menu_item_add_people);
            addUserLayout.setOnClickListener(this);

            recipientsView = (TextView) getView().findViewById(R.id.menu_item_view_group_users);
            recipientsView.setOnClickListener(this);
        }

        btnTemplate = (TextView) getView().findViewById(R.id.menu_item_template);
        btnTemplate.setOnClickListener(this);

        templateLayout = (FrameLayout) getView().findViewById(R.id.layout_menu_item_template);
        templateLayout.setOnClickListener(this);

        if (MCController.getInstance().canPickFromGallery()) {
            layoutGallery.setVisibility(View.VISIBLE);
        }
        if (MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired()) {
            layoutPatientRecord.setVisibility(View.VISIBLE);
        }

        layoutImportance = (FrameLayout) getView().findViewById(R.id.layout_btn_priority);
        // The priority layout may be absent from some layouts, so it is wired only when found.
        if (layoutImportance != null) {
            layoutImportance.setOnClickListener(this);
        }
        btnImportance = (ToggleButton) getView().findViewById(R.id.btn_priority);

        mMessageBox = (EditText) getView().findViewById(R.id.message_box);

        limitText = (TextView) getView().findViewById(R.id.limitText);
        limitText.setVisibility(View.GONE);

        // R.id.btn_send is a TextView in the tablet layout and an ImageView in the phone layout,
        // so the cast depends on the device type.
        if (MobileCare.sIsTablet) {
            btnSend = (TextView) getView().findViewById(R.id.btn_send);
            btnSend.setOnClickListener(this);

        } else {
            sendMsg = (ImageView) getView().findViewById(R.id.btn_send);
            sendMsg.setOnClickListener(this);

            // Starts disabled because the message box is empty. The watcher below enables it.
            sendMsg.setClickable(false);
            mMessageBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String msg = mMessageBox.getText().toString().trim();
                    // mPreviewLayout is assigned later in initViews. It must be set before the
                    // first text change fires this listener. Send stays disabled while the text is
                    // blank and no attachment preview is visible.
                    if (msg.trim().length() == 0 && mPreviewLayout.getVisibility() == View.GONE) {
                        sendMsg.setImageDrawable(getResources().getDrawable(R.drawable.ic_content_send_grey_24dp));
                        sendMsg.setClickable(false);
                        limitText.setVisibility(View.GONE);
                    } else if (msg.length() <= 5000) {
                        limitText.setVisibility(View.GONE);
                        sendMsg.setClickable(true);
                        sendMsg.setImageDrawable(MCUtil
                                .getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));

                    } else {
                        // Message is longer than 5000 characters: show how far over the limit it is
                        sendMsg.setImageDrawable(getResources().getDrawable(R.drawable.ic_content_send_grey_24dp));
                        sendMsg.setClickable(false);
                        // Shows the overage as a negative number, e.g. 5003 characters gives "-3".
                        limitText.setText(getString(R.string.message_length_exceed) + " " +
                                ((5000 - msg.length())));
                        limitText.setVisibility(View.VISIBLE);
                        limitText.setTextColor(actContext.getResources().getColor(R.color.red));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        mPreviewLayout = (RelativeLayout) getView().findViewById(R.id.preview_layout);
        btnCancelPreview = (ImageView) getView().findViewById(R.id.btn_cancel);
        btnCancelPreview.setOnClickListener(this);

        mImageAttPreviewLayout = (RelativeLayout) getView().findViewById(R.id.image_att_preview_layout);
        mImagePreview = (ImageView) getView().findViewById(R.id.preview_image);
        mImagePreview.setOnClickListener(this);
        mImagePreviewName = (TextView) getView().findViewById(R.id.preview_image_name);

        mAudioRecAttLayout = (RelativeLayout) getView().findViewById(R.id.audio_att_rec_layout);
        mDone = (TextView) getView().findViewById(R.id.rc_msg_done);
        mRecord = (TextView) getView().findViewById(R.id.rc_msg_record);
        mOnRecProgress = (ProgressBar) getView().findViewById(R.id.rec_on_progress);
        mStop = (TextView) getView().findViewById(R.id.rc_msg_stop);
        mPlayPauseBtn = (ToggleButton) getView().findViewById(R.id.rc_msg_play);
        mRecTimer = (Chronometer) getView().findViewById(R.id.rc_msg_time);
        mRecProgress = (ProgressBar) getView().findViewById(R.id.rc_msg_progress);
        mAudioLimit = (TextView) getView().findViewById(R.id.rc_msg_limit);

        mBlutoothBtn = (ToggleButton) getView().findViewById(R.id.rc_bluethooth_icon);
        mSpeakerBtn = (ToggleButton) getView().findViewById(R.id.rc_speaker_icon);

        errorLayout = (RelativeLayout) getView().findViewById(R.id.error_layout);
        error = (TextView) getView().findViewById(R.id.error);
        close = (ImageView) getView().findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                errorLayout.setVisibility(View.GONE);
            }
        });

        mPatReportAttPreviewLayout = (RelativeLayout) getView().findViewById(R.id.patient_record_att_preview_layout);
        mAttPatName = (TextView) getView().findViewById(R.id.report_patient_name);
        mAttPatReportName = (TextView) getView().findViewById(R.id.report_attachment_name);
        mPatReportAttPreviewLayout.setOnClickListener(this);

        mAudioAttPreviewLayout = (RelativeLayout) getView().findViewById(R.id.audio_att_preview_layout);
        mPreviewPlayPauseBtn = (ToggleButton) getView().findViewById(R.id.new_msg_play_pause);
        mPreviewMsgPlayTimer = (Chronometer) getView().findViewById(R.id.new_msg_play_time);
        mPreviewAudioProgress = (ProgressBar) getView().findViewById(R.id.new_voice_msg_progress);
        mPreviewMsgAudioSize = (TextView) getView().findViewById(R.id.new_msg_audio_size);
        mPreviewBlutoothBtn = (ToggleButton) getView().findViewById(R.id.new_bluetooth_icon);
        mPreviewSpeakerBtn = (ToggleButton) getView().findViewById(R.id.new_speaker_icon);

        // The preview speaker toggle is never shown on tablets.
        if (MobileCare.sIsTablet) {
            mPreviewSpeakerBtn.setVisibility(View.GONE);
        }

        tagLayout = (RelativeLayout) getView().findViewById(R.id.tag_layout);
        tagView = (TextView) getView().findViewById(R.id.tag_view);
        removeTagView = (ImageView) getView().findViewById(R.id.btn_remove_tag);
        removeTagView.setOnClickListener(this);

        replyPreviewLayout = (RelativeLayout) getView().findViewById(R.id.reply_preview_layout);
        replyMessageHint = (TextView) getView().findViewById(R.id.reply_message);
        replyUserName = (TextView) getView().findViewById(R.id.reply_username);
        btnRemoveReply = (ImageView) getView().findViewById(R.id.btn_remove_reply_message);
        btnRemoveReply.setOnClickListener(this);

        mSendPagerLayout = (LinearLayout) getView().findViewById(R.id.send_pager_layout);
        mReplyHintTextView = (TextView) getView().findViewById(R.id.reply_hint);
    }

    /**
     * Wires the custom toolbar on phones only. On tablets only lastSeenTime is read, directly from
     * the fragment view.
     */
    private void initToolbar() {
        if (MobileCare.sIsTablet) {
            lastSeenTime = (TextView) getView().findViewById(R.id.last_seen_time);
        }
        toolbar = (Toolbar) conversationParentLayout.findViewById(R.id.toolbar);
        if (toolbar != null && !MobileCare.sIsTablet) {
            titleIcon = (ImageView) toolbar.findViewById(R.id.title_icon);
            subTitleStatus = (ImageView) toolbar.findViewById(R.id.sub_title_status);
            subTitleType = (TextView) toolbar.findViewById(R.id.sub_title_presence);
            title = (TextView) toolbar.findViewById(R.id.title);
            subTitleLayout = (LinearLayout) toolbar.findViewById(R.id.layout_sub_title);
            subTitleOnCall = (ImageView) toolbar.findViewById(R.id.sub_title_oncall);
            toolbar.findViewById(R.id.layout_back).setOnClickListener(this);
            toolbar.findViewById(R.id.layout_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    // Tapping the title opens the group user list through the same path as that
                    // attachment-menu item.
                    onAttachmentSelected(R.id.menu_item_view_group_users);
                }
            });
            ((MCConversationScreen) getActivity()).setSupportActionBar(toolbar);
            lastSeenTime = (TextView) toolbar.findViewById(R.id.last_seen_time);
        }
    }
}
