/*
 * Tracks whether the app process is in the foreground, and gives the app about a minute to return
 * before unregistering SIP. onStart and onStop forward to onForeground and onBackground. These set
 * the shared volatile flag, refresh or clear the foreground notification, and either re-register
 * SIP or start a countdown thread. The countdown thread, the resetTimer flag and two synchronized
 * helpers work together so that a background event during a running countdown restarts it instead
 * of starting a second thread.
 */
package com.fenranex.aconyx.mc;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.sip.SipRegistrationException;
import com.beldanix.vbyantisip.AmsipService;

public class MCLifecycleObserver implements DefaultLifecycleObserver {
    private static final String TAG ="MCLifecycleObserver";
    /**
     * Volatile because the countdown and re-register threads read it to learn whether the app has
     * come back.
     */
    public static volatile boolean isProcessInForeground;
    /**
     * Set by resetRunningCountdown and consumed by the countdown thread, which restarts its count
     * when it sees the flag.
     */
    private static volatile boolean resetTimer;
    private static volatile Thread thread;
    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        onForeground();
    }

    /**
     * To be run on UI thread
     */
    public void onForeground() {
        isProcessInForeground = true;
        LogAdapter.debug(TAG,"onForeground: ");
        if(!MCController.getInstance().getAuthenticationStatus()){
            // LoggedOut so nothing to do
            return;
        }
        // Registration runs on a new thread so the UI thread is not blocked. That thread checks
        // the flag again, because the app may have gone back to the background before it runs.
        if (AmsipService.getService() == null) {
            // Sip Service Null, Re-register sip
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isProcessInForeground) {
                            // Register only while the app is still in foreground
                            MCController.getInstance().registerSip("",null);
                        }
                    } catch (SipRegistrationException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // Only the notification is refreshed here. A running countdown is left alone, and at
            // its end it sees the foreground flag and skips unregistering.
            updateNotification();
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        onBackground();
    }
    /**
     * To be run on UI thread
     */
    public void onBackground() {
        isProcessInForeground = false;
        LogAdapter.debug(TAG,"onBackground: ");
        updateNotification();
        startTimerToStopService();
    }

    public static void startTimerToStopService() {
        if (MCController.getInstance() != null && MCController.getInstance().isCallMode()) {
            LogAdapter.debug(TAG,"timer Not Started: in Call");
            return;
        }
        if(!MCController.getInstance().getAuthenticationStatus()){
            // LoggedOut so No need to proceed
            LogAdapter.debug(TAG,"timer Not Started: LoggedOut");
            return;
        }
        // Without a SIP service there is nothing to stop, so the notification is removed instead
        // of starting a countdown.
        if (AmsipService.getService() == null) {
            // Sip Service null
            LogAdapter.debug(TAG,"timer Not Started: Sip Service Null,notification cleared");
            clearNotification();
            return;
        }
        if (resetRunningCountdown()) {
            // waiting already in sleep ,so when after sometime app came in background
            // reset timer
            LogAdapter.debug(TAG,"thread.isAlive()");
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogAdapter.debug(TAG,"Observer: waiting app for 60 sec to come in foreground");
                    // The || short-circuit keeps finishCountdown out of the first 60 passes; after
                    // that, it ends the loop only if no reset is pending. For example, a reset at
                    // pass 45 sets LOOP back to 0 on the next pass, so the wait runs about 60
                    // seconds from the latest background event.
                    for (int LOOP = 0; LOOP < 60 || !finishCountdown(); LOOP++) {
                        if (resetTimer) {
                            // Again app go to background
                            resetTimer = false;
                            LOOP = 0;
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An interrupt also ends the wait early and falls through to this check.
                if (MCLifecycleObserver.isProcessInForeground) {
                    // Now app has came in foreground
                    LogAdapter.debug(TAG,"Observer: app came foreground.. not stopping ");
                } else {
                    // App still in Background, stop sip after 60 sec
                    if (MCController.getInstance() != null && MCController.getInstance().isCallMode()) {
                        LogAdapter.debug(TAG,"Observer: Not Stopping: in isCallMode ");
                    } else {
                        LogAdapter.debug(TAG,"Observer: stopping Sip after waiting 60 sec for app to came in foreground ");
                        MCController.getInstance().unregisterSip(false);
                    }
                }
            }
        });
        thread.start();
    }

    private static synchronized boolean resetRunningCountdown() {
        // Synchronized with finishCountdown. A reset therefore either reaches a thread still
        // counting, or finds the thread dead or cleared and lets the caller start a new one.
        if (thread == null || !thread.isAlive()) {
            return false;
        }
        resetTimer = true;
        return true;
    }

    private static synchronized boolean finishCountdown() {
        if (resetTimer) {
            return false;
        }
        // Clearing the field marks the count as done before the stop checks run, so a later
        // background event starts a new thread.
        thread = null;
        return true;
    }

    private static void updateNotification() {
        // Both notification helpers do nothing below Android O, when there is no notification
        // manager, or during a call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // notification is only managed here on Android Oreo and newer
            return;
        }

        NotificationManager nm = (NotificationManager) MobileCare.app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (MCController.getInstance() != null && MCController.getInstance().isCallMode()) {
            LogAdapter.debug(TAG,"Observer: Not Update Notification: in isCallMode ");
            return;
        }
        // foreground notification id
        nm.notify(MCController.FOREGROUND_NOTIFICATION_ID, MCController.foregroundNotification(MobileCare.app));
    }

    public static void clearNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // notification is only managed here on Android Oreo and newer
            return;
        }

        NotificationManager nm = (NotificationManager) MobileCare.app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (MCController.getInstance() != null && MCController.getInstance().isCallMode()) {
            LogAdapter.debug(TAG,"Observer: Not Clear Notification: in isCallMode ");
            return;
        }
        // foreground notification id
        nm.cancel(MCController.FOREGROUND_NOTIFICATION_ID);
    }
}
