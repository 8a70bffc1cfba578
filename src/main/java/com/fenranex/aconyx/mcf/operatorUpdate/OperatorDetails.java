package com.fenranex.aconyx.mcf.operatorUpdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's operator (forward) settings as user-operator-detail-request returns them in its
 * message body: the address calls go to and the seconds without answer before they do.
 */
public class OperatorDetails {

    @SerializedName("operatorAddress")
    @Expose
    private String operatorAddress;

    @SerializedName("noAnswerTime")
    @Expose
    private String noAnswerTime;

    public String getOperatorAddress() {
        return operatorAddress;
    }

    public void setOperatorAddress(String operatorAddress) {
        this.operatorAddress = operatorAddress;
    }

    public String getNoAnswerTime() {
        return noAnswerTime;
    }

    public void setNoAnswerTime(String noAnswerTime) {
        this.noAnswerTime = noAnswerTime;
    }
}
