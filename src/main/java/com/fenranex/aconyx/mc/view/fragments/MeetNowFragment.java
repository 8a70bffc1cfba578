/*
 * Builds and runs an instant meeting screen. In create mode the user enters a title, an agenda, an
 * audio or audio/video type, a conference control option, in-app invitees shown as removable
 * labels, and typed email addresses; Done then creates the conference and starts the call. When a
 * conference id arrives in the arguments, the stored meeting is loaded and shown read-only, and
 * Done joins it inside a time window. onStart builds the view references once and may load the
 * meeting; onMenuItemClick validates, obtains call permissions and hands off to prepareMeeting or
 * joinMeeting. CreateConferenceTask calls the server off the main thread and, when in-app invitees
 * exist, chains SendInviteTask, which stores and sends a pager message carrying the meeting.
 * mInviteesMap, keyed by user id, backs the label rows, label removal and both tasks, a null
 * conferenceId marks create mode, and two local broadcast receivers feed picked contacts and a
 * chosen email address back into the form.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.custom.view.ContactLabelView;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.custom.view.OnContactRemoveListener;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAddEmailToInviteActivity;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MyMeetingNativeCallScreen;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The fragment is its own click listener, label-removal listener and toolbar menu listener, so all
 * three kinds of events are routed through the switch statements and callbacks in this one object.
 */
public class MeetNowFragment extends Fragment implements View.OnClickListener, OnContactRemoveListener, Toolbar.OnMenuItemClickListener {

    private static final String TAG = "MeetNowFragment";
    /**
     * Host activity captured in onAttach. It is used for broadcast registration, toasts, dialogs,
     * activity-wide view lookups and finish(), so onCreate and every later callback rely on
     * onAttach having run first, which the fragment lifecycle guarantees.
     */
    private Activity actContext;
    private LinearLayout participantsLayout;
    private EditText edtParticipantEmail, edtAgenda;
    private RadioButton radAudioOnly, radVideo;

    private TextView txtAddInvitees, hintAddInvitees;

    /**
     * Width a label row may fill before a new row is started. It is read lazily from
     * participantsLayout the first time a label is appended, and a value of zero means it has not
     * been taken yet.
     */
    private int screenWidth;

    /**
     * Running width of the labels in the last row, counting each label's measured width plus 5 px
     * of spacing. appendLabelView restarts it when it opens a new row, and resetLabelArrangement
     * sets it back to zero before rebuilding.
     */
    private int currentWidth;
    /**
     * In-app invitees keyed by user id, so adding the same user twice is refused in addInvitees.
     * Because it is a HashMap, labels rebuilt after a removal follow the map's iteration order
     * rather than the order in which they were added.
     */
    private HashMap<String, Contact> mInviteesMap;

    private EditText edtMeetingName;
    private TextView mTextRemaining;

    private FrameLayout confcontrolLayout;
    private TextView mConfControl;
    /**
     * Index into confControlArray of the current conference control choice. It starts at 0 to
     * match the text set in initViews and is passed to the dialog as the pre-checked item.
     */
    private int confControlPosition;
    private CharSequence[] confControlArray = {"Last Participant Disconnect", "Organizer Disconnect"};
    private Toolbar toolbar;
    /**
     * Set only by the two radio listeners, to "Audio Only" or "Audio/Video". It stays empty until
     * a button is checked, and any value other than "Audio Only" sends onMenuItemClick down the
     * video permission path.
     */
    private String confType = "";

    private ScrollView scrollView;
    private LinearLayout titleParent, meetingTypeParent, agendaParent, emailInviteesParent;
    private TextView participants, meetName, txtMeetingType, meetAgenda, inviteesRightArrow;
    LinearLayout inviteArrowEmails;
    private RelativeLayout inviteesParent, umcInviteesParent, container;
    private FrameLayout txtRemaining;
    private RadioGroup radiogrp;
    private View titleSeparator, inviteesSeparator, agendaSeparator, emailInviteesSeparator;
    private CardView parentCard;
    private ScrollView parentScroll;
    private TextView viewParticipantHint;
    private FrameLayout parentArrow;
    /**
     * Read from the arguments in onStart. A null value selects create mode in handleDoneBtn,
     * addInvitee and mContactReceiver; a value means a stored meeting is being viewed or joined.
     */
    private String conferenceId;
    /**
     * Passed together with conferenceId and meetingStartTime to the storage lookup in
     * fetchMeetingDetails.
     */
    private boolean isSearchMode;
    private long meetingStartTime;
    /**
     * Meeting loaded by fetchMeetingDetails. handleDoneBtn and joinMeeting read its times, access
     * number, pins and type; it stays null when the lookup fails.
     */
    private MyMeeting meetingDetails;
    private String[] userInfo;
    private UserAvtarDownloader userAvtarDownloader;

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it lives as long as the
     * fragment instance.
     */
    BroadcastReceiver inviteEmailReciever;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.meet_now_screen, container, false);
        toolbar = mRootView.findViewById(R.id.secondary_toolbar);
        toolbar.setTitle(R.string.lbl_meet_now);
        toolbar.inflateMenu(R.menu.meeting_menu);
        toolbar.setOnMenuItemClickListener(this);
        // Second item of meeting_menu. On phones it is hidden and the navigation arrow closes the
        // screen instead; showEventDetailView separately hides item 0.
        MenuItem doneMenu = toolbar.getMenu().getItem(1);
        if (!MobileCare.sIsTablet) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            doneMenu.setVisible(false);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    // Finishes the whole host activity rather than popping the fragment, so on
                    // phones the back arrow leaves the meeting screen entirely.
                    actContext.finish();
                }
            });
        }
        LogAdapter.debug(TAG, "In " + TAG);
        return mRootView;
    }

    /**
     * Receives the "addressList" extra sent under the "meeting_contact_name_from_list" action and
     * adds each address as an invitee label. It is ignored while a stored meeting is shown
     * (conferenceId set), and an address whose user id is already in mInviteesMap only produces
     * the "already added" toast.
     */
    private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (conferenceId == null) {
                ArrayList<Address> addressList = intent.getParcelableArrayListExtra("addressList");
                Iterator<Address> iterator = addressList.iterator();
                while (iterator.hasNext()) {
                    Address address = iterator.next();
                    addInvitees(new Contact(address.getUserId(), address.getTitle(), address.getFirstName(), address.getLastName()));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This receiver is registered on phones only, where the invitee arrows that open the
        // contact list exist.
        if (!MobileCare.sIsTablet) {
            LocalBroadcastManager.getInstance(actContext).registerReceiver(mContactReceiver, new IntentFilter("meeting_contact_name_from_list"));
        }
        // Copies the address returned under KEY_EMAIL_ADDRESS into the email field, replacing what
        // was typed; an intent without that extra leaves the field untouched.
        inviteEmailReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String mMessage = intent.getStringExtra(MCAddEmailToInviteActivity.KEY_EMAIL_ADDRESS);
                if (mMessage != null) {
                    edtParticipantEmail.setText("");
                    edtParticipantEmail.setText(mMessage);
                }

            }
        };
        // Registered on every device type, because the email arrow found in initViews exists on
        // both phones and tablets.
        LocalBroadcastManager.getInstance(actContext).registerReceiver(inviteEmailReciever, new IntentFilter("invite_Recieve_from_emails"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering in onDestroy pairs with registration in onCreate, so no broadcast reaches
        // the receivers after the fragment is gone.
        LocalBroadcastManager.getInstance(actContext).unregisterReceiver(mContactReceiver);
        LocalBroadcastManager.getInstance(actContext).unregisterReceiver(inviteEmailReciever);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here so that onCreate, which runs after onAttach, already has a context for
        // LocalBroadcastManager.
        actContext = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // edtMeetingName is null only before initViews has run, so view setup and the meeting
        // lookup happen on the first onStart alone. Later starts, such as returning from the
        // contact list or the email screen, keep the typed text and the invitee labels.
        if (edtMeetingName == null) {
            initViews();
            Bundle data = getArguments();
            if (data != null) {
                conferenceId = data.getString("conference_id");
                isSearchMode = data.getBoolean("search_mode");
                meetingStartTime = data.getLong("meeting_time");
            }
            // A missing or empty id leaves the screen in create mode; only a non-empty id triggers
            // the storage lookup and the read-only layout.
            if (conferenceId != null && !conferenceId.equalsIgnoreCase("")) {
                fetchMeetingDetails(conferenceId);
            }
        }
    }

    private void initViews() {
        edtMeetingName = getView().findViewById(R.id.meeting_name);
        // The counter view is looked up through the activity rather than getView(), so it is found
        // anywhere in the activity's hierarchy.
        mTextRemaining = actContext.findViewById(R.id.agenda_text_remaining);
        edtAgenda = getView().findViewById(R.id.agenda);
        participantsLayout = getView().findViewById(R.id.participants_layout);
        txtAddInvitees = getView().findViewById(R.id.txt_participants);
        txtAddInvitees.setText(getString(R.string.invitees_header_by_app_name, MCUtil.getAppNameByAppMode()));
        hintAddInvitees = getView().findViewById(R.id.hint_participants);
        // The invitee hint uses the appointments wording only while the monitor feature is
        // licensed and not expired; otherwise it uses the plain participants hint.
        if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
            hintAddInvitees.setText(R.string.hint_add_participants_appointments);
        } else {
            hintAddInvitees.setText(R.string.hint_add_participants);
        }
        edtParticipantEmail = getView().findViewById(R.id.participants_email);

        radAudioOnly = getView().findViewById(R.id.audio_only);
        radVideo = getView().findViewById(R.id.audio_video);
        // Both listeners act only on the button becoming checked, so confType always holds the
        // type of the most recently checked button.
        radAudioOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radAudioOnly.setSelected(true);
                    confType = "Audio Only";
                }
            }
        });
        radVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radVideo.setSelected(true);
                    confType = "Audio/Video";
                }
            }
        });

        // When a preferred type is stored, the audio-only button is checked in either case, which
        // fires its listener and sets confType to "Audio Only". The video button is hidden only
        // when the preference is "Audio Only". With no stored preference neither button is checked
        // and confType stays empty until the user picks one.
        String confTypeFav = MCController.getInstance().getMeetingConferenceType();
        if (confTypeFav != null && !confTypeFav.equalsIgnoreCase("")) {
            if (confTypeFav.equalsIgnoreCase("Audio Only")) {
                radVideo.setVisibility(View.GONE);
            } else {
                radVideo.setVisibility(View.VISIBLE);
            }
            radAudioOnly.setChecked(true);
        }
        confcontrolLayout = getView().findViewById(R.id.conf_control_layout);
        mConfControl = getView().findViewById(R.id.txt_conf_control);
        // Shows the first option so the label agrees with confControlPosition's starting value of
        // 0.
        mConfControl.setText(confControlArray[0]);
        mConfControl.setOnClickListener(this);
        edtAgenda.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the number of characters typed against 200, not the number remaining; for
                // example, a 37-character agenda displays "37/200".
                int remainingAgenda = 0;
                int noteLength = s.length();
                remainingAgenda = remainingAgenda + noteLength;
                mTextRemaining.setText(remainingAgenda + "/200");
            }
        });
        // These arrows are looked up only on phones, so their cases in onClick can fire only
        // there.
        if (!MobileCare.sIsTablet) {
            inviteesRightArrow = actContext.findViewById(R.id.invitees_right_arrow);
            inviteesRightArrow.setOnClickListener(this);
            parentArrow = actContext.findViewById(R.id.parent_arrow);
            parentArrow.setOnClickListener(this);
        }
        radiogrp = getView().findViewById(R.id.rad_grp);
        meetName = getView().findViewById(R.id.txt_meeting_name);
        meetAgenda = getView().findViewById(R.id.txt_agenda);
        participants = getView().findViewById(R.id.participants);
        txtMeetingType = getView().findViewById(R.id.txt_meeting_type);
        agendaParent = getView().findViewById(R.id.agenda_parent);
        emailInviteesParent = getView().findViewById(R.id.invitees_parent);
        meetingTypeParent = getView().findViewById(R.id.meeting_type_parent);
        titleParent = getView().findViewById(R.id.title_parent);
        scrollView = getView().findViewById(R.id.scroll_view);
        txtRemaining = getView().findViewById(R.id.text_remaining_layout);
        // umcInviteesParent is found only on phones and container only on tablets;
        // showEventDetailView branches on the same flag, so each branch touches only the view
        // found for that device.
        if (!MobileCare.sIsTablet) {
            umcInviteesParent = getView().findViewById(R.id.umc_participant_parent);
        }
        titleSeparator = getView().findViewById(R.id.title_separator);
        agendaSeparator = getView().findViewById(R.id.agenda_separator);
        inviteesSeparator = getView().findViewById(R.id.invitees_separator);
        emailInviteesSeparator = getView().findViewById(R.id.email_invitees_separator);
        parentCard = getView().findViewById(R.id.parent_card);
        parentScroll = getView().findViewById(R.id.parent_scroll_view);
        viewParticipantHint = getView().findViewById(R.id.view_participants_hint);
        if (MobileCare.sIsTablet) {
            container = getView().findViewById(R.id.parent_meeting);
        }
        // A fresh map is created with the views, so invitees start empty whenever initViews runs.
        mInviteesMap = new HashMap<>();
        userAvtarDownloader = UserAvtarDownloader.getInstance();
        // Placeholder bitmap shown in each label icon while its avatar is fetched.
        userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),
                R.drawable.avatar));

        // The email arrow is wired on every device type and opens the email screen pre-filled with
        // the current field text.
        inviteArrowEmails = getView().findViewById(R.id.layout_arrow__invite_email);
        inviteArrowEmails.setOnClickListener(this);

    }

    /**
     * Loads the stored meeting and switches the screen to the read-only layout. On
     * UnavailableStorageException the failure is only logged, meetingDetails stays null and the
     * editing layout stays as it is.
     */
    private void fetchMeetingDetails(String conferenceId) {
        MyMeeting scheduleUpdateOrCall = null;
        try {
            scheduleUpdateOrCall = MobileCare.getMCStorage().getMeetingDetails(conferenceId, isSearchMode, meetingStartTime);
            meetingDetails = scheduleUpdateOrCall;
            showEventDetailView(scheduleUpdateOrCall);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("fetchMeetingDetails", e);
        }

    }

    /**
     * A null meeting leaves the layout unchanged. Otherwise the editing inputs are hidden, the
     * read-only title, type, agenda and email sections are shown, menu item 0 is hidden, and any
     * section without data is hidden again further down.
     */
    private void showEventDetailView(MyMeeting request) {
        if (request != null) {
            edtMeetingName.setVisibility(View.GONE);
            edtAgenda.setVisibility(View.GONE);
            edtParticipantEmail.setVisibility(View.GONE);
            txtRemaining.setVisibility(View.GONE);
            radiogrp.setVisibility(View.GONE);
            if (MobileCare.sIsTablet) {
                scrollView.setBackgroundColor(getResources().getColor(R.color.transparent));
                container.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                umcInviteesParent.setBackgroundColor(getResources().getColor(R.color.transparent));
                parentArrow.setVisibility(View.GONE);
            }
            txtAddInvitees.setText(R.string.lbl_invitee);
            txtAddInvitees.setVisibility(View.GONE);
            viewParticipantHint.setVisibility(View.VISIBLE);
            viewParticipantHint.setText(R.string.lbl_invitee);

            titleParent.setVisibility(View.VISIBLE);
            agendaParent.setVisibility(View.VISIBLE);
            emailInviteesParent.setVisibility(View.VISIBLE);
            meetingTypeParent.setVisibility(View.VISIBLE);
            txtAddInvitees.setTextColor(getResources().getColor(R.color.contact_department_color));
            toolbar.getMenu().getItem(0).setVisible(false);
            toolbar.setTitle(R.string.lbl_event_details);
            meetName.setText(request.getTitle());
            txtMeetingType.setText(request.getConferenceType());

            // An agenda that is null or only whitespace hides the whole agenda section instead of
            // showing an empty row.
            if (request.getAgenda() != null && request.getAgenda().trim().length() > 0) {
                meetAgenda.setText(request.getAgenda());
                agendaSeparator.setVisibility(View.VISIBLE);
            } else {
                agendaParent.setVisibility(View.GONE);
            }
            String emailParticipants = "";
            if (request.getInvitees() != null) {
                for (String inviteId : request.getInvitees()) {
                    if (!inviteId.equalsIgnoreCase("")) {
                        emailParticipants = emailParticipants + inviteId + " ;";
                    }
                }
            }

            if (emailParticipants.trim().length() > 0) {
                participants.setText(emailParticipants);
                emailInviteesSeparator.setVisibility(View.VISIBLE);
            } else {
                emailInviteesParent.setVisibility(View.GONE);
            }
            // In-app participants become labels through the same path used in create mode; since
            // conferenceId is set here, those labels get no remove icon. With no participants the
            // invitee area is hidden: the scroll view on tablets, the participant section on
            // phones.
            if (request.getUmcParticipants() != null &&
                    request.getUmcParticipants().size() > 0) {
                addParticipantsToMap(request);
                inviteesSeparator.setVisibility(View.VISIBLE);
            } else {
                if (MobileCare.sIsTablet) {
                    scrollView.setVisibility(View.GONE);
                } else {
                    umcInviteesParent.setVisibility(View.GONE);
                }
            }
            titleSeparator.setVisibility(View.VISIBLE);
            parentCard.setBackgroundColor(getResources().getColor(R.color.white));
            parentScroll.setBackgroundColor(getResources().getColor(R.color.white));

        }

    }

    /**
     * Resolves the meeting's in-app participant ids to addresses from storage and adds each one as
     * a label. A storage failure is logged and no labels are added.
     */
    private void addParticipantsToMap(MyMeeting scheduleUpdateOrCall) {
        ArrayList<Address> participantList = null;
        try {
            participantList = MobileCare.getMCStorage().getUserDetails(scheduleUpdateOrCall.getUmcParticipants());
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("fetchUmcParticipants", e);
            return;
        }
        for (Address address : participantList) {
            addInvitees(new Contact(address.getUserId(), address.getTitle(), address.getFirstName(), address.getLastName()));
        }
    }

    /**
     * Done first runs isDataValid, then asks for audio permissions when confType is "Audio Only"
     * and for video permissions otherwise; handleDoneBtn runs only on a grant, and a rejection
     * leaves the screen as it is. Cancel finishes the activity. The method returns false in every
     * case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                if (isDataValid()) {
                    if (confType.equalsIgnoreCase("Audio Only")) {
                        PermissionHelper.checkAudioCallPermissions(actContext, new PermissionHelper.MCPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                handleDoneBtn();
                            }

                            @Override
                            public void onPermissionReject() {

                            }
                        });
                    } else {
                        PermissionHelper.checkVideoCallPermission(actContext, new PermissionHelper.MCPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                handleDoneBtn();
                            }

                            @Override
                            public void onPermissionReject() {

                            }
                        });
                    }
                }
                break;
            case R.id.action_cancel:
                actContext.finish();
                break;

        }
        return false;
    }


    /**
     * With no conferenceId the meeting is created. Otherwise the join window runs from 10 minutes
     * (600,000 ms) before the start to 10 minutes after the end, or to one hour after the start
     * when the end time is 0. For example, a 10:00 start with no end gives 9:50 to 11:00, and with
     * an 11:30 end gives 9:50 to 11:40. Outside the window a toast is shown, worded for
     * appointments when the monitor feature is licensed and not expired.
     */
    private void handleDoneBtn() {
        if (conferenceId == null) {
            prepareMeeting();
        } else {
            long joinStartTime = meetingDetails.getStartTime() - 10 * 60 * 1000;
            long joinEndTime = meetingDetails.getEndTime() == 0 ? meetingDetails.getStartTime() + 60 * 60 * 1000
                    : meetingDetails.getEndTime() + 10 * 60 * 1000;
            if (System.currentTimeMillis() < joinStartTime) {
                if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
                    Toast.makeText(actContext, actContext.getString(R.string.msg_start_appointment_dialog),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(actContext, actContext.getString(R.string.msg_start_meeting_dialog),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (System.currentTimeMillis() > joinEndTime) {
                if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
                    Toast.makeText(actContext, actContext.getString(R.string.msg_appointment_expired),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(actContext, actContext.getString(R.string.msg_meeting_expired),
                            Toast.LENGTH_SHORT).show();
                }


            } else {
                joinMeeting();
            }

        }

    }

    /**
     * Builds the dial string as access number, "#", conference id, "#" and a pin: the admin pin
     * for an admin meeting, the party pin otherwise. For example, access "5551000", id "123" and
     * party pin "42" give "5551000#123#42".
     */
    private void joinMeeting() {
        String numberToDial = meetingDetails.getAccessNumber() + "#" + conferenceId + "#";

        if (meetingDetails.isAdminMeeting()) {
            numberToDial = numberToDial + meetingDetails.getAdminPin();
        } else {
            numberToDial = numberToDial + meetingDetails.getPartyPin();
        }
        // numberToDial is reassigned above, so a Java anonymous class cannot capture it; this
        // unchanged copy is what the permission listeners below use.
        String dialNumber = numberToDial + "";
        // The native dialer path ignores the dial string and receives the conference id, admin pin
        // and access number as separate values.
        if (MCLicenseManager.isNativeDialerEnabled()) {
            MyMeetingNativeCallScreen.actionMeetingNativeCall(actContext,
                    conferenceId, meetingDetails.getAdminPin(), meetingDetails.getAccessNumber(), meetingDetails.getTitle());

        } else if (meetingDetails.getConferenceType().equalsIgnoreCase("Audio Only")) {
            PermissionHelper.checkAudioCallPermissions(actContext, new PermissionHelper.MCPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    MCCallScreen.actionOutgoingCall(actContext, false, false,
                            meetingDetails.getTitle(), dialNumber,
                            conferenceId, meetingDetails.getAdminPin(), meetingDetails.getPartyPin(),
                            meetingDetails.isAdminMeeting());
                }

                @Override
                public void onPermissionReject() {

                }
            });
        } else {
            PermissionHelper.checkVideoCallPermission(actContext, new PermissionHelper.MCPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    MCCallScreen.actionOutgoingCall(actContext, true, true,
                            meetingDetails.getTitle(), dialNumber,
                            conferenceId, meetingDetails.getAdminPin(), meetingDetails.getPartyPin(),
                            meetingDetails.isAdminMeeting());
                }

                @Override
                public void onPermissionReject() {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Vibrates on every click before dispatching, including ids that match no case.
        MCUtil.performClickVibrate();
        switch (v.getId()) {
            // Both arrows open the contact list with the meeting contact type; they are wired only
            // on phones.
            case R.id.invitees_right_arrow:
            case R.id.parent_arrow:
                Intent allContactsIntent = new Intent(actContext, MCAllContact.class);
                allContactsIntent.putExtra("contact_type", MCConstants.MY_MEETING_CONTACT);
                startActivity(allContactsIntent);
                break;
            case R.id.txt_conf_control:
                showConfControlDialog();
                break;

            case R.id.layout_arrow__invite_email:
                // The current text is handed to the email screen so it starts from what the user
                // has typed so far.
                String edtValue = edtParticipantEmail.getText().toString();

                MCAddEmailToInviteActivity.openActivity(actContext, edtValue);

                break;

        }
    }

    /**
     * Single-choice dialog that pre-checks confControlPosition. Picking an option stores its
     * index, updates the label and closes the dialog; Cancel, the back key or a touch outside
     * closes it with the previous choice kept.
     */
    private void showConfControlDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(actContext).setTitle(R.string.conf_control_label)
                .setSingleChoiceItems(confControlArray, confControlPosition, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        confControlPosition = item;
                        mConfControl.setText(confControlArray[item]);
                        dialog.dismiss();
                    }

                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Checks run in a fixed order and the first failure shows its toast and returns false:
     * non-empty title, title format, agenda format, at least one in-app invitee or some email
     * text, and valid email text. The email text is validated only when it is not blank.
     */
    private boolean isDataValid() {
        if (edtMeetingName.getText().toString().trim().length() == 0) {
            Toast.makeText(actContext, R.string.err_msg_enter_meeting_title, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!MCUtil.validateMeetingText(edtMeetingName.getText().
                toString().trim())) {
            Toast.makeText(actContext, R.string.err_msg_meetings_title, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!MCUtil.validateMeetingAgenda(edtAgenda.getText().
                toString().trim())) {
            Toast.makeText(actContext, R.string.err_msg_meetings_agenda, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mInviteesMap.isEmpty() && edtParticipantEmail.getText().toString().trim().length() == 0) {
            Toast.makeText(actContext, R.string.err_msg_enter_invitees, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (edtParticipantEmail.getText().toString().trim().length() != 0
                && !validateParticipantsEmail()) {
            Toast.makeText(actContext, R.string.err_msg_invalid_email_id, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean validateParticipantsEmail() {
        String participantsEmail = edtParticipantEmail.getText().toString().trim();
        String[] participantsArray = participantsEmail.split("[;,]");
        // Any single part that fails isValidEmail rejects the whole field.
        for (int pCount = 0; pCount < participantsArray.length; pCount++) {
            if (!MCUtil.isValidEmail(participantsArray[pCount].trim())) {
                return false;
            }
        }
        return true;
    }

    private void prepareMeeting() {
        // Done stays disabled while the meeting is being created. It is re-enabled here on a
        // validation failure, in CreateConferenceTask on a create failure, and in SendInviteTask
        // on a send failure or a permission rejection.
        toolbar.getMenu().findItem(R.id.action_done).setEnabled(false);
        String meetingTitle = null;
        String meetingAgenda = null;

        // Validation runs again here because prepareMeeting is also re-entered from
        // CreateConferenceTask after an "Invalid key" response, where no earlier check has
        // happened.
        if (isDataValid()) {
            ArrayList<String> inviteesIdList = new ArrayList<>(mInviteesMap.size());
            for (String id : mInviteesMap.keySet()) {
                inviteesIdList.add(id);
            }
            String participantsEmail = edtParticipantEmail.getText().toString().trim();
            String[] participantsArray = participantsEmail.split("[;,]");
            ArrayList<String> inviteesEmails = new ArrayList<>(participantsArray.length);
            for (String id : participantsArray) {
                inviteesEmails.add(id);
            }
            // The default control text is sent unless the control row is visible, in which case
            // the chosen option's text is used.
            String confControlTxt = "Last Participant Disconnect";
            meetingTitle = edtMeetingName.getText().toString().trim();
            meetingAgenda = edtAgenda.getText().toString().trim();
            if (confcontrolLayout.getVisibility() == View.VISIBLE) {
                confControlTxt = mConfControl.getText().toString().trim();
            }
            // The task runs on the thread pool executor, so it does not wait behind other
            // AsyncTasks on the serial executor.
            new CreateConferenceTask(meetingTitle, meetingAgenda, inviteesIdList,
                    inviteesEmails, confType, confControlTxt)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            toolbar.getMenu().findItem(R.id.action_done).setEnabled(true);
        }

    }

    /**
     * A user id already in the map only produces a toast. Otherwise a copy of the contact,
     * including its contact type, is stored under its id and a label with the formatted name is
     * appended.
     */
    public void addInvitees(final Contact contact) {
        if (mInviteesMap.containsKey(contact.getUserId())) {
            Toast.makeText(actContext, R.string.msg_invitee_already_added,
                    Toast.LENGTH_SHORT).show();
        } else {
            final Contact mContactDetails = new Contact(contact.getUserId(), contact.getTitle(),
                    contact.getFirstName(), contact.getLastName(), contact.getContactType());
            mInviteesMap.put(contact.getUserId(), mContactDetails);
            String contactName = MCUtil.formatName(contact.getTitle(), contact.getFirstName(), contact.getLastName());
            addInvitee(contact.getUserId(), contactName, contact.getContactType());
        }
    }

    /**
     * Callers put the invitee into mInviteesMap before calling this, so the map is non-empty here
     * and the hint is hidden.
     */
    private void addInvitee(String mInviteeId, String recipientName, Address.PhoneBookType contactType) {
        if (!mInviteesMap.isEmpty()) {
            hintAddInvitees.setVisibility(View.GONE);
        }
        ContactLabelView labelView = new ContactLabelView(actContext, R.layout.contact_label_view_layout);
        labelView.setLabelText(recipientName);

        // Without a contact type the avatar is fetched by user id; with one, the phone-book photo
        // is loaded and the id must parse as a long, otherwise Long.parseLong throws
        // NumberFormatException.
        if (contactType == null) {
            userAvtarDownloader.fetchUserAvtar(mInviteeId, labelView.getLabelIcon(), recipientName);
        } else {
            MCPBController.getInstance().loadContactPhoto(actContext, Long.parseLong(mInviteeId), contactType, labelView.getLabelIcon(), recipientName);
        }
        labelView.setLabelTextColor(getResources().getColor(R.color.black));
        // A remove icon is shown only in create mode, so labels of a stored meeting cannot be
        // removed.
        if (conferenceId == null) {
            labelView.setRemoveIconResource(R.drawable.cross_icon);
        }
        labelView.setLabelBackgroundResource(R.drawable.label_border);
        labelView.setLabelIconVisibility(View.VISIBLE);
        // The user id is stored as both label value and tag, because onLabelRemove matches the
        // removed view's tag against each label's value.
        labelView.setLabelValue(mInviteeId);
        labelView.setTag(mInviteeId);
        labelView.setOnContactRemoveListener(this);
        appendLabelView(labelView);

    }

    /**
     * Lays labels out in wrapping rows: each label adds its width plus 5 to currentWidth and goes
     * into the last row until the total reaches screenWidth, which starts a new row. For example,
     * with screenWidth 600 and 250-wide labels the totals run 255 and 510 in row one; the third
     * reaches 765, opens row two and resets currentWidth to 250, without the 5.
     */
    private void appendLabelView(ContactLabelView labelView) {
        LinearLayout rowLayout = null;
        // The first label creates the first row; later labels reuse the last row unless the width
        // check below opens a new one.
        if (participantsLayout.getChildCount() == 0) {
            rowLayout = new LinearLayout(actContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
            rowLayout.setLayoutParams(layoutParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            participantsLayout.addView(rowLayout);
        } else {
            // get the Linear Layout which is last inserted in participants layout.
            rowLayout = (LinearLayout) participantsLayout.getChildAt(participantsLayout
                    .getChildCount() - 1);

        }
        // Measuring with (0, 0) means UNSPECIFIED in both directions, so the measured width is the
        // label's natural width, before it is attached.
        labelView.measure(0, 0);
        currentWidth += labelView.getMeasuredWidth() + 5;

        // screenWidth is cached once it is non-zero. If the layout has not been laid out yet,
        // getWidth() returns 0, and on a phone every label then reaches the limit and gets its own
        // row.
        if (screenWidth == 0) {
            if (MobileCare.sIsTablet) {
                screenWidth = participantsLayout.getWidth() - 10;
            } else {
                screenWidth = participantsLayout.getWidth();
            }

        }

        if (currentWidth >= screenWidth) { // if current width is greater than screen
            // width then create new row to
            // add label view.
            LinearLayout newRowLayout = new LinearLayout(actContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
            newRowLayout.setLayoutParams(layoutParams);
            newRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            newRowLayout.addView(labelView);
            participantsLayout.addView(newRowLayout);
            currentWidth = labelView.getMeasuredWidth();
        } else {
            rowLayout.addView(labelView);
        }
    }

    /**
     * Rebuilds every row from mInviteesMap after a removal, restarting the width count at zero.
     * When the map is empty, the header is shown again, and on tablets the hint as well.
     */
    private void resetLabelArrangement() {
        if (mInviteesMap.isEmpty()) {
            if (MobileCare.sIsTablet) {
                hintAddInvitees.setVisibility(View.VISIBLE);
            }
            txtAddInvitees.setVisibility(View.VISIBLE);
        }
        participantsLayout.removeAllViews();
        currentWidth = 0;
        for (Map.Entry<String, Contact> entry : mInviteesMap.entrySet()) {
            Contact details = entry.getValue();
            String formatedName = MCUtil.formatName(details.getTitle(),
                    details.getFirstName(), details.getLastName());
            addInvitee(entry.getKey(), formatedName, details.getContactType());
        }
    }

    /**
     * Finds the label whose value equals the removed view's tag, removes it and its map entry, and
     * rebuilds the rows. The flag stops the outer loop on its next pass, because after the rebuild
     * the row and label indices being walked no longer match the new layout.
     */
    @Override
    public void onLabelRemove(View view) {
        boolean isLabelFound = false;

        for (int rowNum = 0; rowNum < participantsLayout.getChildCount(); rowNum++) {
            if (isLabelFound) {
                return;
            }
            LinearLayout rowLayout = (LinearLayout) participantsLayout.getChildAt(rowNum);
            for (int labelNum = 0; labelNum < rowLayout.getChildCount(); labelNum++) {
                ContactLabelView mLabelView = (ContactLabelView) rowLayout.getChildAt(labelNum);
                if (view.getTag().equals(mLabelView.getLabelValue())) {
                    rowLayout.removeView(mLabelView);
                    mInviteesMap.remove(mLabelView.getLabelValue());
                    isLabelFound = true;
                    resetLabelArrangement();
                    break;
                }
            }
        }

    }

    /**
     * Reuses a stored thread for these recipients when one exists; a storage failure is logged and
     * treated as no thread. Otherwise it generates a group thread id for more than one recipient
     * or a one-to-one id for exactly one, so the list must not be empty.
     */
    private String checkForExistingThread(ArrayList<String> mRecipientsList) {
        String mThreadId = null;
        try {
            mThreadId = MobileCare.getMCStorage().fetchThreadId(mRecipientsList);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("checkForExistingThread", e);
        }
        if (mThreadId == null) {
            if (mRecipientsList.size() > 1) {
                mThreadId = MCUtil.generateMessageThreadId(MobileCare.getAppUser().getUserId(), false);
            } else {
                mThreadId = MCUtil.generateOneToOneMessageThreadId(MobileCare.getAppUser().getUserId(), mRecipientsList.get(0));
            }
        }
        return mThreadId;
    }

    /**
     * Builds an outgoing message from the app user's profile and the given values and inserts it
     * into storage for later sending. The escalation flag is always set to 0 while needEscalation
     * comes from the argument, and the tag list is empty. A storage failure is logged and the
     * message is not stored.
     */
    private void addMessage(String threadId, String messageId, ArrayList<Contact> receipientList, String priority, String messageBody, String audioId, String attachmentID, boolean escalation, EChartReportAttachment patientReportAttachment, MyMeeting meeting) {
        UserProfile userProfile = MobileCare.getAppUser();
        Message message = new Message();
        message.setThreadId(threadId);
        message.setId(messageId);
        message.setEscalationFlag(0);
        message.setSenderId(userProfile.getUserId());
        message.setSenderTitle(userProfile.getTitle());
        message.setSenderFirstName(userProfile.getFirstName());
        message.setSenderLastName(userProfile.getLastName());
        message.setSenderDepartment(userProfile.getDepartment());
        message.setSenderPractice(userProfile.getPractice());
        message.setSenderLocation(userProfile.getLocation());
        message.setSenderRole(userProfile.getRole());
        message.setTagList(new ArrayList<String>());
        message.setRecipientList(receipientList);
        message.setMessage(messageBody);
        message.setPriority(priority);
        message.setVoiceMessageId(audioId);
        message.setImageAttId(attachmentID);
        message.setNeedEscalation(escalation);
        message.setPatientReportAttachment(patientReportAttachment);
        message.setMeetingDetails(meeting);
        try {
            MobileCare.getMCStorage().insertOutgoingMessage(message);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("insertOutgoingPager", e);
        }
    }

    /**
     * Creates the conference on the server, then either sends invites or starts the call. Its
     * conferenceId and confType fields share names with the fragment's, so assignments in
     * onPostExecute change this task's fields and leave the fragment's conferenceId null.
     */
    public class CreateConferenceTask extends AsyncTask<String, Void, MyMeeting> {
        private String meetingTitle;
        private String meetingAgenda;
        private ArrayList<String> invitees;
        private ArrayList<String> inviteesEmail;
        private String confType;
        private String confControl;
        private MCCustomProgressDialog conferenceProgressDialog;
        private MyMeeting result;
        private String conferenceId;
        private String accessNumber;
        private String adminPin;
        private String partyPin;

        public CreateConferenceTask(String meetingTitle, String meetingAgenda, ArrayList<String> invitees, ArrayList<String> inviteesEmail, String confType, String confControl) {
            super();
            this.meetingTitle = meetingTitle;
            this.meetingAgenda = meetingAgenda;
            this.invitees = invitees;
            this.inviteesEmail = inviteesEmail;
            this.confType = confType;
            this.confControl = confControl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new task has no dialog yet, so one is always created and shown here; it is not
            // cancelable by the user.
            if (conferenceProgressDialog == null || !conferenceProgressDialog.isShowing()) {
                conferenceProgressDialog = new MCCustomProgressDialog(actContext, false,
                        R.string.msg_creating_meet_now);
                conferenceProgressDialog.show();
            }
        }

        /**
         * A NetworkException is turned into a MyMeeting whose response status is "Error: " plus
         * the network error code. A null returned by the controller passes through unchanged and
         * is handled as a connection failure in onPostExecute.
         */
        @Override
        protected MyMeeting doInBackground(String... params) {
            try {
                result = MCController.getInstance().meetNowConference(meetingTitle, meetingAgenda, invitees, inviteesEmail, confType, confControl);
            } catch (NetworkException e) {
                result = new MyMeeting();
                result.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
                LogAdapter.error("MeetNowInviteTask", e.getNwErrorCode().getValue());

            }
            return result;
        }

        @Override
        protected void onPostExecute(MyMeeting response) {
            super.onPostExecute(response);
            if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
                conferenceProgressDialog.dismiss();
            }
            // Null response: Done is enabled again and a generic connection error is shown.
            if (response == null) {
                toolbar.getMenu().findItem(R.id.action_done).setEnabled(true);
                Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
            } else if (response.getResponseStatus() != null) {
                // A status starting with "Invalid key" restarts prepareMeeting, which re-validates
                // the form and runs a new task; any other status is shown as a toast and Done is
                // enabled again.
                if (response.getResponseStatus().startsWith("Invalid key")) {
                    prepareMeeting();
                } else {
                    toolbar.getMenu().findItem(R.id.action_done).setEnabled(true);
                    Toast.makeText(actContext, response.getResponseStatus(), Toast.LENGTH_LONG).show();
                }
            } else {

                // No status means success, and the server's id, access number, pins and type are
                // taken from the response for the call.
                conferenceId = response.getConferenceId();
                accessNumber = response.getAccessNumber();
                adminPin = response.getAdminPin();
                partyPin = response.getPartyPin();
                String confType = response.getConferenceType();
                // With in-app invitees, sending the invite comes first and SendInviteTask starts
                // the call. The title and agenda are read again from the fields, not taken from
                // this task.
                if (!mInviteesMap.isEmpty()) {
                    String title = edtMeetingName.getText().toString().trim();
                    String agenda = edtAgenda.getText().toString().trim();
                    SendInviteTask sendInviteTask = new SendInviteTask(title, agenda, conferenceId, accessNumber, adminPin, partyPin, confType);
                    sendInviteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // With only email invitees (or none), the call starts right away. The creator
                    // always dials with the admin pin, for example "5551000#123#9876".
                    String dialNumber = accessNumber + "#" + conferenceId + "#" + adminPin;
                    if (MCLicenseManager.isNativeDialerEnabled()) {
                        // The native dialer path finishes the activity before opening the native
                        // meeting call screen.
                        actContext.finish();
                        MyMeetingNativeCallScreen.actionMeetingNativeCall(actContext, conferenceId, adminPin, accessNumber, meetingTitle);
                    } else if (confType.equalsIgnoreCase("Audio Only")) {
                        // The server-returned type picks the permission check. Both a grant and a
                        // rejection finish the activity; only a grant opens the call screen.
                        PermissionHelper.checkAudioCallPermissions(actContext, new PermissionHelper.MCPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                actContext.finish();
                                MCCallScreen.actionOutgoingCall(actContext, false, false,
                                        meetingTitle, dialNumber,
                                        conferenceId, adminPin, partyPin, true);
                            }

                            @Override
                            public void onPermissionReject() {
                                actContext.finish();
                            }
                        });

                    } else {
                        PermissionHelper.checkVideoCallPermission(actContext, new PermissionHelper.MCPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                actContext.finish();
                                MCCallScreen.actionOutgoingCall(actContext, true, true,
                                        meetingTitle, dialNumber,
                                        conferenceId, adminPin, partyPin, true);
                            }

                            @Override
                            public void onPermissionReject() {
                                actContext.finish();
                            }
                        });
                    }
                }

            }

        }
    }

    /**
     * Records the meeting invitation as an outgoing pager message to every in-app invitee and then
     * sends pending pagers. Done remains disabled until onPostExecute handles the result.
     */
    public class SendInviteTask extends AsyncTask<Void, Void, Boolean> {
        private MCCustomProgressDialog sendInviteProgressDialog;
        private String meetingTitle;
        private String meetingAgenda;
        private String conferenceId;
        private String accessNumber;
        private String adminPin;
        private String partyPin;
        private String confType;

        public SendInviteTask(String meetingTitle, String meetingAgenda, String conferenceId,
                              String accessNumber, String adminPin, String partyPin, String confType) {
            super();
            this.meetingTitle = meetingTitle;
            this.meetingAgenda = meetingAgenda;
            this.conferenceId = conferenceId;
            this.accessNumber = accessNumber;
            this.adminPin = adminPin;
            this.partyPin = partyPin;
            this.confType = confType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (sendInviteProgressDialog == null || !sendInviteProgressDialog.isShowing()) {
                sendInviteProgressDialog = new MCCustomProgressDialog(actContext, false,
                        R.string.msg_sending_invite);
                sendInviteProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // mInviteesMap is read here on a background thread, so ids and contacts are copied
                // in the map's iteration order before the thread lookup.
                ArrayList<String> mRecipientsList = new ArrayList<>(mInviteesMap.size());
                ArrayList<Contact> mReceipientList = new ArrayList<>(mInviteesMap.size());
                for (Map.Entry<String, Contact> entry : mInviteesMap.entrySet()) {
                    mRecipientsList.add(entry.getKey());
                    mReceipientList.add(entry.getValue());
                }
                String mThreadId = checkForExistingThread(mRecipientsList);
                String msgId = MCUtil.generateMessageId();
                // The body is the invite text, the title label, ":\n", the title and " \n\n",
                // followed by the agenda label and the agenda only when an agenda was entered.
                String msgBody = getString(R.string.meetnow_invite) + actContext.getString(R.string.title)
                        + ":\n" + meetingTitle + " \n\n";
                if (meetingAgenda != null && meetingAgenda.length() > 0)
                    msgBody = msgBody + actContext.getString(R.string.agenda_colon) + "\n"
                            + meetingAgenda + " \n\n";
                // The attached meeting's start time is the moment of sending and its end time is
                // 0; in handleDoneBtn a zero end time means the join window closes one hour after
                // the start.
                MyMeeting meeting = new MyMeeting(1, accessNumber, conferenceId, adminPin, partyPin,
                        System.currentTimeMillis(), 0, confType);
                addMessage(mThreadId, msgId, mReceipientList, "NORMAL", msgBody, "", "", false, null, meeting);
                // The result comes from sendPager. A NetworkException or IOException is logged and
                // the task returns false.
                return MCController.getInstance().sendPager();
            } catch (NetworkException e) {
                LogAdapter.trace("SendInstantMeetingInvite", e);
            } catch (IOException e) {
                LogAdapter.trace("SendInstantMeetingInvite", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            if (sendInviteProgressDialog != null && sendInviteProgressDialog.isShowing()) {
                sendInviteProgressDialog.dismiss();
            }
            // On success a toast confirms the invite, and the call is started through the native
            // dialer or after the matching permission check. A permission rejection enables Done
            // again instead of closing the screen.
            if (response) {
                Toast.makeText(actContext, R.string.msg_meeting_invite_sent,
                        Toast.LENGTH_LONG).show();
                // Same dial string as the no-invitee path: access number, conference id and admin
                // pin, joined by '#'.
                final String dialNumber = accessNumber + "#" + conferenceId + "#" + adminPin;
                if (MCLicenseManager.isNativeDialerEnabled()) {
                    MyMeetingNativeCallScreen.actionMeetingNativeCall(actContext, conferenceId, adminPin, accessNumber, meetingTitle);
                    actContext.finish();
                } else if (confType.equalsIgnoreCase("Audio Only")) {
                    PermissionHelper.checkAudioCallPermissions(actContext, new PermissionHelper.MCPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            MCCallScreen.actionOutgoingCall(actContext, false, false,
                                    meetingTitle, dialNumber,
                                    conferenceId, adminPin, partyPin, true);
                            actContext.finish();
                        }

                        @Override
                        public void onPermissionReject() {
                            toolbar.getMenu().findItem(R.id.action_done).setEnabled(true);
                        }
                    });

                } else {
                    PermissionHelper.checkVideoCallPermission(actContext, new PermissionHelper.MCPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            MCCallScreen.actionOutgoingCall(actContext, true, true,
                                    meetingTitle, dialNumber,
                                    conferenceId, adminPin, partyPin, true);
                            actContext.finish();
                        }

                        @Override
                        public void onPermissionReject() {
                            toolbar.getMenu().findItem(R.id.action_done).setEnabled(true);
                        }
                    });
                }
            } else {
                // Any failure to send enables Done again and shows the generic connection error,
                // so the user can retry.
                toolbar.getMenu().findItem(R.id.action_done).setEnabled(true);
                Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
            }

        }
    }
}
