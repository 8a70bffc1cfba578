package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCAudioController;
import com.fenranex.aconyx.mc.controller.MCClipboardController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCMessageReportScreen;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.pager.Message;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment shows one conversation thread. It handles message composition, attachments, audio
 * recording, replies and the contextual actions on selected messages.
 */
public class ConversationFragment extends Fragment implements
        View.OnClickListener, OnAttachmentSelectListener,
        MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener {

    /**
     * These are the action types passed to showContactSelectionPopup. Forwarding uses 1.
     */
    public static final int ACTION_TYPE_FORWARD = 1;
    public static final int ACTION_TYPE_ADD_USER = 2;
    private final static String THREAD_ID = "threadId";
    private final static String IMAGE_ATT_NAME = "imageAttachmentName";
    private final static String TAG_LIST = "tagList";
    private final static String TAG = "ConversationFragment";
    /**
     * Because these fields are static, they are shared by every instance of this fragment and
     * outlive any single one.
     */
    private static String mCapturedFileName;
    public static boolean isPendingMessage = false;
    private final ArrayList<Message> mConversationList = new ArrayList<Message>();
    private String enteredText;
    private boolean isVisible;
    private String mRecipientId;
    private String mPatientName = "";
    private String mReportId = "";
    private String mReportName = "";
    private String mLabResultId = "";
    private String mOrderType = "";
    private String mOrderNumber = "";
    private String mPagerId;
    private String mThreadId;
    private String mVisiDeviceType;
    private int mRecipientAwayStatus;
    /**
     * This starts at -1, before any template has been chosen.
     */
    private int templateSelPos = -1;
    private String mRecipientFirstName, mRecipientLastName, mRecipientTitle;
    private String mPatientId;
    private String mPatientMRN;
    private ArrayList<String> mTagList;
    private boolean mIsNewMessage;
    private boolean mIsImportant;
    private boolean mIsMsgWhileOngoingCall;
    private boolean mIsBroadcastMessage;
    private ImageView profilePic;
    private ImageView mcStatusPic;
    private ImageView contactOnCallPic;
    private TextView title;
    private TextView subTitleType;
    private ImageView subTitleOnCall;
    private LinearLayout subTitleLayout;
    private ImageView subTitleStatus;
    private TextView lastSeenTime;
    private TextView clientType;
    private RelativeLayout conversationParentLayout;
    private EditText mMessageBox;
    private ImageView btnRemoveReply;
    private ListView mConversationListView;
    private TextView mAttPatName;
    private TextView mAttPatReportName;
    private Toolbar toolbar;
    private RelativeLayout tagLayout;
    private TextView tagView;
    private ImageView removeTagView;
    private boolean isOutside = false;
    private String previousTagName = null;
    private ArrayList<Address> serverUserList;
    private MessageRecipientsRefreshListener mAutoRefreshListener;
    /**
     * This stays -1 until a recipient status refresh records the last visible row.
     */
    private int curSelIndex = -1;
    private AsyncTask<String, Void, Void> mSearchContactsTask = null;
    private RelativeLayout mPreviewLayout;
    private Address selectedContact;
    private PopupWindow mTemplateSelectorPopup;
    private RelativeLayout selectedContactLayout;
    private TextView btnClose;
    private TextView btnSend;
    private TextView btnTemplate;
    private FrameLayout templateLayout;
    private Message repliedMessage;
    private RelativeLayout replyPreviewLayout;
    private TextView replyUserName;
    private TextView replyMessageHint;
    private LinearLayout mSendPagerLayout;
    private ToggleButton btnPatientRecord, btnImportance, btnGallery,
            btnCamera, btnAudioRecording;
    private FrameLayout layoutPatientRecord, layoutImportance, layoutGallery,
            layoutCamera, layoutAudioRecording;
    private int radioButtonSelected = 0;
    int unseenCount = 0;
    int unseenHeaderPosition = 0;
    private TextView mBanner;
    private TextView mDone, mClose;
    private ImageView audioCall;
    private ImageView videoCall;

    private Activity actContext;
    private ActionMode actionMode;
    private MenuItem addPeople;
    private FrameLayout addUserLayout;
    private AlertDialog alertDialog;
    private String attachedTagName;
    private MenuItem audioItem;
    private TextView btnAddUser;
    private ImageView btnCancelPreview;
    private String callerId;
    private String callerName;
    private ImageView close;
    private TextView contactFullName;
    private Dialog contactSelectionPoup;
    private MessageListeners.OnConversationLoaded conversationLoadedCallback;
    private MenuItem copyMenuItem;
    private MenuItem deSelectAllMenuItem;
    private MenuItem deleteMenuItem;
    private TextView dept;
    private TextView error;
    private RelativeLayout errorLayout;
    private MenuItem forwardMenuItem;
    private String fwdMsgId;
    private Group group;
    private boolean isTagRemoved;
    TextView limitText;
    private FrameLayout loadLayout;
    private RelativeLayout mAudioAttPreviewLayout;
    private TextView mCancel;
    private ContactListFragment.OnContactSelectedListener mContactSelectCallback;
    private MCConversationAdapter mConversationListAdapter;
    private RelativeLayout mImageAttPreviewLayout;
    private FrameLayout mListHeaderView;
    private ProgressBar mLoadMoreProgress;
    private MessageListeners.OnMessageListRefreshListener mMessageListRefresh;
    private MessageViewListener mMessageViewListener;
    private TextView mMoreConversations;
    private RelativeLayout mPatReportAttPreviewLayout;
    private Address mRecipientDetails;
    private HashMap<String, Contact> mRecipientMap;
    private MessageListeners.OnMessageDetailsChosen mRecipientsCallback;
    private TextView mReplyHintTextView;
    private MessageListeners.OnMessageSelectedListener mTagTapCallback;
    private String[] mTemplateList;
    private ListView mTemplateListView;
    private MessageListeners.OnUserAddedListener mUserAddedCallback;
    private MCFHelper mcfHelper;
    private MyMeeting meetingDetails;
    private MenuItem messageInfoMenuItem;
    private boolean msgFwdFlag;
    private MenuItem msgReplyMenuItem;
    private ArrayList<EChartPatient> patientList;
    private ListView patientListView;
    private Dialog patientSelectionPoup;
    private RadioGroup radioGroup;
    private int rangeStart;
    private MenuItem recallMenuItem;
    private TextView recipientsInfo;
    private TextView recipientsView;
    private MenuItem retryMenuItem;
    private TextView role;
    private ArrayList<EChartPatient> searchPatientList;
    private String selMsgId;
    private MenuItem selectAllMenuItem;
    private ImageView sendMsg;
    private ImageView titleIcon;
    private UserAvtarDownloader userAvtarDownloader;
    private AutoCompleteTextView userBox;
    private ArrayList<String> userIdList;
    private MenuItem videoItem;
    private boolean firstRun = true;
    private ArrayList<Address> addedContactList = new ArrayList<>();

    /**
     * This listener is called each time a recipient's status is updated;
     */
    public class MessageRecipientsRefreshListener extends AutoRefreshListener {

        @Override
        public void refreshContactStatus() {
            // The last visible row is recorded before the refresh starts. The task runs on the
            // thread pool executor, so it does not wait behind other tasks queued on AsyncTask's
            // serial executor.
            curSelIndex = mConversationListView.getLastVisiblePosition();
            new RefreshContactsTask(false).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }

    private boolean alreadyShown;

    private Dialog audioRecPoup;
    private RelativeLayout mAudioRecAttLayout;
    private Chronometer mPreviewMsgPlayTimer;
    private TextView mPreviewMsgAudioSize;
    private Chronometer mRecTimer;
    private ProgressBar mRecProgress;
    private ProgressBar mOnRecProgress;
    private ProgressBar mPreviewAudioProgress;
    private TextView mRecord, mStop;
    private MCAudioController mAudioController;
    private ToggleButton mBlutoothBtn, mSpeakerBtn, mPlayPauseBtn,
            mPreviewBlutoothBtn, mPreviewSpeakerBtn, mPreviewPlayPauseBtn;
    private ImageView mImagePreview;
    private TextView mImagePreviewName;
    private String mImageName;
    private TextView mAudioLimit;
    private ToneGenerator mNotificationSound;
    private String mAudioPage;
    private int mAudioSize;
    private int mCurrentDuration;
    /*
     * Audio Recording, playing and stopping related methods And Buttons
     */
    // Listener for Audio recording and playing
    private final View.OnClickListener audioRecordListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MCUtil.performClickVibrate();
            int id = v.getId();
            if (id == R.id.btn_close) {
                // Closing discards the pending recording name along with the image name and
                // patient id. A later Done then reports that nothing was recorded.
                mImageName = null;
                mAudioPage = null;
                mPatientId = null;
                isChronometerRunning = false;
                audioRecPoup.dismiss();
            } else if (id == R.id.rc_msg_done) {
                // A null page means Record was never pressed, or Close cleared it. Done is refused
                // and the popup stays open.
                if (mAudioPage == null) {
                    Toast.makeText(actContext,
                            R.string.msg_audio_not_recorded, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                isChronometerRunning = false;
                isOutside = true;
                try {
                    // mAudioSize is 0 here only when Done is pressed while still recording,
                    // because Record resets it and Stop fills it in. In that case the elapsed time
                    // is used instead. For example, Done after 12 seconds with no Stop gives a
                    // size of 12.
                    if (mAudioSize == 0) {
                        mAudioSize = mCurrentDuration;
                    }
                    stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn,
                            mBlutoothBtn, mSpeakerBtn);
                    mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);
                    // The preview bar is set to two less than the recorded size, so a 12-second
                    // recording gives the bar 10.
                    mAudioController
                            .configureProgress(mPreviewAudioProgress, mAudioSize - 2,
                                    mPreviewMsgAudioSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (audioRecPoup != null) {
                    audioRecPoup.dismiss();
                }

                // The preview is shown even when stopping threw, because the catch above only
                // prints the trace.
                setAudioPreview();
            } else if (id == R.id.rc_msg_record) {
                try {
                    // These flags are set before recording starts. If recording throws, they stay
                    // as set and only a trace is logged.
                    isChronometerRunning = true;
                    mRecord.setVisibility(View.GONE);
                    mBlutoothBtn.setVisibility(View.GONE);
                    isOutside = true;
                    // Resetting to 0 marks a recording in progress. A later Done then falls back
                    // to mCurrentDuration, and a Stop overwrites it.
                    mAudioSize = 0;
                    // stopRecordingAudio receives the Bluetooth toggle. Its checked state is saved
                    // here and put back afterwards, so a fresh recording keeps the route the user
                    // picked.
                    boolean isBtConfig = mBlutoothBtn.isChecked();
                    stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn,
                            mBlutoothBtn, mSpeakerBtn);
                    mBlutoothBtn.setChecked(isBtConfig);
                    mStop.setClickable(true);
                    // Each Record press names the recording after the current time in
                    // milliseconds, replacing any earlier name. A non-null value is also what lets
                    // Done accept the recording.
                    mAudioPage = System.currentTimeMillis() + "";

                    mCurrentDuration = 0;
                    mAudioController.recorAudio(mAudioPage, actContext,
                            mRecProgress, mRecTimer, mAudioLimit);

                    mOnRecProgress.setVisibility(View.VISIBLE);
                    mPlayPauseBtn.setVisibility(View.GONE);
                    mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);
                } catch (IOException | IllegalStateException e) {
                    LogAdapter.trace("Not able to record voice", e);
                }
            } else if (id == R.id.rc_msg_stop) {
                try {
                    isChronometerRunning = false;
                    mRecord.setVisibility(View.VISIBLE);
                    mBlutoothBtn.setVisibility(View.VISIBLE);
                    // The duration is captured before stopRecordingAudio runs, so the stored size
                    // matches the time shown when Stop was pressed.
                    mAudioSize = mCurrentDuration;
                    isOutside = true;
                    stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn,
                            mBlutoothBtn, mSpeakerBtn);
                    mRecord.setClickable(true);
                    mStop.setClickable(false);
                    mOnRecProgress.setVisibility(View.GONE);
                    mPlayPauseBtn.setVisibility(View.VISIBLE);
                    mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);
                } catch (IOException e) {
                    LogAdapter.trace("Not able to stop voice recording", e);
                }
            }

        }
    };
    /**
     * This is true only between a Record press and the next Stop, Done or Close.
     */
    private boolean isChronometerRunning = false;
    /**
     * This drives the contextual action bar opened for selected messages in the conversation list.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            mode.getMenuInflater().inflate(R.menu.conversation_context_menu, menu);
            copyMenuItem = menu.findItem(R.id.msg_copy);
            forwardMenuItem = menu.findItem(R.id.msg_forward);
            recallMenuItem = menu.findItem(R.id.msg_recall);
            deleteMenuItem = menu.findItem(R.id.msg_delete);
            retryMenuItem = menu.findItem(R.id.msg_retry);
            messageInfoMenuItem = menu.findItem(R.id.msg_info);
            selectAllMenuItem = menu.findItem(R.id.msg_select_all);
            deSelectAllMenuItem = menu.findItem(R.id.msg_deselect_all);
            msgReplyMenuItem = menu.findItem(R.id.msg_reply);

            // Only Select All is offered at first. handleSelectAllMenuItem swaps the two as the
            // selection changes.
            deSelectAllMenuItem.setVisible(false);
            showRespectiveActionMenu();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu as built. Items are shown or hidden later through
            // the MenuItem fields kept in onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            ArrayList<Message> selectedList = mConversationListAdapter
                    .getSelectedMessages();
            int selSize = selectedList.size();
            int acionItemId = 0;
            // With nothing selected, the click is consumed and the action mode stays open.
            if (selSize == 0) {
                return true;
            } else {
                acionItemId = item.getItemId();
            }
            if (acionItemId == R.id.msg_copy) { // Copy Clip text

                // Copy, forward, recall, retry, info and reply act only on the first selected
                // message, even when several are selected.
                Message msg = selectedList.get(0);

                String originalMsg = msg.getMessage();
                // Meeting types 2, 3 and 4 also carry start and end times
                if (msg.getMeetingDetails() != null
                        && (msg.getMeetingDetails().getMeetingType() == 2
                        || msg.getMeetingDetails().getMeetingType() == 3
                        || msg.getMeetingDetails().getMeetingType() == 4)) {
                    originalMsg = originalMsg
                            + getString(R.string.start)
                            + MCFHelper.getInstance(actContext).getMeetingTime(
                            msg.getMeetingDetails().getStartTime()) + " \n";
                    originalMsg = originalMsg
                            + getString(R.string.end_tag)
                            + MCFHelper.getInstance(actContext).getMeetingTime(
                            msg.getMeetingDetails().getEndTime()) + " \n\n";
                }
                MCClipboardController.getInstance().copyDataToClipBoard("MSG",
                        originalMsg);
                mode.finish(); // Action picked, so close the CAB
            } else if (acionItemId == R.id.msg_forward) { // Forward Message

                Message msg = selectedList.get(0);
                msgFwdFlag = true;
                selMsgId = msg.getId();
                // Tablets pick the recipient in a popup. Phones open MCAllContact with contact
                // type 2, and the forward flag is always true at this point.
                if (MobileCare.sIsTablet) {
                    showContactSelectionPopup(ACTION_TYPE_FORWARD);
                } else {
                    extractRecipientAddressList();
                    Intent intent = new Intent(actContext,
                            MCAllContact.class);
                    intent.putExtra("contact_type", 2);
                    intent.putExtra("isFwdMsg", msgFwdFlag);
                    startActivity(intent);
                }

                mode.finish(); // Action picked, so close the CAB
            } else if (acionItemId == R.id.msg_recall) { // Recall Message
                Message msg = selectedList.get(0);
                MCUtil.hideKeyboard(getView());
                // Recall runs on the thread pool with only the message id. The keyboard is hidden
                // first.
                new RecallMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.getId());

                mode.finish(); // Action picked, so close the CAB
            } else if (acionItemId == R.id.msg_delete) { // Delete Message

                // A conversation with one message or none gets its own dialog, and selecting every
                // message is refused. Only a partial selection reaches the confirmation. This
                // branch does not finish the action mode.
                if (mConversationList.size() <= 1) {
                    showLastMessageDeleteDialog();
                } else if (selSize == mConversationList.size()) {
                    showCannotDeleteAllDialog();
                } else {
                    showDeleteConfirmationDialog(selectedList);
                }
            } else if (acionItemId == R.id.msg_retry) { // Resend Message

                Message msg = selectedList.get(0);
                String msgId = msg.getId();
                int resCode = msg.getResponseStatus();

                resendUndeliveredMessage(msgId, resCode);
                mode.finish(); // Action picked, so close the CAB

            } else if (acionItemId == R.id.msg_info) { // view delivery report

                Message msg = selectedList.get(0);
                String msgId = msg.getId();
                if (mRecipientsCallback == null) { // activity has not
                    // implemented the
                    // call back, launch
                    // intent with report;
                    MCMessageReportScreen.actionMessageReport(actContext,
                            msgId, extractRecipientIdList());
                } else { // Return the value to the activity
                    mRecipientsCallback
                            .onMessageRecipientsDeliveryStatusSelected(msgId,
                                    extractRecipientIdList());
                }
                mode.finish(); // Action picked, so close the CAB
            } else if (acionItemId == R.id.msg_select_all) {
                // Select All and Deselect All leave the action mode open so the user can keep
                // acting on the selection.
                mConversationListAdapter.selectAll();
                updateActionMenu();
                handleSelectAllMenuItem(true);
            } else if (acionItemId == R.id.msg_deselect_all) {
                mConversationListAdapter.clearSelection();
                updateActionMenu();
                handleSelectAllMenuItem(false);
            } else if (acionItemId == R.id.msg_reply) {
                // Reply is available only while policy groups are enabled and not expired.
                // Otherwise the click just closes the action mode.
                if (MCLicenseManager.isPolicyGroupEnabled() && !MCLicenseManager.isPolicyGroupFeatureExpired()) {
                    replyPreviewLayout.setVisibility(View.VISIBLE);
                    mSendPagerLayout.setVisibility(View.VISIBLE);
                    mReplyHintTextView.setVisibility(View.GONE);
                    Message msg = selectedList.get(0);
                    repliedMessage = msg;
                    String messageReply = msg.getMessage();
                    replyUserName.setText(MCUtil.formatName(repliedMessage.getSenderTitle(),
                            repliedMessage.getSenderFirstName(), repliedMessage.getSenderLastName()));
                    replyMessageHint.setText(messageReply + "");
                }
                mode.finish(); // Action picked, so close the CAB
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the action mode clears the adapter selection and the stored position, and
            // resets the count to 0. The next long press then starts from an empty selection.
            currentSelectedItem = -1;
            mConversationListAdapter.clearSelection();
            updateCountAndPosition(0);
            actionMode = null;
        }
    };
    private MessageListeners.OnMessageSendListener mMessageSentCallback;
    private PatientHomeFragment.OnAttachmentSelectedListener mPatientAttachmentSelectedCallback;
    private PatientListeners.OnReportViewingListener mPatReportViewingCallback;
    private PatientListeners.OnPatientSelectedListener mPatientSelectedCallback;
    private MessageListeners.OnMessageReply mMsgReplyCallback;
    private MCAttechmentController mAttachmentController;
    // to keep current Selected position
    private int currentSelectedItem = -1;
    private List<Address> legacyGroupParticipantList = new ArrayList<>();

}
