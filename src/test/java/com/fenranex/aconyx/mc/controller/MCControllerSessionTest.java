/*
 * Drives sign-in, relaunch and logout through MCController, the launcher activity and push
 * messages. Each test checks both the app's state and the test server's session map. Started
 * activities are read from the application's shadow: awaitStartedPeek idles until one is queued
 * without taking it, and awaitStarted then takes it. push hands FCMIntentService a data message
 * with a type, the user jdoe and a device name, then idles so the work it posts can run.
 */
package com.fenranex.aconyx.mc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenranex.aconyx.mc.FCMIntentService;
import com.fenranex.aconyx.mc.MCActivitySelector;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.view.ActivitySplash;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.MCLockApp;
import com.fenranex.aconyx.mc.view.MCLockAppTest;
import com.fenranex.aconyx.mcf.addressbook.AddressbookAdapter;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Resuming the session on relaunch, logging out, and the server's forced logout and remote wipe. */
public class MCControllerSessionTest extends StandInTest {

    /**
     * If no activity is started within 10 seconds, the result is null.
     */
    private static Intent awaitStarted() {
        awaitStartedPeek();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void push(String type, String deviceName) {
        // A fresh service for each push; create runs its onCreate before the message is handed in.
        FCMIntentService service = Robolectric.buildService(FCMIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("push").addData("messageType", type)
                .addData("userName", "jdoe").addData("deviceName", deviceName).build());
        // Idling lets the work the service posts, such as starting the next screen, run before the
        // test checks.
        TestSupport.idle();
    }

    @Test
    public void signInResultsBeforeTheLicence() throws Exception {
        MCController controller = MCController.getInstance();
        // The results are checked as plain numbers: 4 before TestSupport.signIn has set up jdoe,
        // then 3 for a different user while jdoe's session stands, with the server still holding
        // one session.
        assertEquals(4, controller.authenticateUser("jdoe", TestSupport.PASSWORD, true, 0, 0));
        TestSupport.signIn(server, "jdoe");
        assertEquals(3, controller.authenticateUser("asmith", TestSupport.PASSWORD, true, 0, 0));
        assertEquals(1, server.sessions.size());
        // The same user signs in again; the missing licence ends it and the session is closed.
        assertEquals(608, controller.authenticateUser("jdoe", TestSupport.PASSWORD, true, 0, 0));
        assertFalse(controller.getAuthenticationStatus());
        assertEquals(1, server.sessions.size());
        // A wrong password returns 0, and the reason is kept for getAuthFailureReason.
        assertEquals(0, controller.authenticateUser("asmith", "wrong", true, 0, 0));
        assertEquals("Invalid user name or password", controller.getAuthFailureReason());
    }

    @Test
    public void relaunchWithASessionTheServerNoLongerKnowsReturnsToSignIn() throws Exception {
        MCLockAppTest.signedInThenRelaunched(server);
        // Clearing the server's sessions makes the device's stored session unknown to the server.
        server.sessions.clear();
        Robolectric.buildActivity(ActivitySplash.class).setup();
        awaitStartedPeek();
        TestSupport.next();

        // The lock screen opens at once; the heartbeat's answer then sends the user to sign in.
        List<String> started = new ArrayList<>();
        // A one-element array lets the lambda record the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] signIn = new Intent[1];
        TestSupport.idleUntil(() -> {
            // Every queued activity is drained on each poll and its class name kept, so the lock
            // screen, started earlier, is still on record for the assertion below.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(next.getComponent().getClassName());
                if (next.getComponent().getClassName().equals(MCAuthenticate.class.getName())) {
                    signIn[0] = next;
                }
            }
            return signIn[0] != null;
        }, 10000);
        // The list of started classes is the failure message, so a failure shows what did start.
        assertTrue(started.toString(), started.contains(MCLockApp.class.getName()));
        assertFalse(MCController.getInstance().getAuthenticationStatus());
        // Starting the sign-in intent shows the dialog whose text is checked.
        TestSupport.start(signIn[0]);
        assertTrue(TestSupport.dialogText(ShadowDialog.getLatestDialog())
                .contains("Your session has expired. Please sign in again."));
    }

    @Test
    public void logoutFromTheLockScreenEndsTheSessionAndForgetsThePassword() throws Exception {
        MCLockAppTest.signedInThenRelaunched(server);
        // The adapter built for jdoe is kept so the check below can show that logout drops the
        // cached instance.
        AddressbookAdapter firstUsers = AddressbookAdapter.getInstance(server.baseUrl() + "/mcf", "1001", "jdoe");
        Activity lock = launch();
        // On the lock screen, title_right_view is the control clicked to log out.
        lock.findViewById(R.id.title_right_view).performClick();

        assertEquals(MCAuthenticate.class.getName(), awaitStarted().getComponent().getClassName());
        // The sign-in screen can start before logout has finished, so the test waits until the
        // server has no session and user info is no longer stored.
        TestSupport.idleUntil(() -> server.sessions.isEmpty() && !MCController.getInstance().isUserInfoStored(), 10000);
        assertTrue(server.sessions.isEmpty());
        assertFalse(MCController.getInstance().getAuthenticationStatus());
        assertFalse(MCController.getInstance().isUserInfoStored());
        // getSavedUserInfo still has jdoe as its first entry, so the name survives logout while
        // isUserInfoStored reports false.
        assertEquals("jdoe", MCController.getInstance().getSavedUserInfo()[0]);
        // getInstance for another user now returns a new adapter, not the one cached for jdoe.
        assertNotSame(firstUsers, AddressbookAdapter.getInstance(server.baseUrl() + "/mcf", "1001", "asmith"));
    }

    @Test
    public void forcedLogoutPushSignsOutAndNamesTheOtherDevice() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // The device name arrives URL-encoded as Ward%20Tablet, and the dialog shows it decoded.
        push("log-out", "Ward%20Tablet");

        Intent next = awaitStarted();
        assertEquals(MCAuthenticate.class.getName(), next.getComponent().getClassName());
        assertFalse(MCController.getInstance().getAuthenticationStatus());
        TestSupport.start(next);
        assertTrue(TestSupport.dialogText(ShadowDialog.getLatestDialog())
                .contains("You were signed out because your account was signed in on Ward Tablet."));
    }

    @Test
    public void remoteWipePushAcknowledgesAndForgetsTheUser() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // A wipe carries no device name.
        push("remote-wipe", null);

        assertEquals(MCActivitySelector.class.getName(), awaitStarted().getComponent().getClassName());
        // The wipe is acknowledged to the server, which records jdoe in wiped-devices.
        assertEquals("jdoe", StandInServer.str(server.list("wiped-devices").get(0).getAsJsonObject(), "user-name"));
        // The stored preference user id is emptied, while getAppUser still returns an object.
        assertEquals("", MCController.getInstance().getUserFromPreference().getUserId());
        assertFalse(MCController.getInstance().getAuthenticationStatus());
        assertNotNull(MobileCare.getAppUser());
    }

    /** The launcher run as the platform would, followed to the screen the app rests on. */
    private static Activity launch() throws Exception {
        // setup takes the splash through create, start and resume; the wait then holds until it
        // starts its next activity, which follow takes over.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        awaitStartedPeek();
        return TestSupport.follow(splash);
    }

    private static void awaitStartedPeek() {
        // Peeks rather than takes, so the started intent stays queued for whoever reads it next;
        // gives up after 10 seconds.
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
    }
}
