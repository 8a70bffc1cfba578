/*
 * Handles Google Cloud Messaging callbacks for the app. Registration, unregistration and error
 * callbacks go to the GCMAdapter singleton. Incoming messages are checked against the current app
 * user and then routed by their messageType extra to a private helper. Each helper except the
 * remote wipe starts its own new thread and calls one MCController singleton method there.
 * Exceptions from that work are logged or printed and then dropped, so the sender gets no feedback
 * and nothing is retried.
 */
package com.fenranex.aconyx.mc;

import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.gcm.GCMAdapter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;

/**
* GCM intent service.
*/
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Extra keys read in onMessage. The messageType value picks the branch, messageID is the
     * server id, and userName must match the signed-in user.
     */
    private static final String EXTRA_MESSAGE_TYPE = "messageType";

    private static final String EXTRA_MESSAGE_Id = "messageID";

    private static final String EXTRA_USER_NAME = "userName";

    /**
     * Accepted values of the messageType extra. Each string selects exactly one branch of
     * onMessage, and an unknown value is logged as an error.
     */
    private static final String RECEIVE_PAGER = "receive-pager";

    private static final String PAGER_STATUS_REPORT = "pager-status-report";

    private static final String PAGER_READ_REPORT = "pager-read-report";

    private static final String PAGER_RESPONSE_REPORT = "pager-response-report";

    private static final String RECEIVE_ESCALATION = "thread-indicator";

    private static final String VIDEO_VISIT_SESSION_NOTE = "virtual-visit-session-note";

    /**
     * Extra keys present only on video visit session note messages.
     */
    private static final String EXTRA_VIDEO_VISIT_ID ="virtualVisitId";

    private static final String EXTRA_VIDEO_VISIT_NOTE_ID ="noteId";

    private static final String EXTRA_VIDEO_VISIT_NOTE_TEXT ="note";

    private static final String REMOTE_WIPE = "remote-wipe";

    private static final String RECEIVE_ALERT = "get_alerts_response";

    private static final String SWITCH_SCHEDULE_REQUEST = "switch-schedule-request";

    private static final String SWITCH_SCHEDULE_CANCEL = "switch-schedule-cancel";

    private static final String SWITCH_SCHEDULE_RESPONSE = "switch-request-status";

    /**
     * Extra keys present only on switch-schedule messages. switchStatus is compared with "1" to
     * decide between Accepted and Declined.
     */
    private static final String EXTRA_OCSENDER_NAME = "requestSender";

    private static final String EXTRA_OCSCHEDULE_ID = "scheduleId";

    private static final String EXTRA_OCRESPONSE_FROM = "responseFrom";

    private static final String EXTRA_OCSWITCH_STSTUS = "switchStatus";

    private static final String EXTRA_OCSCHEDULE_START = "scheduleStart";

    /**
     * Mobile care GCM intent service constructor.
     */
    public GCMIntentService() {
        // Sender id handed to the GCM base service, which it uses for registration.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(final Context context, final String regId) {

        // The adapter is fetched per callback with the service context and receives the new
        // registration id.
        GCMAdapter gcmAdapter = GCMAdapter.getInstance(context);
        gcmAdapter.onRegistered(regId);
    }

    @Override
    protected void onError(final Context context, final String errorId) {

        // A missing Google account is only logged here. Every other error id is passed on to the
        // adapter.
        if ("ACCOUNT_MISSING".equals(errorId)) {
            LogAdapter.error("Google account is missing");

        } else {

            GCMAdapter gcmAdapter = GCMAdapter.getInstance(context);
            gcmAdapter.onError(errorId);
        }
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {

        LogAdapter.info("GCM notification received");

        // These three extras are read for every message type. Most branches use messageID alone as
        // the id to fetch.
        String notificationType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        String messageId = intent.getStringExtra(EXTRA_MESSAGE_Id);
        String recipientId = intent.getStringExtra(EXTRA_USER_NAME);

        LogAdapter.info("notificationType " + notificationType);
        LogAdapter.info("MessageId " + messageId);
        LogAdapter.info("userName: " + recipientId);

        // Messages addressed to any other user are ignored after the info logs above. This keeps
        // one user's data from being fetched or wiped for another account on the same device.
        if(recipientId.equals(MobileCare.getAppUser().getUserId())){
            if (notificationType.equals(RECEIVE_PAGER)) {
                // The controller fetch methods take arrays, so the single id is wrapped in a
                // one-element array.
                String[] messageIds = { messageId };
                fetchPagers(messageIds);

            } else if (notificationType.equals(PAGER_STATUS_REPORT)) {
                String[] pagerIds = { messageId };
                fetchDeliveryReport(pagerIds);

            } else if (notificationType.equals(PAGER_READ_REPORT)) {
                String[] pagerIds = { messageId };
                fetchReadReport(pagerIds);

            } else if (notificationType.equals(PAGER_RESPONSE_REPORT)) {
                String[] pagerIds = { messageId };
                fetchResponseReport(pagerIds);

            } else if (notificationType.equals(REMOTE_WIPE)) {

                // Unlike the other branches, the wipe is called directly in onMessage instead of
                // on a new thread.
                remoteWipeData();

            } else if (notificationType.equals(RECEIVE_ALERT)) {
                String[] alertIds = { messageId };
                fetchAlerts(alertIds);

            }else if (notificationType.equals(RECEIVE_ESCALATION)) {
                String[] messageIds = { messageId };
                fetchSentMessages(messageIds);

            }else if(notificationType.equals(VIDEO_VISIT_SESSION_NOTE)){
                // Video visit messages carry their own extras. Only the visit id and the note text
                // reach the controller, through saveVideoVisitDetails.
                String videoVisitId =  intent.getStringExtra(EXTRA_VIDEO_VISIT_ID);
                String videoVisitNoteId = intent.getStringExtra(EXTRA_VIDEO_VISIT_NOTE_ID);
                String videoVisitNoteText =  intent.getStringExtra(EXTRA_VIDEO_VISIT_NOTE_TEXT);

                saveVideoVisitDetails(videoVisitId,videoVisitNoteId,videoVisitNoteText);

                // These logs run after the worker thread has started, so they may interleave with
                // its output.
                LogAdapter.info("VideoVisitId " + videoVisitId);
                LogAdapter.info("VideoVisitNoteId " + videoVisitNoteId);
                LogAdapter.info("VideoVisitNoteText: " + videoVisitNoteText);

            }else if(notificationType.equals(SWITCH_SCHEDULE_REQUEST)){
                // A schedule switch request and its cancellation both read the same two extras,
                // the schedule id and the sender name.
                String ocScheduleId =  intent.getStringExtra(EXTRA_OCSCHEDULE_ID);
                String ocSenderName = intent.getStringExtra(EXTRA_OCSENDER_NAME);

                setIncomingOCNotification(ocSenderName, ocScheduleId);

                LogAdapter.info("OCSender Name " + ocSenderName);
                LogAdapter.info("OCSchedule Id " + ocScheduleId);

            }else if(notificationType.equals(SWITCH_SCHEDULE_CANCEL)){
                String ocScheduleId =  intent.getStringExtra(EXTRA_OCSCHEDULE_ID);
                String ocSenderName = intent.getStringExtra(EXTRA_OCSENDER_NAME);

                setCancelOCNotification(ocSenderName, ocScheduleId);

                LogAdapter.info("OCSender Name " + ocSenderName);
                LogAdapter.info("OCSchedule Id " + ocScheduleId);

            }else if(notificationType.equals(SWITCH_SCHEDULE_RESPONSE)){
                String ocScheduleId =  intent.getStringExtra(EXTRA_OCSCHEDULE_ID);
                String ocResponseFrm = intent.getStringExtra(EXTRA_OCRESPONSE_FROM);
                String ocTime = intent.getStringExtra(EXTRA_OCSCHEDULE_START);
                String ocStatus = intent.getStringExtra(EXTRA_OCSWITCH_STSTUS);

                // The numeric status is mapped to a label. For example, "1" gives "Accepted", and
                // "0" or any other string gives "Declined".
                if(ocStatus.equals("1")){
                    setOCResponseNotification(ocResponseFrm, ocScheduleId, "Accepted" ,ocTime);
                }else {
                    setOCResponseNotification(ocResponseFrm, ocScheduleId, "Declined" , ocTime);
                }

                LogAdapter.info("OCSender Name " + ocResponseFrm);
                LogAdapter.info("OCSchedule Id " + ocScheduleId);
                LogAdapter.info("OCSchedule Status " + ocStatus);
                LogAdapter.info("OCSchedule Start "+ ocTime);

            }else {
                // Reached for an unrecognised type that is addressed to the current user.
                LogAdapter.error("Invalid GCM notification type: " + notificationType);
            }
        }
    }

    /**
     * Runs the insert on a new thread, since it can involve network and storage work. Failures are
     * written through LogAdapter.trace, while the other helpers use printStackTrace.
     */
    private void saveVideoVisitDetails(final String videoVisitId ,final String visitNoteId ,final String visitNotes){
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().insertVideoVisitDetails(videoVisitId, visitNotes);
                } catch (NetworkException exception) {
                    LogAdapter.trace("saveVideoVisitDetails", exception);
                } catch (IOException exception) {
                    LogAdapter.trace("saveVideoVisitDetails", exception);
                } catch (UnavailableStorageException exception) {
                    LogAdapter.trace("saveVideoVisitDetails", exception);
                }
            }
        }.start();

    }

    /**
     * Fetches the alerts named by the given ids on a new thread. Network, IO and storage failures
     * are printed and swallowed.
     */
    private void fetchAlerts(final String[] alertIds){
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchPendingAlerts(alertIds);
                } catch (NetworkException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();

                } catch (UnavailableStorageException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onUnregistered(final Context context, final String regId) {

        // Mirrors onRegistered: the adapter is told which registration id was removed.
        GCMAdapter gcmAdapter = GCMAdapter.getInstance(context);
        gcmAdapter.onUnregistered(regId);
    }

    /**
     * Starts an unpooled thread per notification, so a burst of pager messages gives one thread
     * each. Failures are printed and not retried.
     */
    private void fetchPagers(final String[] pagerIds) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchPagers(pagerIds);
                } catch (NetworkException exception) {
                    exception.printStackTrace();

                } catch (IOException exception) {
                    exception.printStackTrace();

                } catch (UnavailableStorageException exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Only network and IO failures are caught here, because this controller call is not declared
     * to throw UnavailableStorageException.
     */
    private void fetchSentMessages(final String[] messageIds) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchSentMessages(messageIds);
                } catch (NetworkException exception) {
                    exception.printStackTrace();

                } catch (IOException exception) {
                    exception.printStackTrace();

                }
            }
        }.start();
    }

    /**
     * Fetches delivery reports for the given pager ids on a new thread, using the same error
     * handling as fetchPagers.
     */
    private void fetchDeliveryReport(final String[] pagerIds) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchPagerDeliveryReports(pagerIds);
                } catch (NetworkException exception) {
                    exception.printStackTrace();

                } catch (IOException exception) {
                    exception.printStackTrace();

                } catch (UnavailableStorageException exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Fetches read reports for the given pager ids on a new thread.
     */
    private void fetchReadReport(final String[] pagerIds) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchPagerReadReports(pagerIds);
                } catch (NetworkException exception) {
                    exception.printStackTrace();

                } catch (IOException exception) {
                    exception.printStackTrace();

                } catch (UnavailableStorageException exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Fetches response reports for the given pager ids on a new thread.
     */
    private void fetchResponseReport(final String[] pagerIds) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().fetchPagerResponseReports(pagerIds);
                } catch (NetworkException exception) {
                    exception.printStackTrace();

                } catch (IOException exception) {
                    exception.printStackTrace();

                } catch (UnavailableStorageException exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Passes the sender name and schedule id of an incoming switch request to the controller on a
     * new thread. Only network and IO failures are caught.
     */
    private void setIncomingOCNotification(final String senderName,final  String sheduleId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().setIncomingOCNotification(senderName, sheduleId);

                } catch (NetworkException exception) {
                    exception.printStackTrace();

                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same shape as setIncomingOCNotification, but it calls the controller's cancel variant.
     */
    private void setCancelOCNotification(final String senderName,final  String sheduleId) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().setCancelCNotification(senderName, sheduleId);

                } catch (NetworkException exception) {
                    exception.printStackTrace();

                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The responseStatus passed in is the "Accepted" or "Declined" label chosen in onMessage, not
     * the raw switchStatus value.
     */
    private void setOCResponseNotification(final String senderName,final  String sheduleId,final String responseStatus,final  String startTime) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().setOCResponseNotification(senderName, sheduleId, responseStatus, startTime);

                } catch (NetworkException exception) {
                    exception.printStackTrace();

                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The wipe is requested with the flag set to true, synchronously on the caller's thread.
     */
    private void remoteWipeData() {

        MCController.getInstance().remoteWipe(true);
    }
}
