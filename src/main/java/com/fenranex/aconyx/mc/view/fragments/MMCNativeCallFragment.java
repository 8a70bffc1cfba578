/*
 * Dials a conference through the phone's own dialer and then builds a meeting screen around that
 * call, with meeting details, chat and a screen-share viewer. onStart sets up views, arguments and
 * the dial once per instance, then runs a 5-second timer. Each tick polls conference details on a
 * background task until the admin has joined and refreshes the view while no chat room is held. A
 * PhoneStateListener follows the dialed call. Once the admin has joined and the call is off-hook,
 * the chat room is connected with this fragment as its ChatListener, whose callbacks update state
 * shared through MCController and join or quit screen-share sessions.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MMCNativeCallBinder;
import com.fenranex.aconyx.mc.controller.MMCNativeCallListener;
import com.fenranex.aconyx.mc.controller.UpdateChatListener;
import com.fenranex.aconyx.mc.custom.view.ParticipantDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCMMCChatScreen;
import com.fenranex.aconyx.mc.view.MyMeetingNativeCallScreen;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.ConferenceDetails;
import com.fenranex.aconyx.mcf.mmc.MyMeetingsException;
import com.fenranex.aconyx.mcf.mmcChat.Chat;
import com.fenranex.aconyx.mcf.mmcChat.ChatListener;
import com.fenranex.aconyx.mcf.mmcChat.ChatParticipant;
import com.fenranex.aconyx.mcf.mmcChat.ChatRoomAdapter;
import com.fenranex.aconyx.mcf.screenshare.AppCallback;
import com.fenranex.aconyx.mcf.screenshare.ScreenShareAdapter;
import com.fenranex.aconyx.mcf.screenshare.ScreenShareListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.handshake.ServerHandshake;

/**
 * This Fragment class is responsible to create a view of MMCNativeCallScreen.
 */

public class MMCNativeCallFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        ChatListener {

    /**
     * Argument key under which the presenter's display name is handed to LiveScreenShareFragment
     * in addScreenShareFragment.
     */
    public static final String PRESENTER_NAME = "PRESENTER_NAME";
    private static final String TAG = "MMCNativeCallFragment";
    /**
     * Id of the ongoing "meeting running" notification posted by setNotification;
     * cancelNotification removes it together with the screen-share id below.
     */
    private static final int NOTIFICATION_ID = 111;
    /**
     * Id of the heads-up notification from showHeadUp, kept apart so it does not replace the
     * ongoing one.
     */
    private static final int SCREEN_SHARE_NOTIFICATION_ID = 222;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate and every later callback can use it
     * to reach system services and the UI thread.
     */
    private Activity actContext;
    /* Meeting ID */
    private String meetingId;
    /* Meeting PIN */
    private String meetingPin;
    /* Number to dial */
    private String dialNumber;
    /* Meeting Title */
    private String confTitle;
    private Chronometer mChronometer;
    private TextView mMeetingTitle;
    private TextView mMeetingStatus;
    private TextView mAdminPin;
    private TextView mParticipantPin;
    private CardView mMeetingInfoCard;
    private FrameLayout mMeetingInfoFrame;
    private TextView mMeetingId;
    private LinearLayout mAdminPinLayout;
    private FloatingActionButton mBtnVoice;
    private FloatingActionButton mBtnCancel;
    /**
     * Inflated only once and kept, because the instance is retained across configuration changes
     * and onCreateView reuses it.
     */
    private View view;
    /**
     * Set to true only by FetchMeetingDetails when the conference status is true and never set
     * back to false here; once true, the timer stops polling the server.
     */
    private boolean isAdminJoined;
    private FrameLayout mHomeLayout;
    private ImageView mHome;
    private RelativeLayout mMessageLayout;
    private ImageView mMessage;
    private LinearLayout mCallOptionsLayout;
    private ImageView mUnreadIcon;
    private FrameLayout mParticipantListLayout;
    private ImageView mParticipantList;
    private FrameLayout mScreenShareLayout;
    private ToggleButton mScreenShareToggle;
    private ImageView mUnreadIconScreenShare;
    private FrameLayout mScreenShareViewer;
    private RelativeLayout mContainerLayout;
    private TelephonyManager telephonyManager;
    /* Timer to refresh call status */
    private Timer mConferenceDetailsTimer;
    /* Conference details */
    private ConferenceDetails confDetails;
    /**
     * Follows the dialed call, enabling the call options when it goes off-hook and restoring the
     * dial buttons when it ends.
     */
    private final PhoneStateListener nativePhoneStateListener = new PhoneStateListener() {
        // Both start at 0, which is CALL_STATE_IDLE, so the first idle report after registering
        // gives oldState == IDLE and does nothing; only idle after off-hook or ringing counts as
        // the call ending.
        int newState, oldState;
        private static final String TAG = "nativePhoneStateListene";

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            LogAdapter.debug(TAG, "onCallStateChanged() called with: state = [" + state + "], incomingNumber = [" + incomingNumber + "]");
            oldState = newState;
            newState = state;
            // Nothing in this listener reacts unless the license enables the native dialer.
            if (MCLicenseManager.isNativeDialerEnabled()) {
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    mBtnVoice.setVisibility(View.GONE);
                    mBtnCancel.setVisibility(View.GONE);
                    // Off-hook is the only place that sets isCallEnabled, which showMeetingDetails
                    // needs before it connects the chat room.
                    isCallEnabled = true;
                    showChatHead();
                    setNotification();
                } else if (state == TelephonyManager.CALL_STATE_IDLE && oldState != TelephonyManager.CALL_STATE_IDLE) {
                    // Stops listening once the call ends, so the next dial through joinMeeting
                    // must register the listener again, as joinMeeting does.
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                    removeChatHead();
                    // The ongoing notification is only cleared while this screen is visible; from
                    // another screen it stays so the user can return.
                    if (isScreenVisible) {
                        cancelNotification();
                    }
                    // Brings the dial and cancel buttons back after the call ends so the user can
                    // redial or leave.
                    if (mBtnVoice.getVisibility() == View.GONE) {
                        mBtnVoice.setVisibility(View.VISIBLE);
                        mBtnCancel.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    };
    /**
     * True from the first off-hook state on; this code never clears it.
     */
    private boolean isCallEnabled;
    /**
     * Local history of received messages; the whole list is handed to the controller after every
     * message so chat screens read the same list.
     */
    private ArrayList<Chat> chatList;
    /**
     * Null means no connected room; the timer keeps calling showMeetingDetails while it is null,
     * which retries the connection.
     */
    private ChatRoomAdapter chatRoom;
    private UpdateChatListener updateChatListener;
    private ParticipantDialog participantDialogFragment;
    private ScreenShareAdapter screenShareAdapter;
    private String presenterName;
    private FragmentManager fragmentManager;
    private LiveScreenShareFragment screenShareFragment;
    /**
     * True between onResume and onPause; decides whether the call-end handler clears notifications
     * and whether a screen-share start raises a heads-up.
     */
    private boolean isScreenVisible;
    private NotificationManager mNotificationManager;
    /**
     * Starts true and is switched by start, pause and stop events; the join-success callback reads
     * it to decide between showing and tearing down the share.
     */
    private boolean isScreenShareActive = true;
    /**
     * Reassigned from the controller before each use, because onResume installs a new binder.
     */
    private MMCNativeCallListener nativeCallListener;
    private MMCChatFragment chatFragment;

    /**
     * Returns the same view on every call once it has been inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.native_mmc_call_screen,
                    container, false);
        }
        LogAdapter.debug(TAG, "In MMCNativeCallFragment");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAdapter.debug(TAG, "onCreate");
        // actContext comes from onAttach, which the fragment lifecycle runs before onCreate.
        telephonyManager = (TelephonyManager) actContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Keeping the instance keeps all fields, including the view and meeting data, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.actContext = activity;
    }


    @Override
    public void onStart() {
        super.onStart();
        LogAdapter.debug(TAG, "onStart");
        // mHomeLayout is only set by initViews, so it marks first start: views, arguments,
        // chronometer and the dial happen once per instance, not on every return to the screen.
        if (mHomeLayout == null) {
            initViews();
            // Must run before setMeetingInfo and joinMeeting, which read the title, number, ID and
            // PIN it loads.
            getIntentData();
            setMeetingInfo();
            joinMeeting();
        }
        // Re-read on every start; the false argument differs from the true used when
        // startScreenShare finds no adapter.
        screenShareAdapter = MCController.getInstance().
                initScreenShare(false);
        // Hides the share controls when the controller reports no active share, for example after
        // returning from another screen.
        if (!MCController.getInstance().isScreenShareActive()) {
            hideScreenShareViews();
        }
        /* Stop the timer of an earlier start before scheduling a new one */
        if (mConferenceDetailsTimer != null) {
            mConferenceDetailsTimer.cancel();
        }
        mConferenceDetailsTimer = new Timer();
        // Timer runs on its own thread, so each tick posts to the UI thread; first tick at 0 ms,
        // then every 5000 ms.
        mConferenceDetailsTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        actContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: before the admin joins, each tick starts a fetch; after
                                // the admin joins and the chat room connects, ticks do nothing.
                                if (!isAdminJoined) {
                                    fetchMeetingDetails();
                                }
                                // Refreshes from the last fetched details, which is what triggers
                                // connectChatRoom once both admin and call flags are set.
                                if (chatRoom == null) {
                                    showMeetingDetails();
                                }
                            }
                        });
                    }
                }, 0, 5000);
    }

    private void fetchMeetingDetails() {
        // The thread-pool executor lets fetches run in parallel, so a slow request does not hold
        // back the next tick's fetch; ID and PIN are passed in that order as params[0] and
        // params[1].
        new FetchMeetingDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                meetingId, meetingPin);
    }

    /* Show chat Head when user is in other activity and a call is running */
    @Override
    public void onResume() {
        super.onResume();
        LogAdapter.debug(TAG, "onResume");
        // The old listener is read first, then replaced with a fresh binder for this activity,
        // which showChatHead and removeChatHead later fetch from the controller.
        nativeCallListener = MCController.getInstance().getMmcNativeCallListener();
        MCController.getInstance().setMmcNativeCallListener(
                new MMCNativeCallBinder(actContext));
        isScreenVisible = true;
        // Back on screen, both the ongoing and heads-up notifications are removed.
        cancelNotification();
        // The unread flag lives in the controller so it survives leaving and returning; onMessage
        // sets it.
        if (MCController.getInstance().isMMCUnreadMsg()) {
            showNotification();
        } else {
            hideNotification();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        LogAdapter.debug(TAG, "onPause");
        // Cleared first so a call-end event while away leaves the notification in place.
        isScreenVisible = false;
        // Posts the ongoing notification whenever the screen is left.
        setNotification();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops polling on detach; onStart makes a new timer on the next attach.
        if (mConferenceDetailsTimer != null) {
            mConferenceDetailsTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogAdapter.debug(TAG, "on Destroy");
        // Stops call-state updates in case the call never returned to idle.
        telephonyManager.listen(nativePhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (chatRoom != null) {
            chatRoom.close();
        }
        // Clears the chat, participant, recipient, unread and presenter state shared through the
        // controller so the next meeting starts empty.
        MCController.getInstance().removeChatRoom();
        MCController.getInstance().clearChatList();
        MCController.getInstance().clearParticipantsList();
        MCController.getInstance().clearRecipientMap();
        MCController.getInstance().setUnreadFlag(false);
        MCController.getInstance().setPresenterSessionId(null);
        if (mConferenceDetailsTimer != null) {
            mConferenceDetailsTimer.cancel();
        }
        removeChatHead();
        cancelNotification();
    }

    /**
     * This function is use for getting intent data
     */
    private void getIntentData() {
        // Keys are conference_id, conference_pin, dial_number and conf_title; with no arguments
        // every field stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            meetingId = bundle.getString("conference_id");
            meetingPin = bundle.getString("conference_pin");
            dialNumber = bundle.getString("dial_number");
            confTitle = bundle.getString("conf_title");
        }

    }

    /**
     * Binds each view and makes this fragment the click and check listener, so onClick and
     * onCheckedChanged dispatch on view ids.
     */
    private void initViews() {
        mCallOptionsLayout = view.findViewById(R.id.options_layout);

        mHomeLayout = view.findViewById(R.id.layout_home);
        mHomeLayout.setOnClickListener(this);
        mHome = view.findViewById(R.id.btn_home);
        mHome.setOnClickListener(this);

        mMessageLayout = view.findViewById(R.id.message_layout);
        mMessageLayout.setOnClickListener(this);

        mMessage = view.findViewById(R.id.message);
        mMessage.setOnClickListener(this);

        mUnreadIcon = view.findViewById(R.id.unread_icon);

        mParticipantListLayout = view.findViewById(R.id.participant_list_layout);
        mParticipantListLayout.setOnClickListener(this);
        mParticipantList = view.findViewById(R.id.participant_list);
        mParticipantList.setOnClickListener(this);

        mScreenShareLayout = view.findViewById(R.id.screen_share_toggle_layout);
        mScreenShareLayout.setOnClickListener(this);
        mScreenShareToggle = view.findViewById(R.id.screen_share_toggle);
        mScreenShareToggle.setOnCheckedChangeListener(this);

        mUnreadIconScreenShare = view.findViewById(R.id.unread_icon_while_screen_share);
        // The unread badge drawable is a shape whose fill is set to the busy-red color here; the
        // cast needs the drawable to be a GradientDrawable.
        GradientDrawable bgShape = (GradientDrawable) mUnreadIconScreenShare.getDrawable();
        bgShape.setColor(getResources().getColor(R.color.busy_red));

        mScreenShareViewer = view.findViewById(R.id.screenShare);

        mContainerLayout = view.findViewById(R.id.container_layout);
        mContainerLayout.setOnClickListener(this);

        mChronometer = view.findViewById(R.id.call_status_chronometer);
        mMeetingTitle = view.findViewById(R.id.meeting_name);
        mMeetingStatus = view.findViewById(R.id.call_status);
        mMeetingInfoCard = view.findViewById(R.id.card_view_conf_id);
        mMeetingInfoFrame = view.findViewById(R.id.meeting_info_frame);
        mMeetingId = view.findViewById(R.id.meeting_id);

        mAdminPin = view.findViewById(R.id.admin_pin);
        mAdminPinLayout = view.findViewById(R.id.admin_detail);
        mParticipantPin = view.findViewById(R.id.party_pin);

        mBtnCancel = view.findViewById(R.id.cancel_button);
        mBtnCancel.setOnClickListener(this);
        mBtnVoice = view.findViewById(R.id.btn_voice);
        mBtnVoice.setOnClickListener(this);
    }

    private void setMeetingInfo() {
        mMeetingTitle.setText(confTitle);
        // Base is the current elapsed time, so the chronometer counts the time since this screen
        // first started, not since the call connected.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        mChronometer.setText("00:00:00");
    }

    private void showMeetingDetails() {
        // Stays null until the first successful fetch, so nothing is shown before that.
        if (confDetails != null) {
            String adminPin = confDetails.getAdminPin();
            /*  set meeting id */
            mMeetingId.setText(confDetails.getConfId());
            /* set participant pin  */
            mParticipantPin.setText(confDetails.getPartyPin());
            /* check if logged user is admin or not*/
            boolean confPinEqualsAdminPin = adminPin != null && adminPin.equalsIgnoreCase(meetingPin);
            // Example: admin PIN "AB12" and entered PIN "ab12" match case-insensitively and show
            // the admin PIN; a null admin PIN or a participant PIN hides the admin row.
            if (confPinEqualsAdminPin) {
                mAdminPin.setText(confDetails.getAdminPin());
            } else {
                mAdminPinLayout.setVisibility(View.GONE);
            }

            // The "waiting" status stays on until the conference status reports the admin has
            // joined.
            if (isAdminJoined) {
                mMeetingStatus.setVisibility(View.GONE);
            } else {
                mMeetingStatus.setVisibility(View.VISIBLE);
            }
            /* admin joined, call's running and conn with chat room not established*/
            if (isAdminJoined && isCallEnabled) {
                if (chatRoom == null) {
                    connectChatRoom();
                }
                mCallOptionsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks the controller to create a room only when this fragment holds none, then always takes
     * the controller's room. 60000 is passed as the connect timeout. Connect exceptions are
     * logged and the room is dropped, so a later tick tries again.
     */
    private void connectChatRoom() {
        if (chatRoom == null) {
            MCController.getInstance().connectChatRoom(meetingId);
        }
        chatRoom = MCController.getInstance().getChatRoom();
        try {
            chatRoom.connect(60000, this);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            chatRoom = null;
        } catch (IOException e) {
            e.printStackTrace();
            chatRoom = null;
        }
        if (chatRoom != null) {
            // Set only when the connect did not fail, so a failed room is left for a later tick.
            chatRoom.setChatListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tap vibrates first; the branch is then chosen by the tapped view id, where layout
        // and icon share one action.
        MCUtil.performClickVibrate();
        int id = v.getId();
        if (id == R.id.layout_home || id == R.id.btn_home) {
            MCHomeScreen.actionMCHomeScreen(actContext, getClass().getName(), false);
            // Leaving for the home screen posts the ongoing notification so the meeting can be
            // reopened.
            setNotification();
        } else if (id == R.id.message_layout || id == R.id.message) {
            // Tablets show chat as a dialog over this screen; onMessage checks that dialog's
            // visibility before raising the unread flag.
            if (MobileCare.sIsTablet) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                chatFragment = new MMCChatFragment();
                chatFragment.show(ft, TAG);
            } else {
                /* Start Chat screen */
                MCMMCChatScreen.actionMessage(actContext);
            }
            // Hides both unread badges once chat is opened.
            hideNotification();
        } else if (id == R.id.participant_list_layout || id == R.id.participant_list) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            participantDialogFragment = new ParticipantDialog();

            // The participant dialog reads the conference ID and PIN under the keys "confId" and
            // "partyPin".
            Bundle bundle = new Bundle();
            bundle.putString("confId", meetingId);
            bundle.putString("partyPin", meetingPin);
            participantDialogFragment.setArguments(bundle);

            participantDialogFragment.show(ft, TAG);
        } else if (id == R.id.btn_voice) {
            // Redials with the same ID and PIN; the buttons are visible only when no call is
            // off-hook.
            joinMeeting();
        } else if (id == R.id.screen_share_toggle_layout) {
            // Flips the toggle, which runs onCheckedChanged.
            mScreenShareToggle.toggle();
        } else if (id == R.id.container_layout) {
            // Tapping the container hides it only while a share is in progress and its viewer is
            // showing; other taps leave it.
            if (screenShareAdapter != null && screenShareAdapter.
                    isScreenShareInProgress() &&
                    mScreenShareViewer.getVisibility() == View.VISIBLE) {
                mContainerLayout.setVisibility(View.GONE);
            }
        } else if (id == R.id.cancel_button) {
            actContext.finish();
        }
    }

    /**
     * Dialing starts only after the native-call permission check grants it; on reject nothing is
     * dialed.
     */
    private void joinMeeting() {
        // Native call user flow.

        PermissionHelper.checkNativeCallPermission(actContext, new PermissionHelper.MCPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Example: number 5551234, ID 789, PIN 42 gives "5551234,,789#,42#"; commas are
                // dial pauses and the string is URL-encoded so "#" becomes %23 and is not read as
                // a URI fragment.
                String playStore = "#,";
                String encodedNumber = (URLEncoder.encode(dialNumber + ",,"
                        + meetingId + playStore + meetingPin + "#"));
                Uri uri_phone_number = Uri.parse("tel" + ":" + encodedNumber);
                LogAdapter.debug(TAG, "Dialing meeting: " + meetingId);
                Intent callIntent = new Intent(android.content.Intent.ACTION_CALL, uri_phone_number);
                // NEW_TASK is needed to start the call activity from a non-activity context flow,
                // and NO_USER_ACTION keeps the dial from counting as a user leave of this screen.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(callIntent);
                // Registered after dialing; Android reports the current call state right away on
                // registration, which the listener's idle check ignores.
                telephonyManager.listen(nativePhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            @Override
            public void onPermissionReject() {

            }
        });
    }

    /**
     * Fetches the listener each time because onResume and removeChatHead change what the
     * controller holds.
     */
    private void showChatHead() {
        nativeCallListener = MCController.getInstance().getMmcNativeCallListener();
        if (nativeCallListener != null) {
            nativeCallListener.showChatHead();
        }
    }

    private void removeChatHead() {
        nativeCallListener = MCController.getInstance().getMmcNativeCallListener();
        if (nativeCallListener != null) {
            nativeCallListener.removeChatHead();
        }
        // Also drops the controller's listener, so showChatHead finds none until the next onResume
        // installs a binder.
        MCController.getInstance().removeMMCNativeListener();
    }

    /**
     * Checked shows the viewer and hides the call container and meeting info; unchecked shows the
     * container and shows meeting info only when details have been fetched.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.screen_share_toggle) {
            if (isChecked) {
                // Not forced, so an existing share fragment is kept instead of replaced.
                addScreenShareFragment(false);
                mScreenShareViewer.setVisibility(View.VISIBLE);
                mContainerLayout.setVisibility(View.GONE);
                mMeetingInfoFrame.setVisibility(View.GONE);
            } else {
                mScreenShareViewer.setVisibility(View.GONE);
                mContainerLayout.setVisibility(View.VISIBLE);
                if (confDetails == null) {
                    mMeetingInfoFrame.setVisibility(View.GONE);
                } else {
                    mMeetingInfoFrame.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        LogAdapter.debug(TAG, "WS open");
    }

    @Override
    public void onParticipantJoined(String user) {
        LogAdapter.debug(TAG, "Joined user: " + user);
    }

    @Override
    public void onParticipantDisconnect(String user) {
        LogAdapter.debug(TAG, "Disconnected user: " + user);
        updateChatListener = MCController.getInstance().getMMCChatListener();
        if (updateChatListener != null) {
            updateChatListener.onUserDisconnect(user);
        }
    }

    @Override
    public void onTypingStart(String user) {
        LogAdapter.debug(TAG, "Typing user: " + user);
    }

    @Override
    public void onParticipantList(List<ChatParticipant> list) {
        LogAdapter.debug(TAG, "onParticipantList");
        // Stores the participants in the controller for the chat and participant screens; the cast
        // needs the room to deliver an ArrayList.
        MCController.getInstance().setMMCParticipant((ArrayList<ChatParticipant>) list);
        updateChatListener = MCController.getInstance().getMMCChatListener();
        if (updateChatListener != null) {
            updateChatListener.updateChatParticipant();
        }

    }

    @Override
    public void onMessage(String user, String reply, String sender, String to) {
        LogAdapter.debug(TAG, "onMessage");
        // A message addressed to this device's id is labelled with the signed-in user's name;
        // others use the name the controller maps to the recipient id.
        String deviceId = MCFHelper.getDeviceId(actContext);
        if (chatList == null) {
            chatList = new ArrayList<>();
        }
        Chat chat = new Chat();
        chat.setMessage(reply);
        chat.setRecipientId(to);
        chat.setSenderId(sender);
        chat.setUserName(user);
        if (to.equals(deviceId)) {
            chat.setRecipientName(MobileCare.getAppUser().getFullName());
        } else {
            chat.setRecipientName(MCController.getInstance().getRecipientNameById(to));
        }
        chatList.add(chat);
        // The whole list is republished each time, so chat screens always read the full history.
        MCController.getInstance().setMMCChatList(chatList);
        updateChatListener = MCController.getInstance().getMMCChatListener();
        if (updateChatListener != null) {
            updateChatListener.showChat();
        }
        // got msg change icon color and animate
        actContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LogAdapter.debug(TAG, "");
                // On tablets the badge is raised only if the chat dialog is not showing; phones
                // always raise it.
                if (MobileCare.sIsTablet) {
                    if (chatFragment == null || !chatFragment.isVisible()) {
                        MCController.getInstance().setUnreadFlag(true);
                        showNotification();
                    }
                } else {
                    LogAdapter.debug(TAG, "onmessa");
                    showNotification();
                }
                // The unread flag is raised after the badge choice on both device types, which
                // onResume reads to restore the badge.
                MCController.getInstance().setUnreadFlag(true);
            }
        });
    }

    @Override
    public void onScreenShareStart(String user, String displayName, String screenShareID) {
        LogAdapter.debug(TAG, "Start screen share with id: " + screenShareID + " display name: " + displayName + " presenter: " + user);
        // Set before joining so the success callback shows the share rather than tearing it down.
        isScreenShareActive = true;
        dismissParticipantDialog();
        // Reinitialized for each new share before joining.
        screenShareAdapter = MCController.getInstance().initScreenShare(false);
        startScreenShare(displayName, screenShareID);
    }

    @Override
    public void onScreenShareInfo(String presenterSessionId) {
        LogAdapter.debug(TAG, "onScreenShareInfo: " + presenterSessionId);
        // A null or empty presenter session means nobody is presenting, handled like a pause.
        if (presenterSessionId == null || presenterSessionId.isEmpty()) {
            onScreenSharePaused(presenterSessionId);
        } else {
            MCController.getInstance().setPresenterSessionId(presenterSessionId);
        }
    }

    @Override
    public void onScreenShareStopped(String reason) {
        LogAdapter.debug(TAG, "onScreenShareStopped: " + reason);
        // Closes the participant dialog, then shares the pause teardown.
        dismissParticipantDialog();
        onScreenSharePaused(reason);
    }

    @Override
    public void onScreenSharePaused(String reason) {
        // Cleared first so a join that finishes later sees the share as inactive and removes its
        // fragment.
        isScreenShareActive = false;
        LogAdapter.debug(TAG, "onScreenSharePaused: " + reason);
        dismissParticipantDialog();
        actContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideScreenShareViews();
            }
        });
        // Quits the session, then the controller's share flag is cleared, which
        // hideScreenShareViews and onStart read.
        quitScreenShareSession();
        MCController.getInstance().setScreenShareActive(false);
    }

    @Override
    public void onMakePresenterAck(final String user) {
        LogAdapter.debug(TAG, "Make presenter: " + user);
        // Shows the toast and refreshes the participant dialog on the UI thread, but only
        // refreshes if the dialog is on screen.
        actContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(actContext, user + " can share screen now.", Toast.LENGTH_SHORT).show();
                if (participantDialogFragment != null &&
                        participantDialogFragment.isVisible()) {
                    participantDialogFragment.showParticipantList();
                }
            }
        });
    }

    @Override
    public void onRevokePresenterAck(final String user) {
        LogAdapter.debug(TAG, "Revoke presenter: " + user);
        // Same flow as onMakePresenterAck, with the revoke message.
        actContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(actContext, user + " can not share screen now.", Toast.LENGTH_SHORT).show();
                if (participantDialogFragment != null &&
                        participantDialogFragment.isVisible()) {
                    participantDialogFragment.showParticipantList();
                }
            }
        });
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogAdapter.debug(TAG, "WS close: reason : " + reason + " is remote: " + remote);
    }

    @Override
    public void onError(Exception ex) {
        LogAdapter.debug(TAG, "WS error");
        ex.printStackTrace();
    }

    /**
     * The second, blinking badge is shown only while the share view is toggled on, since the
     * normal badge sits under it.
     */
    public void showNotification() {
        mUnreadIcon.setVisibility(View.VISIBLE);
        if (mScreenShareToggle.isChecked()) {
            mUnreadIconScreenShare.setVisibility(View.VISIBLE);
            mUnreadIconScreenShare.startAnimation(MCUtil.getBlinkAnimation());
        }
    }

    /**
     * Clearing the animation before hiding stops the blink from restarting on the next show.
     */
    public void hideNotification() {
        mUnreadIcon.setVisibility(View.GONE);
        mUnreadIconScreenShare.clearAnimation();
        mUnreadIconScreenShare.setVisibility(View.GONE);
    }

    /**
     * Unchecking the toggle runs onCheckedChanged, which also shows the container and sets meeting
     * info by whether details exist.
     */
    private void hideScreenShareViews() {
        mScreenShareLayout.setVisibility(View.GONE);
        mScreenShareViewer.setVisibility(View.GONE);
        mContainerLayout.setVisibility(View.VISIBLE);
        mScreenShareToggle.setChecked(false);
        // Meeting info is forced visible only when the controller reports no active share.
        if (!MCController.getInstance().isScreenShareActive()) {
            mMeetingInfoFrame.setVisibility(View.VISIBLE);
        }
    }

    private void startScreenShare(final String displayName, final String screenShareId) {
        actContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creates the adapter lazily with true when onStart had none.
                if (screenShareAdapter == null) {
                    screenShareAdapter = MCController.getInstance().initScreenShare(true);
                }
                joinScreenShareSession(displayName, screenShareId);
                // Raises a heads-up when the app is in the background or this screen is paused, so
                // the user learns a share has begun.
                if (MCUtil.isAppIsInBackground(actContext) || !isScreenVisible) {
                    showHeadUp(actContext.getString(R.string.sh_start_msg));
                }
            }
        });
    }

    private void showHeadUp(String msg) {
        // High-priority, auto-cancelling notification that opens the native call screen; it uses
        // the screen-share id, so cancelNotification removes it on resume.
        Intent notifIntent = new Intent();
        notifIntent.setClass(actContext, MyMeetingNativeCallScreen.class);
        PendingIntent notifPendingIntent = MCController.getPendingIntentForActivity(actContext, 0, notifIntent, 0);
        NotificationManager notificationManager = (NotificationManager) actContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = MCController.getNotificationBuilder(actContext)
                .setSmallIcon(R.drawable.icon).setContentTitle(MCUtil.getAppNameByAppMode())
                .setContentText(msg).setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(notifPendingIntent).setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true).build();
        // The channel is created before notifying, as Android needs on versions with notification
        // channels.
        MCController.createNotificationChannel(actContext, notificationManager);
        notificationManager.notify(SCREEN_SHARE_NOTIFICATION_ID, notification);
    }

    private void dismissParticipantDialog() {
        // Dismisses only a dialog that is showing; the reference is kept.
        if (participantDialogFragment != null && participantDialogFragment.isVisible()) {
            participantDialogFragment.dismiss();
        }
    }

    private void joinScreenShareSession(final String displayName, String screenShareId) {
        LogAdapter.debug(TAG, "joinScreenShare as Anonymous: " + screenShareId);
        try {
            // Joins as an anonymous viewer; an IllegalStateException from the adapter is logged
            // and the share is not shown.
            screenShareAdapter.joinSessionAsAnonymousUser(screenShareId, new ScreenShareListener() {
                @Override
                public void onSuccess(String newLayOut) {
                    LogAdapter.debug(TAG, "joined session id: " + newLayOut);
                    // If a pause or stop came during the join, the fragment and views are removed
                    // instead of shown.
                    if (isScreenShareActive) {
                        presenterName = displayName;
                        MCController.getInstance().setScreenShareActive(true);
                        // Forced, so a fresh fragment replaces any earlier one with the new
                        // presenter name.
                        addScreenShareFragment(true);
                        mScreenShareLayout.setVisibility(View.VISIBLE);
                        mScreenShareToggle.setChecked(true);
                    } else {
                        removeScreenShareFragment();
                        hideScreenShareViews();
                    }
                }

                @Override
                public void onFailure(String s) {
                    LogAdapter.debug(TAG, "join session failed. " + s);
                }
            });
        } catch (IllegalStateException ex) {
            LogAdapter.trace("Exception in joinSessionAsAnonymousUser", ex);
        }
    }

    private void addScreenShareFragment(boolean forceOpenFragment) {
        // A new fragment is made only when none exists or when forced; without a presenter name it
        // is created but not added.
        if (actContext != null && (screenShareFragment == null || forceOpenFragment)) {
            screenShareFragment = new LiveScreenShareFragment();
            if (fragmentManager == null || forceOpenFragment) {
                fragmentManager = ((AppCompatActivity) actContext).getSupportFragmentManager();
            }
            Bundle bundle = new Bundle();
            if (presenterName != null) {
                bundle.putString(PRESENTER_NAME, presenterName);
                screenShareFragment.setArguments(bundle);
                try {
                    // commitAllowingStateLoss lets the replace go through after the activity saved
                    // its state; an IllegalStateException is logged.
                    fragmentManager.beginTransaction().replace(R.id.screenShare, screenShareFragment).commitAllowingStateLoss();
                } catch (IllegalStateException ex) {
                    LogAdapter.trace("Unable to add fragment", ex);
                }
            }
        }
    }

    private void quitScreenShareSession() {
        // When a session is in progress the fragment is removed only after the quit completes;
        // otherwise it is removed at once; with no adapter nothing happens.
        actContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (screenShareAdapter != null) {
                    if (screenShareAdapter.isSessionInProgress()) {
                        screenShareAdapter.quitScreenShareSession(new AppCallback<Void>() {
                            @Override
                            public void onComplete(Void result) {
                                LogAdapter.debug(TAG, "quitScreenShareSession Completed() from native call screen");
                                removeScreenShareFragment();
                            }

                            @Override
                            public void onFailed(String sessionError) {
                                LogAdapter.error(TAG, "quitScreenShareSession Failed() from native call screen: sessionError = " +
                                        "[" + sessionError + "]");
                            }
                        });
                    } else {
                        removeScreenShareFragment();
                    }
                }

            }
        });
    }

    private void removeScreenShareFragment() {
        // The reference is not cleared after removal, so only a forced add puts a fragment back.
        if (screenShareFragment != null) {
            LogAdapter.debug(TAG, "Remove screen share fragment");
            fragmentManager = ((AppCompatActivity) actContext).getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(screenShareFragment).commitAllowingStateLoss();
        }
    }

    public void showContainerLayout() {
        mContainerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * This function is use for set notification when user navigate to HomeScreen
     */
    private void setNotification() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) actContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent notifIntent = new Intent();
        notifIntent.setClass(actContext, MyMeetingNativeCallScreen.class);
        PendingIntent notifPendingIntent = MCController.getPendingIntentForOngoingActivity(actContext, 0, notifIntent, 0);
        int notifDefault;
        // Example: with the user's vibrate setting on, lights and vibration are used; off gives
        // lights only.
        if (MobileCare.getAppUser().getIsVibrate()) {
            notifDefault = Notification.FLAG_NO_CLEAR | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        } else {
            notifDefault = Notification.FLAG_NO_CLEAR | Notification.DEFAULT_LIGHTS;
        }
        // Ongoing notification that opens the native call screen; it shares its id with every
        // call, so each call replaces the previous one.
        Notification notification = MCController.getNotificationBuilder(actContext)
                .setSmallIcon(R.drawable.ic_menu_my_meetings_grey_24dp)
                .setTicker(actContext.getString(R.string.new_meeting))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(MCUtil.getAppNameByAppMode())
                .setContentText(actContext.getString(R.string.mmc_notification_msg, MCUtil.getAppNameByAppMode()))
                .setAutoCancel(true)
                .setContentIntent(notifPendingIntent).setDefaults(notifDefault)
                .setOngoing(true)
                .build();
        MCController.createNotificationChannel(actContext, mNotificationManager);
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * This function is use for cancel the notification data
     */
    private void cancelNotification() {
        // Cancels both the ongoing and the heads-up notification.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) actContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancel(NOTIFICATION_ID);
        mNotificationManager.cancel(SCREEN_SHARE_NOTIFICATION_ID);
    }

    /**
     * This class is use for fetch server request data
     */
    private class FetchMeetingDetails extends AsyncTask<String, Void, Void> {

        /**
         * Runs on a pool thread and writes confDetails and isAdminJoined there; on a
         * MyMeetingsException the previous details are kept and the flag is unchanged.
         */
        @Override
        protected Void doInBackground(String... params) {
            try {
                confDetails = MCController.getInstance().
                        getCurrentConfList(params[0], params[1]);
                // A true conference status marks the admin as joined, which stops further polling
                // from the timer.
                if (confDetails.getConfStatus()) {
                    isAdminJoined = true;
                }
            } catch (MyMeetingsException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread, refreshing the view right after each fetch instead of waiting
            // for the next tick.
            showMeetingDetails();
        }
    }

}
