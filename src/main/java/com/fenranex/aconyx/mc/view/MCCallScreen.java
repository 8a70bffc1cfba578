/*
 * Launches and drives the phone-sized call screen. Static action methods put call details into an
 * Intent and pick either the tablet container or this activity. Outgoing calls then pass through
 * three steps before anything opens: a permission check, a background wait for the SIP stack to
 * boot, and a lookup of the callee's status. Once running, the activity hosts one
 * AudioCallScreenFragment and forwards the extras of each new Intent to it through the
 * ICallModifiable callback. A local FINISH_VIDEO_WITH_REPLACES broadcast releases a video Intent
 * held back during a replaces call, and one static progress dialog is shared by the boot wait.
 */
package com.fenranex.aconyx.mc.view;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.call.SipCallBackListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.fragments.AnyDocContactList;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mc.view.fragments.LiveScreenShareFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTAudioCallContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.sip.SipCall;
import com.beldanix.vbyantisip.AmsipService;

import java.io.IOException;
import java.util.List;

public class MCCallScreen extends AppCompatActivity implements AnyDocContactList.OnAnyDocSelectListener, LiveScreenShareFragment.ScreenShareActions {

    /**
     * Action of the local broadcast this activity listens for; on receipt, a video Intent deferred
     * in onNewIntent is handed to the fragment.
     */
    public static final String FINISH_VIDEO_WITH_REPLACES = "FINISH_VIDEO_WITH_REPLACES";
    /**
     * Static so the boot-wait task, which holds no activity reference, can show and dismiss it;
     * hideProgress resets it to null so each show builds a dialog for the current context.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set when onNewIntent sees a video Intent carrying WITH_REPLACES; cleared by the receiver
     * after it delivers withReplacesIntent.
     */
    private boolean isFromNewIntentWithReplaces;
    private AudioCallScreenFragment audioScreenFrag;
    private Intent withReplacesIntent;


    /**
     * Sink for every call event from onNewIntent; it is the same object as audioScreenFrag,
     * assigned in onCreate from either a new fragment or the restored one.
     */
    private ICallModifiable callModifiableCallback;
    private String confId;
    private String confPin;


    /**
     * Starts an outgoing call whose video is shown only when both isVideo and isVideoEnabled are
     * true, e.g. isVideo true and isVideoEnabled false gives isVideoCall true but showVideo false.
     * It returns early with a toast if a call is in progress, or with the freemium error for a
     * freemium user asking for video; otherwise the Intent opens only after permission and boot
     * checks.
     */
    public static void actionOutgoingCall(Context context,
                                          boolean isVideo, boolean isVideoEnabled,
                                          String userFullName,
                                          String userId) {
        if (MCController.getInstance().isCallMode()) {
            Toast.makeText(context, R.string.lbl_another_call_in_progress,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (null != MobileCare.getAppUser()
                && MobileCare.getAppUser().isFreemiumUser()
                && isVideo) {
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.lbl_video_call), context.getResources().getString(R.string.error_message_video_call), "", R.drawable.ic_video_call);
            return;
        }
        LogAdapter.info("[VideoConf] actionOutgoingCall show video");
        final Intent intent = new Intent();
        // NEW_TASK is needed because the caller's context may be a service or the application
        // rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isOutgoingCall", true);
        intent.putExtra("userFullName", userFullName);
        intent.putExtra("userId", userId);
        intent.putExtra("isVideoCall", isVideo);
        intent.putExtra("showVideo", isVideo && isVideoEnabled ? true : false);

        // Tablets go to a separate container activity with the same extras, so any extra added
        // here must make sense to both screens.
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        checkPermissions(isVideo, context, intent);
    }

    /**
     * Same checks and routing as the first overload, plus the conference id, both PINs and the
     * admin flag as extras for the call screen.
     */
    public static void actionOutgoingCall(Context context,
                                          boolean isVideo, boolean isVideoEnabled,
                                          String userFullName,
                                          String userId,
                                          String confId,
                                          String orgPin,
                                          String partyPin,
                                          boolean isAdmin) {
        if (MCController.getInstance().isCallMode()) {
            Toast.makeText(context, R.string.lbl_another_call_in_progress,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (null != MobileCare.getAppUser()
                && MobileCare.getAppUser().isFreemiumUser()
                && isVideo) {
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.lbl_video_call), context.getResources().getString(R.string.error_message_video_call), "", R.drawable.ic_video_call);
            return;
        }
        LogAdapter.info("[VideoConf] actionOutgoingCall show video");
        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isOutgoingCall", true);
        intent.putExtra("userFullName", userFullName);
        intent.putExtra("userId", userId);
        intent.putExtra("isVideoCall", isVideo);
        intent.putExtra("showVideo", isVideo && isVideoEnabled ? true : false);
        intent.putExtra("confId", confId);
        intent.putExtra("orgPin", orgPin);
        intent.putExtra("partyPin", partyPin);
        intent.putExtra("isAdmin", isAdmin);

        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        checkPermissions(isVideo, context, intent);
    }

    /**
     * Joins a conference; the single pin goes under the "orgPin" key, the same key the
     * eight-argument overload uses, and no "partyPin" or "isAdmin" extra is set.
     */
    public static void actionJoinConferenceCall(Context context,
                                                boolean isVideo, boolean isVideoEnabled,
                                                String userFullName,
                                                String userId,
                                                String confId,
                                                String pin) {
        if (MCController.getInstance().isCallMode()) {
            Toast.makeText(context, R.string.lbl_another_call_in_progress,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (null != MobileCare.getAppUser()
                && MobileCare.getAppUser().isFreemiumUser()
                && isVideo) {
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.lbl_video_call), context.getResources().getString(R.string.error_message_video_call), "", R.drawable.ic_videocam_white_36dp);
            return;
        }
        LogAdapter.info("[VideoConf] actionOutgoingCall show video");
        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isOutgoingCall", true);
        intent.putExtra("userFullName", userFullName);
        intent.putExtra("userId", userId);
        intent.putExtra("isVideoCall", isVideo);
        intent.putExtra("showVideo", isVideo && isVideoEnabled ? true : false);
        intent.putExtra("confId", confId);
        intent.putExtra("orgPin", pin);

        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        checkPermissions(isVideo, context, intent);
    }

    /**
     * Variant without a video-enabled flag, so no "showVideo" extra is set and any reader of it
     * falls back to its default.
     */
    public static void actionOutgoingCall(Context context,
                                          boolean isVideo,
                                          String userFullName, String userId) {
        if (MCController.getInstance().isCallMode()) {
            Toast.makeText(context, R.string.lbl_another_call_in_progress,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (null != MobileCare.getAppUser()
                && MobileCare.getAppUser().isFreemiumUser()
                && isVideo) {
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.lbl_video_call), context.getResources().getString(R.string.error_message_video_call), "", R.drawable.ic_videocam_white_36dp);
            return;
        }

        LogAdapter.info("[VideoConf] actionOutgoingCall");

        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isOutgoingCall", true);
        intent.putExtra("userFullName", userFullName);
        intent.putExtra("userId", userId);
        intent.putExtra("isVideoCall", isVideo);

        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        checkPermissions(isVideo, context, intent);

    }

    /**
     * Outgoing call carrying a "Replaces" value, passed through unchanged for the call screen to
     * use.
     */
    public static void actionOutgoingCallWithReplaces(Context context,
                                                      boolean isVideo,
                                                      String userFullName, String userId, String replaces) {
        if (MCController.getInstance().isCallMode()) {
            Toast.makeText(context, R.string.lbl_another_call_in_progress,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (null != MobileCare.getAppUser()
                && MobileCare.getAppUser().isFreemiumUser()
                && isVideo) {
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.lbl_video_call), context.getResources().getString(R.string.error_message_video_call), "", R.drawable.ic_videocam_white_36dp);
            return;
        }

        LogAdapter.info("Transfer actionOutgoingCallWithReplaces");

        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isOutgoingCall", true);
        intent.putExtra("userFullName", userFullName);
        intent.putExtra("userId", userId);
        intent.putExtra("isVideoCall", isVideo);
        intent.putExtra("Replaces", replaces);


        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        checkPermissions(isVideo, context, intent);
    }

    /**
     * Outgoing call whose mcContext string travels under the "P-MC-Context" extra.
     */
    public static void actionOutgoingCallWithAttachment(Context context,
                                                        boolean isVideo,
                                                        String userFullName, String userId, String mcContext) {
        if (MCController.getInstance().isCallMode()) {
            Toast.makeText(context, R.string.lbl_another_call_in_progress,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (null != MobileCare.getAppUser()
                && MobileCare.getAppUser().isFreemiumUser()
                && isVideo) {
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.lbl_video_call), context.getResources().getString(R.string.error_message_video_call), "", R.drawable.ic_videocam_white_36dp);
            return;
        }


        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isOutgoingCall", true);
        intent.putExtra("userFullName", userFullName);
        intent.putExtra("userId", userId);
        intent.putExtra("isVideoCall", isVideo);
        intent.putExtra("P-MC-Context", mcContext);

        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        checkPermissions(isVideo, context, intent);
    }

    /**
     * Always a video call: the freemium check does not depend on a flag, isVideoCall is fixed to
     * true, and the video permission set is requested; virtualId goes under "P-MC-Virtual".
     */
    public static void actionVideoVisitCall(Context context,
                                            String userFullName,
                                            String userId,
                                            String virtualId) {
        if (MCController.getInstance().isCallMode()) {
            Toast.makeText(context, R.string.lbl_another_call_in_progress,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (null != MobileCare.getAppUser()
                && MobileCare.getAppUser().isFreemiumUser()) {
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.lbl_video_call), context.getResources().getString(R.string.error_message_video_call),
                    "", R.drawable.ic_videocam_white_36dp);
            return;
        }

        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isOutgoingCall", true);
        intent.putExtra("userFullName", userFullName);
        intent.putExtra("userId", userId);
        intent.putExtra("isVideoCall", true);
        intent.putExtra("P-MC-Virtual", virtualId);

        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }

        checkPermissions(true, context, intent);
    }

    /**
     * Shows the screen for an incoming call at once, with no call-in-progress check, no permission
     * request and no boot wait. The SipCall reaches the fragment through a static field instead of
     * the Intent, so that field is set before startActivity.
     */
    public static void actionIncomingCall(Context context,
                                          boolean isVideo,
                                          SipCall incomingCall) {
        LogAdapter.info("[VideoConf] actionIncomingCall");

        if (null != MobileCare.getAppUser()
                && MobileCare.getAppUser().isFreemiumUser()
                && isVideo) {
            MCUtil.showErrorMessageForFreemiumService(context, context.getResources().getString(R.string.lbl_video_call), context.getResources().getString(R.string.error_message_video_call),
                    "", R.drawable.ic_videocam_white_36dp);
            return;
        }

        final Intent intent = new Intent();
        // EXCLUDE_FROM_RECENTS keeps the incoming-call screen out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("isIncomingCall", true);
        intent.putExtra("isVideoCall", isVideo);

        // onNewIntent reads this flag to hold back the video step until the replaces broadcast
        // arrives.
        intent.putExtra("WITH_REPLACES", incomingCall.withReplaces);

        AudioCallScreenFragment.incomingCall = incomingCall;
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        context.startActivity(intent);
    }

    /**
     * onNewIntent turns the isCallEstablished extra into onCallEstablished(true) on the fragment.
     */
    public static void actionEstablishedCall(Context context) {
        LogAdapter.info("[VideoConf] actionEstablishedCall");
        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isCallEstablished", true);
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        context.startActivity(intent);
    }

    /**
     * Sends no Intent; the call and error code go straight to the SIP callback listener.
     */
    public static void actionErrorInCall(Context context,
                                         int errorCode,
                                         String errorMessage, SipCall call) {
        LogAdapter.info("[VideoConf] actionErrorInCall");
        SipCallBackListener.getInstance().onCallError(call, errorCode);
    }

    /**
     * onNewIntent turns this extra into onCallConference on the fragment.
     */
    public static void actionAddParticipantsToConference(Context context) {
        LogAdapter.info("[VideoConf] actionAddParticipantsToConference");
        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("addConferenceParticipants", true);
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        context.startActivity(intent);
    }

    /**
     * onNewIntent reads transferCallTo and passes it to onCallTransfer.
     */
    public static void actionTransferCall(Context context, String transferTo) {
        LogAdapter.info("[VideoConf] actionTransferCall");
        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("transferCall", true);
        intent.putExtra("transferCallTo", transferTo);
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAudioCallContainer.class);
        } else {
            intent.setClass(context, MCCallScreen.class);
        }
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (MCController.getInstance().isScreenShareActive()) {
            audioScreenFrag.showContainerLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before any content is shown.
        MCController.getInstance().setSecureScreenShots(this);

        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_frame);

        // Stays registered for the whole life of the activity and is removed in onDestroy.
        IntentFilter intentFilter = new IntentFilter(FINISH_VIDEO_WITH_REPLACES);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        // do not open the fragment if the activity
        // has not been destroyed/recreated
        if (savedInstanceState == null) {
            FragmentTransaction ft =
                    getSupportFragmentManager().beginTransaction();

            // This one fragment is both the key-event target and the ICallModifiable sink.
            audioScreenFrag = new AudioCallScreenFragment();
            callModifiableCallback = audioScreenFrag;

            ft.add(R.id.menu_frame,
                    audioScreenFrag);
            ft.commit();
        } else {
            // check if the fragments have been restored
            List<Fragment> lst = getSupportFragmentManager().getFragments();
            // Takes the first restored fragment; if it is not the call screen, both
            // audioScreenFrag and callModifiableCallback stay null.
            Fragment frag = lst.get(0);

            if (frag instanceof AudioCallScreenFragment) {
                audioScreenFrag = (AudioCallScreenFragment) frag;
                callModifiableCallback = audioScreenFrag;
            }
        }
    }

    /**
     * Does nothing unless a deferred replaces video Intent is pending, so a broadcast with nothing
     * pending has no effect.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isFromNewIntentWithReplaces){
                if(withReplacesIntent != null) {
                    callModifiableCallback.onCallVideo(withReplacesIntent);
                }
                // Cleared even when no Intent was stored, so one broadcast consumes one deferral.
                isFromNewIntentWithReplaces = false;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is assigned when the activity is constructed, so this check passes whenever
        // onDestroy runs.
        if (null != receiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        LogAdapter.info("[VideoConf] onNewIntent");

        if (newIntent.hasExtra("callErrorMessage")) {
            // The code defaults to 0 when only the message was supplied.
            int errorCode = newIntent.getIntExtra("callErrorCode", 0);
            String errorMessage = newIntent.getStringExtra("callErrorMessage");
            callModifiableCallback.onCallError(errorCode, errorMessage);
        }
        if (newIntent.hasExtra("isCallEstablished")) {
            boolean isCallEstablished = newIntent.getBooleanExtra("isCallEstablished", false);
            callModifiableCallback.onCallEstablished(isCallEstablished);
        }
        // Read once because both the incoming handler and the video branch need it.
        boolean withReplaces = newIntent.getBooleanExtra("WITH_REPLACES", false);

        if (newIntent.hasExtra("isIncomingCall")) {
            boolean isIncoming = newIntent.getBooleanExtra("isIncomingCall", false);
            callModifiableCallback.onCallIncoming(isIncoming, newIntent, withReplaces);
        }
        if (newIntent.getBooleanExtra("addConferenceParticipants", false)) {
            callModifiableCallback.onCallConference();
        }
        if (newIntent.getBooleanExtra("transferCall", false)) {
            String transferTo = newIntent.getStringExtra("transferCallTo");
            LogAdapter.info("call transfer to: " + transferTo);
            callModifiableCallback.onCallTransfer(transferTo);
        }
        if (newIntent.getBooleanExtra("isOutgoingCall", false)) {
            callModifiableCallback.onCallOutgoing(newIntent);

        }
        if (newIntent.getBooleanExtra("isVideoCall", false)) {

            // With replaces, the video step waits for the FINISH_VIDEO_WITH_REPLACES broadcast; a
            // second such Intent arriving before the broadcast replaces the stored one.
            if(withReplaces){
                isFromNewIntentWithReplaces = true;
                withReplacesIntent = newIntent;
            }else {
                callModifiableCallback.onCallVideo(newIntent);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (audioScreenFrag != null) {
            audioScreenFrag.onKeyDown(keyCode, event);

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The PIN lock is overridden only while this screen is in the foreground; onPause restores
        // it.
        PINSecurityAdapter.getInstance(MobileCare.app).overrideLock(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PINSecurityAdapter.getInstance(MobileCare.app).overrideLock(false);
    }

    @Override
    public void onAnyDocSelectCallBack(Address address, String contactId, String contactName, boolean isSimContact, String phoneNumber, String phoneNumberType, int resultCode) {

        Intent intentBroadcast = new Intent("FILTER_ANYDOC_CONTACT_RECEIVER");
        intentBroadcast.putExtra("userDetails", address);
        intentBroadcast.putExtra("contactId", contactId);
        intentBroadcast.putExtra("contactName", contactName);
        intentBroadcast.putExtra("isSimContact", isSimContact);
        intentBroadcast.putExtra("phoneNumber", phoneNumber);
        intentBroadcast.putExtra("phoneNumberType", phoneNumberType);
        intentBroadcast.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
    }

    @Override
    public void onScreenShareClick() {
        audioScreenFrag.showContainerLayout();
    }


    /**
     * Chooses the video or audio permission set by isVideo. On grant the launch goes on through
     * startCallActivity; on reject the call is not started and nothing is shown.
     */
    private static void checkPermissions(boolean isVideo, Context context, Intent callIntent) {
        if (isVideo) {
            PermissionHelper.checkVideoCallPermission(context, new PermissionHelper.MCPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    startCallActivity(context, callIntent);
                }

                @Override
                public void onPermissionReject() {
                    // Permission Rejected;
                }
            });
        } else {
            PermissionHelper.checkAudioCallPermissions(context, new PermissionHelper.MCPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    startCallActivity(context, callIntent);
                }

                @Override
                public void onPermissionReject() {
                    // Permission Rejected;
                }
            });
        }
    }

    private static void startCallActivity(Context context, Intent callIntent) {
        // The thread pool keeps this task from queuing behind other AsyncTasks on the default
        // serial executor.
        new CallAsyncTask(context,callIntent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Contract between this activity and the call fragment; each method matches one extra checked
     * in onNewIntent.
     */
    public interface ICallModifiable {

        /**
         * This method is called whenever there is error response from stack
         *
         * @param errorCode    contains the id of the error message
         * @param errorMessage
         */
        void onCallError(int errorCode, String errorMessage);

        /**
         * This method is called whenever there is any call established
         */
        void onCallEstablished(boolean isCallEstablished);

        /**
         * This method is called whenever there is an incoming call, possibly with replaces
         */
        void onCallIncoming(boolean isIncomingCall, Intent intent, boolean withReplaces);

        /**
         * This method is called whenever participants are to be added to a conference call
         */
        void onCallConference();

        /**
         * This method is called whenever there is any call establish with a transferCall
         */
        void onCallTransfer(String transferTo);

        /**
         * This method is called whenever there is any call establish with a outgoing call
         */
        void onCallOutgoing(Intent intent);

        /**
         * This method is called whenever there is any call established...video call
         */
        void onCallVideo(Intent newIntent);


    }

    /**
     * First of two chained tasks. It waits in the background for the SIP stack, then on success
     * starts GetMCStatusTask with the same Intent, or shows a toast on failure.
     */
    static class CallAsyncTask extends AsyncTask<Void,Void,Boolean> {

        private Context context;
        private Intent callIntent;

        private CallAsyncTask() {
        }

        public CallAsyncTask(Context context, Intent callIntent) {
            this.context = context;
            this.callIntent = callIntent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears only when the service exists and its SIP layer has not started;
            // with no service, the wait runs without a dialog.
            if (AmsipService.getService() != null  && !AmsipService.getService().isSipLayerStarted) {
                showProgress(context);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on both outcomes, and does nothing visible when no dialog was shown.
            hideProgress();
            if(aBoolean){
                new GetMCStatusTask(context, callIntent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                Toast.makeText(context, "Service Unavailable, Please try again", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
           // Blocks the worker thread until the controller reports that boot has completed or
           // failed; the result picks the onPostExecute branch.
           return MCController.getInstance().checkOrWaitForStackToCompleteBoot();
        }
    }


    /**
     * Builds a non-cancelable dialog on first use and reuses it until hideProgress clears it.
     */
    static void showProgress(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait..");
        }
        progressDialog.show();
    }

    static void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // Dropping the reference stops the dialog, and the context it holds, from outliving the
        // screen that showed it.
        progressDialog = null;
    }

    /**
     * Looks up the callee's directory entry before opening the call screen. A lookup failure is
     * logged and gives null, and the call still starts; an inactive or deleted user gets a toast
     * and no call.
     */
    private static class GetMCStatusTask extends AsyncTask<String, Void, Address> {

        private static final String TAG = "MCCallScreen:GetMCStatusTask";
        private Context context;
        private Intent intent;
        private String userId;

        private GetMCStatusTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        protected Address doInBackground(String... s) {
            // The callee id comes from the Intent's userId extra; the task is executed with no
            // arguments.
            userId = intent.getStringExtra("userId");
            try {
                LogAdapter.debug(TAG, "Fetching user details for :: " + userId + " in background.");
                return MCController.getInstance().getUserDetails(userId);
            } catch (AddressbookException e) {
                LogAdapter.trace(TAG + "AddressbookException occured for user id :: " + userId + " while getting mcstatus!", e);
            } catch (NetworkException e) {
                LogAdapter.trace(TAG + "NetworkException occured for user id :: " + userId + " while getting mcstatus!", e);
            } catch (IOException e) {
                LogAdapter.trace(TAG + "IOException occured for user id :: " + userId + " while getting mcstatus!", e);
            }
            // Each of the three caught failures ends here, and onPostExecute treats null as "start
            // the call anyway".
            return null;
        }

        @Override
        protected void onPostExecute(Address result) {
            LogAdapter.debug(TAG, "onPostExecute() called with: result = [" + result + "]");
            super.onPostExecute(result);

            if (result != null) {
                int mcStatus = result.getMCStatus();
                result.getSipStatus();
                // An inactive user whose status is neither the INACTIVE nor the DELETED id also
                // returns, but with no toast.
                if (!result.isUserActive()) {
                    if (result.getUserStatus() == UserStatus.INACTIVE.getId()) {
                        Toast.makeText(context, context.getResources().getString(R.string.user_inactive), Toast.LENGTH_SHORT).show();
                    } else if (result.getUserStatus() == UserStatus.DELETED.getId()) {
                        Toast.makeText(context, context.getResources().getString(R.string.user_deleted), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // The call screen opens before any notify request is considered.
                context.startActivity(intent);
                // The request needs mcStatus 1. With mcStatus 1 the inner mcStatus == 2 test is
                // false, so the request is sent only when the app mode is not APP_MODE_UNIFY; any
                // other mcStatus skips it.
                if (mcStatus == 1
                        && (mcStatus == 2 || MobileCare.getAppMode() != MobileCare.APP_MODE_UNIFY)) {

                    LogAdapter.debug(TAG, "User status is available sending notify request");
                    MCController.executeNotifyCallRequest(intent);
                } else {
                    LogAdapter.debug(TAG, "User status is either offline or busy not sending notify request");
                }
            }else{
                // Without a lookup result the call still starts, but no notify request is sent.
                context.startActivity(intent);
            }
        }
    }
}
