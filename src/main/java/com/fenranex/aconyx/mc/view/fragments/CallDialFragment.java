/*
 * Builds a dial screen where the user either types a phone number on a dial pad or picks a
 * directory contact, can attach a patient report, and then starts an audio or video call. Contact
 * and patient lookups run on short-lived background threads. They hand their lists back through
 * mHandler, whose messages 1, 2 and 3 fill the shared userBox drop-down or the patient list.
 * mCalleeId, isPhoneNumber and the patient fields hold the current selection and are read by
 * placeCall. On tablets, saveScreenState copies that selection into the host MCTPhoneContainer,
 * and onStart restores it when the host's screen mode is 4. initViews needs getView(), so it runs
 * from onStart, and onCreate relies on actContext having been set by onAttach.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCCallLogScreen;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.helper.MCPatientListAdapter;
import com.fenranex.aconyx.mc.view.helper.MCUserTabAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.tablet.MCTPhoneContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the single click listener for the dial keys, both call buttons, the remove button and
 * the popup buttons; onClick dispatches on the clicked view's id.
 */
public class CallDialFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = "MCCallDialScreen";
    private MenuItem addContact;
    /**
     * True while the callee box holds a typed number rather than a contact name. In that state the
     * text watcher strips spaces, setupCall extracts the number and uses it as both name and id,
     * and the remove button deletes characters instead of clearing the whole box.
     */
    private boolean isPhoneNumber;
    /**
     * Directory search result accepted by showUserList and read by handler message 1. It is set
     * back to null when the contact popup closes or a contact is chosen.
     */
    private ArrayList<Address> serverUserList;
    /**
     * Full patient list for the patient popup, loaded by showPatients(null) and shown by handler
     * message 3.
     */
    private ArrayList<EChartPatient> patientList;
    /**
     * Patient search hits for the userBox drop-down, loaded by showPatients with a search string
     * and shown by handler message 2.
     */
    private ArrayList<EChartPatient> searchPatientList;

    /**
     * Each popup field is null whenever its dialog is not open; btn_close uses this to decide
     * which of the two to close.
     */
    private Dialog contactSelectionPoup;
    private Dialog patientSelectionPoup;
    private Toolbar toolBar;
    /**
     * Reassigned by whichever popup was built last (contact or patient), so the handler and the
     * text watchers always act on the box of the open popup.
     */
    private AutoCompleteTextView userBox;
    private ListView patientListView;
    private TextView btnClose, btnDone;
    /**
     * Contact tapped in the drop-down but not yet applied; btn_done reads it and then clears it.
     */
    private Address selectedContact;
    /**
     * Host activity stored in onAttach. It is used instead of getActivity() for toasts, dialogs,
     * broadcasts and navigation.
     */
    private Activity actContext;
    private OnHeaderButtonPressed mHeaderButtonPressed;
    /**
     * Kept across key presses so that pressing another key while the confirmation is open does not
     * build a second dialog.
     */
    private MCCustomDialog contactRemoveDialog;
    private String calleeName;
    private LinearLayout mOne;
    private LinearLayout mTwo;
    private LinearLayout mThree;
    private LinearLayout mFour;
    private LinearLayout mFive;
    private LinearLayout mSix;
    private LinearLayout mSeven;
    private LinearLayout mEight;
    private LinearLayout mNine;
    private LinearLayout mZero;
    private LinearLayout mStar;
    private TextView mtxtStar;
    private LinearLayout mHash;
    private RelativeLayout mDialPad;
    private TextInputEditText mCalleeBox;
    private ImageView mRemoveCallee;
    private FloatingActionButton fabAudioCall, fabVideoCall;
    /**
     * Guard checked in onStart before initViews; this class does not assign it, so the null check
     * holds on each start.
     */
    @Nullable
    private RelativeLayout dialPadLayout;
    private PatientListeners.OnPatientSelectedListener mPatientSelectedCallback;
    /**
     * Read from the "extraReturnResult" argument. When true, placeCall broadcasts the callee back
     * and finishes the activity instead of calling, and initViews hides the video button.
     */
    private boolean mReturnResult = false;
    private TextInputEditText tilEditText;
    private ImageView mAddPatientAttachment;
    private CardView mPreviewAttLayout;
    private RelativeLayout mPatReportAttLayout;
    private TextView mAttPatName, mAttPatReportName;
    private ImageView btnRemoveAttachment;
    /**
     * User id of the chosen contact, or "" after the box is cleared. placeCall routes ids that
     * contain "@" to a direct outgoing call.
     */
    private String mCalleeId;
    private String mCalleeTitle, mCalleeFirstName, mCalleeLastName;
    /**
     * A non-null mPatientId means a report attachment is pending. placeCall then builds a report
     * header from this value and the eight fields that follow and sends it with the call.
     */
    private String mPatientId, mPatientMRN, mPatientName, mReportId, mReportName;
    private String mLabResultId, mOrderType, mOrderNumber;
    private MCAttechmentController mAttachmentController;
    private UserAvtarDownloader userAvtarDownloader;
    /**
     * Device flag for the attachment. It is filled from tablet arguments, the host container or
     * the patient list result, and passed last into the report header.
     */
    private String mVisiDeviceFlag;
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the fragment; worker threads post here so adapters are set on that thread. The what codes
     * are 1 for directory users, 2 for patient search hits and 3 for the full patient list.
     */
    private final Handler mHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // Results are shown only while userBox has focus; an empty or null list leaves
                    // the current adapter in place.
                    if (serverUserList != null
                            && !serverUserList.isEmpty() && userBox.isFocused()) {
                        MCUserTabAdapter serverAdapter = new MCUserTabAdapter(
                                actContext, serverUserList);
                        userBox.setAdapter(serverAdapter);
                        userBox.bringToFront();

                        // The drop-down opens only while the contact popup is still showing and
                        // the activity is not finishing, so a late result does not open a window
                        // for a closed screen.
                        if (contactSelectionPoup != null && contactSelectionPoup.isShowing() && !actContext.isFinishing()) {

                            userBox.showDropDown();
                        }
                        // Each returned user's presence is also written to local storage.
                        refreshDBContacts(serverUserList);
                    }

                    break;
                case 2:
                    // Same gate as message 1, but for patient search hits. The adapter gets true
                    // as its third argument, while the full list in message 3 uses false.
                    if (searchPatientList != null
                            && !searchPatientList.isEmpty() && userBox.isFocused()) {


                        MCPatientListAdapter patientAdapter = new MCPatientListAdapter(
                                actContext, searchPatientList, true);
                        userBox.setAdapter(patientAdapter);
                        userBox.bringToFront();

                        if (!actContext.isFinishing()) {

                            userBox.showDropDown();
                        }

                    }
                    break;
                case 3:
                    // Message 3 first closes any search drop-down, then binds the full list to
                    // patientListView and attaches its item click handler.
                    userBox.dismissDropDown();
                    if (patientList != null && !patientList.isEmpty()) {


                        MCPatientListAdapter patientAdapter = new MCPatientListAdapter(
                                actContext, patientList, false);
                        patientListView.setAdapter(patientAdapter);
                        patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                                MCUtil.performClickVibrate();

                                // Saves the callee and patient fields into a tablet host before
                                // the popup is dismissed and the field is set to null.
                                saveScreenState();
                                EChartPatient currentPatient = patientList.get(position);
                                patientSelectionPoup.dismiss();
                                patientSelectionPoup = null;
                            }
                        });

                    }
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Phone-only receiver, registered in onCreate and unregistered in onDestroy. It gets the
     * contact chosen in MCAllContact after launchContactPicker and ignores intents whose
     * contact_type differs from PICK_CONTACT_FROM_PHONE_SCREEN.
     */
    private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int contactType = -1;
            if (intent.hasExtra("contact_type")) {
                contactType = intent.getIntExtra("contact_type", -1);
            }
            if (contactType == MCConstants.PICK_CONTACT_FROM_PHONE_SCREEN) {
                // Each extra is copied only when present, so an absent one keeps the previous
                // value of its field.
                if (intent.hasExtra("recipient_id")) {
                    mCalleeId = intent.getStringExtra("recipient_id");
                }
                if (intent.hasExtra("contact_title")) {
                    mCalleeTitle = intent.getStringExtra("contact_title");
                }
                if (intent.hasExtra("contact_fname")) {
                    mCalleeFirstName = intent.getStringExtra("contact_fname");
                }
                if (intent.hasExtra("contact_lname")) {
                    mCalleeLastName = intent.getStringExtra("contact_lname");
                }

                // Cleared before setText so the text watcher keeps the spaces of the formatted
                // name instead of stripping them as it does for numbers.
                isPhoneNumber = false;
                mCalleeBox.setText(MCUtil.formatName(mCalleeTitle, mCalleeFirstName, mCalleeLastName));
                // Also disables the box, so a chosen name cannot be edited by hand.
                setCursorVisiblity(false);
                // Offers the patient attachment button, subject to the app mode and license checks
                // in setPatientRelatedView.
                setPatientRelatedView(true);
            }

        }
    };

    /**
     * Callback interface for the host to handle header (toolbar) button presses.
     */
    public interface OnHeaderButtonPressed {
        /**
         * Called with android.R.id.home when the phone toolbar's navigation icon or home menu item
         * is pressed.
         */
        void onHeaderButtonPressedListener(int menuItemId);
    }


    /**
     * Builds only the toolbar here. The dial pad and the callee box are wired in initViews from
     * onStart, because that code looks views up through getView().
     */
    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.call_dialer_screen, container, false);

        toolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Both branches set the same title; only phones get a navigation icon, and its tap is
        // forwarded to the host.
        if (MobileCare.sIsTablet) {

            toolBar.setTitle(R.string.new_call);

        } else {
            toolBar.setTitle(R.string.new_call);
            toolBar.setNavigationIcon(R.drawable.ic_menu_white_black_24dp);
            toolBar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //On Home
                    MCUtil.performClickVibrate();

                    mHeaderButtonPressed.onHeaderButtonPressedListener(android.R.id.home);

                }
            });

        }

        // The add-people item is looked up right after the menu is inflated from menu_dial_phone.
        toolBar.inflateMenu(R.menu.menu_dial_phone);

        addContact = toolBar.getMenu().findItem(R.id.menu_item_add_people);

        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int itemId = item.getItemId();

                if (itemId == android.R.id.home) {


                    if (MobileCare.sIsTablet) {
                        // Tablet
                    } else {
                        //On Phone and we are not using in any other case
                        mHeaderButtonPressed.onHeaderButtonPressedListener(android.R.id.home);
                    }

                } else if (itemId == R.id.menu_item_add_people) {
                    // Tablets open the in-place contact popup. Phones start the contact picker
                    // activity, whose choice comes back through mContactReceiver rather than as an
                    // activity result.
                    if (MobileCare.sIsTablet) {
                        showContactSelectionPopup();

                    } else {
                        launchContactPicker();
                    }
                }


                return false;
            }
        });

        LogAdapter.debug(TAG, "In CallDialFragment");

        // Requests a stable layout that is laid out as if the navigation bar were hidden.
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // extraReturnResult is read on every device type, but the patient and report fields are
        // taken from arguments only on tablets.
        Bundle extras = getArguments();
        if (extras != null) {
            mReturnResult = extras.getBoolean("extraReturnResult", false);
            if (MobileCare.sIsTablet) {
                mPatientId = extras.getString("patient_id");
                mPatientMRN = extras.getString("patient_mrn");
                mPatientName = extras.getString("patient_name");
                mReportId = extras.getString("report_id");
                mReportName = extras.getString("report_name");
                mLabResultId = extras.getString("lab_result_id");
                mOrderType = extras.getString("imaging_report_type");
                mOrderNumber = extras.getString("imaging_report_no");
                mVisiDeviceFlag = extras.getString("device_flag");
            }
        }

        // Phones register for the picker's broadcast here, using the actContext set earlier by
        // onAttach.
        if (!MobileCare.sIsTablet) {
            LocalBroadcastManager.getInstance(actContext).registerReceiver(mContactReceiver,
                    new IntentFilter("call_contact_name_from_list"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // initViews binds views and registers listeners whenever this guard is null, which is the
        // case on each start.
        if (dialPadLayout == null) {
            initViews();
        }
        // On a host that is not an MCTPhoneContainer the cast throws, and the catch also skips the
        // badge update below.
        try {
            MCTPhoneContainer fragment = (MCTPhoneContainer) getActivity();
            // Mode 4 is the value saveScreenState writes. Resetting the mode to 0 means the saved
            // callee is restored once, and the attachment button is offered again.
            if (fragment.getScreenMode() == 4) {
                fragment.setScreenMode(0);
                mCalleeBox.setText(fragment.getRecipientText());
                mCalleeId = fragment.getCalleeId();
                setPatientRelatedView(true);
                //New echart flow
                if (mPatientId == null) {
                    // The host's patient fields are used only when no patient came from arguments,
                    // so a tablet argument takes precedence over saved state.
                    mPatientId = fragment.getPatientId();
                    if (mPatientId != null) {
                        mPatientMRN = fragment.getPatientMRN();
                        mPatientName = fragment.getPatientName();
                        mReportId = fragment.getReportId();
                        mReportName = fragment.getReportName();
                        mLabResultId = fragment.getLabResultId();
                        mOrderType = fragment.getOrderType();
                        mOrderNumber = fragment.getOrderNumber();
                        mVisiDeviceFlag = fragment.getmVisiDeviceFlag();
                        showPatientRecordView(true);
                    }
                }

            }
            // Show tab and log icon notification
            MCController.getInstance().updateNotificationBadge();

        } catch (ClassCastException e) {
            LogAdapter.debug(TAG, "CallDialFragment->onStart->ClassCastException");
        }
    }

    /**
     * Uses the deprecated Activity overload to keep the host. Each cast failure is swallowed,
     * which leaves that listener null when the host does not implement the interface.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;

        // mHeaderButtonPressed is called without a null check from the phone toolbar handlers.
        try {
            mHeaderButtonPressed = (OnHeaderButtonPressed) activity;
        } catch (ClassCastException e) {
        }
        // Try to instantiate the user selected listener so we can send events
        // to the host
        try {
            mPatientSelectedCallback = (PatientListeners.OnPatientSelectedListener) actContext;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Phones record 5 in the static menu selection of MCHomeMenuAdapter each time this screen
        // resumes.
        if (!MobileCare.sIsTablet) {
            MCHomeMenuAdapter.MENU_SELECTED_ITEM = 5;
        }

    }

    private void initViews() {
        mOne = (LinearLayout) getView().findViewById(R.id.dial_one);
        mTwo = (LinearLayout) getView().findViewById(R.id.dial_two);
        mThree = (LinearLayout) getView().findViewById(R.id.dial_three);
        mFour = (LinearLayout) getView().findViewById(R.id.dial_four);
        mFive = (LinearLayout) getView().findViewById(R.id.dial_five);
        mSix = (LinearLayout) getView().findViewById(R.id.dial_six);
        mSeven = (LinearLayout) getView().findViewById(R.id.dial_seven);
        mEight = (LinearLayout) getView().findViewById(R.id.dial_eight);
        mNine = (LinearLayout) getView().findViewById(R.id.dial_nine);
        // The view with id dial_backspace acts as the star key. Its star label is made visible,
        // the backspace view is hidden, and onClick maps this id to "*" with tone 10.
        mStar = (LinearLayout) getView().findViewById(R.id.dial_backspace);
        mtxtStar = (TextView) getView().findViewById(R.id.star);
        mtxtStar.setVisibility(View.VISIBLE);


        mZero = (LinearLayout) getView().findViewById(R.id.dial_zero);
        mHash = (LinearLayout) getView().findViewById(R.id.dial_hash);
        getView().findViewById(R.id.backspace).setVisibility(View.GONE);
        // Long press on zero enters "+"
        mZero.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // Long press on zero enters "+". Returning true consumes the long click, so the
                // ordinary click that would add "0" does not also fire.
                setPhoneNumberProperties("+");

                return true;
            }
        });
        // Every key shares this fragment's onClick, which maps the view id to its character and
        // tone.
        mOne.setOnClickListener(this);
        mTwo.setOnClickListener(this);
        mThree.setOnClickListener(this);
        mFour.setOnClickListener(this);
        mFive.setOnClickListener(this);
        mSix.setOnClickListener(this);
        mSeven.setOnClickListener(this);
        mEight.setOnClickListener(this);
        mNine.setOnClickListener(this);
        mStar.setOnClickListener(this);
        mZero.setOnClickListener(this);
        mHash.setOnClickListener(this);
        fabAudioCall = (FloatingActionButton) getView().findViewById(R.id.fab_audio_call);
        fabAudioCall.setOnClickListener(this);
        fabVideoCall = (FloatingActionButton) getView().findViewById(R.id.fab_video_call);
        fabVideoCall.setOnClickListener(this);
        mCalleeBox = (TextInputEditText) getView().findViewById(R.id.tie_add_contact);
        // Watches the callee box to keep the attachment controls and number formatting in step
        // with its text.
        mCalleeBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                //no-op
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                //no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied box hides the cursor and the attachment controls. In number mode any
                // whitespace is removed: "555 123" becomes "555123". The resulting setText runs
                // this watcher again, but the second pass finds no space and stops.
                if (s.length() == 0) {
                    mCalleeBox.setCursorVisible(false);
                    setPatientRelatedView(false);
                } else if (isPhoneNumber) {
                    if (s.toString().contains(" ")) {
                        mCalleeBox.setText(s.toString().trim().replaceAll("\\s", ""));
                    }

                    setPatientRelatedView(false);
                }

            }
        });

        mCalleeBox.setCursorVisible(false);
        // The touch still reaches the box so the cursor can be placed, but the soft keyboard is
        // hidden and the event consumed, so numbers are entered only from the dial pad.
        mCalleeBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.onTouchEvent(motionEvent);
                MCUtil.hideKeyboard(actContext, view);
                return true;
            }
        });

        /**
         * Remove participants
         */
        mRemoveCallee = (ImageView) getView().findViewById(R.id.remove);
        // A short click on remove goes through onClick; the long click below clears the whole
        // callee.
        mRemoveCallee.setOnClickListener(this);
        mRemoveCallee.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // TODO : handle when callee would be a phone number
                mCalleeBox.setCursorVisible(false);
                // Clearing the text runs the watcher's empty branch, which hides the attachment
                // button and preview. setupCall uses this long click to reset the screen after a
                // call is placed.
                mCalleeId = "";
                mCalleeBox.setText("");
                return false;
            }
        });
        /**
         * Add eChart patient record attachment
         */
        mAddPatientAttachment = (ImageView) getView().findViewById(R.id.add_patient_attachment);
        // The attachment button starts hidden and is shown by setPatientRelatedView once a contact
        // is chosen.
        mAddPatientAttachment.setOnClickListener(this);
        mPreviewAttLayout = (CardView) getView().findViewById(R.id.attachment_preview_layout);
        btnRemoveAttachment = (ImageView) getView().findViewById(R.id.btn_remove_attachment);
        btnRemoveAttachment.setOnClickListener(this);
        mPatReportAttLayout = (RelativeLayout) getView().findViewById(R.id.report_attachment_layout);
        mAttPatName = (TextView) getView().findViewById(R.id.report_patient_name);
        mAttPatReportName = (TextView) getView().findViewById(R.id.report_attachment_name);

        //Check video license
        if (mReturnResult || !MCLicenseManager.isVideoEnabled() || MCLicenseManager.isVideoExpired()) {
            // Video is hidden in return-result mode and whenever the video license is absent or
            // expired.
            fabVideoCall.setVisibility(View.GONE);
        }
        // Tablet arguments that carried a patient show the report preview straight away.
        if (mPatientId != null) {
            showPatientRecordView(true);
        }
    }

    private void setupCall(boolean isVideoCall) {
        // Freemium users get an explanatory message and no call is placed.
        if (MobileCare.getAppUser() != null && MobileCare.getAppUser().isFreemiumUser()) {
            MCUtil.showErrorMessageForFreemiumService(actContext,
                    actContext.getResources().getString(R.string.lbl_anydoc),
                    actContext.getResources().getString(R.string.error_message_on_any_doc), "",
                    R.drawable.ic_call_white_36dp);
            return;
        }

        // The trimmed box text is the callee. An empty value, or one equal to either placeholder
        // string, produces the add-callee toast instead of a call.
        calleeName = mCalleeBox.getText().toString().trim();
        if (calleeName.equals("") || calleeName.equals(getString(R.string.lbl_add_contact_small)) ||
                calleeName.equals(getString(R.string.lbl_phone_number))) {
            Toast.makeText(actContext,
                    R.string.err_msg_add_callee, Toast.LENGTH_SHORT).show();
        } else {
            if (isPhoneNumber) {
                if (calleeName != null && !calleeName.trim().isEmpty()) {
                    // In number mode the extracted number serves as both name and id. It has no
                    // "@", so placeCall sends it down the conference path.
                    calleeName = MCUtil.extractPhoneNumber(calleeName);
                    // After the call starts, mRemoveCallee.performLongClick() clears the callee
                    // through the long-click listener set in initViews.
                    placeCall(calleeName, calleeName, isVideoCall);
                    // perform long click, so it could reset screen and save last mode
                    mRemoveCallee.performLongClick();
                } else {
                    Toast.makeText(actContext, R.string.phone_number_not_valid, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            } else {
                // Contact calls use the name shown in the box together with mCalleeId set by the
                // picker or popup.
                placeCall(calleeName, mCalleeId, isVideoCall);
                // perform long click, so it could reset screen and save last mode
                mRemoveCallee.performLongClick();
            }
        }
    }

    private void placeCall(String calleeName, String calleeId, boolean isVideoCall) {
        // In return-result mode no call is made. The callee is broadcast with contact_type
        // CALLING_CONTACT on the same action the picker uses, and the activity finishes.
        if (mReturnResult) {
            Intent resultIntent = new Intent("call_contact_name_from_list");
            resultIntent.putExtra("recipient_id", calleeId);
            resultIntent.putExtra("contact_full_name", calleeName);
            resultIntent.putExtra("contact_type", MCConstants.CALLING_CONTACT);

            LocalBroadcastManager.getInstance(actContext).sendBroadcast(resultIntent);
            // Finish the current activity
            actContext.finish();
        } else {

            if (mPatientId == null) {
                /*JUST make a call from dialpad screen*/
                if ( calleeId.contains("@")) {
                    // Ids containing "@" start a direct outgoing call; every other id goes to the
                    // conference join below.
                    MCCallScreen.actionOutgoingCall(actContext, isVideoCall, true, calleeName, calleeId);
                } else {
                    // DiD handling
                    String didRecipientId = null;
                    // The name is split on "#". "100#200#300" gives id "200" and name "300",
                    // "100#200" gives only the id "200", and "100#" leaves both null because split
                    // drops the trailing empty part.
                    String didRecipientName = null;
                    if (calleeName != null && !calleeName.trim().isEmpty() && calleeName
                            .contains("#")) {
                        String[] splitter = calleeName.trim().split("#");
                        if (splitter.length > 1) {
                            didRecipientId = splitter[1];
                        }
                        if (splitter.length > 2) {
                            didRecipientName = splitter[2];
                        }
                    }

                    MCCallScreen.actionJoinConferenceCall(actContext, isVideoCall, true, calleeName, calleeId,
                             didRecipientId, didRecipientName);
                }

            } else {
                /*Make calls during EChart Patient Report Sending*/
                String mPatientHeader = EChartReportAttachment.
                        getReportAttachmentHeader(mPatientId, mPatientMRN,
                                mPatientName, mReportId, mReportName, mLabResultId,
                                mOrderType, mOrderNumber, mVisiDeviceFlag);
                // With a pending patient the header travels with the call, and the "@" routing
                // above is not applied.
                MCCallScreen.actionOutgoingCallWithAttachment(actContext, isVideoCall,
                        calleeName, calleeId, mPatientHeader);

            }

        }
    }

    // This method is modular to launch EChart
    private void launchEchart() {


        // Tablets save state and show PatientListFragment as a dialog. Phones start
        // MCPatientListScreen with request code 1111, which onActivityResult handles. Both pass
        // pat_rec_att as true.
        if (MobileCare.sIsTablet) {
            saveScreenState();
            Bundle argument = new Bundle();
            argument.putBoolean("pat_rec_att", true);
            FragmentTransaction transaction = getActivity().
                    getSupportFragmentManager().beginTransaction();
            PatientListFragment frag = new PatientListFragment();
            frag.setArguments(argument);
            frag.show(transaction, "TAG_PATIENT_LIST");
        } else {
            Intent patientListIndent = new Intent(actContext, MCPatientListScreen.class);
            patientListIndent.putExtra("pat_rec_att", true);
            startActivityForResult(patientListIndent, 1111);
        }
    }

    /**
     * <p>
     * This initialize patient select dialog layout.
     * In this layout we define all ui controller which are used as common.
     *
     * @param poupLayout
     */
    private void initPatientSelPoupViews(@NonNull View poupLayout) {

        // Binds the patient popup. userBox now points at the patient search box, replacing any
        // contact popup box.
        TextView txtHeaderMessage = (TextView) poupLayout.findViewById(R.id.header_message);
        txtHeaderMessage.setText(R.string.lbl_sel_patient_add_msg);
        userBox = (AutoCompleteTextView) poupLayout.findViewById(R.id.patient_box);
        btnClose = (TextView) poupLayout.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
        patientListView = (ListView) poupLayout.findViewById(R.id.patient_list);

        // The tapped position indexes searchPatientList, the list from which message 2 built the
        // drop-down adapter.
        userBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position,
                                    long id) {
                MCUtil.performClickVibrate();

                saveScreenState();
                EChartPatient currentPatient = searchPatientList.get(position);
                patientSelectionPoup.dismiss();
                patientSelectionPoup = null;
            }



        });
    }

    /**
     * <p>
     * This shows up the patient selection list
     */
    private void showPatientSelectionPopup() {
        // Only users with patient link enabled get the popup; others see a long toast.
        if (!MobileCare.getAppUser().isPatientLinkEnabled()) {
            Toast.makeText(actContext, actContext.getString(R.string.patient_disabled_msg), Toast.LENGTH_LONG).show();
        } else {
            userAvtarDownloader = UserAvtarDownloader.getInstance();
            userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),
                    R.drawable.avatar));
            LayoutInflater inflater = (LayoutInflater) actContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View poupLayout = inflater.inflate(R.layout.patient_selection_screen, null);
            patientSelectionPoup = new Dialog(actContext);
            patientSelectionPoup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            patientSelectionPoup.addContentView(poupLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The dialog cannot be cancelled with back or an outside tap, so btn_close is the way
            // to close it, and it clears both patient lists.
            patientSelectionPoup.setCancelable(false);
            patientSelectionPoup.getWindow().getAttributes().gravity = Gravity.TOP;
            initPatientSelPoupViews(poupLayout);
            patientSelectionPoup.show();
            // The full list is loaded off the main thread as soon as the dialog shows and arrives
            // through message 3.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showPatients(null);
                }
            }).start();
            userBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    final String searchString = s.toString();
                    // Searching starts at three characters. Typing "smi" starts one search, and
                    // each further character starts another thread.
                    if (searchString.length() >= 3) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                showPatients(searchString);

                            }
                        }).start();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //no-op
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the search box reloads the full list through message 3.
                    if (s.length() == 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                showPatients(null);
                            }
                        }).start();
                    }
                }
            });

        }
    }

    private void showPatients(String searchString) {

        try {
            // A null search string fetches the user's own list ("self"); otherwise a search runs.
            // A failure is only logged and the previous list stays in place.
            if (searchString == null) {
                patientList = (ArrayList<EChartPatient>) MCController.getInstance()
                        .fetchEchartPatientsList(MobileCare.getAppUser().getUserId(), "self");

            } else {
                searchPatientList = (ArrayList<EChartPatient>) MCController.getInstance()
                        .fetchEchartPatientsSearchList(searchString);
            }

        } catch (NetworkException | IOException | EChartException e) {
            LogAdapter.error(TAG, "showPatients->fetchEchartPatientsSearchList" +
                    "" + "  and fetchEchartPatientsList");
        }
        // The message is sent even after a failure, so the handler shows whichever list is
        // current.
        if (searchString == null) {
            mHandler.sendEmptyMessage(3);
        } else {
            mHandler.sendEmptyMessage(2);
        }
    }

    /*This is the non tablet solution of adding the contacts*/
    private void launchContactPicker() {
        // The picker is started without waiting for a result, because its choice arrives through
        // mContactReceiver.
        Intent contactPicker = new Intent(actContext, MCAllContact.class);
        contactPicker.putExtra("contact_type", MCConstants.PICK_CONTACT_FROM_PHONE_SCREEN);
        startActivity(contactPicker);
    }

    /**
     * <p>
     * This initialize contact select dialog layout.
     * In this layout we define all ui controller which are used as common.
     *
     * @param poupLayout
     */
    private void initContactSelPoupViews(@NonNull View poupLayout) {

        TextView txtHeaderTitle = (TextView) poupLayout.findViewById(R.id.header_title);
        txtHeaderTitle.setText(R.string.lbl_call_user);
        TextView txtHeaderMessage = (TextView) poupLayout.findViewById(R.id.header_message);
        txtHeaderMessage.setText(R.string.title_select_user_to_call);
        // userBox is rebound to the contact popup's recipient box; btn_close and btn_done both go
        // through onClick.
        userBox = (AutoCompleteTextView) poupLayout.findViewById(R.id.recipient_box);
        btnClose = (TextView) poupLayout.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
        btnDone = (TextView) poupLayout.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);

    }

    /**
     * <p>
     * This shows up the user selection list for choosing whom to call
     */
    private void showContactSelectionPopup() {
        // Sets the avatar placeholder on the shared downloader before the contact rows are built.
        userAvtarDownloader = UserAvtarDownloader.getInstance();
        userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),
                R.drawable.avatar));
        LayoutInflater inflater = (LayoutInflater) actContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View poupLayout = inflater.inflate(R.layout.contact_selection_screen, null);
        contactSelectionPoup = new Dialog(actContext);
        contactSelectionPoup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactSelectionPoup.addContentView(poupLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Unlike the patient popup, this dialog can be cancelled, which leaves
        // contactSelectionPoup non-null.
        contactSelectionPoup.setCancelable(true);
        contactSelectionPoup.getWindow().getAttributes().gravity = Gravity.TOP;
        initContactSelPoupViews(poupLayout);
        contactSelectionPoup.show();

        userBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String searchString = s.toString();
                // Directory searches start at three characters, one background thread per change,
                // and report through showUserList.
                if (searchString.length() >= 3) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            showUserList(searchString);

                        }
                    }).start();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op

            }

            @Override
            public void afterTextChanged(Editable s) {
                // no-op

            }
        });

        userBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                MCUtil.performClickVibrate();

                // The contact is read from the adapter rather than serverUserList, so it matches
                // the tapped row even if a newer search has replaced the list.
                selectedContact = (Address) parent
                        .getAdapter().getItem(position);

                // Contacts whose login device type is 1 are refused while web calling is off. The
                // popup closes, and selectedContact stays set.
                if (selectedContact.getLoginDeviceType() == 1
                        && !MCController.getInstance().isWebCallingEnabled()) {
                    contactSelectionPoup.dismiss();
                    Toast.makeText(actContext, R.string.msg_we_calling_enabled,
                            Toast.LENGTH_SHORT).show();
                    return;
                }


                // Case-insensitive match against the app user's id: choosing oneself clears the
                // search and keeps the popup open.
                if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(selectedContact.getUserId())) {

                    Toast.makeText(actContext, actContext.getString(R.string.calling_yourself_error), Toast.LENGTH_SHORT).show();
                    userBox.setText("");
                    userBox.requestFocus();
                    return;
                }

                // An accepted contact becomes the callee at once, so btn_done is not needed for
                // this path.
                contactSelectionPoup.dismiss();
                contactSelectionPoup = null;
                mCalleeId = selectedContact.getUserId();
                mCalleeTitle = selectedContact.getTitle();
                mCalleeFirstName = selectedContact.getFirstName();
                mCalleeLastName = selectedContact.getLastName();
                mCalleeBox.setText(MCUtil.formatName(mCalleeTitle, mCalleeFirstName, mCalleeLastName));
                isPhoneNumber = false;
                setCursorVisiblity(false);
                MCUtil.hideKeyboard(actContext, btnClose);

                setPatientRelatedView(true);


                // Clearing these fields means the next popup starts with no stale selection or
                // results.
                selectedContact = null;
                serverUserList = null;

            }
        });
    }

    /**
     * Runs on a worker thread started by the contact popup's watcher. The result and success flag
     * are copied into finals for the posted runnable.
     */
    private void showUserList(final String searchString) {

        AddressbookSearchFilter filter = new AddressbookSearchFilter();
        filter.setSearchString(searchString);
        ArrayList<Address> result = null;
        boolean found = false;
        try {
            result = MCController.getInstance()
                    .searchServerUsers(filter);
            found = true;

        } catch (NetworkException | IOException | AddressbookException e) {
            LogAdapter.error(TAG, "showUserList->searchServerUsers");
        }
        final ArrayList<Address> users = result;
        final boolean searched = found;
        // The result is stored on the handler's thread, and only while userBox still holds the
        // text it was searched for. Message 1 is sent even when the search failed, so the
        // handler decides from serverUserList alone.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Typing "joh" and then "john" starts two searches. When the "joh" result arrives,
                // the box reads "john", so that result is dropped.
                if (searched && searchString.equals(userBox.getText().toString())) {
                    serverUserList = users;
                }
                mHandler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Writes the callee and patient fields into a tablet host and sets screen mode 4 so onStart
     * restores them. On other hosts the cast fails and nothing is saved.
     */
    private void saveScreenState() {

        try {
            MCTPhoneContainer fragment = (MCTPhoneContainer) getActivity();
            fragment.setScreenMode(4);
            fragment.setRecipientText(mCalleeBox.getText().toString());
            fragment.setCalleeId(mCalleeId);
            fragment.setPatientId(mPatientId);
            fragment.setPatientMRN(mPatientMRN);
            fragment.setPatientName(mPatientName);
            fragment.setReportId(mReportId);
            fragment.setReportName(mReportName);
            fragment.setLabResultId(mLabResultId);
            fragment.setOrderType(mOrderType);
            fragment.setOrderNumber(mOrderNumber);
            fragment.setmVisiDeviceFlag(mVisiDeviceFlag);

        } catch (ClassCastException e) {
            LogAdapter.debug(TAG, "CallDialFragment->saveScreenState->ClassCastException");
        }
    }

    /**
     * Each user is updated separately, so a storage failure for one is logged and the loop goes on
     * with the rest.
     */
    private void refreshDBContacts(ArrayList<Address> publicList) {


        for (Address serverUser : publicList) {
            try {
                MobileCare.getMCStorage().updateUserPresence(serverUser);
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("refreshDBContacts",e);
            }
        }
    }

    /**
     * Shows or hides the report preview card. It only displays mPatientName and mReportName and
     * does not change the patient fields.
     */
    public void showPatientRecordView(boolean isAttachment) {
        if (isAttachment) {
            mPreviewAttLayout.setVisibility(View.VISIBLE);
            mPatReportAttLayout.setVisibility(View.VISIBLE);
            mAttPatName.setText(mPatientName);
            mAttPatReportName.setText(mReportName);

        } else {
            mPreviewAttLayout.setVisibility(View.GONE);
            mPatReportAttLayout.setVisibility(View.GONE);
        }
    }

    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The attachment controller is fetched lazily on the first result.
        if (mAttachmentController == null) {
            mAttachmentController = MCAttechmentController.getInstance();
        }
        // Any returning result refreshes the PIN last-used time, before the request code is
        // checked.
        PINSecurityAdapter.setAppLastUsedTime();
        // Only code 1111 with RESULT_OK from launchEchart is handled; other results are ignored.
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {


                // A null data intent keeps the earlier patient fields, but the preview is still
                // shown below.
                if (data != null) {
                    mPatientId = data.getStringExtra("patient_id");
                    mPatientMRN = data.getStringExtra("patient_mrn");
                    mPatientName = data.getStringExtra("patient_name");
                    mReportId = data.getStringExtra("report_id");
                    mReportName = data.getStringExtra("report_name");
                    mLabResultId = data.getStringExtra("lab_result_id");
                    mOrderType = data.getStringExtra("imaging_report_type");
                    mOrderNumber = data.getStringExtra("imaging_report_no");
                    // The device flag from this result goes into mVisiDeviceFlag, which is what
                    // placeCall passes into the report header.
                    mVisiDeviceFlag = data.getStringExtra("device_flag");
                }

                showPatientRecordView(true);
            }
        }

    }

    /**
     * Digits play their own value as the tone code; "*" passes 10 and "#" passes 11.
     */
    private void playDTMFTone(int code) {
        MCController.getInstance().playDTMFTone(code);
    }

    /**
     * Handles each dial-pad character in one of three ways: start number mode on an empty box, ask
     * before replacing a chosen contact, or insert at the cursor in number mode.
     */
    private void setPhoneNumberProperties(@NonNull final String number) {
        if (!isPhoneNumber) {
            // Number mode starts only when both the box and mCalleeId are empty; the first key
            // enables the box and hides the attachment controls.
            if ((mCalleeBox.getText() == null || mCalleeBox.getText().toString().isEmpty())
                    && (mCalleeId == null || mCalleeId.isEmpty())) {
                //no selected recipient, initiate old behavior
                isPhoneNumber = true;
                setCursorVisiblity(true);
                setPatientRelatedView(false);
                mCalleeBox.append(number);
            } else {
                //recipient already selected
                if (contactRemoveDialog == null || !contactRemoveDialog.isShowing()) {
                    // The confirm listener captures this call's character. If the dialog is
                    // already showing, no new one is built and show() runs again, keeping the
                    // character from the earlier key.
                    contactRemoveDialog = new MCCustomDialog(actContext,
                            MCCustomDialog.TYPE_CONFIRM, true, R.string.lbl_dialpad_err_title,
                            R.string.lbl_dialpad_err_msg);
                    contactRemoveDialog.setConfirmationText(R.string.ok);
                    contactRemoveDialog.setCancelText(R.string.cancel);
                    // Confirming drops the contact, starts the number with the pressed key and
                    // switches the box into number mode.
                    contactRemoveDialog.setOnConfirmationListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MCUtil.performClickVibrate();
                            contactRemoveDialog.dismiss();
                            LogAdapter.verbose(TAG, "Setting selected contact blank, as user pressed number from dialpad.");
                            mCalleeBox.setText("");
                            mCalleeId = "";
                            mCalleeBox.append(number);
                            isPhoneNumber = true;
                            setCursorVisiblity(true);
                            setPatientRelatedView(false);
                        }
                    });

                    contactRemoveDialog.setOnCancelListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            MCUtil.performClickVibrate();
                            contactRemoveDialog.dismiss();
                        }
                    });
                    if (contactRemoveDialog != null && contactRemoveDialog.isShowing()) {
                        contactRemoveDialog.dismiss();
                    }
                }

                contactRemoveDialog.show();

            }

        } else {

            // Inserts at the cursor unless the cursor is at the end. For "5551234" with the cursor
            // at 3, pressing 9 gives "55591234" and moves the cursor to 4; at 7 it appends.
            int cursor = mCalleeBox.getSelectionStart();
            isPhoneNumber = true;
            mCalleeBox.setCursorVisible(true);
            setPatientRelatedView(false);
            if (cursor < mCalleeBox.getText().toString().trim().length()) {
                mCalleeBox.getText().insert(cursor, number);
                mCalleeBox.setSelection(cursor + 1);
            } else {
                mCalleeBox.append(number);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters only on phones, matching the registration in onCreate.
        if (!MobileCare.sIsTablet) {
            LocalBroadcastManager.getInstance(actContext).unregisterReceiver(mContactReceiver);
        }
    }

    private void setPatientRelatedView(boolean isEnable) {
        // The attachment button appears only when asked for, with app mode 0 and an eChart license
        // that is enabled and not expired.
        if (isEnable && MobileCare.getAppMode() == 0 && MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired()) {
            mAddPatientAttachment.setVisibility(View.VISIBLE);

        } else {
            // Hiding also closes the report preview; the patient fields themselves are left as
            // they are.
            mAddPatientAttachment.setVisibility(View.GONE);
            showPatientRecordView(false);
        }
    }

    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        int id = view.getId();
        // btn_close is shared by both popups, and the patient popup is checked first. Closing it
        // drops that popup's lists and selection.
        if (id == R.id.btn_close) {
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
            // The contact popup is closed first; without a pending selectedContact, done only
            // closes it.
            serverUserList = null;
            contactSelectionPoup.dismiss();
            contactSelectionPoup = null;
            if (selectedContact == null) {
                return;
            }
            mCalleeId = selectedContact.getUserId();
            mCalleeTitle = selectedContact.getTitle();
            mCalleeFirstName = selectedContact.getFirstName();
            mCalleeLastName = selectedContact.getLastName();
            mCalleeBox.setText(MCUtil.formatName(mCalleeTitle, mCalleeFirstName, mCalleeLastName));
            isPhoneNumber = false;
            setCursorVisiblity(false);
            setPatientRelatedView(true);
            MCUtil.hideKeyboard(actContext, btnDone);
            selectedContact = null;
        } else if (id == R.id.btn_remove_attachment) {
            // With mPatientId null, placeCall uses the plain call paths again.
            mPatientId = null;
            mPreviewAttLayout.setVisibility(View.GONE);
            mPatReportAttLayout.setVisibility(View.GONE);
        } else if (id == R.id.remove) {
            // For a contact, remove clears the whole callee. The empty text then skips the
            // character-deletion branch below, which applies only in number mode.
            if (!isPhoneNumber) {
                mCalleeBox.setCursorVisible(false);
                mCalleeId = "";
                mCalleeBox.setText("");
            }
            String removeTextFromBox = mCalleeBox.getText().toString();
            String mStringAfterRemovingText = null;
            if (removeTextFromBox.length() > 0) {
                int startSelection = mCalleeBox.getSelectionStart();
                int endSelection = mCalleeBox.getSelectionEnd();

                // With a collapsed cursor, a one-character box is cleared unless the cursor is at
                // 0. A cursor at 0 deletes nothing, one at the end drops the last character, and
                // one in the middle drops the character before it: "12345" with the cursor at 3
                // becomes "1245" with the cursor at 2.
                if (startSelection == endSelection) {

                    if ((removeTextFromBox.length() == 1) || !isPhoneNumber) {
                        if (startSelection != 0) {
                            mCalleeBox.setCursorVisible(false);
                            mCalleeBox.setText("");
                            mCalleeId = "";
                        }
                    } else {
                        if (startSelection == 0) {
                            mCalleeBox.setText(removeTextFromBox);
                            mCalleeBox.setSelection(0);
                        } else if (startSelection == removeTextFromBox.length()) {
                            mStringAfterRemovingText = removeTextFromBox.substring(0, removeTextFromBox.length() - 1);
                            mCalleeBox.setText(mStringAfterRemovingText);
                            mCalleeBox.setSelection(mCalleeBox.getText().toString().length());
                        } else {
                            mStringAfterRemovingText = removeTextFromBox.substring(0, startSelection - 1) + removeTextFromBox.substring(startSelection);
                            mCalleeBox.setText(mStringAfterRemovingText);
                            mCalleeBox.setSelection(startSelection - 1);
                        }

                    }

                } else {
                    // A selection covering the whole text clears the box and the callee id.
                    // Otherwise the range is cut: "12345" with 1..3 selected becomes "145" with
                    // the cursor at 1.
                    if (startSelection == 0 && endSelection == removeTextFromBox.length()) {
                        mCalleeBox.setText("");
                        mCalleeId = "";
                    } else {
                        mStringAfterRemovingText = removeTextFromBox.substring(0, startSelection) + removeTextFromBox.substring(endSelection);
                        mCalleeBox.setText(mStringAfterRemovingText);
                        mCalleeBox.setSelection(startSelection);
                    }
                }
            }


        } else if (id == R.id.fab_audio_call) {
            // Both call buttons go through setupCall, which validates the callee before placeCall.
            setupCall(false);

        } else if (id == R.id.fab_video_call) {
            setupCall(true);

        } else if (id == R.id.dial_one) {
            // Each digit key adds its character and plays a tone code equal to the digit.
            setPhoneNumberProperties("1");
            playDTMFTone(1);
        } else if (id == R.id.dial_two) {
            setPhoneNumberProperties("2");
            playDTMFTone(2);
        } else if (id == R.id.dial_three) {
            setPhoneNumberProperties("3");
            playDTMFTone(3);
        } else if (id == R.id.dial_four) {
            setPhoneNumberProperties("4");
            playDTMFTone(4);
        } else if (id == R.id.dial_five) {
            setPhoneNumberProperties("5");
            playDTMFTone(5);
        } else if (id == R.id.dial_six) {
            setPhoneNumberProperties("6");
            playDTMFTone(6);
        } else if (id == R.id.dial_seven) {
            setPhoneNumberProperties("7");
            playDTMFTone(7);
        } else if (id == R.id.dial_eight) {
            setPhoneNumberProperties("8");
            playDTMFTone(8);
        } else if (id == R.id.dial_nine) {
            setPhoneNumberProperties("9");
            playDTMFTone(9);
        } else if (id == R.id.dial_zero) {
            setPhoneNumberProperties("0");
            playDTMFTone(0);
        } else if (id == R.id.dial_backspace) {
            // The dial_backspace view is the star key here and sends tone code 10.
            setPhoneNumberProperties("*");
            playDTMFTone(10);
        } else if (id == R.id.dial_hash) {
            setPhoneNumberProperties("#");
            playDTMFTone(11);
        } else if (id == R.id.add_patient_attachment) {
            launchEchart();
        }
    }

    /**
     * Maps tablet home-menu ids to screens, passing this class's name as the caller where the
     * target accepts one.
     */
    public void onHomeMenuItemClick(int menuItemId) {
        //on tablet for selection home item

        if (menuItemId == R.id.menu_item_home) {
            MCHomeScreen.actionMCHomeScreen(actContext, getClass().getName(), false);

        } else if (menuItemId == R.id.menu_item_contacts) {
            MCAllContact.actionMCAllContact(actContext, getClass().getName(), 0);

        } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
            MCAnyDocContact.actionMCAnyDocContact(actContext, getClass().getName(), 6);

        } else if (menuItemId == R.id.menu_item_messages) {
            MCPagerListScreen.actionMCMessage(actContext, getClass().getName());

        } else if (menuItemId == R.id.menu_item_chat) {
            MCChatHomeScreen.actionMCChat(actContext, getClass().getName());

        } else if (menuItemId == R.id.menu_item_phone) {
            MCCallDialScreen.actionMCCallDialScreen(actContext, getClass().getName());

        } else if (menuItemId == R.id.menu_item_call_logs) {
            MCCallLogScreen.actionMCCallLog(actContext, getClass().getName());

        } else if (menuItemId == R.id.menu_item_my_meetings) {
            MCMyMeetingsScreen.actionMyMeetings(actContext);

        } else if (menuItemId == R.id.menu_item_oncall) {
            MCOnCall.actionOnCall(actContext, getClass().getName());

        } else if (menuItemId == R.id.menu_item_patients) {
            MCPatientListScreen.actionPatientList(actContext, getClass().getName());

        } else if (menuItemId == R.id.menu_item_video_visit) {
            // A role equal to "TCC STAFF", ignoring case, opens MCVideoVisit; any other or null
            // role opens MCVideoVisitDr.
            String role = MobileCare.getAppUser().getRole();
            if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(actContext, getClass().getName());
            } else {
                MCVideoVisitDr.actionMCVideoVisitDr(actContext, getClass().getName());
            }

        } else if (menuItemId == R.id.menu_item_alerts) {
            MCAlertListScreen.actionMCAlert(actContext, getClass().getName());

        } else if (menuItemId == R.id.menu_item_personal_reach) {
            MCPersonalReach.actionMCPersonalReach(actContext, getClass().getName());

        } else if (menuItemId == R.id.menu_item_settings) {
            MCSettings.actionSettings(actContext, getClass().getName());

        } else if (menuItemId == R.id.menu_item_logout) {
            MCUtil.logOut(actContext);

        } else if (menuItemId == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(actContext);

        } else if (menuItemId == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(actContext);
        }

    }

    /**
     * Only the patient-record item starts the attachment flow; other items are ignored.
     */
    public void onAttachmentSelected(int attachmentItem) {
        if (attachmentItem == R.id.menu_item_patient_record) {
            launchEchart();
        }
    }

    /**
     * Enables or disables the box together with its cursor, so a chosen contact is read-only while
     * number mode stays editable.
     */
    private void setCursorVisiblity(boolean isVisible) {
        mCalleeBox.setEnabled(isVisible);
        mCalleeBox.setCursorVisible(isVisible);
    }


}
