/*
 * Opens compose through the inbox's new-message button as jdoe and sends through the conversation
 * screen that follows. The result is read back as asmith through a MessageAdapter that uses a
 * session put straight into the server's session map. The first test picks a recipient from the
 * autocomplete and sends a stored template with priority pressed, then checks sender and critical
 * priority on the server. The second checks the no-recipient and empty-text errors and feeds a
 * photo through the camera flow. It then compares the bytes asmith downloads with the photo
 * written.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAdapter;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import standin.StandInServer;

public class MCMessageComposeScreenTest extends StandInTest {

    /** jdoe signed in, the compose screen opened from the inbox's new-message button. */
    private Activity openCompose() throws Exception {
        TestSupport.signIn(server, "jdoe");
        MCPagerListScreen.actionMCMessage(RuntimeEnvironment.getApplication(), "test");
        Activity inbox = TestSupport.next();
        inbox.findViewById(R.id.group_message_fab).performClick();
        return TestSupport.follow(inbox);
    }

    /** New message from the inbox: recipient picked, a stored template sent as important; it lands in the recipient's inbox. */
    @Test
    public void composedMessageReachesRecipientInbox() throws Exception {
        Activity compose = openCompose();
        assertEquals(MCMessageComposeScreen.class, compose.getClass());

        AutoCompleteTextView box = compose.findViewById(R.id.recipient_box);
        box.setText("Smi");
        // Typing a prefix makes the box load matching contacts asynchronously; the wait lasts
        // until the adapter holds at least one entry.
        assertTrue(TestSupport.idleUntil(() -> box.getAdapter() != null && box.getAdapter().getCount() > 0, 10000));
        // The dropdown popup is not driven. Instead a ListView wired to the box's adapter is
        // handed to the item listener, so position 0, the first match, is picked as if tapped.
        ListView dropDown = new ListView(compose);
        dropDown.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_done, 0);
        Activity conversation = TestSupport.follow(compose);
        assertEquals(MCConversationScreen.class, conversation.getClass());

        // Priority is pressed before sending, so the stored message is expected to carry
        // MESSAGE_PRIORITY_CRITICAL.
        conversation.findViewById(R.id.layout_btn_priority).performClick();
        conversation.findViewById(R.id.layout_menu_item_template).performClick();
        // The template list lives in a popup window, so it is found through the application
        // shadow's latest popup rather than the activity's views.
        ListView templates = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.template_list);
        // Position 2 is the third stored template, which must be "On my way." as the next line
        // checks.
        shadowOf(templates).performItemClick(2);
        assertEquals("On my way.", ((EditText) conversation.findViewById(R.id.message_box)).getText().toString());
        conversation.findViewById(R.id.btn_send).performClick();
        assertTrue(TestSupport.idleUntil(() -> server.find("messages", "message", "On my way.") != null, 10000));
        JsonObject stored = server.find("messages", "message", "On my way.");
        assertEquals("jdoe", StandInServer.str(stored, "pager-sender"));
        assertEquals(MessageAdapter.MESSAGE_PRIORITY_CRITICAL, StandInServer.str(stored, "pager-priority"));

        // Registering a session for asmith on the server lets an adapter act as asmith without
        // signing in through the UI.
        String session = "S-asmith";
        server.sessions.put(session, "asmith");
        ArrayList<Message> inboxOfSmith = new MessageAdapter(server.baseUrl() + "/mcf", "1001", "asmith", session)
                .fetchPendingMessages();
        // asmith's pending messages must be exactly the one just sent.
        assertEquals(1, inboxOfSmith.size());
        assertEquals("On my way.", inboxOfSmith.get(0).getMessage());
        // The sender id carries the @demo suffix, while the stored pager-sender is the bare user
        // name.
        assertEquals("jdoe@demo", inboxOfSmith.get(0).getSenderId());
    }

    /**
     * Compose refuses to go on without a recipient and the conversation refuses an empty message,
     * each with the app's error; a photo taken there is uploaded with the message, and the
     * recipient downloads the same bytes back.
     */
    @Test
    public void photoIsUploadedAndDownloadsBack() throws Exception {
        Activity compose = openCompose();
        Menu done = ((Toolbar) compose.findViewById(R.id.toolbar)).getMenu();
        // The done action is hidden while no recipient is picked, yet invoking it directly must
        // still show the error toast.
        assertFalse(done.findItem(R.id.menu_item_done).isVisible());
        done.performIdentifierAction(R.id.menu_item_done, 0);
        assertEquals("Please add at least one recipient.", ShadowToast.getTextOfLatestToast());
        ArrayList<Address> picked = new ArrayList<Address>();
        picked.add(new Address("asmith@demo", "Dr.", "Alan", "Smith"));
        // Recipients chosen from the contact list arrive as a local broadcast with an addressList
        // extra. Sending one here picks asmith without opening the list, and idling lets the
        // receiver handle it.
        LocalBroadcastManager.getInstance(compose).sendBroadcast(
                new Intent("contact_name_from_list").putParcelableArrayListExtra("addressList", picked));
        TestSupport.idle();
        done.performIdentifierAction(R.id.menu_item_done, 0);
        Activity conversation = TestSupport.follow(compose);
        assertEquals(MCConversationScreen.class, conversation.getClass());
        conversation.findViewById(R.id.btn_send).performClick();
        assertEquals("Enter a message", ShadowToast.getTextOfLatestToast());

        // Granted first so the take-photo action goes on to start the camera intent.
        TestSupport.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        conversation.findViewById(R.id.layout_menu_item_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The file name is taken from the EXTRA_OUTPUT URI, and the photo bytes are written at
        // that name under the upload path before RESULT_OK is delivered. This mimics the camera
        // having saved the shot.
        String shot = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        byte[] photo = Files.readAllBytes(Paths.get("src/main/res/drawable/avatar.png"));
        Files.write(Paths.get(MCAttechmentController.getInstance().sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, shot)), photo);
        shadowOf(conversation).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ((EditText) conversation.findViewById(R.id.message_box)).setText("Wound photo");
        conversation.findViewById(R.id.btn_send).performClick();
        assertTrue(TestSupport.idleUntil(() -> server.find("messages", "message", "Wound photo") != null, 10000));

        // The server keeps the uploaded file's id in optional-value.attachmentFile; asmith's copy
        // of the message must carry the same id.
        String stored = server.find("messages", "message", "Wound photo").getAsJsonObject("optional-value")
                .getAsJsonArray("attachmentFile").get(0).getAsString();
        server.sessions.put("S-asmith", "asmith");
        MessageAdapter asmith = new MessageAdapter(server.baseUrl() + "/mcf", "1001", "asmith", "S-asmith");
        asmith.setDownloadMessagePath(MCController.getInstance().getMessageAdapter().getDownloadMessagePath());
        Message received = asmith.fetchPendingMessages().get(0);
        assertEquals(stored, received.getImageAttId());
        File copy = File.createTempFile("received", ".png");
        // Equal bytes in the temp file show the photo came through upload and download unchanged.
        asmith.downloadPicture(received.getImageAttId(), copy.getPath(), false, false);
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
    }
}
