package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCAudioController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MCPatientListAdapter;
import com.fenranex.aconyx.mc.view.helper.MCUserTabAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.groupPolicy.GroupPolicy;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConversationFragment extends Fragment implements View.OnClickListener,
        OnAttachmentSelectListener, MCConversationAdapter.OnCompleteMessageSelectListener,
        AdapterView.OnItemLongClickListener {

    /**
     * to hold value of visibility of view.
     **/
    private boolean isVisible;

    /**
     * to indicate that a new message is being typed.
     **/
    public static boolean isPendingMessage = false;

    /**
     * Tone generator for notification sound.
     **/
    private ToneGenerator mNotificationSound;
    /**
     * to check message has been marked important.
     **/
    private boolean mIsImportant;

    /**
     * to hold thread id of selected conversation.
     **/
    private String mThreadId;
    /**
     * Tags attached with the message.
     **/
    private ArrayList<String> mTagList;
    /**
     * Message input box.
     **/
    private EditText mMessageBox;

    /**
     * to hold id of the forwarded message.
     **/
    private String fwdMsgId;

    /**
     * Autocomplete text view to input the user name.
     **/
    private AutoCompleteTextView userBox;

    /**
     * Message group and tag group container.
     **/
    private RelativeLayout tagLayout, conversationParentLayout;

    /**
     * List to store the patients list got from the server.
     **/
    private ArrayList<EChartPatient> patientList;
    /**
     * List to store the searched patients list.
     **/
    private ArrayList<EChartPatient> searchPatientList;
    /**
     * List to store the user list got from the server.
     **/
    private ArrayList<Address> serverUserList;
    /**
     * List to select the patient from the list got from server.
     **/
    private ListView patientListView;

    /**
     * Image view to show the image attached with the message.
     **/
    private ImageView mImagePreview;
    /**
     * Text View to display name of attached image.
     **/
    private TextView mImagePreviewName;
    /**
     * Media controller controller instance.
     **/
    private MCAudioController mAudioController;
    /**
     * Attachment controller instance.
     **/
    private MCAttechmentController mAttachmentController;

    /**
     * Layout shown while the conversation is loading.
     **/
    private FrameLayout loadLayout;

    /**
     * Group of the conversation.
     **/
    private Group group;

    private MCFHelper mcfHelper;
    private ToggleButton btnImportance;
    private boolean isTagRemoved;
    private boolean mIsNewMessage;

    private MessageViewListener mMessageViewListener;

    /**
     * Dialog Box to show user list in drop down.
     **/
    private Dialog contactSelectionPoup;
    // refreshes the status of the conversation recipients
    private MessageRecipientsRefreshListener mAutoRefreshListener;
    // to avoid exception caused by getActivity methods after fragment
    // detached.
    private Activity actContext;
    private String mImageName;
    private MessageListeners.OnMessageListRefreshListener mMessageListRefresh;
    private MessageListeners.OnMessageSendListener mMessageSentCallback;
    private MessageListeners.OnMessageSelectedListener mTagTapCallback;
    private MessageListeners.OnMessageDetailsChosen mRecipientsCallback;
    private MessageListeners.OnUserAddedListener mUserAddedCallback;
    private ContactListFragment.OnContactSelectedListener mContactSelectCallback;
    private MessageListeners.OnConversationLoaded conversationLoadedCallback;
    private MessageListeners.OnMessageReply mMsgReplyCallback;

    private PatientListeners.OnPatientSelectedListener mPatientSelectedCallback;
    private PatientListeners.OnReportViewingListener mPatReportViewingCallback;
    /**
     * Dialog Box to show patients in drop down.
     **/
    private Dialog patientSelectionPoup;
    private PatientHomeFragment.OnAttachmentSelectedListener mPatientAttachmentSelectedCallback;

    /**
     * to hold values selected patient id.
     **/
    private String mPatientId;
    /**
     * to hold values selected patient MRN.
     **/
    private String mPatientMRN;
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

    private String mVisiDeviceType;

    /**
     * to hold tag name attached with the message.
     **/
    private String attachedTagName;
    /**
     * Title view showing the remote user name.
     **/
    private TextView title;
    /**
     * List to store the recipient ids.
     **/
    private ArrayList<String> userIdList;
    private HashMap<String, Contact> mRecipientMap;
    /**
     * Audio call icon view.
     **/
    private ImageView audioCall;
    /**
     * Video call icon view.
     **/
    private ImageView videoCall;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register local broadcast receiver
        if (!MobileCare.sIsTablet) {
            // onAttach runs before onCreate, so actContext is already set when the receiver is
            // registered here. Only phones listen for "contact_name_from_list".
            LocalBroadcastManager.getInstance(actContext).registerReceiver(mContactReceiver,
                    new IntentFilter("contact_name_from_list"));
        }
        if (!MobileCare.sIsTablet) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These keys ("imageAttachmentName", "threadId", "tagList") must match the ones written
        // when the state was saved, or the attachment, thread and tags are lost on recreation.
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
        actContext = activity;

        // create instance of calling activity to use callback methods.
        try {
            // Each cast has its own try block, so a host activity that implements only some of
            // these interfaces still gets those callbacks. The others stay null, and every use
            // must check for null, as onResume does for conversationLoadedCallback.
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

        if (mAudioController == null) {
            mAudioController = MCAudioController.getInstance();
        }

        // A null parent layout means initViews has not run yet. The views and the state handed
        // over by the container are set up only on the first onStart, not on a restart.
        if (conversationParentLayout == null) {

            initViews();

            try {

                // Only an MCTMessageContainer host takes this branch. Any other activity throws
                // ClassCastException, which is logged and ignored.
                MCTMessageContainer activity = (MCTMessageContainer) getActivity();

                if (activity.getScreenMode() == 2) {
                    // The mode is reset to 0 before the fields are copied, so the container's
                    // saved state is applied once and not again on the next start.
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

            // With no arguments and no thread id there is nothing to show. The layout is hidden
            // and onStart returns early, so the importance toggle, text watcher and call icons are
            // not set up.
            if (arguments != null) {

                conversationParentLayout.setVisibility(View.VISIBLE);
                extractDataFromBundle(arguments);
                if (!MCUtil.IS_GROUP_THREAD) {
                    if (userIdList == null) {
                        userIdList = extractRecipientIdList();
                    }
                    // At least one recipient id must be present here.
                    String id = userIdList.get(0);

                }
            } else {

                if (mThreadId == null) {
                    conversationParentLayout.setVisibility(View.INVISIBLE);
                    return;
                }
            }
        }

        // set response priority toggle button image according to state.
        if (mIsImportant) {
            btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_red_18dp);
        } else {
            btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_gray_18dp);
        }

        // set listener on toggle button to change image according to state.
        btnImportance.setChecked(mIsImportant);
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
        setAudioViewListeners();

        if (mIsNewMessage) {
            // For a new message, a thread that already exists for the same recipients is reused
            // instead of starting a new one.
            mThreadId = checkForExistingThread();
        }

        // Check the any message is exists for the conversation
        if (mThreadId != null) {

            fetchThreadConversations(mThreadId);

            // mark thread read
            acknowledgeUnreadConversations();

            // threadMap has no entry until a thread has been populated, so both background tasks
            // start only on the first open. Only the value 1 hides the progress layout; any other
            // value leaves it shown.
            if (!MCUtil.threadMap.containsKey(mThreadId)) {
                // thread not loaded yet, populate it.
                new PopulateConversationTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Update status of contacts.
                new RefreshContactsTask(true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (MCUtil.threadMap.get(mThreadId) == 1) {
                    // hide the progress bar
                    loadLayout.setVisibility(View.GONE);
                }
            }

            // show older messages according to the download policy.
            if (isPolicyGroupAndLicenced()) {
                // Any policy other than REPLY loads older messages by simulating a tap on the load
                // layout. REPLY fetches them in the background instead.
                if (!group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
                    loadLayout.performClick();
                } else {
                    new BackGroundFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        }

        // check if tag associated with the message.
        if (mTagList == null) {
            mTagList = new ArrayList<String>();
        }

        mMessageBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // isPendingMessage is static and shared by every instance. It is only tracked
                // while composing a new message. count is the number of characters just inserted,
                // so any deletion clears the flag even when text remains.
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
                // Typing brings the tag layout back unless the user has removed the tag.
                if (!isTagRemoved && tagLayout.getVisibility() == View.GONE) {
                    displayTagLayout();
                }
            }
        });

        if (MobileCare.sIsTablet) {

            // The call icons are hidden for more than one recipient or for a broadcast view,
            // whatever the licence says.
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
                    // An id without "@" never shows video. Audio stays visible only when IPBX is
                    // enabled and not expired.
                    if (!id.contains("@")) {
                        videoCall.setVisibility(View.GONE);
                        if (!MCLicenseManager.isIPBXEnabled() || MCLicenseManager.isIPBXExpired()) {
                            audioCall.setVisibility(View.GONE);
                        }
                    }
                }
                showOfflineUserStatusMessage(getRecipientDetails(userIdList), false);
                setUserStatusTablet();
            }
        } else {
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
        handleGroupPolicy();
        handleBroadcastThread();
        // isVisible becomes true only from onResume onward.
        isVisible = true;
        if (conversationLoadedCallback != null && mThreadId != null) {
            conversationLoadedCallback.onConversationLoaded(mThreadId);
        }

        // hide notification if any for messages
        MCController.getInstance().cancelMessageNotification(
                MobileCare.app);

        mcfHelper.refreshDateFormats(actContext);
        // hide the message arrived notification bar.
        MCController.getInstance().stopMessageReminder(actContext);

        if (mMessageViewListener == null) {
            mMessageViewListener = new MessageViewListener();
        }
        MCController.getInstance().setMessageViewListener(mMessageViewListener);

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
            try {
                // 100 is the tone volume on ToneGenerator's 0–100 scale. If the generator cannot
                // be created, the exception is swallowed and mNotificationSound stays null.
                mNotificationSound = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mImageName != null && MCUtil.validateFileName(mImageName)) {

            try {

                // A null thumbnail falls back to the generic attachment icon. On success the
                // thumbnail is read a second time for display.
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

                // Only the last path segment is shown, e.g. ".../uploads/scan_01.jpg" gives
                // "scan_01.jpg".
                String[] path = new File(mAttachmentController
                        .sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH,
                                mImageName)).getAbsolutePath().split("/");
                String imageName = path[path.length - 1];
                mImagePreviewName.setText(imageName);

            } catch (IOException e) {
                e.printStackTrace();
            }

            setImagePreview();
            // This branch fetches even when mThreadId is null, unlike the else branch.
            fetchThreadConversations(mThreadId);

        } else {

            if (mThreadId != null) {
                fetchThreadConversations(mThreadId);
            }
        }

        if (fwdMsgId != null) {
            setFowardedMessageView();
        }

        if (!MobileCare.sIsTablet) {
            // Only phones hide the keyboard on resume. Tablets keep it as it is.
            MCUtil.hideKeyboard(actContext, mMessageBox);
        }


        if (mAutoRefreshListener == null) {
            mAutoRefreshListener = new MessageRecipientsRefreshListener();
        }
        MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);

        /**
         * check if there are any drafts available
         */
        Map<String, String> messageDrafts = MCController.getInstance()
                .getMessageDraftsFromPreference(actContext);

        // A draft is restored once. It is then removed and the map saved back, so reopening the
        // thread does not restore it again.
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
     * Saves the last visible list position before the status refresh, so the list can return to
     * it.
     */
    public class MessageRecipientsRefreshListener extends AutoRefreshListener {

        /*
         * Remembers the scroll position and refreshes the contacts status.
         */
        @Override
        public void refreshContactStatus() {
            curSelIndex = mConversationListView.getLastVisiblePosition();
            new RefreshContactsTask(false)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * The Handler is bound to the Looper of the thread that creates the fragment. what values: 1 =
     * server user search results, 2 = patient search results, 3 = full patient list.
     */
    @SuppressWarnings("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 1:
                    if (serverUserList != null && !serverUserList.isEmpty()) {
                        // Results that arrive after the user box has lost focus are dropped.
                        if (userBox.isFocused()) {
                            MCUserTabAdapter adapter = new MCUserTabAdapter(actContext, serverUserList);
                            userBox.setAdapter(adapter);
                            userBox.bringToFront();
                            if (contactSelectionPoup != null && contactSelectionPoup.isShowing()) {
                                // Showing a drop-down on a finishing activity fails with a window
                                // token error, so it is skipped.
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
                    // The full patient list is hidden while search text is present and shown again
                    // when the box is empty.
                    if (userBox.getText().length() > 0) {
                        patientListView.setVisibility(View.GONE);
                    } else {
                        patientListView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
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
                                // The popup is dismissed and cleared, so a later selection never
                                // reuses a stale dialog.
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
     * Receives the contacts selected from the contact list.
     **/
    private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "addressList" extra gives null, which is passed straight to addContact.
            ArrayList addressList = intent.getParcelableArrayListExtra("addressList");
            addContact(addressList);
        }
    };

}
