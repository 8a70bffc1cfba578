/*
 * When a boot broadcast arrives, it reads the stored meeting list and asks MCController to set an
 * alert alarm for each meeting that has an alert time and has not started yet.
 */
package com.fenranex.aconyx.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.util.ArrayList;

/**
 * Sets meeting alert alarms again when the phone has booted.
 */

public class SetMeetingAlertOnBooting extends BroadcastReceiver {
    private static final String TAG = "SetMeetingAlertOnBootin";

	@Override
	public void onReceive(Context context, Intent intent) {
        // Concatenating with an empty string turns a null action into "null", so the comparisons
        // below cannot throw.
        String action = "" + intent.getAction();
		LogAdapter.debug(TAG, "intent action : "+action);
        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) ||
                action.equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON") ||
                action.equalsIgnoreCase("com.htc.intent.action.QUICKBOOT_POWERON")) {
	    	LogAdapter.debug(TAG, "Boot Completed");
			/*
			 * Retrieve meeting list
			 */
			ArrayList<MyMeeting> list = null;
			try {
				// If the storage cannot be opened, the error is printed, the list stays null, and
				// no alarm is set.
				list = MobileCare.getMCStorage().fetchMeetingList(false);
			} catch (UnavailableStorageException e) {
				e.printStackTrace();
			}
			if(list!=null && list.size()>0) {
				//Set alarm
				for (MyMeeting meeting : list) {
					// The alert time is in minutes and is subtracted from the start time in
					// milliseconds. For example, an alert of 15 and a start of S gives an alarm at
					// S - 900000.
					if(meeting.getAlertTime()>0 && System.currentTimeMillis() < meeting.getStartTime()) {
						MCController.getInstance().setMeetingAlarm(meeting.getStartTime()-(meeting.getAlertTime()*60*1000), meeting.getTitle(), meeting.getStartTime(), meeting.getConferenceId());
					}
				}
			}
		}
		// Runs for every action received, not only boot actions, and only writes a log line.
		if (!MCUtil.isFCMEnabledForDevice(context)) {
			LogAdapter.debug(TAG, "Play Services Not Available");
		}
	}


}
