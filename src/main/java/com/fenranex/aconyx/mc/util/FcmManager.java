/*
 * Throttles SIP register requests per user and reports the outcome as a local broadcast. send uses
 * the FcmCache timestamp to choose one of three paths. It may send a new request on a background
 * task, with the result going to the listener. It may post a delayed result broadcast. Or it may
 * broadcast at once and ask the receiver to send again. The static isBroadcastSent flag, cleared
 * on each send, limits a send to one result broadcast.
 */
package com.fenranex.aconyx.mc.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.fcm.sipStatus.commonResponse.CommonResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.io.IOException;

public class FcmManager {
    /**
     * Age in milliseconds after which a cached request no longer blocks a new one.
     */
    public static final int KILL_EXPIRE_TIME = 50000;
    /**
     * Requests younger than this many milliseconds get a delayed broadcast instead of a new
     * request.
     */
    public static final int INTERVAL_TIME = 4500;
    private static final String TAG = "FcmManager";

    private static FcmManager fcmManager;
    private static boolean isBroadcastSent;
    private String userId;
    private FCMHandlerListener listener;
    private Handler handler;

    private FcmManager() {
    }

    /**
     * This method returns the instance of the class
     *
     * @return FcmManager
     */
    public static FcmManager getInstance() {
        if (fcmManager == null) {
            fcmManager = new FcmManager();
        }
        return fcmManager;
    }

    /**
     * This method is used to get FCM status value for a user
     *
     * @param address Address object of the user
     * @return boolean value (false) if FCM capability not found a user i.e user is not reachable, true otherwise
     */
    public static boolean checkReceiversFcmStatus(Address address) {
        // Returns false as soon as any one of the listed device, status, address-type or
        // contact-type values matches, and true only when none does.
        return !(address.getLoginDeviceType() == 1
                || address.getMCStatus() == 0
                || address.getMCStatus() == 4
                || address.getMCStatus() == 3
                || address.getMCStatus() == 2
                || address.getAddressType() == 6
                || address.getAddressType() == 10
                || address.getContactType().equalsIgnoreCase("1"));
    }

    public FcmManager setUserId(String userId) {
        this.userId = userId;
        // Returns the singleton rather than this, so chained calls work as expected when made on
        // getInstance().
        return getInstance();
    }

    public FcmManager setListener(FCMHandlerListener listener) {
        this.listener = listener;
        return getInstance();
    }

    /**
     * Starts a SIP register for the user, unless a request for the same user
     * is still recent; in that case the result broadcast is sent directly.
     */
    public void send(){
        // Cleared before any early return, so a previous send's flag never suppresses this send's
        // broadcast.
        isBroadcastSent = false;
        if (!MCLicenseManager.isVoiceCallEnabled()) {
            return;
        }
        if (FcmCache.get().containsKey(userId)) {
            Long time = FcmCache.get().get(userId);
            // Worked cases: 1000 ms old waits 3500 ms and broadcasts without resend; 10000 ms old
            // broadcasts at once with SEND_FCM_AGAIN; 60000 ms old refreshes the timestamp and
            // sends a new request.
            int timeDiff = (int) (System.currentTimeMillis() - time);
            if (timeDiff <= INTERVAL_TIME) {
                sendDirectBroadcast(INTERVAL_TIME - timeDiff, false);
            } else if (timeDiff <= KILL_EXPIRE_TIME) {
                sendDirectBroadcast(0, true);
            } else {
                FcmCache.update(userId);
                sendFCM(userId);
            }
        } else {
            FcmCache.add(userId);
            sendFCM(userId);
        }
    }

    private void sendFCM(String userId) {
        LogAdapter.debug(TAG, "sendFCM() called with: userId = [" + userId + "]");
        // The receiver is registered before the task starts, so an init broadcast arriving while
        // the request runs is still caught.
        LocalBroadcastManager.getInstance(MobileCare.app).registerReceiver(initFcmCallReceiver,
                new IntentFilter("FILTER_INIT_CALL_RECEIVER"));

        if (handler == null)
            handler = new Handler();

        // The thread pool executor lets this request run alongside other AsyncTasks rather than
        // queue behind them.
        new SendFCMAsync(listener, userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeListener() {
        listener = null;
    }

    private static class SendFCMAsync extends AsyncTask<Void, Void, CommonResponse> {

        private static final String TAG = "SendFCMAsync";

        /**
         * Captured at construction, so removeListener after send does not stop this task from
         * calling the old listener.
         */
        FCMHandlerListener listener;
        String userId;

        public SendFCMAsync(FCMHandlerListener listener, String userId) {
            this.listener = listener;
            this.userId = userId;
        }

        @Override
        protected CommonResponse doInBackground(Void... voids) {
            CommonResponse commonResponse = null;

            try {
                commonResponse = MCController.getInstance().initSipRegister(userId);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return commonResponse;
        }

        @Override
        protected void onPostExecute(CommonResponse commonResponse) {
            super.onPostExecute(commonResponse);

            LogAdapter.debug(TAG, "onPostExecute() called with: commonResponse = [" + commonResponse + "]");

            if (listener == null) {
                return;
            }

            // A null response covers both an IOException in doInBackground and a null result from
            // initSipRegister.
            if (commonResponse == null) {
                listener.onFcmFailure();
            } else {
                listener.onFcmSuccess();
            }
        }
    }

    private BroadcastReceiver initFcmCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends the result broadcast once if it has not been sent yet
            if (!isBroadcastSent) {
                sendBroadcast(false);
            }
            // Unregisters after the first init broadcast, so each registration handles one event.
            LocalBroadcastManager.getInstance(MobileCare.app).unregisterReceiver(initFcmCallReceiver);
        }
    };

    private void sendDirectBroadcast(int delay, boolean sendFcmAgain){
        if (handler == null)
            handler = new Handler();

        final Runnable sendRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips the broadcast if one was already sent for this send during the delay.
                if(!isBroadcastSent)
                    sendBroadcast(sendFcmAgain);
            }
        };

        handler.postDelayed(sendRunnable, delay);
        LogAdapter.debug(TAG, "sendDirectBroadcast() called with: delay = [" + delay + "]");
    }

    private void sendBroadcast(boolean sendFcmAgain){
        // Set before sending, so a pending delayed runnable or the init receiver will not
        // broadcast again.
        isBroadcastSent = true;
        Intent intent = new Intent();
        intent.setAction("FILTER_FCM_RECEIVER");
        if (sendFcmAgain){
            intent.putExtra("SEND_FCM_AGAIN", true);
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MobileCare.app);
        localBroadcastManager.sendBroadcast(intent);
    }

    public interface FCMHandlerListener {
        void onFcmSuccess();

        void onFcmFailure();
    }
}
