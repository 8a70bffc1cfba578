package com.fenranex.aconyx.mc.controller;

/**
 * Registered with MCController by the meeting chat screen while it is shown; the call screens
 * tell it of new messages, participant list changes and parties leaving.
 */
public interface UpdateChatListener {

    void showChat();

    void updateChatParticipant();

    void onUserDisconnect(String username);

    void finishActivity();
}
