package com.fenranex.aconyx.mcf.echart;

/**
 * Raised by {@link EChartAdapter} when an eChart request cannot be built or the server answers it
 * with a status other than success. The error code tells the kind of failure and the message
 * carries the server's reason.
 */
public class EChartException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public EChartException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
