/*
 * Runs the full-screen video call screen for a SIP call whose state lives mostly in static fields
 * of AudioCallScreenFragment. The static actionStartVideo entry points refuse freemium users,
 * check permissions, then start the activity with call extras that onCreate and
 * extractDataFromBundle read. Each camera frame passes through mPreviewCallback, which every two
 * seconds starts a bandwidth sample and runs a monitor that can cut outgoing or remote video;
 * frames then go through a one-buffer queue to a Looper thread that writes them, with a header, to
 * a local socket. The lifecycle moves the self view between an in-screen overlay position
 * (onResume) and a draggable floating window with the remote video (onStop), and onPause and
 * onDestroy save audio toggles and release the camera, receivers and overlay. Inner listeners
 * handle call waiting, dial-out to added participants, screen-share and chat events, and headset
 * changes.
 */
package com.fenranex.aconyx.mc.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.call.OutgoingCallListener;
import com.fenranex.aconyx.mc.controller.CallWaitingEstablishedListener;
import com.fenranex.aconyx.mc.controller.CallWaitingListener;
import com.fenranex.aconyx.mc.controller.DialOutListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.controller.ScreenShareEventListener;
import com.fenranex.aconyx.mc.controller.UpdateChatListener;
import com.fenranex.aconyx.mc.custom.view.IncomingCallDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.ParticipantDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.fragments.AnyDocContactList;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mc.view.fragments.MMCChatFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmcChat.Chat;
import com.fenranex.aconyx.mcf.mmcChat.ChatListener;
import com.fenranex.aconyx.mcf.mmcChat.ChatParticipant;
import com.fenranex.aconyx.mcf.mmcChat.ChatRoomAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.screenshare.AppCallback;
import com.fenranex.aconyx.mcf.screenshare.ScreenShareAdapter;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.sip.SipCall;
import com.fenranex.aconyx.mcf.sip.SipUtils;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineException;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.VideoCameraPreview;
import com.beldanix.amsip.VideoDisplay;
import com.beldanix.amsip.VideoOrientationCompatibility;
import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.VideoCodec;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.java_websocket.handshake.ServerHandshake;

/**
 * One instance serves as its own click, contact-selection, dialog-cancel, chat, toggle and sensor
 * listener, so the registrations in initViews, onCreate and onStart all point back here.
 */
public class MCVideoCallActivity extends AppCompatActivity implements View.OnClickListener, AnyDocContactList.OnAnyDocSelectListener, ParticipantDialog.DialogCancelListener, ChatListener, CompoundButton.OnCheckedChangeListener, SensorEventListener {

    /**
     * Band edges for the upload and download icons in updateVideoDataOnScreen: below 64 shows
     * level 0, 64 to 127 level 1, 128 to 255 level 2, 256 to 511 level 3, 512 to 749 level 4, and
     * 750 or more level 5.
     */
    private static final int VIDEO_CALL_BW_LIMIT1 = 64;
    private static final int VIDEO_CALL_BW_LIMIT2 = 128;
    private static final int VIDEO_CALL_BW_LIMIT3 = 256;
    private static final int VIDEO_CALL_BW_LIMIT4 = 512;
    private static final int VIDEO_CALL_BW_LIMIT5 = 750;

    private static final String VIDEO_CALL_ACTION = "com.fenranex.aconyx.mc.videoCallIntent";
    private static final String USER_ID = "USER_ID";
    private static final String USERNAME = "USERNAME";
    /**
     * getScreenOrientation returns this when the configuration is neither portrait nor landscape;
     * FindFrontFacingCamera then matches no case and leaves the camera rotation as it is.
     */
    private static final int SCREEN_ORIENTATION = -1;
    /**
     * Keys shared by onSaveInstanceState and the restore at the top of onCreate; the intent keys
     * below must match the ones extractDataFromBundle and onCreate read.
     */
    private static final String KEY_IS_SHOW_CONNECTING_BAR_ = "isBarShowing";
    private static final String KEY_DIAL_OUT_NO = "dialout_no";
    private static final String KEY_IS__WAITING_CALL_DIALOG = "isDialogVisible";
    private static final String KEY_USER_ID = "key_user_id";
    private static final String KEY_USER = "key_user_name";
    private static final String KEY_CALL_CHRONOMETER = "key_call_chronometer";
    private static final String KEY_BLUETOOTH_FLAG = "bluetooth_flag";
    private static final String KEY_USE_VIDEO_PROP_FROM_PREF = "use_preference_for_video_prop";
    private static final String KEY_IS_FRONT_CAMERA = "isFrontCamera";
    private static final String KEY_IS_SHOW_CONF_INFO = "isShowConfInfo";
    private static final String IS_MESSAGE_UNREAD = "IS_MESSAGE_UNREAD";
    private String mTag = "InVideoCallActivity";

    /**
     * Points at the live instance from onCreate to onDestroy; actionEndVideo finishes whatever it
     * holds, and stopAndReleaseCamera does nothing while it is null.
     */
    private static MCVideoCallActivity sVideoCallActivity;

    private boolean isBluetooth = false;

    /**
     * Thread priority saved in onResume before dropping to the lowest priority, and put back in
     * onPause.
     */
    private int oldpriority = -4;
    /**
     * Media session id used when reading bandwidth and loss from the amsip task; stays -1 when the
     * intent carries no "did" extra.
     */
    private int did = -1;
    private String mRecipientId;
    private String mVisitId;
    private boolean mPrivacy = false;

    /**
     * Local socket and stream the image poster writes frames to; opened lazily by
     * AsyncImagePoster.connect and set back to null whenever a write fails, so the next frame
     * reconnects.
     */
    private Socket mRemoteVideoSender = null;
    private OutputStream mRemoteVideoSenderStream = null;
    /**
     * Mirrors the mute toggle; sendDTMF also uses it to decide whether a code goes out over SIP
     * and which audio stream plays the local tone.
     */
    private boolean muteFlag;
    /**
     * Static so a dial-out started by one instance can still be cancelled or completed by a
     * recreated one; set by dialOutPhone, cleared by cancelDialOutPhone.
     */
    private static SipCall mDialOutCall;

    private boolean keepCameraInBackground = false;

    private ToggleButton mVideoOnOff;
    private ToggleButton mVSpeaker;
    private ToggleButton mIvMike;
    private ToggleButton mIvBluetooth;
    private ToggleButton mSwitchCameraOption;
    private ToggleButton screenShareToggle;
    private Chronometer mChronometer;

    private FrameLayout videoToggleLayout;
    private FrameLayout videoModeBluetoothLayout;
    private FrameLayout videoModeSpeakerLayout;
    private FrameLayout mIvMikeLayout;
    private FrameLayout mSwitchCameraLayout;
    private FrameLayout screenShareToggleLayout;

    private TextView mTitleCentre;

    private LinearLayout mVideoActionLayout;

    private RelativeLayout mHeaderLayout;

    private FloatingActionButton mVideoEndCall;
    private LinearLayout mCallOptionsLayout;
    private int mCallOptionsLayoutHeight;
    RelativeLayout onHoldLayout;
    TextView onHoldUsername;
    FrameLayout btnResumeCall, btnMergeCall, btnTransferCall;

    LinearLayout mBandwidthLayout;
    ImageView mUploadBitRateImage;
    ImageView mDownloadBitRateImage;
    ImageView mLossRateImage;

    TextView uploadrate;
    TextView downloadRate;
    TextView lossRatePercentage;


    private RelativeLayout parentLayout;
    RelativeLayout messageLayout;
    FrameLayout patientLayout;
    ImageView mMsgUser, mPatient;
    private ImageView mUnreadIcon;
    FrameLayout dialPadButton;
    FrameLayout dialPadLayout;
    FrameLayout callDialOutLayout;
    FrameLayout participantListLayout;
    FrameLayout mConferenceInfoLayout;
    private ImageView participantList, btnConferenceInfo;
    private ImageView callDialOut;
    private EditText mTextDisplay;

    LinearLayout mOne, mTwo, mThree, mFour, mFive, mSix, mSeven, mEight, mNine, mZero, mHash, mStar;

    /**
     * Static overlay container, so the static removeSmallRemoteView can reach it. It holds the
     * self preview and, while the call is in the background, the small remote view, and is
     * attached to the WindowManager with linLayParams.
     */
    private static LinearLayout linearLayout;
    private static LinearLayout.LayoutParams remoteVideoParams;
    private static LinearLayout.LayoutParams selfVideoParams;
    private WindowManager.LayoutParams linLayParams;
    private static VideoDisplay smallRemoteView;
    private WindowManager wm;

    private VideoCameraPreview mPreview;

    private String phoneNUmber;
    static public String dialoutUserName;
    /**
     * Static dial-out banner state; onSaveInstanceState stores it and onCreate shows the banner
     * again and registers a new dial-out listener when it was up.
     */
    static public boolean isDialoutBarVisible = false;

    Snackbar snackBar;
    private IncomingCallDialog waitingCallDialog;

    private boolean isDialogVisible;
    private boolean showMeetingDetails;
    private String dialedNumber;
    /**
     * Hides the call controls five seconds after showVideoActionPopup; cancelled on back, on the
     * title button and before each new schedule so only one is pending.
     */
    private Timer mVideoOptionTimer = null;
    private static final String TAG = "MCVideoCallActivity";
    private static final int ANYDOC_SELECTION_RESULT_CODE = 100;
    private String userId;
    private String userName;
    private long chronometerTime;
    private ChatRoomAdapter chatRoom;
    private String confId;
    private ArrayList chatList;

    /**
     * Listener objects are fields so onDestroy can compare the registered call-waiting listener
     * with this instance's own before clearing it.
     */
    private ShowMessageNotification mNotificationListener;
    private CallWaitingListenerImpl mCallWaitingListener;
    ComponentCallbacks2 mApplicationCallback;
    KeyguardManager mKeyguardManager;
    /**
     * Latest samples written by the sampling thread in getAndUpdateBandwidth and read by the
     * monitors on the camera callback; upload and download are clamped at 0 and loss at 100.
     */
    private float downloadBandwidth;
    private float uploadBandwidth;
    private float lossPercentage;
    /**
     * Monitor tuning: one sample every lookupInterval seconds, three low samples in a row cut
     * video, five off-intervals pass between probes, loss of 3 percent or more counts as bad, and
     * 64 is the floor for both directions.
     */
    private int lookupInterval = 2;
    private int uploadLookupCounter = 3;
    private int lookupCounter = 5;
    private int lossThreshold = 3;
    private int downloadThreshold = 64;
    private int uploadThreshold = 64;
    /**
     * Monitor state: VideoTurnedOff means a monitor has cut video, VideoTurnedOffDuetoDownload
     * means the remote view is hidden, dataFlows false makes the preview callback drop frames, and
     * uploadVideoOff makes the poster send the static image during a conference.
     */
    private boolean VideoTurnedOffDuetoDownload = false;
    private boolean VideoTurnedOff = false;
    private boolean dataFlows = true;
    private int videoOffCounter = 0;
    private int upCounter = 0;
    private int downCounter = 0;
    private int lowBandwidthCounter = 0;
    /**
     * Counts monitor runs; both monitors ignore the first two, about four seconds at the
     * two-second interval, so start-up samples cannot switch video off.
     */
    private int initialVideoCounter = 0;
    private boolean uploadVideoOff = false;
    private int quality;
    private int fps;
    /**
     * True while the overlay uses its enlarged size; flipped by the overlay click listener in
     * initLinearLayout.
     */
    private boolean isFloatViewSmall;
    private int screenWidthPx = 0;
    private int screenHeightPx = 0;
    long lastClicked = 0;
    private TextView errorMessageForLowBandwidth;
    private ImageView img;
    private SurfaceView remoteView;
    private ScreenShareAdapter screenShareAdapter;
    /**
     * Static because actionStartVideo stores it before any instance exists; onScreenShareStart
     * hands the session to it.
     */
    private static ScreenShareEventListener ssEventListener;
    private MMCChatFragment chatFragment;
    private UpdateChatListener updateChatListener;

    private ImageView unreadIconWhileVideo;

    private VideoOrientationCompatibility videoOrientationCompatibility;
    private boolean isWaitingCallDialogVisible;

    private SensorManager mSensorManager;
    private Sensor mProximity;
    /**
     * Edge flags so the light-sensor branch logs only when the reading crosses between dark and
     * bright.
     */
    private boolean isAlreadyOff;
    private boolean isAlreadyOn;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * isWakeScreenOff is set only by turnOffScreen; while true, onStop keeps the sensor listener
     * and wake lock.
     */
    private boolean isWakeScreenOff;
    private boolean isWakeScreenOn;

    private OrientationEventListener orientationListener;
    private Camera.CameraInfo cameraInfo;
    /**
     * Last rotation handed to the camera by setCameraDisplayOrientation; a new value is applied
     * only when it differs from this one.
     */
    private int currentSetRotation;

    Camera mCamera;

    /**
     * Preview width, height, format and frame byte length, filled from the first frame and zeroed
     * by resetCameraFormat whenever the camera is released, so the next camera's geometry is read
     * again.
     */
    int mCurrentWidth;
    int mCurrentHeight;
    int mCurrentFormat;
    int mCurrentLength;

    /**
     * Source bytes for the frame sent while video is private; sized in onCreate to 352 by 288 by
     * 3, which the privacy length in the poster must equal.
     */
    byte[] bytesStaticImage = null;
    /**
     * True between onResume and onPause; gates unread marking in onMessage and decides in
     * SelfVideoTouchListener whether a tap on the overlay reopens this screen.
     */
    public static boolean isScreenVisible = false;
    int frontFacingCameraId;
    private boolean useFrontFacingCamera = true;
    private int numberOfCameras;
    /**
     * When true, onCreate restores the front or back camera choice that onPause saved in
     * PreferenceAdapter preferences.
     */
    private boolean usePrefToFetchVideoProp = false;
    private boolean isMessageUnread;

    private String remoteUserId;
    private String remoteUser;

    /**
     * Shared device orientation that picks the camera rotation and the orientation code written
     * into each frame header; -1 before onCreate and after onDestroy.
     */
    private static int video_orientation = -1;

    /**
     * Starts the video call screen.
     */
    public static void actionStartVideo(Context context, int did, boolean isBluetooth, boolean usePreferenceForVideoProperties, String userId, String userName, long chronometer, String confId, String visitId, String recipientId, ScreenShareEventListener listener) {
        // Freemium users get an error dialog and the screen never opens. Otherwise the intent
        // carries the session id, audio route, video-property flag, chronometer base, remote user
        // and conference id, and the start waits for the permission check.
        if(MobileCare.getAppUser()!=null && MobileCare.getAppUser().isFreemiumUser()){
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.video_call),context.getResources().getString(R.string.error_message_video_call),"",R.drawable.ic_videocam_white_36dp);
        }else{
            final Intent intent = new Intent(context, MCVideoCallActivity.class);
            intent.putExtra("did", did);
            intent.putExtra(KEY_BLUETOOTH_FLAG, isBluetooth);
            intent.putExtra(KEY_USE_VIDEO_PROP_FROM_PREF, usePreferenceForVideoProperties);
            intent.putExtra(KEY_CALL_CHRONOMETER, chronometer);
            intent.putExtra(KEY_USER, userName);
            intent.putExtra(KEY_USER_ID, userId);
            intent.putExtra("confId", confId);
            // The permission callback also stores listener statically, so screen-share events
            // reach the caller once the screen runs.
            checkPermissionBeforeVideoCall(context, intent, listener);
        }

    }
    /**
     * Starts the video call screen and dials out to the given attendee.
     */
    public static void actionStartVideo(Context context, int did, boolean isBluetooth, boolean usePreferenceForVideoProperties, String userId, String userName, long chronometer, String confId, String visitId, String recipientId, String attendeeNo, String attendeeName, ScreenShareEventListener listener) {
        if(MobileCare.getAppUser()!=null && MobileCare.getAppUser().isFreemiumUser()){
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.video_call),context.getResources().getString(R.string.error_message_video_call),"",R.drawable.ic_videocam_white_36dp);
        }else{

            final Intent intent = new Intent(context, MCVideoCallActivity.class);
            intent.putExtra("did", did);
            intent.putExtra(KEY_BLUETOOTH_FLAG, isBluetooth);
            intent.putExtra(KEY_USE_VIDEO_PROP_FROM_PREF, usePreferenceForVideoProperties);
            intent.putExtra(KEY_CALL_CHRONOMETER, chronometer);
            intent.putExtra(KEY_USER, userName);
            intent.putExtra(KEY_USER_ID, userId);
            intent.putExtra("confId", confId);
            // The attendee extras make onCreate call dialOutPhone with this number and name as
            // soon as the views exist.
            intent.putExtra(USER_ID, attendeeNo);
            intent.putExtra(USERNAME, attendeeName);
            checkPermissionBeforeVideoCall(context, intent, listener);
        }

    }


    /**
     * Starts the video call screen for a visit.
     */
    public static void actionStartVideo(Context context, int did, boolean isBluetooth, String visitId, String recipientId, String userId, String userName, long chronometer, ScreenShareEventListener listener) {
        if(MobileCare.getAppUser()!=null && MobileCare.getAppUser().isFreemiumUser()){
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.video_call),context.getResources().getString(R.string.error_message_video_call),"",R.drawable.ic_videocam_white_36dp);
        }else{

            final Intent intent = new Intent(context, MCVideoCallActivity.class);
            intent.putExtra("did", did);
            intent.putExtra(KEY_BLUETOOTH_FLAG, isBluetooth);
            // This overload is the one that sets visit and recipient ids, which SendNotesTask
            // sends along with the notes.
            intent.putExtra("visit_id", visitId);
            intent.putExtra("recipient_id", recipientId);
            intent.putExtra(KEY_CALL_CHRONOMETER, chronometer);
            intent.putExtra(KEY_USER, userName);
            intent.putExtra(KEY_USER_ID, userId);
            checkPermissionBeforeVideoCall(context, intent, listener);

        }

    }


    public static void actionEndVideo() {
        // Static so the screen can be closed without a reference to the activity; with no live
        // instance nothing happens.
        MCVideoCallActivity mCVideoCallActivity = sVideoCallActivity;
        if (mCVideoCallActivity != null) {
            mCVideoCallActivity.finish();
        }
    }

    /**
     * Indefinite snackbar over the action bar whose Cancel action calls cancelDialOutPhone; the
     * flag set here lets the banner come back after recreation and lets the dial-out listener
     * dismiss it.
     */
    private void showConnectingBar(String message){
        snackBar = Snackbar.make(mVideoActionLayout, message, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackBar.getView();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        snackbarView.setLayoutParams(lp);
        snackBar.setActionTextColor(getResources().getColor(R.color.err_dialog_text_color));
        isDialoutBarVisible =true;
        snackBar.setAction(R.string.cancel_caps, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                cancelDialOutPhone();
            }
        }).show();


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back at the top of onCreate; isMessageUnread lets onStart show the unread marker
        // again, and the conference-info flag reopens that dialog.
        outState.putBoolean(KEY_IS_SHOW_CONNECTING_BAR_, isDialoutBarVisible);
        outState.putString(KEY_DIAL_OUT_NO, dialoutUserName);
        outState.putBoolean(KEY_IS__WAITING_CALL_DIALOG, isWaitingCallDialogVisible);
        outState.putBoolean(KEY_IS_SHOW_CONF_INFO, showMeetingDetails);
        outState.putBoolean(IS_MESSAGE_UNREAD, isMessageUnread);
    }

    @Override
    public void onAnyDocSelectCallBack(Address userDetails, String contactId, String contactName, boolean IS_MCPTT_CONTACT, String phoneNumber, String phoneNumberType, int resultCode) {
        // forward the selected contact to anyDocReceiver
        LogAdapter.debug(TAG, "onAnyDocSelectCallBack: ");
        // anyDocReceiver, registered in onCreate, picks this up and dials only when resultCode
        // equals ANYDOC_SELECTION_RESULT_CODE, so the tablet dialog path ends in the same place as
        // a broadcast from elsewhere.
        Intent compose = new Intent("FILTER_ANYDOC_CONTACT_RECEIVER");
        compose.putExtra("userDetails", userDetails);
        compose.putExtra("contactId", contactId);
        compose.putExtra("contactName", contactName);
        compose.putExtra("isSimContact", IS_MCPTT_CONTACT);
        compose.putExtra("phoneNumber", phoneNumber);
        compose.putExtra("phoneNumberType", phoneNumberType);
        compose.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(compose);

    }

    @Override
    public void setCancel() {
        // Called when the participant dialog is cancelled, so onPause saves false and the next
        // onCreate does not reopen the dialog.
        isDialogVisible = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling the screen-share switch leaves this screen through onBackPressed, which also
        // cancels the hide timer.
        switch (buttonView.getId()) {
            case R.id.screen_share_toggle:
                onBackPressed();
                break;
        }
    }

    /**
     * Registered with MCController in onResume; handles a second call arriving while this one
     * runs.
     */
    private class CallWaitingListenerImpl implements CallWaitingListener{

        @Override
        public void onNewCall(SipCall call) {
            // A conference call does not accept waiting calls: the newcomer is ended at once and
            // no dialog appears.
            if(AudioCallScreenFragment.isMMCConfCall){
                call.endCall();

            }else{
                // Any other call joins the shared waiting list and the user chooses what to do in
                // showWaitingCallDialog.
                AudioCallScreenFragment.addWaitingCall(call);
                showWaitingCallDialog(call);
                try{
                    ToneGenerator  toneG = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE);
                    // Released once the short tone has played; releasing at once would cut it off.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toneG.release();
                        }
                    }, 1000);
                } catch(Exception e){
                    e.printStackTrace();
                }

            }

        }

        @Override
        public void onCallEnd(SipCall call) {
            // Closes the choice dialog when the waiting caller hangs up before the user picks.
            if(waitingCallDialog!=null && waitingCallDialog.isShowing()){
                waitingCallDialog.dismiss();
                waitingCallDialog = null;
                isWaitingCallDialogVisible = false;
            }

        }
    }

    /**
     * Registered in onResume and removed in onDestroy; it takes no action on a newly established
     * call.
     */
    private class CallWaitingEstablishedListenerImpl implements CallWaitingEstablishedListener{

        @Override
        public void onNewCallEstablished(SipCall call) {
        }
    }

    /**
     * Zeroing width makes mPreviewCallback read size, format and length again on the next frame,
     * which matters after a camera switch.
     */
    private void resetCameraFormat() {
        mCurrentWidth = 0;
        mCurrentHeight = 0;
        mCurrentFormat = 0;
        mCurrentLength = 0;
    }

    /**
     * Replaces the remote video with the placeholder image and low-bandwidth message;
     * showRemoteVideo reverses the three changes.
     */
    private void hideRemoteVideo() {
        img.setVisibility(View.VISIBLE);
        errorMessageForLowBandwidth.setVisibility(View.VISIBLE);
        remoteView.setVisibility(View.INVISIBLE);
    }

    private void showRemoteVideo() {
        img.setVisibility(View.INVISIBLE);
        errorMessageForLowBandwidth.setVisibility(View.INVISIBLE);
        remoteView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the sampling Runnable once and starts it on a new thread each call. The thread reads
     * upload, download and loss for session did, clamps them, formats each to two decimals, parses
     * them back and hands them to updateVideoDataOnScreen.
     */
    private void getAndUpdateBandwidth() {
        if (target == null) {
            target = new Runnable() {
                public void run() {
                    // With no amsip task nothing is sampled, so the fields keep their previous
                    // values and the monitors keep acting on them.
                    AmsipTask amsipTask = AmsipService.getService().getAmsipTask();
                    if (amsipTask == null) {
                        LogAdapter.error(mTag, "Video On/Off based on bandwidth will not work");
                        return;
                    }

                    start_time = end_time;
                    uploadBandwidth = amsipTask.amsessiongetvideouploadbandwidth(did);
                    downloadBandwidth = amsipTask.amsessiongetvideodownloadbandwidth(did);
                    lossPercentage = amsipTask.amsessiongetInstantvideopacketloss(did);
                    // A reading of -1 upload becomes 0, and a loss of 130 percent becomes 100.
                    if (uploadBandwidth < 0.0f) {
                        uploadBandwidth = 0;
                    }
                    if (downloadBandwidth < 0.0f) {
                        downloadBandwidth = 0;
                    }
                    if (lossPercentage > 100) {
                        lossPercentage = 100;
                    }

                    // df rounds to two decimals, e.g. 123.456 becomes "123.46"; the catch skips
                    // the screen update when the formatted text does not parse back as a number.
                    result[0] = df.format(uploadBandwidth);
                    result[1] = df.format(downloadBandwidth);
                    result[2] = df.format(lossPercentage);
                    Double[] parsedResult = {0.0, 0.0, 0.0};
                    try {
                        parsedResult[0] = Double.parseDouble(result[0]);
                        parsedResult[1] = Double.parseDouble(result[1]);
                        parsedResult[2] = Double.parseDouble(result[2]);

                        updateVideoDataOnScreen(parsedResult);
                    } catch (NumberFormatException nfe) {
                        LogAdapter.trace("nfe while parsing bandwidth", nfe);
                    }
                }

            };
        }

        new Thread(target).start();
    }

    /**
     * Single Runnable reused by every sampling thread; created on the first call to
     * getAndUpdateBandwidth.
     */
    private Runnable target;

    /**
     * Conference monitor, run every two seconds. Low upload for three runs only sets
     * uploadVideoOff, so the poster sends the static image; loss of 3 percent or more for two runs
     * hides the remote view and stops frames. While off, runs with videoOffCounter 0 to 4 keep
     * frames stopped, at 5 one run lets frames flow as a probe, then loss under 3 percent restores
     * everything; otherwise counting goes on to 10 for the next probe.
     */
    private void mmcBandwidthMonitor() {
        initialVideoCounter++;
        // The first two runs are skipped so start-up readings do not count toward a cut-off.
        if (initialVideoCounter > 2) {
            if (uploadBandwidth < uploadThreshold && !VideoTurnedOff) {
                upCounter++;
                if (upCounter >= uploadLookupCounter) {
                    uploadVideoOff = true;
                    VideoTurnedOff = true;
                }
            } else if (lossPercentage >= lossThreshold && !VideoTurnedOff) {
                downCounter++;
                if (downCounter >= 2) {
                    hideRemoteVideo();
                    VideoTurnedOff = true;
                    VideoTurnedOffDuetoDownload = true;
                    dataFlows = false;
                }
            } else if (videoOffCounter < lookupCounter && VideoTurnedOff) {
                videoOffCounter++;
                VideoTurnedOff = true;
                dataFlows = false;
            } else if (videoOffCounter % lookupCounter == 0 && VideoTurnedOff) {
                dataFlows = true;
                videoOffCounter++;
                uploadVideoOff = false;
            } else if ((lossPercentage < lossThreshold) && VideoTurnedOff) {
                uploadVideoOff = false;
                showRemoteVideo();
                VideoTurnedOff = false;
                upCounter = 0;
                downCounter = 0;
                videoOffCounter = 0;
                dataFlows = true;
                lowBandwidthCounter = 0;
                VideoTurnedOffDuetoDownload = false;
            } else if (lossPercentage >= lossThreshold && VideoTurnedOff) {
                dataFlows = false;
                VideoTurnedOff = true;
                videoOffCounter++;
            } else {
                dataFlows = true;
                upCounter = 0;
                downCounter = 0;
            }

        }
    }

    /**
     * Point-to-point monitor with the same cadence. Upload under 64 for three runs stops frames;
     * download under 64 for three runs also hides the remote view. Recovery comes at once when
     * video went off for download and download is back at 64, or after a probe when both
     * directions are at 64 or more.
     */
    private void mcBandwidthMonitor() {

        initialVideoCounter++;
        if (initialVideoCounter > 2) {
            if (uploadBandwidth < uploadThreshold && !VideoTurnedOff) {
                upCounter++;
                if (upCounter >= uploadLookupCounter) {
                    VideoTurnedOff = true;
                    dataFlows = false;
                }
            } else if (downloadBandwidth < downloadThreshold && !VideoTurnedOff) {
                downCounter++;
                if (downCounter >= uploadLookupCounter) {
                    hideRemoteVideo();
                    VideoTurnedOff = true;
                    VideoTurnedOffDuetoDownload = true;
                    dataFlows = false;
                }
            } else if (VideoTurnedOffDuetoDownload && downloadBandwidth >= downloadThreshold) {
                showRemoteVideo();
                VideoTurnedOff = false;
                upCounter = 0;
                downCounter = 0;
                videoOffCounter = 0;
                dataFlows = true;
                lowBandwidthCounter = 0;
                VideoTurnedOffDuetoDownload = false;
            } else if (videoOffCounter < lookupCounter && VideoTurnedOff) {
                videoOffCounter++;
                VideoTurnedOff = true;
                dataFlows = false;
            } else if (videoOffCounter % lookupCounter == 0 && VideoTurnedOff) {
                dataFlows = true;
                videoOffCounter++;
            } else if ((uploadBandwidth >= uploadThreshold && downloadBandwidth >= downloadThreshold) && VideoTurnedOff) {
                showRemoteVideo();
                VideoTurnedOff = false;
                upCounter = 0;
                downCounter = 0;
                videoOffCounter = 0;
                dataFlows = true;
                lowBandwidthCounter = 0;
                VideoTurnedOffDuetoDownload = false;
            } else if (downloadBandwidth <= downloadThreshold && VideoTurnedOff) {
                dataFlows = false;
                VideoTurnedOff = true;
                videoOffCounter++;
            } else {
                dataFlows = true;
                upCounter = 0;
                downCounter = 0;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling first keeps the pending hide task from touching views after the screen
        // closes.
        if (mVideoOptionTimer != null) {
            mVideoOptionTimer.cancel();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: extras are read before initViews so the title and option rules see
        // remoteUser, the preview exists before initViews because initLinearLayout and
        // setWindowBelow add it to the overlay, and the camera count is known before initViews
        // hides the switch button.
        LogAdapter.debug(TAG, "onCreate: " + this);
        super.onCreate(savedInstanceState);
        MCController.getInstance().setSecureScreenShots(this);
        // Saved state is restored before anything below reads the static dial-out flags or the
        // dialog flags.
        if (savedInstanceState != null) {
            isDialoutBarVisible = savedInstanceState.getBoolean(KEY_IS_SHOW_CONNECTING_BAR_);
            dialoutUserName = savedInstanceState.getString(KEY_DIAL_OUT_NO);
            isWaitingCallDialogVisible = savedInstanceState.getBoolean(KEY_IS__WAITING_CALL_DIALOG);
            showMeetingDetails = savedInstanceState.getBoolean(KEY_IS_SHOW_CONF_INFO);
            isMessageUnread = savedInstanceState.getBoolean(IS_MESSAGE_UNREAD);

        }

        // Both device types start the floating view at normal size; the overlay click switches to
        // the enlarged sizes and back.
        if (MobileCare.sIsTablet) {
            VideoCameraPreview.miniWidth = VideoCameraPreview.FLOATING_WIDTH_LANDSCAPE;
        } else {
            VideoCameraPreview.miniWidth = VideoCameraPreview.FLOATING_WIDTH;
        }
        VideoCameraPreview.miniHeight = VideoCameraPreview.FLOATING_HEIGHT;
        sVideoCallActivity = this;
        // 352 × 288 × 3 = 304128 bytes, the exact length the poster writes in privacy mode.
        if (bytesStaticImage == null) {
            bytesStaticImage = new byte[352 * 288 * 3];
        }
        mStat_nb_outgoing_image = 0;
        // For tablet mode, keep the orientation at landscape mode
        if (MobileCare.sIsTablet) {
            video_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            video_orientation = getScreenOrientation();
        }
        // The orientation is stored in the same preferences VideoOrientationCompatibility is built
        // from on the next line.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("key_video_orientation", video_orientation);
        editor.commit();
        LogAdapter.debug(TAG, "Video orientation final: " + video_orientation);
        videoOrientationCompatibility = new VideoOrientationCompatibility(preferences);
        extractDataFromBundle(getIntent());
        // Frame rate and size start at 20 and 1 and change only when the stored strings parse as
        // integers.
        fps = 20;
        quality = 1;
        String val = preferences.getString("key_video_fps", "20");
        if (val != null) {
            try {
                fps = Integer.valueOf(val);
            } catch (Exception ignored) {
            }
        }
        val = preferences.getString("key_video_size", "1");
        if (val != null) {
            try {
                quality = Integer.valueOf(val);
            } catch (Exception ignored) {
            }
        }
        // Keep-screen-on plus show-when-locked and dismiss-keyguard let the call screen appear
        // over the lock screen and stay lit.
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if ((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        setContentView(R.layout.video_camera);
        remoteView = (SurfaceView) findViewById(R.id.video_view2);
        // Requires getAppUser to be non-null at this point; its stream type configures the
        // preview.
        int streamType = MobileCare.getAppUser().getmVideoStreamType();
        mPreview = new VideoCameraPreview(MobileCare.app, null, streamType);
        mPreview.changeFloatingViewSize(this, getScreenOrientation());
        mPreview.getHeight();
        mPreview.getWidth();
        img = (ImageView) findViewById(R.id.image_view_for_display);
        errorMessageForLowBandwidth = (TextView) findViewById(R.id.text_view_for_display);
        resetCameraFormat();
        // The callback is installed before any camera exists; startCamera in onResume installs it
        // again on the opened camera.
        mPreview.setPreviewCallback(mPreviewCallback);
        Intent intent = getIntent();
        if (intent.hasExtra("confId")){
            confId = intent.getStringExtra("confId");
        }
        // USER_ID and USERNAME are the attendee extras; a non-null userName here leads to
        // dialOutPhone further down.
        if (intent.hasExtra(USER_ID)) {
            userId = intent.getStringExtra(USER_ID);
        }
        if (intent.hasExtra(USERNAME)) {
            userName = intent.getStringExtra(USERNAME);
        }
        numberOfCameras = SipUtils.getNumberOfCamerasMethod();
        frontFacingCameraId = SipUtils.getFrontFacingCameraId(numberOfCameras);

        initViews();
        // After recreation with the banner up, the banner returns and a fresh VideoDialOutListener
        // is registered so success or failure reaches this instance.
        if (isDialoutBarVisible){
            showConnectingBar(getString(R.string.calling) + dialoutUserName + "\u2026");
            MCController.getInstance().setDialOutListener(new VideoDialOutListener());
        }
        // A front camera id of 0 is taken to mean the back camera is used.
        if (frontFacingCameraId == 0) {
            useFrontFacingCamera = false;
        }

        // Audio toggles come back from what onPause saved; checking a toggle fires its listener,
        // so mute and Bluetooth routing are applied again, not only redrawn.
        isBluetooth = preferences.getBoolean("key_bluetooth_status", false);
        muteFlag = preferences.getBoolean("key_speaker_status", false);
        isDialogVisible = preferences.getBoolean("key_dialog_status", false);
        if (isBluetooth) {
            mIvBluetooth.setChecked(isBluetooth);
        }
        if (muteFlag) {
            mIvMike.setChecked(muteFlag);
        }
        // restore the camera choice saved in onPause
        if (usePrefToFetchVideoProp) {
            useFrontFacingCamera = PreferenceAdapter.getInstance(MobileCare.app).getPreferences().getBoolean(KEY_IS_FRONT_CAMERA, true);
            LogAdapter.debug(mTag, "useFrontFacingCamera state from pref :: " + useFrontFacingCamera);
        }
        // The base comes from the caller, so the shown call time continues instead of restarting
        // at zero.
        mChronometer.setBase(chronometerTime);
        mChronometer.start();
        // Trim-memory callbacks release the camera and overlay once the UI is hidden; unregistered
        // in onDestroy.
        mApplicationCallback = new ApplicationCallbacks();
        registerComponentCallbacks(mApplicationCallback);
        // Wired and Bluetooth headset changes update the speaker and Bluetooth toggles;
        // unregistered in onDestroy.
        IntentFilter inf = new IntentFilter();
        inf.addAction(Intent.ACTION_HEADSET_PLUG);
        inf.addAction("android.bluetooth.headset.action.STATE_CHANGED");
        inf.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, inf);

        // ACTION_END_CALL moves the UI to the first waiting call, if any, and hides the on-hold
        // bar.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionEndCallReceiver,new IntentFilter("ACTION_END_CALL"));

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidthPx = displayMetrics.widthPixels;
        screenHeightPx = displayMetrics.heightPixels;
        // Controls and their five-second timer appear only on first creation, not after a restore.
        if (savedInstanceState == null)
            showVideoActionPopup();

        LocalBroadcastManager.getInstance(this).registerReceiver(anyDocReceiver,
                new IntentFilter("FILTER_ANYDOC_CONTACT_RECEIVER")
        );
        // Reopens the participant dialog if it was open when the last instance paused.
        if (isDialogVisible) {
            showParticipantDialog();
        }
        if (userName != null) {
            dialOutPhone(userId, userName);
        }
        if (showMeetingDetails) {
            showConferenceDetails();
        }
        screenShareAdapter = MCController.getInstance().initScreenShare(false);
        screenShareAdapter.isScreenShareInProgress();
        chatRoom = MCController.getInstance().getChatRoom();
        if(chatRoom != null){
            chatRoom.setChatListener(this);
        }

        // The screen-share toggle is visible only while a share is active.
        if(MCController.getInstance().isScreenShareActive()) {
            screenShareToggleLayout.setVisibility(View.VISIBLE);
        } else {
            screenShareToggleLayout.setVisibility(View.GONE);
        }
        // The proximity sensor is looked up here and registered in onStart only when
        // MCConstants.PROXIMITY_ENABLED is set.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

    }



    @Override
    public void onSensorChanged(SensorEvent event) {
        // Proximity readings from about 0 up to PROXIMITY_VALUE count as near; light readings of 4
        // or less count as dark, and the isAlreadyOff and isAlreadyOn flags make each change log
        // once.
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_PROXIMITY) {
            if (event.values[0] >= -0.01 && event.values[0] <= MCConstants.PROXIMITY_VALUE) {
                LogAdapter.debug(TAG, "onSensorChanged: TYPE_PROXIMITY near " + event.values[0]);

            } else {
                LogAdapter.debug(TAG, "onSensorChanged: TYPE_PROXIMITY far " + event.values[0]);
            }
        } else if (sensorType == Sensor.TYPE_LIGHT) {
            if (event.values[0] <= 4) {
                if (!isAlreadyOff) {
                    LogAdapter.debug(TAG, "onSensorChanged: TYPE_LIGHT near " + event.values[0]);
                    isAlreadyOff = true;
                    isAlreadyOn = false;
                }

            } else {
                if (!isAlreadyOn) {
                    LogAdapter.debug(TAG, "onSensorChanged: TYPE_LIGHT far " + event.values[0]);
                    isAlreadyOn = true;
                    isAlreadyOff = false;
                }
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Swaps any held lock for a proximity wake lock, which lets the system turn the screen off
     * while the sensor reads near; turnOnScreen does the reverse.
     */
    public void turnOffScreen() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
        }
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "turnOffScreen");
        mWakeLock.acquire();
        isWakeScreenOff = true;
    }

    public void turnOnScreen() {
        // turn on screen
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
        }
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this partial lock turn the screen on.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "turnOnScreen");
        mWakeLock.acquire();
        isWakeScreenOn = true;
    }


    /**
     * Appends the digit to the dial pad, 11 showing as "#", sends it as DTMF on the ongoing call
     * unless muted, and plays a local tone. ToneGenerator's DTMF tone ids 0 to 9 are the digits
     * and 11 is the pound key, so dtmf doubles as the tone id.
     */
    private void sendDTMF(final int dtmf) {
        if (dtmf == 11) {
            mTextDisplay.append("#");
        } else {
            mTextDisplay.append("" + dtmf);
        }
        // dialedNumber is kept for showParticipantDialog, which parses a conference id and pin
        // from it.
        dialedNumber = mTextDisplay.getText().toString().trim();

        final SipCall call = AudioCallScreenFragment.getOngoingCall();
        // Without an ongoing call only the display text changes.
        if (call == null)
            return;
        SIPAdapter sip = SIPAdapter.getInstance(MobileCare.app);
        if (!muteFlag) {
            sip.sendDtmfCode(call, dtmf);
        }
        try {
            ToneGenerator toneG = null;
            // Muted plays on the DTMF stream, otherwise on the notification stream, both at volume
            // 100.
            if (muteFlag) {
                toneG = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
            } else {
                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            toneG.startTone(dtmf);
            toneG.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds or resumes whatever AudioCallScreenFragment reports as ongoing; with no call nothing
     * happens.
     */
    private void toggleHold(boolean isHold) {
        final SipCall call = AudioCallScreenFragment.getOngoingCall();
        if (call == null)
            return;
        LogAdapter.debug(".toggleHold", "Ongoing call :: " + call + " to be put on hold :: " + isHold);

        if (isHold) {
            SIPAdapter.getInstance(MobileCare.app).holdCall(call);
        } else {
            SIPAdapter.getInstance(MobileCare.app).unholdCall(call);
        }
    }

    /**
     * Mutes the microphone through AudioManager and stores the state under the key onCreate reads
     * into muteFlag.
     */
    private void toggleCallMute(boolean muteState) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(muteState);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("key_speaker_status", muteState);
        editor.apply();
    }

    /**
     * Routes audio through the SIP adapter, recolours the button and sets the shared speakerMode
     * flag that onResume reads back.
     */
    private void setSpeakerMode(boolean isSpeakerMode) {
        SIPAdapter sip = SIPAdapter.getInstance(MobileCare.app);
        if (isSpeakerMode) {
            sip.setSpeakerMode(true);
            mVSpeaker.setBackgroundResource(R.drawable.ic_volume_up_green_24dp);
            AudioCallScreenFragment.speakerMode = true;
        } else {
            sip.setSpeakerMode(false);
            mVSpeaker.setBackgroundResource(R.drawable.ic_volume_up_white_24dp);
            AudioCallScreenFragment.speakerMode = false;
        }

    }

    /**
     * Runs on a tap on the video area. An open dial pad is closed first and the method returns;
     * otherwise the view switches between the control bars and the bandwidth strip, and a timer
     * returns to the bandwidth strip five seconds later.
     */
    private void showVideoActionPopup() {
        if (dialPadLayout.getVisibility() == View.VISIBLE) {
            dialPadLayout.setVisibility(View.GONE);
            toggleToBandwidth();
            return;
        }
        if (mHeaderLayout.getVisibility() == View.GONE) {
            toggleToActions();
        } else {
            toggleToBandwidth();
        }

        // Cancelling the old timer leaves at most one hide task pending.
        if (mVideoOptionTimer != null) {
            mVideoOptionTimer.cancel();
        }

        // Outside conferences the message button is hidden while the on-hold bar is visible and
        // shown once that bar is gone.
        if(!AudioCallScreenFragment.isMMCConfCall) {
            if(onHoldLayout != null && onHoldLayout.getVisibility() == View.VISIBLE){
                messageLayout.setVisibility(View.GONE);
            }else if(onHoldLayout != null && onHoldLayout.getVisibility() == View.GONE){
                messageLayout.setVisibility(View.VISIBLE);
            }
        }

        // Fires at now plus five seconds; the view change is posted to the UI thread because the
        // Timer runs on its own thread.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 5);
        mVideoOptionTimer = new Timer();
        mVideoOptionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleToBandwidth();
                    }
                });

                // Cancelling inside the task ends the timer thread after this single run.
                mVideoOptionTimer.cancel();
            }
        }, cal.getTime());
    }

    /**
     * Shows header, action bar, options bar and end button and hides the bandwidth strip; in a
     * conference the message button appears only once the admin has joined.
     */
    private void toggleToActions() {
        mHeaderLayout.setVisibility(View.VISIBLE);
        mVideoActionLayout.setVisibility(View.VISIBLE);
        mCallOptionsLayout.setVisibility(View.VISIBLE);
        mVideoEndCall.setVisibility(View.VISIBLE);
        mBandwidthLayout.setVisibility(View.GONE);
        if(AudioCallScreenFragment.isMMCConfCall) {
            if (AudioCallScreenFragment.isAdminJoined) {
                messageLayout.setVisibility(View.VISIBLE);
            } else {
                messageLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The reverse view: only the bandwidth strip stays visible.
     */
    private void toggleToBandwidth() {
        mHeaderLayout.setVisibility(View.GONE);
        mVideoActionLayout.setVisibility(View.GONE);
        mCallOptionsLayout.setVisibility(View.GONE);
        mVideoEndCall.setVisibility(View.GONE);
        mBandwidthLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Finds and wires every view; initLinearLayout at the end needs mPreview, and the orientation
     * listener created last is enabled in onStart.
     */
    private void initViews() {
        parentLayout = (RelativeLayout) findViewById(R.id.video_camera);
        parentLayout.setOnClickListener(this);

        dialPadButton = (FrameLayout) findViewById(R.id.video_dialpad_button_layout);
        dialPadButton.setOnClickListener(this);

        dialPadLayout = (FrameLayout) findViewById(R.id.dialpad_layout);
        dialPadLayout.setOnClickListener(this);

        mTextDisplay = (EditText) findViewById(R.id.dialpad_text_display);
        mTextDisplay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "id#pin" turns the call into a conference: "1234#5678" gives confId
                // "1234" and pin "5678", stored as organiser or party pin by isAdminMeeting;
                // "1234#" gives only the id because split drops trailing empty parts.
                String text = s.toString();
                if (text.contains("#")){
                    String[] container = text.split("#");
                    if (container.length > 0){
                        confId = container[0];
                        AudioCallScreenFragment.dialedConferenceId = confId;
                    }
                    if (container.length > 1){
                        if (AudioCallScreenFragment.isAdminMeeting){
                            AudioCallScreenFragment.conferenceOrgPin = container[1];
                        }else {
                            AudioCallScreenFragment.conferencePartyPin = container[1];
                        }
                        AudioCallScreenFragment.dialedConferencePin = container[1];
                    }

                    // Any text containing "#" leaves confId non-null, even "#5" with confId "",
                    // which switches the screen to conference options.
                    if (confId!=null){
                        AudioCallScreenFragment.isMMCConfCall = true;
                        showCallOptions();
                    }
                }
            }
        });

        mOne = (LinearLayout) findViewById(R.id.dial_one);
        mTwo = (LinearLayout) findViewById(R.id.dial_two);
        mThree = (LinearLayout) findViewById(R.id.dial_three);
        mFour = (LinearLayout) findViewById(R.id.dial_four);
        mFive = (LinearLayout) findViewById(R.id.dial_five);
        mSix = (LinearLayout) findViewById(R.id.dial_six);
        mSeven = (LinearLayout) findViewById(R.id.dial_seven);
        mEight = (LinearLayout) findViewById(R.id.dial_eight);
        mNine = (LinearLayout) findViewById(R.id.dial_nine);
        mZero = (LinearLayout) findViewById(R.id.dial_zero);
        mHash = (LinearLayout) findViewById(R.id.dial_hash);
        mStar = (LinearLayout) findViewById(R.id.dial_star);

        mOne.setOnClickListener(this);
        mTwo.setOnClickListener(this);
        mThree.setOnClickListener(this);
        mFour.setOnClickListener(this);
        mFive.setOnClickListener(this);
        mSix.setOnClickListener(this);
        mSeven.setOnClickListener(this);
        mEight.setOnClickListener(this);
        mNine.setOnClickListener(this);
        mZero.setOnClickListener(this);
        mHash.setOnClickListener(this);
        mStar.setOnClickListener(this);

        // The bandwidth strip is the starting view; the action bars start hidden and
        // showVideoActionPopup swaps them.
        mBandwidthLayout = (LinearLayout) findViewById(R.id.layout_bandwidth);
        mBandwidthLayout.setVisibility(View.VISIBLE);
        mUploadBitRateImage = (ImageView) findViewById(R.id.upload_bitrate_image);
        mDownloadBitRateImage = (ImageView) findViewById(R.id.download_bitrate_image);
        mLossRateImage = (ImageView) findViewById(R.id.loss_bitrate_image);
        uploadrate = (TextView)findViewById(R.id.upload_rate);
        downloadRate = (TextView)findViewById(R.id.download_rate);
        lossRatePercentage = (TextView)findViewById(R.id.loss_rate);

        mHeaderLayout = (RelativeLayout) findViewById(R.id.screen_header);

        mVideoActionLayout = (LinearLayout) findViewById(R.id.video_screen_header);
        mVideoActionLayout.setVisibility(View.GONE);
        mCallOptionsLayout = (LinearLayout) findViewById(R.id.call_options_layout);
        mCallOptionsLayout.setVisibility(View.GONE);

        mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
        // remoteUser was already read from the intent by extractDataFromBundle.
        mTitleCentre.setText(remoteUser);
        screenShareToggleLayout = (FrameLayout) findViewById(R.id.screen_share_toggle_layout);
        screenShareToggleLayout.setOnClickListener(this);
        screenShareToggle = (ToggleButton) findViewById(R.id.screen_share_toggle);
        screenShareToggle.setOnCheckedChangeListener(this);

        mChronometer = (Chronometer) findViewById(R.id.call_status_chronometer);
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                // Pads the elapsed time to hh:mm:ss: "12:34" (five characters) becomes "00:12:34"
                // and "1:02:03" (seven characters) becomes "01:02:03".
                CharSequence text = cArg.getText();
                if (text.length() == 5) {
                    cArg.setText("00:" + text);
                } else if(text.length() == 7){
                    cArg.setText("0" + text);
                }
            }
        });

        mVideoEndCall = (FloatingActionButton) findViewById(R.id.video_end_call);
        mVideoEndCall.setOnClickListener(this);
        mVideoEndCall.setVisibility(View.GONE);

        videoToggleLayout = (FrameLayout) findViewById(R.id.video_toggle_layout);
        videoToggleLayout.setOnClickListener(this);

        mVideoOnOff = (ToggleButton) findViewById(R.id.video_toggle);
        mVideoOnOff.setOnClickListener(this);


        videoModeSpeakerLayout = (FrameLayout) findViewById(R.id.video_mode_speaker_layout);
        mVSpeaker = (ToggleButton) findViewById(R.id.video_mode_speaker);

        // The frame forwards taps to its toggle, so the toggle's checked-change listener does the
        // work for both targets.
        videoModeSpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                mVSpeaker.toggle();
            }
        });

        mVSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While Bluetooth is the route the speaker toggle only changes its checked state,
                // leaving audio routing alone.
                if (!isBluetooth) {
                    if (isChecked) {
                        setSpeakerMode(true);
                    } else {
                        setSpeakerMode(false);
                    }
                }
            }
        });


        mIvMikeLayout = (FrameLayout) findViewById(R.id.video_call_mode_mute_layout);
        mIvMike = (ToggleButton) findViewById(R.id.video_call_mode_mute);

        mIvMikeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                mIvMike.toggle();
            }
        });

        mIvMike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The icon and muteFlag follow the checked state; onPause saves muteFlag and
                // onCreate re-checks the toggle from it.
                if (isChecked) {
                    toggleCallMute(true);
                    mIvMike.setBackgroundResource(R.drawable.ic_mic_off_red_24dp_old);
                    muteFlag = true;

                } else {
                    toggleCallMute(false);
                    mIvMike.setBackgroundResource(R.drawable.ic_mic_white_24dp);
                    muteFlag = false;
                }
            }
        });

        videoModeBluetoothLayout = (FrameLayout) findViewById(R.id.video_mode_bluetooth_layout);
        mIvBluetooth = (ToggleButton) findViewById(R.id.video_mode_bluetooth);

        videoModeBluetoothLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                mIvBluetooth.toggle();
            }
        });

        mIvBluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Bluetooth can be checked only with a paired headset; otherwise the toggle
                // unchecks itself, which runs this listener again with false.
                SIPAdapter sip = SIPAdapter.getInstance(MCVideoCallActivity.this);
                if (isChecked) {
                    if (sip.IsBluetoothPaired()) {
                        isBluetooth = true;
                        setSpeakerMode(false);
                        sip.setBluetoothMode(true);
                        mIvBluetooth.setBackgroundResource(R.drawable.ic_bluetooth_green_24dp);
                    } else {
                        mIvBluetooth.setChecked(false);
                    }
                } else {
                    isBluetooth = false;
                    sip.setBluetoothMode(false);
                    mIvBluetooth.setBackgroundResource(R.drawable.ic_bluetooth_white_24dp);
                }
            }
        });
        mSwitchCameraLayout = (FrameLayout) findViewById(R.id.switch_camera_layout);
        mSwitchCameraOption = (ToggleButton) findViewById(R.id.switch_camera);
        // With one camera or none there is nothing to switch to, so the button and its frame are
        // hidden.
        if (numberOfCameras <=1){
            mSwitchCameraOption.setVisibility(View.GONE);
            mSwitchCameraLayout.setVisibility(View.GONE);
        }

        mSwitchCameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                mSwitchCameraOption.toggle();
            }
        });

        // Both states call switchCamera, which flips useFrontFacingCamera itself; the checked
        // state only picks the icon.
        mSwitchCameraOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogAdapter.debug(TAG, "onCheckedChanged: camera switch ");
                if (isChecked) {
                    mSwitchCameraOption.setBackgroundResource(R.drawable.ic_camera_rear_white_24dp);
                    switchCamera();
                } else {
                    mSwitchCameraOption.setBackgroundResource(R.drawable.ic_camera_front_white_24dp);
                    switchCamera();
                }
            }
        });

        callDialOutLayout = (FrameLayout) findViewById(R.id.add_anydoc_user_layout);
        callDialOutLayout.setOnClickListener(this);
        callDialOut = (ImageView)findViewById(R.id.add_anydoc_user);
        callDialOut.setOnClickListener(this);

        participantList = (ImageView)findViewById(R.id.participant_list);
        participantList.setOnClickListener(this);
        participantListLayout = (FrameLayout) findViewById(R.id.participant_list_layout);
        participantListLayout.setOnClickListener(this);
        mConferenceInfoLayout = (FrameLayout) findViewById(R.id.conference_info_layout);
        mConferenceInfoLayout.setOnClickListener(this);
        btnConferenceInfo = (ImageView)findViewById(R.id.conference_info);
        btnConferenceInfo.setOnClickListener(this);

        messageLayout = (RelativeLayout)findViewById(R.id.message_layout);
        messageLayout.setOnClickListener(this);
        mMsgUser = (ImageView)findViewById(R.id.message);
        mMsgUser.setOnClickListener(this);

        mUnreadIcon = (ImageView)findViewById(R.id.unread_icon);
        unreadIconWhileVideo = (ImageView)findViewById(R.id.unread_icon_while_video);
        // The unread dot is a shape drawable recoloured in code.
        GradientDrawable unreadIconDrawable = (GradientDrawable) unreadIconWhileVideo.getDrawable();
        unreadIconDrawable.setColor(getResources().getColor(R.color.busy_red));

        patientLayout = (FrameLayout)findViewById(R.id.patient_layout);
        patientLayout.setOnClickListener(this);
        mPatient = (ImageView)findViewById(R.id.patient);
        mPatient.setOnClickListener(this);

        // Option visibility depends on remoteUser and confId, so it runs after both are set and
        // after every option view is found.
        showCallOptions();

        onHoldLayout = (RelativeLayout)findViewById(R.id.on_hold_layout);
        onHoldUsername = (TextView) findViewById(R.id.on_hold_username);
        btnResumeCall = (FrameLayout) findViewById(R.id.resume_call_frame);
        btnMergeCall = (FrameLayout) findViewById(R.id.merge_call_frame);
        btnTransferCall = (FrameLayout) findViewById(R.id.transfer_call_frame);
        btnResumeCall.setOnClickListener(this);
        btnMergeCall.setOnClickListener(this);
        btnTransferCall.setOnClickListener(this);

        // Runs on every layout pass; count makes setWindowBelow run once, on the first pass where
        // the options bar has a real height, because the overlay's vertical offset depends on that
        // height.
        mCallOptionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mCallOptionsLayoutHeight = mCallOptionsLayout.getHeight();
                if (mCallOptionsLayoutHeight > 0) {
                    count++;
                }

                // place the floating self view once the options bar has its first height
                if (count == 1){
                    setWindowBelow();
                }
            }
        });

        initLinearLayout();
        orientationListener = createOrientationListener(this);
        cameraInfo = new Camera.CameraInfo();
    }

    private int count;

    /**
     * Chooses which options the current call shows. Unify mode, an unknown or conference remote
     * user, or an active conference show add-participant; participant list and conference info
     * need a conference plus confId. Patient access is hidden unless the eChart license and
     * patient-link rules pass, or in MC mode a conference with confId. Add-participant is hidden
     * unless both AnyDoc and IPBX licenses are enabled and unexpired.
     */
    private void showCallOptions() {
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || remoteUser == null || remoteUser.startsWith(getString(R.string.conference)) || AudioCallScreenFragment.isMMCConfCall){
            callDialOut.setVisibility(View.VISIBLE);
            if (AudioCallScreenFragment.isMMCConfCall && confId!=null) {
                participantListLayout.setVisibility(View.VISIBLE);
                mConferenceInfoLayout.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.VISIBLE);
            }else {
                if(AudioCallScreenFragment.isDialOutConference){
                    messageLayout.setVisibility(View.GONE);
                }else {
                    messageLayout.setVisibility(View.VISIBLE);
                }
                participantListLayout.setVisibility(View.GONE);
                mConferenceInfoLayout.setVisibility(View.GONE);
            }
        }else{
            participantListLayout.setVisibility(View.GONE);
            mConferenceInfoLayout.setVisibility(View.GONE);
            if(!AudioCallScreenFragment.isDialOutConference){
                messageLayout.setVisibility(View.VISIBLE);
            }
        }

        if (MobileCare.getAppMode() != 1 && MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired() && MobileCare.getAppUser().isPatientLinkEnabled() && remoteUser!=null && !AudioCallScreenFragment.isMMCConfCall){
            // A merged "Conference" title that is not a dial-out conference hides patient access
            // and add-participant even when the license checks pass.
            if(remoteUser.startsWith(getString(R.string.conference)) && !AudioCallScreenFragment.isDialOutConference){
                patientLayout.setVisibility(View.GONE);
                callDialOutLayout.setVisibility(View.GONE);
            }
        }else{
            patientLayout.setVisibility(View.GONE);
        }

        if(MobileCare.getAppMode() == MobileCare.APP_MODE_MC &&  MobileCare.getAppUser().isPatientLinkEnabled() &&  AudioCallScreenFragment.isMMCConfCall && confId!=null){
            patientLayout.setVisibility(View.VISIBLE);
        }

        if (!MCLicenseManager.isAnyDocEnabled() || MCLicenseManager.isAnyDocExpired() || !MCLicenseManager.isIPBXEnabled() || MCLicenseManager.isIPBXExpired()){
            callDialOutLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Built from the static mini sizes so the overlay click, both window helpers and the small
     * remote view agree on tile size.
     */
    private LinearLayout.LayoutParams getLayoutParams(){
        return new LinearLayout.LayoutParams(VideoCameraPreview.miniWidth, VideoCameraPreview.miniHeight);
    }

    /**
     * Reads only extras that are present, so onNewIntent keeps earlier values for anything the new
     * intent leaves out.
     */
    public void extractDataFromBundle(Intent intent) {
        if (intent.hasExtra("did")) {
            did = intent.getIntExtra("did", -1);
        }
        if (intent.hasExtra("visit_id")) {
            mVisitId = intent.getStringExtra("visit_id");
        }
        if (intent.hasExtra("recipient_id")) {
            mRecipientId = intent.getStringExtra("recipient_id");
        }
        if (intent.hasExtra(KEY_BLUETOOTH_FLAG)) {
            isBluetooth = intent.getBooleanExtra(KEY_BLUETOOTH_FLAG, false);
        }
        if (intent.hasExtra(KEY_USE_VIDEO_PROP_FROM_PREF)) {
            usePrefToFetchVideoProp = intent.getBooleanExtra(KEY_USE_VIDEO_PROP_FROM_PREF, false);
        }
        if (intent.hasExtra(KEY_CALL_CHRONOMETER)) {
            chronometerTime = intent.getLongExtra(KEY_CALL_CHRONOMETER, 0);
        }
        if (intent.hasExtra(KEY_USER)){
            remoteUser = intent.getStringExtra(KEY_USER);
        }
        if (intent.hasExtra(KEY_USER_ID)){
            remoteUserId = intent.getStringExtra(KEY_USER_ID);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reached when the activity is started again while on top, such as from the overlay touch
        // listener with SINGLE_TOP, so new extras arrive here instead of onCreate.
        super.onNewIntent(intent);
        LogAdapter.debug(TAG, "onNewIntent() called with: intent = [" + intent + "]");
        extractDataFromBundle(intent);
        if (remoteUser!=null){
            mTitleCentre.setText(remoteUser);
        }
    }

    /**
     * Accepts an optional "+", digits, then groups of "#digits" and an optional trailing "#":
     * "+123#45#" passes, "12a" and "#12" do not.
     */
    public static boolean isNumeric(String s) {
        return s.matches("\\+?\\d+(#\\d+)*#?");
    }

    private void startCamera() {
        // Any open camera is released first, since a second open of the same camera would fail
        // while the old handle is held.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // FindFrontFacingCamera follows useFrontFacingCamera, which onCreate may have restored
        // from preferences; for the back camera the preview switches its handling before the
        // camera is attached.
        mCamera = FindFrontFacingCamera();
        LogAdapter.debug(mTag, "startCamera start");
        if (mCamera != null) {
            if (!useFrontFacingCamera) {
                LogAdapter.debug(mTag, "useFrontFacingCamera :: false, thus switching camera interface and drawing layout");
                mPreview.switchCamera(mCamera);
            }
            mPreview.setCamera(mCamera);
            mPreview.setPreviewCallback(mPreviewCallback);
        }

    }

    /*
     * In onResume, we open the camera
     */
    @Override
    protected void onResume() {
        // Puts the self view back in its in-screen overlay spot, clears the background remote
        // tile, lowers this thread's priority, applies orientation rules, reopens the camera and
        // restores audio routing, video privacy, listeners and the on-hold bar.
        super.onResume();
        if (mPreview != null  && mPreview.getVisibility() == View.GONE){
            mPreview.setVisibility(View.VISIBLE);
        }
        LogAdapter.debug(TAG, "onResume: " + this);
        setWindowBelow();
        VideoDisplay.smallVideo = false;
        removeSmallRemoteView();
        uploadVideoOff = false;
        isScreenVisible = true;
        mStat_nb_outgoing_image = 0;
        // onPause restores the priority saved here.
        oldpriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

        // Tablets keep the landscape orientation fixed in onCreate; phones lock to portrait only
        // while the device is locked and follow the sensor otherwise.
        if (MobileCare.sIsTablet) {
            setRequestedOrientation(video_orientation);
        } else {
            checkIfDeviceHasLocked();
        }

        if (mPreview == null) {
            LogAdapter.debug(TAG, "Preview is null");
            return;
        }
        startCamera();
        mPreview.addSurfaceView();
        mPreview.keepPreviewInBackground(false);
        MCUtil.clearNotificationById(this, MCController.FOREGROUND_NOTIFICATION_ID);
        SIPAdapter sip = SIPAdapter.getInstance(MobileCare.app);
        // A wired headset forces speaker off; otherwise the shared speaker flag wins, and
        // Bluetooth is checked only when speaker is off and a headset is paired.
        if (sip.isHeadPhoneConnected()) {
            SIPAdapter.getInstance(this).setSpeakerMode(false);
            mVSpeaker.setBackgroundResource(R.drawable.ic_volume_up_white_24dp);
            AudioCallScreenFragment.speakerMode = false;
        } else {
            if (AudioCallScreenFragment.speakerMode) {
                mVSpeaker.setBackgroundResource(R.drawable.ic_volume_up_green_24dp);
                mVSpeaker.setChecked(true);
            } else if (sip.IsBluetoothPaired()){
                mIvBluetooth.setChecked(true);
            }
        }

        // On the one device brand checked here, speaker mode is applied a second time two seconds
        // later from a timer thread, and the timer cancels itself after that run.
        if (AudioCallScreenFragment.speakerMode && Build.BRAND.equalsIgnoreCase("Samsung")) {
            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    SIPAdapter sip = SIPAdapter.getInstance(MobileCare.app);
                    sip.setSpeakerMode(true);
                    t.cancel();
                }
            }, 2000);
        }
        // isVideoOn is shared with the audio screen and the video toggle in onClick; off sets
        // mPrivacy, so the poster sends the static image instead of camera frames.
        if (AudioCallScreenFragment.isVideoOn) {
            mVideoOnOff.setBackgroundResource(R.drawable.ic_videocam_white_24dp);
            mPrivacy = false;
            mPreview.addSurfaceView();
            mPreview.setVisibility(View.VISIBLE);
        } else {
            mPrivacy = true;
            mVideoOnOff.setBackgroundResource(R.drawable.ic_videocam_off_red_24dp);
            mPreview.removeSurfaceView();
            mPreview.setVisibility(View.GONE);
        }
        if (useFrontFacingCamera) {
            mSwitchCameraOption.setBackgroundResource(R.drawable.ic_camera_front_white_24dp);
        } else {
            mSwitchCameraOption.setBackgroundResource(R.drawable.ic_camera_rear_white_24dp);
        }

        if(messageLayout != null)
            messageLayout.setEnabled(true);
        if(patientLayout != null)
            patientLayout.setEnabled(true);

        // These registrations point MCController at this instance; onPause removes the
        // notification listener and onDestroy the call-waiting ones.
        if(mNotificationListener == null){
            mNotificationListener = new ShowMessageNotification();
        }
        MCController.getInstance().setNotificationListener(mNotificationListener);
        mCallWaitingListener = new CallWaitingListenerImpl();
        MCController.getInstance().setCallWaitingListener(mCallWaitingListener);
        MCController.getInstance().setCallWaitingEstablishedListener(new CallWaitingEstablishedListenerImpl());
        // An existing waiting call shows the on-hold bar with the first caller's name, unless its
        // choice dialog or the add-user card is already up.
        if (AudioCallScreenFragment.sWaitingCallList!=null && AudioCallScreenFragment.sWaitingCallList.size()>0 && !isWaitingCallDialogVisible && !AudioCallScreenFragment.isAddUserCardVisible){
            onHoldLayout.setVisibility(View.VISIBLE);
            onHoldUsername.setText(AudioCallScreenFragment.sWaitingCallList.get(0).getDisplayName());
        }

    }

    @Override
    protected void onStart() {
        // Orientation tracking runs on phones only, between onStart and onStop; the conference
        // unread marker is restored here.
        super.onStart();
        LogAdapter.debug(TAG, "onStart: " + this);
        if (!MobileCare.sIsTablet) {
            orientationListener.enable();
        }
        if(AudioCallScreenFragment.isMMCConfCall && (isMessageUnread || MCController.getInstance().isMMCUnreadMsg())) {
            showNotification();
        }
        if(MCConstants.PROXIMITY_ENABLED)
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        // Checks the lock before leaving, so a locked device pins portrait. A conference with chat
        // or the contact picker open hides the self preview; any other stop shows the floating
        // small video so the call stays visible over other screens.
        checkIfDeviceHasLocked();
        super.onStop();
        LogAdapter.debug(TAG, "onStop: " + this);
        if (!MobileCare.sIsTablet) {
            orientationListener.disable();
        }

        if (AudioCallScreenFragment.isMMCConfCall){
            if ((MCMMCChatScreen.instance==null && MCAnyDocContact.instance==null)) {
                showSmallVideo();
            }else {
                if (mPreview!=null) {
                    try{
                        mPreview.removeSurfaceView();
                        mPreview.setVisibility(View.GONE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
                mPreview.keepPreviewInBackground(false);
            }
        }else {
            showSmallVideo();
        }

        // While turnOffScreen's proximity lock is in use, the sensor listener and lock are kept.
        if(!isWakeScreenOff) {
            if (MCConstants.PROXIMITY_ENABLED)
                mSensorManager.unregisterListener(this);

            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Moves the call into the floating window. A phone in landscape turns the camera to portrait
     * first; then the overlay moves to its background spot, the call is marked as in the
     * background, and the remote tile is added beside the self view.
     */
    private void showSmallVideo() {
        if (!MobileCare.sIsTablet) {
            orientationListener.disable();
            if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                try {
                    // reconnect re-locks the camera to this process before the 90 degree rotation
                    // is set.
                    mCamera.reconnect();
                    mCamera.setDisplayOrientation(90);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                video_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        setWindowAbove();
        AudioCallScreenFragment.putCallInBackground(MobileCare.app, false);
        keepCameraInBackground = true;
        mPreview.keepPreviewInBackground(true);
        addSmallRemoteView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        video_orientation = getScreenOrientation();
        LogAdapter.debug(mTag, "New orientation: " + newConfig.orientation);
        mPreview.changeFloatingViewSize(this, getScreenOrientation());
    }

    /**
     * Stops frame posting, releases the camera and closes the socket. The poster is stopped first
     * with imagePosterRunning false and a -1 message, so its looper quits instead of handling
     * frames while the camera goes away; the join then waits up to one second.
     */
    private void stopAndReleaseCamera() {
        if (sVideoCallActivity == null)
            return;

        LogAdapter.debug(mTag, "stopAndReleaseCamera start");
        if (imagePosterHandler != null) {
            imagePosterRunning = false;
            Message msg = new Message();
            msg.what = -1;
            imagePosterHandler.sendMessage(msg);
        }
        if (mCamera != null) {
            // The preview callback is cleared before stopping so no frame arrives for a released
            // camera; mPreview drops its reference before release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
            resetCameraFormat();
        }
        if (imagePoster != null) {
            try {
                imagePoster.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            imagePoster = null;
        }

        imagePosterHandler = null;
        // Closing the socket ends the frame connection; a later poster thread opens a new one in
        // connect.
        if (mRemoteVideoSender != null) {
            try {
                mRemoteVideoSender.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mRemoteVideoSender = null;
        }
    }

    /*
     * On Pause, let's remove all these.
     */
    @Override
    protected void onPause() {
        // Restores priority, marks the screen hidden and saves mute, Bluetooth and
        // participant-dialog state for the next onCreate, plus the camera choice for a start that
        // sets usePrefToFetchVideoProp.
        super.onPause();
        LogAdapter.debug(TAG, "onPause: " + this);
        android.os.Process.setThreadPriority(oldpriority);
        isScreenVisible = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("key_speaker_status", muteFlag);
        editor.putBoolean("key_bluetooth_status", isBluetooth);
        editor.putBoolean("key_dialog_status", isDialogVisible);
        editor.commit();

        // pass video preference property to preference for future reference.
        SharedPreferences.Editor editorVideoPreference = PreferenceAdapter.getInstance(MobileCare.app).getPreferenceEditor();

        editorVideoPreference.putBoolean(KEY_IS_FRONT_CAMERA, useFrontFacingCamera);
        editorVideoPreference.commit();

        System.gc();
        // Name and chronometer base let the background call notification show the same user and
        // elapsed time.
        AudioCallScreenFragment.notificationUserName = remoteUser;
        AudioCallScreenFragment.notificationChronometerBase = mChronometer.getBase();
        AudioCallScreenFragment.putCallInBackground(MobileCare.app, false);
        // With the screen hidden, a conference sends the static image instead of camera frames.
        uploadVideoOff = true;
        MCController.getInstance().removeNotificationListener();

    }

    /*
     * On destroy, let's unref preview, remove remoteview and surfaceviews
     */
    @Override
    protected void onDestroy() {

        // Tears down what onCreate and onResume set up: overlay, preview surface, memory
        // callbacks, camera and poster, receivers, notification and listeners; video_orientation
        // goes back to -1.
        LogAdapter.debug(TAG, "onDestroy: " + this);
        video_orientation = -1;

        if (linearLayout != null){
            try{
                // removeViewImmediate detaches the overlay window synchronously; a failure is only
                // printed.
                wm.removeViewImmediate(linearLayout);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (mPreview!= null){
            try{
                mPreview.removeSurfaceView();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Clearing the static container lets the next instance build its own in initLinearLayout.
        linearLayout = null;
        mPreview.keepPreviewInBackground(false);
        if (mApplicationCallback != null)
            unregisterComponentCallbacks(mApplicationCallback);
        stopAndReleaseCamera();
        sVideoCallActivity = null;
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception e) {
            LogAdapter.trace("video call-headset receiver", e);
        }
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionEndCallReceiver);
        }catch (Exception e){
            LogAdapter.trace("actionEndCallReceiver", e);
        }

        MCUtil.clearNotificationById(this, MCController.FOREGROUND_NOTIFICATION_ID);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(anyDocReceiver);
        MCController.getInstance().removeCallWaitingEstablishedListener();
        // The call-waiting listener is cleared only if it is still this instance's own, so a newer
        // screen's listener stays registered.
        if (MCController.getInstance().getCallWaitingListener() == mCallWaitingListener) {
            MCController.getInstance().setCallWaitingListener(null);
        }
        isDialogVisible = false;
        showMeetingDetails = false;
        super.onDestroy();

        if(AudioCallScreenFragment.getOngoingCall() != null && AudioCallScreenFragment.getOngoingCall().withReplaces){
            Intent intent = new Intent("FINISH_VIDEO_WITH_REPLACES");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        if(MCConstants.PROXIMITY_ENABLED)
            mSensorManager.unregisterListener(this);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        updateChatListener = null;
    }

    /**
     * Shows an info dialog when there are no cameras or only one. Otherwise it releases the
     * current camera, flips useFrontFacingCamera, opens the other one and restarts its preview; if
     * opening fails it returns with the flag already flipped and no camera open.
     */
    private void switchCamera() {
        LogAdapter.debug(TAG, "switchCamera: ");
        int cam = numberOfCameras;
        if (cam <= 0) {
            final MCCustomDialog alertDialog = new MCCustomDialog(this, MCCustomDialog.TYPE_INFO, true, "", getString(R.string.camera_not_found));
            alertDialog.setConfirmationText(getString(R.string.close));
            alertDialog.setOnConfirmationListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else if (cam <= 1) {
            final MCCustomDialog alertDialog = new MCCustomDialog(this, MCCustomDialog.TYPE_INFO, true, "", getString(R.string.msg_single_camera));
            alertDialog.setConfirmationText(getString(R.string.close));
            alertDialog.setOnConfirmationListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mPreview.setCamera(null);
                mCamera.release();
                mCamera = null;
                resetCameraFormat();
            }
            useFrontFacingCamera = !useFrontFacingCamera;
            mCamera = FindFrontFacingCamera();
            if (mCamera == null) {
                return;
            }
            mPreview.switchCamera(mCamera);
            try {
                mCamera.startPreview();
            } catch (Exception e) {
                LogAdapter.error(mTag, "Exception caused by startPreview()", e);
            }
        }

    }

    /**
     * Opens the camera matching useFrontFacingCamera and sets its display rotation from
     * video_orientation: portrait 90, reverse landscape 180, reverse portrait 270; landscape and
     * -1 keep the default.
     */
    private Camera FindFrontFacingCamera() {
        Camera cam = SipUtils.findFrontFacingCamera(numberOfCameras, useFrontFacingCamera, frontFacingCameraId, videoOrientationCompatibility, getRequestedOrientation());
        LogAdapter.debug(TAG, "Video orientation preview: " + video_orientation);
        if (cam != null && video_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            cam.setDisplayOrientation(90);
        else if (cam != null && video_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
            cam.setDisplayOrientation(180);
        else if (cam != null && video_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
            cam.setDisplayOrientation(270);

        return cam;
    }


    /**
     * Passes the display rotation to setCameraDisplayOrientation on each orientation event;
     * enabled in onStart on phones and disabled in onStop and showSmallVideo.
     */
    private OrientationEventListener createOrientationListener(final Activity activity) {

        return new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN)
                    return;
                try {
                    int degree = activity.getWindowManager()
                            .getDefaultDisplay().getRotation();
                    setCameraDisplayOrientation(degree);
                } catch (Exception e) {
                    LogAdapter.trace("Exception in orientation listener", e);
                }
            }
        };

    }

    /**
     * Maps display rotation to an extra angle (180 gives 90, 270 gives 180, others 0), finds the
     * camera info facing the chosen way and computes the rotation. Front camera at 270 with
     * ROTATION_180: (270 + 90) % 360 = 0, mirrored to (360 − 0) % 360 = 0. Back camera at 90 with
     * ROTATION_270: (90 − 180 + 360) % 360 = 270.
     */
    public void setCameraDisplayOrientation(int rotation) {
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_180:
                degrees = 90;
                break;
            case Surface.ROTATION_270:
                degrees = 180;
                break;
        }
        int result;
        // The loop stops at the first camera facing the chosen way; if none matches, cameraInfo
        // holds the last camera read.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == useFrontFacingCamera) {
                break;
            }
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  /*compensate the mirror*/
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        // Applying only on change keeps the camera from being reconfigured on every orientation
        // event; this step needs mCamera to be open.
        if (result != currentSetRotation) {
            currentSetRotation = result;
            video_orientation = getScreenOrientation();
            mCamera.setDisplayOrientation(result);
        }
    }

    @Override
    public void onClick(View view) {
        // Every tap vibrates, then the view id picks the action; frames and their icons share
        // cases so either tap target works.
        MCUtil.performClickVibrate();
        switch (view.getId()) {
            case R.id.video_end_call:
                // With a waiting call, the title and chronometer move to that caller first; ending
                // itself is requested by the local FILTER_REMOVE_CALL broadcast.
                if (AudioCallScreenFragment.sWaitingCallList!=null && AudioCallScreenFragment.sWaitingCallList.size()>0){
                    setNewCallUI(AudioCallScreenFragment.sWaitingCallList.get(0));
                }
                onHoldLayout.setVisibility(View.GONE);
                Intent intent = new Intent("FILTER_REMOVE_CALL");
                LocalBroadcastManager.getInstance(MCVideoCallActivity.this).sendBroadcast(intent);
                break;

            case R.id.video_toggle:
            case R.id.video_toggle_layout:
                // mPrivacy and the shared isVideoOn flip together; the poster reads mPrivacy for
                // each frame, so the change applies from the next frame.
                if (mPrivacy) {
                    mVideoOnOff.setBackgroundResource(R.drawable.ic_videocam_white_24dp);
                    mPrivacy = false;
                    AudioCallScreenFragment.isVideoOn = true;
                    mPreview.addSurfaceView();
                    mPreview.setVisibility(View.VISIBLE);
                } else {
                    mVideoOnOff.setBackgroundResource(R.drawable.ic_videocam_off_red_24dp);
                    mPrivacy = true;
                    AudioCallScreenFragment.isVideoOn = false;
                    mPreview.removeSurfaceView();
                    mPreview.setVisibility(View.GONE);
                }
                break;
            case R.id.video_camera:
                showVideoActionPopup();
                break;
            case R.id.title_left_view:
                if (mVideoOptionTimer != null) {
                    mVideoOptionTimer.cancel();
                }
                finish();
                break;

            case R.id.patient:
            case R.id.patient_layout:
                patientLayout.setEnabled(false);
                MCPatientListScreen.actionPatientList(this, getClass().getName());
                break;

            case R.id.add_anydoc_user:
            case R.id.add_anydoc_user_layout:
                // Tablets pick the contact in a dialog fragment and phones in a separate screen;
                // both use result code 100, which anyDocReceiver checks.
                if (MobileCare.sIsTablet) {
                    Bundle args = new Bundle();
                    args.putInt("contact_type", 6);
                    args.putBoolean("IS_SELECTABLE", true);
                    args.putInt("resultCode", ANYDOC_SELECTION_RESULT_CODE);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    AnyDocContactList fm_custom = new AnyDocContactList();
                    fm_custom.setArguments(args);
                    fm_custom.show(ft, TAG);
                } else {
                    MCAnyDocContact.actionSelectAnyDocContact(this, 6, false, ANYDOC_SELECTION_RESULT_CODE);
                }
                break;

            case R.id.video_dialpad_button_layout:
            case R.id.video_dialpad:
                mVideoActionLayout.setVisibility(View.GONE);
                mVideoEndCall.setVisibility(View.GONE);
                mHeaderLayout.setVisibility(View.GONE);
                dialPadLayout.setVisibility(View.VISIBLE);
                // Opening the dial pad keeps the typed text in dialedNumber and clears the field.
                dialedNumber = mTextDisplay.getText().toString().trim();
                mTextDisplay.setText("");
                break;

            case R.id.switch_camera_layout:
                mSwitchCameraOption.toggle();
                break;
            case R.id.video_mode_speaker_layout:
                mVSpeaker.toggle();
                break;
            case R.id.video_call_mode_mute_layout:
                mIvMike.toggle();
                break;
            case R.id.video_mode_bluetooth_layout:
                mIvBluetooth.toggle();
                break;

            case R.id.screen_share_toggle_layout:
                screenShareToggle.toggle();
                break;

            case R.id.dial_one:

                sendDTMF(1);
                break;

            case R.id.dial_two:
                sendDTMF(2);
                break;

            case R.id.dial_three:
                sendDTMF(3);
                break;

            case R.id.dial_four:
                sendDTMF(4);
                break;

            case R.id.dial_five:
                sendDTMF(5);
                break;

            case R.id.dial_six:
                sendDTMF(6);
                break;

            case R.id.dial_seven:
                sendDTMF(7);
                break;

            case R.id.dial_eight:
                sendDTMF(8);
                break;

            case R.id.dial_nine:
                sendDTMF(9);
                break;

            case R.id.dial_zero:
                sendDTMF(0);
                break;

            case R.id.dial_hash:
                sendDTMF(11);
                break;

            case R.id.dial_star:
                // The star key closes the dial pad instead of sending a tone.
                dialPadLayout.setVisibility(View.GONE);
                showVideoActionPopup();
                break;
            case R.id.resume_call_frame:
                // Taps within 1.5 seconds of the last accepted one are ignored, e.g. a second tap
                // 800 ms later does nothing.
                long currentTime = SystemClock.elapsedRealtime();
                if (currentTime - lastClicked > 1500) {
                    AudioCallScreenFragment.toggleWaitingCall();
                    SipCall call = AudioCallScreenFragment.getOngoingCall();
                    setNewCallUI(call);
                    lastClicked = currentTime;
                }

                break;
            case R.id.merge_call_frame:
                currentTime = SystemClock.elapsedRealtime();
                if (currentTime - lastClicked > 1500) {
                    AudioCallScreenFragment.mergeWaitingCall();
                    // After a merge the title becomes the conference label, which the option and
                    // patient rules in showCallOptions treat as a conference.
                    remoteUser = getString(R.string.conference);
                    mTitleCentre.setText(remoteUser);
                    onHoldLayout.setVisibility(View.GONE);

                }
                break;
            case R.id.transfer_call_frame:
                // The screen closes only when the attended transfer reports success.
                boolean result = AudioCallScreenFragment.transferAttendedCall();
                if (result){
                    finish();
                }
                break;
            case R.id.message_layout:
            case R.id.message:
                // In a conference, opening chat clears the unread marker; otherwise a one-to-one
                // message screen opens and the button stays disabled until onResume enables it.
                if(AudioCallScreenFragment.isMMCConfCall){
                    if (MobileCare.sIsTablet) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        chatFragment = new MMCChatFragment();
                        chatFragment.show(transaction, TAG);
                    } else {
                        MCMMCChatScreen.actionMessage(this);
                    }
                    isMessageUnread = false;
                    hideNotification();

                }else {
                    messageLayout.setEnabled(false);
                    AudioCallScreenFragment.notificationUserName = remoteUser;
                    AudioCallScreenFragment.notificationChronometerBase = mChronometer.getBase();
                    if (MobileCare.sIsTablet){
                        MCTMessageContainer.actionMCNewMsgWhileOngoingCall(this,new Contact(remoteUserId, "", remoteUser, "", 1,1));
                    }else {
                        MCConversationScreen.actionComposeNewMessageWhileOngoingCall(this, remoteUserId, remoteUser, 1);
                    }
                }
                break;
            case R.id.participant_list_layout:
            case R.id.participant_list:
                if(AudioCallScreenFragment.isMMCConfCall) {
                    isDialogVisible = true;
                    showParticipantDialog();
                }
                break;
            case R.id.conference_info_layout:
            case R.id.conference_info:
                showConferenceDetails();
                break;
        }
    }

    /**
     * The flag lets onSaveInstanceState reopen the dialog after recreation; dismissing clears it.
     */
    private void showConferenceDetails() {
        showMeetingDetails = true;
        AlertDialog conferenceDetailsDialog = new ConferenceDetailsDialog(this);
        conferenceDetailsDialog.show();
        conferenceDetailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showMeetingDetails = false;
            }
        });
    }

    /**
     * Shows meeting id, organiser pin and party pin from the shared conference fields; the
     * organiser row is hidden unless this is an admin meeting.
     */
    private class ConferenceDetailsDialog extends AlertDialog {

        private LinearLayout admindetailLayout;
        private TextView adminPin, participantPin, conferenceId;

        protected ConferenceDetailsDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.conference_details);
            initializeViews();
            conferenceId.setText(confId);
            adminPin.setText(AudioCallScreenFragment.conferenceOrgPin);
            participantPin.setText(AudioCallScreenFragment.conferencePartyPin);
            if (!AudioCallScreenFragment.isAdminMeeting){
                admindetailLayout.setVisibility(View.GONE);
            }
        }

        private void initializeViews() {
            adminPin = (TextView) findViewById(R.id.admin_pin);
            participantPin = (TextView) findViewById(R.id.party_pin);
            conferenceId = (TextView) findViewById(R.id.meeting_id);
            admindetailLayout = (LinearLayout)findViewById(R.id.admin_detail);
        }
    }

    /**
     * Hides the action bars and opens the participant dialog with confId and the pin for this
     * role. An unknown confId comes from the dial-pad text, e.g. "1234#5678" gives id "1234" and
     * pin "5678", or else from the id and pin the audio screen dialed.
     */
    private void showParticipantDialog() {
        // show participant dialog
        if (mVideoActionLayout.getVisibility()== View.VISIBLE){
            mVideoActionLayout.setVisibility(View.GONE);
            mCallOptionsLayout.setVisibility(View.GONE);
            mVideoEndCall.setVisibility(View.GONE);
        }
        FragmentManager manager = getSupportFragmentManager();
        DialogFragment dialogFragment = new ParticipantDialog();
        Bundle bundle = new Bundle();
        if (confId ==null && dialedNumber!=null && !dialedNumber.isEmpty()){
            if (dialedNumber.contains("#")) {
                String[] arrayWithDelimeter = dialedNumber.split("#");
                if (arrayWithDelimeter.length > 0) {
                    confId = arrayWithDelimeter[0];
                    AudioCallScreenFragment.dialedConferenceId = confId;
                }
                if (arrayWithDelimeter.length > 1) {
                    if (AudioCallScreenFragment.isAdminMeeting) {
                        AudioCallScreenFragment.conferenceOrgPin = arrayWithDelimeter[1];
                    } else {
                        AudioCallScreenFragment.conferencePartyPin = arrayWithDelimeter[1];
                    }
                    AudioCallScreenFragment.dialedConferencePin = arrayWithDelimeter[1];
                }
            }
        }else if (confId ==null){
            confId = AudioCallScreenFragment.dialedConferenceId;
            if (AudioCallScreenFragment.isAdminMeeting){
                AudioCallScreenFragment.conferenceOrgPin = AudioCallScreenFragment.dialedConferencePin;
            }else {
                AudioCallScreenFragment.conferencePartyPin = AudioCallScreenFragment.dialedConferencePin;
            }
        }
        if (confId!=null && !confId.isEmpty()){
            bundle.putString("confId", confId);
        }
        if (AudioCallScreenFragment.isAdminMeeting){
            bundle.putString("partyPin", AudioCallScreenFragment.conferenceOrgPin);
        }else {
            bundle.putString("partyPin", AudioCallScreenFragment.conferencePartyPin);
        }
        dialogFragment.setArguments(bundle);
        dialogFragment.show(manager, "");

    }

    /**
     * Short beep on the notification stream; failures only print the stack trace.
     */
    private void playBeepTone() {
        try {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
            toneG.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateVideoDataOnScreen(final Double[] result) {
        // Runs on the UI thread: NaN becomes 0, values are shown truncated to integers, and each
        // picks an icon level. Upload 300 falls in 256 to 511 and shows varient1_3; 40 is under 64
        // and shows varient1_0. Loss uses the MCConstants limits the same way, the lowest band
        // showing varient1_0.
        MCVideoCallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double uploadResult = result[0];
                double downloadResult = result[1];
                double packetLossResult = result[2];
                LogAdapter.debug(MCVideoCallActivity.TAG, "Video Upload :: " + uploadResult + " Video Download :: " + downloadResult + " Loss :: " + packetLossResult);
                if(Double.isNaN(uploadResult))
                    uploadResult = 0;

                if(Double.isNaN(downloadResult))
                    downloadResult = 0;

                if(Double.isNaN(packetLossResult))
                    packetLossResult = 0;

                uploadrate.setText("" + (int) uploadResult);
                downloadRate.setText("" + (int) downloadResult);
                lossRatePercentage.setText((int) packetLossResult + "%");

                if (uploadResult >= VIDEO_CALL_BW_LIMIT1 && uploadResult < VIDEO_CALL_BW_LIMIT2) {
                    mUploadBitRateImage.setImageResource(R.drawable.varient1_1);
                } else if (uploadResult >= VIDEO_CALL_BW_LIMIT2 && uploadResult < VIDEO_CALL_BW_LIMIT3) {
                    mUploadBitRateImage.setImageResource(R.drawable.varient1_2);
                } else if (uploadResult >= VIDEO_CALL_BW_LIMIT3 && uploadResult < VIDEO_CALL_BW_LIMIT4) {
                    mUploadBitRateImage.setImageResource(R.drawable.varient1_3);
                } else if (uploadResult >= VIDEO_CALL_BW_LIMIT4 && uploadResult < VIDEO_CALL_BW_LIMIT5) {
                    mUploadBitRateImage.setImageResource(R.drawable.varient1_4);
                } else if (uploadResult >= VIDEO_CALL_BW_LIMIT5) {
                    mUploadBitRateImage.setImageResource(R.drawable.varient1_5);
                } else {
                    mUploadBitRateImage.setImageResource(R.drawable.varient1_0);
                }

                if (downloadResult >= VIDEO_CALL_BW_LIMIT1 && downloadResult < VIDEO_CALL_BW_LIMIT2) {
                    mDownloadBitRateImage.setImageResource(R.drawable.varient1_1);
                } else if (downloadResult >= VIDEO_CALL_BW_LIMIT2 && downloadResult < VIDEO_CALL_BW_LIMIT3) {
                    mDownloadBitRateImage.setImageResource(R.drawable.varient1_2);
                } else if (downloadResult >= VIDEO_CALL_BW_LIMIT3 && downloadResult < VIDEO_CALL_BW_LIMIT4) {
                    mDownloadBitRateImage.setImageResource(R.drawable.varient1_3);
                } else if (downloadResult >= VIDEO_CALL_BW_LIMIT4 && downloadResult < VIDEO_CALL_BW_LIMIT5) {
                    mDownloadBitRateImage.setImageResource(R.drawable.varient1_4);
                } else if (downloadResult >= VIDEO_CALL_BW_LIMIT5) {
                    mDownloadBitRateImage.setImageResource(R.drawable.varient1_5);
                } else {
                    mDownloadBitRateImage.setImageResource(R.drawable.varient1_0);
                }

                if (packetLossResult <= MCConstants.LOSS_RATE_LIMIT1) {
                    mLossRateImage.setImageResource(R.drawable.varient1_0);
                } else if (packetLossResult > MCConstants.LOSS_RATE_LIMIT1 && packetLossResult <= MCConstants.LOSS_RATE_LIMIT2) {
                    mLossRateImage.setImageResource(R.drawable.varient5_1);
                } else if (packetLossResult > MCConstants.LOSS_RATE_LIMIT2 && packetLossResult <= MCConstants.LOSS_RATE_LIMIT3) {
                    mLossRateImage.setImageResource(R.drawable.varient5_2);
                } else if (packetLossResult > MCConstants.LOSS_RATE_LIMIT3 && packetLossResult <= MCConstants.LOSS_RATE_LIMIT4) {
                    mLossRateImage.setImageResource(R.drawable.varient5_3);
                } else if (packetLossResult > MCConstants.LOSS_RATE_LIMIT4 && packetLossResult <= MCConstants.LOSS_RATE_LIMIT5) {
                    mLossRateImage.setImageResource(R.drawable.varient5_4);
                } else if (packetLossResult > MCConstants.LOSS_RATE_LIMIT5) {
                    mLossRateImage.setImageResource(R.drawable.varient5_5);
                }
            }
        });
    }

    private void updateVideoDataOnScreen(String[] result) {
    }

 /*
 * Return orientation after verifying phone's orientation
 * */

    public int getScreenOrientation() {
        // Combines configuration and display rotation: portrait with rotation 0 or 270 gives
        // PORTRAIT, with 90 or 180 REVERSE_PORTRAIT; landscape with 0 or 90 gives LANDSCAPE, with
        // 180 or 270 REVERSE_LANDSCAPE; anything else gives -1.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int orientation = getResources().getConfiguration().orientation;
        LogAdapter.debug(TAG, "Video orientation: " + orientation + " Rotation: " + rotation);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else {
            return SCREEN_ORIENTATION;
        }
    }

    /**
     * Places the overlay for background use; without draw-over permission nothing happens. The
     * self view is resized to portrait and re-added, then the window is added if not attached or
     * moved if it is.
     */
    private void setWindowAbove() {
        if (!PermissionHelper.validateDrawOverOtherApps(this)) {
            return;
        }
        if (mPreview!=null){
            mPreview.changeFloatingViewSizeToPortrait(this);
        }
        if (wm == null) {
            wm = (WindowManager) (MobileCare.app.getSystemService(Context.WINDOW_SERVICE));
        }
        selfVideoParams = getLayoutParams();
        linLayParams.x = MobileCare.WIDTH_PX/2 ;
        linLayParams.y = -MobileCare.HEIGHT_PX/2;
        if (linearLayout != null) {
            if (mPreview!= null)
            {
                try {
                    // addView throws if the view already has a parent, so the preview is taken out
                    // before being added again.
                    linearLayout.removeView(mPreview);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            linearLayout.addView(mPreview, selfVideoParams);
            // isShown is false while the container is not attached, which picks adding the window
            // over updating its layout.
            if (!linearLayout.isShown()) {
                wm.addView(linearLayout, linLayParams);
            } else {
                wm.updateViewLayout(linearLayout, linLayParams);
            }
        }
    }

    /**
     * Vertical offset for the overlay: half the screen height minus the options bar height. The
     * measured height is already in pixels.
     */
    private int getLayoutHeightParam(){
        // E.g. a 1920 px screen and a 200 px options bar give 960 − 200 = 760.
        return MobileCare.HEIGHT_PX/2-mCallOptionsLayout.getMeasuredHeight();
    }


    /**
     * In-screen placement, used from onResume and the first layout pass; asks for overlay
     * permission when it is missing, and builds the container now if onCreate could not for lack
     * of permission.
     */
    private void setWindowBelow() {
        if (!PermissionHelper.validateDrawOverOtherApps(this)) {
            PermissionHelper.displayOverlayDetectDialog(this);
            return;
        }

        if (wm == null) {
            wm = (WindowManager) (MobileCare.app.getSystemService(Context.WINDOW_SERVICE));

        }

        if (linLayParams == null) {
            initLinearLayout();
        }
        selfVideoParams = getLayoutParams();
        linLayParams.x = MobileCare.WIDTH_PX/2;
        linLayParams.y = getLayoutHeightParam();
        if (linearLayout != null) {
            if (mPreview!= null)
            {
                try {
                    linearLayout.removeView(mPreview);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            linearLayout.addView(mPreview, selfVideoParams);

            if (!linearLayout.isShown()) {
                wm.addView(linearLayout, linLayParams);
            } else {
                wm.updateViewLayout(linearLayout, linLayParams);
            }
        }

    }

    /**
     * Builds the overlay container once permission exists. The window type is APPLICATION_OVERLAY
     * from Android 8 on and the older phone type before; NOT_FOCUSABLE and NOT_TOUCH_MODAL let
     * touches and keys outside the small window reach whatever is beneath.
     */
    private void initLinearLayout(){

        if (!PermissionHelper.validateDrawOverOtherApps(this)){
            return;
        }
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        int lwTypeW = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        linLayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,lwTypeW ,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        linLayParams.x = MobileCare.WIDTH_PX/2;
        linLayParams.y = getLayoutHeightParam();
        linearLayout.setLayoutParams(linLayParams);
        // A tap toggles between normal and enlarged sizes; a visible remote tile is replaced by a
        // new one at index 0 so both tiles take the new size.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                if (isFloatViewSmall) {
                    if (MobileCare.sIsTablet) {
                        VideoCameraPreview.miniWidth = VideoCameraPreview.FLOATING_WIDTH_LANDSCAPE;
                    } else {
                        VideoCameraPreview.miniWidth = VideoCameraPreview.FLOATING_WIDTH;
                    }
                    VideoCameraPreview.miniHeight = VideoCameraPreview.FLOATING_HEIGHT;
                    isFloatViewSmall = false;
                } else {
                    if (MobileCare.sIsTablet) {
                        VideoCameraPreview.miniWidth = VideoCameraPreview.FLOATING_WIDTH_LANDSCAPE_ENLARGED;
                    } else {
                        VideoCameraPreview.miniWidth = VideoCameraPreview.FLOATING_WIDTH_ENLARGED;
                    }
                    VideoCameraPreview.miniHeight = VideoCameraPreview.FLOATING_HEIGHT_ENLARGED;
                    isFloatViewSmall = true;
                }
                selfVideoParams.width = VideoCameraPreview.miniWidth;
                selfVideoParams.height = VideoCameraPreview.miniHeight;
                LogAdapter.debug(TAG, "onClick: h" + selfVideoParams.height + " w"+selfVideoParams.width);
                linearLayout.updateViewLayout(mPreview, selfVideoParams);
                if (smallRemoteView != null && smallRemoteView.isShown()) {
                    linearLayout.removeView(smallRemoteView);
                    smallRemoteView = new VideoDisplay(MCVideoCallActivity.this);
                    linearLayout.addView(smallRemoteView, 0, selfVideoParams);
                    if (!linearLayout.isShown()) {
                        wm.addView(linearLayout, linLayParams);
                    }
                }
            }
        });
        // The touch listener drags the window and decides whether a tap reaches the click listener
        // above.
        linearLayout.setOnTouchListener(new SelfVideoTouchListener());
    }

    /*
     * Add remote video to self video Layout ...
     */
    private void addSmallRemoteView() {
        // The remote video becomes the first tile and the self preview, if shown, is re-added
        // after it.
        if (!PermissionHelper.validateDrawOverOtherApps(this)) {
            return;
        }
        VideoDisplay.smallVideo = true;
        smallRemoteView = new VideoDisplay(MobileCare.app, null);
        View preview = null;
        if (wm == null) {
            wm = (WindowManager) (MobileCare.app.getSystemService(Context.WINDOW_SERVICE));
        }
        remoteVideoParams = getLayoutParams();
        if (linearLayout != null && smallRemoteView!= null && smallRemoteView.isShown()) {
            linearLayout.removeView(smallRemoteView);
        }
        if (linearLayout != null) {
            if (mPreview != null && mPreview.isShown()) {
                preview = linearLayout.getChildAt(0);
                linearLayout.removeView(preview);
            }

            linearLayout.addView(smallRemoteView, selfVideoParams);
            if (preview != null) {
                linearLayout.addView(preview);
            }

            if (!linearLayout.isShown()) {
                wm.addView(linearLayout, linLayParams);
            }

        }

    }

    /**
     * Drag and tap handling for the overlay. DOWN records window and touch start and returns false
     * so a click can still follow; MOVE drags the window by the touch delta; UP ignores drags and,
     * while this screen is hidden, a tap reopens it.
     */
    private class SelfVideoTouchListener implements View.OnTouchListener {
        private boolean isMove;
        private long lastClickTime;
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = linLayParams.x;
                    initialY = linLayParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    isMove = false;
                    return false;

                case MotionEvent.ACTION_UP:
                    float currentX = event.getRawX();
                    float currentY = event.getRawY();
                    // a drag is not a click
                    if (isMove && (!(Math.abs(initialTouchX - currentX) < 10)
                            || !(Math.abs(initialTouchY - currentY) < 10))) {
                        return true;
                    }
                    // Moves under 10 px in both directions still count as taps. The screen reopens
                    // unless a second tap comes within 300 ms while the remote tile is shown.
                    long clickTime = System.currentTimeMillis();
                    if ((clickTime - lastClickTime >= 300 || smallRemoteView == null || !smallRemoteView.isShown()) && !isScreenVisible) {
                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    lastClickTime = clickTime;
                    // Only a tap on the visible screen goes on to the click listener that resizes.
                    return !isScreenVisible;

                case MotionEvent.ACTION_MOVE:
                    // E.g. window x 540 and a touch moving from raw x 100 to 160 give x 600.
                    linLayParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                    linLayParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                    wm.updateViewLayout(linearLayout, linLayParams);
                    isMove = true;
                    return true;

            }
            return false;
        }
    }

    /*
     * Remove remote video of self video Layout...
     */
    public static void removeSmallRemoteView() {
        // Removes the tile and clears VideoDisplay.smallVideo only when both container and tile
        // exist; a remove failure is only printed.
        LogAdapter.debug(TAG, "videoout: remove small remote video");
        if (linearLayout != null && smallRemoteView != null) {
            try {
                linearLayout.removeView(smallRemoteView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            smallRemoteView = null;
            VideoDisplay.smallVideo = false;
        }

    }

    /**
     * Refuses a number already in the call; otherwise shows the calling banner, registers a
     * dial-out listener and starts an IPBX call, which is marked as dial-out, given the display
     * name and added to the outgoing list.
     */
    private void dialOutPhone(String number, String displayName) {
        if (AudioCallScreenFragment.isAlreadyInCallWithUser(number)){
            Toast.makeText(this, getString(R.string.lbl_already_in_call) + " " + number, Toast.LENGTH_SHORT).show();
            return;
        }
        phoneNUmber = number;
        showConnectingBar(getString(R.string.calling) + " " + displayName + "\u2026");
        MCController.getInstance().setDialOutListener(new VideoDialOutListener());
        mDialOutCall = SIPAdapter.getInstance(this).initiateIPBXCall(number, null, new OutgoingCallListener(), false);
        if (mDialOutCall != null) {
            mDialOutCall.isDialOutCall = true;
            LogAdapter.debug(TAG, "dialOutPhone: dialout user name " + mDialOutCall.mDisplayName);
            mDialOutCall.mDisplayName = displayName;
            AudioCallScreenFragment.addOutgoingCall(mDialOutCall);
        }

    }

    /**
     * Result of a dial-out. Success dismisses the banner, marks a dial-out conference, hides the
     * message button outside conferences and, in a conference, adds the participant with the
     * role's pin; failure drops the pending call. Both unregister the listener and clear the
     * banner flag.
     */
    public class VideoDialOutListener implements DialOutListener {

        @Override
        public void onDialOutSuccess() {
            if (isDialoutBarVisible) {
                snackBar.dismiss();
            }
            AudioCallScreenFragment.isDialOutConference = true;
            if(!AudioCallScreenFragment.isMMCConfCall){
                messageLayout.setVisibility(View.GONE);
            }
            if (mDialOutCall != null && AudioCallScreenFragment.isMMCConfCall) {
                if (AudioCallScreenFragment.isAdminMeeting) {
                    AudioCallScreenFragment.prepareCallDialoutParticipantList(confId, AudioCallScreenFragment.conferenceOrgPin, phoneNUmber, mDialOutCall);
                } else {
                    AudioCallScreenFragment.prepareCallDialoutParticipantList(confId, AudioCallScreenFragment.conferencePartyPin, phoneNUmber, mDialOutCall);
                }
            }
            MCController.getInstance().removeDialOutListener();
            isDialoutBarVisible = false;
        }

        @Override
        public void onDialOutFailure() {
            AudioCallScreenFragment.mDialOutCall =null;
            if (isDialoutBarVisible) {
                snackBar.dismiss();
            }
            isDialoutBarVisible = false;
            MCController.getInstance().removeDialOutListener();
        }
    }

    /**
     * Cancels this screen's dial-out call, or failing that the one the audio screen holds, then
     * dismisses the banner.
     */
    private void cancelDialOutPhone() {
        if (mDialOutCall!=null){
            AudioCallScreenFragment.removeNewAddedCall(mDialOutCall);
            mDialOutCall = null;
        }else if (AudioCallScreenFragment.mDialOutCall!=null) {
            AudioCallScreenFragment.removeNewAddedCall(AudioCallScreenFragment.mDialOutCall);
            AudioCallScreenFragment.mDialOutCall =null;
        }
        if (isDialoutBarVisible) {
            snackBar.dismiss();
        }
        isDialoutBarVisible = false;
    }

    /**
     * Three choices: decline ends the waiting call; hold-and-answer answers it while the current
     * call is held and shows the on-hold bar; end-and-answer ends the current call, removes it
     * from the incoming and outgoing lists, then answers. Each clears isWaitingCallDialogVisible
     * so onResume may show the on-hold bar.
     */
    private void showWaitingCallDialog(final SipCall call) {
        isWaitingCallDialogVisible = true;
        String displayName = AudioCallScreenFragment.getDisplayName(call);
        LogAdapter.debug(TAG, "CallWaiting from " + displayName);
        waitingCallDialog = new IncomingCallDialog(this);
        waitingCallDialog.setName(displayName);
        waitingCallDialog.setOnDeclineListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waitingCallDialog.dismiss();
                waitingCallDialog = null;
                AudioCallScreenFragment.removeWaitingCall(call);
                call.endCall();
                isWaitingCallDialogVisible = false;
                onHoldLayout.setVisibility(View.GONE);
            }
        });
        waitingCallDialog.setOnHoldAndAnswerListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waitingCallDialog.dismiss();
                waitingCallDialog = null;
                AudioCallScreenFragment.answerWaitingCall(call);
                setNewCallUI(call);
                isWaitingCallDialogVisible = false;
                onHoldLayout.setVisibility(View.VISIBLE);
            }
        });
        waitingCallDialog.setOnEndAndAnswerListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waitingCallDialog.dismiss();
                waitingCallDialog = null;
                SipCall ongoingCall = AudioCallScreenFragment.getOngoingCall();
                ongoingCall.endCall();
                if (AudioCallScreenFragment.sIncomingCallList != null) {
                    AudioCallScreenFragment.sIncomingCallList.remove(ongoingCall);
                }
                if (AudioCallScreenFragment.sOutgoingCallList != null) {
                    AudioCallScreenFragment.sOutgoingCallList.remove(ongoingCall);
                }
                AudioCallScreenFragment.answerWaitingCall(call);
                isWaitingCallDialogVisible = false;
                setNewCallUI(call);
            }
        });
        waitingCallDialog.show();
        // The dialog fills the window without dimming the video behind it.
        waitingCallDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        waitingCallDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Points title and chronometer at call. The name comes from the address-book entry for the
     * caller's SIP user id, empty without a full name, and is also set on the ongoing call; the
     * chronometer restarts from the call's start time. A null call hides the on-hold bar.
     */
    private void setNewCallUI(SipCall call) {
        if (call == null) {
            onHoldLayout.setVisibility(View.GONE);
            return;
        }
        // The on-hold bar names the first waiting call.
        if (AudioCallScreenFragment.sWaitingCallList.size() > 0) {
            onHoldUsername.setText(AudioCallScreenFragment.sWaitingCallList.get(0).getDisplayName());
        }
        String userId = MCController.getInstance()
                .getUserFromMultipleDomainUser(AudioCallScreenFragment.getUserIdFromSipUri(call.mRemoteUri));
        Address userDetails = MCController.getInstance().getUserDetailsById(userId);
        if (userDetails != null) {
            String name;
            if (userDetails.getFullName() == null || userDetails.getFullName().isEmpty()) {
                name = "";
            } else {
                name = userDetails.getFullName();
            }
            mTitleCentre.setText(name);
            if (AudioCallScreenFragment.getOngoingCall() != null) {
                AudioCallScreenFragment.getOngoingCall().setDisplayName(name);
            }
        }
        mChronometer.stop();
        mChronometer.setBase(call.getStartTime());
        mChronometer.start();
    }

    private BroadcastReceiver actionEndCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The UI moves to the first waiting call, if any, before the on-hold bar goes away.
            if (AudioCallScreenFragment.sWaitingCallList!=null && AudioCallScreenFragment.sWaitingCallList.size()>0){
                setNewCallUI(AudioCallScreenFragment.sWaitingCallList.get(0));
            }
            onHoldLayout.setVisibility(View.GONE);

        }
    };

    /* Callback method of ScreenShare state */
    @Override
    public void onScreenShareStart(String user, String sessionId, String screenShareId) {
        // Marks sharing active in both shared places, re-initialises the adapter, hands the
        // session to the listener stored by actionStartVideo and closes this screen.
        LogAdapter.debug("dks", "onScreenShare() called with: user = [" + user + "], screenShareId = [" + screenShareId + "]");
        AudioCallScreenFragment.isScreenShareActive = true;
        MCController.getInstance().setScreenShareActive(true);
        screenShareAdapter = MCController.getInstance().initScreenShare(false);
        if (ssEventListener !=null){
            ssEventListener.onScreenShareStart(sessionId, screenShareId);
        }
        finish();
    }

    @Override
    public void onScreenShareInfo(String screenShareId) {
       LogAdapter.debug(TAG, "onScreenShareInfo() called with screenShareId = " + screenShareId);
       // A null or empty id is handled as the share pausing.
       if(screenShareId != null && !screenShareId.isEmpty()){
           MCController.getInstance().setPresenterSessionId(screenShareId);
       } else {
           onScreenSharePaused(screenShareId);
       }

    }

    @Override
    public void onScreenSharePaused(String screenShareId) {
        LogAdapter.debug(TAG, "onScreenSharePaused() called with screenShareId = " + screenShareId);
        // Flags clear at once; view changes and the quit request run on the UI thread, where views
        // may be touched.
        AudioCallScreenFragment.isScreenShareActive = false;
        MCController.getInstance().setScreenShareActive(false);
        MCVideoCallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screenShareToggleLayout.setVisibility(View.GONE);
                remoteView.setVisibility(View.VISIBLE);
                if(snackBar != null){
                    snackBar.dismiss();
                }
                if(screenShareAdapter != null){
                    screenShareAdapter.quitScreenShareSession(new AppCallback<Void>() {
                        @Override
                        public void onComplete(Void result) {
                            LogAdapter.debug(TAG, "quitScreenShareSession onCompleted() success from video screen");
                        }

                        @Override
                        public void onFailed(String error) {
                            LogAdapter.debug(TAG, "quitScreenShareSession onFailed() from video screen3. Error: " + error);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onMakePresenterAck(final String user) {
        LogAdapter.debug(TAG, "onMakePresenterAck() called with user = " + user);
        MCVideoCallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MCVideoCallActivity.this, user + " can share screen now." , Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRevokePresenterAck(final String user) {
        LogAdapter.debug(TAG, "onRevokePresenterAck() called with user = " + user);
        MCVideoCallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MCVideoCallActivity.this, user + " can not share screen now." , Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onScreenShareStopped(String screenShareId) {
        LogAdapter.debug(TAG, "onScreenShareStopped() called with screenShareId = " + screenShareId);
        onScreenSharePaused(screenShareId);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        LogAdapter.debug("dks", "WS Open");


    }

    @Override
    public void onParticipantJoined(String user) {
        LogAdapter.debug("dks", "Joined user: " + user);
    }

    @Override
    public void onParticipantDisconnect(String user) {
        // Forwards to the chat screen's listener only when one is registered.
        updateChatListener = MCController.getInstance().getMMCChatListener();
        if(updateChatListener != null) {
            updateChatListener.onUserDisconnect(user);
        }
        LogAdapter.debug("dks", "Disconnect user: " + user);
    }

    @Override
    public void onTypingStart(String user) {
        LogAdapter.debug("dks", "Typing user: " + user);
    }

    @Override
    public void onParticipantList(List<ChatParticipant> participantList) {
        LogAdapter.debug("dks", "Participant list: ");
        // The list is stored in MCController for the participant UI, then a registered chat screen
        // refreshes.
        MCController.getInstance().setMMCParticipant((ArrayList) participantList);
        updateChatListener = MCController.getInstance().getMMCChatListener();
        if(updateChatListener != null) {
            updateChatListener.updateChatParticipant();
        }
    }

    @Override
    public void onMessage(String sender, String message, String recipientId, String senderId) {
        // Builds a Chat entry, appends it to the shared list and refreshes the chat screen. When
        // senderId equals this device's id, the recipient name is the saved user's first
        // credential; otherwise it is looked up by id.
        String deviceId = MCFHelper.getDeviceId(this);
        Chat chat = new Chat();
        chat.setUserName(sender);
        chat.setMessage(message);
        chat.setSenderId(recipientId);
        chat.setRecipientId(senderId);

        if(senderId.equals(deviceId)) {
            String[] credentials = MCController.getInstance().getSavedUserInfo();
            if(credentials!= null && credentials.length > 0){
                chat.setRecipientName(credentials[0]);
            }
        } else {
            String recipientNameById = MCController.getInstance().getRecipientNameById(senderId);
            chat.setRecipientName(recipientNameById);
        }

        chatList = MCController.getInstance().getChatList();
        if(chatList == null) {
            chatList = new ArrayList();
        }

        chatList.add(chat);
        MCController.getInstance().setMMCChatList(chatList);
        LogAdapter.debug("dks", "Receive message:  " + message + " from user: " + sender);

        updateChatListener = MCController.getInstance().getMMCChatListener();
        if(updateChatListener != null) {
            updateChatListener.showChat();
        }
        // Unread marking happens only while this screen is visible, and on a tablet not while the
        // chat fragment is showing.
        if (isScreenVisible) {

            MCVideoCallActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(MobileCare.sIsTablet){
                        if (chatFragment==null || !chatFragment.isVisible()) {
                            isMessageUnread = true;
                            MCController.getInstance().setUnreadFlag(true);
                            showNotification();
                        }
                    }else {
                        isMessageUnread = true;
                        MCController.getInstance().setUnreadFlag(true);
                        showNotification();
                    }

                }
            });

        }
    }

    /**
     * Shows both unread dots, the one over the video blinking; hideNotification undoes all three
     * steps.
     */
    private void showNotification() {
        mUnreadIcon.setVisibility(View.VISIBLE);
        unreadIconWhileVideo.setVisibility(View.VISIBLE);
        unreadIconWhileVideo.startAnimation(MCUtil.getBlinkAnimation());
    }

    public void hideNotification() {
        mUnreadIcon.setVisibility(View.GONE);
        unreadIconWhileVideo.clearAnimation();
        unreadIconWhileVideo.setVisibility(View.GONE);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogAdapter.debug("dks", "WS Closed. Code: " + code + " Reason: " + reason + " remote: " + remote);
    }

    @Override
    public void onError(Exception ex) {
        LogAdapter.debug("dks", "WS error");
        ex.printStackTrace();
    }

    /**
     * Locked devices are pinned to portrait and unlocked ones follow the sensor, then
     * video_orientation is refreshed. isDeviceLocked is used from API 22, isKeyguardLocked before.
     */
    private void checkIfDeviceHasLocked() {
        boolean screenLocked = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                if (mKeyguardManager != null && mKeyguardManager.isDeviceLocked()) {
                    screenLocked = true;
                }
            } catch (Exception e) {
                LogAdapter.trace("MCVideoActivity_ABOVE_22", e);
            }
        } else {
            if (mKeyguardManager != null && mKeyguardManager.isKeyguardLocked()) {
                screenLocked = true;
            }
        }

        if (screenLocked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        video_orientation = getScreenOrientation();
        LogAdapter.debug("MCVideoActivity_Screen_Orientation", "" + video_orientation);
    }

    /**
     * Stores the screen-share listener and starts the activity only once permission is granted; on
     * rejection nothing happens.
     */
    private static void checkPermissionBeforeVideoCall(final Context context, final Intent intent,
            final ScreenShareEventListener listener) {
        PermissionHelper.checkVideoCallPermission(context, new PermissionHelper.MCPermissionListener() {
            @Override
            public void onPermissionGranted() {
                ssEventListener = listener;
                context.startActivity(intent);
            }

            @Override
            public void onPermissionReject() {
            }
        });
    }

    /**
     * Sends visit notes off the UI thread with mVisitId and mRecipientId; a false result,
     * including after any caught exception, shows a failure toast.
     */
    class SendNotesTask extends AsyncTask<String, Void, Boolean> {
        private String notes = null;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean sent = false;
            try {
                notes = params[0];
                sent = MCController.getInstance().sendNotesToVVSession(mVisitId, notes, mRecipientId);
            } catch (NetworkException e) {
                LogAdapter.trace("sendNotesToVVSession", e);
            } catch (TeleMedicineException e) {
                LogAdapter.trace("sendNotesToVVSession", e);
            } catch (IOException e) {
                LogAdapter.trace("sendNotesToVVSession", e);
            }
            return sent;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            super.onPostExecute(sent);
            if (!sent) {
                Toast.makeText(MCVideoCallActivity.this, R.string.err_msg_send_message_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * On TRIM_MEMORY_UI_HIDDEN the small video flag clears, the camera is released and, with
     * overlay permission, the overlay is removed; at any level the open message screen for this
     * device type is closed.
     */
    private class ApplicationCallbacks implements ComponentCallbacks2 {

        @Override
        public void onTrimMemory(int i) {
            LogAdapter.debug(mTag, "Application call back: " + i);

            if (i == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                VideoDisplay.smallVideo = false;
                if(mPreview!=null) {
                    mPreview.keepPreviewInBackground(false);
                }
                stopAndReleaseCamera();
                if (!PermissionHelper.validateDrawOverOtherApps(MCVideoCallActivity.this)) {
                    return;
                }
                if (wm != null && linearLayout!= null) {
                    wm.removeViewImmediate(linearLayout);
                }
            }
            if (MobileCare.sIsTablet){
                if (MCTMessageContainer.getMctMessageContainer()!=null){
                    MCTMessageContainer.getMctMessageContainer().finish();
                }
            }else {
                if (MCConversationScreen.getMcConversationScreen()!=null){
                    MCConversationScreen.getMcConversationScreen().finish();
                }
            }

        }


        @Override
        public void onConfigurationChanged(Configuration configuration) {

        }

        @Override
        public void onLowMemory() {

        }


    }


    /**
     * Poster state shared by the camera callback and the poster thread: the flag stops the
     * handler, and the handler is null until the thread has its looper, frames being dropped while
     * it is null.
     */
    private int countImagePosted = 0;
    boolean imagePosterRunning = false;
    ImageHandler imagePosterHandler;

    static class ImageHandler extends Handler {
    }


    /**
     * Thread with its own Looper that writes frames to the local socket. Each message carries a
     * frame object from available_object and is written with a header; the object goes back to the
     * queue on every path so the camera callback can reuse it.
     */
    private class AsyncImagePoster extends Thread {

        public AsyncImagePoster() {
            super();
        }

        private Thread connectThread;

        public void run() {
            Looper.prepare();
            imagePosterHandler = new ImageHandler() {
                public void handleMessage(Message msg) {
                    AsyncImageObject obj = null;
                    // A -1 message carries no frame; any other message has its frame object in
                    // msg.obj.
                    if (msg.what != -1) obj = (AsyncImageObject) msg.obj;
                    // Stopping quits the looper and still returns the frame object to the pool.
                    if ((imagePosterRunning == false) || (msg.what == -1)) {
                        android.os.Looper lp = android.os.Looper.myLooper();
                        if (lp != null) lp.quit();
                        lp = this.getLooper();
                        if (lp != null) lp.quit();
                        if (obj != null) {
                            boolean ok = available_object.offer(obj);
                            if (!ok)
                                LogAdapter.info(mTag, "available_object.offer // bug1");
                        }
                        return;
                    }
                    // Connecting runs on another thread, so frames right after a connect usually
                    // find no stream and are dropped, their object returned.
                    if (mRemoteVideoSenderStream == null)
                        connect();
                    if (mRemoteVideoSenderStream == null) {
                        if (obj != null) {
                            boolean ok = available_object.offer(obj);
                            if (!ok) LogAdapter.info(mTag, "available_object.offer // bug2");
                        }
                        return;
                    }

                    countImagePosted++;
                    if (obj == null)
                        return;
                    int width = msg.arg1;
                    int height = msg.arg2;
                    byte b0;
                    int orientation;
                    int length = obj.size;
                    boolean privacy = mPrivacy;
                    // In a conference, an upload or download cut-off by a monitor also counts as
                    // privacy.
                    if(AudioCallScreenFragment.isMMCConfCall){
                        if(mPrivacy || uploadVideoOff || VideoTurnedOffDuetoDownload){
                            privacy = true;
                        }else{
                            privacy = false;
                        }
                    }

                    // Privacy sends the static buffer with type 2 and orientation 0, 288 × 352 on
                    // phones and 352 × 288 on tablets; both give 304128 bytes, the buffer size.
                    if (privacy) {
                        orientation = 0;
                        // send the static image instead of the camera frame
                        if(MobileCare.sIsTablet) {
                            width = 352;
                            height = 288;
                        } else {
                            width = 288;
                            height = 352;
                        }
                        length = width * height * 3;
                        msg.what = 2;
                    } else {
                        // Orientation code from device orientation and camera: portrait with the
                        // back camera or reverse portrait with the front gives 1, reverse portrait
                        // with the back 3, landscape 0, reverse landscape 2, and anything else,
                        // portrait with the front camera included, 3.
                        if (video_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && !useFrontFacingCamera
                                || video_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT && useFrontFacingCamera)
                            orientation = 1;
                        else if (video_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT && !useFrontFacingCamera)
                            orientation = 3;
                        else if (video_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                            orientation = 0;
                        else if (video_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                            orientation = 2;

                        else orientation = 3;
                    }
                    try {
                        // header: length, type and orientation, width, height; then the image bytes
                        b0 = (byte) (length);
                        // Length goes out as four little-endian bytes: 304128 is written as 0x00,
                        // 0xA4, 0x04, 0x00; width and height follow as two little-endian bytes
                        // each.
                        mRemoteVideoSenderStream.write(new byte[]{b0, (byte) (length >>> 8), (byte) (length >>> 16), (byte) (length >>> 24)}, 0, 4);
                        b0 = (byte) (msg.what);
                        mRemoteVideoSenderStream.write(new byte[]{b0, (byte) (orientation)}, 0, 2);
                        b0 = (byte) (width);
                        mRemoteVideoSenderStream.write(new byte[]{b0, (byte) (width >>> 8)}, 0, 2);
                        b0 = (byte) (height);
                        mRemoteVideoSenderStream.write(new byte[]{b0, (byte) (height >>> 8)}, 0, 2);
                        if (privacy) {
                            mRemoteVideoSenderStream.write(bytesStaticImage, 0, length);
                        } else {
                            mRemoteVideoSenderStream.write(obj.data, 0, length);
                        }
                    } catch (NullPointerException e) {
                        LogAdapter.info(mTag, "Disconnected from filter");
                        mRemoteVideoSenderStream = null;
                        try {
                            mRemoteVideoSender.close();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        mRemoteVideoSender = null;
                    } catch (Exception e) {
                        LogAdapter.info(mTag, "Disconnected from filter");
                        mRemoteVideoSenderStream = null;
                        try {
                            mRemoteVideoSender.close();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        mRemoteVideoSender = null;
                    }
                    // Returned after every write attempt, successful or not.
                    boolean ok = available_object.offer(obj);
                    if (!ok) LogAdapter.info(mTag, "available_object.offer // bug3");
                }
            };
            // Frames may be posted from here on; they queue until Looper.loop runs.
            imagePosterRunning = true;
            countImagePosted = 0;
            connect();
            Looper.loop(); // Thread-based looper started here !
        }

        /**
         * Starts at most one connect thread at a time; it opens the local socket and takes its
         * output stream, leaving both null on failure.
         */
        private void connect() {
            if (connectThread != null && connectThread.isAlive())
                return;
            Thread tt = new Thread() {
                public void run() {
                    if (mRemoteVideoSender == null) {
                        try {
                            mRemoteVideoSender = new Socket(InetAddress.getByName("127.0.0.1"), 5676);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mRemoteVideoSender = null;
                        }
                    }
                    if (mRemoteVideoSender == null)
                        return;

                    if (mRemoteVideoSender != null) {
                        try {
                            mRemoteVideoSenderStream = mRemoteVideoSender.getOutputStream();
                        } catch (IOException e) {
                            e.printStackTrace();
                            mRemoteVideoSenderStream = null;
                            try {
                                mRemoteVideoSender.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            mRemoteVideoSender = null;
                        }
                    }
                }
            };
            tt.setName("RobinConnect");
            connectThread = tt;
            tt.start();
        }
    }

    /**
     * Frames accepted by the preview callback, logged every 100.
     */
    int mStat_nb_outgoing_image = 0;


    /**
     * Reusable frame buffer handed between the camera callback and the poster.
     */
    public class AsyncImageObject {
        public AsyncImageObject() {
            this.size = 0;
            this.data = null;
        }

        public AsyncImageObject(byte[] data, int size) {
            this.size = size;
            this.data = new byte[size];
            System.arraycopy(data, 0, this.data, 0, size);
        }

        /**
         * Reallocates only when the size changes, e.g. staying at 460800 bytes for 640 × 480 NV21
         * reuses the same array.
         */
        public void update_image(byte[] data, int size) {
            if ((this.size != size) || (this.data == null))
                this.data = new byte[size];
            this.size = size;
            System.arraycopy(data, 0, this.data, 0, size);
        }

        int size;
        byte[] data;
    }

    /**
     * Frame pool of capacity 2, created with one object on the first frame: the callback takes it,
     * the poster gives it back, so at most one frame is in flight and frames arriving meanwhile
     * are skipped.
     */
    BlockingQueue<AsyncImageObject> available_object;

    /**
     * This BroadcastReceiver intercepts the selected contact from anydoc contacts.
     */
    private final BroadcastReceiver anyDocReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // getInt returns 0 for a missing code, so only intents carrying
            // ANYDOC_SELECTION_RESULT_CODE start a dial-out.
            Bundle extra = intent.getExtras();
            int resultCode = extra.getInt("resultCode");

            if (resultCode == ANYDOC_SELECTION_RESULT_CODE) {
                phoneNUmber = extra.getString("phoneNumber");
                dialoutUserName = extra.getString("contactName");
                dialOutPhone(phoneNUmber, dialoutUserName);
            }

        }

    };

    /**
     * MCController calls this to announce a new message; the toast is posted to the UI thread.
     */
    public class ShowMessageNotification extends MCViewListener {

        @Override
        public void showNotification() {
            MCVideoCallActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MCVideoCallActivity.this, R.string.notification_new_msg, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Timing for the two-second bandwidth interval and the shared formatting buffers used by the
     * sampling thread.
     */
    int drop = 0;
    long start_time = System.nanoTime();
    long end_time = 0;
    double elapsed_time = 0;
    DecimalFormat df = new DecimalFormat("#0.00");
    String[] result = {"0.0","0.0","0.0"};
    /**
     * Define a new camera callback
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Called for each camera frame. Every lookupInterval seconds it starts a bandwidth
            // sample and runs the matching monitor, which reads values stored by earlier samples
            // since the new one runs concurrently; TMMBR mode skips the monitors. The frame is
            // then dropped, or copied into the pool object and posted to the poster.
            end_time = System.nanoTime();
            elapsed_time = end_time - start_time;
            // Nanoseconds to seconds: 2500000000 ns gives 2.5, which passes the two-second check.
            elapsed_time = elapsed_time / 1000000000.0;

            // Runs the bandwidth check once lookupInterval (2 s) has passed. start_time is reset
            // here before the check starts, so later frames in the same interval start no more
            // checks.
            if(elapsed_time >= lookupInterval){
                start_time = end_time;
                getAndUpdateBandwidth();

                if(!VideoCodec.TMMBR) {
                    if(AudioCallScreenFragment.isMMCConfCall) {
                        mmcBandwidthMonitor();
                    } else {
                        mcBandwidthMonitor();
                    }
                }
            }

            // drop the frame while video is turned off for low bandwidth
            if (!VideoCodec.TMMBR && !dataFlows && !VideoTurnedOffDuetoDownload) {
                data = null;
            }

            if (data == null)
                return;
            mStat_nb_outgoing_image++;
            if (mStat_nb_outgoing_image % 100 == 0) {
                LogAdapter.info(mTag, "stat: nb_outgoing_image=" + mStat_nb_outgoing_image);
            }
            // Geometry is read on the first frame after a camera change; non-NV21 previews are
            // rejected and checked again on the next frame.
            if (mCurrentWidth == 0) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();
                mCurrentWidth = size.width;
                mCurrentHeight = size.height;
                mCurrentFormat = parameters.getPreviewFormat();
                if (mCurrentFormat != ImageFormat.NV21) {
                    mCurrentWidth = 0;
                    mCurrentHeight = 0;
                    mCurrentFormat = 0;
                    mCurrentLength = 0;
                    return;
                }
                try {
                    // Frame length comes from ImageFormat.getBitsPerPixel, called reflectively:
                    // NV21 is 12 bits, so 640 × 480 gives 640 × 480 × 12 / 8 = 460800 bytes. If
                    // the call throws, the length stays 0 and frames are copied empty.
                    Method methodx = Class.forName("android.graphics.ImageFormat").getMethod("getBitsPerPixel", Integer.TYPE);
                    if (methodx != null) {
                        Object bppObj = methodx.invoke(null, mCurrentFormat);
                        mCurrentLength = mCurrentWidth * mCurrentHeight * (Integer) bppObj / 8;
                    }
                } catch (ClassNotFoundException e) {
                    LogAdapter.error(mTag, "ClassNotFoundException" + e.getLocalizedMessage());
                } catch (NoSuchMethodException e) {
                    LogAdapter.error(mTag, "NoSuchMethodException" + e.getLocalizedMessage());
                } catch (IllegalAccessException e) {
                    LogAdapter.error(mTag, "IllegalAccessException" + e.getLocalizedMessage());
                } catch (InvocationTargetException e) {
                    LogAdapter.error(mTag, "onPreviewFrame: InvocationTargetException" + e.getLocalizedMessage());
                } catch (SecurityException e) {
                    LogAdapter.error(mTag, "SecurityException" + e.getLocalizedMessage());
                }
            }

            // The first frame creates the pool with one object and starts the poster; its handler
            // appears a moment later, so early frames return at the null check below.
            if (imagePoster == null) {
                available_object = new ArrayBlockingQueue<AsyncImageObject>(2);
                AsyncImageObject obj = new AsyncImageObject();
                boolean ok = available_object.add(obj);
                if (!ok)
                    LogAdapter.error(mTag, "available_object.add failure");
                imagePoster = new AsyncImagePoster();
                imagePoster.setName("RobinImagePost");
                imagePoster.start();
            }

            if (imagePosterHandler == null)
                return;
            Message msg = new Message();
            if (mCurrentFormat == ImageFormat.NV21)
                msg.what = 8;
            else if (mCurrentFormat == ImageFormat.YUY2)
                msg.what = 6;
            msg.arg1 = mCurrentWidth;
            msg.arg2 = mCurrentHeight;
            // An empty pool means the poster still holds the only object, so this frame is
            // skipped.
            AsyncImageObject obj = available_object.poll();
            if (obj == null) {
                LogAdapter.error(mTag, "available_object is empty?");
                return;
            }
            obj.update_image(data, mCurrentLength);
            msg.obj = obj;
            imagePosterHandler.sendMessage(msg);
        }
    };
    private AsyncImagePoster imagePoster;


    /**
     * This BroadcastReceiver follows headset and bluetooth headset connection changes.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A plugged wired headset (state 1) turns speaker off through its toggle; both
            // Bluetooth actions check or uncheck the Bluetooth toggle, whose listener routes audio
            // only if a headset is paired.
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    mVSpeaker.setChecked(false);
                }
            }else if(action.equals("android.bluetooth.headset.action.STATE_CHANGED")){
                int state = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    mIvBluetooth.setChecked(true);
                } else {
                    mIvBluetooth.setChecked(false);
                }
            }else if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                if (state == BluetoothProfile.STATE_CONNECTED){
                    mIvBluetooth.setChecked(true);
                }else{
                    mIvBluetooth.setChecked(false);
                }
            }
        }

    };

}
