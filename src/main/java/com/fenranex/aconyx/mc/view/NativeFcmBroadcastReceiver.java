/*
 * Reacts to a broadcast carrying a patient link by tying a floating chat-head service and a
 * patient-detail notification to the phone call that follows. onReceive acts only when the
 * "patient-id-link" extra is present and both the phone-state and draw-over-apps permission checks
 * pass. It then resolves the link to a chart, starts an async fetch of the patient details, and
 * registers a PhoneStateListener. Ringing starts and binds ChatHeadService, going off-hook after
 * ringing posts notification 7 with the fetched details, and idle stops the service and cancels
 * the notification. The listener, the binding state and the notification manager are fields shared
 * by these callbacks.
 */
package com.fenranex.aconyx.mc.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.PatientLinkReceiver;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.service.ChatHeadService;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;

public class NativeFcmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NativeFcmBroadcastRecei";
    /**
     * Taken from the application object when the receiver instance is created, so it does not
     * depend on the Context passed to onReceive.
     */
    final TelephonyManager telephonyManager = (TelephonyManager) MobileCare.app.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Listener registered by the latest matching broadcast on this receiver instance; the next
     * matching broadcast unregisters it before registering its own.
     */
    private PhoneStateListener phoneStateListener;
    /**
     * Set by mConnection once ChatHeadService is bound; bound decides whether the idle branch
     * calls unbindService.
     */
    private ChatHeadService chatHeadService;
    private boolean bound;
    /**
     * Created by setNotification on first use, so it stays null until a notification has been
     * posted; the idle branch cancels only when it is non-null.
     */
    private NotificationManager notificationManager;


    /**
     * Builds the service intent, the detail fetch and the call-state listener in that order,
     * because the listener captures all three. Nothing happens when the link extra is missing or
     * either permission check fails.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String patientId = intent.getStringExtra("patient-id-link");
        LogAdapter.debug(TAG, "onMessage: " + patientId);
        if (patientId != null && PermissionHelper.validateReadPhoneStatePermission(context) &&
                PermissionHelper.validateDrawOverOtherApps(context)) {
            LogAdapter.debug(TAG, "onMessage: before service");
            Intent serviceintent = new Intent(context, ChatHeadService.class);

            // All extras of the incoming broadcast, the patient link among them, are copied to the
            // service intent. getExtras() cannot be null here, since the link extra was read from
            // it.
            serviceintent.putExtras(intent.getExtras());
            LogAdapter.debug(TAG, "onMessage: after service");

            // Removes the listener of an earlier broadcast, so only one listener drives the
            // service and the notification.
            if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
            }

            // Resolves the link id to the chart whose patient id and MRN become the two parameters
            // of the detail fetch.
            EChartReportAttachment echartByPatientId = MCController.getInstance().patientLinkToEchart(patientId);

            PopulatePatientDetailsAsyncTask task = new PopulatePatientDetailsAsyncTask();
            // Patient details are fetched on the thread pool while waiting for the call, and
            // shown only once the call goes off-hook. The result is null if the fetch failed.
            AsyncTask<String, Void, EChartPatientDetails> asyncTaskTemp = task
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            echartByPatientId.getPatientId(), echartByPatientId.getPatientMRN());

            // Its callbacks share serviceintent, task and asyncTaskTemp from this call, plus the
            // receiver's fields.
            phoneStateListener = new PhoneStateListener() {
                // Previous and latest call states. 0 is TelephonyManager.CALL_STATE_IDLE, so
                // oldState != 0 means the line was ringing or off-hook just before.
                int oldState = 0;
                int currentState = 0;

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);

                    // Shifted before the switch. For a ring that is answered and then hung up, the
                    // callbacks see RINGING with old 0, OFFHOOK with old RINGING, then IDLE with
                    // old OFFHOOK.
                    oldState = currentState;
                    currentState = state;

                    LogAdapter.debug(TAG, "onCallStateChanged() called with: oldState = [" + oldState + "]"
                            + ", currentState = [" + currentState + "], incomingNumber = [" + incomingNumber + "]");

                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:

                            try {
                                // Tears down only when leaving an active state, such as OFFHOOK to
                                // IDLE or an unanswered RINGING to IDLE. An IDLE report with
                                // oldState 0 keeps the listener registered.
                                if (oldState != 0) {
                                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                                    // A service that is both started and bound is destroyed only
                                    // after it is stopped and all bindings are released, so
                                    // stopService and unbindService are both needed.
                                    context.stopService(serviceintent);
                                    if (bound) {
                                        context.unbindService(mConnection);
                                    }
                                }

                                // Id 7 is the notification posted by setNotification. It is
                                // cancelled every time the line becomes idle, and a fetch still
                                // running no longer posts it.
                                task.answeredContext = null;
                                if (notificationManager != null) {
                                    notificationManager.cancel(7);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;

                        case TelephonyManager.CALL_STATE_OFFHOOK:

                            // An outgoing call goes from idle straight to off-hook and gets no
                            // notification. An answered ring does, at once if the fetch has ended,
                            // else when it ends.
                            if (oldState != 0) {
                                try {
                                    // get() returns at once here because the task has FINISHED;
                                    // its value is null when the fetch failed.
                                    if (asyncTaskTemp.getStatus() == AsyncTask.Status.FINISHED) {
                                        setNotification(context, patientId, asyncTaskTemp.get());
                                    } else {
                                        // These hand the posting over to onPostExecute, which
                                        // checks answeredContext when the fetch ends.
                                        task.answeredPatientId = patientId;
                                        task.answeredContext = context;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            break;

                        case TelephonyManager.CALL_STATE_RINGING:
                            // Starts the service only for a ring that follows idle. A second call
                            // ringing during an off-hook call has oldState OFFHOOK and starts
                            // nothing.
                            if (oldState == 0) {
                                // Started and also bound, the service outlives the binding until
                                // the idle branch stops it. BIND_AUTO_CREATE lets the bind create
                                // the service if the start has not done so yet.
                                try {
                                    // start service
                                    context.startService(serviceintent);
                                    // bind service
                                    context.bindService(serviceintent, mConnection, Context.BIND_AUTO_CREATE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            };

            // Registered for call state only. It stays registered after onReceive returns, until
            // an idle transition or a later broadcast removes it.
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Posts notification id 7, replacing any earlier one with that id. The body reads name | age
     * yr | gender | address, for example "name | 42 yr | F | address", under the title "Patient
     * Detail Received". Tapping it broadcasts PATIENT_LINK_NOTIFICATION_INTENT to
     * PatientLinkReceiver with the same patient id.
     */
    private void setNotification(Context context, String patientId, EChartPatientDetails eChartPatientDetails) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String contentText = eChartPatientDetails.getFullName() + " | " + eChartPatientDetails.getAge()
                + " yr | " + eChartPatientDetails.getGender() + " | " + eChartPatientDetails.getAddress() ;
        String summaryText = "Patient Detail Received";

        Intent intent = new Intent("PATIENT_LINK_NOTIFICATION_INTENT");
        intent.setClass(context, PatientLinkReceiver.class);
        intent.putExtra("patient-id-link", patientId);

        // Pending intents that differ only in extras count as the same intent. FLAG_CANCEL_CURRENT
        // drops the earlier one with request code 0, so a tap carries the latest patient id.
        PendingIntent pendingNotificationIntent = MCController.getPendingIntentForBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // setAutoCancel(false) leaves the notification in place after a tap; the idle branch
        // removes it with cancel(7).
        NotificationCompat.Builder mBuilder = MCController.getNotificationBuilder(context)
                .setSmallIcon(R.drawable.ic_assignment_black_24dp)
                .setContentIntent(pendingNotificationIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setVibrate(new long[0]);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);

        Notification n = bigTextStyle.bigText(contentText).setBigContentTitle(summaryText).build();

        MCController.createNotificationChannel(context, notificationManager);
        notificationManager.notify(7, n);
    }

    /**
     * On connect it keeps the service instance, sets bound and minimizes the chat head at once. On
     * disconnect it only clears bound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            LogAdapter.debug(TAG, "onServiceConnected: service Binded");
            // We've binded to LocalService, cast the IBinder and get LocalService instance
            ChatHeadService.LocalBinder binder = (ChatHeadService.LocalBinder) service;
            chatHeadService = binder.getService();
            bound = true;
            chatHeadService.minimize();

        }

        public void onServiceDisconnected(ComponentName name) {

            LogAdapter.debug(TAG, "onServiceDisconnected: ");
            bound = false;
        }
    };

    /**
     * Takes patient id then MRN. Returns null when the fetch throws a network or I/O error. A call
     * answered before the fetch ends sets the answered fields, and the notification is posted then.
     */
    private class PopulatePatientDetailsAsyncTask extends AsyncTask<String, Void, EChartPatientDetails> {

        /**
         * answeredContext also serves as the flag that onPostExecute checks. answeredPatientId is
         * read only while answeredContext is set.
         */
        private Context answeredContext;
        private String answeredPatientId;

        PopulatePatientDetailsAsyncTask() {

        }

        protected EChartPatientDetails doInBackground(String... params) {
            EChartPatientDetails eChartPatientDetails = null;
            try {
                eChartPatientDetails = MCController.getInstance().fetchEchartPatientDetail(
                        params[0], params[1]);
            } catch (NetworkException | IOException e) {
                e.printStackTrace();
            }
            return eChartPatientDetails;
        }

        @Override
        protected void onPostExecute(EChartPatientDetails eChartPatientDetails) {
            if (answeredContext != null) {
                try {
                    setNotification(answeredContext, answeredPatientId, eChartPatientDetails);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
