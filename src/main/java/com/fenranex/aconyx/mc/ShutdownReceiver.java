/*
 * Writes a debug log line when the shutdown broadcast arrives and does nothing else.
 */
package com.fenranex.aconyx.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * A Broadcast receiver to capture Shutdown of device.
 *
 */

public class ShutdownReceiver extends BroadcastReceiver {
    private static final String TAG = "ShutdownReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogAdapter.debug(TAG, "Device going to shutdown. Logout from MobileCare");
	}


}
