package com.fenranex.aconyx.mc.controller;

/**
 * Told by the video call screen when a screen share starts in the call, so the audio call screen
 * can show it.
 */
public interface ScreenShareEventListener {

	void onScreenShareStart(String sessionId, String screenShareId);
}
