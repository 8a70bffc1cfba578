/*
 * Registers the device with Google Cloud Messaging and sends the registration id to the app
 * server, using one process-wide instance whose settings live in static fields that
 * ServerUtilities reads directly. startGCM stores and checks those settings, then either asks GCM
 * for an id or sends an id it already has to the server. An id that GCM returns later arrives
 * through onRegistered. A SERVICE_NOT_AVAILABLE error sets an alarm broadcast with a growing
 * delay, and the receiver for that broadcast starts again or stops depending on whether an id now
 * exists. Server calls run on a new thread because they block and sleep.
 */
package com.fenranex.aconyx.mcf.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.google.android.gcm.GCMRegistrar;

public final class GCMAdapter {

	private static final String TAG = "GCMAdapter";

	private static final String RETRY_INTENT = "com.fenranex.aconyx.mcf.gcm.RETRY_GCM";

	private static final String RETRY_TOKEN = "com.fenranex.aconyx.mcf.gcm.token";

	private static GCMAdapter sGCMAdapterInstance = null;

	private static Context sContext = null;

	protected static String sServerUrl = null;

	protected static String sAccountNo = null;

	protected static String sSenderId = null;

	protected static String sUser = null;

	protected static String sSessionId = null;

	private GCMAdapter(Context context) {
		sContext = context;
	}

	/**
	 * Only the context from the first call is kept; later calls return the same instance and
	 * ignore their argument.
	 */
	public static synchronized GCMAdapter getInstance(Context context) {

		if (sGCMAdapterInstance == null)
			sGCMAdapterInstance = new GCMAdapter(context);

		return sGCMAdapterInstance;
	}

	public static String getSenderId() {
		return sSenderId;
	}

	public void startGCM(String serverUrl, String accountNo, String user,
			String sessionId, String senderId) {
		// Settings are stored before they are checked because ServerUtilities and the retry
		// receiver read these static fields; account number and session id are not checked and may
		// be null.
		sServerUrl = serverUrl;
		sAccountNo = accountNo;
		sUser = user;
		sSessionId = sessionId;
		sSenderId = senderId;

		checkNotNull(sSenderId, "Sender Id");
		checkNotNull(sServerUrl, "Server Url");
		checkNotNull(sUser, "User");
		GCMRegistrar.checkDevice(sContext);
		GCMRegistrar.checkManifest(sContext);
		registerRetryReceiver();
		// GCMRegistrar returns an empty string when it has no stored id, so an empty result starts
		// a fresh GCM registration whose id arrives later in onRegistered.
		final String regId = GCMRegistrar.getRegistrationId(sContext);
		if (regId.equals("")) {
			GCMRegistrar.register(sContext, sSenderId);
		} else {
			registerToServer(regId);
		}
	}

	public void stopGCM() {
		final String regId = GCMRegistrar.getRegistrationId(sContext);
		if (!regId.equals("")) {
			if (GCMRegistrar.isRegisteredOnServer(sContext)) {
				ServerUtilities.unregister(sContext, regId);
			}
		}
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, for example when startGCM did not run, so that case is ignored.
		try{
			sContext.unregisterReceiver(gcmRetryReceiver);
		}catch (Exception e) {
		}
		
		GCMRegistrar.unregister(sContext);
		
		GCMRegistrar.onDestroy(sContext);
	}

	public void onRegistered(String regId) {
		LogAdapter.info("Device registered: regId = " + regId);
		registerToServer(regId);
	}

	public void onUnregistered(String regId) {
		LogAdapter.info("Device unregistered");
		if (GCMRegistrar.isRegisteredOnServer(sContext)) {
			ServerUtilities.unregister(sContext, regId);
		}
	}

	public void onError(String errorId) {
		LogAdapter.info("Received error: " + errorId);
		// Only this error id schedules a retry; any other error is only logged.
		if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
			retryGCMAction();
		}
	}

	private static void registerToServer(final String regId) {

		// ServerUtilities.register blocks on network calls and sleeps between attempts, so it runs
		// off the calling thread.
		new Thread() {
			public void run() {
				boolean registered = ServerUtilities.register(sContext, regId);
				// All attempts to register with the app server failed,
				// so unregister the device from GCM.
				if (!registered) {
					GCMRegistrar.unregister(sContext);
				}
			}
		}.start();
	}

	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(name
					+ " can't be null. Make sure you have provided valid value for it.");
		}
	}

	/**
	 * Static, so the delay keeps growing across all retries in the process: 5000, then 10000, then
	 * 20000 ms, and so on.
	 */
	private static int sBackoffMs = 5000;

	private void retryGCMAction() {
		// ELAPSED_REALTIME counts from boot and does not wake the device; with request code 0 and
		// no flags, the same broadcast PendingIntent is used for each retry.
		long startTime = SystemClock.elapsedRealtime() + sBackoffMs;
		Intent retryIntent = new Intent(RETRY_INTENT);
		retryIntent.putExtra("token", RETRY_TOKEN);
		PendingIntent retryPendingIntent = PendingIntent.getBroadcast(sContext,
				0, retryIntent, 0);
		AlarmManager am = (AlarmManager) sContext
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME, startTime,
				retryPendingIntent);
		sBackoffMs *= 2;
	}

	private void registerRetryReceiver() {
		IntentFilter iFilter = new IntentFilter(RETRY_INTENT);
		iFilter.addCategory(sContext.getPackageName());
		sContext.registerReceiver(gcmRetryReceiver, iFilter);
	}

	private final BroadcastReceiver gcmRetryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogAdapter.info("gcmRetryReceiver = " + action);
			// The token extra separates these alarms from other broadcasts that use the same
			// action.
			if (action.equals(RETRY_INTENT)) {
				String token = intent.getStringExtra("token");
				if (RETRY_TOKEN.equals(token)) {
					String registrationId = GCMRegistrar
							.getRegistrationId(context);
					// If there is still no id, registration starts again with the saved settings;
					// otherwise the retry ends in stopGCM.
					if (registrationId.equals(""))
						startGCM(sServerUrl, sAccountNo, sUser, sSessionId,
								sSenderId);
					else
						stopGCM();
				}
			}
		}
	};
}
