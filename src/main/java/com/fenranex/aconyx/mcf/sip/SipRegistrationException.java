package com.fenranex.aconyx.mcf.sip;

/**
 * Raised when the SIP account of the logged-in user cannot be registered, e.g. when the SIP
 * settings are missing from the configuration.
 */
public class SipRegistrationException extends SipException {

	private static final long serialVersionUID = 1L;

	public SipRegistrationException(String message) {
		super(message);
	}
}
