package com.fenranex.aconyx.mc.controller;

/**
 * Registered with MCController by the native meeting call screen: shows the floating chat head
 * while the meeting call runs outside the app and removes it when the call ends.
 */
public interface MMCNativeCallListener {

    void showChatHead();

    void removeChatHead();
}
