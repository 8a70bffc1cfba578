/*
 * Listens for SIP registration events and records each one only as a debug log line under TAG,
 * with the username or the error code and message.
 */
package com.fenranex.aconyx.mc.call;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.sip.SipRegistrationListener;

public class RegistrationListener implements SipRegistrationListener {

	private static final String TAG = "RegistrationListener";

	/**
	 * Only logs; no toast is shown.
	 */
	private void showToast(final String message) {
		LogAdapter.debug(TAG, message);
	}

	@Override
	public void onRegistering(String username) {
		showToast("Registering with SIP Server... " + username);
	}

	@Override
	public void onRegistrationFailed(String username, int errorCode, String errorMessage) {
		showToast("Registration failed. " + errorCode + ": " + errorMessage);
	}

	@Override
	public void onRegistrationDone(String username) {
		showToast("Registraton done " + username);
	}
}
