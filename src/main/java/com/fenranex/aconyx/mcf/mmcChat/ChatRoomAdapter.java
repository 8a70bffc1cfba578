/*
 * Wraps a WebSocket chat connection for one meeting room. The constructor turns an http(s) server
 * URL into ws(s). connect builds a query URI from the user, room and display name, then hands it
 * to a ChatWSClient, which connects and sends an initial Info message. The send methods build JSON
 * objects keyed by "Action" and queue them on that client. setChatListener and close throw
 * IllegalStateException until connect has run, while the send methods quietly do nothing without a
 * client.
 */
package com.fenranex.aconyx.mcf.mmcChat;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomAdapter {

	private static final String CHAT_PATH = "/websocket/chat";

	private static final String TAG = "ChatRoomAdapter";

	private String mServer;
	private String mRoomId;
	private String mUserName;
	private ChatWSClient mWSClient = null;
	private String mDisplayName;

	/**
	 * Creates chat adapter
	 * 
	 * @param serverUrl
	 *            - http(s)://server:port/path
	 * @param roomId
	 *            - meeting room id for this chat room
	 * @param userName
	 *            - sip user name
	 */
	public ChatRoomAdapter(String serverUrl, String roomId, String userName,
			String displayName) {

		// The scheme check ignores case, and a null URL is rejected before any use.
		if (serverUrl == null || !serverUrl.toLowerCase().startsWith("http")) {
			throw new IllegalArgumentException("Server URL is invalid.");
		}

		this.mServer = "ws" + serverUrl.substring(4);
		this.mRoomId = roomId;
		this.mUserName = userName;
		this.mDisplayName = displayName;
	}

	private URI prepareConnectionURI() throws URISyntaxException,
			UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder()
				.append(mServer)
				.append(CHAT_PATH)
				.append("?username=")
				.append(encodeParam(mUserName))
				.append("&confid=")
				.append(encodeParam(mRoomId))
				.append("&dispname=")
				.append(encodeParam(mDisplayName))
				.append("&sipusername=")
				.append(encodeParam(mUserName));
		return new URI(sb.toString());
	}

	// URL-encodes a query value; a null value is sent as "null"
	private static String encodeParam(String value)
			throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Connects to meeting room chat.
	 * 
	 * @param timeoutSec
	 *            - WS connection timeout in seconds
	 * @param listener
	 *            - connection listener
	 * @throws URISyntaxException
	 *             - if server path is incorrect
	 * @throws IOException
	 *             - if connection is failed
	 */
	public void connect(int timeoutSec, ChatListener listener)
			throws URISyntaxException, IOException {
		URI serverUri = prepareConnectionURI();
		// The timeout is converted to milliseconds as an int, so 30 seconds becomes 30000.
		this.mWSClient = new ChatWSClient(serverUri, timeoutSec * 1000,
				listener);
		try {
			// The connect and this first Info message run as one task on the client's worker
			// thread, so connect returns before the socket opens. A network failure is printed
			// there and never reaches this caller.
			mWSClient.sendConnectMessage(prepareInfoJson("Connecting.."));
		} catch (JSONException e) {
			// JSONException is rethrown as IOException, so callers handle one checked failure type
			// alongside a bad URI.
			throw new IOException("Incorrect JSON. Could not connect.");
		}
	}

	/**
	 * Replaces current chat listener with provided one.
	 */
	public void setChatListener(ChatListener listener) {
		// The client exists only after connect, so this method must be called after it.
		if (mWSClient == null)
			throw new IllegalStateException("WS connection is null");

		this.mWSClient.setChatListener(listener);
	}

	/**
	 * Closes chat connection.
	 */
	public void close() {
		if (mWSClient == null)
			throw new IllegalStateException("WS connection is null");

		this.mWSClient.closeConnection();
	}

	/**
	 * Sends private chat.
	 * 
	 * @param to
	 *            - receiver of chat message
	 * @param message
	 *            - chat mesage
	 */
	public void sendPrivateChat(String to, String message) {
		// A private message differs from a room message only in carrying the receiver's name in
		// "To".
		sendChat(to, message);
	}

	/**
	 * Sends group message to all.
	 */
	public void sendRoomChat(String message) {
		// "togroup" as the receiver addresses the message to the whole room.
		sendChat("togroup", message);
	}

	public void sendInfo(String message) {
		// Before connect there is no client, and the message is dropped without an error.
		if (mWSClient != null) {
			try {
				mWSClient.sendMessage(prepareInfoJson(message));
			} catch (JSONException e) {
				LogAdapter.trace("Unable to prepare info message json", e);
			}
		}
	}

	public void sendMakePresenterInfo(String presenter, String sessionKey) {
		if (mWSClient != null) {
			try {
				// The JSON is built first so that the exact string sent can also be logged.
				String info = prepareMakePresenterJson(presenter, sessionKey);
				mWSClient.sendMessage(info);
				LogAdapter.debug(TAG, "Sent make presenter: " + info);
			} catch (JSONException ex) {
				LogAdapter.trace(
						"Unable to prepare make presenter info message json", ex);
			}
		}
	}

	public void sendRevokePresenterInfo(String presenter) {
		if (mWSClient != null) {
			try {
				mWSClient.sendMessage(prepareRevokePresenterJson(presenter));
			} catch (JSONException e) {
				LogAdapter
						.trace("Unable to prepare revoke presenter info message json",
								e);
			}
		}
	}

	/**
	 * Prepares JSON for chat message.
	 */
	private String prepareMessageJson(String to, String message)
			throws JSONException {
		// The message carries the keys Action, To, Message and From, where From is always this
		// adapter's user name.
		JSONObject msg = new JSONObject();
		msg.put("Action", "Chat");
		msg.put("To", to);
		msg.put("Message", message);
		msg.put("From", mUserName);
		return msg.toString();
	}

	/**
	 * Info messages carry no sender, only the action and its text. connect uses one with
	 * "Connecting.." as its first message.
	 */
	private String prepareInfoJson(String message) throws JSONException {
		JSONObject msg = new JSONObject();
		msg.put("Action", "Info");
		msg.put("Message", message);
		return msg.toString();
	}

	/**
	 * Prepares JSON for MakePresenterEvent message.
	 */
	private String prepareMakePresenterJson(String presenter, String sessionKey)
			throws JSONException {
		JSONObject msg = new JSONObject();
		msg.put("Action", "MakePresenterEvent");
		msg.put("presenter", presenter);
		msg.put("sessionKey", sessionKey);
		return msg.toString();
	}

	/**
	 * Prepares JSON for RevokePresenterEvent message.
	 */
	private String prepareRevokePresenterJson(String presenter)
			throws JSONException {
		JSONObject msg = new JSONObject();
		msg.put("Action", "RevokePresenterEvent");
		msg.put("presenter", presenter);
		return msg.toString();
	}

	/**
	 * Shared by the private and room sends. A JSON failure is logged, not thrown, so callers never
	 * see it.
	 */
	private void sendChat(String to, String message) {
		if (mWSClient != null) {
			try {
				mWSClient.sendMessage(prepareMessageJson(to, message));
			} catch (JSONException e) {
				LogAdapter.trace("Unable to prepare message json", e);
			}
		}
	}
}
