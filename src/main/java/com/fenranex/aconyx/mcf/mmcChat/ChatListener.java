package com.fenranex.aconyx.mcf.mmcChat;

import java.util.List;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Events of a meeting chat room connection, as ChatWSClient reads them from the websocket:
 * connection state, room membership, chat messages and the screen-share and presenter events.
 */
public interface ChatListener {

	void onOpen(ServerHandshake handshakedata);

	void onClose(int code, String reason, boolean remote);

	void onError(Exception ex);

	void onTypingStart(String user);

	void onParticipantJoined(String user);

	void onParticipantDisconnect(String user);

	/**
	 * A chat message: the sender's user name, the text, the sender's identity and the recipient
	 * identity ("togroup" for the whole room).
	 */
	void onMessage(String user, String message, String from, String to);

	void onParticipantList(List<ChatParticipant> participants);

	void onScreenShareStart(String presenter, String displayName, String sessionKey);

	void onScreenShareInfo(String sessionKey);

	void onScreenShareStopped(String sessionKey);

	void onScreenSharePaused(String sessionKey);

	void onMakePresenterAck(String user);

	void onRevokePresenterAck(String user);
}
