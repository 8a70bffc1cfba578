/*
 * Registers the device with Pushy, then sends the resulting id to the application server on a new
 * thread. One shared instance holds the context. startPushy stores the server, account, user and
 * session values in static fields that the background thread reads later, so a second call made
 * before that thread runs changes what it sends.
 */
package com.fenranex.aconyx.mcf.fcm;

import android.content.Context;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import me.pushy.sdk.Pushy;

public final class PushyAdapter {

    private static final String TAG = "PushyAdapter";
    private static String sSenderId, sServerUrl;
    private static Context sContext;

    private static PushyAdapter sPushyAdapterInstance;
    private static String sSessionId;
    private static String sUser;
    private static String sAccountNo;

    private PushyAdapter(Context context) {
        sContext = context;
    }

    /**
     * @return returns PushyAdapter object
     */
    public static synchronized PushyAdapter getInstance(Context context) {
        // The context is kept only on the first call; later calls return the existing instance and
        // ignore the context they pass.
        if (sPushyAdapterInstance == null) {
            sPushyAdapterInstance = new PushyAdapter(context);
        }

        return sPushyAdapterInstance;
    }


    /**
     * Registers the device with Pushy and with the application server
     *
     * @param serverUrl   application server Url
     * @param accountNo   account no
     * @param user        user name
     * @param sessionId   authentication token
     * @param googleAppId sender id
     */
    public void startPushy(String serverUrl, String accountNo, String user, String sessionId, String googleAppId) {
        sServerUrl = serverUrl;
        sAccountNo = accountNo;
        sUser = user;
        sSessionId = sessionId;
        sSenderId = googleAppId;

        // Only the sender id, server URL and user are checked; a null account number or session id
        // is passed on to the server call unchanged.
        checkNotNull(sSenderId, "Sender Id");
        checkNotNull(sServerUrl, "Server Url");
        checkNotNull(sUser, "User");

        try {
            // Runs on the caller's thread. Any exception here is printed and swallowed, so
            // startPushy returns normally and no server registration is made.
            String pushy_registration_id = Pushy.register(sContext);
            // A null or empty id skips server registration without writing any log.
            if (pushy_registration_id != null && !pushy_registration_id.equalsIgnoreCase("")) {
                LogAdapter.info("Pushy reistered with id: " + pushy_registration_id);
                registerToServer(pushy_registration_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Method to register with application server.
     *
     * @param regId Pushy registration id
     */
    private static void registerToServer(final String regId) {

        // Each call starts its own thread; a failed server registration is only logged and is not
        // retried.
        new Thread() {
            @Override
            public void run() {
                if (!ServerUtilities.registerPushyIdOnServer(sContext, regId, sAccountNo, sUser, sSessionId, sServerUrl)) {
                    LogAdapter.error(TAG, "Pushy ServerRegistration failed");
                }
            }
        }.start();
    }

    /**
     * Throws NullPointerException with a message naming the missing value, before any registration
     * is attempted.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                    name + " can't be null. Make sure you have provided valid value for it.");
        }
    }

}
