package com.fenranex.aconyx.mcf.sip;

/**
 * Raised when the server answers a call log request with a status other than success. The message
 * carries the server's status-reason.
 */
public class SipCallLogsException extends SipException {

	private static final long serialVersionUID = 1L;

	public SipCallLogsException(String message) {
		super(message);
	}
}
