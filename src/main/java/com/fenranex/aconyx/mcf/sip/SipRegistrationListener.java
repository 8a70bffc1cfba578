package com.fenranex.aconyx.mcf.sip;

/**
 * Receives the progress of a SIP registration from the SIP service.
 */
public interface SipRegistrationListener {

	/**
	 * The REGISTER request for the given identity has been sent.
	 */
	void onRegistering(String username);

	/**
	 * The server accepted the registration of the given identity.
	 */
	void onRegistrationDone(String username);

	/**
	 * The registration failed with the SIP status code and reason, or with a local code when no
	 * request could be sent.
	 */
	void onRegistrationFailed(String username, int errorCode, String errorMessage);
}
