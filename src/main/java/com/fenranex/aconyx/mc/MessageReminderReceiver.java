/*
 * Plays the message reminder tone when any of the six reminder broadcasts arrives, using the ring
 * tone chosen by the app user. Any other action is logged and ignored.
 */
package com.fenranex.aconyx.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class MessageReminderReceiver extends BroadcastReceiver {
    private static final String TAG = "MessageReminderReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogAdapter.debug(TAG, "MessageReminder: " + action);
        // The six actions differ only in their numeric suffix and are all handled the same way.
        if (action.equals("com.fenranex.aconyx.mc.BroadcastReceiver.messagereminder1") ||
             action.equals("com.fenranex.aconyx.mc.BroadcastReceiver.messagereminder2") ||
             action.equals("com.fenranex.aconyx.mc.BroadcastReceiver.messagereminder3") ||
             action.equals("com.fenranex.aconyx.mc.BroadcastReceiver.messagereminder4") ||
             action.equals("com.fenranex.aconyx.mc.BroadcastReceiver.messagereminder5") ||
             action.equals("com.fenranex.aconyx.mc.BroadcastReceiver.messagereminder6")
        ) {

            // Play the message reminder tone

            MCController.getInstance().playMessageTone(context,MobileCare.getAppUser().getMessageRingTone());
        }
    }
}
