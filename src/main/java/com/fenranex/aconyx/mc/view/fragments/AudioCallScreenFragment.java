/*
 * Drives an audio call session on top of SIPAdapter and keeps the session's calls in static fields
 * that outlive the fragment. sOngoingCall is the call the controls and most callbacks act on;
 * sWaitingCallList holds held calls and a still ringing second call, and index 0 is the one the
 * on-hold bar, swap and transfer use. The launch extras are read once in onStart to place or show
 * a call, and after that SipCallBackListener and MCController callbacks update the screen. When
 * the ongoing call ends, onCallEnded makes the first waiting call ongoing; only when none is left
 * does it schedule closeScreen, which resets the shared state through clearCallState.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.call.OutgoingCallListener;
import com.fenranex.aconyx.mc.call.SipCallBackListener;
import com.fenranex.aconyx.mc.call.UpdateCallStateListener;
import com.fenranex.aconyx.mc.controller.CallWaitingEstablishedListener;
import com.fenranex.aconyx.mc.controller.CallWaitingListener;
import com.fenranex.aconyx.mc.controller.DialOutListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.ScreenShareEventListener;
import com.fenranex.aconyx.mc.custom.view.IncomingCallDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCVideoCallActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTAudioCallContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.sip.SipCall;
import com.fenranex.aconyx.mcf.sip.SipException;
import com.fenranex.aconyx.mcf.sip.SipHeader;
import com.fenranex.aconyx.mcf.sip.SipManager;

import android.net.sip.SipProfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio call screen shown by MCCallScreen and MCTAudioCallContainer. It places the outgoing
 * call or shows the incoming one with answer and decline, then the ongoing call with its timer,
 * mute, speaker, Bluetooth, hold, dial pad, dial-out and video. A second incoming call is offered
 * with IncomingCallDialog and kept in the waiting list; the waiting call can be swapped in,
 * merged into a conference or transferred to. The call lists are static so the video call screen
 * and the meeting screens work on the same calls.
 */
public class AudioCallScreenFragment extends Fragment implements MCCallScreen.ICallModifiable,
        UpdateCallStateListener, ScreenShareEventListener, View.OnClickListener {

    /**
     * Serves both as the log tag and as the tag of the contact picker dialog shown on tablets.
     */
    private static final String TAG = "AudioCallScreenFragment";
    /** Id of the ongoing call notification; the SIP service's foreground notification uses it too. */
    private static final int CALL_NOTIFICATION_ID = 2567;
    /**
     * Sent with the contact picker and checked again in mAnyDocReceiver, so contact picks made for
     * other screens are ignored.
     */
    private static final int ANYDOC_SELECTION_RESULT_CODE = 100;
    /** Delay before the screen closes once the last call ended, so the end state can be read. */
    private static final int CLOSE_SCREEN_DELAY_MS = 1500;

    /** The incoming call handed over by MCCallScreen.actionIncomingCall. */
    public static SipCall incomingCall;
    /**
     * Set in onResume and cleared in onPause; mAnyDocReceiver dials out only while it is true.
     */
    public static boolean isScreenVisible = false;
    /**
     * Speaker state shared with the video screen; startVideoScreen sets it, and onResume pushes it
     * back into the speaker toggle.
     */
    public static boolean speakerMode = false;
    public static boolean isVideoOn = true;
    /**
     * Set by onCallOutgoing when the launch carries a confId; while it is set, a second incoming
     * call is ended at once in mCallWaitingListener.
     */
    public static boolean isMMCConfCall = false;
    public static boolean isAdminJoined = false;
    public static boolean isAdminMeeting = false;
    public static boolean isDialOutConference = false;
    public static boolean isAddUserCardVisible = false;
    public static boolean isScreenShareActive = false;
    /**
     * These four values come from the launch extras of a meeting call; AudioDialOutListener reads
     * them to register a dial-out party with the meeting server.
     */
    public static String dialedConferenceId;
    public static String dialedConferencePin;
    public static String conferenceOrgPin;
    public static String conferencePartyPin;
    /** The dial-out call placed from this screen while it rings. */
    public static SipCall mDialOutCall;
    /** Name and timer base the ongoing call notification shows. */
    public static String notificationUserName;
    /**
     * Zero means "not known", and putCallInBackground then falls back to the call's own start
     * time.
     */
    public static long notificationChronometerBase;

    /**
     * onCallEnded and removeNewAddedCall take a call out of all three lists, so the same call may
     * sit in more than one of them without leaving a stale entry.
     */
    public static List<SipCall> sIncomingCallList = new ArrayList<SipCall>();
    public static List<SipCall> sOutgoingCallList = new ArrayList<SipCall>();
    public static List<SipCall> sWaitingCallList = new ArrayList<SipCall>();

    /**
     * Swapped by answerWaitingCall, toggleWaitingCall, onCallConference, PlaceCallTask and
     * onCallEnded; mute, hold, DTMF and end act on whatever it holds at tap time.
     */
    private static SipCall sOngoingCall;
    /** Calls to move into the conference once its host call is up. */
    private static final List<SipCall> sMergeCallList = new ArrayList<SipCall>();
    /**
     * Written by the merge thread and read in onCallConference; a null value there means no merge
     * is under way.
     */
    private static SipCall sConferenceHostCall;
    /** Meeting dial-out parties placed from this device, by SIP URI. */
    private static final Map<String, SipCall> sDialoutCalls = new HashMap<String, SipCall>();
    /**
     * The conference and pin of the latest dial-out registered with the meeting server, reused by
     * dropDialoutParticipant.
     */
    private static String sDialoutConfId;
    private static String sDialoutPin;

    /**
     * Set in onAttach by a cast, so the host must be an Activity; it is used for the window flags,
     * the launch intent, dialogs and finish().
     */
    private Activity actContext;
    /**
     * Bound to the looper of the thread that creates the fragment; it runs the delayed close, and
     * onDestroyView empties it.
     */
    private final Handler mHandler = new Handler();

    private RelativeLayout mContainerLayout;
    private TextView mRemoteName;
    private TextView mCallStatus;
    private Chronometer mChronometer;
    private ImageView mAvatar;
    private LinearLayout mIncomingLayout;
    private LinearLayout mCallOptionsLayout;
    private View mEndCall;
    private ToggleButton mMuteToggle;
    private ToggleButton mSpeakerToggle;
    private ToggleButton mHoldToggle;
    private ToggleButton mBluetoothToggle;
    private FrameLayout mAddCallLayout;
    private FrameLayout mVideoLayout;
    private LinearLayout mDialPadLayout;
    private EditText mDialPadDisplay;
    private RelativeLayout onHoldLayout;
    private TextView onHoldUsername;

    /**
     * The dialog offering a second incoming call; mWaitingDialogCall is that call, which also sits
     * in sWaitingCallList while it rings.
     */
    private IncomingCallDialog waitingCallDialog;
    private SipCall mWaitingDialogCall;

    private String mUserId;
    private String mUserName;
    private String mVisitId;
    private String mConfId;
    /**
     * mLaunchHandled makes the launch extras act once per fragment; mIsBluetooth keeps the speaker
     * toggle from rerouting audio while Bluetooth is in use.
     */
    private boolean mIsVideoCall;
    private boolean mIsIncoming;
    private boolean mCallEstablished;
    private boolean mLaunchHandled;
    private boolean mIsBluetooth;
    /** Set while a hold or resume the user asked for is on its way, to ignore taps meanwhile. */
    private boolean mHoldPending;
    /** Set while the screen waits to close after the last call ended. */
    private boolean mClosePending;
    /** Set once the screen closed and its calls were cleared. */
    private boolean mScreenClosed;

    // ---------------------------------------------------------------------------------------
    // Static call list handling, used by the video call and meeting screens as well.
    // ---------------------------------------------------------------------------------------

    public static SipCall getOngoingCall() {
        // May be null before a call is placed or after the screen closed.
        return sOngoingCall;
    }

    /**
     * Ignores null and calls already listed, so repeated callbacks for the same call do not create
     * duplicate entries; addOutgoingCall follows the same rule.
     */
    public static void addWaitingCall(SipCall call) {
        if (call != null && !sWaitingCallList.contains(call)) {
            sWaitingCallList.add(call);
        }
    }

    public static void removeWaitingCall(SipCall call) {
        sWaitingCallList.remove(call);
    }

    public static void addOutgoingCall(SipCall call) {
        if (call != null && !sOutgoingCallList.contains(call)) {
            sOutgoingCallList.add(call);
        }
    }

    /**
     * Answers the waiting call; the ongoing call, when still up, is put on hold and becomes the
     * first waiting call.
     */
    public static void answerWaitingCall(SipCall call) {
        // The order matters: the answered call leaves the waiting list first, and only then is the
        // old call held and put at index 0, so a later toggleWaitingCall swaps back to it.
        SIPAdapter sip = SIPAdapter.getInstance(MobileCare.app);
        SipCall ongoing = sOngoingCall;
        sWaitingCallList.remove(call);
        // Only a distinct call with a state below 3 is held; if no call is up, the answer goes
        // ahead without holding anything.
        if (ongoing != null && ongoing != call && ongoing.mState < 3) {
            sip.holdCall(ongoing);
            sWaitingCallList.add(0, ongoing);
        }
        sip.answerCall(call);
        if (!sIncomingCallList.contains(call)) {
            sIncomingCallList.add(call);
        }
        // The timer base is reset to the moment of answering, so the chronometer for this call
        // starts from zero.
        call.setStartTime(SystemClock.elapsedRealtime());
        sOngoingCall = call;
    }

    /**
     * Swaps the ongoing call with the first waiting (held) call.
     */
    public static void toggleWaitingCall() {
        // With nothing waiting there is nothing to swap, and the ongoing call is left as it is.
        if (sWaitingCallList.isEmpty()) {
            return;
        }
        SIPAdapter sip = SIPAdapter.getInstance(MobileCare.app);
        // Example: ongoing A and waiting [B, C] become ongoing B and waiting [A, C]; A is held
        // before B is resumed.
        SipCall waiting = sWaitingCallList.remove(0);
        SipCall ongoing = sOngoingCall;
        if (ongoing != null && ongoing != waiting && ongoing.mState < 3) {
            sip.holdCall(ongoing);
            sWaitingCallList.add(0, ongoing);
        }
        sip.unholdCall(waiting);
        sOngoingCall = waiting;
    }

    /**
     * Joins the ongoing and the waiting calls in a conference: a host call to the conference
     * server is placed, and once it is up (onCallConference) every call is transferred into it.
     */
    public static void mergeWaitingCall() {
        // The list is guarded because onCallConference copies and clears it under the same lock.
        synchronized (sMergeCallList) {
            sMergeCallList.clear();
            if (sOngoingCall != null && sOngoingCall.mState < 3) {
                sMergeCallList.add(sOngoingCall);
            }
            // The whole waiting list is taken, so held calls and a still ringing second call are
            // merged alike.
            sMergeCallList.addAll(sWaitingCallList);
        }
        sWaitingCallList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The host call is placed on a new thread so the UI thread is not held up while it
                // is set up; its display name is set for the on-screen label.
                final SipCall host = SIPAdapter.getInstance(MobileCare.app).initiateVideoConference(new OutgoingCallListener());
                if (host != null) {
                    sConferenceHostCall = host;
                    host.mDisplayName = MobileCare.app.getString(R.string.conference);
                    // The list update is posted to the main looper so the call lists change on the
                    // main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            addOutgoingCall(host);
                        }
                    });
                } else {
                    LogAdapter.error(TAG, "Could not start the conference to merge the calls.");
                }
            }
        }).start();
    }

    /**
     * Connects the first waiting (held) call with the ongoing one by an attended transfer, then
     * leaves the ongoing call. True when the held party accepted the transfer.
     */
    public static boolean transferAttendedCall() {
        SipCall ongoing = sOngoingCall;
        if (ongoing == null || sWaitingCallList.isEmpty()) {
            return false;
        }
        SipCall held = sWaitingCallList.get(0);
        try {
            // The held party gets the ongoing call's plain SIP address, dialog id and tags, so it
            // can connect straight to the ongoing party; this device then hangs up its own leg.
            boolean transferred = SIPAdapter.getInstance(MobileCare.app).transferCallAttended(held,
                    toSipUri(ongoing.mRemoteUri), ongoing.mDialogCallId, ongoing.mFromTag, ongoing.mToTag);
            // The ongoing call is ended and the held call is dropped from the list only when the
            // transfer was accepted; on refusal or SipException both stay as they were.
            if (transferred) {
                sWaitingCallList.remove(held);
                ongoing.endCall();
            }
            return transferred;
        } catch (SipException e) {
            LogAdapter.trace(TAG + ".transferAttendedCall", e);
        }
        return false;
    }

    /**
     * Hangs up a call added to the ongoing one (e.g. a dial-out) and forgets it.
     */
    public static void removeNewAddedCall(SipCall call) {
        // A null call is ignored; otherwise the call is hung up and its entries in the three lists
        // and in sDialoutCalls are removed.
        if (call == null) {
            return;
        }
        call.endCall();
        sOutgoingCallList.remove(call);
        sIncomingCallList.remove(call);
        sWaitingCallList.remove(call);
        if (call.mRemoteUri != null) {
            sDialoutCalls.remove(call.mRemoteUri);
        }
    }

    /**
     * Whether a call that is up already has the user or number.
     */
    public static boolean isAlreadyInCallWithUser(String number) {
        if (number == null) {
            return false;
        }
        // The three lists are copied into one so a single loop checks them all; only calls with a
        // state below 3 count.
        List<SipCall> calls = new ArrayList<SipCall>();
        calls.addAll(sIncomingCallList);
        calls.addAll(sOutgoingCallList);
        calls.addAll(sWaitingCallList);
        // The user part of each call is compared, case-insensitively, with both the number as
        // given and the number with its domain removed by MCController.
        String wanted = MCController.getInstance().removeDomainFromUser(number);
        for (SipCall call : calls) {
            if (call.mState < 3) {
                String user = getUserIdFromSipUri(call.mRemoteUri);
                if (user.equalsIgnoreCase(wanted) || user.equalsIgnoreCase(number)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the answered dial-out call to the meeting's participant list on the meeting server.
     */
    public static void prepareCallDialoutParticipantList(final String confId, final String pin,
                                                         final String phoneNumber, final SipCall call) {
        // The remote URI is the key of sDialoutCalls, so a call without one is not recorded or
        // registered.
        if (call == null || call.mRemoteUri == null) {
            return;
        }
        // The call is recorded before the server request so that isDialoutOrganizer and
        // getCallObject find it at once; the server request then runs on its own thread.
        sDialoutCalls.put(call.mRemoteUri, call);
        sDialoutConfId = confId;
        sDialoutPin = pin;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MCController.getInstance().addDialoutParticipant(confId, pin, call.mDisplayName,
                        call.mRemoteUri, phoneNumber);
            }
        }).start();
    }

    /**
     * Whether this device dialed the meeting party out (and so may drop it).
     */
    public static boolean isDialoutOrganizer(String sipUri) {
        // True only for parties in sDialoutCalls, which prepareCallDialoutParticipantList fills
        // from this device.
        return getCallObject(sipUri) != null;
    }

    /**
     * The dial-out call for the party's SIP URI or user, or null.
     */
    public static SipCall getCallObject(String removeId) {
        if (removeId == null) {
            return null;
        }
        // When the id is not a SIP contact, the raw string is used as the user, e.g. "1234"
        // matches a key of "sip:1234@pbx".
        String wantedUser = getUserIdFromSipUri(removeId);
        if (wantedUser.isEmpty()) {
            wantedUser = removeId;
        }
        for (Map.Entry<String, SipCall> entry : sDialoutCalls.entrySet()) {
            if (entry.getKey().equals(removeId) || getUserIdFromSipUri(entry.getKey()).equalsIgnoreCase(wantedUser)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Hangs up a meeting dial-out party and removes it from the meeting server.
     */
    public static void dropDialoutParticipant(final SipCall call) {
        if (call == null) {
            return;
        }
        // The URI is read before endCall so the server removal has the party's address; the
        // removal uses the conference id and pin from the latest registration.
        final String sipUri = call.mRemoteUri;
        call.endCall();
        sOutgoingCallList.remove(call);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MCController.getInstance().deleteDialoutParticipant(sDialoutConfId, sDialoutPin, sipUri);
            }
        }).start();
    }

    /**
     * Removes only the local record; nothing is sent to the meeting server.
     */
    public static void removeDialoutLocal(String remoteUri) {
        if (remoteUri != null) {
            sDialoutCalls.remove(remoteUri);
        }
    }

    /**
     * The user part of a SIP contact, or "" when it is not one.
     */
    public static String getUserIdFromSipUri(String sipUri) {
        // Returns "" when the contact cannot be parsed or yields no profile, so callers can
        // compare without a null check.
        try {
            SipProfile profile = SIPAdapter.parseSipContact(sipUri);
            if (profile != null) {
                return profile.getUserName();
            }
        } catch (ParseException e) {
            LogAdapter.trace(TAG + ".getUserIdFromSipUri", e);
        }
        return "";
    }

    /**
     * "sip:user@host" of a SIP contact, without display name, brackets, headers and parameters.
     */
    private static String toSipUri(String contact) {
        try {
            SipProfile profile = SIPAdapter.parseSipContact(contact);
            if (profile != null) {
                String host = profile.getSipDomain();
                int cut = host.indexOf('?');
                if (host.indexOf(';') >= 0 && (cut < 0 || host.indexOf(';') < cut)) {
                    cut = host.indexOf(';');
                }
                if (cut >= 0) {
                    host = host.substring(0, cut);
                }
                return "sip:" + profile.getUserName() + "@" + host;
            }
        } catch (ParseException e) {
            LogAdapter.trace(TAG + ".toSipUri", e);
        }
        return contact;
    }

    /**
     * The name to show for a call: its own display name, else the address book name of the SIP
     * user, else the SIP display name, else the user part.
     */
    public static String getDisplayName(SipCall call) {
        if (call == null) {
            return "";
        }
        // A blank display name counts as missing, so the lookup falls through to the address book
        // name, then the SIP display name, then the decoded user part.
        if (call.getDisplayName() != null && !call.getDisplayName().trim().isEmpty()) {
            return call.getDisplayName();
        }
        String user = getUserIdFromSipUri(call.mRemoteUri);
        // The user part is normalized for multiple domains and then given the app's domain before
        // the address book lookup.
        Address address = MCController.getInstance().getUserDetailsById(MCController.getInstance().appendDomainToUser(
                MCController.getInstance().getUserFromMultipleDomainUser(user)));
        if (address != null && address.getFullName() != null && !address.getFullName().trim().isEmpty()) {
            return address.getFullName();
        }
        try {
            SipProfile profile = SIPAdapter.parseSipContact(call.mRemoteUri);
            if (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                return profile.getDisplayName();
            }
        } catch (ParseException e) {
            LogAdapter.trace(TAG + ".getDisplayName", e);
        }
        return MCUtil.decodePhoneNumber(user);
    }

    /**
     * Shows the ongoing call notification, which brings the call screen back, while the call
     * screen is left during a call.
     */
    public static void putCallInBackground(Context context, boolean isOnHold) {
        // Nothing is shown without an ongoing call, or when its state is 3 or higher.
        SipCall call = sOngoingCall;
        if (call == null || call.mState >= 3) {
            return;
        }
        // The tablet container or the phone call screen is reopened; SINGLE_TOP reuses an instance
        // already on top instead of stacking a new one.
        Intent intent = new Intent(context, MobileCare.sIsTablet ? MCTAudioCallContainer.class : MCCallScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = MCController.getPendingIntentForOngoingActivity(context, 0, intent, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The name and timer base saved by onPause take precedence over values derived from the
        // call.
        String name = notificationUserName != null ? notificationUserName : getDisplayName(call);
        long base = notificationChronometerBase > 0 ? notificationChronometerBase : call.getStartTime();
        // setWhen turns the elapsed-realtime base into wall-clock time: base 100000 with elapsed
        // 160000 means the call began 60000 ms ago, so the notification chronometer shows 1:00. It
        // is used only when base is above 0.
        Notification notification = MCController.getNotificationBuilder(context)
                .setSmallIcon(R.drawable.ic_call_white_24dp)
                .setContentTitle(MCUtil.getAppNameByAppMode())
                .setContentText(context.getString(isOnHold ? R.string.lbl_call_on_hold_with : R.string.lbl_ongoing_call_with, name))
                .setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - base))
                .setUsesChronometer(base > 0)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
        // The channel is created before notify because Android 8 and later drop notifications
        // posted to a channel that does not exist.
        MCController.createNotificationChannel(context, notificationManager);
        notificationManager.notify(CALL_NOTIFICATION_ID, notification);
        // Tells MCController that the call now runs without its screen.
        MCController.getInstance().setCallInBackground(true);
    }

    /**
     * Forgets all calls and conference state once the last call ended.
     */
    private static void clearCallState() {
        // Returns every call list and flag to its starting value, with isVideoOn back to true and
        // speakerMode false, so the next call starts fresh.
        MCController.getInstance().setCallMode(false);
        sIncomingCallList.clear();
        sOutgoingCallList.clear();
        sWaitingCallList.clear();
        synchronized (sMergeCallList) {
            sMergeCallList.clear();
        }
        sDialoutCalls.clear();
        sOngoingCall = null;
        sConferenceHostCall = null;
        incomingCall = null;
        mDialOutCall = null;
        isMMCConfCall = false;
        isAdminJoined = false;
        isAdminMeeting = false;
        isDialOutConference = false;
        isAddUserCardVisible = false;
        isScreenShareActive = false;
        isVideoOn = true;
        speakerMode = false;
        dialedConferenceId = null;
        dialedConferencePin = null;
        conferenceOrgPin = null;
        conferencePartyPin = null;
        notificationUserName = null;
        notificationChronometerBase = 0;
    }

    // ---------------------------------------------------------------------------------------
    // Fragment
    // ---------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        actContext = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio_call_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the display on and shows the call over the lock screen, turning the screen on when
        // the call arrives.
        actContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        initViews(view);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(actContext);
        // Both receivers are registered here and unregistered in onDestroyView, so they live only
        // as long as the view.
        broadcastManager.registerReceiver(mRemoveCallReceiver, new IntentFilter("FILTER_REMOVE_CALL"));
        broadcastManager.registerReceiver(mAnyDocReceiver, new IntentFilter("FILTER_ANYDOC_CONTACT_RECEIVER"));
        // After recreation the launch extras must not act again, because that would place or show
        // the call a second time; the screen is redrawn from the static call state instead.
        if (savedInstanceState != null) {
            mLaunchHandled = true;
            showCallState();
        }
    }

    private void initViews(View view) {
        mContainerLayout = (RelativeLayout) view.findViewById(R.id.container_layout);
        mRemoteName = (TextView) view.findViewById(R.id.call_remote_name);
        mCallStatus = (TextView) view.findViewById(R.id.call_status);
        mChronometer = (Chronometer) view.findViewById(R.id.call_status_chronometer);
        mAvatar = (ImageView) view.findViewById(R.id.call_avatar);
        mIncomingLayout = (LinearLayout) view.findViewById(R.id.call_incoming_layout);
        mCallOptionsLayout = (LinearLayout) view.findViewById(R.id.call_options_layout);
        mEndCall = view.findViewById(R.id.call_end);
        mMuteToggle = (ToggleButton) view.findViewById(R.id.call_mute);
        mSpeakerToggle = (ToggleButton) view.findViewById(R.id.call_speaker);
        mHoldToggle = (ToggleButton) view.findViewById(R.id.call_hold);
        mBluetoothToggle = (ToggleButton) view.findViewById(R.id.call_bluetooth);
        mAddCallLayout = (FrameLayout) view.findViewById(R.id.add_anydoc_user_layout);
        mVideoLayout = (FrameLayout) view.findViewById(R.id.video_toggle_layout);
        mDialPadLayout = (LinearLayout) view.findViewById(R.id.dialpad_layout);
        mDialPadDisplay = (EditText) view.findViewById(R.id.dialpad_text_display);
        onHoldLayout = (RelativeLayout) view.findViewById(R.id.on_hold_layout);
        onHoldUsername = (TextView) view.findViewById(R.id.on_hold_username);

        // These views all share onClick, so the layout must contain each id, or findViewById
        // returns null and registering the listener fails.
        int[] clickable = {R.id.call_answer, R.id.call_decline, R.id.call_end, R.id.add_anydoc_user_layout,
                R.id.video_toggle_layout, R.id.video_dialpad_button_layout, R.id.resume_call_frame,
                R.id.merge_call_frame, R.id.transfer_call_frame, R.id.dial_one, R.id.dial_two, R.id.dial_three,
                R.id.dial_four, R.id.dial_five, R.id.dial_six, R.id.dial_seven, R.id.dial_eight, R.id.dial_nine,
                R.id.dial_zero, R.id.dial_star, R.id.dial_hash};
        for (int id : clickable) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Pads the timer to H:MM:SS style: "04:09" becomes "00:04:09" and "1:02:03" becomes
        // "01:02:03".
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                CharSequence text = chronometer.getText();
                if (text.length() == 5) {
                    chronometer.setText("00:" + text);
                } else if (text.length() == 7) {
                    chronometer.setText("0" + text);
                }
            }
        });

        mMuteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mutes whichever call is ongoing when the toggle changes.
                SIPAdapter.getInstance(MobileCare.app).muteCall(sOngoingCall, isChecked);
                mMuteToggle.setBackgroundResource(isChecked ? R.drawable.ic_mic_off_red_24dp_old : R.drawable.ic_mic_white_24dp);
            }
        });
        mSpeakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While Bluetooth is on, audio routing is left alone, but speakerMode still
                // records the choice.
                if (!mIsBluetooth) {
                    SIPAdapter.getInstance(MobileCare.app).setSpeakerMode(isChecked);
                }
                speakerMode = isChecked;
                mSpeakerToggle.setBackgroundResource(isChecked ? R.drawable.ic_volume_up_green_24dp : R.drawable.ic_volume_up_white_24dp);
            }
        });
        mBluetoothToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SIPAdapter sip = SIPAdapter.getInstance(MobileCare.app);
                // Without a paired device the toggle unchecks itself; that setChecked(false) fires
                // this listener again with false, which turns Bluetooth mode off.
                if (isChecked && !sip.IsBluetoothPaired()) {
                    mBluetoothToggle.setChecked(false);
                    return;
                }
                mIsBluetooth = isChecked;
                if (isChecked) {
                    // Speaker mode is turned off before Bluetooth mode is switched on.
                    sip.setSpeakerMode(false);
                }
                sip.setBluetoothMode(isChecked);
                mBluetoothToggle.setBackgroundResource(isChecked ? R.drawable.ic_bluetooth_green_24dp : R.drawable.ic_bluetooth_white_24dp);
            }
        });
        // Hold uses a click listener rather than a checked-change listener, so the callbacks that
        // set the toggle's state do not send a new hold request.
        mHoldToggle.setOnClickListener(this);

        // Dial-out needs both the AnyDoc and IP-PBX licenses to be enabled and unexpired; video
        // needs its own license.
        if (!MCLicenseManager.isAnyDocEnabled() || MCLicenseManager.isAnyDocExpired()
                || !MCLicenseManager.isIPBXEnabled() || MCLicenseManager.isIPBXExpired()) {
            mAddCallLayout.setVisibility(View.GONE);
        }
        if (!MCLicenseManager.isVideoEnabled() || MCLicenseManager.isVideoExpired()) {
            mVideoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once per fragment; later onStart calls, e.g. coming back from the video screen, do
        // not place or answer the call again.
        if (!mLaunchHandled) {
            mLaunchHandled = true;
            Intent intent = actContext.getIntent();
            if (intent.getBooleanExtra("isIncomingCall", false)) {
                // WITH_REPLACES marks a call that arrived already answered, so onCallIncoming
                // shows it as established.
                onCallIncoming(true, intent, intent.getBooleanExtra("WITH_REPLACES", false));
            } else if (intent.getBooleanExtra("isOutgoingCall", false)) {
                onCallOutgoing(intent);
            } else {
                showCallState();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isScreenVisible = true;
        // Registers for call callbacks on every resume; closeScreen removes these registrations.
        SipCallBackListener.getInstance().setUpdateCallScreenListener(this);
        MCController.getInstance().setCallWaitingListener(mCallWaitingListener);
        MCController.getInstance().setCallWaitingEstablishedListener(mCallWaitingEstablishedListener);
        // The screen is visible again, so the ongoing call notification from onPause is cleared.
        MCUtil.clearNotificationById(actContext, CALL_NOTIFICATION_ID);
        // setChecked fires the speaker listener, which applies a speaker change made on the video
        // screen to the audio route.
        if (mSpeakerToggle.isChecked() != speakerMode) {
            mSpeakerToggle.setChecked(speakerMode);
        }
        updateOnHoldBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        isScreenVisible = false;
        // Leaving the screen while a call is up saves the shown name and timer base for the
        // notification; a base of 0 before the call is established makes the notification use the
        // call's start time.
        if (sOngoingCall != null && sOngoingCall.mState < 3) {
            notificationUserName = mRemoteName.getText().toString();
            notificationChronometerBase = mCallEstablished ? mChronometer.getBase() : 0;
            putCallInBackground(MobileCare.app, sOngoingCall.isOnHold());
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(actContext);
        broadcastManager.unregisterReceiver(mRemoveCallReceiver);
        broadcastManager.unregisterReceiver(mAnyDocReceiver);
        // Pending callbacks are dropped with the view; if the delayed close was among them,
        // closeScreen runs right away so the call state is still cleared and the activity
        // finished.
        mHandler.removeCallbacksAndMessages(null);
        if (mClosePending) {
            closeScreen();
        }
        if (waitingCallDialog != null && waitingCallDialog.isShowing()) {
            waitingCallDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Volume keys silence the ringing of an incoming call.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the volume key only while an incoming call rings unanswered; otherwise it
        // returns false so the key is handled normally.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mIsIncoming && !mCallEstablished) {
                SIPAdapter.getInstance(MobileCare.app).stopRingtone();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the call view again, e.g. when the screen share view is left.
     */
    public void showContainerLayout() {
        mContainerLayout.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------------------------------
    // Placing and answering calls
    // ---------------------------------------------------------------------------------------

    @Override
    public void onCallOutgoing(Intent intent) {
        // Call mode is set first, then the launch extras are read into fields that later callbacks
        // and the video screen use.
        MCController.getInstance().setCallMode(true);
        mIsIncoming = false;
        mCallEstablished = false;
        mUserId = intent.getStringExtra("userId");
        mUserName = intent.getStringExtra("userFullName");
        mIsVideoCall = intent.getBooleanExtra("isVideoCall", false);
        mVisitId = intent.getStringExtra(SipManager.VIDEO_VISIT_CALL_HEADER);
        mConfId = intent.getStringExtra("confId");
        // A confId marks a meeting call: the admin flag sets both isAdminMeeting and
        // isAdminJoined, and both dialedConferencePin and conferenceOrgPin come from orgPin.
        if (mConfId != null) {
            isMMCConfCall = true;
            isAdminMeeting = intent.getBooleanExtra("isAdmin", false);
            isAdminJoined = isAdminMeeting;
            dialedConferenceId = mConfId;
            dialedConferencePin = intent.getStringExtra("orgPin");
            conferenceOrgPin = intent.getStringExtra("orgPin");
            // Without a partyPin extra the party pin falls back to the org pin.
            conferencePartyPin = intent.hasExtra("partyPin") ? intent.getStringExtra("partyPin") : intent.getStringExtra("orgPin");
        }
        // Only headers present in the intent are added; an empty list is passed to SIPAdapter as
        // null.
        final ArrayList<SipHeader> headers = new ArrayList<SipHeader>();
        if (intent.getStringExtra(SipManager.CALL_ATTACHMENT_CONTEXT_HEADER) != null) {
            headers.add(new SipHeader(SipManager.CALL_ATTACHMENT_CONTEXT_HEADER,
                    intent.getStringExtra(SipManager.CALL_ATTACHMENT_CONTEXT_HEADER)));
        }
        if (mVisitId != null) {
            headers.add(new SipHeader(SipManager.VIDEO_VISIT_CALL_HEADER, mVisitId));
        }
        if (intent.getStringExtra(SipManager.REPLACES_HEADER) != null) {
            headers.add(new SipHeader(SipManager.REPLACES_HEADER, intent.getStringExtra(SipManager.REPLACES_HEADER)));
        }
        showRemoteUser(mUserName, mUserId);
        mCallStatus.setText(R.string.lbl_calling);
        showOngoingControls(false);
        // The screen first shows "calling"; without a user id the call fails at once instead of
        // starting the task.
        if (mUserId == null) {
            onCallFailed(MobileCare.app.getString(R.string.err_msg_call_failed));
            return;
        }
        // The thread pool executor lets this task run alongside other AsyncTasks rather than
        // queuing behind them on the serial executor.
        new PlaceCallTask(mUserId, mUserName, mIsVideoCall, headers).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Places the call off the UI thread: app users by SIP user, numbers through the IP-PBX.
     */
    private class PlaceCallTask extends AsyncTask<Void, Void, SipCall> {
        private final String userId;
        private final String userName;
        private final boolean isVideo;
        private final ArrayList<SipHeader> headers;

        PlaceCallTask(String userId, String userName, boolean isVideo, ArrayList<SipHeader> headers) {
            this.userId = userId;
            this.userName = userName;
            this.isVideo = isVideo;
            this.headers = headers;
        }

        @Override
        protected SipCall doInBackground(Void... params) {
            SIPAdapter sip = SIPAdapter.getInstance(MobileCare.app);
            // "%23" is turned back into '#' and spaces, hyphens, brackets and dots are stripped:
            // "(555) 123-4567" becomes "5551234567". A numeric result without '@' goes through the
            // IP-PBX.
            String number = userId.replace("%23", "#").replaceAll("[\\s\\-().]", "");
            if (!userId.contains("@") && MCVideoCallActivity.isNumeric(number)) {
                return sip.initiateIPBXCall(number, headers.isEmpty() ? null : headers, new OutgoingCallListener(), isVideo);
            }
            // "<sip:...>" is passed as it is, a bare "sip:..." is put in angle brackets, and
            // anything else is passed as a user with its domain removed.
            String target = userId.startsWith("<sip:") ? userId
                    : userId.startsWith("sip:") ? "<" + userId + ">"
                    : MCController.getInstance().removeDomainFromUser(userId);
            return sip.initiateCall(target, isVideo, headers.isEmpty() ? null : headers, new OutgoingCallListener());
        }

        @Override
        protected void onPostExecute(SipCall call) {
            // A null call means it could not be placed, and the screen shows the failure.
            if (call == null) {
                onCallFailed(MobileCare.app.getString(R.string.err_msg_call_failed));
                return;
            }
            // If the screen closed or is closing while the call was being placed, the new call is
            // ended so no call stays up without a screen.
            if (mScreenClosed || mClosePending) {
                call.endCall();
                return;
            }
            call.mDisplayName = userName;
            call.setUserID(userId);
            if (mConfId != null) {
                call.mConfId = mConfId;
            }
            // The new call is listed and becomes the ongoing call only here, once placing it
            // succeeded.
            addOutgoingCall(call);
            sOngoingCall = call;
        }
    }

    @Override
    public void onCallIncoming(boolean isIncomingCall, Intent intent, boolean withReplaces) {
        // The call is taken from the static incomingCall set by MCCallScreen, not from the intent;
        // without it nothing is shown.
        SipCall call = incomingCall;
        if (!isIncomingCall || call == null) {
            return;
        }
        MCController.getInstance().setCallMode(true);
        mIsIncoming = true;
        mIsVideoCall = intent.getBooleanExtra("isVideoCall", false);
        mVisitId = call.mCustomHeaders.get(SipManager.VIDEO_VISIT_CALL_HEADER);
        if (!sIncomingCallList.contains(call)) {
            sIncomingCallList.add(call);
        }
        sOngoingCall = call;
        // The SIP user part is normalized for multiple domains and given the app domain, the form
        // used for the avatar lookup and the video screen.
        mUserId = MCController.getInstance().appendDomainToUser(
                MCController.getInstance().getUserFromMultipleDomainUser(getUserIdFromSipUri(call.mRemoteUri)));
        showRemoteUser(getDisplayName(call), mUserId);
        // Either case treats the call as already up and skips the answer and decline buttons.
        if (withReplaces || call.mState == 2) {
            // Already answered (attended transfer): the call is up.
            onCallEstablished(true);
        } else {
            mCallEstablished = false;
            mCallStatus.setText(mIsVideoCall ? R.string.lbl_incoming_video_call : R.string.lbl_incoming_call);
            mIncomingLayout.setVisibility(View.VISIBLE);
            mCallOptionsLayout.setVisibility(View.GONE);
            mEndCall.setVisibility(View.GONE);
        }
    }

    /**
     * Hold, video and add-call stay disabled until onCallEstablished runs for the answered call.
     */
    private void answerIncomingCall() {
        SipCall call = sOngoingCall;
        if (call == null) {
            return;
        }
        mIncomingLayout.setVisibility(View.GONE);
        mCallStatus.setText(R.string.lbl_connecting);
        SIPAdapter.getInstance(MobileCare.app).answerCall(call);
        showOngoingControls(false);
    }

    /**
     * The ringtone is stopped after the rejection, and onCallEnded runs even without a call so the
     * screen still closes.
     */
    private void declineIncomingCall() {
        SipCall call = sOngoingCall;
        if (call != null) {
            // 603 Decline
            call.answer(603);
            SIPAdapter.getInstance(MobileCare.app).stopRingtone();
        }
        onCallEnded(call, MobileCare.app.getString(R.string.lbl_call_declined));
    }

    @Override
    public void onCallEstablished(boolean isCallEstablished) {
        SipCall call = sOngoingCall;
        // Callbacks can arrive after the view is gone, so they are ignored then, as they are for a
        // false flag or a missing call.
        if (!isCallEstablished || call == null || getView() == null) {
            return;
        }
        mCallEstablished = true;
        mIncomingLayout.setVisibility(View.GONE);
        showOngoingControls(true);
        // An existing start time is kept, so the timer goes on from the real start after a swap or
        // recreation instead of restarting.
        if (call.getStartTime() <= 0) {
            call.setStartTime(SystemClock.elapsedRealtime());
        }
        mCallStatus.setText(R.string.lbl_connected);
        mChronometer.setBase(call.getStartTime());
        mChronometer.start();
        mChronometer.setVisibility(View.VISIBLE);
        // The video screen opens when either the call or this screen asked for video.
        if (call.mVideoStarted || mIsVideoCall) {
            startVideoScreen();
        }
    }

    @Override
    public void onCallVideo(Intent newIntent) {
        mIsVideoCall = true;
        // Before the call is established only the flag is set; onCallEstablished then opens the
        // video screen.
        if (mCallEstablished) {
            startVideoScreen();
        }
    }

    private void startVideoScreen() {
        SipCall call = sOngoingCall;
        // Without an enabled, unexpired video license nothing happens.
        if (call == null || !MCLicenseManager.isVideoEnabled() || MCLicenseManager.isVideoExpired()) {
            return;
        }
        SIPAdapter.getInstance(MobileCare.app).startVideo(call);
        isVideoOn = true;
        // The speaker is used for video only when no headphones and no Bluetooth are in use.
        speakerMode = !SIPAdapter.getInstance(MobileCare.app).isHeadPhoneConnected() && !mIsBluetooth;
        String name = mRemoteName.getText().toString();
        // A visit call opens the video screen with its visit id; any other call passes the meeting
        // confId instead.
        if (mVisitId != null) {
            MCVideoCallActivity.actionStartVideo(actContext, call.did, mIsBluetooth, mVisitId, mUserId,
                    mUserId, name, mChronometer.getBase(), this);
        } else {
            MCVideoCallActivity.actionStartVideo(actContext, call.did, mIsBluetooth, false, mUserId, name,
                    mChronometer.getBase(), mConfId, null, null, this);
        }
    }

    @Override
    public void onCallError(int errorCode, String errorMessage) {
        // A message from the SIP layer takes precedence over the text mapped from the code.
        onCallFailed(errorMessage != null ? errorMessage : getErrorText(errorCode));
    }

    @Override
    public void onCallConference() {
        // A null host means no merge is under way, so the callback is ignored.
        final SipCall host = sConferenceHostCall;
        if (host == null) {
            return;
        }
        final List<SipCall> calls;
        // The list is copied and cleared under the lock, then worked on outside it, so
        // mergeWaitingCall can refill it safely.
        synchronized (sMergeCallList) {
            calls = new ArrayList<SipCall>(sMergeCallList);
            sMergeCallList.clear();
        }
        for (SipCall call : calls) {
            call.mConfParticipant = true;
            call.mConfId = host.mConfId;
            try {
                // A call that cannot join the conference is ended; the others still join it.
                SIPAdapter.getInstance(MobileCare.app).attachCallToConference(call, host.mConfId);
            } catch (SipException e) {
                LogAdapter.trace(TAG + ".onCallConference", e);
                call.endCall();
            }
        }
        // The host call becomes the ongoing call, so end, mute and hold now act on the conference.
        sOngoingCall = host;
        mCallEstablished = true;
        showRemoteUser(MobileCare.app.getString(R.string.conference), null);
        updateOnHoldBar();
    }

    /**
     * The new call replaces the ongoing one once PlaceCallTask finishes.
     */
    @Override
    public void onCallTransfer(String transferTo) {
        // The conference was moved: rejoin it at the new target.
        transferOngoingCall(transferTo);
    }

    /**
     * Places a new call to the transfer target and makes it the ongoing call.
     */
    private void transferOngoingCall(String transferTo) {
        if (transferTo == null) {
            return;
        }
        // The timer stops and the established flag is cleared so the ringing and error callbacks
        // for the new call update the screen.
        mCallEstablished = false;
        mChronometer.stop();
        mCallStatus.setText(R.string.lbl_call_transferring);
        String user = getUserIdFromSipUri(transferTo);
        mUserId = MCController.getInstance().getUserFromMultipleDomainUser(user);
        // The new call keeps the name already shown and has no extra headers.
        new PlaceCallTask(transferTo, mRemoteName.getText().toString(), mIsVideoCall,
                new ArrayList<SipHeader>()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ---------------------------------------------------------------------------------------
    // Call state callbacks (SipCallBackListener)
    // ---------------------------------------------------------------------------------------

    @Override
    public void updateCallRingingState(SipCall call) {
        // Ringing and waiting updates matter only for the ongoing call before it is established.
        if (call == sOngoingCall && !mCallEstablished) {
            mCallStatus.setText(R.string.lbl_ringing);
        }
    }

    @Override
    public void updateCallWaiting(SipCall call) {
        if (call == sOngoingCall && !mCallEstablished) {
            mCallStatus.setText(R.string.lbl_call_waiting);
        }
    }

    @Override
    public void updateCallTimeouts() {
        // Applies to whatever call is not yet established, whichever call the timeout came from.
        if (!mCallEstablished) {
            mCallStatus.setText(R.string.lbl_call_forwarded);
        }
    }

    @Override
    public void updateCallHeldScreen(SipCall call) {
        // The pending flag is cleared for any call, so hold taps work again even if the held call
        // was not the ongoing one; the on-hold bar is refreshed either way.
        mHoldPending = false;
        if (call == sOngoingCall) {
            mHoldToggle.setChecked(true);
            mCallStatus.setText(R.string.lbl_on_hold);
        }
        updateOnHoldBar();
    }

    @Override
    public void updateCallResumeScreen(SipCall call) {
        mHoldPending = false;
        if (call == sOngoingCall) {
            mHoldToggle.setChecked(false);
            mCallStatus.setText(R.string.lbl_connected);
        }
        updateOnHoldBar();
    }

    @Override
    public void updateCallHeldByRemoteScreen(SipCall call) {
        if (call == sOngoingCall) {
            mCallStatus.setText(R.string.lbl_held_by_remote);
        }
    }

    @Override
    public void updateCallForPendingRequest(SipCall call) {
        // The request did not go through, so the pending flag is cleared and the user may tap
        // again.
        mHoldPending = false;
        Toast.makeText(actContext, R.string.msg_call_request_pending, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateCallTransferringScreen() {
        mCallStatus.setText(R.string.lbl_call_transferring);
    }

    @Override
    public void updateCallTransferredScreen() {
        mCallStatus.setText(R.string.lbl_call_transferred);
    }

    @Override
    public void updatedCallTransferredRecieved(SipCall call, String transferredTo) {
        // The other party moved this call to a new target (blind transfer).
        if (call == sOngoingCall) {
            // The moved call leaves the lists before the new call is placed.
            sIncomingCallList.remove(call);
            sOutgoingCallList.remove(call);
            transferOngoingCall(transferredTo);
        }
    }

    @Override
    public void updateCallEnd(SipCall call) {
        onCallEnded(call, MobileCare.app.getString(R.string.call_ended));
    }

    @Override
    public void updateCallError(SipCall call, int errorCode) {
        // A failing dial-out or waiting call is removed while the ongoing call stays; only the
        // dial-out call shows a toast, and a null call is handled as an ended ongoing call.
        if (call != null && call != sOngoingCall) {
            // A dial-out or waiting call failed; the ongoing call stays.
            removeNewAddedCall(call);
            if (call == mDialOutCall) {
                mDialOutCall = null;
                Toast.makeText(actContext, getErrorText(errorCode), Toast.LENGTH_SHORT).show();
            }
            updateOnHoldBar();
            return;
        }
        onCallEnded(call, getErrorText(errorCode));
    }

    @Override
    public void endSelfCall() {
        closeScreen();
    }

    /**
     * Known codes map to fixed texts; any other code is shown with its number, e.g. 500 gives the
     * call-failed text followed by " (500)".
     */
    private String getErrorText(int errorCode) {
        switch (errorCode) {
            case 603:
                return MobileCare.app.getString(R.string.msg_call_declined_by_user);
            case 486:
                return MobileCare.app.getString(R.string.user_is_busy);
            case 408:
                return MobileCare.app.getString(R.string.msg_call_not_answered);
            case -10:
                return MobileCare.app.getString(R.string.please_check_internet_connection);
            default:
                return MobileCare.app.getString(R.string.err_msg_call_failed) + " (" + errorCode + ")";
        }
    }

    private void onCallFailed(String message) {
        SipCall call = sOngoingCall;
        // A call still below state 3 is ended before the screen shows the failure.
        if (call != null && call.mState < 3) {
            call.endCall();
        }
        onCallEnded(call, message);
    }

    /**
     * A call ended: it is forgotten, and the next held call becomes the ongoing one. Without
     * calls left the screen closes.
     */
    private void onCallEnded(SipCall call, String message) {
        // The call leaves every list first, so the waiting-list check below cannot pick the ended
        // call.
        if (call != null) {
            sIncomingCallList.remove(call);
            sOutgoingCallList.remove(call);
            sWaitingCallList.remove(call);
            if (call.mRemoteUri != null) {
                sDialoutCalls.remove(call.mRemoteUri);
            }
        }
        // The offer dialog closes only when it was offering this very call.
        if (waitingCallDialog != null && waitingCallDialog.isShowing() && mWaitingDialogCall == call) {
            waitingCallDialog.dismiss();
            waitingCallDialog = null;
        }
        // Both broadcasts go out for every ended call, whether or not it was the ongoing one.
        LocalBroadcastManager.getInstance(MobileCare.app).sendBroadcast(new Intent("ACTION_END_CALL"));
        LocalBroadcastManager.getInstance(MobileCare.app).sendBroadcast(new Intent(CallLogDetailFragment.CALL_LOG_UPDATE_ACTION));
        // When the ended call was not the ongoing call, only the on-hold bar changes and the
        // screen stays as it is.
        if (call != null && call != sOngoingCall) {
            updateOnHoldBar();
            return;
        }
        if (!sWaitingCallList.isEmpty()) {
            // The first waiting call takes over; if it is the call still offered in the dialog, it
            // is shown as a new incoming call instead of being resumed.
            SipCall next = sWaitingCallList.remove(0);
            if (next == mWaitingDialogCall) {
                // Still ringing: offer it as the incoming call.
                dismissWaitingCallDialog();
                mChronometer.stop();
                mChronometer.setVisibility(View.GONE);
                incomingCall = next;
                onCallIncoming(true, new Intent(), false);
                updateOnHoldBar();
                return;
            }
            // A held call is resumed and its own start time restores the timer, so the shown
            // duration is that call's duration.
            SIPAdapter.getInstance(MobileCare.app).unholdCall(next);
            sOngoingCall = next;
            showRemoteUser(getDisplayName(next), getUserIdFromSipUri(next.mRemoteUri));
            mChronometer.setBase(next.getStartTime());
            mChronometer.start();
            mCallStatus.setText(R.string.lbl_connected);
            updateOnHoldBar();
            return;
        }
        // Without a view the screen cannot show the end state, so the shared state is cleared at
        // once and no close is scheduled.
        if (getView() == null) {
            clearCallState();
            return;
        }
        mCallEstablished = false;
        mChronometer.stop();
        mCallStatus.setText(message);
        mIncomingLayout.setVisibility(View.GONE);
        mCallOptionsLayout.setVisibility(View.GONE);
        mDialPadLayout.setVisibility(View.GONE);
        mEndCall.setVisibility(View.GONE);
        onHoldLayout.setVisibility(View.GONE);
        // The video screen is ended too, and the screen closes after CLOSE_SCREEN_DELAY_MS so the
        // end message can be read.
        MCVideoCallActivity.actionEndVideo();
        mClosePending = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeScreen();
            }
        }, CLOSE_SCREEN_DELAY_MS);
    }

    /**
     * mScreenClosed makes a PlaceCallTask that finishes later end its call; the speaker is turned
     * off, the ringtone stopped and all listeners and the notification removed before the activity
     * finishes.
     */
    private void closeScreen() {
        mClosePending = false;
        mScreenClosed = true;
        SIPAdapter.getInstance(MobileCare.app).setSpeakerMode(false);
        SIPAdapter.getInstance(MobileCare.app).stopRingtone();
        clearCallState();
        SipCallBackListener.getInstance().removeUpdateCallScreenListener();
        MCController.getInstance().setCallWaitingListener(null);
        MCController.getInstance().removeCallWaitingEstablishedListener();
        MCController.getInstance().removeDialOutListener();
        MCUtil.clearNotificationById(MobileCare.app, CALL_NOTIFICATION_ID);
        if (actContext != null && !actContext.isFinishing()) {
            actContext.finish();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Call waiting
    // ---------------------------------------------------------------------------------------

    private final CallWaitingListener mCallWaitingListener = new CallWaitingListener() {
        @Override
        public void onNewCall(SipCall call) {
            // A second call is not offered during a meeting call and is ended at once.
            if (isMMCConfCall) {
                call.endCall();
                return;
            }
            // The ringing call is listed as waiting right away; updateOnHoldBar skips it while it
            // is still in the dialog.
            addWaitingCall(call);
            showWaitingCallDialog(call);
        }

        @Override
        public void onCallEnd(SipCall call) {
            // The dialog closes if the caller gave up before an answer.
            if (waitingCallDialog != null && waitingCallDialog.isShowing() && mWaitingDialogCall == call) {
                waitingCallDialog.dismiss();
                waitingCallDialog = null;
            }
        }
    };

    private final CallWaitingEstablishedListener mCallWaitingEstablishedListener = new CallWaitingEstablishedListener() {
        @Override
        public void onNewCallEstablished(SipCall call) {
            // Establishment of the ongoing call, e.g. a waiting call just answered, starts the
            // timer; a dial-out only refreshes the on-hold bar.
            if (call == sOngoingCall) {
                onCallEstablished(true);
            } else if (call.isDialOutCall) {
                updateOnHoldBar();
            }
        }
    };

    private void showWaitingCallDialog(final SipCall call) {
        // Remembered so onCallEnded and updateOnHoldBar can tell the ringing call apart from the
        // held ones.
        mWaitingDialogCall = call;
        waitingCallDialog = new IncomingCallDialog(actContext);
        waitingCallDialog.setName(getDisplayName(call));
        waitingCallDialog.setOnDeclineListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWaitingCallDialog();
                removeWaitingCall(call);
                // The call leaves the waiting list before it is rejected, so the bar does not show
                // it.
                call.answer(603);
                updateOnHoldBar();
            }
        });
        waitingCallDialog.setOnHoldAndAnswerListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWaitingCallDialog();
                // Hold and answer: the ongoing call is held and ends up first in the waiting list.
                answerWaitingCall(call);
                showAnsweredWaitingCall(call);
            }
        });
        waitingCallDialog.setOnEndAndAnswerListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWaitingCallDialog();
                // End and answer: the old call is ended and removed from the call lists before the
                // waiting call is answered.
                SipCall ongoing = sOngoingCall;
                if (ongoing != null) {
                    ongoing.endCall();
                    sIncomingCallList.remove(ongoing);
                    sOutgoingCallList.remove(ongoing);
                }
                answerWaitingCall(call);
                showAnsweredWaitingCall(call);
            }
        });
        waitingCallDialog.show();
    }

    private void dismissWaitingCallDialog() {
        if (waitingCallDialog != null) {
            waitingCallDialog.dismiss();
            waitingCallDialog = null;
        }
        // Cleared whether or not a dialog existed, so the bar can show a call at index 0 again.
        mWaitingDialogCall = null;
    }

    private void showAnsweredWaitingCall(SipCall call) {
        // Redraws the name, timer and status for the call that was just made ongoing, with the
        // hold toggle off.
        showRemoteUser(getDisplayName(call), getUserIdFromSipUri(call.mRemoteUri));
        mChronometer.setBase(call.getStartTime());
        mChronometer.start();
        mCallStatus.setText(R.string.lbl_connected);
        mHoldToggle.setChecked(false);
        updateOnHoldBar();
    }

    /**
     * The bar naming the held call, with resume (swap), merge and transfer.
     */
    private void updateOnHoldBar() {
        // Guards against calls before initViews set the layout.
        if (onHoldLayout == null) {
            return;
        }
        // The bar shows the first waiting call, unless it is the call still ringing in the dialog.
        if (!sWaitingCallList.isEmpty() && sWaitingCallList.get(0) != mWaitingDialogCall) {
            onHoldLayout.setVisibility(View.VISIBLE);
            onHoldUsername.setText(getDisplayName(sWaitingCallList.get(0)));
        } else {
            onHoldLayout.setVisibility(View.GONE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dial-out
    // ---------------------------------------------------------------------------------------

    /**
     * Calls the number from the ongoing call, unless it is already in the call.
     */
    private void dialOutPhone(final String number, final String displayName) {
        if (number == null) {
            return;
        }
        // A number already up in any call list is not dialed again, and a toast names it.
        if (isAlreadyInCallWithUser(number)) {
            Toast.makeText(actContext, MobileCare.app.getString(R.string.lbl_already_in_call) + " " + number, Toast.LENGTH_SHORT).show();
            return;
        }
        mCallStatus.setText(MobileCare.app.getString(R.string.calling) + " " + displayName + "\u2026");
        // The listener is set before the call is placed so it holds the number for the meeting
        // registration; it is removed again on any result.
        MCController.getInstance().setDialOutListener(new AudioDialOutListener(number));
        new AsyncTask<Void, Void, SipCall>() {
            @Override
            protected SipCall doInBackground(Void... params) {
                return SIPAdapter.getInstance(MobileCare.app).initiateIPBXCall(number, null, new OutgoingCallListener(), false);
            }

            @Override
            protected void onPostExecute(SipCall call) {
                if (call == null) {
                    MCController.getInstance().removeDialOutListener();
                    Toast.makeText(MobileCare.app, R.string.err_msg_call_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dial-out is listed as outgoing but does not replace the ongoing call.
                call.isDialOutCall = true;
                call.mDisplayName = displayName;
                mDialOutCall = call;
                addOutgoingCall(call);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class AudioDialOutListener implements DialOutListener {
        private final String number;

        AudioDialOutListener(String number) {
            this.number = number;
        }

        @Override
        public void onDialOutSuccess() {
            // In a meeting call, the dial-out party is registered with the admin org pin, or else
            // with the party pin.
            isDialOutConference = true;
            if (mDialOutCall != null && isMMCConfCall) {
                prepareCallDialoutParticipantList(dialedConferenceId,
                        isAdminMeeting ? conferenceOrgPin : conferencePartyPin, number, mDialOutCall);
            }
            mDialOutCall = null;
            // Replaces the "calling name…" text set by dialOutPhone once the dial-out succeeded.
            if (mCallEstablished) {
                mCallStatus.setText(R.string.lbl_connected);
            }
            MCController.getInstance().removeDialOutListener();
        }

        @Override
        public void onDialOutFailure() {
            mDialOutCall = null;
            MCController.getInstance().removeDialOutListener();
        }
    }

    private void pickDialOutContact() {
        // The tablet shows the picker as a dialog and the phone opens a picker screen; both carry
        // ANYDOC_SELECTION_RESULT_CODE for mAnyDocReceiver.
        if (MobileCare.sIsTablet) {
            Bundle args = new Bundle();
            args.putInt("contact_type", MCConstants.PHONE_BOOK_CONTACT);
            args.putBoolean("IS_SELECTABLE", true);
            args.putInt("resultCode", ANYDOC_SELECTION_RESULT_CODE);
            FragmentTransaction ft = ((AppCompatActivity) actContext).getSupportFragmentManager().beginTransaction();
            AnyDocContactList contactList = new AnyDocContactList();
            contactList.setArguments(args);
            contactList.show(ft, TAG);
        } else {
            MCAnyDocContact.actionSelectAnyDocContact(actContext, 6, false, ANYDOC_SELECTION_RESULT_CODE);
        }
    }

    /**
     * The contact picked for a dial-out.
     */
    private final BroadcastReceiver mAnyDocReceiver = new BroadcastReceiver() {
        // Acts only while this screen is visible and the result code matches.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The video call screen dials out itself while it is shown.
            if (!isScreenVisible || intent.getIntExtra("resultCode", 0) != ANYDOC_SELECTION_RESULT_CODE) {
                return;
            }
            dialOutPhone(intent.getStringExtra("phoneNumber"), intent.getStringExtra("contactName"));
        }
    };

    /**
     * The video call screen asks to end the ongoing call.
     */
    private final BroadcastReceiver mRemoveCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            endOngoingCall();
        }
    };

    private void endOngoingCall() {
        SipCall call = sOngoingCall;
        // Without a call there is nothing to hang up, and the screen closes at once.
        if (call == null) {
            closeScreen();
            return;
        }
        // The call is hung up first; onCallEnded then resumes a held call or closes the screen.
        SIPAdapter.getInstance(MobileCare.app).endCall(call);
        onCallEnded(call, MobileCare.app.getString(R.string.call_ended));
    }

    // ---------------------------------------------------------------------------------------
    // Screen share
    // ---------------------------------------------------------------------------------------

    @Override
    public void onScreenShareStart(String sessionId, String screenShareId) {
        // The flag is set even without a view so other screens see the share; the shared view
        // replaces the call view until showContainerLayout.
        isScreenShareActive = true;
        if (getView() == null) {
            return;
        }
        mContainerLayout.setVisibility(View.GONE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.screenShare, new LiveScreenShareFragment());
        // commitAllowingStateLoss lets the share view open even if the event arrives after the
        // state was saved.
        transaction.commitAllowingStateLoss();
    }

    // ---------------------------------------------------------------------------------------
    // View
    // ---------------------------------------------------------------------------------------

    private void showRemoteUser(String name, String userId) {
        // A blank name falls back to the decoded user id, or to "" without an id.
        if (name == null || name.trim().isEmpty()) {
            name = userId != null ? MCUtil.decodePhoneNumber(userId) : "";
        }
        mRemoteName.setText(name);
        // An avatar is fetched only for ids with '@'; numbers and conferences get the default
        // image.
        if (userId != null && userId.contains("@")) {
            UserAvtarDownloader downloader = UserAvtarDownloader.getInstance();
            downloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
            downloader.fetchUserAvtarFromCacheOrDB(userId, mAvatar, name);
        } else {
            mAvatar.setImageResource(R.drawable.avatar);
        }
    }

    private void showOngoingControls(boolean established) {
        mIncomingLayout.setVisibility(View.GONE);
        mCallOptionsLayout.setVisibility(View.VISIBLE);
        mEndCall.setVisibility(View.VISIBLE);
        // Hold, video and add-call are enabled only once the call is established; before that the
        // timer is hidden.
        mHoldToggle.setEnabled(established);
        mVideoLayout.setEnabled(established);
        mAddCallLayout.setEnabled(established);
        if (!established) {
            mChronometer.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the screen for the calls that are up, e.g. after the screen was recreated.
     */
    private void showCallState() {
        SipCall call = sOngoingCall;
        if (call == null) {
            return;
        }
        showRemoteUser(getDisplayName(call), getUserIdFromSipUri(call.mRemoteUri));
        // State 2 is shown as established, an unanswered incoming call gets the answer buttons,
        // and anything else is shown as calling.
        if (call.mState == 2) {
            onCallEstablished(true);
        } else if (call.isIncomingCall()) {
            mIsIncoming = true;
            mIncomingLayout.setVisibility(View.VISIBLE);
            mCallStatus.setText(R.string.lbl_incoming_call);
        } else {
            showOngoingControls(false);
            mCallStatus.setText(R.string.lbl_calling);
        }
        updateOnHoldBar();
    }

    private void sendDTMF(int code, String key) {
        // The key is shown, sent in the call when there is one, and played as a local tone even
        // without a call; '*' and '#' go as codes 10 and 11.
        mDialPadDisplay.append(key);
        SipCall call = sOngoingCall;
        if (call != null) {
            SIPAdapter.getInstance(MobileCare.app).sendDtmfCode(call, code);
        }
        MCController.getInstance().playDTMFTone(code);
    }

    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        int id = view.getId();
        if (id == R.id.call_answer) {
            answerIncomingCall();
        } else if (id == R.id.call_decline) {
            declineIncomingCall();
        } else if (id == R.id.call_end) {
            endOngoingCall();
        } else if (id == R.id.call_hold) {
            SipCall call = sOngoingCall;
            if (call == null || mHoldPending) {
                // A tap that cannot act puts the toggle back to the call's real hold state, since
                // the button flips itself on click.
                mHoldToggle.setChecked(call != null && call.isOnHold());
                return;
            }
            mHoldPending = true;
            // The toggle follows the answer of the other party (updateCallHeld/ResumeScreen).
            mHoldToggle.setChecked(call.isOnHold());
            // Hold is toggled on the call that is ongoing at the time of the tap.
            SIPAdapter.getInstance(MobileCare.app).toggleHold(call);
        } else if (id == R.id.video_dialpad_button_layout) {
            // Each tap shows or hides the dial pad.
            mDialPadLayout.setVisibility(mDialPadLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.add_anydoc_user_layout) {
            pickDialOutContact();
        } else if (id == R.id.video_toggle_layout) {
            mIsVideoCall = true;
            startVideoScreen();
        } else if (id == R.id.resume_call_frame) {
            // Swaps with the held call and redraws the screen for the call that is now ongoing.
            toggleWaitingCall();
            showAnsweredWaitingCall(sOngoingCall);
        } else if (id == R.id.merge_call_frame) {
            mergeWaitingCall();
            // The screen shows "conference" and hides the bar right away, before the host call is
            // up.
            showRemoteUser(MobileCare.app.getString(R.string.conference), null);
            onHoldLayout.setVisibility(View.GONE);
        } else if (id == R.id.transfer_call_frame) {
            // The toast reports the result of transferAttendedCall, which is false with no held
            // call or when the transfer fails.
            if (transferAttendedCall()) {
                Toast.makeText(actContext, R.string.lbl_call_transferred, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(actContext, R.string.err_msg_call_transfer_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.dial_one) {
            sendDTMF(1, "1");
        } else if (id == R.id.dial_two) {
            sendDTMF(2, "2");
        } else if (id == R.id.dial_three) {
            sendDTMF(3, "3");
        } else if (id == R.id.dial_four) {
            sendDTMF(4, "4");
        } else if (id == R.id.dial_five) {
            sendDTMF(5, "5");
        } else if (id == R.id.dial_six) {
            sendDTMF(6, "6");
        } else if (id == R.id.dial_seven) {
            sendDTMF(7, "7");
        } else if (id == R.id.dial_eight) {
            sendDTMF(8, "8");
        } else if (id == R.id.dial_nine) {
            sendDTMF(9, "9");
        } else if (id == R.id.dial_zero) {
            sendDTMF(0, "0");
        } else if (id == R.id.dial_star) {
            sendDTMF(10, "*");
        } else if (id == R.id.dial_hash) {
            sendDTMF(11, "#");
        }
    }
}
