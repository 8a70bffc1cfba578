package com.fenranex.aconyx.mcf.telemedicine;

/**
 * Thrown when the server refuses a telemedicine request; the message is the server's
 * status-reason.
 */
public class TeleMedicineException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int mErrorCode;

    public TeleMedicineException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
