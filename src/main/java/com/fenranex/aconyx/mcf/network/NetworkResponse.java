package com.fenranex.aconyx.mcf.network;

/**
 * Result of a request made by a background task: whether it succeeded and the response text or the
 * error description.
 */
public class NetworkResponse {

    private boolean successResponse;
    private String response;

    public boolean isSuccessResponse() {
        return successResponse;
    }

    public void setSuccessResponse(boolean successResponse) {
        this.successResponse = successResponse;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
