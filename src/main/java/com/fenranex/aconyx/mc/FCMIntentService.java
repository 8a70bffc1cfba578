/*
 * Receives Firebase Cloud Messaging data messages and turns each into a local action.
 * onMessageReceived copies a fixed set of known keys from the remote data map into the extras of a
 * new Intent, then passes it to handleNotificationPayload. That method drops the payload unless
 * its userName extra equals the logged-in user's id, and then dispatches on the messageType
 * string. Most branches start a new background thread that calls one MCController method and logs
 * or prints checked exceptions, so the FCM callback returns without waiting for network or storage
 * work. Other branches call MCController directly, or resend the Intent as a local broadcast with
 * a set action, while onNewToken re-registers the device with the server when a user is
 * authenticated.
 */
package com.fenranex.aconyx.mc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.NativeFcmBroadcastReceiver;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

/**
 * This class is responsible to receive the FCM notifications
 */

public class FCMIntentService extends FirebaseMessagingService {

    /**
     * Log tag passed to the LogAdapter debug, error and trace calls in this class.
     */
    private static final String TAG = "FCMIntentService";
    private NotificationManager notificationManager;
    private Handler mHandler;
    private Runnable runnable;


    /*
      * Different types of notification the app is interested in.
      * Messages sent per push notifications carry a tag "messageType" holding one of the
      * values below, and the app processes it accordingly.
      * Other tags are also required, and they are described on the logic contained in
      * handleNotificationPayload(Context, Intent).
      */

    private static final String RECEIVE_MESSAGE = "receive-pager";

    /**
     * Delivery, read and response reports each carry a messageID, which is fetched through its own
     * MCController call.
     */
    private static final String MESSAGE_STATUS_REPORT = "pager-status-report";
    private static final String MESSAGE_READ_REPORT = "pager-read-report";
    private static final String MESSAGE_RESPONSE_REPORT = "pager-response-report";


    /**
     * Dispatched to fetchSentMessages with the payload's messageID.
     */
    private static final String RECEIVE_ESCALATION = "thread-indicator";

    /**
     * Dispatched to fetchAlerts with the payload's messageID.
     */
    private static final String RECEIVE_ALERT = "get_alerts_response";

    /**
     * Wipes local user data through MCController.remoteWipe(true); the clean-user-data type takes
     * the same path.
     */
    private static final String REMOTE_WIPE = "remote-wipe";

    private static final String VIDEO_VISIT_SESSION_NOTE = "virtual-visit-session-note";
    private static final String SWITCH_SCHEDULE_REQUEST = "switch-schedule-request";
    private static final String SWITCH_SCHEDULE_CANCEL = "switch-schedule-cancel";
    private static final String SWITCH_SCHEDULE_RESPONSE = "switch-request-status";
    private static final String MESSAGE_RECALL = "message_recall";
    /**
     * Triggers MCController.initiateRegister with the address carried in the call-to extra.
     */
    private static final String MESSAGE_SIP_STATUS = "send-pushkit-for-register";
    /**
     * Serves both as the IntentFilter action for the temporary NativeFcmBroadcastReceiver and as
     * the action set on the re-broadcast Intent, so the two uses must keep the same value or the
     * receiver never matches.
     */
    public static final String PATIENT_LINK_INTENT = "PATIENT_LINK_INTENT";
    public static final String PUSHKIT_TYPE = "pushkit-type";


    /**
     * Handled here only by re-broadcasting the Intent locally with the action
     * FILTER_INIT_CALL_RECEIVER.
     */
    private static final String MESSAGE_SIP_ACK = "send-sip-register-response";

    /**
     * Forces a logout; the deviceName extra is forwarded with each %20 sequence turned into a
     * space.
     */
    private static final String FORCED_LOGOUT = "log-out";

    private static final String NATIVE_DIALER_PATIENT_LINK = "native-dialer-patient-link";

    /*
     * Tags other than messageType needed for the processing of the message
     */

    private static final String EXTRA_KEY_MESSAGE = "userMessage";

    /**
     * Each use wraps this single value in a one-element array, so one push triggers a fetch for
     * one message.
     */
    private static final String EXTRA_MESSAGE_Id = "messageID";

    private static final String EXTRA_MESSAGE_TYPE = "messageType";

    /**
     * Compared with the logged-in user's id; a payload without it, or addressed to another user,
     * is ignored.
     */
    private static final String EXTRA_USER_NAME = "userName";

    private static final String EXTRA_DEVICE_NAME = "deviceName";
    /**
     * Copied into the Intent so it travels with the patient-link broadcast to the receiver.
     */
    public static final String PATIENT_ID_LINK = "patient-id-link";
    private static final String CALL_TO = "call-to";

    /**
     * Read only for the virtual-visit-session-note type.
     */
    private static final String EXTRA_VIDEO_VISIT_ID = "virtualVisitId";
    private static final String EXTRA_VIDEO_VISIT_NOTE_ID = "noteId";
    private static final String EXTRA_VIDEO_VISIT_NOTE_TEXT = "note";

    /**
     * Keys read by the switch-schedule request and cancel types.
     */
    private static final String EXTRA_OCSENDER_NAME = "requestSender";
    private static final String EXTRA_OCSCHEDULE_ID = "scheduleId";
    /**
     * Fields of a switch-request-status reply, forwarded to setOCResponseNotification.
     */
    private static final String EXTRA_OC_RESPONSE_FROM = "resFrom";
    private static final String EXTRA_OC_SCHEDULE_START = "schStart";
    private static final String EXTRA_OC_SWITCH_STATUS = "status";
    private static final String EXTRA_OC_SCHEDULE_ID = "schId";


    /**
     * Compared against messageType, so this is a type value rather than an extra key; its payload
     * sits under noticeType and noticeContent.
     */
    private static final String EXTRA_ACTIVITY_NOTICE_TYPE = "activity-notice";
    private static final String EXTRA_ACTIVITY_NOTICE_CONTENT = "noticeContent";
    private static final String EXTRA_NOTICE_TYPE = "noticeType";

    /**
     * Also a messageType value; it shows a notice built from the title and userMessage extras.
     */
    private static final String EXTRA_ACTIVITY_PRESENCE_TYPE = "change-status-as-away";
    private static final String EXTRA_KEY_TITLE = "title";
    /**
     * messageType value handled the same way as remote-wipe.
     */
    private static final String EXTRA_ACTIVITY_CLEAN_USER_DATA ="clean-user-data";
    /**
     * Same key string as EXTRA_KEY_MESSAGE, so both constants read the one userMessage field.
     */
    private static final String EXTRA_KEY_CLEAR_USER_DATA_MESSAGE = "userMessage";


    private static final String RECEIVER_MOBILECARE_PRESENCE ="receiver-mobilecare-presence";
    private static final String RECEIVER_SIP_STATUS ="receiver-sip-status";

    /**
     * messageType value for update notices; a notice is stored and shown only when updateMessage,
     * updateType and androidAppVersion are all non-empty.
     */
    private static final String EXTRA_ACTIVITY_UPDATE_TYPE = "app-update-notification";
    private static final String EXTRA_KEY_UPDATE_MESSAGE = "updateMessage";
    private static final String EXTRA_KEY_UPDATE_TYPE = "updateType";
    private static final String EXTRA_KEY_UPDATE_PRIORITY = "priority";
    private static final String EXTRA_KEY_UPDATE_ANDROID_APP_VERSION = "androidAppVersion";

    /**
     * Called when a new FCM token is issued; registers it with the server if a user is logged in.
     */
    @Override
    public void onNewToken(String msg) {
        super.onNewToken(msg);
        LogAdapter.debug(TAG, "FCM token: " + msg);

        // A null token skips registration entirely.
        if (msg != null) {
            // Registration is skipped when no user is authenticated; registerFCMtoServer takes no
            // argument, so the token value itself is not handed over from here.
            if (!(MCController.getInstance()).getAuthenticationStatus()) {
                return;
            }
            String sUserId = MobileCare.getAppUser().getUserId();

            // A missing or blank user id also skips registration, and failures from
            // registerFCMtoServer are printed, not rethrown.
            if (sUserId != null && !sUserId.trim().isEmpty()) {
                try {
                    MCController.getInstance().registerFCMtoServer();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogAdapter.info("FCM notification received");
        LogAdapter.debug(TAG, "From: " + remoteMessage.getFrom());

        // Any exception while copying or dispatching is logged through LogAdapter.trace and not
        // rethrown, so one bad payload does not fail the FCM callback.
        try {
            // Messages with an empty data map, such as notification-only messages, are ignored.
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                final Map<String, String> data = remoteMessage.getData();

                // Only the keys listed below are copied and other keys in the data map are
                // dropped; an absent key leaves no extra, so getStringExtra later returns null for
                // it.
                Intent notification = new Intent();
                if (data != null) {

                    if (data.containsKey(EXTRA_MESSAGE_TYPE)) {
                        notification.putExtra(EXTRA_MESSAGE_TYPE, data.get(EXTRA_MESSAGE_TYPE));
                    }
                    if (data.containsKey(EXTRA_MESSAGE_Id)) {
                        notification.putExtra(EXTRA_MESSAGE_Id, data.get(EXTRA_MESSAGE_Id));
                    }
                    if (data.containsKey(EXTRA_USER_NAME)) {
                        notification.putExtra(EXTRA_USER_NAME, data.get(EXTRA_USER_NAME));
                    }
                    if (data.containsKey(EXTRA_DEVICE_NAME)) {
                        notification.putExtra(EXTRA_DEVICE_NAME, data.get(EXTRA_DEVICE_NAME));
                    }
                    if (data.containsKey(CALL_TO)) {
                        notification.putExtra(CALL_TO, data.get(CALL_TO));
                    }
                    if (data.containsKey(PATIENT_ID_LINK)) {
                        notification.putExtra(PATIENT_ID_LINK, data.get(PATIENT_ID_LINK));
                    }
                    if (data.containsKey(EXTRA_VIDEO_VISIT_ID)) {
                        notification.putExtra(EXTRA_VIDEO_VISIT_ID, data.get(EXTRA_VIDEO_VISIT_ID));
                    }
                    if (data.containsKey(EXTRA_VIDEO_VISIT_NOTE_ID)) {
                        notification.putExtra(EXTRA_VIDEO_VISIT_NOTE_ID, data.get(EXTRA_VIDEO_VISIT_NOTE_ID));
                    }
                    if (data.containsKey(EXTRA_VIDEO_VISIT_NOTE_TEXT)) {
                        notification.putExtra(EXTRA_VIDEO_VISIT_NOTE_TEXT, data.get(EXTRA_VIDEO_VISIT_NOTE_TEXT));
                    }
                    if (data.containsKey(EXTRA_OCSCHEDULE_ID)) {
                        notification.putExtra(EXTRA_OCSCHEDULE_ID, data.get(EXTRA_OCSCHEDULE_ID));
                    }

                    if (data.containsKey(EXTRA_OCSENDER_NAME)) {
                        notification.putExtra(EXTRA_OCSENDER_NAME, data.get(EXTRA_OCSENDER_NAME));
                    }

                    if (data.containsKey(EXTRA_OC_RESPONSE_FROM)) {
                        notification.putExtra(EXTRA_OC_RESPONSE_FROM, data.get(EXTRA_OC_RESPONSE_FROM));
                    }
                    if (data.containsKey(EXTRA_OC_SCHEDULE_START)) {
                        notification.putExtra(EXTRA_OC_SCHEDULE_START, data.get(EXTRA_OC_SCHEDULE_START));
                    }
                    if (data.containsKey(EXTRA_OC_SWITCH_STATUS)) {
                        notification.putExtra(EXTRA_OC_SWITCH_STATUS, data.get(EXTRA_OC_SWITCH_STATUS));
                    }
                    if (data.containsKey(EXTRA_OC_SCHEDULE_ID)) {
                        notification.putExtra(EXTRA_OC_SCHEDULE_ID, data.get(EXTRA_OC_SCHEDULE_ID));
                    }
                    if (data.containsKey(EXTRA_KEY_TITLE)) {
                        notification.putExtra(EXTRA_KEY_TITLE, data.get(EXTRA_KEY_TITLE));
                    }

                    if (data.containsKey(EXTRA_ACTIVITY_NOTICE_CONTENT)) {
                        notification.putExtra(EXTRA_ACTIVITY_NOTICE_CONTENT, data.get(EXTRA_ACTIVITY_NOTICE_CONTENT));
                    }
                    if (data.containsKey(EXTRA_NOTICE_TYPE)) {
                        notification.putExtra(EXTRA_NOTICE_TYPE, data.get(EXTRA_NOTICE_TYPE));
                    }

                    // activity-away change status to away
                    if (data.containsKey(EXTRA_KEY_MESSAGE)) {
                        notification.putExtra(EXTRA_KEY_MESSAGE, data.get(EXTRA_KEY_MESSAGE));
                    }

                    //  Notice : update available
                    if(data.containsKey(EXTRA_KEY_UPDATE_MESSAGE)){
                        notification.putExtra(EXTRA_KEY_UPDATE_MESSAGE, data.get(EXTRA_KEY_UPDATE_MESSAGE));
                    }
                    if(data.containsKey(EXTRA_KEY_UPDATE_TYPE)){
                        notification.putExtra(EXTRA_KEY_UPDATE_TYPE, data.get(EXTRA_KEY_UPDATE_TYPE));
                    }
                    if(data.containsKey(EXTRA_KEY_UPDATE_PRIORITY)){
                        notification.putExtra(EXTRA_KEY_UPDATE_PRIORITY, data.get(EXTRA_KEY_UPDATE_PRIORITY));
                    }
                    if(data.containsKey(EXTRA_KEY_UPDATE_ANDROID_APP_VERSION)){
                        notification.putExtra(EXTRA_KEY_UPDATE_ANDROID_APP_VERSION, data.get(EXTRA_KEY_UPDATE_ANDROID_APP_VERSION));
                    }

                    // handleNotificationPayload is public and static and reads only extras, so any
                    // Intent built with these keys takes the same path; the service itself serves
                    // as the Context.
                    handleNotificationPayload(this, notification);
                }
            }
        } catch (Exception e) {
            LogAdapter.trace(TAG, e);
        }
    }

    /**
     * This method receives a message from the FCM push notification service, the message is checked, and further action is
     * taken by launching methods to manage each type of messagetype
     *
     * @param notification intent holding the notification payload
     */
    public static void handleNotificationPayload(Context context, Intent notification) {

        // Every value comes from the FCM data map as a string, so each extra is read with
        // getStringExtra.
        String notificationType = notification.getStringExtra(EXTRA_MESSAGE_TYPE);
        String messageId = notification.getStringExtra(EXTRA_MESSAGE_Id);
        String userName = notification.getStringExtra(EXTRA_USER_NAME);

        // All extras are logged before any filtering, including payloads that are dropped next.
        LogAdapter.info("notificationType " + notification.getExtras());

        LogAdapter.info("notificationType " + notificationType);
        LogAdapter.info("MessageId " + messageId);
        LogAdapter.info("userName: " + userName);

        // A payload without userName is dropped before any type check.
        if (userName == null) {
            return;
        }

        // only handle notifications addressed to the logged-in user
        if (userName.equals(MobileCare.getAppUser().getUserId())) {
            // Matching is exact and case-sensitive; the first equal constant wins, and unknown
            // types fall through to the final error log.
            if (notificationType.equals(RECEIVE_MESSAGE)) {
                // The single id is wrapped in an array because the MCController fetch methods take
                // arrays of ids.
                fetchMessages(new String[]{messageId});
            } else if (notificationType.equals(MESSAGE_STATUS_REPORT)) { // message sent and received by server
                fetchDeliveryReport(new String[]{messageId});
            } else if (notificationType.equals(MESSAGE_READ_REPORT)) { // message read by receiver
                fetchReadReport(new String[]{messageId});
            } else if (notificationType.equals(MESSAGE_RESPONSE_REPORT)) { //response received
                fetchResponseReport(new String[]{messageId});
            } else if (notificationType.equals(REMOTE_WIPE)) {
                // Runs on the calling thread, unlike the fetch branches that start their own
                // threads.
                remoteWipeData();
            } else if (notificationType.equals(RECEIVE_ALERT)) {
                fetchAlerts(new String[]{messageId});
            } else if (notificationType.equals(RECEIVE_ESCALATION)) {
                fetchSentMessages(new String[]{messageId});
            } else if (notificationType.equals(VIDEO_VISIT_SESSION_NOTE)) {
                String videoVisitId = notification.getStringExtra(EXTRA_VIDEO_VISIT_ID);
                String videoVisitNoteId = notification.getStringExtra(EXTRA_VIDEO_VISIT_NOTE_ID);
                String videoVisitNoteText = notification.getStringExtra(EXTRA_VIDEO_VISIT_NOTE_TEXT);

                // The save runs on its own thread, so the log lines below may print before the
                // insert finishes.
                saveVideoVisitDetails(videoVisitId, videoVisitNoteId, videoVisitNoteText);
                LogAdapter.info("VideoVisitId " + videoVisitId);
                LogAdapter.info("VideoVisitNoteId " + videoVisitNoteId);
                LogAdapter.info("VideoVisitNoteText: " + videoVisitNoteText);
            } else if (notificationType.equals(SWITCH_SCHEDULE_REQUEST)) {
                String ocScheduleId = notification.getStringExtra(EXTRA_OCSCHEDULE_ID);
                String ocSenderName = notification.getStringExtra(EXTRA_OCSENDER_NAME);

                setIncomingOCNotification(ocSenderName, ocScheduleId);
                LogAdapter.info("OCSender Name " + ocSenderName);
                LogAdapter.info("OCSchedule Id " + ocScheduleId);
            } else if (notificationType.equals(SWITCH_SCHEDULE_CANCEL)) {
                String ocScheduleId = notification.getStringExtra(EXTRA_OCSCHEDULE_ID);
                String ocSenderName = notification.getStringExtra(EXTRA_OCSENDER_NAME);

                setCancelOCNotification(ocSenderName, ocScheduleId);
                LogAdapter.info("OCSender Name " + ocSenderName);
                LogAdapter.info("OCSchedule Id " + ocScheduleId);
            } else if (notificationType.equals(SWITCH_SCHEDULE_RESPONSE)) {
                // This type carries the schedule id under schId, whereas request and cancel use
                // scheduleId.
                String schedule_id = notification.getStringExtra(EXTRA_OC_SCHEDULE_ID);
                String response_from = notification.getStringExtra(EXTRA_OC_RESPONSE_FROM);
                String schedule_start = notification.getStringExtra(EXTRA_OC_SCHEDULE_START);
                String switch_status = notification.getStringExtra(EXTRA_OC_SWITCH_STATUS);

                setOCResponseNotification(response_from, schedule_id, switch_status, schedule_start);
                LogAdapter.info("OCSender Name " + response_from);
                LogAdapter.info("OCSchedule Id " + schedule_id);
                LogAdapter.info("OCSchedule Status " + switch_status);
                LogAdapter.info("OCSchedule Start " + schedule_start);
            } else if (notificationType.equals(MESSAGE_RECALL)) {
                removeRecalledMessage(messageId);
            } else if (notificationType.equals(MESSAGE_SIP_STATUS)) {
                String sipAddress = notification.getStringExtra(CALL_TO);
                // Runs on the calling thread; when call-to is absent the address passed is null.
                MCController.getInstance().initiateRegister(sipAddress);
            } else if (notificationType.equals(MESSAGE_SIP_ACK)) {
                LogAdapter.debug(TAG, "onMessage: FILTER_INIT_CALL_RECEIVER");
                // The Intent with all its copied extras is reused as the broadcast, and
                // LocalBroadcastManager delivers it only to receivers in this process registered
                // for FILTER_INIT_CALL_RECEIVER.
                notification.setAction("FILTER_INIT_CALL_RECEIVER");
                LocalBroadcastManager.getInstance(MobileCare.app).sendBroadcast(notification);
            } else if (notificationType.equals(FORCED_LOGOUT)) {
                String deviceName = notification.getStringExtra(EXTRA_DEVICE_NAME);
                // A missing deviceName becomes an empty string so replaceAll is not called on
                // null.
                if (deviceName == null) {
                    deviceName = "";
                }
                try {
                    // Example: a deviceName of Ward%20Tablet reaches forcedLogout as Ward Tablet;
                    // only NetworkException is caught here, and other exceptions propagate to the
                    // caller.
                    MCController.getInstance().forcedLogout(deviceName.replaceAll("%20", " "));
                } catch (NetworkException e1) {
                    e1.printStackTrace();
                }
            } else if (notificationType.equals(NATIVE_DIALER_PATIENT_LINK)) {
                LogAdapter.debug(TAG, "onMessage: NATIVE_DIALER_PATIENT_LINK");
                // Turns the screen on before the patient-link broadcast is sent.
                wakeUp(context);
                // A new receiver is registered for each patient-link push, just before the
                // broadcast, so it is listening when the Intent is sent.
                NativeFcmBroadcastReceiver nativeFcmBroadcastReceiver = new NativeFcmBroadcastReceiver();
                LocalBroadcastManager.getInstance(MobileCare.app).registerReceiver(nativeFcmBroadcastReceiver, new IntentFilter(PATIENT_LINK_INTENT));

                notification.setAction(PATIENT_LINK_INTENT);
                LocalBroadcastManager.getInstance(MobileCare.app).sendBroadcast(notification);

                // unregister the temporary receiver after a short delay
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // LocalBroadcastManager delivers asynchronously, so the five-second
                            // wait gives the broadcast time to reach the receiver before it is
                            // removed; an interrupt only shortens the wait and the receiver is
                            // still unregistered.
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        LocalBroadcastManager.getInstance(MobileCare.app).unregisterReceiver(nativeFcmBroadcastReceiver);
                    }
                });
                thread.start();
            } else if (notificationType.equals(EXTRA_ACTIVITY_CLEAN_USER_DATA)) {
                String msg = notification.getStringExtra(EXTRA_KEY_CLEAR_USER_DATA_MESSAGE);
                // Same wipe as the remote-wipe type.
                remoteWipeData();
            } else if (notificationType.equals(EXTRA_ACTIVITY_NOTICE_TYPE)) {
                String noticeType = notification.getStringExtra(EXTRA_NOTICE_TYPE);
                String noticeContent = notification.getStringExtra(EXTRA_ACTIVITY_NOTICE_CONTENT);
                // Both fields must be non-null and non-empty; otherwise the notice is neither
                // saved nor shown.
                if ((noticeContent != null && !noticeContent.isEmpty()) &&
                        (noticeType != null && !noticeType.isEmpty())) {
                    // 1. save the notice to shared-pref
                    MCController.getInstance().saveNoticeToPreference(context, noticeType, noticeContent);
                    // 2. display the notification to the user in home screen.
                    MCController.getInstance().displayNoticeNotification(context, noticeType, noticeContent);
                }
            } else if (notificationType.equals(EXTRA_ACTIVITY_UPDATE_TYPE)) {
                String updateMessage = notification.getStringExtra(EXTRA_KEY_UPDATE_MESSAGE);
                String updateType = notification.getStringExtra(EXTRA_KEY_UPDATE_TYPE);
                String updateNotificationPriority = notification.getStringExtra(EXTRA_KEY_UPDATE_PRIORITY);
                String updatedVersion = notification.getStringExtra(EXTRA_KEY_UPDATE_ANDROID_APP_VERSION);

                // Version, message and type must all be non-empty before anything is saved; the
                // priority extra is not checked.
                if ((updatedVersion != null && !updatedVersion.isEmpty()) &&
                        (updateMessage != null && !updateMessage.isEmpty()) &&
                        (updateType != null && !updateType.isEmpty())) {

                    MCController.getInstance().saveUpdateNotificationToPreference(context, updateMessage, updateType, updatedVersion, "0");
                    // display the update as notice to user
                    MCController.getInstance().displayUpdateNotification(context);
                }
            } else if (notificationType.equals(EXTRA_ACTIVITY_PRESENCE_TYPE)) {
                // Example: title Status with userMessage Set to away shows a notice headed Status
                // with body Set to away; without a title the heading is an empty string, and an
                // empty userMessage shows nothing.
                String message = "";
                String msg = notification.getStringExtra(EXTRA_KEY_MESSAGE);
                if (notification.hasExtra(EXTRA_KEY_TITLE)) {
                    message += notification.getStringExtra(EXTRA_KEY_TITLE);
                }
                if (msg != null && !msg.isEmpty()) {
                    // display the notification to the user in home screen.
                    MCController.getInstance().displayNoticeNotification(context, message, msg);
                }

            } else {   //Notification type is invalid
                LogAdapter.error(TAG, "Invalid FCM notification type: " + notificationType);
            }
        }
    }

    /**
     * Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the lock is released straight
     * after, so it is not held while the broadcast is handled; newWakeLock and acquire require the
     * WAKE_LOCK permission.
     */
    private static void wakeUp(Context context) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl =
                pm.newWakeLock
                        (PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, "MCNewMessage");
        wl.acquire();

        wl.release();
    }

    /**
     * Inserts in the background; storage, network and I/O failures are logged through
     * LogAdapter.trace and not retried.
     */
    private static void saveVideoVisitDetails(final String videoVisitId, final String videoVisitNoteId, final String videoVisitNoteText) {
        Thread videoVisitDetailsThread = new Thread() {

            @Override
            public void run() {

                try {
                    MCController.getInstance().insertVideoVisitDetails(videoVisitId, videoVisitNoteText);

                } catch (NetworkException | UnavailableStorageException | IOException e) {

                    LogAdapter.trace("saveVideoVisitDetails", e);
                }
            }

        };
        videoVisitDetailsThread.start();
    }

    /**
     * Uses the same pattern as the other fetch helpers: one new thread per push, with failures
     * printed and dropped, and nothing returned to the caller.
     */
    private static void fetchAlerts(final String[] messageId) {
        Thread alertThread = new Thread() {

            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchPendingAlerts(messageId);
                } catch (NetworkException | UnavailableStorageException | IOException e) {
                    e.printStackTrace();
                }
            }
        };
        alertThread.start();
    }

    /**
     * Request the stored messages on server for provided ids.
     *
     * @param messageId List of message Ids to fetch
     */
    private static void fetchMessages(final String[] messageId) {
        // Each catch logs through LogAdapter with its own label so the failure type shows in the
        // logs; no retry is made.
        Thread fetchMessagesThread = new Thread() {

            @Override
            public void run() {

                try {
                    MCController.getInstance().fetchMessages(messageId);
                } catch (NetworkException e) {
                    LogAdapter.trace("Network exception in fetchMessages", e);
                } catch (IOException e) {
                    LogAdapter.trace("IOException in fetchMessages", e);
                } catch (UnavailableStorageException e) {
                    LogAdapter.trace("UnavailableStorageException in fetchMessages", e);
                }
            }

        };
        fetchMessagesThread.start();

    }

    /**
     * Threads are unnamed and not tracked, so several pushes in quick succession run their fetches
     * concurrently and in no fixed order.
     */
    private static void fetchSentMessages(final String[] messageId) {

        Thread fetchSentMessagesThread = new Thread() {

            @Override
            public void run() {

                try {
                    MCController.getInstance().fetchSentMessages(messageId);
                } catch (NetworkException | IOException e) {
                    e.printStackTrace();
                }
            }

        };
        fetchSentMessagesThread.start();
    }

    /* Message has been received by server. */
    private static void fetchDeliveryReport(final String[] messageId) {

        // Runs in the background; failures are printed and the delivery report is not fetched
        // again from here.
        Thread statusThread = new Thread() {

            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchMessageDeliveryReports(messageId);
                } catch (NetworkException | UnavailableStorageException | IOException e) {
                    e.printStackTrace();
                }

            }
        };
        statusThread.start();
    }

    /* Message has been read by receiver. */
    private static void fetchReadReport(final String[] messageId) {
        // Same background pattern as fetchDeliveryReport, calling the read-report fetch instead.
        Thread readThread = new Thread() {

            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchMessageReadReports(messageId);
                } catch (NetworkException | UnavailableStorageException | IOException e) {
                    e.printStackTrace();
                }

            }
        };
        readThread.start();
    }

    /**
     * Response reports follow the same one-thread-per-push pattern as delivery and read reports.
     */
    private static void fetchResponseReport(final String[] messageId) {
        Thread readThread = new Thread() {

            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchMessageResponseReports(messageId);
                } catch (NetworkException | UnavailableStorageException | IOException e) {
                    e.printStackTrace();
                }

            }
        };
        readThread.start();
    }

    /* Remove recalled message from storage */
    private static void removeRecalledMessage(final String messageId) {

        // Removes the message by id in the background; a null messageID is passed through
        // unchanged.
        Thread remove_thread = new Thread() {

            @Override
            public void run() {
                try {
                    MCController.getInstance().removeRecalledMessage(messageId);
                } catch (NetworkException | UnavailableStorageException | IOException e) {
                    e.printStackTrace();
                }

            }
        };
        remove_thread.start();
    }

    /* Wipe the local user data. */
    private static void remoteWipeData() {
        // Runs synchronously, so handleNotificationPayload returns only after remoteWipe does.
        MCController.getInstance().remoteWipe(true);
    }

    /**
     * The sender name and schedule id are passed as received; either is null when the push omitted
     * it.
     */
    private static void setIncomingOCNotification(final String ocSenderName, final String ocScheduleId) {

        Thread OCthread = new Thread() {

            @Override
            public void run() {

                try {
                    MCController.getInstance().setIncomingOCNotification(ocSenderName, ocScheduleId);
                } catch (NetworkException | IOException e) {
                    e.printStackTrace();
                }
            }

        };
        OCthread.start();
    }

    /**
     * Forwards to MCController.setCancelCNotification, whose name differs slightly from this
     * helper's.
     */
    private static void setCancelOCNotification(final String ocSenderName, final String ocScheduleId) {

        Thread OCCancelthread = new Thread() {

            @Override
            public void run() {

                try {
                    MCController.getInstance().setCancelCNotification(ocSenderName, ocScheduleId);
                } catch (NetworkException | IOException e) {
                    e.printStackTrace();
                }
            }

        };
        OCCancelthread.start();
    }

    /**
     * Arguments go to MCController in this order: response sender, schedule id, status, then start
     * time.
     */
    private static void setOCResponseNotification(final String ocResponseFrom, final String ocScheduleId, final String ocResponseStatus, final String ocScheduleStart) {

        Thread OCthread = new Thread() {

            @Override
            public void run() {

                try {
                    MCController.getInstance().setOCResponseNotification(ocResponseFrom, ocScheduleId, ocResponseStatus, ocScheduleStart);
                } catch (NetworkException | IOException e) {
                    e.printStackTrace();
                }
            }

        };
        OCthread.start();
    }

}
