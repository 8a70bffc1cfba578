package com.fenranex.aconyx.mcf.addressbook;

/**
 * Raised by {@link AddressbookAdapter} when the server answers an address book request with a
 * status other than success. The error code tells the kind of failure and the message carries the
 * server's reason.
 */
public class AddressbookException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public AddressbookException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
