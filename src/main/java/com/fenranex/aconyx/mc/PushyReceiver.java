package com.fenranex.aconyx.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Pushy's push broadcast (where Play services are missing the app registers with Pushy),
 * whose extras are the push's data, and hands it to the handling of an FCM push, off the main
 * thread as FCM delivers it.
 */
public class PushyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(() -> FCMIntentService.handleNotificationPayload(context, intent)).start();
    }
}
