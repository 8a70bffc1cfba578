package com.fenranex.aconyx.mcf.network;

/**
 * Error codes of the network layer with their description.
 */
public enum NetworkErrorCode {
    ERROR_101(101, "Invalid JSON request"),
    ERROR_102(102, "URL is empty or null"),
    ERROR_103(103, "Response was blank"),
    ERROR_104(104, "Session expired. Please re-login"),
    ERROR_106(106, "Network error. Request could not be executed"),
    ERROR_200(200, "Http request failed");

    private final int code;
    private final String value;

    NetworkErrorCode(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the error code for the given number; an HTTP status or any other unknown number is a
     * failed http request.
     */
    public static NetworkErrorCode fromCode(int code) {
        for (NetworkErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return ERROR_200;
    }
}
