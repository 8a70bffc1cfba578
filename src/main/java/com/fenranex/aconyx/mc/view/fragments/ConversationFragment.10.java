package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for a conversation. Among other things it handles the contact and
 * patient selection popups, the recipients of the conversation and the
 * broadcast thread state.
 */
public class ConversationFragment extends Fragment implements
        View.OnClickListener, OnAttachmentSelectListener,
        MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener {

    /**
     * Recipients of this conversation. Phone-number addresses (address type 6) are keyed by phone
     * number and all others by user id. The contact picker and addContact use the same rule for
     * duplicate checks.
     */
    private HashMap<String, Contact> mRecipientMap;

    private AutoCompleteTextView userBox;
    /**
     * Grows across addContact calls and is never cleared here. contains() relies on Address
     * equality to skip repeats.
     */
    private ArrayList<Address> addedContactList = new ArrayList<Address>();
    private ArrayList<String> userIdList;

    private Activity actContext;

    private FrameLayout addUserLayout;
    private LinearLayout mSendPagerLayout;
    private EditText mMessageBox;
    private TextView contactFullName, mReplyHintTextView;
    private TextView clientType;
    private TextView role;
    private TextView dept;
    private ImageView profilePic;
    private ImageView mcStatusPic;
    private ImageView contactOnCallPic;
    private RadioGroup radioGroup;
    private RelativeLayout selectedContactLayout;
    private RelativeLayout tagLayout;
    private TextView btnAddUser, btnDone, btnClose;
    private ListView patientListView;
    private FrameLayout layoutPatientRecord;
    private Address selectedContact;

    private Dialog contactSelectionPoup;
    private Dialog patientSelectionPoup;

    private ArrayList<EChartPatient> patientList;
    private ArrayList<EChartPatient> searchPatientList;
    private ArrayList<Address> serverUserList;


    private MessageListeners.OnUserAddedListener mUserAddedCallback;
    private UserAvtarDownloader userAvtarDownloader;
    /**
     * The latest contact search. Each keystroke cancels it before a new one may start.
     */
    private AsyncTask<String, Void, Void> mSearchContactsTask = null;

    private boolean msgFwdFlag;
    private boolean mIsImportant;
    private boolean mIsBroadcastMessage;

    private Group group;

    private String selMsgId;
    private String mThreadId;
    private String mPatientMRN;
    private String mPatientName = "";
    private String mPatientId;
    private String mReportId = "";
    private String mReportName = "";
    private String mLabResultId = "";
    private String mOrderNumber = "";
    private String mOrderType = "";
    private ToggleButton btnPatientRecord;
    private String enteredText;
    private MenuItem audioItem;
    private MenuItem videoItem;
    private MenuItem addPeople;
    private String mVisiDeviceType;

    private String previousTagName = null;
    /**
     * Checked id of the contact category radio button. It is kept across popups so a reopened
     * popup shows the same category. 0 means nothing was chosen yet.
     */
    private int radioButtonSelected = 0;


    /**
     * A flag of 1 sets the forward-message headings; any other value sets the add-to-group
     * headings. This rebinds userBox, btnClose and the contact views to the given popup, so these
     * fields always point at the most recent popup.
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
        // Category buttons are shown only when AnyDoc is licensed and not expired. Otherwise they
        // keep their inflated visibility.
        if (MCLicenseManager.isAnyDocEnabled()) {
            if (!MCLicenseManager.isAnyDocExpired()) {
                radioGroup.setVisibility(View.VISIBLE);
            }
        }
        // The previous category is restored before the change listener is attached, so restoring
        // it does not start a search.
        if (radioButtonSelected != 0) {
            radioGroup.check(radioButtonSelected);
        }
    }

    /**
     * The add-user controls are made unclickable while the dialog is built and clickable again at
     * the end. If anything in between throws, they stay unclickable.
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
        // Gravity is set on the window attributes before show(), so the dialog appears at the top
        // of the screen.
        contactSelectionPoup.getWindow().getAttributes().gravity = Gravity.TOP;
        initContactSelPoupViews(popupwindowview, flagForward);
        contactSelectionPoup.show();
        userBox.requestFocus();

        //perform action on radiobutton click
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Results from the old category are dropped. A search reruns for any non-empty
                // text, even below the 3-character threshold used while typing.
                if (serverUserList != null) {
                    serverUserList.clear();
                }
                radioButtonSelected = checkedId;
                if (enteredText != null && enteredText.length() > 0) {
                    searchContact(enteredText);
                }
            }
        });

        userBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A task that has already finished is not cancelled and still delivers its result.
                if (mSearchContactsTask != null && !mSearchContactsTask.isCancelled()) {
                    mSearchContactsTask.cancel(true);
                }

                // Trimmed before the length check, so "ab " counts as 2 characters and starts no
                // search. Shorter text still cancels the pending search.
                enteredText = s.toString().trim();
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
                selectedContact = (Address) (parent.getAdapter().getItem(position));
                // Departments (contact type "1") and the signed-in user are rejected. The user id
                // comparison ignores case.
                if (selectedContact.getContactType().equals("1")) {
                    Toast.makeText(actContext, actContext.getString(R.string.cannot_add_department), Toast.LENGTH_SHORT).show();
                    userBox.setText("");
                    userBox.requestFocus();
                } else if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(selectedContact.getUserId())) {
                    Toast.makeText(actContext, actContext.getString(R.string.self_message_error), Toast.LENGTH_SHORT).show();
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
                        btnDone.setVisibility(View.VISIBLE);
                        selectedContactLayout.setVisibility(View.VISIBLE);
                        showSelectedContactView(selectedContact);
                    }
                    // Clearing the box fires onTextChanged with empty text, which cancels any
                    // running search.
                    userBox.setText("");
                    userBox.requestFocus();
                }

            }
        });
        btnAddUser.setClickable(true);
        addUserLayout.setClickable(true);
    }

    /**
     * Runs on the thread pool rather than the default serial executor, so a new search does not
     * wait behind an older one. The task is kept so the next keystroke can cancel it.
     */
    private void searchContact(final String enteredText) {
        //creating an asynctask object & pass key (String) parameter to execute the query
        mSearchContactsTask = new SearchContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, enteredText);
    }

    /**
     * The avatar is fetched only when there is a user id, so phone-number entries keep whatever
     * avatar was shown before.
     */
    private void showSelectedContactView(Address selectedContact) {
        String fullName = MCUtil.formatName(selectedContact.getTitle(),
                selectedContact.getFirstName(), selectedContact.getLastName());
        contactFullName.setText(fullName);

        if (selectedContact.getUserId() != null) {
            userAvtarDownloader.downloadUserAvtar(selectedContact.getUserId(), selectedContact.getAvtarLastUpdatedTime(), profilePic, fullName);
        }

        // App mode 1 hides the role but keeps its space (INVISIBLE) and leaves the department text
        // unchanged. A role equal to the string "null" counts as missing.
        if (MobileCare.getAppMode() == 1) {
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

        // A status not listed here leaves the icon and client type as they were set for the
        // previous contact.
        switch (mcStatus) {
            case 0:
            case 3:
            case 4:
                mcStatusPic.setBackgroundResource(R.drawable.away_gray);
                clientType.setVisibility(View.GONE);
                break;

            case 1:
                // In mode 1 the client type is still filled in even though it is hidden.
                if (MobileCare.getAppMode() == 1) {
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

        // Values other than 0 and 1 leave the on-call icon unchanged.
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
     * Reuses the userBox and btnClose fields, so after this popup they refer to the patient
     * popup's views.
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
                // State is saved to the host activity before the popup closes.
                saveScreenState();

                // The clicked position is used as an index into searchPatientList, so the dropdown
                // has to be built from that list.
                EChartPatient patientDeatils = searchPatientList.get(position);
                patientSelectionPoup.dismiss();
                // Cleared so a later check can tell that no patient popup is open.
                patientSelectionPoup = null;

            }
        });

    }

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
                    // When the box is emptied, the user's own id is used as a search key, which
                    // reports with message 2 rather than loading the "self" list.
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
     * A null key loads the user's "self" list into patientList and sends 3. Any other key searches
     * into searchPatientList and sends 2. The message is sent even after a failed fetch, in which
     * case the list keeps its previous value. Called on worker threads, so these fields are
     * written off the main thread.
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
     * Works only when the host is an MCTMessageContainer. Any other host causes a
     * ClassCastException, which is logged, and nothing is saved. The tag name is saved only when
     * the tag row is visible and a previous tag exists.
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
     * A storage failure for one user is logged, and the remaining users are still updated.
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
     * In forward mode the map is cleared first, so the message goes only to the newly picked
     * contacts. Each duplicate shows its own toast, and the loop continues.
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
                // The self check runs only for a single isCovering007 entry. Returning here also
                // skips navigation.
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

        // Static flag computed from the full map before inactive users are removed. For example,
        // with 2 recipients of whom 1 is inactive, the flag is true while the passed map holds 1
        // entry.
        MCUtil.IS_GROUP_THREAD = mRecipientMap.size() != 1;

        // inactive users are left out of the recipients passed on
        ArrayList<String> deleteList = new ArrayList<String>();
        Address mUser;
        // A copy, so mRecipientMap keeps inactive users. Users missing from storage, or whose
        // lookup throws, stay in the copy.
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
        // Removal happens after the iteration finishes, so the map is not changed while it is
        // being iterated.
        for (String key : deleteList) {
            tempMap.remove(key);
        }
        ParcelableMap recipientMap = new ParcelableMap(tempMap);

        if (MobileCare.sIsTablet) {
            mUserAddedCallback.onUserAddedToGroup(recipientMap);
        } else {
            // On phones this activity finishes first and is then used as the context for starting
            // the next screen.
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Broadcast threads get no menu. The item fields then keep their values from any earlier
        // menu.
        if (MCUtil.IS_BROADCAST_THREAD) {
            return;
        }
        actContext.getMenuInflater().inflate(R.menu.menu_conversation, menu);
        videoItem = menu.findItem(R.id.menu_item_video_call);
        audioItem = menu.findItem(R.id.menu_item_audio_call);
        addPeople = menu.findItem(R.id.menu_item_add_people);

        // Calls are offered only with a single recipient.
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
                // A first user id without "@" never gets video. Audio is offered only when IPBX is
                // licensed and not expired.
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

        // Group threads hide add-people and both call items, whatever was decided above.
        if (group != null) {
            addPeople.setVisible(false);
            audioItem.setVisible(false);
            videoItem.setVisible(false);
        }
        checkForDeletedUser();
    }

    /**
     * In a broadcast view, only the user whose id starts the thread id, with broadcast enabled,
     * may send. Everyone else sees the reply hint. Otherwise the static flag is taken from
     * mIsBroadcastMessage. onCreateOptionsMenu reads this flag when it builds the menu.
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
        // Add-user is hidden only on tablets. The patient record row is hidden on every device.
        if (MCUtil.IS_BROADCAST_THREAD || mIsBroadcastMessage) {
            if (MobileCare.sIsTablet) {
                btnAddUser.setVisibility(View.GONE);
                addUserLayout.setVisibility(View.GONE);
            }
            layoutPatientRecord.setVisibility(View.GONE);
        }
    }


}
