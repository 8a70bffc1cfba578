/*
 * A WebSocket client built on the Java-WebSocket library. The connect step and every outgoing
 * message run on one single-thread executor, so the connection is attempted before the first send
 * and messages leave in the order they were submitted. Library callbacks forward opens, closes and
 * errors to the current ChatListener. Incoming text is parsed as JSON and routed by its "type" to
 * the matching listener callback. Every callback throws IllegalStateException when no listener is
 * set, and closeConnection closes the socket on a separate thread.
 */
package com.fenranex.aconyx.mcf.mmcChat;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChatWSClient extends WebSocketClient {

	private static final String TAG = "ChatWSClient";

	/**
	 * Replaced by setChatListener and read on the library's callback thread.
	 */
	private ChatListener mListener;

	// One worker runs connect and sends in submission order; it exits when idle.
	private final ThreadPoolExecutor mSendExecutor = new ThreadPoolExecutor(1, 1,
			60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public ChatWSClient(URI serverUri, int timeoutMillis, ChatListener listener) {
		// The null argument means no extra HTTP headers, and the timeout, in milliseconds, is the
		// library's connect timeout.
		super(serverUri, new Draft_6455(), null, timeoutMillis);
		this.mListener = listener;
		// Lets the only worker thread exit after 60 idle seconds, so an idle client holds no
		// thread. A later task starts a new one.
		mSendExecutor.allowCoreThreadTimeOut(true);
		LogAdapter.debug(TAG, "Connecting to: " + serverUri.toString());
	}

	public void setChatListener(ChatListener listener) {
		this.mListener = listener;
	}

	private void connectServer() {
		try {

			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// default trust managers validate the server certificate
			sslcontext.init(null, null, new SecureRandom());
			SocketFactory f = sslcontext.getSocketFactory();
			// The socket must be set before connectBlocking, which then connects over it. A ws://
			// server gets the library's plain socket.
			if ("wss".equalsIgnoreCase(getURI().getScheme()))
				this.setSocket(f.createSocket());
			connectBlocking(); // must wait for connection to be established
			LogAdapter.debug(TAG, "WS Connect blocking");
		} catch (Exception e) {
			// A failure is only printed. The send that follows in the same task then throws
			// WebsocketNotConnectedException, which its caller catches.
			e.printStackTrace();
		}
	}

	@Override
	public void onOpen(ServerHandshake sh) {
		if (mListener == null)
			throw new IllegalStateException(
					"onOpen: Web Socket listener is NULL.");

		mListener.onOpen(sh);
	}

	@Override
	public void onMessage(String message) {
		LogAdapter.debug(TAG, "WS message:  " + message);
		if (mListener == null)
			throw new IllegalStateException(
					"onMessage: Web Socket listener is NULL.");

		// processMessage calls the listener without checking it, which is why the null check has
		// to happen here first.
		processMessage(message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		if (mListener == null)
			throw new IllegalStateException(
					"onClose: Web Socket listener is NULL.");

		mListener.onClose(code, reason, remote);
	}

	@Override
	public void onError(Exception ex) {
		if (mListener == null)
			throw new IllegalStateException(
					"onError: Web Socket listener is NULL.");

		mListener.onError(ex);
	}

	public void sendConnectMessage(final String text) {
		mSendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					connectServer();
					// Sends the first message right after connectBlocking returns, in the same
					// task.
					send(text);
				} catch (WebsocketNotConnectedException ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	public void closeConnection() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs outside the send executor, so the close can take effect before messages
				// still queued there are sent.
				close();
			}
		}, "ChatThread").start();

	}

	public void sendMessage(final String text) {
		// Messages are queued behind the connect, so callers never block and sends keep their
		// order. If the connect failed, send throws WebsocketNotConnectedException, which is printed.
		mSendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					send(text);
				} catch (WebsocketNotConnectedException ex) {
					ex.printStackTrace();
				}

			}
		});

	}

	private void processMessage(String message) {
		try {
			// Text that is not JSON throws JSONException, which is caught below and logged as an
			// error.
			JSONObject obj = new JSONObject(message);
			// optString returns an empty string for a missing key, so a message without a type
			// matches no branch and is ignored.
			String type = obj.optString("type");
			String data = obj.optString("data");
			String user = obj.optString("user");
			String from = obj.optString("From");
			String to = obj.optString("To");

			if (type != null) {
				if (type.equalsIgnoreCase("Info") && data != null) {
					// Handle "is typing", "joined the room" and "left the room"
					// events
					if (data.startsWith("is typing some text..")) {
						mListener.onTypingStart(user);
					} else if (data.equalsIgnoreCase("has joined.")) {
						mListener.onParticipantJoined(user);
					} else if (data.equalsIgnoreCase("has left.")) {
						mListener.onParticipantDisconnect(user);
					}
				} else if (type.equalsIgnoreCase("Chat") && data != null) {
					// From and To are passed on as received, and are empty strings when the keys
					// are absent.
					mListener.onMessage(user, data, from, to);

				} else if (type.equalsIgnoreCase("userlist")) {
					// A missing or empty list produces no callback.
					List<ChatParticipant> participants = getChatParticipantsFromJson(obj);
					if (participants != null && participants.size() > 0) {
						mListener.onParticipantList(participants);

					}
				}
				else if (type.equalsIgnoreCase("ScreenshareStartedEvent")
						|| type.equalsIgnoreCase("ScreenshareInfo")) {
					String share = obj.optString("share");
					String sessionKey = obj.optString("sessionKey");
					// share "true" with a session key starts a share, and share "false" reports
					// info even if the key is empty. "true" without a key, or any other value, is
					// ignored.
					if (share.equalsIgnoreCase("true")
							&& sessionKey.length() > 0) {
						String presenter = obj.optString("presenter");
						String displayName = obj.optString("displayName");
						mListener.onScreenShareStart(presenter, displayName,
								sessionKey);
					} else if (share.equalsIgnoreCase("false"))
						mListener.onScreenShareInfo(sessionKey);
				} else if (type.equalsIgnoreCase("ScreenshareStoppedEvent")) {
					String sessionKey = obj.optString("sessionKey");
					mListener.onScreenShareStopped(sessionKey);
				} else if (type.equalsIgnoreCase("ScreensharePausedEvent")) {
					String sessionKey = obj.optString("sessionKey");
					mListener.onScreenSharePaused(sessionKey);
				} else if (type.equalsIgnoreCase("MakePresenterEventAck")) {
					mListener.onMakePresenterAck(user);
				} else if (type.equalsIgnoreCase("RevokePresenterEventAck")) {
					mListener.onRevokePresenterAck(user);
				}

			} else {
				throw new IllegalStateException(
						"onMessage: Invalid message format. type: " + type
								+ " data: " + data + " user: " + user
								+ "sender " + from);
			}
		} catch (JSONException e) {
			LogAdapter.error(TAG, "Invalid JSON message: " + message);
		}

	}

	private List<ChatParticipant> getChatParticipantsFromJson(JSONObject obj)
			throws JSONException {
		List<ChatParticipant> participants;
		// Participants come from the array "list1", each with the keys "identityName" and "name".
		// A missing field becomes an empty string.
		JSONArray userList = obj.optJSONArray("list1");
		if (userList != null) {
			int len = userList.length();
			participants = new ArrayList<ChatParticipant>();
			for (int i = 0; i < len; i++) {
				JSONObject pObj = (JSONObject) userList.get(i);
				if (pObj != null) {
					String identityName = pObj.optString("identityName");
					String displayName = pObj.optString("name");
					participants.add(new ChatParticipant(identityName,
							displayName));
				}
			}
		} else {
			// A missing array yields null, which the caller treats the same as an empty list.
			participants = null;
		}
		return participants;
	}

}
