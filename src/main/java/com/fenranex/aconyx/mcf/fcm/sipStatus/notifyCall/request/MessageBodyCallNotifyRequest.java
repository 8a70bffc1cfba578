/*
 * Holds the body of a notify-call request: recipients, request id and the action-on-behalf value.
 * Gson serializes it through field reflection, so the request id and action-on-behalf are written
 * even though they have no getters.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus.notifyCall.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageBodyCallNotifyRequest {

    @SerializedName("action-on-behalf")
    @Expose
    private String actionOnBehalf;
    @SerializedName("recipients")
    @Expose
    private List<String> recipients;
    @SerializedName("request-id")
    @Expose
    private String requestId;

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setActionOnBehalf(String actionOnBehalf) {
        this.actionOnBehalf = actionOnBehalf;
    }
}
