package com.fenranex.aconyx.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * Receives Pushy's push broadcast (where Play services are missing the app registers with Pushy),
 * whose extras are the push's data, and hands it to the handling of an FCM push, off the main
 * thread as FCM delivers it; an exception of the handling is logged, as on the FCM path.
 */
public class PushyReceiver extends BroadcastReceiver {

    private static final String TAG = "PushyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(() -> {
            try {
                FCMIntentService.handleNotificationPayload(context, intent);
            } catch (Exception e) {
                LogAdapter.trace(TAG, e);
            }
        }).start();
    }
}
