/*
 * Receives the lock-app broadcast that PINSecurityAdapter schedules through an alarm, logs its
 * action, and asks the controller to lock the app unless a call is in progress.
 */
package com.fenranex.aconyx.mcf.pinsecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class LockAppReceiver extends BroadcastReceiver {

	private static final String TAG = "LockAppReceiver";
	public static String LOCK_APP_INTENT = "com.fenranex.aconyx.pinsecurity.BroadcastReceiver.LOCKAPP";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogAdapter.debug(TAG, "Success: " + action);

		if (action.equals(LockAppReceiver.LOCK_APP_INTENT)) {
			// Skipping during call mode keeps the PIN screen from interrupting a call.
			if(!MCController.getInstance().isCallMode()) {
				MCController.getInstance().lockApp();
			}
		}
	}
}
