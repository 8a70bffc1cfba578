/*
 * Drives the conversation screen MCConversationScreen from the inbox against the test server, with
 * jdoe signed in first in each test. The private helpers find rows by text. position asks the list
 * adapter for a fresh view at each position, so it also sees rows that are not laid out. select
 * long-presses a row and reads the menu of the action mode that ConversationFragment keeps in its
 * private actionMode field, using reflection. The tests cover read marking on open, a stored
 * photo's thumbnail, forwarding through the contact picker, resending after the server was stopped
 * and restarted on the same port, and a tablet pane.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.view.fragments.ConversationFragment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import standin.StandInServer;

public class MCConversationScreenTest extends StandInTest {

    /** The conversation of the inbox's first thread, once it shows its latest message. */
    private Activity openFirstThread() throws Exception {
        // Waits for the newest message text before clicking row 0, since the list's children exist
        // only once the threads have loaded.
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        Activity inbox = TestSupport.next();
        TestSupport.idleUntil(() -> TestSupport.texts(inbox).contains("Reviewed: no acute findings."), 10000);
        ListView list = inbox.findViewById(android.R.id.list);
        list.getChildAt(0).performClick();
        // follow returns the activity the inbox started, which must be the conversation screen.
        Activity screen = TestSupport.follow(inbox);
        assertEquals(MCConversationScreen.class, screen.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).contains("Reviewed: no acute findings."), 10000));
        return screen;
    }

    /** The position of the conversation row showing the text, as the list's adapter binds it now; -1 when none. */
    private static int position(ListView messages, String text) {
        for (int i = 0; i < messages.getCount(); i++) {
            // getView with a null convertView inflates a new row for each position, so rows
            // scrolled out of sight are checked too; with the text in the third of five rows the
            // result is 2.
            if (shows(messages.getAdapter().getView(i, null, messages), text)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean shows(View view, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Collects every descendant whose text contains the string, ignoring case, so a partial
        // match such as "Read" inside a longer label also counts.
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Whether the conversation row showing the text also shows the status. */
    private static boolean rowShows(Activity screen, String text, String status) {
        ListView messages = screen.findViewById(R.id.conversation_list);
        int at = position(messages, text);
        // The at >= 0 test keeps -1 away from getView, so a text that is absent gives false.
        return at >= 0 && shows(messages.getAdapter().getView(at, null, messages), status);
    }

    /** Long-presses the conversation row showing the text; the menu of the action mode it starts. */
    private static Menu select(Activity screen, String text) throws Exception {
        ListView messages = screen.findViewById(R.id.conversation_list);
        int at = position(messages, text);
        // setSelection brings the row into view, and idling 100 ms lets layout run so the row
        // exists as a child.
        messages.setSelection(at);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The child index is the adapter position minus the first visible position: position 7
        // with position 5 first on screen is child 2.
        messages.getChildAt(at - messages.getFirstVisiblePosition()).performLongClick();
        Fragment fragment = ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.frag_message);
        // The action mode is read from the fragment's private field, since the screen exposes no
        // other way to reach its menu.
        Field mode = ConversationFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        return ((android.view.ActionMode) mode.get(fragment)).getMenu();
    }

    /**
     * The inbox row opens the conversation: both messages shown, the sent one with its recipient's
     * read status, and the received one is marked read on the server.
     */
    @Test
    public void conversationShowsThreadAndMarksItRead() throws Exception {
        TestSupport.signIn(server, "jdoe");
        Activity screen = openFirstThread();
        // Read is the recipient status shown beside the message jdoe sent.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(screen).containsAll(Arrays.asList(
                "Can you review the chest X-ray of Robert Brown?", "Read", "Reviewed: no acute findings.")), 10000));
        // The server's first recipient of M-seed-2 turns READ only after the screen reports it, so
        // the test polls instead of checking once.
        assertTrue(TestSupport.idleUntil(() -> "READ".equals(StandInServer.str(server.find("messages", "pager-id", "M-seed-2")
                .getAsJsonArray("recipients").get(0).getAsJsonObject(), "status")), 10000));
    }

    /** A received photo whose file is already stored shows its thumbnail in the conversation. */
    @Test
    public void storedPhotoShowsItsThumbnail() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // Copies the app's avatar PNG to the path the attachment controller derives for
        // Image42.png in the download directory, so the photo already exists locally before the
        // inbox loads.
        Files.write(Paths.get(MCAttechmentController.getInstance().sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH, "Image42.png")),
                Files.readAllBytes(Paths.get("src/main/res/drawable/avatar.png")));
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        Activity inbox = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(inbox).contains("Photo of the wound dressing"), 10000));
        ListView threads = inbox.findViewById(android.R.id.list);
        // The adapter position is used as the child index, which matches while the list is
        // scrolled to its top.
        threads.getChildAt(position(threads, "Photo of the wound dressing")).performClick();
        Activity screen = TestSupport.follow(inbox);
        ListView messages = screen.findViewById(R.id.conversation_list);
        assertTrue(TestSupport.idleUntil(() -> position(messages, "Photo of the wound dressing") >= 0, 10000));
        View row = messages.getAdapter().getView(position(messages, "Photo of the wound dressing"), null, messages);
        ImageView photo = row.findViewById(R.id.img_attachment);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // A drawable not created from the placeholder icon resource shows the stored file was
        // decoded into the thumbnail.
        assertNotEquals(R.drawable.ic_image_blue_24dp, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    /**
     * A received message forwarded to a contact picked in the directory opens a new conversation
     * holding its text, which reaches the new recipient.
     */
    @Test
    public void forwardedMessageReachesNewRecipient() throws Exception {
        TestSupport.signIn(server, "jdoe");
        Activity screen = openFirstThread();
        Menu actions = select(screen, "Reviewed: no acute findings.");
        assertTrue(actions.findItem(R.id.msg_forward).isVisible());
        // a received message offers neither resend nor message info
        assertFalse(actions.findItem(R.id.msg_retry).isVisible() || actions.findItem(R.id.msg_info).isVisible());
        actions.performIdentifierAction(R.id.msg_forward, 0);
        // The picker is not run; the test only checks the intent that asks for it and then sends
        // the picker's result broadcast itself.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(MCAllContact.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("isFwdMsg", false));

        ArrayList<Address> picked = new ArrayList<Address>();
        picked.add(new Address("mlee@demo", "", "Mary", "Lee"));
        // The "contact_name_from_list" broadcast with an "addressList" extra carries the chosen
        // contact, as the picker would.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("contact_name_from_list").putParcelableArrayListExtra("addressList", picked));
        TestSupport.idle();
        // The chosen contact opens a second conversation screen, started from the first.
        Activity forward = TestSupport.follow(screen);
        assertEquals(MCConversationScreen.class, forward.getClass());
        TestSupport.idle();
        // The new conversation's message box is prefilled with the forwarded text, so a single
        // send click delivers it.
        assertEquals("Reviewed: no acute findings.", ((EditText) forward.findViewById(R.id.message_box)).getText().toString());
        forward.findViewById(R.id.btn_send).performClick();
        // Waits for a fourth message on the server, which is the forwarded one read at index 3.
        assertTrue(TestSupport.idleUntil(() -> server.list("messages").size() == 4, 10000));
        JsonObject sent = server.list("messages").get(3).getAsJsonObject();
        assertEquals("Reviewed: no acute findings.", StandInServer.str(sent, "message"));
        assertEquals("jdoe", StandInServer.str(sent, "pager-sender"));
        assertEquals("mlee@demo", StandInServer.str(sent.getAsJsonArray("recipients").get(0).getAsJsonObject(), "to-user-id"));
    }

    /**
     * A message sent while the server cannot be reached is shown failed and stays in the outbox;
     * resend from the conversation delivers it once the server is back.
     */
    @Test
    public void failedMessageIsResent() throws Exception {
        TestSupport.signIn(server, "jdoe");
        Activity screen = openFirstThread();
        // The port is kept so a new server can later listen where the app already connects.
        int port = server.port();
        // With the server stopped, the send below fails and the message goes to the outbox.
        server.stop();
        ((EditText) screen.findViewById(R.id.message_box)).setText("Please call back");
        screen.findViewById(R.id.btn_send).performClick();
        assertTrue(TestSupport.idleUntil(() -> rowShows(screen, "Please call back", "Failed"), 10000));
        assertEquals("Please call back", MobileCare.getMCStorage().getOutboxMessages().get(0).getMessage());

        // The new server takes over the old one's sessions so jdoe's existing sign-in is still
        // accepted, and the field is pointed at it for later uses of server.
        StandInServer back = StandInServer.start(port);
        back.sessions.putAll(server.sessions);
        server = back;
        Menu actions = select(screen, "Please call back");
        assertTrue(actions.findItem(R.id.msg_retry).isVisible());
        // Resend is offered only on the failed message; invoking it delivers the outbox copy to
        // the restarted server.
        actions.performIdentifierAction(R.id.msg_retry, 0);
        assertTrue(TestSupport.idleUntil(() -> back.find("messages", "message", "Please call back") != null, 10000));
        // After delivery the row shows Sending in place of Failed, and the outbox is left empty.
        assertTrue(TestSupport.idleUntil(() -> rowShows(screen, "Please call back", "Sending"), 10000));
        assertTrue(MobileCare.getMCStorage().getOutboxMessages().isEmpty());
        // The resent message keeps the thread's other party, asmith@demo, as its recipient.
        assertEquals("asmith@demo", StandInServer.str(back.find("messages", "message", "Please call back")
                .getAsJsonArray("recipients").get(0).getAsJsonObject(), "to-user-id"));
    }

    /** On a tablet, a policy group's thread opens in the pane beside the list. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletOpensPolicyGroupThread() throws Exception {
        TestSupport.signIn(server, "jdoe");
        // Builds a message from mlee to jdoe, marked DELIVERED, in thread G1_policy_group; it is
        // added before the inbox opens so it is listed there.
        JsonObject recipient = new JsonObject();
        recipient.addProperty("to-user-id", "jdoe");
        recipient.addProperty("status", "DELIVERED");
        recipient.addProperty("lastModifiedTime", 1700000090000L);
        recipient.addProperty("deleted", false);
        JsonObject message = new JsonObject();
        message.addProperty("pager-id", "M-group-1");
        message.addProperty("thread-id", "G1_policy_group");
        message.addProperty("pager-sender", "mlee");
        message.addProperty("message", "Rounds at 9");
        message.addProperty("pager-priority", "NORMAL");
        message.addProperty("message-time", 1700000090000L);
        message.add("recipients", new JsonArray());
        message.getAsJsonArray("recipients").add(recipient);
        server.list("messages").add(message);
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        Activity messages = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(messages).contains("Rounds at 9"), 10000));
        ((ListView) messages.findViewById(android.R.id.list)).getChildAt(0).performClick();
        // The text appears twice once the thread opens: once in the list row and once in the pane
        // beside it.
        assertTrue(TestSupport.idleUntil(() -> Collections.frequency(TestSupport.texts(messages), "Rounds at 9") == 2, 10000));
    }
}
