package com.fenranex.aconyx.mcf.sip;

/**
 * Raised by the SIP layer when a request cannot be handed to the SIP service, e.g. when the
 * service is not running or a call or account is missing.
 */
public class SipException extends Exception {

	private static final long serialVersionUID = 1L;

	public SipException(String message) {
		super(message);
	}
}
