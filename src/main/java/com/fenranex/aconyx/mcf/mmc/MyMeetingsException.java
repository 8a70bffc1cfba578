package com.fenranex.aconyx.mcf.mmc;

/**
 * Raised when a meeting server request cannot be made, e.g. when the meeting server is not
 * configured for this user.
 */
public class MyMeetingsException extends Exception {

	private static final long serialVersionUID = 1L;

	public MyMeetingsException(String message) {
		super(message);
	}
}
