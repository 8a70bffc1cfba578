/*
 * Answers a broadcast by starting a background thread that refreshes configurations through the
 * MCController singleton, then requests all user config parameters.
 */
package com.fenranex.aconyx.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class AutoUpdateConfigReceiver extends BroadcastReceiver {

	private static final String TAG = "AutoUpdateConfigReceive";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs the work on its own thread so onReceive returns at once.
		new Thread() {
			public void run() {
				LogAdapter.debug(TAG, "run() called");
				try {
					MCController.getInstance().updateConfigurations();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Separate try blocks let this fetch run even when the update throws.
				try {
					MCController.getInstance().getAllUserConfigParams();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();

	}

}
