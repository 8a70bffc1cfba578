package com.fenranex.aconyx.mcf.network;

/**
 * Thrown by the network layer when a request could not be sent or its response is not usable.
 * Carries the numeric error code (see NetworkAdapter constants or the HTTP status) and its
 * NetworkErrorCode.
 */
public class NetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final NetworkErrorCode nwErrorCode;

    public NetworkException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.nwErrorCode = NetworkErrorCode.fromCode(errorCode);
    }

    public NetworkException(NetworkErrorCode nwErrorCode, String message) {
        super(message);
        this.errorCode = nwErrorCode.getCode();
        this.nwErrorCode = nwErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public NetworkErrorCode getNwErrorCode() {
        return nwErrorCode;
    }
}
