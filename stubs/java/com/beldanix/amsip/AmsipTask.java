// Stand-in for the amsip native SIP engine (AmsipTask). No SIP or media leaves the device: it
// keeps the ids the real engine would hand out and answers through the same events AmsipService
// listens on, posted to the handler given to start(). Registration succeeds (what 0, 200 OK with
// the contact's expires). An outgoing call rings (what 5, 180) and is answered (what 7, 200 OK);
// hold and resume are answered (what 7); an answered incoming call gets its ACK (what 12); a
// rejected or stopped call is released (what 22); a transfer is accepted (what 16, 202) and the
// transferred party then hangs up (what 13, 22). A SIP MESSAGE is accepted (what 25). Bandwidth
// readings are 0. The remote party's requests come in through remoteInvite (a new call, what 2)
// and remoteMessage (what 23). Every MESSAGE that passes, sent or received, is stored by the chat
// server of the app's configuration (POST /CIM/cim/service/v1/storeMessage), as the SIP server
// hands it on there.
package com.beldanix.amsip;

import android.os.Handler;
import android.os.Message;

import com.fenranex.aconyx.mc.controller.MCController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AmsipTask {

	private static final int EVT_REGISTRATION_SUCCESS = 0;
	private static final int EVT_CALL_INVITE = 2;
	private static final int EVT_CALL_PROCEEDING = 5;
	private static final int EVT_CALL_ANSWERED = 7;
	private static final int EVT_CALL_ACK = 12;
	private static final int EVT_CALL_CLOSED = 13;
	private static final int EVT_CALL_REFER_ANSWERED = 16;
	private static final int EVT_CALL_RELEASED = 22;
	private static final int EVT_MESSAGE_NEW = 23;
	private static final int EVT_MESSAGE_ANSWERED = 25;

	/** Delay before the stand-in's remote party answers an outgoing call. */
	private static final long ANSWER_DELAY_MS = 1000;
	private static final long SIGNAL_DELAY_MS = 100;

	private static AmsipTask sAmsipTask;

	public volatile boolean thread_started = false;

	private Handler mHandler;
	private final Map<Long, Event> mEvents = new HashMap<>();
	private final Map<Integer, Session> mSessions = new HashMap<>();
	private long mNextEvent = 1;
	private int mNextId = 1;
	private int mRegistrationId;
	private String mRegisterTo;
	private int mRegisterInterval;
	private boolean mRegistrationPending;

	private static class Event {
		int what, cid, did, tid, rid, statusCode;
		String reason, method;
		byte[] body;
		final Map<String, String> requestHeaders = new HashMap<>();
		final Map<String, String> responseHeaders = new HashMap<>();
		final Map<String, String> fromParams = new HashMap<>();
		final Map<String, String> toParams = new HashMap<>();
	}

	private static class Session {
		int cid, did;
		String from, to, callId;
	}

	public static synchronized AmsipTask getAmsipTask() {
		if (sAmsipTask == null) {
			sAmsipTask = new AmsipTask();
		}
		return sAmsipTask;
	}

	// ---- engine life cycle ----

	public int aminit(int debugLevel) { return 0; }

	public int amreset(int debugLevel) {
		synchronized (this) {
			mSessions.clear();
			mEvents.clear();
		}
		return 0;
	}

	public int amquit() {
		stop();
		return 0;
	}

	public int registeraudio() { return 0; }

	public int registermsh264mediaencoder(int sdk) { return -1; }

	public int registermsh264mediadecoder(int sdk) { return -1; }

	public synchronized void start(Handler handler) {
		mHandler = handler;
		thread_started = true;
		if (mRegistrationPending) {
			mRegistrationPending = false;
			postRegistrationSuccess(0);
		}
	}

	public synchronized void stop() {
		thread_started = false;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;
	}

	// ---- options (accepted as set) ----

	public int amcodecinfomodify(int index, int enable, String codec, int payloadSize, int a, int b) { return 0; }
	public int amcodecattrmodify(int ptime, int maxptime) { return 0; }
	public int amvideocodecinfomodify(int index, int enable, String codec, int mode, int a, int b) { return 0; }
	public int amvideocodecattrmodify(int downloadRate, int uploadRate) { return 0; }
	public int amoptiondisablefilter(String name) { return 0; }
	public int amoptionenablefilter(String name) { return 0; }
	public int amoptionsetuseragent(String userAgent) { return 0; }
	public int amoptionsetaudiooptioninteger(int option, int value) { return 0; }
	public int amoptionenablewebrtcapm(int aec, int aecm, int agc, int agcMode, int ns, int nsLevel, int hpf,
			int vad, int targetLevel, int gain, int limiter) { return 0; }
	public int amoptionenableechocanceller(int enable, int frameSize, int tailLength) { return 0; }
	public int amoptionsetoptioninteger(int option, int value) { return 0; }
	public int amoptionsetoptionstring(int option, String value) { return 0; }
	public int ammasqueradecontact(int enable) { return 0; }
	public int amoptionsetinitialaudioport(int port) { return 0; }
	public int amoptionselectinsoundcard(int card) { return 0; }
	public int amoptionselectoutsoundcard(int card) { return 0; }
	public int amoptionsetallowedmethods(String methods) { return 0; }
	public int amoptionsetsupportedextensions(String extensions) { return 0; }
	public int amoptionenablesessiontimers(int expires) { return 0; }
	public int amoptionsetipv4forgateway(String gateway) { return 0; }
	public int amoptionenableturnserver(String server, int enable) { return 0; }
	public int amoptionsetpassword(String realm, String user, String password) { return 0; }
	public int amoptionsettlscertificate(String cert, String key, String password, String caPath) { return 0; }
	public int amoptionsetjittermode(int mode) { return 0; }
	public int amoptionvideosetjittermode(int mode) { return 0; }
	public int amoptionsetvolumegain(float input, float output) { return 0; }
	public int amnetworkstart(String transport, int port) { return 0; }
	public int setvideodisplay(Object display) { return 0; }

	// ---- registration ----

	public synchronized int amregisterstart(String to, String proxy, String outboundProxy, int interval) {
		mRegistrationId = mNextId++;
		mRegisterTo = to;
		mRegisterInterval = interval;
		if (thread_started && mHandler != null) {
			postRegistrationSuccess(0);
		} else {
			mRegistrationPending = true;
		}
		return mRegistrationId;
	}

	public synchronized int amregisterrefresh(int rid, int interval, int count) {
		if (rid != mRegistrationId || rid <= 0) {
			return -1;
		}
		mRegisterInterval = interval;
		postRegistrationSuccess(0);
		return 0;
	}

	public synchronized int amregisterstop(int rid) {
		if (rid == mRegistrationId) {
			mRegistrationId = 0;
			mRegistrationPending = false;
		}
		return 0;
	}

	private void postRegistrationSuccess(long delay) {
		Event e = new Event();
		e.what = EVT_REGISTRATION_SUCCESS;
		e.rid = mRegistrationId;
		e.statusCode = 200;
		e.reason = "OK";
		e.requestHeaders.put("from", mRegisterTo);
		e.responseHeaders.put("contact", "<" + mRegisterTo + ">;expires=" + mRegisterInterval);
		post(e, delay);
	}

	// ---- calls ----

	public int amsessionstart(String from, String to, String proxy, String route) {
		// The proxy and route arguments are ignored here, while the real engine sends the INVITE
		// by way of them.
		return startSession(from, to);
	}

	public int amsessionstartwithvideo(String from, String to, String proxy, String route) {
		// The video variant takes the same path as an audio call here, so no video stream is
		// offered, unlike the engine, which adds one to the call.
		return startSession(from, to);
	}

	private synchronized int startSession(String from, String to) {
		if (!thread_started) {
			return -1;
		}
		Session s = newSession(from, to);
		Event ringing = callEvent(EVT_CALL_PROCEEDING, s, 180, "Ringing");
		post(ringing, SIGNAL_DELAY_MS);
		Event answered = callEvent(EVT_CALL_ANSWERED, s, 200, "OK");
		answered.fromParams.put("tag", Integer.toHexString(s.cid * 7919));
		answered.toParams.put("tag", Integer.toHexString(s.did * 104729));
		post(answered, ANSWER_DELAY_MS);
		return s.cid;
	}

	private Session newSession(String from, String to) {
		Session s = new Session();
		s.cid = mNextId++;
		s.did = mNextId++;
		s.from = from;
		s.to = to;
		s.callId = UUID.randomUUID().toString();
		mSessions.put(s.did, s);
		return s;
	}

	/**
	 * The session is found by did alone, and tid and withMedia are ignored here, while the engine
	 * answers the transaction that tid names.
	 */
	public synchronized int amsessionanswer(int tid, int did, int code, int withMedia) {
		Session s = mSessions.get(did);
		if (s == null) {
			return -1;
		}
		if (code >= 200 && code < 300) {
			post(callEvent(EVT_CALL_ACK, s, 0, null), SIGNAL_DELAY_MS);
		} else if (code >= 300) {
			release(s);
		}
		return 0;
	}

	public int amsessionconferenceanswerwithvideo(int cid, int tid, int did, int code, int audio, int video) {
		return amsessionanswer(tid, did, code, 1);
	}

	public synchronized int amsessionstop(int cid, int did, int code) {
		Session s = mSessions.get(did);
		if (s == null) {
			for (Session candidate : mSessions.values()) {
				if (candidate.cid == cid) {
					s = candidate;
				}
			}
		}
		if (s == null) {
			return -1;
		}
		release(s);
		return 0;
	}

	private void release(Session s) {
		mSessions.remove(s.did);
		post(callEvent(EVT_CALL_RELEASED, s, 0, null), SIGNAL_DELAY_MS);
	}

	public int amsessionhold(int did, String music) {
		return answerReinvite(did);
	}

	public int amsessionoffhold(int did) {
		return answerReinvite(did);
	}

	private synchronized int answerReinvite(int did) {
		Session s = mSessions.get(did);
		if (s == null) {
			return -1;
		}
		post(callEvent(EVT_CALL_ANSWERED, s, 200, "OK"), SIGNAL_DELAY_MS);
		return 0;
	}

	/**
	 * These five only check that the dialog id is known; the engine acts on the call's media to
	 * mute, unmute, add video or send DTMF, none of which happens here.
	 */
	public synchronized int amsessionmute(int did) { return mSessions.containsKey(did) ? 0 : -1; }
	public synchronized int amsessionunmute(int did) { return mSessions.containsKey(did) ? 0 : -1; }
	public synchronized int amsessionaddvideo(int did) { return mSessions.containsKey(did) ? 0 : -1; }
	public synchronized int amsessionsendrtpdtmf(int did, String key) { return mSessions.containsKey(did) ? 0 : -1; }
	public synchronized int amsessionsenddtmfwithduration(int did, String key, int duration) { return mSessions.containsKey(did) ? 0 : -1; }
	public int amsessionanswerrequest(int tid, int did, int code) { return 0; }
	public int amsessionsendnotify(int did, String state, String contentType, String body, int expires) { return 0; }

	public synchronized int amsessionrefer(int did, String target, String replaces) {
		Session s = mSessions.get(did);
		if (s == null) {
			return -1;
		}
		post(callEvent(EVT_CALL_REFER_ANSWERED, s, 202, "Accepted"), SIGNAL_DELAY_MS);
		mSessions.remove(s.did);
		post(callEvent(EVT_CALL_CLOSED, s, 0, null), 2 * SIGNAL_DELAY_MS);
		post(callEvent(EVT_CALL_RELEASED, s, 0, null), 3 * SIGNAL_DELAY_MS);
		return mNextId++;
	}

	public float amsessiongetvideouploadbandwidth(int did) { return 0f; }
	public float amsessiongetvideodownloadbandwidth(int did) { return 0f; }
	public float amsessiongetInstantvideopacketloss(int did) { return 0f; }

	private Event callEvent(int what, Session s, int code, String reason) {
		Event e = new Event();
		e.what = what;
		e.cid = s.cid;
		e.did = s.did;
		e.tid = mNextId++;
		e.statusCode = code;
		e.reason = reason;
		e.requestHeaders.put("from", s.from);
		e.requestHeaders.put("to", s.to);
		e.requestHeaders.put("call-id", s.callId);
		return e;
	}

	// ---- instant messages ----

	public synchronized int ammessagesend(String from, String to, String proxy, String route, String body) {
		if (!thread_started) {
			return -1;
		}
		Event e = message(EVT_MESSAGE_ANSWERED, from, to, body);
		e.statusCode = 200;
		e.reason = "OK";
		post(e, SIGNAL_DELAY_MS);
		return e.tid;
	}

	public int ammessageanswer(int tid, int code) { return 0; }

	private Event message(int what, String from, String to, String body) {
		storeMessage(from, to, body);
		Event e = new Event();
		e.what = what;
		e.tid = mNextId++;
		e.method = "MESSAGE";
		e.requestHeaders.put("from", from);
		e.requestHeaders.put("to", to);
		e.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
		return e;
	}

	/** Hands the MESSAGE to the chat server's history; none configured, or a failure, keeps nothing. */
	private static void storeMessage(String from, String to, String body) {
		String chatServer = MCController.getInstance().getSipChatServer();
		if (chatServer == null || chatServer.isEmpty()) {
			return;
		}
		String xml = "<StoreMessageRequest><From>" + xml(from) + "</From><To>" + xml(to) + "</To><Content>"
				+ xml(body) + "</Content></StoreMessageRequest>";
		try {
			HttpURLConnection http = (HttpURLConnection) new URL("http://" + chatServer
					+ "/CIM/cim/service/v1/storeMessage").openConnection();
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "text/xml");
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			http.getResponseCode();
			http.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- the remote party ----

	/** The remote party calls: a new call (what 2) that rings until it is answered or rejected. */
	public synchronized int remoteInvite(String from, String to) {
		Session s = newSession(from, to);
		post(callEvent(EVT_CALL_INVITE, s, 0, null), SIGNAL_DELAY_MS);
		return s.cid;
	}

	/** The remote party sends a MESSAGE (what 23), answered by the app. */
	public synchronized int remoteMessage(String from, String to, String body) {
		Event e = message(EVT_MESSAGE_NEW, from, to, body);
		post(e, SIGNAL_DELAY_MS);
		return e.tid;
	}

	// ---- events ----

	private synchronized void post(Event e, long delay) {
		long id = mNextEvent++;
		mEvents.put(id, e);
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(e.what, Long.valueOf(id));
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	private synchronized Event event(long evt) {
		return mEvents.get(evt);
	}

	public synchronized void ameventrelease(long evt) {
		mEvents.remove(evt);
	}

	public int ameventgetcid(long evt) { Event e = event(evt); return e == null ? 0 : e.cid; }
	public int ameventgetdid(long evt) { Event e = event(evt); return e == null ? 0 : e.did; }
	public int ameventgettid(long evt) { Event e = event(evt); return e == null ? 0 : e.tid; }
	public int ameventgetrid(long evt) { Event e = event(evt); return e == null ? 0 : e.rid; }
	public int ameventgetnid(long evt) { return 0; }
	public int ameventgetsid(long evt) { return 0; }
	public int ameventgetstatuscode(long evt) { Event e = event(evt); return e == null ? 0 : e.statusCode; }
	public String ameventgetreason(long evt) { Event e = event(evt); return e == null ? null : e.reason; }
	public String ameventgetmethod(long evt) { Event e = event(evt); return e == null ? null : e.method; }
	public byte[] ameventgetrequestbody(long evt, int index) { Event e = event(evt); return e == null ? null : e.body; }

	public String ameventgetrequestheader(long evt, String name, int index) {
		Event e = event(evt);
		return e == null || index != 0 ? null : e.requestHeaders.get(name.toLowerCase());
	}

	public String ameventgetresponseheader(long evt, String name, int index) {
		Event e = event(evt);
		return e == null || index != 0 ? null : e.responseHeaders.get(name.toLowerCase());
	}

	public String ameventgetresponsefromparam(long evt, String name) {
		Event e = event(evt);
		return e == null ? null : e.fromParams.get(name);
	}

	public String ameventgetresponsetoparam(long evt, String name) {
		Event e = event(evt);
		return e == null ? null : e.toParams.get(name);
	}

	/** No SDP: -1 means the request carried no video (or audio) stream direction. */
	public int ammessagegetrequestvideortpdirection(long evt) { return -1; }
	public int ammessagegetrequestaudiortpdirection(long evt) { return -1; }
}
