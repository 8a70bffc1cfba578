/*
 * A chat screen, usable as a dialog, for talking to a whole room or to one participant. It reads
 * messages and participants from the MCController singleton and shows them in a list and in a
 * toolbar spinner. It sends through a ChatRoomAdapter, to the room or privately depending on the
 * spinner choice. Views are wired on the first onStart, because initViews needs getView(), which
 * exists only after onCreateView. A MessageListener is set in onResume and removed in onPause, so
 * controller updates reach this screen only while it is in the foreground. The spinner choice
 * (selectedPartIdentity) is shared state: it filters the message adapter, picks room or private
 * sending, and decides whether the blinking unread icon shows.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.UpdateChatListener;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCMMCChatAdapter;
import com.fenranex.aconyx.mc.view.helper.MMCChatParticipantAdapter;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmcChat.Chat;
import com.fenranex.aconyx.mcf.mmcChat.ChatParticipant;
import com.fenranex.aconyx.mcf.mmcChat.ChatRoomAdapter;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * This class provides chat functionality i.e You can chat with room and
 * individual participant.
 */
public class MMCChatFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "MMCChatFragment";
    private Dialog dialog;
    private View view;
    private Toolbar toolbar;
    private TextView title;
    private ImageView back,unreadIcon;
    private ListView msgListView;
    private Spinner chatPartySpinner;
    private TextInputEditText msgBox;
    private ImageView sendMsg;
    private ArrayList<Chat> chatList;
    private ArrayList<ChatParticipant> participantList = null;
    private MCMMCChatAdapter adapter;
    private Activity actContext;
    private ChatRoomAdapter chatRoomAdapter;
    private ChatParticipant selectedChatParticipant;
    /**
     * Identity of the spinner choice. The literal "To Everyone" means the whole room; it is the
     * default and the marker that sendMsg and the unread-icon checks compare against.
     */
    private String selectedPartIdentity = "To Everyone";
    private String selectedChatPartyName;
    private MMCChatParticipantAdapter chatParticipantAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.mmc_chat_screen, container, false);
        // dialog is set only in onCreateDialog, so when the fragment is hosted as a plain fragment
        // it stays null and no window mode is set.
        if (dialog != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Kept as a field because initViews later finds the title, back button, unread icon and
        // spinner inside it.
        toolbar = (Toolbar) view.findViewById(R.id.mmc_chat_toolbar);
        LogAdapter.debug(TAG, "In MMCChatFragment");
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once and cached, so later calls return the same instance and the
        // window flags are applied only once.
        if (dialog == null) {
            dialog = super.onCreateDialog(savedInstanceState);
            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // The status bar is hidden only while the audio call screen is not showing.
            if (!AudioCallScreenFragment.isScreenVisible) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }

        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null msgListView marks the first start. On later starts the views, room and lists are
        // not rebuilt; only the unread flag is cleared.
        if (msgListView == null) {
            initViews();
            connectChatRoom();
            /*
             * Just take a reference to chat list.
             */
            chatList = MCController.getInstance().getChatList();
            participantList = MCController.getInstance().getParticipantsList();

            // The message adapter is created lazily in updateChatList, so with a null or empty
            // controller list no adapter exists until the first showChat callback.
            if (chatList != null && chatList.size() > 0)
                updateChatList(chatList);
            // initViews already built the spinner while participantList was still null, so this
            // rebuilds it with the controller's list.
            if (participantList != null && participantList.size() > 0)
                showChatParticipantList();
        }
        // Runs on every start, so opening or returning to the chat clears the controller's unread
        // flag.
        MCController.getInstance().setUnreadFlag(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        /*
         * Callback for receiving chats and participants update
         */
        MCController.getInstance().setMMCChatListener(new MessageListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        /*
         * Remove the listener
         */
        MCController.getInstance().removeMMCChatListener();
    }

    /**
     * The room adapter is fetched from the controller only while it is null; sendMsg calls this
     * again if an earlier fetch gave nothing.
     */
    private void connectChatRoom() {
        if (chatRoomAdapter == null) {
            chatRoomAdapter = MCController.getInstance().getChatRoom();
        }
    }

    private void initViews() {
        View view = getView();
        msgListView = view.findViewById(R.id.chat_list);
        msgBox = view.findViewById(R.id.tie_msg_box);
        sendMsg = view.findViewById(R.id.send_msg);
        sendMsg.setOnClickListener(this);
        // Send starts disabled; the TextWatcher below enables it once the box holds non-blank
        // text.
        sendMsg.setClickable(false);
        title = toolbar.findViewById(R.id.chat_title);

        back = toolbar.findViewById(R.id.back);
        back.setOnClickListener(this);
        unreadIcon = toolbar.findViewById(R.id.unread_icon);
        chatPartySpinner = toolbar.findViewById(R.id.chat_party_spinner);
        // A separate drawable is built from the background's constant state so that the color
        // filter below applies to this instance.
        Drawable tintDrawable = chatPartySpinner.getBackground().getConstantState().newDrawable();

        // On tablets the title turns black and the spinner background keeps its normal colors; on
        // phones the spinner background is tinted white.
        if (MobileCare.sIsTablet) {
            title.setTextColor(getResources().getColor(R.color.black));
        } else {
            tintDrawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        chatPartySpinner.setBackgroundDrawable(tintDrawable);

        if (chatList == null)
            chatList = new ArrayList<Chat>();

        msgBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty: "   " keeps the grey icon and leaves the
                // button unclickable.
                String text = msgBox.getText().toString().trim().trim();
                if (text.length() == 0) {
                    sendMsg.setImageDrawable(getResources().getDrawable(R.drawable.ic_content_send_grey_24dp));
                    sendMsg.setClickable(false);
                } else {
                    sendMsg.setClickable(true);
                    sendMsg.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        showChatParticipantList();
    }

    private void showChatParticipantList() {
        // A new adapter is built on each call: from initViews, from onStart and from the
        // updateChatParticipant callback.
        chatParticipantAdapter = new MMCChatParticipantAdapter(actContext, R.layout.chat_participant_spinner, participantList);

        chatPartySpinner.setAdapter(chatParticipantAdapter);
        // Restores the previous choice by identity, so a refreshed participant list does not reset
        // it.
        chatPartySpinner.setSelection(getSelectedItemPosition());
        chatPartySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The identity drives filtering and sending; the display name is what
                // notifyUserDisconnect compares against.
                selectedChatParticipant = (ChatParticipant) chatPartySpinner.getItemAtPosition(position);
                selectedPartIdentity = selectedChatParticipant.getIdentityName();
                selectedChatPartyName = selectedChatParticipant.getDisplayName();
                if (adapter != null) {
                    // Re-filters using the controller's current list rather than the chatList
                    // field.
                    adapter.updateList(MCController.getInstance().getChatList(), selectedPartIdentity);
                }
                // hide the unread icon when the selected party has no pending message
                if (isVisible()) {

                    // The unread icon is hidden when the newest message is the user's own, or when
                    // the new choice is "To Everyone" or the sender of that message. Example: the
                    // latest chat is from "bob"; choosing "bob" hides the icon, and choosing
                    // "carol" leaves it as it was.
                    String selfIdentity = MCFHelper.getDeviceId(actContext);
                    if (chatList != null && !chatList.isEmpty()) {
                        int size = chatList.size();
                        Chat chat = chatList.get(size - 1);
                        String senderId = chat.getSenderId();
                        String recipientName = chat.getRecipientName();
                        if (chat != null) {
                            if (chat.getSenderId().equalsIgnoreCase(selfIdentity)) {
                                hideNotification();
                            } else if (recipientName != null) {

                                if (selectedPartIdentity.equals("To Everyone") || senderId.equals(selectedPartIdentity)) {
                                    hideNotification();
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /*
     * Select the appropriate item in chat participant.
     */
    private int getSelectedItemPosition() {
        // Matches identity case-insensitively. If no entry matches, for example because the chosen
        // participant left, it falls back to index 0.
        for (int i = 0; i < chatParticipantAdapter.getCount(); i++) {
            ChatParticipant part = chatParticipantAdapter.getItem(i);
            if (part.getIdentityName().equalsIgnoreCase(selectedPartIdentity)) {
                return i;
            }
        }
        return 0;
    }

    /*
     * Show the user disconnected alert dialog. This alert is displayed when the user disconnect himself
     */
    private void notifyUserDisconnect(String userDispName) {
        // Alerts only for the currently chosen participant, comparing the trimmed name without
        // regard to case; other departures are ignored.
        if (!userDispName.trim().equalsIgnoreCase(selectedChatPartyName))
            return;
        new AlertDialog.Builder(actContext)
                .setTitle(userDispName + " has left.")
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        })
                .setCancelable(true)
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int id = v.getId();
        // Without a dialog, the fragment sits directly in an activity, so back finishes that
        // activity; otherwise only the dialog is dismissed.
        if (id == R.id.back) {
            if (dialog == null) {
                actContext.finish();
            } else {
                dialog.dismiss();
            }
        } else if (id == R.id.send_msg) {
            sendMsg();
        }
    }


    /*
     * Send a message to chosen participant
     */
    private void sendMsg() {
        String msg = msgBox.getText().toString().trim();

        if (chatRoomAdapter == null){
            connectChatRoom();
        }

        if (msg != null && !msg.isEmpty()) {
            // With a blank identity nothing is sent and the text stays in the box.
            if (selectedPartIdentity != null && !selectedPartIdentity.trim().equalsIgnoreCase("")) {
                // "To Everyone" goes to sendRoomChat; any other identity becomes a private chat to
                // that identity.
                if (selectedPartIdentity.trim().equals("To Everyone"))
                    chatRoomAdapter.sendRoomChat(msg);
                else
                    chatRoomAdapter.sendPrivateChat(selectedPartIdentity, msg);

                // Clearing the box fires the TextWatcher, which greys out and disables the send
                // button again.
                msgBox.setText("");

            }

        } else {
            Toast.makeText(actContext, R.string.msg_no_text, Toast.LENGTH_SHORT).show();
        }
    }


    /*
     * Update the chat list when the listener is notified
     */
    private void updateChatList(ArrayList<Chat> chatsList) {

        // The adapter is created on the first call; after that it is updated in place with the
        // current filter identity.
        if (adapter == null) {
            adapter = new MCMMCChatAdapter(actContext, chatsList, selectedPartIdentity);
            msgListView.setAdapter(adapter);
        } else {
            adapter.updateList(chatsList, selectedPartIdentity);
        }
        msgListView.smoothScrollToPosition(chatsList.size());

        // show the noti icon on unread msg.
        if (isVisible()) {
            // Only the newest message is inspected, read at index size - 1; onStart calls this
            // only with a non-empty list. Messages sent by the user, or with no recipient name,
            // leave the icon unchanged.
            String selfIdentity = MCFHelper.getDeviceId(actContext);
            int size = chatsList.size();
            Chat chat = chatsList.get(size - 1);
            String recipientName = chat.getRecipientName();
            String senderDispName = chat.getSenderId();
            if (!chat.getSenderId().equals(selfIdentity)) {
                if (recipientName != null) {
                    // With "To Everyone" chosen, the icon hides. With another participant chosen,
                    // a message from someone else shows it. Example: "bob" is chosen and "alice"
                    // writes, so the icon blinks; if "bob" sends to "togroup", it also shows.
                    if (selectedPartIdentity.equalsIgnoreCase("To Everyone")) {
                        hideNotification();
                    } else if (!selectedPartIdentity.equalsIgnoreCase(senderDispName)) {
                        showNotification();
                    } else if (recipientName.equalsIgnoreCase("togroup")) {

                        if (selectedPartIdentity.equalsIgnoreCase(senderDispName)) {
                            showNotification();
                        } else if (chat.getRecipientId().equalsIgnoreCase(selectedPartIdentity)) {
                            showNotification();
                        }
                    }
                }

            }


        }


    }

    public void showNotification() {
        // Shows the icon with MCUtil's blink animation; hideNotification clears that animation
        // along with hiding the icon.
        unreadIcon.setVisibility(View.VISIBLE);
        unreadIcon.startAnimation(MCUtil.getBlinkAnimation());
    }

    public void hideNotification() {
        unreadIcon.setVisibility(View.GONE);
        unreadIcon.clearAnimation();
    }

    /**
     * Three of the four callbacks update views and post their work through runOnUiThread;
     * finishActivity calls finish directly.
     */
    public class MessageListener implements UpdateChatListener {

        @Override
        public void showChat() {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replaces the field with the controller's current list, so the spinner's
                    // unread check later sees the newest messages.
                    chatList = MCController.getInstance().getChatList();
                    LogAdapter.debug("dks", "lis size while get " + chatList.size());
                    updateChatList(chatList);
                }
            });

        }

        @Override
        public void updateChatParticipant() {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    participantList = MCController.getInstance().getParticipantsList();
                    showChatParticipantList();
                }
            });

        }

        @Override
        public void onUserDisconnect(final String username) {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyUserDisconnect(username);
                }
            });

        }

        @Override
        public void finishActivity() {
            actContext.finish();
        }


    }


}
