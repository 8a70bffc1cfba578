/*
 * Shows one floating chat head over other apps through a window-manager container, and reacts when
 * the user taps it. onCreate builds the container and manager and installs the tap listener. Each
 * start command reads a patient link and a meeting flag from the intent, installs a view adapter,
 * replaces the head and collapses it to the minimized arrangement. A tap opens the eChart screen
 * for a pending link and then clears the link; with no link it opens the meeting call screen or
 * the launcher activity. Bound clients reach the instance through LocalBinder to add, remove,
 * refresh or rearrange the head.
 */
package com.fenranex.aconyx.mc.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenranex.aconyx.mc.MCActivitySelector;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MyMeetingNativeCallScreen;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.flipkart.chatheads.ChatHead;
import com.flipkart.chatheads.ChatHeadManager;
import com.flipkart.chatheads.ChatHeadViewAdapter;
import com.flipkart.chatheads.arrangement.MaximizedArrangement;
import com.flipkart.chatheads.arrangement.MinimizedArrangement;
import com.flipkart.chatheads.container.DefaultChatHeadManager;
import com.flipkart.chatheads.container.WindowManagerContainer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChatHeadService extends Service {

    private static final String TAG = "ChatHeadService";
    /**
     * Set true in onCreate and false in onDestroy, so other code can check whether the service
     * instance currently exists.
     */
    public static boolean isRunning = false;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Counter used as the chat head key; the head on screen has the key
     * String.valueOf(chatHeadIdentifier), and 0 means no head has been added since start or the
     * last removeAllChatHeads.
     */
    private int chatHeadIdentifier = 0;
    private Map<String, View> viewCache = new HashMap<>();
    /**
     * Pending patient link from the last start intent; the tap listener consumes it and sets it
     * back to null.
     */
    private String patientLink;
    private EChartReportAttachment attachment;
    private DefaultChatHeadManager<String> chatHeadManager;
    private WindowManagerContainer windowManagerContainer;
    private boolean isMyMeeting;

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogAdapter.debug(TAG, "Chat head service started");
        // A null intent keeps the link and meeting flag from the previous start instead of
        // clearing them.
        if (intent != null) {
            patientLink = intent.getStringExtra("patient-id-link");
            isMyMeeting = intent.getBooleanExtra("isMyMeeting", false);
        }
        LogAdapter.debug(TAG, "onMessage: " + patientLink);
        if (patientLink != null) {
            // The attachment is stored so the adapter can pass it to getChatHeadDrawable; it is
            // not refreshed when patientLink is null.
            attachment = MCController.getInstance().patientLinkToEchart(patientLink);
        }
        // chatHeadManager already exists here because Android always runs onCreate before the
        // first onStartCommand; the adapter is replaced on every start, supplies the same icon for
        // any key and returns no content view.
        chatHeadManager.setViewAdapter(new ChatHeadViewAdapter<String>() {

            @Override
            public Drawable getChatHeadDrawable(final String key) {
                return ChatHeadService.this.getChatHeadDrawable(attachment);
            }

            @Override
            public void removeView(final String key, final ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
            }

            @Override
            public View attachView(final String key, final ChatHead chatHead, ViewGroup parent) {
                return null;
            }

            @Override
            public void detachView(final String key, final ChatHead<? extends Serializable> chatHead, ViewGroup parent) {
            }

        });

        // Adds the new head before the arrangement is set, so the minimized layout includes it.
        addChatHead();
        chatHeadManager.setArrangement(MinimizedArrangement.class, null);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        LogAdapter.debug(TAG, "onCreate: service Created");
        windowManagerContainer = new WindowManagerContainer(this);
        // The manager draws into the container, so the container must be created first; onDestroy
        // tears down that same container.
        chatHeadManager = new DefaultChatHeadManager<>(this, windowManagerContainer);
        chatHeadManager.setOnItemSelectedListener(new ChatHeadManager.OnItemSelectedListener<String>() {
            @Override
            public boolean onChatHeadSelected(String key, ChatHead chatHead) {
                if (chatHeadManager.getArrangementType() == MaximizedArrangement.class) {
                    LogAdapter.debug(TAG, "chat head got selected in maximized arrangement");
                }
                // Without a link a tap only navigates: to the meeting call screen when the start
                // intent set isMyMeeting, otherwise to the launcher entry activity.
                if (patientLink == null) {
                    if (isMyMeeting) {
                        Intent intent = new Intent();
                        intent.setClass(MobileCare.app, MyMeetingNativeCallScreen.class);
                        // NEW_TASK is required because the activity is started from a Service
                        // context rather than from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MobileCare.app, MCActivitySelector.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    // The attachment is derived again from the link at tap time instead of reusing
                    // the field set in onStartCommand.
                    EChartReportAttachment eChartReportAttachment = MCController.getInstance().patientLinkToEchart(patientLink);
                    MCController.getInstance().handleEchartScreen(eChartReportAttachment);
                    // Clearing the link makes the next tap take the navigation branch until a new
                    // start intent supplies another link.
                    patientLink = null;
                }
                return true;
            }

            @Override
            public void onChatHeadRollOver(String key, ChatHead chatHead) {
                LogAdapter.debug(TAG, "onChatHeadRollOver() called with: key = [" + key + "], chatHead = [" + chatHead + "]");
            }

            @Override
            public void onChatHeadRollOut(String key, ChatHead chatHead) {
                LogAdapter.debug(TAG, "onChatHeadRollOut() called with: key = [" + key + "], chatHead = [" + chatHead + "]");
            }
        });
    }

    private Drawable getChatHeadDrawable(final EChartReportAttachment attachment) {
        Drawable drawable;
        // Chooses the icon by mode: app mode 1 or the mixed unify mode gets chat_head_unify, every
        // other mode gets chat_head; the attachment argument does not affect the choice.
        if (MobileCare.getAppMode() == 1 || MobileCare.isMCUnifyMixed()) {
            drawable = getResources().getDrawable(R.mipmap.chat_head_unify);
        } else {
            drawable = getResources().getDrawable(R.mipmap.chat_head);
        }
        // create drawable by getting view
        ImageView chatHeadNode = new ImageView(this);
        chatHeadNode.setImageDrawable(drawable);
        // Returns the drawable held by a throwaway ImageView, which is the one set on the line
        // before.
        return chatHeadNode.getDrawable();
    }

    private void moveToForeground() {

        Intent notificationIntent = new Intent(MobileCare.app, MCActivitySelector.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // BROUGHT_TO_FRONT together with NEW_TASK lets tapping the notification reuse the task
        // that is already running.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        Notification notification = MCController.getNotificationBuilder(this)
                .setSmallIcon(R.drawable.notification_template_icon_bg)
                .setContentTitle("MobileCare")
                .setAutoCancel(true)
                .setContentIntent(MCController.getPendingIntentForOngoingActivity(this, 0, notificationIntent, 0))
                .build();

        // Foreground notification id 1; the service stays in the foreground until it stops or
        // calls stopForeground.
        startForeground(1, notification);
    }

    /**
     * Replaces any existing head with a fresh one under the next key, for example: first call adds
     * "1" with nothing to remove, second call removes "1" without animation and adds "2".
     */
    public void addChatHead() {
        chatHeadIdentifier += 1;
        if (chatHeadIdentifier != 1) {
            chatHeadManager.removeAllChatHeads(false);
        }
        String c = String.valueOf(chatHeadIdentifier);
        chatHeadManager.addChatHead(c, false, true);
        // Looks the head up by the same key just added, so the newest head is drawn above the
        // others.
        chatHeadManager.bringToFront(chatHeadManager.findChatHeadByKey(String.valueOf(chatHeadIdentifier)));
    }

    public void removeChatHead() {
        // Post-decrement removes the head under the current key, then lowers the counter: with
        // counter 2, head "2" is removed and the counter becomes 1.
        String c = String.valueOf(chatHeadIdentifier--);
        chatHeadManager.removeChatHead(c, true);
    }

    public void removeAllChatHeads() {
        // Resetting to 0 makes the next addChatHead use key "1" and skip its removal step.
        chatHeadIdentifier = 0;
        chatHeadManager.removeAllChatHeads(true);
    }

    public void toggleArrangement() {
        if (chatHeadManager.getActiveArrangement() instanceof MinimizedArrangement) {
            chatHeadManager.setArrangement(MaximizedArrangement.class, null);
        } else {
            chatHeadManager.setArrangement(MinimizedArrangement.class, null);
        }
    }

    public void updateBadgeCount() {
        // Reloads the icon of the current key only; with counter 0 it names a key that no head
        // has.
        chatHeadManager.reloadDrawable(String.valueOf(chatHeadIdentifier));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        LogAdapter.debug(TAG, "onDestroy: ");
        try {
            // Exceptions from tearing down the container are printed rather than thrown, so
            // service shutdown continues.
            windowManagerContainer.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void minimize() {
        chatHeadManager.setArrangement(MinimizedArrangement.class, null);
    }

    /**
     * onBind returns this binder; a client in the same process casts the IBinder and calls
     * getService to use the public methods directly.
     */
    public class LocalBinder extends Binder {
        public ChatHeadService getService() {
            return ChatHeadService.this;
        }
    }
}
