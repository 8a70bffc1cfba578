/*
 * Handles the meeting alarm broadcast. It reads the conference id, start time and title from the
 * intent extras and asks MobileCare's storage whether that meeting is still stored. Only when the
 * meeting is found does it have MCController show the meeting notification.
 */
package com.fenranex.aconyx.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

public class MeetingAlertReceiver extends BroadcastReceiver
{
    private static final String TAG = "MeetingAlertReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Other actions that reach this receiver are ignored.
        if (action.equals("com.fenranex.aconyx.mc.BroadcastReceiver.meetingnotification"))
        {
            Bundle extras = intent.getExtras();
            String confid = extras.getString("conference_id");
            long meetingTime = extras.getLong("meeting_time");
            String meetingTitle = extras.getString("meeting_title");
            LogAdapter.debug(TAG, "Meeting alarm: confId: " + confid + " Meeting: " + meetingTitle);

            // Starts as false, so a storage failure is logged and no notification is shown.
            boolean meetingExist = false;
            try
            {
                // Both id and start minute must match, so an alarm for a meeting no longer stored
                // at that time shows nothing.
                meetingExist = MobileCare.getMCStorage().isMeetingExist(confid, meetingTime);
            } catch (UnavailableStorageException e)
            {
                LogAdapter.trace("checkMeetingExist", e);
            }

            // Send notification only if this meeting exists
            if (meetingExist)
                MCController.getInstance().showMeetingNotification(context, meetingTime, meetingTitle, confid);
        }
    }
}
