package com.fenranex.aconyx.mcf.fcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Registers for FCM services and register the device to application server.
 */
public final class FCMAdapter {

    private static final String TAG = "FCMAdapter";
    private static final String RETRY_INTENT = "com.fenranex.aconyx.mcf.fcm.RETRY_FCM";
    private static final String RETRY_TOKEN = "com.fenranex.aconyx.mcf.fcm.token";

    /**
     * Delay before the next SERVICE_NOT_AVAILABLE retry. It is shared across the class and doubled
     * after each retry is scheduled, e.g. 5000, then 10000, then 20000 ms.
     */
    private static int sBackoffMs = 5000;

    /**
     * Static state written by startFCM and read by registerToServer on another thread. A later
     * startFCM overwrites it for every caller.
     */
    private static String sSenderId, sServerUrl;
    private static Context sContext;

    private static FCMAdapter sFCMAdapterInstance;
    private static String sSessionId;
    private static String sUser;
    private static String sAccountNo;

    private FCMAdapter(Context context) {
        sContext = context;
    }

    /**
     * @return returns FCMAdapter object
     */
    public static synchronized FCMAdapter getInstance(Context context) {
        // The context is kept only when the instance is first created. Later calls ignore their
        // argument until stopFCM clears the instance.
        if (sFCMAdapterInstance == null) {
            sFCMAdapterInstance = new FCMAdapter(context);
        }

        return sFCMAdapterInstance;
    }

    public static String getSenderId() {
        return sSenderId;
    }

    /**
     * Fetches the FCM token and registers it with the application server
     *
     * @param serverUrl   application server Url
     * @param accountNo   account no
     * @param user        user name
     * @param sessionId   authentication token
     * @param googleAppId sender id
     */
    public void startFCM(String serverUrl, String accountNo, String user, String sessionId, String googleAppId) {
        sServerUrl = serverUrl;
        sAccountNo = accountNo;
        sUser = user;
        sSessionId = sessionId;
        sSenderId = googleAppId;

        // Values are stored before these checks, so a thrown NullPointerException still leaves
        // them assigned. sessionId and accountNo are not checked and may be null.
        checkNotNull(sSenderId, "Sender Id");
        checkNotNull(sServerUrl, "Server Url");
        checkNotNull(sUser, "User");

        // The token arrives asynchronously. A failed fetch is only logged, and a null or empty
        // token is ignored without a retry.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            LogAdapter.error(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        if (token != null && !token.equalsIgnoreCase("")) {
                            FCMAdapter.this.onRegistered(token);
                        }
                    }
                });
    }

    /**
     * removes the id from device
     */
    public void stopFCM() {
        // Cleared at once so the next getInstance builds a new instance with a new context. Token
        // deletion runs on a background thread, and its failures are only logged.
        sFCMAdapterInstance = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MCUtil.isFCMEnabledForDevice(MobileCare.app)) {
                    try {
                        Tasks.await(FirebaseMessaging.getInstance().deleteToken());
                        MCController.getInstance().removeFCMfromPreference(MobileCare.app);
                        LogAdapter.debug(TAG, "run: FCM deleted");
                    } catch (Exception e) {
                        LogAdapter.debug(TAG, "stopFCM: unable to delete FCM Instance");
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    /**
     * Method called once the FCM registration token is available.
     *
     * @param fcmRegId FCM registration id
     */
    public void onRegistered(final String fcmRegId) {
        LogAdapter.info("Device registered: regId = " + fcmRegId);
        // Saved before server registration, so the token is kept locally even if the server call
        // fails.
        MCController.getInstance().saveFCMIdToPreference(sContext, fcmRegId);
        registerToServer(fcmRegId);
    }

    /**
     * Method called in case of registration errors.
     * - SERVICE_NOT_AVAILABLE error is handled in this method by making a retry.
     *
     * @param errorId an error message
     */
    public void onError(String errorId) {
        LogAdapter.info("Received error: " + errorId);
        if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
            retryFCMAction();
        }
    }

    /**
     * Method to register with application server.
     *
     * @param regId FCM registration id
     */
    public static void registerToServer(final String regId) {
        // Without a user the token is saved but not sent. The server call runs on its own thread,
        // and a failure is only logged.
        if (sUser == null) { // Not logged in
            return;
        }
        new Thread() {
            @Override
            public void run() {
                if (!ServerUtilities.register(sContext, regId, sAccountNo, sUser, sSessionId, sServerUrl)) {
                    LogAdapter.error(TAG, "FCM registerToServer failed");
                }
            }
        }.start();
    }

    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                    name + " can't be null. Make sure you have provided valid value for it.");
        }
    }

    private void retryFCMAction() {
        // Using AlarmManager to retry after 'sBackoffMs' milliseconds, doubling the delay each time
        long backoffTimeMs = sBackoffMs;
        long nextAttempt = SystemClock.elapsedRealtime() + backoffTimeMs;

        Intent intent = new Intent(RETRY_INTENT);
        intent.putExtra("token", RETRY_TOKEN);

        PendingIntent retryPIntent =
                MCController.getPendingIntentForBroadcast(sContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);

        // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze. ELAPSED_REALTIME does
        // not wake the device, so the retry may wait until it is awake.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, nextAttempt, retryPIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, nextAttempt, retryPIntent);
        }

        sBackoffMs *= 2;
    }
}
