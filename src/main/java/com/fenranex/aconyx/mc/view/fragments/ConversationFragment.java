/*
 * Runs the conversation screen for one message thread. It loads the thread's messages from local
 * storage into mConversationList, shows them through MCConversationAdapter, and composes and sends
 * new messages with one image, audio or patient record preview at a time. The lifecycle sets
 * things up in order: onAttach caches the optional host callbacks, onStart builds the views once
 * and reads the arguments, onResume registers listeners with MCController and restores a draft,
 * and onPause unregisters them and saves the draft. AsyncTasks fetch, send, recall, delete and
 * acknowledge messages, then reload the list from storage and redraw on the UI thread. The static
 * flags MCUtil.IS_GROUP_THREAD and IS_BROADCAST_THREAD, together with the group policy, decide
 * which controls are shown and who receives a message.
 */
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
import androidx.appcompat.app.AppCompatActivity;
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
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.pager.Message;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.view.helper.MCPatientListAdapter;
import com.fenranex.aconyx.mc.view.helper.MCUserTabAdapter;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.groupPolicy.GroupPolicy;
import java.io.File;
import java.util.Map;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.groupPolicy.GetRepliedMessageHelper;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import android.content.DialogInterface;
import android.media.MediaPlayer;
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
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mcf.network.NetworkException;
import java.util.HashSet;
import java.util.Set;
import android.graphics.drawable.Drawable;
import androidx.core.graphics.drawable.DrawableCompat;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.google.gson.Gson;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.view.MCContactDetail;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import java.util.Collections;
import java.util.Comparator;
import android.database.Cursor;
import android.view.Window;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import androidx.fragment.app.FragmentTransaction;
import com.fenranex.aconyx.mc.view.MCBroadcastList;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCMessageRecipientsScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mcf.groupPolicy.response.GroupUser;
import com.fenranex.aconyx.mcf.pager.MessageAddress;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.MenuInflater;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.groupPolicy.request.GetGroupPolicyListHelper;
import java.util.Iterator;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;

/**
 * Acts as the click listener for most buttons in the layout and as the attachment menu listener.
 * It also receives the adapter's single-click and long-click callbacks, which drive the contextual
 * action bar used for selecting messages. onItemLongClick only consumes list long presses;
 * selection is handled through the adapter callbacks instead.
 */
public class ConversationFragment extends Fragment implements
        View.OnClickListener, OnAttachmentSelectListener,
        MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener {

    /**
     * Values passed to showContactSelectionPopup. initContactSelPoupViews treats 1 as a forward,
     * with forward header texts, and any other value as adding a user to the group.
     */
    public static final int ACTION_TYPE_FORWARD = 1;
    public static final int ACTION_TYPE_ADD_USER = 2;
    /**
     * Saved-state keys. onCreateView and onSaveInstanceState spell the same strings as literals,
     * so a change here has to be made in both places as well.
     */
    private final static String THREAD_ID = "threadId";
    private final static String IMAGE_ATT_NAME = "imageAttachmentName";
    private final static String TAG_LIST = "tagList";
    private final static String TAG = "ConversationFragment";
    /**
     * Name of the file the camera writes, set to the current time in milliseconds by launchCamera.
     * Because it is static, it is shared by every instance of this fragment and is still there
     * when onActivityResult runs after the camera returns. onActivityResult checks it for null,
     * then sets it to an empty string once it has been taken.
     */
    private static String mCapturedFileName;
    /**
     * to indicate that a new message is being typed.
     **/
    public static boolean isPendingMessage = false;
    /**
     * Holds the messages shown by the adapter, sorted by server time ascending in
     * showConversationsList. The status callbacks in MessageViewListener lock on this list while
     * they search it. It is cleared and refilled on each reload rather than replaced, so the same
     * list object stays bound to the adapter.
     */
    private final ArrayList<Message> mConversationList = new ArrayList<Message>();
    /**
     * Trimmed text of the contact search box. When the source radio button changes, the search is
     * run again with this text if it is not empty.
     */
    private String enteredText;
    /**
     * to hold value of visibility of view.
     **/
    private boolean isVisible;
    /**
     * Single recipient id from the arguments. When it is present, extractDataFromBundle replaces
     * mRecipientMap with a one-entry map built from it and the contact name fields.
     */
    private String mRecipientId;
    /**
     * to hold values selected patient name.
     **/
    private String mPatientName = "";
    /**
     * to hold values selected report id.
     */
    private String mReportId = "";
    /**
     * to hold values selected Report Name.
     **/
    private String mReportName = "";
    /**
     * to hold values selected Lab-Result ID.
     **/
    private String mLabResultId = "";
    /**
     * to hold order type.
     **/
    private String mOrderType = "";
    /**
     * to hold order number.
     **/
    private String mOrderNumber = "";
    /**
     * Id generated for the latest outgoing message in sendMessage.
     */
    private String mPagerId;
    /**
     * to hold thread id of selected conversation.
     **/
    private String mThreadId;
    /**
     * Device flag carried with a patient report attachment. handleEchartScreen passes it to the
     * vital sign and monitor screens, and saveScreenState stores it with the rest of the patient
     * fields.
     */
    private String mVisiDeviceType;
    /**
     * Result of MCUtil.getUserAwayStatus for a single recipient. A value of 0 makes
     * validateAndSendMessage and resendUndeliveredMessage stop and show the offline warning
     * instead of sending. extractDataFromBundle resets it to -1, and ids without @ get 1 in
     * validateAndSendMessage.
     */
    private int mRecipientAwayStatus;
    /**
     * Row of the chosen template, or -1 when none. The template item listener sets it from the
     * tapped position, and both that listener and the cancel button set it back to -1.
     */
    private int templateSelPos = -1;
    /**
     * Name parts of the single recipient from the arguments. They build the Contact stored in
     * mRecipientMap under mRecipientId.
     */
    private String mRecipientFirstName, mRecipientLastName, mRecipientTitle;
    /**
     * to hold values selected patient id.
     **/
    private String mPatientId;
    /**
     * to hold values selected patient MRN.
     **/
    private String mPatientMRN;
    /**
     * Tags attached with the message.
     **/
    private ArrayList<String> mTagList;
    /**
     * True when the arguments mark a new conversation. It makes onStart look for an existing
     * thread for the same recipients, keeps onPause from saving a draft, and limits the
     * pending-message tracking to new conversations. It is cleared once the list holds messages or
     * a send task finishes.
     */
    private boolean mIsNewMessage;
    /**
     * to check message has been marked important.
     **/
    private boolean mIsImportant;
    private boolean mIsMsgWhileOngoingCall;
    /**
     * Arguments flag for composing a broadcast. It selects broadcast thread ids, keeps patient
     * tags out of getMessageTags, and feeds IS_BROADCAST_THREAD in handleBroadcastThread.
     */
    private boolean mIsBroadcastMessage;
    private ImageView profilePic;
    private ImageView mcStatusPic;
    private ImageView contactOnCallPic;
    /**
     * Title view showing the remote user name.
     **/
    private TextView title;
    private TextView subTitleType;
    private ImageView subTitleOnCall;
    private LinearLayout subTitleLayout;
    private ImageView subTitleStatus;
    private TextView lastSeenTime;
    private TextView clientType;
    /**
     * Also serves as the one-time setup marker: onStart calls initViews and reads the arguments
     * only while this is null, and isConversationVisible reads its visibility.
     */
    private RelativeLayout conversationParentLayout;
    /**
     * Message input box.
     **/
    private EditText mMessageBox;
    private ImageView btnRemoveReply;
    private ListView mConversationListView;
    private TextView mAttPatName;
    private TextView mAttPatReportName;
    private Toolbar toolbar;
    private RelativeLayout tagLayout;
    private TextView tagView;
    private ImageView removeTagView;
    /**
     * Set true before the recorder controls call stopRecordingAudio and false when recorded
     * playback starts. The play toggle's unchecked branch beeps only while this is false.
     */
    private boolean isOutside = false;
    /**
     * Tag currently shown in tagLayout. validateAndSendMessage adds it to the outgoing tags while
     * the layout is visible, the remove button drops it from mTagList, and sendMessage clears it.
     */
    private String previousTagName = null;
    /**
     * List to store the user list got from the server.
     **/
    private ArrayList<Address> serverUserList;
    private MessageRecipientsRefreshListener mAutoRefreshListener;
    /**
     * Row to scroll back to after the list is rebuilt, or -1 to scroll to the bottom.
     * showConversationsList uses it once and sets it back to -1; the refresh listener, the
     * load-more task and moveToReplyPosition set it.
     */
    private int curSelIndex = -1;
    /**
     * The most recent contact search. Typing cancels it before starting another, and
     * SearchContacts checks isCancelled so a cancelled search does not overwrite serverUserList.
     */
    private AsyncTask<String, Void, Void> mSearchContactsTask = null;
    private RelativeLayout mPreviewLayout;
    /**
     * Contact picked in the tablet popup. btnDone is made visible only after a pick, and the done
     * branch of onClick reads this field before clearing it.
     */
    private Address selectedContact;
    private PopupWindow mTemplateSelectorPopup;
    private RelativeLayout selectedContactLayout;
    private TextView btnClose;
    private TextView btnSend;
    private TextView btnTemplate;
    private FrameLayout templateLayout;
    /**
     * Message chosen with the reply action. For a REPLY policy group, addMessage stores its id as
     * the reply target of the next outgoing message; addMessage then sets it back to null.
     */
    private Message repliedMessage;
    private RelativeLayout replyPreviewLayout;
    private TextView replyUserName;
    private TextView replyMessageHint;
    private LinearLayout mSendPagerLayout;
    private ToggleButton btnPatientRecord, btnImportance, btnGallery,
            btnCamera, btnAudioRecording;
    private FrameLayout layoutPatientRecord, layoutImportance, layoutGallery,
            layoutCamera, layoutAudioRecording;
    /**
     * Checked id of the contact source radio group, 0 before any choice. R.id.radio_phonebook
     * makes the search read phone book contacts from storage, and the done handler then keys
     * contacts without @ by phone number.
     */
    private int radioButtonSelected = 0;
    /**
     * Unseen message count from the arguments. While it is non-zero the adapter shows a header row
     * above the unseen messages. Sending, closing the action bar or receiving a new message sets
     * it to 0.
     */
    int unseenCount = 0;
    /**
     * List index of the unseen header, computed by updateCountAndPosition as the list size minus
     * unseenCount.
     */
    int unseenHeaderPosition = 0;
    private TextView mBanner;
    private TextView mDone, mClose;
    /**
     * Audio call icon view.
     **/
    private ImageView audioCall;
    /**
     * Video call icon view.
     **/
    private ImageView videoCall;

    /**
     * Activity captured in onAttach. Almost all context work in this class goes through it rather
     * than getActivity().
     */
    private Activity actContext;
    /**
     * Non-null while the multi-select action bar is open. onLongClick starts it, onSingleClick
     * changes the selection only while it exists, and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    private MenuItem addPeople;
    private FrameLayout addUserLayout;
    private AlertDialog alertDialog;
    /**
     * Built on the first call to showAudioRecAlert and reused after that.
     */
    private AlertDialog audioRecAlertDialog;
    /**
     * Kept so that onStart can remove the watcher it added on the previous start before adding a
     * new one. Without the removal, each restart would add another watcher to the same box.
     */
    private TextWatcher mMessageBoxWatcher;
    /**
     * to hold tag name attached with the message.
     **/
    private String attachedTagName;
    private MenuItem audioItem;
    private TextView btnAddUser;
    private ImageView btnCancelPreview;
    /**
     * Set by getRecepientName when there is one recipient and used as the number to dial.
     * makeAudioCall and makeVideoCall do nothing while it is null.
     */
    private String callerId;
    private String callerName;
    private ImageView close;
    private TextView contactFullName;
    /**
     * Dialog Box to show user list in drop down.
     **/
    private Dialog contactSelectionPoup;
    private MessageListeners.OnConversationLoaded conversationLoadedCallback;
    private MenuItem copyMenuItem;
    private MenuItem deSelectAllMenuItem;
    private MenuItem deleteMenuItem;
    private TextView dept;
    private TextView error;
    private RelativeLayout errorLayout;
    private MenuItem forwardMenuItem;
    /**
     * to hold id of the forwarded message.
     **/
    private String fwdMsgId;
    /**
     * Group of the conversation.
     **/
    private Group group;
    /**
     * True after the user removes the tag. It keeps displayTagLayout from bringing a tag back
     * through the text watcher, extractDataFromBundle or hidePreviewLayout until sendMessage
     * resets it.
     */
    private boolean isTagRemoved;
    TextView limitText;
    /**
     * Layout shown while the conversation is loading.
     **/
    private FrameLayout loadLayout;
    private RelativeLayout mAudioAttPreviewLayout;
    private TextView mCancel;
    private ContactListFragment.OnContactSelectedListener mContactSelectCallback;
    private MCConversationAdapter mConversationListAdapter;
    private RelativeLayout mImageAttPreviewLayout;
    /**
     * Load-more header of the list. initViews adds it once, and it also holds loadLayout and the
     * load more text.
     */
    private FrameLayout mListHeaderView;
    private ProgressBar mLoadMoreProgress;
    private MessageListeners.OnMessageListRefreshListener mMessageListRefresh;
    private MessageViewListener mMessageViewListener;
    private TextView mMoreConversations;
    private RelativeLayout mPatReportAttPreviewLayout;
    private Address mRecipientDetails;
    /**
     * Recipients keyed by user id, or by phone number for phone book contacts. Its size decides
     * between group and one-to-one handling, and for policy groups
     * addParticipantsBasedOnGroupPolicy rebuilds it from the group members before each send.
     */
    private HashMap<String, Contact> mRecipientMap;
    private MessageListeners.OnMessageDetailsChosen mRecipientsCallback;
    private TextView mReplyHintTextView;
    private MessageListeners.OnMessageSelectedListener mTagTapCallback;
    private String[] mTemplateList;
    private ListView mTemplateListView;
    private MessageListeners.OnUserAddedListener mUserAddedCallback;
    private MCFHelper mcfHelper;
    /**
     * Meeting details copied from a forwarded message. sendMessage attaches them to the next
     * outgoing message.
     */
    private MyMeeting meetingDetails;
    private MenuItem messageInfoMenuItem;
    /**
     * Set once the forward action is chosen. Contact selection then replaces the recipients
     * instead of adding to them and reports a forward to the host instead of an added user.
     */
    private boolean msgFwdFlag;
    private MenuItem msgReplyMenuItem;
    /**
     * List to store the patients list got from the server.
     **/
    private ArrayList<EChartPatient> patientList;
    /**
     * List to select the patient from the list got from server.
     **/
    private ListView patientListView;
    /**
     * Dialog Box to show patients in drop down.
     **/
    private Dialog patientSelectionPoup;
    private RadioGroup radioGroup;
    /**
     * Server paging offset. PopulateConversationTask sets it to the first page's size, and
     * LoadMoreConversationsTask and BackGroundFetchTask add each page's size to it. When it is 0
     * or less, those two tasks start from the local list size.
     */
    private int rangeStart;
    private MenuItem recallMenuItem;
    private TextView recipientsInfo;
    private TextView recipientsView;
    private MenuItem retryMenuItem;
    private TextView role;
    /**
     * List to store the searched patients list.
     **/
    private ArrayList<EChartPatient> searchPatientList;
    /**
     * Id of the message being forwarded, passed to the host or to the forward screen with the new
     * recipients.
     */
    private String selMsgId;
    private MenuItem selectAllMenuItem;
    private ImageView sendMsg;
    private ImageView titleIcon;
    private UserAvtarDownloader userAvtarDownloader;
    /**
     * Autocomplete text view to input the user name.
     **/
    private AutoCompleteTextView userBox;
    /**
     * List to store the recipient ids.
     **/
    private ArrayList<String> userIdList;
    private MenuItem videoItem;
    /**
     * Makes fetchThreadConversations set the loading header's visibility from the stored list only
     * on its first call.
     */
    private boolean firstRun = true;
    /**
     * Contacts passed to the contact picker as not editable. extractRecipientAddressList appends
     * every current recipient on each call, and addContact appends any address the list does not
     * already contain.
     */
    private ArrayList<Address> addedContactList = new ArrayList<>();

    /**
     * This listener is called each time a recipient's status is updated;
     */
    public class MessageRecipientsRefreshListener extends AutoRefreshListener {

        @Override
        public void refreshContactStatus() {
            // Saves the last visible row so the redraw after the refresh comes back there, then
            // refreshes the recipient's status on a pool thread without forcing it.
            curSelIndex = mConversationListView.getLastVisiblePosition();
            new RefreshContactsTask(false).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }

    /**
     * Makes setFowardedMessageView run once per instance, so a later onResume does not copy the
     * forwarded message into the box again.
     */
    private boolean alreadyShown;

    /**
     * Tablet recording dialog. showAudioRecordingPopup dismisses any earlier one before building a
     * new one, and the Done and Close buttons dismiss it.
     */
    private Dialog audioRecPoup;
    private RelativeLayout mAudioRecAttLayout;
    /**
     * The preview controls play back a finished or forwarded recording. The recorder controls
     * below (mRecord, mStop, mRecTimer and so on) first point at the inline recorder from
     * initViews, and initAudioRecordingPoupViews points them at the tablet dialog's views instead.
     */
    private Chronometer mPreviewMsgPlayTimer;
    private TextView mPreviewMsgAudioSize;
    private Chronometer mRecTimer;
    private ProgressBar mRecProgress;
    private ProgressBar mOnRecProgress;
    private ProgressBar mPreviewAudioProgress;
    private TextView mRecord, mStop;
    /**
     * Media controller controller instance.
     **/
    private MCAudioController mAudioController;
    private ToggleButton mBlutoothBtn, mSpeakerBtn, mPlayPauseBtn,
            mPreviewBlutoothBtn, mPreviewSpeakerBtn, mPreviewPlayPauseBtn;
    /**
     * Image view to show the image attached with the message.
     **/
    private ImageView mImagePreview;
    /**
     * Text View to display name of attached image.
     **/
    private TextView mImagePreviewName;
    private String mImageName;
    private TextView mAudioLimit;
    /**
     * Tone generator for notification sound.
     **/
    private ToneGenerator mNotificationSound;
    /**
     * File name of the recorded or forwarded audio. Recording sets it to the current time in
     * milliseconds; null or empty means there is no audio attachment.
     */
    private String mAudioPage;
    /**
     * Length of the recording in chronometer ticks, taken from mCurrentDuration when recording
     * stops or Done is pressed.
     */
    private int mAudioSize;
    /**
     * Tick counter advanced by the chronometer listeners. The recorder stops once it passes
     * MCController.VOICE_PAGE_LENGTH, and startPlaying and each new recording reset it to 0.
     */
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
                // Clearing these drops any pending attachment, and clearing isChronometerRunning
                // means the next send does not ask about an active recording.
                mImageName = null;
                mAudioPage = null;
                mPatientId = null;
                isChronometerRunning = false;
                audioRecPoup.dismiss();
            } else if (id == R.id.rc_msg_done) {
                // Done without a recording shows a toast and keeps the recorder open.
                if (mAudioPage == null) {
                    Toast.makeText(actContext,
                            R.string.msg_audio_not_recorded, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // The recording counts as finished from here on, so a send press skips the
                // confirmation dialog.
                isChronometerRunning = false;
                isOutside = true;
                try {
                    // If Stop was never pressed, the length is taken from the running tick count.
                    // For example, 12 ticks give mAudioSize 12, and the preview progress bar is
                    // then configured with 12 - 2 = 10.
                    if (mAudioSize == 0) {
                        mAudioSize = mCurrentDuration;
                    }
                    stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn,
                            mBlutoothBtn, mSpeakerBtn);
                    mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);
                    mAudioController
                            .configureProgress(mPreviewAudioProgress, mAudioSize - 2,
                                    mPreviewMsgAudioSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (audioRecPoup != null) {
                    audioRecPoup.dismiss();
                }

                // setAudioPreview also nulls mImageName and mPatientId, so the recording becomes
                // the only attachment. The preview is shown even if stopping threw.
                setAudioPreview();
            } else if (id == R.id.rc_msg_record) {
                try {
                    // Setting this before recording starts makes the send button ask before
                    // sending while recording runs.
                    isChronometerRunning = true;
                    mRecord.setVisibility(View.GONE);
                    mBlutoothBtn.setVisibility(View.GONE);
                    isOutside = true;
                    mAudioSize = 0;
                    // The Bluetooth toggle's checked state is read before stopRecordingAudio and
                    // put back after it, so the user's choice survives whatever the stop does to
                    // that button.
                    boolean isBtConfig = mBlutoothBtn.isChecked();
                    stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn,
                            mBlutoothBtn, mSpeakerBtn);
                    mBlutoothBtn.setChecked(isBtConfig);
                    mStop.setClickable(true);
                    // Each recording gets a new file name from the current time in milliseconds,
                    // so recording again does not reuse the earlier name.
                    mAudioPage = System.currentTimeMillis() + "";

                    // The tick counter restarts at 0 so the limit check in setAudioRecListeners
                    // measures only this recording.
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
                    // The recording length is fixed here from the tick count, before the stop
                    // resets anything.
                    mAudioSize = mCurrentDuration;
                    isOutside = true;
                    stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn,
                            mBlutoothBtn, mSpeakerBtn);
                    // Record becomes usable again and Stop is disabled until the next recording
                    // starts.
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
     * True while a recording is running. onClick checks it so that send first asks whether to send
     * the recording.
     */
    private boolean isChronometerRunning = false;
    /**
     * Callback for the contextual action bar. It keeps references to the menu items so
     * updateActionMenu and showRespectiveActionMenu can switch their visibility without rebuilding
     * the menu.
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

            // Deselect-all starts hidden because the bar opens with a single message selected.
            deSelectAllMenuItem.setVisible(false);
            showRespectiveActionMenu();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here; item visibility
            // is set directly on the cached items instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Every action works on the adapter's selection. With nothing selected the click is
            // consumed and nothing happens.
            ArrayList<Message> selectedList = mConversationListAdapter
                    .getSelectedMessages();
            int selSize = selectedList.size();
            int acionItemId = 0;
            if (selSize == 0) {
                return true;
            } else {
                acionItemId = item.getItemId();
            }
            if (acionItemId == R.id.msg_copy) { // Copy Clip text

                // Copy, forward, recall, retry, info and reply act on the first selected message.
                // updateActionMenu hides all of them except delete once two or more messages are
                // selected.
                Message msg = selectedList.get(0);

                String originalMsg = msg.getMessage();
                // Meeting types 2, 3 and 4 also carry start and end times
                if (msg.getMeetingDetails() != null
                        && (msg.getMeetingDetails().getMeetingType() == 2
                        || msg.getMeetingDetails().getMeetingType() == 3
                        || msg.getMeetingDetails().getMeetingType() == 4)) {
                    // The start and end times are appended with their labels, each followed by a
                    // space and a newline, so the copied text reads message, start line, end line.
                    originalMsg = originalMsg
                            + getString(R.string.start)
                            + MCFHelper.getInstance(actContext).getMeetingTime(
                            msg.getMeetingDetails().getStartTime()) + " \n";
                    originalMsg = originalMsg
                            + getString(R.string.end_tag)
                            + MCFHelper.getInstance(actContext).getMeetingTime(
                            msg.getMeetingDetails().getEndTime()) + " \n\n";
                }
                // The copied text goes to the clipboard under the label MSG.
                MCClipboardController.getInstance().copyDataToClipBoard("MSG",
                        originalMsg);
                mode.finish(); // Action picked, so close the CAB
            } else if (acionItemId == R.id.msg_forward) { // Forward Message

                Message msg = selectedList.get(0);
                msgFwdFlag = true;
                selMsgId = msg.getId();
                // Tablets pick the new recipient in a popup on this screen. Phones open
                // MCAllContact; the contact_name_from_list broadcast handled by mContactReceiver
                // then calls addContact, which checks msgFwdFlag.
                if (MobileCare.sIsTablet) {
                    showContactSelectionPopup(ACTION_TYPE_FORWARD);
                } else {
                    extractRecipientAddressList();
                    Intent intent = new Intent(actContext,
                            MCAllContact.class);
                    intent.putExtra("contact_type", MCConstants.MESSAGE_CONTACT);
                    intent.putExtra("isFwdMsg", msgFwdFlag);
                    startActivity(intent);
                }

                mode.finish(); // Action picked, so close the CAB
            } else if (acionItemId == R.id.msg_recall) { // Recall Message
                Message msg = selectedList.get(0);
                MCUtil.hideKeyboard(getView());
                // The keyboard is hidden before the task starts; RecallMessageTask shows a
                // progress dialog and waits a second before calling the server.
                new RecallMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.getId());

                mode.finish(); // Action picked, so close the CAB
            } else if (acionItemId == R.id.msg_delete) { // Delete Message

                // Deleting is refused when the thread has one message or fewer, and when the whole
                // thread is selected; otherwise a confirmation dialog starts DeleteMessageTask.
                // With 5 messages, selecting 5 shows the cannot-delete-all dialog and selecting 3
                // asks for confirmation. The bar stays open here, and DeleteMessageTask closes it
                // when it finishes.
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
                // The current response status decides in resendUndeliveredMessage whether the
                // message is stored again under a new id.
                int resCode = msg.getResponseStatus();

                resendUndeliveredMessage(msgId, resCode);
                mode.finish(); // Action picked, so close the CAB

            } else if (acionItemId == R.id.msg_info) { // view delivery report

                Message msg = selectedList.get(0);
                String msgId = msg.getId();
                // Without the host callback the delivery report screen is started directly; with
                // it, the host decides how to show the report.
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
                // Select all and deselect all keep the bar open and swap which of the two items is
                // visible.
                mConversationListAdapter.selectAll();
                updateActionMenu();
                handleSelectAllMenuItem(true);
            } else if (acionItemId == R.id.msg_deselect_all) {
                mConversationListAdapter.clearSelection();
                updateActionMenu();
                handleSelectAllMenuItem(false);
            } else if (acionItemId == R.id.msg_reply) {
                // Reply is offered only while the policy group feature is licensed and not
                // expired. The preview shows the sender's name and text, the send bar is shown,
                // and addMessage later links the new message to this one.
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
            // Closing the bar clears the selection and the unseen header, so the row shift in
            // addMessageToSelection no longer applies to later taps.
            currentSelectedItem = -1;
            mConversationListAdapter.clearSelection();
            updateCountAndPosition(0);
            actionMode = null;
        }
    };
    /**
     * Optional callbacks into the host activity, cast in onAttach. Each stays null when the host
     * does not implement that interface.
     */
    private MessageListeners.OnMessageSendListener mMessageSentCallback;
    private PatientHomeFragment.OnAttachmentSelectedListener mPatientAttachmentSelectedCallback;
    private PatientListeners.OnReportViewingListener mPatReportViewingCallback;
    private PatientListeners.OnPatientSelectedListener mPatientSelectedCallback;
    private MessageListeners.OnMessageReply mMsgReplyCallback;
    /**
     * Attachment controller instance.
     **/
    private MCAttechmentController mAttachmentController;
    // to keep current Selected position
    private int currentSelectedItem = -1;
    /**
     * Loaded on a background thread in checkForDeletedUser, then filled and read on the UI thread.
     */
    private List<Address> legacyGroupParticipantList = new ArrayList<>();

    /**
     * Request code for the phone patient list screen. onActivityResult reads the patient and
     * report fields from its result.
     */
    private static final int REQUEST_CODE_PATIENT_LOOKUP = 1111;
    private TextView btnDone;

    @SuppressWarnings("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 1:
                    // Results are shown only if the box still has focus. The contacts found are
                    // also written to storage through refreshDBContacts, so their presence is
                    // stored locally.
                    if (serverUserList != null && !serverUserList.isEmpty()) {
                        if (userBox.isFocused()) {
                            MCUserTabAdapter adapter = new MCUserTabAdapter(actContext, serverUserList);
                            userBox.setAdapter(adapter);
                            userBox.bringToFront();
                            if (contactSelectionPoup != null && contactSelectionPoup.isShowing()) {
                                // The dropdown is shown only while the popup is open and the
                                // activity is not finishing.
                                if (!actContext.isFinishing()) {
                                    userBox.showDropDown();
                                }
                            }
                            refreshDBContacts(serverUserList);
                        }
                    }
                    break;
                case 2:
                    if (searchPatientList != null && !searchPatientList.isEmpty()) {
                        if (userBox.isFocused()) {
                            MCPatientListAdapter adapter = new MCPatientListAdapter(actContext, searchPatientList, true);
                            userBox.setAdapter(adapter);
                            userBox.bringToFront();
                            if (!actContext.isFinishing()) {
                                userBox.showDropDown();
                            }
                        }
                    }
                    // While text is typed, the full patient list is hidden so the dropdown takes
                    // its place; clearing the text shows the list again.
                    if (userBox.getText().length() > 0) {
                        patientListView.setVisibility(View.GONE);
                    } else {
                        patientListView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    // Case 3 fills the list with the user's own patients. Tapping one saves the
                    // compose state and closes the popup.
                    userBox.dismissDropDown();
                    if (patientList != null && !patientList.isEmpty()) {
                        MCPatientListAdapter adapter = new MCPatientListAdapter(actContext, patientList, false);
                        patientListView.setAdapter(adapter);
                        patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                MCUtil.performClickVibrate();

                                saveScreenState();
                                EChartPatient selectedPatient = patientList.get(position);
                                patientSelectionPoup.dismiss();
                                patientSelectionPoup = null;
                            }

                        });
                    }
                    break;
            }
        }
    };

    /**
     * Receives contacts picked on phones as a local broadcast and passes them to addContact. It is
     * registered in onCreate and unregistered in onDestroy, both only on phones.
     */
    private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Address> addressList = intent.getParcelableArrayListExtra("addressList");
            addContact(addressList);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register local broadcast receiver
        if (!MobileCare.sIsTablet) {
            // Uses actContext, which onAttach has already set, since a fragment is attached before
            // it is created.
            LocalBroadcastManager.getInstance(actContext).registerReceiver(mContactReceiver,
                    new IntentFilter("contact_name_from_list"));
        }
        // Only phones add items to the options menu; tablets use the buttons in the layout
        // instead.
        if (!MobileCare.sIsTablet) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores the image attachment name, thread id and tags saved by onSaveInstanceState. The
        // keys must match those used there.
        if (savedInstanceState != null) {

            mImageName = savedInstanceState.getString("imageAttachmentName");
            mThreadId = savedInstanceState.getString("threadId");
            mTagList = (ArrayList<String>) savedInstanceState.getSerializable("tagList");
        }
        LogAdapter
                .debug("ConversationFragment", "In ConversationFragment");
        return inflater.inflate(R.layout.conversation_screen, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast is tried on its own, so a host that implements only some of the listener
        // interfaces still gets those. A failed cast leaves its field null.
        actContext = activity;

        // create instance of calling activity to use callback methods.
        try {
            mMessageListRefresh = (MessageListeners.OnMessageListRefreshListener) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mTagTapCallback = (MessageListeners.OnMessageSelectedListener) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mMessageSentCallback = (MessageListeners.OnMessageSendListener) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mRecipientsCallback = (MessageListeners.OnMessageDetailsChosen) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mUserAddedCallback = (MessageListeners.OnUserAddedListener) actContext;
        } catch (ClassCastException e) {
        }

        try {
            conversationLoadedCallback = (MessageListeners.OnConversationLoaded) actContext;
        } catch (ClassCastException ce) {

        }

        try {
            mMsgReplyCallback = (MessageListeners.OnMessageReply) actContext;
        } catch (ClassCastException ce) {
        }

        try {
            mPatientSelectedCallback = (PatientListeners.OnPatientSelectedListener) actContext;

        } catch (ClassCastException ce) {

        }

        try {
            mPatientAttachmentSelectedCallback = (PatientHomeFragment.OnAttachmentSelectedListener) actContext;
        } catch (ClassCastException ce) {
        }

        try {
            mPatReportViewingCallback = (PatientListeners.OnReportViewingListener) actContext;
        } catch (ClassCastException ce) {
        }

        try {
            mContactSelectCallback = (ContactListFragment.OnContactSelectedListener) actContext;
        } catch (ClassCastException e) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // The controllers are singletons and are fetched only if not already set.
        if (mAudioController == null) {
            mAudioController = MCAudioController.getInstance();
        }

        // The views and the state from the arguments are set up only on the first start; later
        // starts skip to the listener setup below.
        if (conversationParentLayout == null) {

            initViews();

            try {

                // On tablets the container activity may hold a compose state saved by
                // saveScreenState with screen mode 2. It is copied back and the mode reset to 0.
                // With any other host the cast fails and is only logged.
                MCTMessageContainer activity = (MCTMessageContainer) getActivity();

                if (activity.getScreenMode() == 2) {
                    activity.setScreenMode(0);
                    mMessageBox.setText(activity.getMsgText());
                    mIsImportant = activity.isMsgImportant();
                    mThreadId = activity.getThreadId();
                    mRecipientMap = activity.getRecipientMap();
                    attachedTagName = activity.getTagName();
                    mPatientId = activity.getPatientId();
                    mPatientMRN = activity.getPatientMRN();
                    mPatientName = activity.getPatientName();
                    mReportId = activity.getReportId();
                    mReportName = activity.getreportName();
                    mLabResultId = activity.getLabResultId();
                    mOrderType = activity.getOrderType();
                    mOrderNumber = activity.getOrderNumber();

                    mVisiDeviceType = activity.getmVisiDeviceType();
                }
            } catch (ClassCastException e) {
                LogAdapter.debug("ConversationFragment",
                        "ConversationFragment->onStart->ClassCastException");
            }

            Bundle arguments = getArguments();

            // With arguments the pane is shown and filled. Without arguments and without a thread
            // id it stays invisible, and the rest of onStart is skipped.
            if (arguments != null) {

                conversationParentLayout.setVisibility(View.VISIBLE);
                extractDataFromBundle(arguments);
                // For a one-to-one thread the recipient id list is built here if it does not exist
                // yet.
                if (!MCUtil.IS_GROUP_THREAD) {
                    if (userIdList == null) {
                        userIdList = extractRecipientIdList();
                    }
                    String id = userIdList.get(0);

                }
            } else {

                if (mThreadId == null) {
                    conversationParentLayout.setVisibility(View.INVISIBLE);
                    return;
                }
            }
        }
        // A restart of the empty pane stops here too, as the first start did.
        if (getArguments() == null && mThreadId == null)
            return;

        // set response priority toggle button image according to state.
        if (mIsImportant) {
            // The importance icon reflects mIsImportant, which can come from the arguments, the
            // tablet saved state or a forwarded message.
            btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_red_18dp);
        } else {
            btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_gray_18dp);
        }

        // set listener on toggle button to change image according to state.
        btnImportance.setChecked(mIsImportant);
        // This listener keeps mIsImportant and the icon in step with the toggle.
        // validateAndSendMessage resets both after a send.
        btnImportance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mIsImportant = true;
                    btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_red_18dp);
                } else {
                    mIsImportant = false;
                    btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_gray_18dp);
                }
            }
        });
        // The preview player's listeners are attached again on each start.
        setAudioViewListeners();

        // A new conversation reuses a stored thread for the same recipients if there is one, so
        // earlier messages appear.
        if (mIsNewMessage) {
            mThreadId = checkForExistingThread();
        }

        // Check the any message is exists for the conversation
        if (mThreadId != null) {

            // Messages already stored locally are shown first; the server fetch below then adds to
            // them.
            fetchThreadConversations(mThreadId);

            // mark thread read
            acknowledgeUnreadConversations();

            // MCUtil.threadMap gets 0 once PopulateConversationTask has fetched a page and 1 once
            // a page with fewer than 20 messages, or none, came back. A thread not in the map
            // triggers the first page fetch and a forced contact refresh.
            if (!MCUtil.threadMap.containsKey(mThreadId)) {
                // thread not loaded yet, populate it.
                new PopulateConversationTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Update status of contacts.
                new RefreshContactsTask(true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // A value of 1 means no older pages remain, so the loading header is hidden.
                if (MCUtil.threadMap.get(mThreadId) == 1) {
                    // hide the progress bar
                    loadLayout.setVisibility(View.GONE);
                }
            }

            // show older messages according to the download policy.
            if (isPolicyGroupAndLicenced()) {
                // Any policy other than REPLY loads older messages by simulating a tap on the load
                // more text. REPLY fetches them in the background instead.
                if (!group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
                    mMoreConversations.performClick();
                } else {
                    new BackGroundFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        }

        // check if tag associated with the message.
        if (mTagList == null) {
            // Makes sure mTagList exists, since the remove-tag handler and sendMessage call
            // methods on it.
            mTagList = new ArrayList<String>();
        }

        // Removing the previous watcher first keeps one watcher per box across restarts.
        mMessageBox.removeTextChangedListener(mMessageBoxWatcher);
        mMessageBox.addTextChangedListener(mMessageBoxWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only new conversations track the pending flag. count is the number of characters
                // just inserted: typing one letter gives 1 and sets the flag, a backspace gives 0
                // and clears it.
                if (mIsNewMessage) {
                    if (count > 0) {
                        isPendingMessage = true;
                    } else {
                        isPendingMessage = false;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the text brings back the thread's latest tag while none is shown, unless
                // the user removed it.
                if (!isTagRemoved && tagLayout.getVisibility() == View.GONE) {
                    displayTagLayout();
                }
            }
        });

        if (MobileCare.sIsTablet) {

            // On tablets, calls are hidden for groups and broadcasts. For one recipient, video
            // needs a valid video licence, and an id without @ hides video and also hides audio
            // unless IPBX is licensed and not expired.
            if (mRecipientMap.size() > 1 || isBroadcastConversationView()) {
                // group conversation
                audioCall.setVisibility(View.GONE);
                videoCall.setVisibility(View.GONE);
            } else {

                if (!MCLicenseManager.isVideoEnabled() || MCLicenseManager.isVideoExpired()) {
                    videoCall.setVisibility(View.GONE);
                }

                if (userIdList == null) {
                    userIdList = extractRecipientIdList();
                }

                if (userIdList != null) {
                    String id = userIdList.get(0);
                    if (!id.contains("@")) {
                        videoCall.setVisibility(View.GONE);
                        if (!MCLicenseManager.isIPBXEnabled() || MCLicenseManager.isIPBXExpired()) {
                            audioCall.setVisibility(View.GONE);
                        }
                    }
                }
                // Shows the offline banner without a dialog, then the last seen line.
                showOfflineUserStatusMessage(getRecipientDetails(userIdList), false);
                setUserStatusTablet();
            }
        } else {
            // On phones the toolbar title lists the recipients, and the subtitle and avatar follow
            // the single recipient's status.
            title.setText(getRecepientName());
            setUserStatus();
            setTitleIcon();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // As in onStart, an empty pane (no arguments, no thread id) has nothing to resume.
        if (getArguments() == null && mThreadId == null)
            return;
        // The policy and broadcast rules are applied on every resume so the input bar and hint
        // match the current group and broadcast flags.
        handleGroupPolicy();
        handleBroadcastThread();
        isVisible = true;
        // Tells the host which thread is now open.
        if (conversationLoadedCallback != null && mThreadId != null) {
            conversationLoadedCallback.onConversationLoaded(mThreadId);
        }

        // hide notification if any for messages
        MCController.getInstance().cancelMessageNotification(
                MobileCare.app);

        // Date formats are refreshed from the context before the list is redrawn below.
        mcfHelper.refreshDateFormats(actContext);
        // hide the message arrived notification bar.
        MCController.getInstance().stopMessageReminder(actContext);

        // The listener is created once and registered on each resume. onPause removes it, so
        // incoming updates reach this fragment only while it is resumed.
        if (mMessageViewListener == null) {
            mMessageViewListener = new MessageViewListener();
        }
        MCController.getInstance().setMessageViewListener(mMessageViewListener);

        // MCController is told which thread is open; onPause sets it back to null.
        MCController.getInstance().setOpenedConversationThread(mThreadId);

        // get instance of attachment controller.
        if (mAttachmentController == null) {
            mAttachmentController = MCAttechmentController.getInstance();
        }
        if (mAudioController == null) {
            mAudioController = MCAudioController.getInstance();
        }

        // initialize notification sound.
        if (mNotificationSound == null) {
            // A failure to build the ToneGenerator is printed and leaves mNotificationSound null.
            try {
                mNotificationSound = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A pending image, from saved state or the camera, is shown again: its thumbnail if one
        // opens, else a placeholder, labelled with the file name.
        if (mImageName != null && MCUtil.validateFileName(mImageName)) {

            try {

                if (mAttachmentController.openAttachmentThumb(
                        MCConstants.UPLOAD_FILE_PATH, mImageName) == null) {

                    mImagePreview.setImageResource(R.drawable.ic_img_attachment);
                } else {
                    mImagePreview
                            .setImageBitmap(mAttachmentController
                                    .openAttachmentThumb(
                                            MCConstants.UPLOAD_FILE_PATH,
                                            mImageName));
                }

                // Splitting the absolute path on / and taking the last part gives the file name;
                // /data/upload/1700000000000 gives 1700000000000.
                String[] path = new File(mAttachmentController
                        .sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH,
                                mImageName)).getAbsolutePath().split("/");
                String imageName = path[path.length - 1];
                mImagePreviewName.setText(imageName);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // setImagePreview also clears mPatientId and mAudioPage, so the image is the only
            // attachment.
            setImagePreview();
            fetchThreadConversations(mThreadId);

        } else {

            if (mThreadId != null) {
                fetchThreadConversations(mThreadId);
            }
        }

        // A forwarded message id from the arguments is copied into the compose area once.
        if (fwdMsgId != null) {
            setFowardedMessageView();
        }

        // Phones start with the keyboard hidden.
        if (!MobileCare.sIsTablet) {
            MCUtil.hideKeyboard(actContext, mMessageBox);
        }


        // Status refreshes reach this fragment through this listener while it is resumed; onPause
        // removes it.
        if (mAutoRefreshListener == null) {
            mAutoRefreshListener = new MessageRecipientsRefreshListener();
        }
        MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);

        /**
         * check if there are any drafts available
         */
        Map<String, String> messageDrafts = MCController.getInstance()
                .getMessageDraftsFromPreference(actContext);

        // A saved draft for this thread is put into the box and removed from the stored map, so it
        // is restored once; onPause saves it again if the text is still there.
        if (mThreadId != null && messageDrafts.containsKey(mThreadId)) {

            String draft = messageDrafts.get(mThreadId);

            if (draft != null) {
                // then set the draft
                mMessageBox.setText("");
                mMessageBox.setText(draft);
                messageDrafts.remove(mThreadId);
                // re save the preferences
                MCController.getInstance().saveMessageDraftsToPreference(actContext, messageDrafts);
            }
        }
    }

	/**
	 * Reads the conversation setup from the arguments. Values that may already be set from the
	 * tablet saved state (recipient map, thread id, importance, patient fields and tag) are kept;
	 * the others are read fresh. It ends by setting MCUtil.IS_GROUP_THREAD from the recipient
	 * count, so mRecipientMap has to be non-null by then, either from recipient_map or from
	 * recipient_id.
	 */
	public void extractDataFromBundle(Bundle args) {

		if (mRecipientMap == null) {

			ParcelableMap parcelable = args.getParcelable("recipient_map");

			if (parcelable != null)
				mRecipientMap = parcelable.getMap();
		}

		// Drives the unseen header row; the value is 0 when the key is absent.
		unseenCount= args.getInt("KEY_UNSEEN_COUNT");

		mRecipientId = args.getString("recipient_id");

		mRecipientTitle = args.getString("contact_title");
		mRecipientFirstName = args.getString("contact_fname");
		mRecipientLastName = args.getString("contact_lname");

		// Means called for new conversation
		mIsNewMessage = args.getBoolean("new_message", false);

		// A Group here marks the conversation as a policy group; it controls recipients,
		// permissions and the header.
		if (args.containsKey("group_policy_message")){
			this.group = args.getParcelable("group_policy_message");
		} 

		mIsBroadcastMessage = args.getBoolean("broadcast_message", false);

		// Keep thread ID if already set
		if (mThreadId == null)
			mThreadId = args.getString("thread_id");

		// The draft flag is read but its value is not stored.
		args.getBoolean("draft_flag", false);
		// Keep importance if already set
		if( ! mIsImportant)
			mIsImportant =  args.getBoolean("importance", false);
		// Get flag whether this conversation opened from ongoing call
		mIsMsgWhileOngoingCall = args.getBoolean("message_while_ongoing_call", false);

		// -1 until validateAndSendMessage computes a status for a single recipient.
		mRecipientAwayStatus = -1;

		// If patient ID is not set yet, get patient info
		if (mPatientId == null) {

			// All patient fields are taken together, so a patient id from the arguments brings its
			// report details with it.
			mPatientId = args.getString("patient_id");
			mPatientMRN = args.getString("patient_mrn");
			mPatientName = args.getString("patient_name");
			mReportId = args.getString("report_id");
			mReportName = args.getString("report_name");
			mLabResultId = args.getString("lab_result_id");
			mOrderType = args.getString("imaging_report_type");
			mOrderNumber = args.getString("imaging_report_no");
			mVisiDeviceType = args.getString("device_flag");
		}

		// If tag name is not set yet, get it
		if (attachedTagName == null) {

			// The tag is shown below through displayTagLayout, which consumes attachedTagName.
			attachedTagName = args.getString("tag_name");
		}

		// Set tag layout
		if (attachedTagName != null && ! isTagRemoved)
			displayTagLayout();

		// A recipient_id replaces any existing map with a single-entry map, even one restored from
		// the tablet state.
		if (mRecipientId!=null){

			mRecipientMap=new HashMap<String, Contact>();
			mRecipientMap.put(mRecipientId, new Contact(mRecipientId,  mRecipientTitle,mRecipientFirstName,mRecipientLastName));
		}

		//set flag of Group thread according to no. of recipients.
		MCUtil.IS_GROUP_THREAD = mRecipientMap.size()!=1;

		// A patient id from the arguments shows the patient record preview right away.
		if (mPatientId != null) {

			setPatientRecordPreview();
		}

		//get forwarded message ID
		fwdMsgId = args.getString("pager_id");		

		// recipientsView exists only on tablets, so phones skip this.
		if (recipientsView != null)
			recipientsView.setText(getRecepientName());
	}

	/**
	 * Wires the preview player. The play toggle starts or stops playback, the chronometer moves
	 * the progress bar, and the Bluetooth and speaker toggles switch the audio route, each turning
	 * the other off.
	 */
	private void setAudioViewListeners() {

		// mNotificationSound is created in onResume; the beep marks each play and stop.
		mPreviewPlayPauseBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);

				// The Bluetooth toggle follows the pairing state before each play or stop;
				// changing it runs its own listener below.
				if (mAudioController.IsBluetoothPaired()) {

					mPreviewBlutoothBtn.setChecked(true);

				} else {

					mPreviewBlutoothBtn.setChecked(false);

				}

				// Checked starts playback of mAudioPage with the preview views, and unchecked
				// stops it.
				if (isChecked) {
					//start playing audio file
					startPlaying(mPreviewAudioProgress, mPreviewMsgPlayTimer, mPreviewPlayPauseBtn, mPreviewBlutoothBtn, mPreviewSpeakerBtn, mPreviewMsgAudioSize);

				} else {
					//stop playing audio file
					try {

						mAudioController.stopPlayingAudio(mPreviewAudioProgress, mPreviewMsgPlayTimer, 
								mPreviewPlayPauseBtn, mPreviewBlutoothBtn, mPreviewSpeakerBtn);

					} catch (IOException e) {

						LogAdapter.trace("stopPlayingAudio",e);
					}
				}
			}
		});

		mPreviewMsgPlayTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer chronometer) {

				// set progressBar ticks according to audio file duration
				mPreviewAudioProgress.setProgress(mCurrentDuration - 1);

				mCurrentDuration++;
			}
		});

		//BLUETOOTH PAIRING CONNECTION SETTINGS

		mPreviewBlutoothBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				MCAudioController mAudioController = MCAudioController.getInstance();

				if (isChecked) {

					// Turning Bluetooth on without a paired device unchecks the toggle again,
					// which runs this listener once more in the off branch.
					if (mAudioController.IsBluetoothPaired()) {
						//start BT 
						mPreviewSpeakerBtn.setChecked(false);

						mAudioController.startBtSpeaker(actContext);

						mPreviewBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);

					} else {

						mPreviewBlutoothBtn.setChecked(false);
					}

				} else {
					//stop BT 
					mAudioController.stopBtSpeaker(actContext);

					mPreviewBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
				}
			}
		});

		// The starting icon reflects the pairing state at the time the listeners are set.
		if (mAudioController.IsBluetoothPaired()) {

			mPreviewBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);

		} else {

			mPreviewBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
		}

		//LOUD-SPEAKER SETTINGS

		mPreviewSpeakerBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				MCAudioController mAudioController = MCAudioController.getInstance();

				if (isChecked) {
					//set speaker button
					mPreviewBlutoothBtn.setChecked(false);

					// Speaker on first unchecks Bluetooth, which stops the Bluetooth route through
					// that toggle's listener.
					mAudioController.startSpeakerPhone(actContext);

					mPreviewSpeakerBtn.setBackgroundResource(R.drawable.ic_volume_up_black_24dp);

				} else {
					//set speaker button
					mAudioController.stopSpeakerPhone(actContext);

					mPreviewSpeakerBtn.setBackgroundResource(R.drawable.ic_volume_off_black_24dp);		

				}	
			}
		});
	}

	/**
	 * A tap changes the selection only while the action bar is open; otherwise this method ignores
	 * it.
	 */
	@Override
	public void onSingleClick(int position, View v) {

		if(actionMode == null)
			return;

		// The tapped row is recorded first because addMessageToSelection compares it with the
		// header position.
		currentSelectedItem = position;

		addMessageToSelection(position, v);

		updateActionMenu();
	}

	/**
	 * Updates the action bar after the selection changes. If every message is selected,
	 * deselect-all shows; none selected closes the bar; one selected shows the actions for that
	 * message; two or more show the count with only delete and the select items.
	 */
	private void updateActionMenu() {

		int totalCount = mConversationListAdapter.getSelectedMessages().size();

		if (totalCount == mConversationList.size())
			handleSelectAllMenuItem(true);
		else 
			handleSelectAllMenuItem(false);

		if (totalCount == 0) {
			if (actionMode != null)
				actionMode.finish();
		}
		else if(totalCount ==1)
			showRespectiveActionMenu();
		else {
			// With several messages selected, the title is the count, for example 3.
			actionMode.setTitle(totalCount+"");

			copyMenuItem.setVisible(false);
			forwardMenuItem.setVisible(false);
			recallMenuItem.setVisible(false);
			retryMenuItem.setVisible(false);
			messageInfoMenuItem.setVisible(false);
			msgReplyMenuItem.setVisible(false);
		}	
	}

	/**
	 * Starts the action bar with the pressed message selected. It is ignored while a bar is
	 * already open and when the press is on the unseen header row.
	 */
	@Override
	public void onLongClick(int position, View v) {

		if(actionMode!=null)
			return;

		// The header row has no message, so pressing it does nothing.
		if(isUnseenHeaderShown() && unseenHeaderPosition==position)
			return;

		currentSelectedItem = position;
		addMessageToSelection(position, v);
		// The action bar is started from the toolbar, and the callback shows the items for this
		// one message.
		toolbar.startActionMode(actionModeCallback);

	}

	// While the adapter shows the unseen header row, which has no entry in mConversationList, rows
	// below it sit one index higher than their message. The adapter drops the row on every refresh,
	// so unseenCount alone does not tell that it is there. The shift is tested against
	// currentSelectedItem, which both click handlers set to the same position just before calling
	// this.
	public void addMessageToSelection(int position, View v){

		// Skip the unseen header row when it lies before the selected item
		if(isUnseenHeaderShown() && currentSelectedItem>unseenHeaderPosition)
			position=position-1;

		// For example, with 10 messages and unseenCount 3 the header sits at row 7: tapping row 9
		// selects message 8, while tapping row 5 selects message 5.
		Message message = mConversationList.get(position);
		// A null entry leaves the selection unchanged.
		if(message == null)
			return;

		mConversationListAdapter.addRemoveMessageToSelection(message, v);
	}

	/**
	 * The adapter has one more row than the list only while it shows the header. With 10 messages,
	 * 11 rows and unseenCount 3 this returns true; with unseenCount 0 it returns false whatever
	 * the row count.
	 */
	private boolean isUnseenHeaderShown() {
		return unseenCount != 0 && mConversationListAdapter.getCount() > mConversationList.size();
	}

	/**
	 * Broadcast threads are recognized by _broadcast_ in the thread id; a null id does not count
	 * as broadcast.
	 */
	private boolean isBroadcastConversationView() {

		if (mThreadId == null || ! mThreadId.contains("_broadcast_"))
			return false;

		return true;
	}

	/**
	 * Redraws the list. It sorts by time, applies the newest message's group data for policy
	 * threads, drops ignored messages, creates the adapter once, rebinds it, and restores the
	 * scroll position or jumps to the unseen header. It calls mThreadId.contains, so mThreadId
	 * must be set before it runs.
	 */
	private void showConversationsList() {
		sortByTime();

		//show policy group message
		if(mThreadId.contains("_policy_group")){

			if(mConversationList!=null && mConversationList.size()>0){

				// After sorting, the last entry is the newest, and its group details replace the
				// field, so the newest message defines the group's users and policy.
				group = mConversationList.get(mConversationList.size()-1).getGroupMessageDetails(); 

				//refreshing group user list
				if( mConversationList.get(mConversationList.size()-1).getResponseStatus() == 5
						&& isPolicyGroupAndLicenced()){
					// When the newest message has response status 5 and the group is licensed, the
					// member list is fetched from the server again.
					updateGroupUserList();
				}

				handleGroupPolicy();

				// Ignored messages are collected first and removed afterwards, because removing
				// inside the for-each loop would throw ConcurrentModificationException.
				List<Message> ignoredMsgList = new ArrayList<Message>();

				for(Message ignoredMsgs : mConversationList){

					if(ignoredMsgs.isIgnoredMessage())
						ignoredMsgList.add(ignoredMsgs);
				}

				mConversationList.removeAll(ignoredMsgList);				
			}			
		}

		// Once the thread has messages it is no longer treated as new, which lets onPause save
		// drafts for it.
		if(mConversationList.size() > 0 ) {

			if (mIsNewMessage) mIsNewMessage = false;
		}

		// Create the list adapter if not available
		if (mConversationListAdapter == null) {

			// The adapter is built on the first redraw only; later calls reuse it. The unseen
			// count passed here is the one at creation time.
			mConversationListAdapter = new MCConversationAdapter(actContext, mConversationList, extractRecipientIdList(), 
					false, mTagTapCallback, mRecipientsCallback, mMsgReplyCallback, mPatientAttachmentSelectedCallback, 
					mPatReportViewingCallback, false, isBroadcastConversationView(), mContactSelectCallback, unseenCount, this);

		}

		//Set group to adapter.
		mConversationListAdapter.setGroup(group);
		// The group is set on every redraw because showConversationsList may have just replaced
		// it.
		mConversationListAdapter.notifyDataSetChanged();

		//click on reply body.
		mConversationListAdapter.setOnRepliedMessageClickListener(new MCConversationAdapter.OnRepliedMessageClickListener() {
			@Override
			public void onRepliedMessageClick(final Message message, int position) {

				try {
					// Tapping a quoted reply scrolls to the original. If its text or sender is not
					// loaded yet, the original is fetched first, and the thread is reloaded before
					// scrolling.
					if (message.getRepliedMessage() != null && message.getRepliedMessage().getMessage() != null
							&& message.getRepliedMessage().getFirstName() != null)
						moveToReplyPosition(message);
					else {

						//get replied message and move to reply message position
						new GetRepliedMessageHelper(actContext, new String[]{message.getReplyPolicyPagerId()}, new GetRepliedMessageHelper.OnRepliedMessageRecieveListener() {
							@Override
							public void onSuccess(List<Message> messages) {

								// After the original arrives, the thread is reloaded so the
								// original's position can be found in the list.
								fetchThreadConversations(mThreadId);
								moveToReplyPosition(message);
							}

							@Override
							public void onError(String error) {

								Toast.makeText(actContext, error, Toast.LENGTH_SHORT).show();
							}
						}).execute();

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// onItemLongClick returns true, consuming list long presses; selection uses the adapter's
		// callbacks.
		mConversationListView.setOnItemLongClickListener(this);
		// The adapter is set again on each redraw, which resets the scroll, so the position is
		// chosen again just after.
		mConversationListView.setAdapter(mConversationListAdapter);

		// With no saved row the list scrolls to the end; otherwise it goes back to the saved row
		// once.
		if (curSelIndex == -1)
			mConversationListView.setSelection(mConversationListAdapter.getCount());
		else {

			mConversationListView.setSelection(curSelIndex);
			curSelIndex = -1;
		}		

		// A non-zero unseen count overrides both and scrolls to the header. With 30 messages and 4
		// unseen, the header index is 26.
		if(unseenCount!=0){
			updateCountAndPosition(unseenCount);
			mConversationListView.setSelection(unseenHeaderPosition);

		}	

		// The badge count is updated after each redraw, since read states may have changed.
		MCController.getInstance().updateNotificationBadge(); 
	}

	/**
	 * Sets the unseen count and derives the header index from the current list size. Passing 0
	 * puts the index at the list size, and isUnseenHeaderShown is false for a count of 0 anyway.
	 */
	private void updateCountAndPosition(int unseenCount) {
		this.unseenCount=unseenCount;
		unseenHeaderPosition= mConversationList.size()-unseenCount;

	}

	/**
	 * Copies a stored message into the compose area for forwarding: the text, the first tag,
	 * CRITICAL priority, the meeting details, and one attachment, checked in the order image,
	 * audio, patient report. The message is looked up in local storage first and then in the
	 * stored server copy.
	 */
	private void setFowardedMessageView() {

		if(alreadyShown)
			return;

		alreadyShown = true;

		// Get Mobile Care storage
		Message msg = null;
		// A storage error here is logged, and the server copy below is tried next.
		try{
			msg = MobileCare.getMCStorage().getMessageDetails(fwdMsgId);
		}catch (UnavailableStorageException e) {

			LogAdapter.trace("setFowardedMessageView", e);
		}

		// A message without an id counts as not found, just like null.
		if (msg == null || msg.getId() == null){
			try{
				msg = MobileCare.getMCStorage().getServerMessageDetails(fwdMsgId);
			} catch (UnavailableStorageException e) {

				LogAdapter.trace("setFowardedMessageView", e);

			}

		}

		// If no details found, return, with toast
		if (msg == null || msg.getId() == null) {

			Toast.makeText(actContext, R.string.msg_not_found, Toast.LENGTH_LONG).show();
			return;
		}

		// Meeting details are kept so sendMessage attaches them to the forwarded copy.
		meetingDetails = msg.getMeetingDetails();
		// Get only first tag name available
		ArrayList<String> tagList = msg.getTagList();

		// Only the first tag is kept, matching the one-tag rule that validateAndSendMessage
		// enforces on send.
		if (tagList.size() > 0) {

			attachedTagName = tagList.get(0);
			displayTagLayout();
		}

		// Get urgency, set msg importance and button icon accordingly
		if (msg.getPriority().equalsIgnoreCase("CRITICAL")) {

			// Only CRITICAL turns importance on; other priorities leave the current setting as it
			// is.
			mIsImportant = true;

			btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_red_18dp);
			btnImportance.setChecked(true);
		}

		// Get message text
		mMessageBox.setText(msg.getMessage());

		// If image attachment present, show its preview
		if (msg.getImageAttId() != null && ! msg.getImageAttId().equals("")) {

			// The attachment id may be a path; its last segment is the file name.
			String[] split = msg.getImageAttId().split("/");
			mImageName = split[split.length -1];

			// Set image bitmap, get from downloads storage dir
			String filePath = MCConstants.DOWNLOAD_FILE_PATH;
			String fileName = null;

			File file = null;

			try {
				fileName = mAttachmentController.sanitizeImagePath(filePath, mImageName);

				file = new File(fileName);
			} catch (IOException e) {

				e.printStackTrace();
			}

			// If image file downloaded, copy to uploads storage dir
			if (file != null && file.exists()) {

				// A downloaded image is copied into the upload directory, and filePath keeps
				// pointing at the download directory for the thumbnail.
				try {
					fileName = mAttachmentController.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, mImageName);

					MCUtil.copyFile(file, new File(fileName));

				} catch (IOException e) {

					e.printStackTrace();
				}

			} else { // Else if image file not downloaded, set file path to uploads dir
				// Without a downloaded file, the upload directory is checked for the thumbnail
				// instead.
				filePath = MCConstants.UPLOAD_FILE_PATH;

				try {
					fileName = mAttachmentController.sanitizeImagePath(filePath, mImageName);

					file = new File(fileName);

				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			// The thumbnail comes from whichever directory filePath now names. A missing file, or
			// a thumbnail that fails to open, shows the placeholder icon.
			if (file != null && file.exists()) {

				try {
					if (mAttachmentController.openAttachmentThumb(filePath, mImageName) == null)
						mImagePreview.setImageResource(R.drawable.ic_img_attachment);
					else
						mImagePreview.setImageBitmap(mAttachmentController.openAttachmentThumb(filePath, mImageName));

				} catch (IOException e) {

					e.printStackTrace();
				}

			} else
				mImagePreview.setImageResource(R.drawable.ic_img_attachment);

			mImagePreviewName.setText(mImageName);

			// The image preview is shown whether or not the file exists locally; sendMessage later
			// falls back to the bare name.
			setImagePreview();

		} else if(msg.getVoiceMessageId() != null && ! msg.getVoiceMessageId().equals("")) {

			// Like the image, the audio id may be a path whose last segment is the file name.
			String[] split = msg.getVoiceMessageId().split("/");
			mAudioPage = split[split.length -1];

			setAudioPreview();

		} else if(msg.getPatientReportAttachment() != null) {

			// All report fields come from the attachment so the preview and a later send carry the
			// same report.
			EChartReportAttachment patientReportAttachment = msg.getPatientReportAttachment();

			mPatientId = patientReportAttachment.getPatientId();

			mPatientMRN = patientReportAttachment.getPatientMRN();
			mPatientName = patientReportAttachment.getPatientName();
			mReportId = patientReportAttachment.getReportId();
			mReportName = patientReportAttachment.getReportName();
			mLabResultId = patientReportAttachment.getLabResultId();
			mOrderType = patientReportAttachment.getReportOrderType();
			mOrderNumber = patientReportAttachment.getReportOrderNumber();
			mVisiDeviceType = patientReportAttachment.getmVisiDevice();

			setPatientRecordPreview();
		}
	}

	/**
	 * Reloads the thread from storage and redraws synchronously. It touches views, so it has to
	 * run on the UI thread.
	 */
	private void fetchThreadConversations(String threadId) {

		try {

			// The list is cleared and refilled in place, so the adapter keeps the same list
			// object.
			mConversationList.clear();
			mConversationList.addAll(MobileCare.getMCStorage().getThreadConversations(threadId));
			// On the first load the loading header is shown if anything was found locally and
			// hidden for an empty thread.
			if (firstRun) {
				if (mConversationList.size() > 0) {
					loadLayout.setVisibility(View.VISIBLE);
				}else {
					loadLayout.setVisibility(View.GONE);
				}
				firstRun = false;
			}
			LogAdapter.debug("ConversationFragment", "Fetch Conversation");
			showConversationsList();

		} catch (UnavailableStorageException e) {

			LogAdapter.trace("fetchThreadConversations", e);
		}
	}

    // Shows a warning when the recipient's status is 0 or 4, telling the user the message may not be delivered.
    private void showOfflineUserStatusMessage(Address usrAddr, boolean showAlert) {
        //No warning is shown for a licenced policy group
        if(isPolicyGroupAndLicenced()) {
            return;
        }
        // Only ids with @ are checked, and only while the fragment is visible. The banner wording
        // depends on whether SMS notification is licensed and not expired, and a status other than
        // 0 or 4 hides it.
        if (usrAddr != null && usrAddr.getUserId().contains("@")) {
            if (!isVisible()) {
                return;
            }
            if (MCLicenseManager.isSMSNotificationEnabled() && !MCLicenseManager.isSMSNotificationExpired()) {
                if (usrAddr.getMCStatus() == 0 || usrAddr.getMCStatus() == 4) {
                    // The app name is put into the text for the current app mode.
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
        // With showAlert false only the banner changes; the send paths pass true so the user also
        // sees a dialog.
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
     * Sends read receipts for this user's unread messages in the thread. An empty list skips the
     * storage query, and no ids means no task is started.
     */
    private void acknowledgeUnreadConversations() {
        if (mConversationList.isEmpty()) {
            return;
        }
        try {

            ArrayList<String> unreadMessageIds = MobileCare.getMCStorage().getUnreadMessageIds(mThreadId,
                    MobileCare.getAppUser().getUserId());
            if (unreadMessageIds.size() > 0) {
                new AcknowledgeRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, unreadMessageIds);
            }
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("acknowledgeUnreadConversations", e);
        }
    }

    /**
     * Keys of mRecipientMap in iteration order. For a HashMap that order is not fixed, so index 0
     * means something only when the map has one entry.
     */
    private ArrayList<String> extractRecipientIdList() {
        ArrayList<String> ids = new ArrayList<String>(mRecipientMap.size());
        for (Map.Entry<String, Contact> currEntry : mRecipientMap.entrySet()) {
            ids.add(currEntry.getKey());
        }
        return ids;
    }

    /**
     * Recipient contacts in the same iteration order as the ids; addMessage and
     * addParticipantsBasedOnGroupPolicy use this list as the message's recipients.
     */
    private ArrayList<Contact> extractRecipientList() {
        ArrayList<Contact> contacts = new ArrayList<Contact>(mRecipientMap.size());
        for (Map.Entry<String, Contact> currEntry : mRecipientMap.entrySet()) {
            contacts.add(currEntry.getValue());
        }
        return contacts;
    }

    /**
     * Appends an Address for each recipient to addedContactList and returns that shared list, so
     * repeated calls append the same recipients again.
     */
    private ArrayList<Address> extractRecipientAddressList() {
        for (Map.Entry<String, Contact> currEntry : mRecipientMap.entrySet()) {
            addedContactList.add(new Address(currEntry.getValue().getUserId(), currEntry.getValue().getTitle(), currEntry.getValue().getFirstName(), currEntry.getValue().getLastName()));
        }
        return addedContactList;
    }

    /**
     * Finds or builds the thread id for a new conversation. Storage is asked for a broadcast or
     * normal thread with these recipients, and a policy group overrides that with its own thread
     * id or one stored for it. If nothing is found, an id is generated. A found broadcast thread
     * that does not start with this user's id is replaced by a newly generated broadcast id.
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
                    // The key userId_groupId_policy_group names the policy group thread in
                    // storage, for example alice_42_policy_group.
                    threadId = MobileCare.getMCStorage().fetchThreadIdForPolicyGroup(group, ids, MobileCare.getAppUser().getUserId() + "_" + group.getGroupId() + "_policy_group");
                }
            }
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("checkForExistingThread", e);
        }
        if (threadId == null) {
            // One non-broadcast recipient gets a one-to-one id built from both user ids; anything
            // else gets a generated id.
            if (!mIsBroadcastMessage && ids.size() == 1) {
                // this is a one to one message thread
                threadId = MCUtil.generateOneToOneMessageThreadId(MobileCare.getAppUser().getUserId(), ids.get(0));
            } else {
                threadId = MCUtil.generateMessageThreadId(MobileCare.getAppUser().getUserId(), mIsBroadcastMessage);
            }
            if(group != null) {
                if(group.getGroupThreadId() != null) {
                    threadId = group.getGroupThreadId();
                } else {
                    threadId = MCUtil.generateMessageThreadId(MobileCare.getAppUser().getUserId() + "_" + group.getGroupId() + "_policy_group", false);
                }
            }
        } else {
            // handleBroadcastThread shows the send bar only for broadcast threads that start with
            // this user's id, so a broadcast thread found under another id is replaced with one of
            // this user's own.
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
     * Stops playback, unregisters the listeners, clears the open-thread marker and stores the
     * draft. A non-empty box is saved under the thread id only for existing conversations; an
     * empty box deletes any saved draft.
     */
    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        MediaPlayer mediaPlayer = MCAudioController.getMediaPlayer();
        try {
            // Any failure while stopping the shared MediaPlayer is printed and ignored, so the
            // rest of onPause still runs.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MCController.getInstance().removeMessageViewListener(mMessageViewListener);
        MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
        MCController.getInstance().setOpenedConversationThread(null);
        Map<String, String> messageDraft = MCController.getInstance().getMessageDraftsFromPreference(actContext);

        // The draft map is read, changed and written back as a whole, so drafts for other threads
        // are kept.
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

    /**
     * One dispatcher for the fragment's buttons, keyed by view id.
     */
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
            // While a recording is running, send first asks whether to send it.
            if (isChronometerRunning)
                recAudioConfirmationDialog();
            else
                validateAndSendMessage();
        } else if (id == R.id.btn_cancel) {
            // Cancelling a preview deletes every file in the upload directory under the app's
            // external files directory, then clears the attachment and stops any preview playback.
            MCUtil.deleteLocalFilesFromDirectory(new File(MobileCare.app.getExternalFilesDir(null).getAbsolutePath(),
                    MCConstants.UPLOAD_FILE_PATH));
            hidePreviewLayout();
            isChronometerRunning = false;
            if (mPreviewPlayPauseBtn.isChecked())
                mPreviewPlayPauseBtn.setChecked(false);
        } else if (id == R.id.preview_image) {
            // The image viewer opens only when an image name is set.
            if (mImageName != null && !mImageName.equals("")) {
                MCImageViewer.actionMCImagePreview(actContext, mImageName, 2);
            }
        } else if (id == R.id.btn_remove_tag) {
            // The removed tag stays away until the next send resets isTagRemoved.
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
            // The close button belongs to whichever popup is open; the patient popup is checked
            // first.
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
            // Done closes the popup and forgets the search results before changing the recipients.
            serverUserList = null;
            if (contactSelectionPoup != null) {
                contactSelectionPoup.dismiss();
            }
            contactSelectionPoup = null;
            // Forwarding replaces all recipients with the chosen contact.
            if (msgFwdFlag)
                mRecipientMap.clear();
            // A contact without @ chosen from the phone book source is keyed by its phone number;
            // all others are keyed by user id.
            if (!selectedContact.getUserId().contains("@") && radioButtonSelected == R.id.radio_phonebook) {
                mRecipientMap.put(selectedContact.getPhoneNumber(), new Contact(selectedContact.getPhoneNumber(), selectedContact.getTitle(), selectedContact.getFirstName(), selectedContact.getLastName()));
            } else {
                mRecipientMap.put(selectedContact.getUserId(), new Contact(selectedContact.getUserId(), selectedContact.getTitle(), selectedContact.getFirstName(), selectedContact.getLastName()));
            }

            selectedContact = null;
            ParcelableMap parcelableMap = new ParcelableMap<Contact>(mRecipientMap);
            // The group flag is recomputed from the new size; with 3 recipients it becomes true.
            if (mRecipientMap.size() == 1) {
                MCUtil.IS_GROUP_THREAD = false;
            } else
                MCUtil.IS_GROUP_THREAD = true;
            // The host gets the whole recipient map, either to forward selMsgId or to add the user
            // to the group.
            if (msgFwdFlag) {
                mUserAddedCallback.onForwardMessage(parcelableMap, selMsgId);
            } else {
                mUserAddedCallback.onUserAddedToGroup(parcelableMap);
            }
        } else if (id == R.id.patient_record_att_preview_layout) {
            // Tapping the patient record preview opens the report it refers to.
            EChartReportAttachment reportAttachment = new EChartReportAttachment(mPatientId, mPatientMRN, mPatientName,
                    mReportId, mReportName, mLabResultId, mOrderType,
                    mOrderNumber, mVisiDeviceType);
            handleEchartScreen(reportAttachment);
        } else if (id == R.id.layout_back) {
            actContext.onBackPressed();
        } else if (id == R.id.audio_call) {
            // Calls ask first when a typed or attached message is pending.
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
            // Removing the reply hides its preview and applies the policy rules again to decide
            // which input is shown.
            replyPreviewLayout.setVisibility(View.GONE);
            handleReplyPreview();
            handleGroupPolicy();
        }
    }

    /**
     * Yes places the call that was asked for, audio or video, and No only closes the dialog. The
     * title is the app name for the current app mode, or none.
     */
    private void showPendingMessageAlertBeforeCall(boolean isAudioCall) {
        String title = MobileCare.getAppMode() == MobileCare.APP_MODE_MC ? getString(R.string.mc_app_name) :
                MobileCare.isMCUnifyMixed() ? getString(R.string.unify_app_name) : null;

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
     * Opens the screen for an attached patient report. The report id is parsed as an integer.
     * Tablets pass it to the host callback; phones start the screen matching the switch case, and
     * an id without a case does nothing.
     */
    private void handleEchartScreen(EChartReportAttachment attachment) {
        // Without patient link access, only a toast is shown.
        if (!MobileCare.getAppUser().isPatientLinkEnabled()) {
            Toast.makeText(actContext, actContext.getString(R.string.patient_disabled_msg),Toast.LENGTH_LONG).show();
            return;
        }
        String mrn = attachment.getPatientMRN();
        if (MobileCare.sIsTablet) {
            if (mPatReportViewingCallback != null)
                mPatReportViewingCallback.onReportViewing();

            mPatientAttachmentSelectedCallback.onAttachmentSelectListener(attachment, true, false, Integer.parseInt(attachment.getReportId()), true);
        } else {
            // The report id is expected to be numeric; Integer.parseInt throws
            // NumberFormatException for any other text.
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
                // Report ids 20 to 22 share one home screen, which receives the id to tell them
                // apart.
                case 20:
                case 21:
                case 22:
                    // microbiology reports
                    MCPatientHomeScreen.actionMicroBiologyHomeScreen(actContext, report, attachment.getPatientId(), mrn, attachment.getLabResultId(), true, true);
                    break;
            }
        }
    }

    /**
     * Builds the template list: the stored templates plus a call-back message at position 0, which
     * includes the user's phone number when one is set. A storage error leaves only the call-back
     * entry.
     */
    private void fetchTemplates() {

        ArrayList<String> list = new ArrayList<>();

        try {
            list = MobileCare.getMCStorage().getTemplateList();

        } catch (UnavailableStorageException e) {
            LogAdapter.trace("getTemplateList", e);
        }

        String phoneNumber = MobileCare.getAppUser().getPhoneNumber();
        // The number is trimmed so a blank value counts as empty.
        phoneNumber = phoneNumber.trim();
        String callBackmsg;
        if (phoneNumber.equalsIgnoreCase("")) {
            callBackmsg = getString(R.string.call_back_msg);
            list.add(0, callBackmsg);
        } else {
            callBackmsg = getString(R.string.call_back_on_no, phoneNumber);
            list.add(0, callBackmsg);
        }

        showTemplatesPopup(list);
    }

    /**
     * Shows the templates in a focusable popup, centred on tablets and 50 pixels above the bottom
     * on phones. Picking one replaces the message box text.
     */
    private void showTemplatesPopup(final ArrayList<String> templateList) {
        LayoutInflater inflater = (LayoutInflater) actContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupLayout;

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

        mTemplateSelectorPopup.setBackgroundDrawable(new BitmapDrawable());

        mBanner = (TextView) popupLayout.findViewById(R.id.banner);
        mTemplateListView = (ListView) popupLayout
                .findViewById(R.id.template_list);
        // Single choice mode lets the list mark one template at a time.
        mTemplateListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mTemplateListView.setItemsCanFocus(true);

        // The list is copied into an array for the ArrayAdapter.
        mTemplateList = new String[templateList.size()];

        for (int i = 0; i < templateList.size(); i++) {
            mTemplateList[i] = templateList.get(i);
        }

        // Outside touches close the popup.
        mTemplateSelectorPopup.setOutsideTouchable(true);

        if (MobileCare.sIsTablet) {
            mTemplateSelectorPopup.showAtLocation(popupLayout, Gravity.CENTER,
                    0, 0);
        } else {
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

                        templateSelPos = position;

                        if (templateSelPos == -1) {
                            Toast.makeText(
                                    actContext,
                                    actContext
                                            .getString(R.string.msg_select_security_question),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            mMessageBox.requestFocus();

                            // The admit/transfer template expands to longer content with the
                            // cursor placed at character 23; any other template is inserted as is
                            // with the cursor at the end.
                            if (templateList.get(templateSelPos)
                                    .equalsIgnoreCase(actContext.getString(R.string.template_admit_transfer))) {
                                mMessageBox.setText(actContext.getString(R.string.template_admit_transfer_content));
                                mMessageBox.setSelection(23);
                            } else {
                                mMessageBox.setText(templateList
                                        .get(templateSelPos));
                                mMessageBox.setSelection(mMessageBox.getText()
                                        .length());
                            }
                            // The popup closes after a pick, and templateSelPos goes back to -1
                            // below.
                            mTemplateSelectorPopup.dismiss();
                        }

                        templateSelPos = -1;
                    }
                });

        // Cancel closes the popup without changing the box.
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
     * Checks the compose area and sends it. Tags come from the text, the shown tag and a patient
     * attachment, and more than one distinct tag, ignoring case, stops the send. For one recipient
     * the away status is computed; status 0 shows the offline warning instead of sending, except
     * in a licensed policy group. Text is sent directly, an attachment with no text needs
     * confirmation, and nothing at all shows a toast.
     */
    private void validateAndSendMessage() {

        // Sending clears the unseen header.
        if (unseenCount != 0 ) {
            updateCountAndPosition(0);
        }

        // Get the list of tags from message
        mTagList = getMessageTags(mMessageBox.getText().toString().trim());


        //add new tag
        if (tagLayout.getVisibility() == View.VISIBLE){
            // The shown tag is added to the tags found in the text.
            if (previousTagName != null){
                mTagList.add(previousTagName);
            }
        }


        // A patient attachment adds an mrn tag built from the patient id.
        if (mPatReportAttPreviewLayout.getVisibility() == View.VISIBLE) {
            mTagList.add("mrn::" + mPatientId);
        }

        // Duplicates collapse in lower case: Foo and foo count as one tag, while Foo together with
        // mrn::42 count as two and block the send.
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
            // The recipient is loaded from storage once and cached.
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
            if (mRecipientDetails != null) {

                // Set user status
                if (mRecipientDetails.getUserId().contains("@")) {
                    // Ids with @ get a computed status; others get 1, which does not block the
                    // send.
                    mRecipientAwayStatus = MCUtil.getUserAwayStatus(mRecipientDetails.getMCStatus(), mRecipientDetails.getSipStatus(), mIsImportant, mRecipientDetails.getLoginDeviceType());
                } else {
                    mRecipientAwayStatus = 1;
                }

            }
        }

        // Whitespace-only text counts as empty.
        if (mMessageBox.getText().toString().trim().equalsIgnoreCase("")) {

            if (mPreviewLayout.getVisibility() == View.VISIBLE) {

                // Recipient checks apply only to one-to-one conversations; groups send or confirm
                // directly.
                if (mRecipientMap.size() == 1) {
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
        // Importance is reset after every path that reaches here, including the empty-text toast.
        // The multiple-tag and offline paths return before this.
        mIsImportant = false;

    }

    /**
     * Collects generic tags from the text and, with a licensed eChart outside broadcasts, patient
     * tags too, then normalizes the list with MCUtil.formatTags.
     */
    private ArrayList<String> getMessageTags(String message) {

        ArrayList<String> list = (ArrayList<String>) MCUtil.getGenericTags(message);

        if (MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired() && !mIsBroadcastMessage && !isBroadcastConversationView()) {
            ArrayList<String> patientTagList = (ArrayList<String>) MCUtil.getPatientTags(message);
            list.addAll(patientTagList);
        }

        list = (ArrayList<String>) MCUtil.formatTags(list);

        return list;
    }

    /**
     * Shows one tag above the box. Nothing changes while a patient preview is visible. Without an
     * attached tag, the thread's latest stored tag is shown unless it starts with type::VU-. With
     * one, it becomes previousTagName and is shown, and a type::VU- tag loses its remove button.
     */
    private void displayTagLayout() {

        if (mPatReportAttPreviewLayout  != null && mPatReportAttPreviewLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (attachedTagName == null){
            ArrayList<String> list = null;
            try {
                // Only the first of the latest tags is used.
                list = MobileCare.getMCStorage().fetchThreadLatestTags(mThreadId);
                if (list.size() > 0 ) {

                    // previousTagName is set even when the tag is not shown, so a later send still
                    // includes it while tagLayout is visible.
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


            if (previousTagName.startsWith("type::VU-")){
                removeTagView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Stops playback and recording and resets the counters, the progress bar and the timer, so a
     * new recording starts from zero.
     */
    private void resetAudioRecView() {
        try {
            mAudioController.stopPlayingAudio(mPreviewAudioProgress, mPreviewMsgPlayTimer, mPreviewPlayPauseBtn, mPreviewBlutoothBtn, mPreviewSpeakerBtn);
            mCurrentDuration = 0;
            mAudioSize = 0;
            isOutside = true;
            stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn, mBlutoothBtn, mSpeakerBtn);
            mRecProgress.setProgress(0);
            mRecProgress.invalidate();
            // Setting the base to the current elapsed time makes the chronometer read zero.
            mRecTimer.setBase(SystemClock.elapsedRealtime());
            mOnRecProgress.setVisibility(View.GONE);
            mPlayPauseBtn.setVisibility(View.VISIBLE);
        } catch (IOException exception) {
            LogAdapter.trace("resetAudioRecView", exception);
        }
    }

    // Asks whether the audio being recorded should be sent
    private void recAudioConfirmationDialog() {

        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false,
                actContext.getString(R.string.audio_progress_msg));
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);

        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
                isChronometerRunning = false;
                // The flag is cleared first, so the next send press goes straight to validation.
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

        // The record buttons are disabled while the dialog is built and enabled again right after
        // it is shown.
        btnAudioRecording.setClickable(false);
        layoutAudioRecording.setClickable(false);

        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false,
                R.string.title_replace_attachment, R.string.msg_confirm_remove_attachment);
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);

        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();

                // Replacing an audio attachment first stops its recorder and player.
                if (mAudioAttPreviewLayout.getVisibility() == View.VISIBLE) {
                    resetAudioRecView();
                }
                // hidePreviewLayout clears the old attachment fields before the new attachment
                // flow starts.
                hidePreviewLayout();

                if (selectedAttachmentId == R.id.menu_item_take_photo) {
                    launchCamera();
                } else if (selectedAttachmentId == R.id.menu_item_gallery) {
                    openGallery();
                } else if (selectedAttachmentId == R.id.menu_item_rec_audio) {
                    // Audio recording needs both the audio and storage permissions; a rejection
                    // does nothing.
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

    /**
     * Asks before sending an attachment without text. validateAndSendMessage resets mIsImportant
     * right after showing this dialog, so the importance is passed in as a parameter and read from
     * there on Yes.
     */
    private void confirmAndSendAttachment(final boolean isMsgImportant) {

        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false,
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

    /**
     * Creates the outgoing message locally and starts the send. A missing thread id is generated,
     * the attachment paths are resolved to local files, the message is stored through addMessage,
     * the compose area is reset, and SendMessageTask sends in the background.
     */
    private void sendMessage(boolean isMsgImportant) {

        // Create a thread id for a new conversation
        if (mThreadId == null) {
            // The same id rule as in checkForExistingThread: one non-broadcast recipient gets a
            // one-to-one id.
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
        // The upload copy is tried first, and a downloaded copy takes precedence over it. If
        // neither exists, the bare name is sent; an audio name found only in downloads sends that
        // file's absolute path.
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
        // The image path follows the same rule as audio, and an invalid file name sends no image.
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

        // Importance maps to CRITICAL or NORMAL, the strings that setFowardedMessageView and
        // resendUndeliveredMessage compare against.
        String messagePriority = isMsgImportant ? "CRITICAL" : "NORMAL";

        EChartReportAttachment attachment = null;
        // A report attachment is built only when there is a patient id.
        if (mPatientId != null && !mPatientId.equals("")) {
            attachment = new EChartReportAttachment(mPatientId, mPatientMRN, mPatientName, mReportId, mReportName,
                    mLabResultId, mOrderType, mOrderNumber, mVisiDeviceType);
        }

        // hidePreviewLayout clears mImageName, mPatientId and mAudioPage, so it runs only after
        // the paths and the attachment have been read.
        hidePreviewLayout();

        // Each send gets a fresh message id.
        mPagerId = MCUtil.generateMessageId();
        addMessage(mThreadId, mPagerId, extractRecipientList(), messagePriority, outboundText, audioPath, imagePath,
                true, attachment, meetingDetails);

        // Clearing the box and the tag state readies the compose area for the next message.
        mMessageBox.setText("");
        isTagRemoved = false;
        mTagList.clear();
        tagLayout.setVisibility(View.GONE);
        replyPreviewLayout.setVisibility(View.GONE);
        handleReplyPreview();
        handleGroupPolicy();
        previousTagName = null;

        // The send task takes no message id; sendPager is called without arguments.
        new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Builds a Message from the current user and the given fields, applies the group policy
     * recipients, stores it and redraws. For a group that ends up with no recipients it shows a
     * toast and stores nothing. It reads mTagList, so the tags are set before it is called.
     */
    private void addMessage(String threadId, String messageId, ArrayList<Contact> recipients, String importance, String message,
                            String voiceMessageId, String imageAttId, boolean escalation, EChartReportAttachment echartReport, MyMeeting
                                    meeting) {
        UserProfile user = MobileCare.getAppUser();

        Message msg = new Message();
        msg.setThreadId(threadId);
        msg.setId(messageId);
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
        // For policy groups this replaces the recipients just set and rewrites mRecipientMap from
        // the group members.
        addParticipantsBasedOnGroupPolicy(msg);
        msg.setMessage(message);
        msg.setPriority(importance);
        msg.setVoiceMessageId(voiceMessageId);
        msg.setImageAttId(imageAttId);
        msg.setNeedEscalation(escalation);
        msg.setPatientReportAttachment(echartReport);
        msg.setMeetingDetails(meeting);

        if (group != null) {
            // The group is stored in the message as JSON.
            msg.setGroupDetails(new Gson().toJson(group));
            // In a REPLY group the id of the message being answered is stored with the new
            // message.
            if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId()) && repliedMessage != null) {
                msg.setReplyPolicyPagerId(repliedMessage.getId());
            }
            // With no recipient left after the policy filter, nothing is stored and the list is
            // redrawn as it is.
            if (msg.getRecipientList().size() == 0) {
                Toast.makeText(actContext, actContext.getString(R.string.no_participant_in_group), Toast.LENGTH_LONG).show();
                repliedMessage = null;
                curSelIndex = -1;
                showConversationsList();
                return;
            }
        }
        // The reply target applies to one message only.
        repliedMessage = null;

        try {
            MobileCare.getMCStorage().insertOutgoingMessage(msg);
            // The list is reloaded from storage so the new message shows with its stored fields.
            updateMessageListFromDatabase();
            curSelIndex = -1;
            showConversationsList();
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("insertOutgoingPager", e);
        }
    }

    /**
     * Reloads the whole thread from storage. The fetch happens before clear(), so if storage
     * throws, the current list stays unchanged. The list backs the adapter, so it is replaced on
     * the UI thread and the adapter is told at once, not only in a task's later onPostExecute.
     */
    private void updateMessageListFromDatabase() throws UnavailableStorageException {
        // Called from the tasks' doInBackground and from addMessage on the UI thread; on the UI
        // thread runOnUiThread runs the swap at once.
        final ArrayList<Message> newConversationList = MobileCare.getMCStorage().getThreadConversations(mThreadId);
        actContext.runOnUiThread(() -> {
            mConversationList.clear();
            mConversationList.addAll(newConversationList);
            if (mConversationListAdapter != null)
                mConversationListAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Looks up and wires every view of the conversation layout. onStart calls it only while
     * conversationParentLayout is null. Several buttons are shown or hidden here according to
     * licences and controller checks.
     */
    private void initViews() {
        mcfHelper = MCFHelper.getInstance(actContext);
        conversationParentLayout = (RelativeLayout) getView().findViewById(R.id.conversation_parent_layout);
        initToolbar();
        mConversationListView = (ListView) getView().findViewById(R.id.conversation_list);
        // Always-scroll transcript mode keeps the list at the newest message as rows are added.
        mConversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // The load-more header is added only when the list has none, so a second pass does not add
        // another.
        if (mConversationListView.getHeaderViewsCount() == 0 || mListHeaderView == null) {
            mListHeaderView = (FrameLayout) actContext.getLayoutInflater().inflate(R.layout.more_layout, null);
            mConversationListView.addHeaderView(mListHeaderView);
        }

        loadLayout = (FrameLayout) mListHeaderView.findViewById(R.id.more_layout);
        mLoadMoreProgress = (ProgressBar) getView().findViewById(R.id.load_more_progress);
        mMoreConversations = (TextView) mListHeaderView.findViewById(R.id.show_more_pagers);
        mMoreConversations.setText(R.string.lbl_load_more);
        // Each tap on the header fetches one more page.
        mMoreConversations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                LoadMoreConversationsTask loadMoreConversationsTask = new LoadMoreConversationsTask();
                loadMoreConversationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });


        layoutCamera = (FrameLayout) getView().findViewById(R.id.layout_menu_item_take_photo);
        layoutCamera.setOnClickListener(this);
        // The camera button is hidden where the controller reports no camera option for this view.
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
        // Voice messages need a valid licence.
        if (MCLicenseManager.isVoiceMessageEnabled() && !MCLicenseManager.isVoiceMessageExpired()) {
            layoutAudioRecording.setVisibility(View.VISIBLE);
        } else {
            layoutAudioRecording.setVisibility(View.GONE);
        }


        layoutPatientRecord = (FrameLayout) getView().findViewById(R.id.layout_menu_item_patient_record);
        layoutPatientRecord.setOnClickListener(this);

        btnPatientRecord = (ToggleButton) getView().findViewById(R.id.menu_item_patient_record);
        btnPatientRecord.setOnClickListener(this);

        // Patient records are hidden for broadcast threads or without a valid eChart licence; a
        // later check in this method shows them again whenever eChart is licensed.
        if (!MCUtil.IS_BROADCAST_THREAD && MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired()) {
            layoutPatientRecord.setVisibility(View.VISIBLE);
        } else {
            layoutPatientRecord.setVisibility(View.GONE);
        }

        btnCamera = (ToggleButton) getView().findViewById(R.id.menu_item_take_photo);
        btnCamera.setOnClickListener(this);
        // Tablets have call buttons and recipient controls in the layout instead of the options
        // menu.
        if (MobileCare.sIsTablet) {

            btnAddUser = (TextView) getView().findViewById(R.id.menu_item_add_people);
            audioCall = (ImageView) getView().findViewById(R.id.audio_call);
            audioCall.setOnClickListener(this);
            videoCall = (ImageView) getView().findViewById(R.id.video_call);
            videoCall.setOnClickListener(this);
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
        if (layoutImportance != null) {
            layoutImportance.setOnClickListener(this);
        }
        btnImportance = (ToggleButton) getView().findViewById(R.id.btn_priority);

        mMessageBox = (EditText) getView().findViewById(R.id.message_box);

        limitText = (TextView) getView().findViewById(R.id.limitText);
        limitText.setVisibility(View.GONE);

        if (MobileCare.sIsTablet) {
            btnSend = (TextView) getView().findViewById(R.id.btn_send);
            btnSend.setOnClickListener(this);

        } else {
            sendMsg = (ImageView) getView().findViewById(R.id.btn_send);
            sendMsg.setOnClickListener(this);

            // On phones the send icon starts disabled, and this watcher enables it when there is
            // text, or an attachment preview, and the text is at most 5000 characters.
            sendMsg.setClickable(false);
            mMessageBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String msg = mMessageBox.getText().toString().trim();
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
                        // The number shown is negative: 5012 characters display -12.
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
        // Closing the banner only hides it; the next status check can show it again.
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

        // Tablets hide the speaker toggle on the preview player.
        if (MobileCare.sIsTablet) {
            mPreviewSpeakerBtn.setVisibility(View.GONE);
        }

        tagLayout = (RelativeLayout) getView().findViewById(R.id.tag_layout);
        tagView = (TextView) getView().findViewById(R.id.tag_view);
        removeTagView = (ImageView) getView().findViewById(R.id.btn_remove_tag);
        removeTagView.setOnClickListener(this);

        // The reply preview is shown by the reply action and hidden by its remove button or after
        // a send.
        replyPreviewLayout = (RelativeLayout) getView().findViewById(R.id.reply_preview_layout);
        replyMessageHint = (TextView) getView().findViewById(R.id.reply_message);
        replyUserName = (TextView) getView().findViewById(R.id.reply_username);
        btnRemoveReply = (ImageView) getView().findViewById(R.id.btn_remove_reply_message);
        btnRemoveReply.setOnClickListener(this);

        mSendPagerLayout = (LinearLayout) getView().findViewById(R.id.send_pager_layout);
        mReplyHintTextView = (TextView) getView().findViewById(R.id.reply_hint);
    }

    /**
     * Finds the toolbar views. On phones it also installs the toolbar as the action bar and wires
     * the back and title taps; tablets look up lastSeenTime outside the toolbar.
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
            // Tapping the title acts like the view-users item, which shows the recipients or the
            // participant's details.
            toolbar.findViewById(R.id.layout_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    onAttachmentSelected(R.id.menu_item_view_group_users);
                }
            });
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            lastSeenTime = (TextView) toolbar.findViewById(R.id.last_seen_time);
        }
    }

	/**
	 * Opens the details of the single recipient. The address comes from storage; tablets pass it
	 * to the contact selection callback, phones open MCContactDetail. An @ id not in storage is
	 * fetched from the server first, and an id without @ is used as a phone number.
	 */
	private void showParticipantDetails() {

		Address address = null;
		try {
			if (userIdList == null) {
				userIdList = extractRecipientIdList();
			}

			address = MobileCare.getMCStorage().getUserById(userIdList.get(0));

		} catch (UnavailableStorageException e) {

			e.printStackTrace();
		}

		// The host is told details are being opened before they are shown.
		if (mRecipientsCallback != null) {

			mRecipientsCallback.openUserDetails(true);
		}

		// On tablets the result goes to the contact selection callback instead of a new screen.
		// There the remote lookup runs on a background thread.
		if (MobileCare.sIsTablet) {
			// get the address object and send a call back to contact detail
			// tablet

			if (address == null) {

				if(userIdList.get(0).contains("@")){

					// On tablets this anonymous task replaces the default onPostExecute, so the
					// result goes to the callback instead of a new screen.
					new GetuserDetailsTask() {
						@Override
						protected void onPostExecute(Address address) {
							if (address == null)
								return;
							String mCallerName = MCUtil.formatName(address.getTitle(),
									address.getFirstName(), address.getLastName());

							mContactSelectCallback.onContactSelected(address, address.getUserId(),
									mCallerName, true, null, null);
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userIdList.get(0));
				} else {

					String number = MCUtil.extractPhoneNumber(userIdList.get(0));
					mContactSelectCallback.onContactSelected(null, number,
							number, true, number, null);
				}
			} else {
				String mCallerName = MCUtil.formatName(address.getTitle(),
						address.getFirstName(), address.getLastName());

				if (address.getUserId().contains("@")) {
					mContactSelectCallback.onContactSelected(address, address.getUserId(),
							mCallerName, true, null, null);
				} else {
					// Phone contacts are flagged by whether they come from the SIM.
					if(address.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {

						mContactSelectCallback.onContactSelected(null, address.getUserId(),
								mCallerName, true, MCUtil.extractPhoneNumber(address.getPhoneNumber()),
								address.getPhoneNumberType());
					} else {
						mContactSelectCallback.onContactSelected(null, address.getUserId(),
								mCallerName, false, MCUtil.extractPhoneNumber(address.getPhoneNumber()),
								address.getPhoneNumberType());
					} 
				}
			}

		} else {

			// open contact detail screen
			if (address == null) {

				if(userIdList.get(0).contains("@")){

					// On phones the default onPostExecute of GetuserDetailsTask opens the detail
					// screen.
					new GetuserDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userIdList.get(0));
				} else {

					String number = MCUtil.extractPhoneNumber(userIdList.get(0));

					MCContactDetail.actionMCPhoneContactDetail(actContext,
							number, number, true, number, null);
				}
			} else {
				String mCallerName = MCUtil.formatName(address.getTitle(),
						address.getFirstName(), address.getLastName());

				if (address.getUserId().contains("@")) {

					MCContactDetail.actionMCContactDetail(actContext, address, null, "", true,
							null, null);
				} else {
					if(address.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {

						MCContactDetail.actionMCContactDetail(actContext, null, address.getUserId(),
							mCallerName, true, MCUtil.extractPhoneNumber(address.getPhoneNumber()), 
							address.getPhoneNumberType());
					} else {
						MCContactDetail.actionMCContactDetail(actContext, null, address.getUserId(),
							mCallerName, false, MCUtil.extractPhoneNumber(address.getPhoneNumber()), 
							address.getPhoneNumberType());
					}

				}
			}
		}
	}

	/**
	 * With one recipient it returns the formatted name, or the decoded id when the name is empty
	 * or the text null, and records callerId and callerName for calls. With several it joins the
	 * names with '; ', for example 'A; B; C', using full names on tablets and single names on
	 * phones.
	 */
	private String getRecepientName() {
		StringBuilder groupUserNameList = new StringBuilder();
		String mCallerName = "";
		Contact contact = null;
		boolean firstElement = true;

		for (Map.Entry<String, Contact> entry : mRecipientMap.entrySet()) {
			contact = entry.getValue();
			if (mRecipientMap.size() == 1) {
				callerName = MCUtil.formatName(contact.getTitle(),
						contact.getFirstName(), contact.getLastName());
				callerId = contact.getUserId();
				mCallerName = callerName;
				if (callerName == null || callerName.equalsIgnoreCase("null")
						|| callerName.isEmpty()) {
					mCallerName = MCUtil.decodePhoneNumber(callerId);
				}
			} else {
				if (firstElement) {
					firstElement = false;
				} else {
					groupUserNameList.append("; ");
				}

				if (MobileCare.sIsTablet) {
					groupUserNameList.append(MCUtil.formatName(
							contact.getTitle(), contact.getFirstName(),
							contact.getLastName()));
				} else {
					groupUserNameList
							.append(MCUtil.getSingleName(contact));
				}
			}
		}

		if (groupUserNameList.length() > 0) {
			mCallerName = groupUserNameList.toString();
		}
		return mCallerName;
	}

	/**
	 * Looks up the first id in storage and caches it in mRecipientDetails. On a storage error the
	 * previous value is returned.
	 */
	private Address getRecipientDetails(ArrayList<String> list) {
		try {
			mRecipientDetails = MobileCare.getMCStorage().getUserById(list.get(0));
		} catch (UnavailableStorageException e) {
			e.printStackTrace();
		}
		
		return mRecipientDetails;
	}
	
	/**
	 * Fills the phone toolbar subtitle. It is hidden for groups, broadcasts and policy groups.
	 * Otherwise it shows the status icon, client type and last seen time for the recipient's MC
	 * status, and the on-call icon. An unknown recipient without @ is labelled as a phone book
	 * contact and returns before the deleted-user check.
	 */
	private void setUserStatus() {

		if (MCUtil.IS_GROUP_THREAD || MCUtil.IS_BROADCAST_THREAD || mThreadId.contains("_policy_group")) {
			subTitleLayout.setVisibility(View.GONE);
		} else {
			
			if (userIdList == null) {
				userIdList = extractRecipientIdList();
			}
		    getRecipientDetails(userIdList);
		    subTitleLayout.setVisibility(View.VISIBLE);
		    if(mRecipientDetails != null) {
				Address address = null;
	            try {
	    			// The user is read again by id to get the last active time for the last seen
	    			// line.
	    			address =  MobileCare.getMCStorage().getUserById(mRecipientDetails.getUserId());
	    		} catch (UnavailableStorageException e) {
	    			e.printStackTrace();
	    		}
		    	int userStatus = mRecipientDetails.getMCStatus();

		    	switch (userStatus) {
					
				case 1:
					subTitleStatus.setBackgroundResource(R.drawable.call_on);
					subTitleType.setVisibility(View.VISIBLE);
					MCUtil.setUserClientType(actContext, subTitleType, mRecipientDetails
							.getLoginDeviceType(), actContext
							.getResources().getColor(R.color.new_green));
					lastSeenTime.setVisibility(View.VISIBLE);
					if (address != null)
						MCUtil.setLastSeenTime(actContext,
								lastSeenTime, address.getLastActiveTime(), 
								actContext.getResources().getColor(R.color.online_green), null);
					break;
					
				case 2:
					subTitleStatus.setBackgroundResource(R.drawable.red_busy);
					subTitleType.setVisibility(View.VISIBLE);
					MCUtil.setUserClientType(actContext, subTitleType, mRecipientDetails
							.getLoginDeviceType(), actContext
							.getResources().getColor(R.color.new_red));
					lastSeenTime.setVisibility(View.VISIBLE);
					if (address != null)
						MCUtil.setLastSeenTime(actContext,
								lastSeenTime, address.getLastActiveTime(), 
								actContext.getResources().getColor(R.color.busy_red), null);
					break;

				// Statuses 0, 3 and 4 share the gray icon and hide the client type and last seen
				// line.
				case 0:
				case 3:
				case 4:
					subTitleStatus.setBackgroundResource(R.drawable.away_gray);
					subTitleType.setVisibility(View.GONE);
					lastSeenTime.setVisibility(View.GONE);
					break;

				// Status 6 shows the phone book label and hides video.
				case 6:
					if(videoItem != null) {
						videoItem.setVisible(false);
					}
					subTitleStatus.setBackgroundResource(R.drawable.ic_menu_any_doc);
					subTitleType.setVisibility(View.VISIBLE);
					lastSeenTime.setVisibility(View.GONE);
					subTitleType.setText(actContext.getResources().getString(R.string.lbl_ph_book_contacts));
					subTitleType.setTextColor(actContext.getResources().getColor(R.color.new_green));
					break;
				}

			    int onCallStatus = mRecipientDetails.getOnCallStatus();
				switch (onCallStatus) {
				case 0:
					subTitleOnCall.setVisibility(View.GONE);
					break;
				case 1:
					subTitleOnCall.setBackgroundResource(R.drawable.online_icon);
					subTitleOnCall.setVisibility(View.VISIBLE);
					break;
				}
				
				// handle offline user message
				showOfflineUserStatusMessage(mRecipientDetails, false);
		    } else {
		    	// check for contact type
		    	if(!userIdList.get(0).contains("@")) {
		    		subTitleStatus.setBackgroundResource(R.drawable.ic_menu_any_doc);
		    		subTitleType.setVisibility(View.VISIBLE);
					subTitleType.setText(actContext.getResources().getString(R.string.lbl_ph_book_contacts));
					subTitleType.setTextColor(actContext.getResources().getColor(R.color.new_green));
					if(videoItem != null) {
						videoItem.setVisible(false);
					}
		    	}
		    	return;
		    }
		}
		
		// Runs last so an inactive or deleted recipient can override the subtitle and input.
		checkForDeletedUser();
	}

	/**
	 * Tablet version of the status display. It sets only the last seen line, and it runs only
	 * while the fragment is resumed.
	 */
	private void setUserStatusTablet() {

		if (!isVisible)
			return;

		if (MCUtil.IS_GROUP_THREAD || MCUtil.IS_BROADCAST_THREAD) {
			lastSeenTime.setVisibility(View.GONE);
		} else {

			
			if (userIdList == null) {
				userIdList = extractRecipientIdList();
			}

			getRecipientDetails(userIdList);
			lastSeenTime.setVisibility(View.VISIBLE);
			
			if(mRecipientDetails != null) {
				Address address = null;
	            try {
	    			address =  MobileCare.getMCStorage().getUserById(mRecipientDetails.getUserId());
	    		} catch (UnavailableStorageException e) {
	    			e.printStackTrace();
	    		}
		    	int userStatus = mRecipientDetails.getMCStatus();

		    	switch (userStatus) {
					
				case 1:
					lastSeenTime.setVisibility(View.VISIBLE);
					if (address != null)
						MCUtil.setLastSeenTime(actContext,
								lastSeenTime, address.getLastActiveTime(), 
								actContext.getResources().getColor(R.color.online_green), null);
					break;
					
				case 2:
					lastSeenTime.setVisibility(View.VISIBLE);
					if (address != null)
						MCUtil.setLastSeenTime(actContext,
								lastSeenTime, address.getLastActiveTime(), 
								actContext.getResources().getColor(R.color.busy_red), null);
					break;

				case 0:
				case 3:
				case 4:
					lastSeenTime.setVisibility(View.GONE);
					break;

				case 6:
					lastSeenTime.setVisibility(View.GONE);
					break;
				}

			} else {
		    	// check for contact type
		    	if(subTitleStatus != null && !userIdList.get(0).contains("@")) {
		    		// subTitleStatus is set only on phones, so on tablets this branch is skipped.
		    		subTitleStatus.setBackgroundResource(R.drawable.ic_menu_any_doc);
		    		subTitleType.setVisibility(View.VISIBLE);
					subTitleType.setText(actContext.getResources().getString(R.string.lbl_ph_book_contacts));
					subTitleType.setTextColor(actContext.getResources().getColor(R.color.new_green));
					if(videoItem != null) {
						videoItem.setVisible(false);
					}
		    	}
		    }
		}
	}

	/**
	 * Chooses the avatar: broadcast and group images for those threads, a downloaded avatar for @
	 * ids, or a phone book photo otherwise. The photo is looked up by the decoded full name when
	 * the last name is empty or the text null.
	 */
	private void setTitleIcon() {

		if (MCUtil.IS_BROADCAST_THREAD) {
			titleIcon.setImageResource(R.drawable.avatar_broadcast);
		} else if (MCUtil.IS_GROUP_THREAD) {
			titleIcon.setImageResource(R.drawable.avatar_group_tmp);
		} else {

			if (userIdList == null) {
				userIdList = extractRecipientIdList();
			}

			if (userIdList != null) {
				if(userIdList.get(0).contains("@")){

					UserAvtarDownloader.getInstance().fetchUserAvtarFromCacheOrDB(
							userIdList.get(0), titleIcon, callerName);
				} else {

					Address address = MCController.getInstance().getUserDetailsById(userIdList.get(0));
					if(address != null) {

						String lastName = address.getLastName();

						if(lastName == null || lastName.equals("") || lastName.equals("null")) {

							String phoneNumber = address.getFullName();
							phoneNumber = MCUtil.decodePhoneNumber(phoneNumber);
							MCPBController.getInstance().loadContactPhoto(actContext, phoneNumber,
									titleIcon, phoneNumber);
						} else {

							MCPBController.getInstance().loadContactPhoto(actContext, userIdList.get(0),
									titleIcon, callerName);
						}
					} else {

						MCPBController.getInstance().loadContactPhoto(actContext, userIdList.get(0),
								titleIcon, callerName);
					}
				}
			}
		}
	}


	/**
	 * True only after initViews has run and while the pane is shown.
	 */
	public boolean isConversationVisible() {
        return conversationParentLayout != null
                && conversationParentLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Joins names with ';' and cuts the trailing separator: recipients A and B give 'A;B'. A name
     * that is null or the text null falls back to the user id.
     */
    public String getConversationRecipients() {
    	String mCallerName = "";
		Contact contact = null;
		String formattedName = "";
		for (Map.Entry<String, Contact> entry : mRecipientMap.entrySet()) {

			contact = entry.getValue();
			formattedName = MCUtil.formatName(contact.getTitle(),
					contact.getFirstName(), contact.getLastName());

			if(formattedName == null || formattedName.equalsIgnoreCase("null")) {
				formattedName = contact.getUserId();
			}
			if(mRecipientMap.size() == 1) {

				mCallerName += formattedName;
			} else {

				mCallerName += formattedName + ";";
			}
		}

		int index = mCallerName.lastIndexOf(";");
		if(index != -1) {
			mCallerName = mCallerName.substring(0, index);
		}
		return mCallerName;
	}

	/**
	 * Sorts in place by server time ascending while holding the list's lock. Collections.sort is
	 * stable, so messages with equal times keep their order.
	 */
	private synchronized void sortByTime() {
		synchronized (mConversationList) {
			LogAdapter.debug("ConversationFragment", "Sorting data in conversation");
			LogAdapter.debug("ConversationFragment", "List Size is :" + mConversationList.size());
			Collections.sort(mConversationList, new TimeComparator());
		}
	}

    /**
     * After the camera permission is granted, asks the camera app to write into a file in the
     * upload directory named after the current time. The name is kept in the static
     * mCapturedFileName for onActivityResult.
     */
    private void launchCamera() {
		PermissionHelper.checkCameraPermission(actContext, new PermissionHelper.MCPermissionListener() {

			@Override
			public void onPermissionReject() {
				
			}
			
			@Override
			public void onPermissionGranted() {
				final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
							mCapturedFileName = "" + System.currentTimeMillis();

                    {
                        String outputPath = mAttachmentController.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, mCapturedFileName);
                        String authority = "com.fenranex.aconyx.mc.fileprovider";

                        File file = new File(outputPath);
                        Uri outputUri;
                        // Below API 23 a file URI is passed; from API 23 on, a FileProvider URI is
                        // used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            outputUri = Uri.fromFile(file);
                        } else {
                            // share the file with the camera app through the FileProvider
                            outputUri = FileProvider.getUriForFile(actContext, authority, file);
                            // Read and write access to the URI is granted to the
                            // com.android.camera package.
                            actContext.grantUriPermission("com.android.camera", outputUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                    }

						} catch (IOException e) {
                    LogAdapter.trace("launchCameraToCaptureImage", e);
                }
						try {
							// The intent is started even if building the output path failed; a
							// device without a camera app gets a toast.
							startActivityForResult(intent, MCConstants.CAMERA_REQUEST);
						} catch (ActivityNotFoundException e) {
                    Toast.makeText(actContext, R.string.access_to_camera_unavailable, Toast.LENGTH_SHORT)
                            .show();
							}

            }
        });
	}

	private void openGallery() {

		PermissionHelper.checkStoragePermission(actContext, new PermissionHelper.MCPermissionListener() {

			
			@Override
			public void onPermissionReject() {
				
			}
	
			@Override
			public void onPermissionGranted() {
					try {
					// The picker returns the image's content URI in the result intent.
					final Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, MCConstants.GALLERY_REQUEST);
					
				} catch (ActivityNotFoundException e) {
					Toast.makeText(actContext, R.string.gallery_not_available, Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

    /**
     * Handles camera, gallery and patient lookup results. Camera and gallery images are rotated,
     * saved in the upload directory under a time-based name and shown as the image preview; a
     * patient result fills the patient fields and shows that preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAttachmentController == null) {
            mAttachmentController = MCAttechmentController.getInstance();
        }
        // Records the current time as the app's last use.
        PINSecurityAdapter.setAppLastUsedTime();
        if (requestCode == MCConstants.CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                File imgFile = null;
                // A lost file name cannot be matched to the capture, so an error toast is shown.
                if ( mCapturedFileName == null) {
                    Toast.makeText(actContext,
                            R.string.err_msg_camera_attachment,
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (MCUtil.validateFileName(mCapturedFileName)) {
                    try {

                        mImageName = mCapturedFileName;
                        // The name is cleared once taken, so a later result does not reuse it.
                        mCapturedFileName = "";
                        MCUtil.deleteLastFromDCIM(actContext);
                        mAttachmentController.RotateAndSaveBitmap(MCConstants.UPLOAD_FILE_PATH, mImageName);
                        mImagePreview.setImageBitmap(mAttachmentController.openAttachment(
                                MCConstants.UPLOAD_FILE_PATH, mImageName));

                        imgFile = new File(
                                mAttachmentController.sanitizeImagePath(
                                        MCConstants.UPLOAD_FILE_PATH,
                                        mImageName));

                        // The label is the saved file's name, taken as the last path segment.
                        String path = imgFile.getAbsolutePath();
                        String[] split = path.split("/");
                        String fileName = split[split.length - 1];
                        mImagePreviewName.setText(fileName);

                        setImagePreview();
                    } catch (IOException ioException) {
                        LogAdapter.trace("onActivityResult::CAMERA_REQUEST",
                                ioException);
                    }

                }

            }

        } else if (requestCode == MCConstants.GALLERY_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                String selectedImagePath = null;
                // Let's read picked image data - its URI
                Uri pickedImage = data.getData();
                // Let's read picked image path using content resolver
                String[] filePath = {MediaStore.Images.Media.DATA};
                // The file path is read from the DATA column of the picked image. A null path
                // shows an error toast and leaves the preview unchanged.
                Cursor cursor = actContext.getContentResolver()
                        .query(pickedImage, filePath, null, null, null);
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(filePath[0]);

                try {
                    selectedImagePath = cursor.getString(idx);
                } catch (Exception exception) {
                    LogAdapter.trace("Could not get picture path.", exception);
                } finally {
                    cursor.close();
                }

                if (selectedImagePath != null) {

                    String imgPath = selectedImagePath;
                    String[] split = imgPath.split("/");
                    String fileName = split[split.length - 1];
                    mImagePreviewName.setText(fileName);

                    // The copy gets a new time-based name; the original file name is used only as
                    // the label.
                    mImageName = String.valueOf(System.currentTimeMillis());

                    try {
                        mAttachmentController.saveAttachmentImage(selectedImagePath, mImageName);
                        mAttachmentController.RotateAndSaveBitmap(MCConstants.UPLOAD_FILE_PATH, mImageName);
                        mImagePreview.setImageBitmap(mAttachmentController.openAttachment(
                                MCConstants.UPLOAD_FILE_PATH, mImageName));
                        setImagePreview();
                    } catch (IOException ioException) {
                        LogAdapter.trace("onActivityResult::GALLERY_REQUEST", ioException);
                    }

                } else {

                    Toast.makeText(actContext,
                            R.string.err_msg_picasa_upload_avtar,
                            Toast.LENGTH_LONG).show();

                    return;
                }
            }
        } else if (requestCode == REQUEST_CODE_PATIENT_LOOKUP) {
            if (resultCode == Activity.RESULT_OK) {
                // A result without data keeps the earlier patient fields but still shows the
                // preview.
                if (data != null) {
                    mPatientId = data.getStringExtra("patient_id");
                    mPatientMRN = data.getStringExtra("patient_mrn");
                    mPatientName = data.getStringExtra("patient_name");
                    mReportId = data.getStringExtra("report_id");
                    mReportName = data.getStringExtra("report_name");
                    mLabResultId = data.getStringExtra("lab_result_id");
                    mOrderType = data.getStringExtra("imaging_report_type");
                    mOrderNumber = data.getStringExtra("imaging_report_no");
                    mVisiDeviceType = data.getStringExtra("device_flag");
                }
                setPatientRecordPreview();
            }
        }
    }

    /**
     * Hides every attachment preview and clears the attachment fields. The tag comes back unless
     * the user removed it, the phone send button is disabled when the box is empty, and the
     * pending flag is cleared.
     */
    private void hidePreviewLayout() {
        mPreviewLayout.setVisibility(View.GONE);
        mImageAttPreviewLayout.setVisibility(View.GONE);
        mPatReportAttPreviewLayout.setVisibility(View.GONE);
        mAudioAttPreviewLayout.setVisibility(View.GONE);
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.GONE);
        }
        mImageName = null;
        mPatientId = null;
        mAudioPage = null;
        if (!isTagRemoved) {
            if (tagLayout.getVisibility() == View.GONE) {
                displayTagLayout();
            }
        }
        if (!MobileCare.sIsTablet) {
            if (mMessageBox.getText().toString().trim().isEmpty()) {
                sendMsg.setImageDrawable(getResources().getDrawable(R.drawable.ic_content_send_grey_24dp));
                sendMsg.setClickable(false);
            }
        }
        isPendingMessage = false;

    }

    /**
     * Each set*Preview method shows one preview layout, hides the others, clears the fields of the
     * other attachment kinds, enables the phone send button and marks a pending message.
     */
    private void setImagePreview() {

        btnCancelPreview.setVisibility(View.VISIBLE);
        mPreviewLayout.setVisibility(View.VISIBLE);
        mImageAttPreviewLayout.setVisibility(View.VISIBLE);
        mPatReportAttPreviewLayout.setVisibility(View.GONE);
        mAudioAttPreviewLayout.setVisibility(View.GONE);
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.GONE);
        }
        if (!MobileCare.sIsTablet) {
            sendMsg.setClickable(true);
            sendMsg.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));
        }
        mPatientId = null;
        mAudioPage = null;
        isPendingMessage = true;

    }

    /**
     * The audio preview keeps mAudioPage and clears the image and patient fields.
     */
    private void setAudioPreview() {

        btnCancelPreview.setVisibility(View.VISIBLE);
        mPreviewLayout.setVisibility(View.VISIBLE);
        mImageAttPreviewLayout.setVisibility(View.GONE);
        mPatReportAttPreviewLayout.setVisibility(View.GONE);
        mAudioAttPreviewLayout.setVisibility(View.VISIBLE);
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.GONE);
        }

        if (!MobileCare.sIsTablet) {
            sendMsg.setClickable(true);
            sendMsg.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));
        }
        mImageName = null;
        mPatientId = null;
        isPendingMessage = true;

    }
    /**
     * Shows the inline recorder and clears all three attachment fields; Done turns the recording
     * into the audio preview.
     */
    private void setAudioRecordingPreview() {

        btnCancelPreview.setVisibility(View.VISIBLE);
        mPreviewLayout.setVisibility(View.VISIBLE);
        mImageAttPreviewLayout.setVisibility(View.GONE);
        mPatReportAttPreviewLayout.setVisibility(View.GONE);
        mAudioAttPreviewLayout.setVisibility(View.GONE);
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.VISIBLE);
        }

        if (!MobileCare.sIsTablet) {
            sendMsg.setClickable(true);
            sendMsg.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));
        }
        mImageName = null;
        mAudioPage = null;
        mPatientId = null;
        isPendingMessage = true;

    }

    /**
     * The patient preview also hides the tag, and displayTagLayout keeps it hidden while this
     * preview is visible.
     */
    private void setPatientRecordPreview() {

        btnCancelPreview.setVisibility(View.VISIBLE);
        mPreviewLayout.setVisibility(View.VISIBLE);
        mImageAttPreviewLayout.setVisibility(View.GONE);
        mPatReportAttPreviewLayout.setVisibility(View.VISIBLE);
        mAudioAttPreviewLayout.setVisibility(View.GONE);
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.GONE);
        }

        mAttPatName.setText(mPatientName);
        mAttPatReportName.setText(mReportName);
        if (!MobileCare.sIsTablet) {
            sendMsg.setClickable(true);
            sendMsg.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));
        }
        mImageName = null;
        mAudioPage = null;
        if (tagLayout != null) {
            tagLayout.setVisibility(View.GONE);
        }
        isPendingMessage = true;

    }

    /**
     * Tablets record in a dialog. Any earlier dialog is dismissed, the recorder fields are pointed
     * at the new views, and recording starts at once through a click on Record.
     */
    private void showAudioRecordingPopup() {
        btnAudioRecording.setClickable(false);
        layoutAudioRecording.setClickable(false);
        if (audioRecPoup != null) {
            audioRecPoup.dismiss();
            audioRecPoup = null;
        }
        LayoutInflater inflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View audioRecPopupLayout =
                inflater.inflate(R.layout.audio_recording_dialog, null);
        audioRecPoup = new Dialog(actContext);
        audioRecPoup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        audioRecPoup.addContentView(audioRecPopupLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        audioRecPoup.setCancelable(true);
        audioRecPoup.setCanceledOnTouchOutside(false);
        audioRecPoup.getWindow().getAttributes().gravity = Gravity.TOP;

        initAudioRecordingPoupViews(audioRecPopupLayout);
        audioRecPoup.show();
        // performClick runs audioRecordListener right away, so recording has started before the
        // flag is set.
        mRecord.performClick();
        isChronometerRunning = true;
        btnAudioRecording.setClickable(true);
        layoutAudioRecording.setClickable(true);

    }


    /* audio attachment popup code */
    private void initAudioRecordingPoupViews(View layout) {

        // Points the recorder fields at the dialog's views, replacing the inline ones from
        // initViews.
        mClose = (TextView) layout.findViewById(R.id.btn_close);
        mDone = (TextView) layout.findViewById(R.id.rc_msg_done);
        mRecord = (TextView) layout.findViewById(R.id.rc_msg_record);
        mOnRecProgress = (ProgressBar) layout.findViewById(R.id.rec_on_progress);
        mStop = (TextView) layout.findViewById(R.id.rc_msg_stop);
        mPlayPauseBtn = (ToggleButton) layout.findViewById(R.id.rc_msg_play);
        mRecTimer = (Chronometer) layout.findViewById(R.id.rc_msg_time);
        mRecProgress = (ProgressBar) layout.findViewById(R.id.rc_msg_progress);
        mAudioLimit = (TextView) layout.findViewById(R.id.rc_msg_limit);


        mBlutoothBtn = (ToggleButton) layout.findViewById(R.id.rc_bluethooth_icon);
        mSpeakerBtn = (ToggleButton) layout.findViewById(R.id.rc_speaker_icon);
        if (MobileCare.sIsTablet) {
            mSpeakerBtn.setVisibility(View.GONE);
        }


        mClose.setOnClickListener(audioRecordListener);
        mDone.setOnClickListener(audioRecordListener);
        mRecord.setOnClickListener(audioRecordListener);
        mStop.setOnClickListener(audioRecordListener);
        // Stop stays disabled until recording starts.
        mStop.setClickable(false);

        // Resetting before showing makes each dialog start with zero counters and progress.
        resetAudioRecView();
        mImageName = null;
        mAudioPage = null;
        mPatientId = null;
        setAudioRecListeners();
    }


    /**
     * Phone version: uses the inline recorder layout from initViews and starts recording at once.
     */
    private void showAudioRecordingView() {
        btnAudioRecording.setClickable(false);
        layoutAudioRecording.setClickable(false);

        resetAudioRecView();
        setAudioRecordingPreview();
        mRecord.setVisibility(View.VISIBLE);
        mBlutoothBtn.setVisibility(View.VISIBLE);
        mDone.setOnClickListener(audioRecordListener);
        mRecord.setOnClickListener(audioRecordListener);
        mStop.setOnClickListener(audioRecordListener);
        mStop.setClickable(false);
        setAudioRecListeners();
        mRecord.performClick();
        isChronometerRunning = true;
        btnAudioRecording.setClickable(true);
        layoutAudioRecording.setClickable(true);

    }

    /**
     * Wires the recorder's play toggle, its tick limit, and the Bluetooth and speaker toggles.
     */
    private void setAudioRecListeners() {
        mPlayPauseBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (mAudioController.IsBluetoothPaired()) {
                    mBlutoothBtn.setChecked(true);
                } else {
                    mBlutoothBtn.setChecked(false);
                }
                if (isChecked) {
                    mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);
                    startPlaying(mRecProgress, mRecTimer, mPlayPauseBtn, mBlutoothBtn, mSpeakerBtn, mAudioLimit);
                    // Starting playback allows the next stop to beep.
                    isOutside = false;
                    mStop.setClickable(true);

                } else {

                    try {
                        if (!isOutside) {
                            isOutside = false;
                            mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);
                        }
                        stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn, mBlutoothBtn, mSpeakerBtn);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mRecTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                try {
                    // With a limit of 60, the recording stops on the tick when the counter is 61,
                    // and play then becomes available.
                    if (mCurrentDuration > MCController.VOICE_PAGE_LENGTH) {

                        stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn, mBlutoothBtn, mSpeakerBtn);
                        mOnRecProgress.setVisibility(View.GONE);

                        mPlayPauseBtn.setVisibility(View.VISIBLE);


                        mRecord.setClickable(true);
                        mStop.setClickable(false);

                    } else {
                        mRecProgress.setProgress(mCurrentDuration - 1);
                    }

                    mCurrentDuration++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // The progress bar's maximum is the voice page length.
        MCAudioController.getInstance().configureProgress(mRecProgress,
                MCController.VOICE_PAGE_LENGTH, mAudioLimit);

        if (mAudioController.IsBluetoothPaired()) {
            mBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);
        } else {
            mBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
        }
        mBlutoothBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MCAudioController controller = MCAudioController.getInstance();
                if (isChecked) {
                    if (controller.IsBluetoothPaired()) {
                        mSpeakerBtn.setChecked(false);
                        controller.startBtSpeaker(actContext);
                        mBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);
                    } else {
                        mBlutoothBtn.setChecked(false);
                    }
                } else {
                    controller.stopBtSpeaker(actContext);
                    mBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
                }
            }
        });

        mSpeakerBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MCAudioController controller = MCAudioController.getInstance();
                if (isChecked) {
                    mBlutoothBtn.setChecked(false);
                    controller.startSpeakerPhone(actContext);
                    mSpeakerBtn.setBackgroundResource(R.drawable.ic_volume_up_black_24dp);
                } else {
                    controller.stopSpeakerPhone(actContext);
                    mSpeakerBtn.setBackgroundResource(R.drawable.ic_volume_off_black_24dp);
                }
            }
        });
    }

    /**
     * Shown when VOICE_PAGE_LENGTH is 0. It is built once and shown only if not already showing.
     */
    private void showAudioRecAlert() {
        if (audioRecAlertDialog == null) {
            String appName = null;
            if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC)
                appName = actContext.getString(R.string.mc_app_name);
            else if (MobileCare.isMCUnifyMixed())
                appName = actContext.getString(R.string.unify_app_name);
            audioRecAlertDialog = new AlertDialog.Builder(actContext)
                    .setTitle(appName)
                    .setMessage(getString(R.string.msg_rec_disabled))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            audioRecAlertDialog.dismiss();
                        }
                    }).create();
        }
        if (!audioRecAlertDialog.isShowing()) {
            audioRecAlertDialog.show();
        }
    }

    /**
     * Plays mAudioPage from the upload directory, or from the download directory if it is not
     * there; if neither has it, a toast is shown. The tick counter restarts from 0.
     */
    private void startPlaying(ProgressBar progressBar, Chronometer chronometer, ToggleButton tbPlayPause,
                              ToggleButton tbEnableBluetooth, ToggleButton tbEnableSpeaker, TextView tvPlayDuration) {

        if (mAudioPage == null || mAudioPage.equals("")) {
            Toast.makeText(actContext, R.string.nothing_to_play,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        File file = null;
        String dirPath = MCConstants.UPLOAD_FILE_PATH;
        mCurrentDuration = 0;
        try {
            file = new File(mAudioController.sanitizePath(dirPath,
                    mAudioPage));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!file.exists()) {
            dirPath = MCConstants.DOWNLOAD_FILE_PATH;
            try {
                file = new File(mAudioController.sanitizePath(dirPath,
                        mAudioPage));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!file.exists()) {
                Toast.makeText(actContext,
                        R.string.lbl_audio_attachment_not_downloaded,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        try {

            mAudioController.playAudio(dirPath, mAudioPage, this.actContext, progressBar,
                    chronometer, tbPlayPause, tbEnableBluetooth, tbEnableSpeaker, tvPlayDuration);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the recorder's views to MCAudioController.stopPlayingAudio.
     */
    private void stopRecordingAudio(final Chronometer timer, final ProgressBar mProgressBar,
                                    final ToggleButton btnPlayPause,
                                    final ToggleButton btnBluetoothEnabled,
                                    final ToggleButton btnSpeakerEnabled) throws IOException {

        mAudioController.stopPlayingAudio(mProgressBar, timer,
                btnPlayPause, btnBluetoothEnabled, btnSpeakerEnabled);

    }

    /**
     * Dispatches the attachment and info menu items. Camera, gallery, audio and patient record are
     * refused during a call and ask before replacing an existing preview; audio is refused
     * outright when VOICE_PAGE_LENGTH is 0. The info item opens the recipient list for policy
     * groups, groups and broadcasts, or the single participant's details.
     */
    @Override
    public void onAttachmentSelected(int menuId) {
        // Adding people is refused during a call.
        if (menuId == R.id.layout_menu_item_add_people || menuId == R.id.menu_item_add_people) {
            if (MCController.getInstance().isCallMode()) {
                Toast.makeText(actContext, R.string.group_warning_during_call, Toast.LENGTH_SHORT).show();
                return;
            }
            extractRecipientAddressList();
            if (!MobileCare.sIsTablet) {
                Intent intent = new Intent(actContext, MCAllContact.class);
                intent.putExtra("contact_type", MCConstants.MESSAGE_CONTACT);
                intent.putExtra("isFwdMsg", msgFwdFlag);
                // The current recipients go to the picker as not editable.
                intent.putParcelableArrayListExtra("selected_non_editable_contact", addedContactList);
                startActivity(intent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("contact_type", MCConstants.MESSAGE_CONTACT);
                bundle.putBoolean("isFwdMsg", msgFwdFlag);
                bundle.putParcelableArrayList("selected_non_editable_contact", addedContactList);
                bundle.putInt("selectedId", R.id.my_favorite);
                // Tablets show the contact list as a dialog fragment that opens on favorites.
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
            if (MCController.VOICE_PAGE_LENGTH == 0) {
                showAudioRecAlert();
            } else {
                if (MCController.getInstance().isCallMode()) {
                    Toast.makeText(actContext, R.string.voice_warning_during_call, Toast.LENGTH_SHORT).show();
                } else {
                    if (mPreviewLayout.getVisibility() == View.VISIBLE) {
                        confirmAndProceed(menuId);
                    } else {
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
            // Concatenating with an empty string turns a null thread id into the text null, so
            // this check cannot throw.
            if (("" + this.mThreadId).contains("_policy_group")) {
                ArrayList<String> recipientList = new ArrayList<>();
                recipientList.addAll(extractRecipientIdList());
                if (mConversationList.size() > 0) {
                    // Policy group members come from the newest message's group, without the
                    // current user.
                    final Message message = mConversationList.get(mConversationList.size() - 1);
                    final Group group = message.getGroupMessageDetails();
                    if (group != null && group.getGroupUsers() != null) {
                        recipientList.clear();
                        for (final GroupUser groupUser : group.getGroupUsers()) {
                            if (!groupUser.getUserName().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                                recipientList.add(groupUser.getUserName());
                            }
                        }
                    }
                }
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
                // Anything else is one-to-one, whose participant details are opened.
                showParticipantDetails();
            }
        } else if (menuId == R.id.menu_item_template || menuId == R.id.layout_menu_item_template) {
            // The keyboard is hidden so the template popup is not covered.
            MCUtil.hideKeyboard(actContext, mMessageBox);
            fetchTemplates();
        }
    }

    /**
     * Freemium users with patients disabled get an error message. Tablets save the compose state
     * and show the patient list as a dialog fragment; phones start MCPatientListScreen and wait
     * for its result.
     */
    private void launchEchart() {
        if (MobileCare.getAppUser() != null && MobileCare.getAppUser().isFreemiumUser() &&
                MobileCare.getAppUser().isPatientDisabled()) {
            MCUtil.showErrorMessageForFreemiumService(actContext, actContext.getResources().getString(R.string.lbl_my_patient),
                    actContext.getResources().getString(R.string.error_message_on_my_patient),
                    actContext.getResources().getString(R.string.feature_message_on_my_patient),
                    R.drawable.ic_menu_patients_grey_24dp);
        } else {
            if (MobileCare.sIsTablet) {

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
                startActivityForResult(intent, REQUEST_CODE_PATIENT_LOOKUP);
            }

        }
    }

    /**
     * Handles the phone options menu; the call items ask first when a message is pending.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MCUtil.performClickVibrate();
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_add_people) {
            onAttachmentSelected(R.id.menu_item_add_people);
        } else if (itemId == R.id.menu_item_audio_call) {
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
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the recipient if needed. Device type 1 without web calling enabled shows a toast;
     * otherwise the call screen starts with callerId, using the decoded id as the name when
     * callerName is missing or the text null.
     */
    private void makeAudioCall() {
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
        if ((mRecipientDetails != null) &&(mRecipientDetails.getLoginDeviceType() == 1)&& (!MCController.getInstance().isWebCallingEnabled())) {
            Toast.makeText(actContext, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT).show();
        } else {
            if (callerId != null) {
                if (callerName == null || callerName.equalsIgnoreCase("null"))
                    callerName = MCUtil.decodePhoneNumber(callerId);
                MCCallScreen.actionOutgoingCall(actContext, false, callerName, callerId);
            }
        }
    }

    /**
     * Video version of makeAudioCall, with the same checks.
     */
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

    /**
     * Saves what onCreateView restores: the image attachment name, the thread id and the tags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putString("imageAttachmentName", mImageName);
        savedState.putString("threadId", mThreadId);
        savedState.putSerializable("tagList", mTagList);
    }

    /**
     * Resets the static flags this fragment sets, unregisters the phone receiver and closes any
     * open action bar.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isPendingMessage = false;
        MCUtil.IS_GROUP_THREAD = false;
        if (!MobileCare.sIsTablet) {
            LocalBroadcastManager.getInstance(actContext).unregisterReceiver(mContactReceiver);
        }
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Sets the items for a single selection. Own messages can be recalled unless their status is
     * 0, 5 or 2 or they are in a broadcast or policy thread; retry shows for status 5, or for 2
     * outside groups; info is hidden in broadcasts and policy threads. Meeting messages can be
     * forwarded only by their sender.
     */
    private void showRespectiveActionMenu() {
        if (msgReplyMenuItem != null) {
            msgReplyMenuItem.setVisible(false);
        }
        MCUtil.hideKeyboard(getView());
        ArrayList<Message> msgList = mConversationListAdapter.getSelectedMessages();
        int size = msgList.size();
        // With more than one message selected, updateActionMenu has already set the items.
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
                if (message.getResponseStatus() == 0 ||
                        message.getResponseStatus() == 5 ||
                        message.getResponseStatus() == 2 ||
                        message.getThreadId().contains("_broadcast_") || message.getThreadId().contains("_policy_group")) {
                    recallMenuItem.setVisible(false);
                } else {
                    recallMenuItem.setVisible(true);
                }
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
                if (message.getThreadId().contains("_policy_group")) {
                    messageInfoMenuItem.setVisible(false);
                }
            } else {
                recallMenuItem.setVisible(false);
            }
            if (message.getMeetingDetails() != null && message.getMeetingDetails().getConferenceId() != null) {
                if (message.getSenderId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                    forwardMenuItem.setVisible(true);
                } else {
                    forwardMenuItem.setVisible(false);
                }
            }
            // Policy rules run last and may show reply for members who cannot send in a REPLY
            // group.
            handleGroupPolicy();
        }
    }

    /**
     * A copy of the selection goes to DeleteMessageTask, so later changes to the selection do not
     * change what is deleted.
     */
    private void showDeleteConfirmationDialog(final ArrayList<Message> deleteList) {
        mConversationListView.smoothScrollToPosition(mConversationListView.getFirstVisiblePosition());
        int delSize = deleteList.size();
        final ArrayList<Message> finalSelMsg = new ArrayList<>(deleteList);
        final MCCustomDialog alertDialog;
        if (delSize == 1) {
            alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM,
                    false, R.string.delete_message, R.string.delete_message_confirmation);
        } else {
            alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM,
                    false, R.string.delete_message, R.string.delete_messages_confirmation);
        }
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);

        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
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

    /**
     * Shown when the thread has one message or fewer.
     */
    private void showLastMessageDeleteDialog() {
        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_INFO,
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

    /**
     * Shown when every message is selected.
     */
    private void showCannotDeleteAllDialog() {
        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_INFO,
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


    /**
     * Resends one stored message. Status 2 stores it again as a new message under a fresh id,
     * addressed to the first recipient only; other states resend the existing id. A recipient
     * whose computed status is 0 stops the resend.
     */
    private void resendUndeliveredMessage(String msgId, int resState) {
        ArrayList<Message> pagers = null;
        try {
            pagers = MobileCare.getMCStorage().getMessages(msgId, 1, 0, 0, 0);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("resendUndeliveredPager", e);
        }
        ArrayList<Contact> patientDetails = null;
        if (pagers != null && pagers.size() > 0) {
            String newrowid = msgId;
            // A fresh message id is needed when the message is added again as a new one
            if (resState == 2) {
                newrowid = MCUtil.generateMessageId();
            }
            Message pager = pagers.get(0);
            if (pager != null) {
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
                        mRecipientAwayStatus = MCUtil.getUserAwayStatus(recipientUser.getMCStatus(),
                                recipientUser.getSipStatus(), pager.getPriority().equalsIgnoreCase("CRITICAL"), recipientUser.getLoginDeviceType());
                        showOfflineUserStatusMessage(recipientUser, false);
                    }
                } catch (UnavailableStorageException e) {
                    LogAdapter.trace("getUserById", e);
                }
                // If the recipient is not in storage, mRecipientAwayStatus keeps its earlier value
                // for this check.
                if (mRecipientAwayStatus == 0)
                    return;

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
     * Shows deselect-all when everything is selected and select-all otherwise, once the menu items
     * exist.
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
     * Fills the contact popup's views. Flag 1 sets the forward texts and anything else the
     * add-to-group texts. The source radio group appears only with a valid AnyDoc licence, and the
     * last chosen source is checked again.
     */
    private void initContactSelPoupViews(View view, int flag) {
        TextView headerPopupTitle;
        headerPopupTitle = (TextView) view.findViewById(R.id.header_title);
        if (flag == 1) {
            headerPopupTitle.setText(R.string.lbl_fwdmsg_title);
            ((TextView) view.findViewById(R.id.header_message)).setText(R.string.lbl_fwdmsg_message);
        } else {
            headerPopupTitle.setText(R.string.lbl_add_to_group);
            ((TextView) view.findViewById(R.id.header_message)).setText(R.string.title_select_contact);
        }

        userBox = (AutoCompleteTextView) view.findViewById(R.id.recipient_box);
        btnClose = (TextView) view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
        btnDone = (TextView) view.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);
        selectedContactLayout = (RelativeLayout) view.findViewById(R.id.sel_contact_layout);
        profilePic = (ImageView) view.findViewById(R.id.contact_list_profile_icon);
        contactFullName = (TextView) view.findViewById(R.id.contact_full_name);
        contactFullName.setEllipsize(TextUtils.TruncateAt.END);
        contactFullName.setMaxLines(3);

        role = (TextView) view.findViewById(R.id.contact_role);
        dept = (TextView) view.findViewById(R.id.contact_department);
        mcStatusPic = (ImageView) view.findViewById(R.id.msg_status_icon);
        contactOnCallPic = (ImageView) view.findViewById(R.id.call_status_icon);
        clientType = (TextView) view.findViewById(R.id.contact_client_type);

        radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup_contact_category);
        if (MCLicenseManager.isAnyDocEnabled()) {
            if (!MCLicenseManager.isAnyDocExpired()) {
                radioGroup.setVisibility(View.VISIBLE);
            }
        }
        if (radioButtonSelected != 0) {
            radioGroup.check(radioButtonSelected);
        }
    }

    /**
     * Tablet popup for picking a recipient. Typing three or more characters searches after
     * cancelling the previous search, the radio group switches the source, and a picked contact is
     * shown for confirmation. Departments and the user themself are refused, and so are existing
     * recipients unless forwarding.
     */
    private void showContactSelectionPopup(int flagForward) {

        btnAddUser.setClickable(false);
        addUserLayout.setClickable(false);
        userAvtarDownloader = UserAvtarDownloader.getInstance();
        userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
                MobileCare.app.getResources(), R.drawable.avatar));

        LayoutInflater inflater = (LayoutInflater) actContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupwindowview = inflater.inflate(
                R.layout.contact_selection_screen, null);

        contactSelectionPoup = new Dialog(actContext);
        contactSelectionPoup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactSelectionPoup.addContentView(popupwindowview,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        contactSelectionPoup.setCancelable(true);
        contactSelectionPoup.getWindow().getAttributes().gravity = Gravity.TOP;
        initContactSelPoupViews(popupwindowview, flagForward);
        contactSelectionPoup.show();
        userBox.requestFocus();

        //perform action on radiobutton click
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (serverUserList != null) {
                    serverUserList.clear();
                }
                // Changing the source reruns the search with the current text, after clearing the
                // old results.
                radioButtonSelected = checkedId;
                if (enteredText != null && enteredText.length() > 0) {
                    searchContact(enteredText);
                }
            }
        });

        userBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (mSearchContactsTask != null && !mSearchContactsTask.isCancelled()) {
                    mSearchContactsTask.cancel(true);
                }

                enteredText = s.toString().trim();
                // Fewer than three characters start no search: 'Jo' does nothing, 'Joh' searches.
                if (enteredText.length() >= 3) {
                    searchContact(enteredText);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        userBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MCUtil.performClickVibrate();
                Address previousContact = selectedContact;
                selectedContact = (Address) (parent.getAdapter().getItem(position));
                // Contact type 1 cannot be added, so the earlier pick is restored.
                if (selectedContact.getContactType().equals("1")) {
                    Toast.makeText(actContext, actContext.getString(R.string.cannot_add_department), Toast.LENGTH_SHORT).show();
                    selectedContact = previousContact;
                    userBox.setText("");
                    userBox.requestFocus();
                } else if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(selectedContact.getUserId())) {
                    Toast.makeText(actContext, actContext.getString(R.string.self_message_error), Toast.LENGTH_SHORT).show();
                    selectedContact = previousContact;
                    userBox.setText("");
                    userBox.requestFocus();
                } else {
                    String key;
                    // selected contact in is recipient number
                    if (selectedContact.getAddressType() == 6) {
                        key = selectedContact.getPhoneNumber();
                    } else {
                        key = selectedContact.getUserId();
                    }
                    // msg forward
                    if (!msgFwdFlag && mRecipientMap.containsKey(key)) {
                        Toast.makeText(actContext, R.string.msg_contact_already_added, Toast.LENGTH_SHORT).show();
                    } else {
                        // Done appears only after a valid pick.
                        btnDone.setVisibility(View.VISIBLE);
                        selectedContactLayout.setVisibility(View.VISIBLE);
                        showSelectedContactView(selectedContact);
                    }
                    userBox.setText("");
                    userBox.requestFocus();
                }

            }
        });
        btnAddUser.setClickable(true);
        addUserLayout.setClickable(true);
    }

    /**
     * Runs the search on the pool executor and keeps the task so the next keystroke can cancel it.
     */
    private void searchContact(final String enteredText) {
        //creating an asynctask object & pass key (String) parameter to execute the query
        mSearchContactsTask = new SearchContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, enteredText);
    }

    /**
     * Fills the selected-contact card: name, avatar, role and department outside Unify mode, and
     * status and on-call icons from the contact's status values.
     */
    private void showSelectedContactView(Address selectedContact) {
        String fullName = MCUtil.formatName(selectedContact.getTitle(),
                selectedContact.getFirstName(), selectedContact.getLastName());
        contactFullName.setText(fullName);

        if (selectedContact.getUserId() != null) {
            userAvtarDownloader.downloadUserAvtar(selectedContact.getUserId(), selectedContact.getAvtarLastUpdatedTime(), profilePic, fullName);
        }

        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
            role.setVisibility(View.INVISIBLE);
        } else {

            if (selectedContact.getRole() != null
                    && selectedContact.getRole().length() > 0
                    && !selectedContact.getRole().equals("null")) {
                role.setVisibility(View.VISIBLE);
                role.setText(selectedContact.getRole());
            } else {
                role.setVisibility(View.GONE);
            }

            dept.setText(selectedContact.getDepartment());

        }
        int mcStatus = selectedContact.getMCStatus();

        switch (mcStatus) {
            case 0:
            case 3:
            case 4:
                mcStatusPic.setBackgroundResource(R.drawable.away_gray);
                clientType.setVisibility(View.GONE);
                break;

            case 1:
                if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
                    mcStatusPic.setBackgroundResource(R.drawable.away_gray);
                    clientType.setVisibility(View.GONE);
                } else {
                    mcStatusPic.setBackgroundResource(R.drawable.call_on);
                    clientType.setVisibility(View.VISIBLE);
                }
                MCUtil.setUserClientType(actContext, clientType,
                        selectedContact.getLoginDeviceType(),
                        actContext.getResources().getColor(R.color.green));
                break;

            case 2:
                mcStatusPic.setBackgroundResource(R.drawable.red_busy);
                clientType.setVisibility(View.VISIBLE);
                MCUtil.setUserClientType(actContext, clientType,
                        selectedContact.getLoginDeviceType(),
                        actContext.getResources().getColor(R.color.red));
                break;
            case 6:
                mcStatusPic.setBackgroundResource(R.drawable.secure_msg);
                clientType.setVisibility(View.GONE);
                break;

        }

        int onCallStatus = selectedContact.getOnCallStatus();

        switch (onCallStatus) {
            case 0:

                contactOnCallPic.setVisibility(View.GONE);

                break;

            case 1:
                contactOnCallPic
                        .setBackgroundResource(R.drawable.online_icon);
                contactOnCallPic.setVisibility(View.VISIBLE);
                break;

        }

    }

    /**
     * Wires the patient popup; picking a search result saves the compose state and closes the
     * popup.
     */
    private void initPatientSelPoupViews(View view) {

        ((TextView) view.findViewById(R.id.header_message)).setText(R.string.lbl_sel_patient_add_msg);
        userBox = (AutoCompleteTextView) view.findViewById(R.id.patient_box);
        btnClose = (TextView) view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
        patientListView = (ListView) view.findViewById(R.id.patient_list);
        userBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                MCUtil.performClickVibrate();
                saveScreenState();

                EChartPatient patientDeatils = searchPatientList.get(position);
                patientSelectionPoup.dismiss();
                patientSelectionPoup = null;

            }
        });

    }

    /**
     * Loads the user's own patients on a plain thread, searches on three or more characters, and
     * loads again when the box is cleared. showPatients posts its results through mHandler.
     */
    private void showPatientSelectionPopup() {
        btnPatientRecord.setClickable(false);
        layoutPatientRecord.setClickable(false);
        if (!MobileCare.getAppUser().isPatientLinkEnabled()) {
            Toast.makeText(actContext, actContext.getString(R.string.patient_disabled_msg), Toast.LENGTH_LONG).show();

        } else {
            userAvtarDownloader = UserAvtarDownloader.getInstance();
            userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
                    MobileCare.app.getResources(), R.drawable.avatar));

            LayoutInflater inflater = (LayoutInflater) actContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupwindowview = inflater.inflate(
                    R.layout.patient_selection_screen, null);

            patientSelectionPoup = new Dialog(actContext);
            patientSelectionPoup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            patientSelectionPoup.addContentView(popupwindowview,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            patientSelectionPoup.setCancelable(true);
            patientSelectionPoup.getWindow().getAttributes().gravity = Gravity.TOP;
            initPatientSelPoupViews(popupwindowview);
            patientSelectionPoup.show();

            // load the user's own patient list in the background
            new Thread(new Runnable() {
                public void run() {
                    showPatients(null);
                }
            }).start();

            userBox.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    final String key = s.toString();
                    if (key.length() >= 3) {
                        new Thread(new Runnable() {
                            public void run() {
                                showPatients(key);
                            }
                        }).start();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        new Thread(new Runnable() {
                            public void run() {
                                showPatients(MobileCare.getAppUser().getUserId());
                            }
                        }).start();
                    }
                }
            });
            btnPatientRecord.setClickable(true);
            layoutPatientRecord.setClickable(true);
        }
    }

    /**
     * Runs off the UI thread. A null key fetches the user's own list into patientList and posts 3;
     * any other key searches into searchPatientList and posts 2. Clearing the box passes the user
     * id as the key, so it takes the search path.
     */
    private void showPatients(String key) {
        try {
            if (key == null) {

                patientList = (ArrayList<EChartPatient>) MCController.getInstance().fetchEchartPatientsList(MobileCare.getAppUser().getUserId(), "self");
            } else {

                searchPatientList = (ArrayList<EChartPatient>) MCController.getInstance().fetchEchartPatientsSearchList(key);
            }
        } catch (NetworkException | IOException | EChartException e) {
            LogAdapter.error("ConversationFragment", "showPatients->fetchEchartPatientsSearchList  and fetchEchartPatientsList");
        }

        if (key == null)
            mHandler.sendEmptyMessage(3);
        else
            mHandler.sendEmptyMessage(2);

    }

    /**
     * Copies the compose state into the tablet container with screen mode 2, which onStart reads
     * back. With any other host the cast fails and is only logged.
     */
    public void saveScreenState() {
        try {
            MCTMessageContainer activityInstance = (MCTMessageContainer) getActivity();
            activityInstance.setScreenMode(2);
            activityInstance.setMsgText(mMessageBox.getText().toString());
            activityInstance.setMsgImportance(mIsImportant);
            activityInstance.setThreadId(mThreadId);
            activityInstance.setRecipientMap(mRecipientMap);
            activityInstance.setPatientId(mPatientId);
            activityInstance.setPatientMRN(mPatientMRN);
            activityInstance.setPatientName(mPatientName);
            activityInstance.setReportId(mReportId);
            activityInstance.setreportName(mReportName);
            activityInstance.setLabResultId(mLabResultId);
            activityInstance.setOrderNumber(mOrderNumber);
            activityInstance.setOrdertype(mOrderType);
            activityInstance.setmVisiDeviceType(mVisiDeviceType);
            // The tag is saved only while it is shown.
            if (tagLayout.getVisibility() == View.VISIBLE) {
                if (null != previousTagName) {
                    activityInstance.setTagName(previousTagName);
                }

            }
        } catch (ClassCastException e) {
            LogAdapter.debug("ConversationFragment",
                    "MessageComposeFragment->patientSelectListener->ClassCastException");
        }
    }

    /**
     * Writes each contact's presence to storage; a failure for one contact is logged and the loop
     * goes on.
     */
    private void refreshDBContacts(ArrayList<Address> serverUserList) {
        for (Address user : serverUserList) {
            try {
                MobileCare.getMCStorage().updateUserPresence(user);
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("refreshDBContacts", e);
            }
        }

    }

    /**
     * Adds contacts from the phone picker. Forwarding first clears the recipients. Keys are phone
     * numbers for address type 6 and user ids otherwise, and a duplicate shows a toast. Inactive
     * users are left out of the map that is passed on; then the tablet callback gets it, or on
     * phones this activity finishes and a new compose or forward screen starts.
     */
    public void addContact(ArrayList<Address> serverUserList) {
        if (msgFwdFlag && serverUserList != null) {
            mRecipientMap.clear();
        }
        for (Address address : serverUserList) {

            String key;
            if (address.getAddressType() == 6) {
                key = address.getPhoneNumber();
            } else {
                key = address.getUserId();
            }

            if (mRecipientMap.containsKey(key)) {
                Toast.makeText(actContext, R.string.msg_contact_already_added,
                        Toast.LENGTH_SHORT).show();
            } else {
                // A single covering contact whose id is the current user is refused.
                if (serverUserList.size() == 1 && address.isCovering007()) {
                    String userId = address.getUserId();
                    if (userId.equalsIgnoreCase(MobileCare.getAppUser()
                            .getUserId())) {
                        Toast.makeText(actContext,
                                getString(R.string.self_message_error),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    String firstName = address.getUser007().getFirstName();
                    String lastName = address.getUser007().getLastName();
                }
                mRecipientMap
                        .put(key,
                                new Contact(key, address.getTitle(), address
                                        .getFirstName(), address.getLastName(),
                                        address.getUserId(), address
                                        .getPhnBookType()));
            }

            if (!addedContactList.contains(address)) {
                addedContactList.add(address);
            }
        }

        // The group flag follows the new recipient count.
        MCUtil.IS_GROUP_THREAD = mRecipientMap.size() != 1;

        // inactive users are left out of the recipients passed on
        ArrayList<String> deleteList = new ArrayList<String>();
        Address mUser;
        // The filter works on a copy, so mRecipientMap itself keeps inactive users.
        HashMap<String, Contact> tempMap = new HashMap<>(
                mRecipientMap);
        for (Map.Entry<String, Contact> entry : tempMap.entrySet()) {
            try {
                mUser = MobileCare.getMCStorage().getUserById(entry.getKey());
                if (mUser != null) {
                    if (!mUser.isUserActive()) {
                        deleteList.add(entry.getKey());
                    }
                }
            } catch (Exception e) {
            }
        }
        for (String key : deleteList) {
            tempMap.remove(key);
        }
        ParcelableMap recipientMap = new ParcelableMap(tempMap);

        if (MobileCare.sIsTablet) {
            mUserAddedCallback.onUserAddedToGroup(recipientMap);
        } else {
            actContext.finish();
            if (msgFwdFlag) {
                MCConversationScreen.actionForwardMessage(actContext,
                        recipientMap, selMsgId, false, -1);
            } else {
                MCConversationScreen.actionComposeMessage(actContext,
                        recipientMap, false, 1, null);
            }
        }
    }

    /**
     * Phone options menu. Broadcast threads get none. Groups hide calls; for one recipient, video
     * needs a valid licence, and an id without @ hides video and hides audio without a valid IPBX
     * licence. Policy groups hide add and calls.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (MCUtil.IS_BROADCAST_THREAD) {
            return;
        }
        actContext.getMenuInflater().inflate(R.menu.menu_conversation, menu);
        videoItem = menu.findItem(R.id.menu_item_video_call);
        audioItem = menu.findItem(R.id.menu_item_audio_call);
        addPeople = menu.findItem(R.id.menu_item_add_people);

        if (mRecipientMap.size() > 1) {
            audioItem.setVisible(false);
            videoItem.setVisible(false);
        } else {
            if (MCLicenseManager.isVideoEnabled()) {
                if (MCLicenseManager.isVideoExpired()) {
                    videoItem.setVisible(false);
                }
            } else {
                videoItem.setVisible(false);

            }
            if (userIdList != null) {
                if (!userIdList.get(0).contains("@")) {
                    videoItem.setVisible(false);

                    if (MCLicenseManager.isIPBXEnabled()) {
                        if (MCLicenseManager.isIPBXExpired()) {
                            audioItem.setVisible(false);
                        }
                    } else {
                        audioItem.setVisible(false);
                    }
                }
            }
        }

        if (group != null) {
            addPeople.setVisible(false);
            audioItem.setVisible(false);
            videoItem.setVisible(false);
        }
        // Runs the deleted-user check so an inactive recipient also hides these items.
        checkForDeletedUser();
    }

    /**
     * Sets IS_BROADCAST_THREAD. For broadcast threads the input is shown only when the thread id
     * starts with the user's id and the user may broadcast; others see a hint. Broadcasts also
     * hide add-user and patient record.
     */
    private void handleBroadcastThread() {
        if (isBroadcastConversationView()) {
            MCUtil.IS_BROADCAST_THREAD = true;
            UserProfile userProfile = MobileCare.getAppUser();
            if (mThreadId.startsWith(userProfile.getUserId()) && userProfile.isBroadcastEnabled()) {
                mSendPagerLayout.setVisibility(View.VISIBLE);
                mReplyHintTextView.setVisibility(View.GONE);
            } else {
                mSendPagerLayout.setVisibility(View.GONE);
                mReplyHintTextView.setVisibility(View.VISIBLE);
                mReplyHintTextView.setText(actContext.getString(R.string.broadcast_reply_hint));
            }
        } else {
            MCUtil.IS_BROADCAST_THREAD = mIsBroadcastMessage;
        }
        if (MCUtil.IS_BROADCAST_THREAD || mIsBroadcastMessage) {
            if (MobileCare.sIsTablet) {
                btnAddUser.setVisibility(View.GONE);
                addUserLayout.setVisibility(View.GONE);
            }
            layoutPatientRecord.setVisibility(View.GONE);
        }
    }
    /**
     * Applies broadcast and policy group rules to the input bar, hint and header. Broadcast
     * threads go to handleBroadcastThread. A policy thread without group data becomes read-only. A
     * licensed policy group hides calls, follows the group's patient access, makes closed groups
     * read-only, sets the icon by policy and shows members who cannot send a hint per policy; a
     * user not in the group gets read-only. Other threads run checkForDeletedUser.
     */
    private void handleGroupPolicy(){
        if (MCUtil.IS_BROADCAST_THREAD){
            if (msgReplyMenuItem != null)
                msgReplyMenuItem.setVisible(false);
            handleBroadcastThread();
            return;
        }else {
            // The input is shown first and each rule below may hide it again.
            mSendPagerLayout.setVisibility(View.VISIBLE);
            mReplyHintTextView.setVisibility(View.GONE);
            if (msgReplyMenuItem != null)
                msgReplyMenuItem.setVisible(false);
        }
        if (group == null && mThreadId.contains("_policy_group")) {
            loadLayout.setVisibility(View.GONE);
            mSendPagerLayout.setVisibility(View.GONE);
            if (subTitleLayout != null)
                subTitleLayout.setVisibility(View.GONE);
            mReplyHintTextView.setVisibility(View.VISIBLE);
            mReplyHintTextView.setText(actContext.getString(R.string.group_policy_not_have_permission_two_way));
        }
        if (isPolicyGroupAndLicenced()) {
            LogAdapter.debug("ConversationFragment", "" + new Gson().toJson(group));
            if (subTitleLayout != null)
                subTitleLayout.setVisibility(View.GONE);
            if (title != null)
                title.setText(group.getGroupName() + "");
            if (audioCall != null)
                audioCall.setVisibility(View.GONE);
            if (videoCall != null)
                videoCall.setVisibility(View.GONE);
            if (!group.getPatientAccess())
                layoutPatientRecord.setVisibility(View.GONE);
            if (!group.getGroupStatus()){
                mSendPagerLayout.setVisibility(View.GONE);
                mReplyHintTextView.setVisibility(View.VISIBLE);
                mReplyHintTextView.setText(actContext.getString(R.string.group_closed));
            }
            if (titleIcon != null)
            if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
                titleIcon.setImageResource(R.drawable.ic_reply_policy);
            }else if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.BROADCAST.getId())) {
                titleIcon.setImageResource(R.drawable.ic_broadcast_policy);
            }else if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.TWO_WAY.getId())) {
                titleIcon.setImageResource(R.drawable.ic_two_way_policy);
            }
            if (group.getGroupUsers() != null ) {
                if (group.getGroupStatus()){
                    // A group whose only member is the current user has no one to write to.
                    if (group.getGroupUsers().size() == 1 && group.getGroupUsers().get(0).getUserName().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                        mSendPagerLayout.setVisibility(View.GONE);
                        mReplyHintTextView.setVisibility(View.VISIBLE);
                        mReplyHintTextView.setText(actContext.getString(R.string.no_participant_in_group));
                        return;
                    }
                    for (GroupUser groupUser : group.getGroupUsers()) {
                        if (groupUser.getUserName().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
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
                                    // In a REPLY group, members who cannot send may still reply to
                                    // a message.
                                    mReplyHintTextView.setText(actContext.getString(R.string.group_policy_not_have_permission_reply));
                                    if (msgReplyMenuItem != null)
                                        msgReplyMenuItem.setVisible(true);
                                }
                            }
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
     * Besides the check, every call sets IS_GROUP_THREAD for a policy group thread id.
     */
    boolean isPolicyGroupAndLicenced(){
        if (mThreadId.contains("_policy_group"))
            MCUtil.IS_GROUP_THREAD = true;
        return group != null && mThreadId.contains("_policy_group") && MCLicenseManager.isPolicyGroupEnabled() && !MCLicenseManager.isPolicyGroupFeatureExpired();
    }

    /**
     * Fetches the group list, copies the users of the group whose id equals the thread id into the
     * current group, and saves the group JSON to storage on a separate thread.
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
            // For a one-to-one thread with an inactive or deleted recipient, hides presence, calls
            // and add-user and replaces the input with a red hint. For a group with the input
            // visible, it loads participants on a background thread and, using whatever list is
            // already loaded, makes the group read-only when every known participant is inactive.
            if (!(isPolicyGroupAndLicenced() || MCUtil.IS_GROUP_THREAD) && mRecipientDetails != null && !mRecipientDetails.isUserActive()) {
                lastSeenTime.setVisibility(View.GONE);
                if (subTitleType != null) {
                    subTitleType.setVisibility(View.GONE);
                    subTitleOnCall.setVisibility(View.GONE);
                    subTitleStatus.setVisibility(View.GONE);
                }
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
                // already holds, which an earlier call may have filled.
                final boolean loadParticipants = legacyGroupParticipantList.size() == 0;
                new Thread(() -> {
                    if (userIdList == null)
                        userIdList = extractRecipientIdList();
                    if (loadParticipants && userIdList.size() > 0) {
                        final List<Address> loadedList = new ArrayList<>();
                        for (String userId : userIdList) {
                            try {
                                Address address = MobileCare.getMCStorage().getUserById(userId + "");
                                if (address != null) {
                                    if (!MobileCare.getAppUser().getUserId().equalsIgnoreCase(address.getUserId()))
                                        loadedList.add(address);
                                } else {
                                    // A participant missing from storage clears what was collected
                                    // so far and requests its details from the server; later
                                    // participants are still added.
                                    loadedList.clear();
                                    MCController.getInstance().getUserDetails(userId + "");
                                }
                            }catch (Exception e){

                            }
                        }
                        // The loaded participants are handed over on the UI thread, where the
                        // list is read.
                        actContext.runOnUiThread(() -> {
                            // The list is filled only if still empty, so a second load does not
                            // add duplicates.
                            if (legacyGroupParticipantList.size() == 0)
                                legacyGroupParticipantList.addAll(loadedList);
                        });
                    }
                }).start();
                if (legacyGroupParticipantList.size() > 0) {
                    // The group still has a participant unless every known one is inactive
                    boolean isUserExist = false;
                    for (Address recipientDetails : legacyGroupParticipantList) {
                        // A null entry counts as active; one inactive and one active participant
                        // keep the group writable.
                        if (recipientDetails == null || recipientDetails.isUserActive()) {
                            isUserExist = true;
                            break;
                        }
                    }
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
        if (group == null)
            return;
        GroupUser currentGroupUser = null;
        for (GroupUser groupUser : group.getGroupUsers()) {
            if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(groupUser.getUserName())) {
                currentGroupUser = groupUser;
                break;
            }
        }
        // BROADCAST and TWO_WAY both address every member except the sender.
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
        // Broadcast threads are handled by handleBroadcastThread instead.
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
                // The input shows when the current user is a sender and the group has any other
                // member.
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
        // The match index becomes the scroll row. position stays 0 when no match is found, and a
        // match at index 0 is not scrolled to either.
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
     * Returning true consumes the long press at list level.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }


    /**
     * Sends queued messages. Whatever the result, it clears the new and pending flags, reloads the
     * thread so the stored status shows, and tells the host.
     */
    class SendMessageTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;
            try {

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
            mIsNewMessage = false;
            isPendingMessage = false;
            fetchThreadConversations(mThreadId);
            if (mMessageSentCallback != null) {
                mMessageSentCallback.onMessageSent(true);
            }
        }
    }


	 /**
	  * Orders by server time ascending: 100 comes before 200, and equal times compare as 0.
	  */
	 public static class TimeComparator implements Comparator<Message> {

	        @Override
	        public int compare(Message first, Message second) {

	            if (second.getServerTime() < first.getServerTime()) {
	                return 1;
	            } else if (second.getServerTime() > first.getServerTime()) {
	                return -1;
	            } else {
	                return 0; // Equal
	            }
	        }
	    }

	/**
	 * Fetches user details from the server. The default onPostExecute opens MCContactDetail;
	 * showParticipantDetails replaces it on tablets.
	 */
	private class GetuserDetailsTask extends AsyncTask<String, Void, Address> {

        @Override
        protected Address doInBackground(String... params) {

            Address address =null;
            try {

                address = MCController.getInstance().getUserDetails(params[0]);

            } catch (NetworkException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            } catch (AddressbookException e) {

                e.printStackTrace();
            }
            return  address;
        }

        @Override
        protected void onPostExecute(Address address) {

            super.onPostExecute(address);

            if(address != null) {
                MCContactDetail.actionMCContactDetail(actContext, address, null, "", true,
                        null, null);

            }

        }
    }

    /**
     * Sends one message by id and then does the same reload and host notification as
     * SendMessageTask.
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
            mIsNewMessage = false;
            isPendingMessage = false;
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
            // Phone book searches read storage at once.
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
                    // Server searches wait a second first and are dropped if cancelled during the
                    // wait or the request, so only the newest query's results are kept.
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    // Do nothing
                }
                if (!isCancelled()) {
                    AddressbookSearchFilter searchFilter = new AddressbookSearchFilter();
                    searchFilter.setSearchString(args[0]);

                    try {
                        ArrayList<Address> foundUsers = MCController.getInstance().searchServerUsers(searchFilter);
                        if (!isCancelled()) {
                            serverUserList = foundUsers;
                        }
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
            // The results are shown through mHandler case 1.
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Async task to refresh the recipient's contact status
     */
    public class RefreshContactsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Passed to refreshContactStatus; a forced refresh is requested when a thread is first
         * loaded or a message arrives.
         */
        private boolean forcedRefresh;

        public RefreshContactsTask(boolean forcedRefresh) {
            this.forcedRefresh = forcedRefresh;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogAdapter.debug("ConversationFragment", "doInBackground() called with: params = [" + params + "]");
            // Only one-to-one, non-policy threads are refreshed, but onPostExecute still redraws
            // the status.
            if (MCUtil.IS_GROUP_THREAD)
                return null;

            if (mThreadId.contains("_policy_group"))
                return null;

            try {
                if (mRecipientMap!=null && mRecipientMap.keySet().toArray()!=null && mRecipientMap.keySet().toArray()[0]!=null) {
                    String userId = (String) mRecipientMap.keySet().toArray()[0];
                    ArrayList<String> userIdList = new ArrayList<>();
                    userIdList.add(userId);
                    // Only the first recipient's status is refreshed.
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
                if (userIdList == null) {
                    userIdList = extractRecipientIdList();
                }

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

	/**
	 * Task to recall a message.
	 *
	 */
	public class RecallMessageTask extends
			AsyncTask<String, Void, Boolean> {
		
		private MCCustomProgressDialog recallMessageDialog;
		/**
		 * Cleared on a session timeout so the progress dialog is not dismissed.
		 */
		private boolean isDialogVisible=true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// recall message in progress, dont start new one as yet
			if(recallMessageDialog != null && recallMessageDialog.isShowing()){
				// ignore the recall message dialog box request.
				return ;
			}

			// The dialog is shown before the background work; an error while showing it is
			// printed.
			recallMessageDialog = new MCCustomProgressDialog(actContext, false,R.string.msg_progress_recall);
			
			try {
				recallMessageDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			
			try {
				
				try {
					// A one second wait runs before the recall request.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// exception occured
					e.printStackTrace();
				}

				result = MCController.getInstance().recallMessage(params[0]);
				
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("RecallMessageTask", e);
			} catch (IOException e) {
				LogAdapter.trace("RecallMessageTask", e);
			} catch (NetworkException e) {
				LogAdapter.trace("RecallMessageTask", e);
				if(e.getErrorCode()==NetworkAdapter.SESSION_TIMEOUT_ERROR){
					isDialogVisible =false;
				}
			}
			// On success the list is reloaded while still in the background; onPostExecute then
			// redraws it.
			if (result) {
				try {
					updateMessageListFromDatabase();
				} catch (UnavailableStorageException e) {
					LogAdapter
					.trace("RecallMessageTask", e);
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// dismiss the recall message dialog box
			if(isDialogVisible){
				if(recallMessageDialog != null && recallMessageDialog.isShowing()){
					recallMessageDialog.dismiss();
				}
			}
			// Failure shows a toast, and the list keeps the recalled message.
			if (result) {
				LogAdapter.debug("ConversationFragment", "recall Conversation");
				showConversationsList();
				if (mMessageSentCallback != null) {
					mMessageSentCallback.onMessageListUpdate(false);
				}
			} else {
				// unable to recall message
				Toast.makeText(actContext, R.string.err_msg_recall, Toast.LENGTH_SHORT).show();
			}
		}
	}	// Recall Message Task
	
	/**
	 * Task to delete messages from thread.
	 *
	 */
	public class DeleteMessageTask extends AsyncTask<ArrayList<Message>, Void, Boolean> {

		/**
		 * Same pattern as the recall task: a progress dialog, then the request, then a reload on
		 * success.
		 */
		private MCCustomProgressDialog deleteMessageDialog ;
		private boolean isDialogVisible=true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// delete message in progress, dont start new one as yet
			if(deleteMessageDialog != null && deleteMessageDialog.isShowing()){
				// ignore the delete message dialog box request.
				return ;
			}

			deleteMessageDialog = new MCCustomProgressDialog(actContext, false,R.string.msg_progress_delete);
			deleteMessageDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(ArrayList<Message> ... msgs) {
			boolean result = false;
			
			try {
				ArrayList<Message> msgList = msgs[0];
				
				// The ids of the selected messages are sent together in one delete request.
				String []  msgIds = new String[msgList.size()];
				
				for (int i = 0; i < msgList.size(); i++) {
					msgIds[i] = msgList.get(i).getId();
				}
				
				result = MCController.getInstance().deleteMessage(msgIds);
				
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("DeleteMessageTask", e);			} catch (IOException e) {
				LogAdapter.trace("DeleteMessageTask", e);			} catch (NetworkException e) {
				LogAdapter.trace("DeleteMessageTask", e);
				if(e.getErrorCode()==NetworkAdapter.SESSION_TIMEOUT_ERROR){
					isDialogVisible=false;
				}
			}
			
			if (result) {
				try {
					updateMessageListFromDatabase();
				} catch (UnavailableStorageException e) {
					LogAdapter
							.trace("DeleteMessageTask", e);
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// The action bar is closed whatever the result.
			if(actionMode != null){
				actionMode.finish();
			}
			// dismiss the delete message dialog box
			if(isDialogVisible){
				if(deleteMessageDialog != null && deleteMessageDialog.isShowing()){
					deleteMessageDialog.dismiss();
				}
			}
			if (result) {
				showConversationsList();
				
				if (mMessageSentCallback != null) {
					mMessageSentCallback.onMessageListUpdate(false);
				}
			} else {
				// unable to delete message
				Toast.makeText(actContext, R.string.err_msg_delete, Toast.LENGTH_SHORT).show();
			}
		}
	}	// Delete Message Task

	/**
	 * Task to retrieve conversations from server.
	 *
	 */
	public class PopulateConversationTask extends
			AsyncTask<Integer, Void, Void> {
		/**
		 * errorCode is 0 unless set; a positive value shows the error toast instead of the redraw.
		 */
		int errorCode = 0;
		String errorMessage = null;
		
		@Override
		protected Void doInBackground(Integer... params) {	
			
			try {					 							
				
				// reload params in controller class
				MCController.getInstance().reloadUserConfigParams();
				
				// Fetches the first page from the server after reloading the user's settings.
				ArrayList<Message> pmsgs = MCController.getInstance().
									fetchThreadConversations(mThreadId, 1);
				MCUtil.threadMap.put(mThreadId,0);
				if(pmsgs!=null){
					int msgSize = pmsgs.size();
					boolean isThreadFullyUpdated = false;
					if(msgSize>0){
						rangeStart = pmsgs.size();
						// With 20 messages more may remain; with 12 the thread is complete, and
						// threadMap is set to 1 and the header hidden. rangeStart becomes the page
						// size either way.
						if(msgSize<20){
							isThreadFullyUpdated= true;
						}
					}else {
						isThreadFullyUpdated = true;
					}
					if(isThreadFullyUpdated){
						actContext.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								MCUtil.threadMap.put(mThreadId,1);
								loadLayout.setVisibility(View.GONE);
							}
						});
					}
				}
										
			} catch (NetworkException e) {
				LogAdapter.trace("PopulateConversationTask", e);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("PopulateConversationTask", e);
			} catch (IOException e) {
				LogAdapter.trace("PopulateConversationTask", e);
			}			
			
			// The list is reloaded from storage even if the fetch failed.
			try {		
				updateMessageListFromDatabase();			
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("PopulateConversationTask", e);
			}		

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (MCController.getInstance().canPickFromGallery()) {
				layoutGallery.setVisibility(View.VISIBLE);
			}
			if(errorCode>0){
				Toast.makeText(actContext, "2131886225\n" +actContext.getString(R.string.errorCode) + " "+errorCode, Toast.LENGTH_LONG).show();
			}else {
				// On success, read receipts are sent and the list is redrawn, and the patient
				// preview is restored if a patient id is set.
				acknowledgeUnreadConversations();

				if (!mConversationList.isEmpty()) {
					LogAdapter.debug("ConversationFragment","Populate Conversation");
					showConversationsList();
					if (mPatientId != null) {
						setPatientRecordPreview();
					}
				}

			}
		}
	}	// Populate Conversations Task
	
	
	/**
	 * Task to acknowledge conversations by setting read status.
	 *
	 */
	public class AcknowledgeRead extends
			AsyncTask<ArrayList<String>, String, Boolean> {

		private ArrayList<String> messageIds = null;
		
		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			boolean acknowledged = false;
			// The ids are kept for onPostExecute, which marks them in storage.
			messageIds = params[0];

			try {
				MCController.getInstance().cancelMessageStatusNotification(
						MobileCare.app);
				
				acknowledged = MCController.getInstance().acknowledgeThreadRead(
						messageIds);
			} catch (NetworkException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			} catch (IOException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			}
			return acknowledged;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			try {
				// The ids are marked read when the server acknowledged them and unread otherwise;
				// the thread is then reloaded.
				if (result) {
					MobileCare.getMCStorage().updateMessageReadStatus(messageIds,
							true);
				} else {
					MobileCare.getMCStorage().updateMessageReadStatus(messageIds,
							false);
				}
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			}
			
			fetchThreadConversations(mThreadId);
			
			if (mMessageSentCallback != null) {
				mMessageSentCallback.onMessageListUpdate(false);
			}
		}
	}
	
	/**
	 * Task to fetch the remaining conversations of the thread in the background.
	 *
	 */
	public class BackGroundFetchTask extends
			AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... voids) {	
			
			// Loops page by page from rangeStart until a null or empty page or an error, adding
			// each page's size to rangeStart. From rangeStart 20, pages of 20, 20, 7 and 0 end
			// with rangeStart 67.
			boolean needFetch = true;
			
			while (needFetch) {
				try {					 							
					// A missing offset falls back to the local list size.
					if (rangeStart <= 0) {
						if (mConversationList.isEmpty()) {
							rangeStart = 0;
						} else {
							rangeStart = mConversationList.size();
						}
					}
					
					ArrayList<Message> pmsgs = MCController.getInstance().
							fetchThreadConversations(mThreadId, rangeStart);
					
					if (pmsgs == null) {
						// unable to fetch data or responded with empty data
						needFetch = false;
					} else {
						int msgSize = pmsgs.size();
						if (msgSize > 0) {
							// got some new messages
							rangeStart += pmsgs.size();
						} else {
							// not more messages
							needFetch = false;
						}
					}										
				} catch (NetworkException e) {
					needFetch = false;
					LogAdapter.trace("BackGroundFetchTask", e);
				} catch (UnavailableStorageException e) {
					needFetch = false;
					LogAdapter.trace("BackGroundFetchTask", e);
				} catch (IOException e) {
					needFetch = false;
					LogAdapter.trace("BackGroundFetchTask", e);
				}
			}

			// The list is reloaded once after the loop ends.
			try {		
				updateMessageListFromDatabase();			
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("BackGroundFetchTask", e);
			}		

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LogAdapter.debug("ConversationFragment","Background Fetch Task");
			showConversationsList();
		}
	}
	
	/**
	 * Task to load more conversation from server.
	 *
	 */
	public class LoadMoreConversationsTask extends
			AsyncTask<Void, Void, Void> {
		

		@Override
		protected Void doInBackground(Void... voids) {	
			try {					 							
				// A missing offset falls back to the local list size.
				if (rangeStart <= 0) {
					if (mConversationList.isEmpty()) {
						rangeStart = 0;
					} else {
						rangeStart = mConversationList.size();
					}
				}
				
				ArrayList<Message> msgs = MCController.getInstance().
				fetchThreadConversations(mThreadId, rangeStart);
				if(msgs!=null){
					if(msgs.size() > 0){
						actContext.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								handleSelectAllMenuItem(false);
							}
						});
						// Each non-empty page moves the offset forward by its size.
						rangeStart += msgs.size();
						 
					}
					
					int msgSize = msgs.size();
					boolean isMoreAvailable=false;
					if(msgSize>0){
						// A page with fewer than 20 messages, or none, hides the header and marks
						// the thread complete in threadMap.
						if (msgSize < 20) {
							isMoreAvailable=true;
						}
					}else {
						isMoreAvailable=true;
					}
					if(isMoreAvailable){
						actContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MCUtil.threadMap.put(mThreadId,1);
								loadLayout.setVisibility(View.GONE);
							}
						});
					}
				}
			} catch (NetworkException e) {
				LogAdapter.trace("LoadMoreConversationsTask", e);
			} catch (IOException e) {
				LogAdapter.trace("LoadMoreConversationsTask", e);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("LoadMoreConversationsTask", e);
			}
			

			// The list is reloaded from storage whether the fetch worked or not.
			try {		
				updateMessageListFromDatabase();			
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("LoadMoreConversationsTask", e);
			}		

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// store the position of the last visible element in current view
			curSelIndex = mConversationListView.getLastVisiblePosition();
			// The text is hidden and the progress bar shown until onPostExecute restores them.
			mMoreConversations.setVisibility(View.GONE);
			mLoadMoreProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LogAdapter.debug("ConversationFragment","Load More Task");
			showConversationsList();
			
			mLoadMoreProgress.setVisibility(View.GONE);
			mMoreConversations.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Listener for message receive updates
	 * 
	 */
	public class MessageViewListener extends MCViewListener {
		
		@Override
		public void addNewMessages(final List<Message> newMessages) {
			// Updates come from MCController and are applied on the UI thread.
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A new message clears the unseen header, tells the host, stops the reminder,
					// reloads, acknowledges and refreshes the contact status.
					if(unseenCount!=0){
						updateCountAndPosition(0);
					}
					if (mMessageListRefresh != null) {
						mMessageListRefresh.onMessageListRefresh();
					}
					
					if (mThreadId != null) {
						// stop message reminder
						MCController.getInstance().stopMessageReminder(actContext);
						
						fetchThreadConversations(mThreadId);
						
						acknowledgeUnreadConversations();
						
						// update contact data for new message recipients
						new RefreshContactsTask(true).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});
			
		}

		@Override
		public void updateMessageDeliveredStatus(final String messageId, final long deliverdTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					// Each status callback finds the message by id under the list lock, sets a
					// response status (delivered 1, read 4, accepted 6 or else 7, failed 2) and
					// redraws.
					synchronized (mConversationList) {
						int pos = 0;
						for (Message msg : mConversationList) {
							if (msg.getId().equals(messageId)) {
								
								mConversationList.get(pos).setResponseStatus(1);
								mConversationList.get(pos).setResponseTime(deliverdTime);

								LogAdapter.debug("ConversationFragment","updateMessageDeliveredStatus");
								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});			
		}

		@Override
		public void updateMessageReadStatus(final String messageId, final long readTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					synchronized (mConversationList) {
						int pos = 0;
						for (Message  msg: mConversationList) {
							if (msg.getId().equals(messageId)) {
								
								mConversationList.get(pos).setResponseStatus(4);
								mConversationList.get(pos).setReadTime(readTime);

								LogAdapter.debug("ConversationFragment","updateMessageReadStatus");
								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});			
		}

		@Override
		public void updateMessageResponseStatus(final String messageId,
				final String responseStatus,final long repTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					synchronized (mConversationList) {
						int pos = 0;
						for (Message  msg: mConversationList) {
							if (msg.getId().equals(messageId)) {
								mConversationList.get(pos).setResponseStatus(responseStatus.equals("ACCEPTED") ? 
										6 : 7);
								mConversationList.get(pos).setResponseTime(repTime);
								LogAdapter.debug("ConversationFragment","updateMessageResponseStatus");
								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});
		}

		@Override
		public void updateMessageDeliveryFailedStatus(final String messageId, final long failedTime) {
			actContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {		
					synchronized (mConversationList) {
						int pos = 0;
						for (Message msg : mConversationList) {
							if (msg.getId().equals(messageId)) {
								mConversationList.get(pos).setResponseStatus(2);							
								mConversationList.get(pos).setResponseTime(failedTime);
								LogAdapter.debug("ConversationFragment","updateMessageDeliveryFailedStatus");

								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});
		}

		@Override
		public void updateMessageDeliveryPendingStatus(final String messageId,
				final MessageStatusReport report) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (messageId != null) {

						synchronized (mConversationList) {
							int pos = 0;
							for (Message msg : mConversationList) {
								if (msg.getId().equals(messageId)) {
									// A message whose status is not 4 becomes 4; one already at 4
									// becomes 1. Report details, when present, replace its
									// receivers, department and location.
									if(mConversationList.get(pos).getResponseStatus()!= 4){
										mConversationList.get(pos).setResponseStatus(4);
									}else if( mConversationList.get(pos).getResponseStatus() != 1){
										mConversationList.get(pos).setResponseStatus(1);
									}				
									else{
										mConversationList.get(pos).setResponseStatus(3);
									}
									if(report != null){
										mConversationList.get(pos).setReceivers(report.getRecipient());
										mConversationList.get(pos).setSenderDepartment(report.getDepartment());
										mConversationList.get(pos).setSenderLocation(report.getLocation());
									}
									
									LogAdapter.debug("ConversationFragment","updateMessageDeliveryPendingStatus");

									showConversationsList();
									break;
								}
								pos = pos+1;
							}
						}
					}
				}
			});
		}

		/**
		 * Outbox removals need no change here.
		 */
		@Override
		public void removeOutboxMessage(final String messageId) {
		}

		@Override
		public void removeRecalledMessage(final String messageId) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					synchronized (mConversationList) {
						int pos = 0;
						for (Message msg : mConversationList) {
							if (msg.getId().equals(messageId)) {
								// The loop stops right after the removal, so the iterator is not
								// used again after the list changes.
								mConversationList.remove(pos);
								LogAdapter.debug("ConversationFragment","removeRecalledMessage");
								showConversationsList();
								break;
							}
							pos = pos+1;
						}
					}
				}
			});
			
		}

	}	// Message View Listener
}
