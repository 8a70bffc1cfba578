package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.tablet.MCTHomeScreenContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTPhoneContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The home screen of a signed-in user, its status and its left menu. */
public class MCHomeScreenTest extends StandInTest {

    /** Signs jdoe in and opens home as the app does after sign-in; returns the screen it rests on. */
    private Activity openHome() throws Exception {
        signIn();
        return startHome();
    }

    private void signIn() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    private static Activity startHome() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MCHomeScreen.actionMCHomeScreen(from, from.getClass().getName(), false);
        return TestSupport.next();
    }

    private static List<String> menuLabels(Activity home) {
        ListView menu = home.findViewById(R.id.home_menu_listview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(((MCHomeMenuAdapter.MCMenuItem) menu.getAdapter().getItem(i)).label);
        }
        return labels;
    }

    /** Clicks the menu row with this label and returns the screen the app starts for it. */
    private static Intent openFromMenu(Activity home, String label) {
        ListView menu = home.findViewById(R.id.home_menu_listview);
        int row = menuLabels(home).indexOf(label);
        menu.performItemClick(null, row, menu.getAdapter().getItemId(row));
        // The app runs the chosen entry once the drawer has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MCUtil.DRAWER_DELAY));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void homeShowsUnreadCountNoticeChangesStatusAndOpensAPartFromTheMenu() throws Exception {
        // A notice the server pushed while the app was away (FCMIntentService saves it).
        MCController.getInstance().saveNoticeToPreference(MobileCare.app, "Maintenance", "Downtime at 22:00");
        Activity home = openHome();
        assertEquals(MCHomeScreen.class, home.getClass());
        List<String> notices = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.mc_dialog_message);
            if (message != null) {
                notices.add(message.getText().toString());
            }
        }
        assertEquals("[Downtime at 22:00]", notices.toString());
        TextView count = home.findViewById(R.id.notification_count);
        // Two unread messages and one missed call on the stand-in.
        assertTrue(count.getText().toString(), TestSupport.idleUntil(() -> "3".equals(count.getText().toString()), 10000));
        List<String> texts = TestSupport.texts(home);
        assertTrue(texts.toString(), texts.get(1).startsWith("Doe, Jane") && texts.contains("Cardiology") && texts.contains("Missed call"));

        // Licensed entries (patients, alerts, on call, meetings…) are hidden: the stand-in issues no licence.
        assertEquals("[Home, Contacts, Messages, Call Logs, Settings, Log Out]", menuLabels(home).toString());

        home.findViewById(R.id.user_status_icon).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.img_busy_status).performClick();
        assertTrue(TestSupport.idleUntil(() -> server.find("users", "user-name", "jdoe")
                .get("current-mc-status").getAsInt() == 2, 10000));
        assertEquals("You are Busy", ((TextView) home.findViewById(R.id.status_header_text)).getText().toString());

        Intent messages = openFromMenu(home, "Messages");
        assertEquals(MCPagerListScreen.class.getName(), messages.getComponent().getClassName());
        assertTrue(TestSupport.texts(TestSupport.start(messages)).contains("Reviewed: no acute findings."));
    }

    /** Without the overlay permission each return to home asks again, in one dialog, not one more. */
    @Test
    public void overlayPromptIsShownOnceAfterHomeResumes() throws Exception {
        signIn();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MCHomeScreen.actionMCHomeScreen(from, from.getClass().getName(), false);
        ActivityController<MCHomeScreen> controller = Robolectric.buildActivity(MCHomeScreen.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        TestSupport.idle();
        Activity home = controller.pause().resume().get();
        TestSupport.idle();
        int prompts = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && home.getString(R.string.overlay_message).contentEquals(message.getText())) {
                prompts++;
            }
        }
        assertEquals(1, prompts);
    }

    /** A sign-in's reply names the previous one's time and device; home shows when it was. */
    @Test
    public void signInReplyNamesThePreviousSignInAndHomeShowsIt() throws Exception {
        TestSupport.configure();
        // Two sign-ins through the app's request (the missing licence ends each after the reply).
        MCController.getInstance().authenticateUser("jdoe", TestSupport.PASSWORD, true, 0, 0);
        long first = server.list("sign-ins").get(0).getAsJsonObject().get("time").getAsLong();
        MCController.getInstance().authenticateUser("jdoe", TestSupport.PASSWORD, true, 0, 0);
        assertEquals(first, MobileCare.getAppUser().getLastLoginTimeMs());
        assertEquals("ANDROID " + Build.MODEL, MobileCare.getAppUser().getLastLoginDevice());

        long second = server.list("sign-ins").get(1).getAsJsonObject().get("time").getAsLong();
        Activity home = openHome();
        assertEquals(home.getString(R.string.last_signed_in) + " " + MCFHelper.getInstance(home).getHomeScreenDateFormate(second),
                ((TextView) home.findViewById(R.id.last_sign)).getText().toString());
    }

    /** A sign-in at half past noon is shown as 12:30 PM, not 00:30 PM. */
    @Test
    public void lastSignInAtNoonShowsTwelve() {
        Calendar noon = Calendar.getInstance();
        noon.set(2024, Calendar.MARCH, 5, 12, 30);
        assertEquals("05 Mar 2024, 12:30 PM",
                MCFHelper.getInstance(RuntimeEnvironment.getApplication()).getHomeScreenDateFormate(noon.getTimeInMillis()));
    }

    /** The senders on the home screen get their presence again on the auto-refresh ticks. */
    @Test
    public void sendersPresenceFollowsTheServerOnTheRefreshTicks() throws Exception {
        JsonObject interval = new JsonObject();
        interval.addProperty("setting-key", "CONTACT_REFRESH_INTERVAL");
        interval.addProperty("setting-value", "1");
        interval.addProperty("parameter-type", "server-only-parameter");
        server.list("user-configuration").add(interval);
        signIn();
        MCController.getInstance().getAllUserConfigParams();
        startHome();
        assertTrue(TestSupport.idleUntil(() -> senderStatus() == 1, 10000));

        server.find("users", "user-name", "asmith").addProperty("current-mc-status", 2);
        assertTrue(TestSupport.idleUntil(() -> {
            // A tick each second (a sender fetched less than a second ago is skipped).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return senderStatus() == 2;
        }, 10000));
    }

    /** The stored presence of the sender asmith, -1 while not stored. */
    private static int senderStatus() {
        try {
            Address sender = MobileCare.getMCStorage().getUserById("asmith@demo");
            return sender == null ? -1 : sender.getMCStatus();
        } catch (UnavailableStorageException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletOpensTheTwinsOfPhoneCallLogsAndMessages() throws Exception {
        Activity home = openHome();
        assertEquals(MCTHomeScreenContainer.class, home.getClass());
        // Tablets list the phone whatever the phone licence says, and it opens the tablet phone screen.
        assertEquals(MCTPhoneContainer.class.getName(), openFromMenu(home, "Phone").getComponent().getClassName());
        // The call log's start, which tablet screens call too, opens the same tablet screen.
        MCCallLogScreen.actionMCCallLog(home, home.getClass().getName());
        assertEquals(MCTPhoneContainer.class.getName(), TestSupport.nextStarted());

        // Messages opens the twin with its threads; the first one opens in the pane, so its last
        // message shows twice.
        Activity messages = TestSupport.start(openFromMenu(home, "Messages"));
        assertEquals(MCTMessageContainer.class, messages.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(messages).contains("Photo of the wound dressing")
                && Collections.frequency(TestSupport.texts(messages), "Reviewed: no acute findings.") == 2, 10000));
        // A sync tells the message screens only when it stored something new, so the open pane settles.
        AtomicInteger told = new AtomicInteger();
        MCController.getInstance().setMessageViewListener(new MCViewListener() {
            @Override
            public void addNewMessages(List<Message> stored) {
                told.incrementAndGet();
            }
        });
        TestSupport.idle();
        int settled = told.get();
        TestSupport.idle();
        assertEquals(settled, told.get());
        // A server search that finds nothing says so.
        ((MCTMessageContainer) messages).onServerSearch("no such words");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(messages).contains("No messages found on the server"), 10000));
        // The empty pane survives the user leaving the app and coming back.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(messages);
        instrumentation.callActivityOnRestart(messages);
        instrumentation.callActivityOnStart(messages);
    }
}
