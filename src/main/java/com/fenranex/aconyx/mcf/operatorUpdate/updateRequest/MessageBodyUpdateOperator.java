/*
 * Body of the update-user-operator-detail-request, written by Gson under the keys userName,
 * operatorAddress, noAnswerTime, priority, startTime and endTime.
 */
package com.fenranex.aconyx.mcf.operatorUpdate.updateRequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageBodyUpdateOperator {

    @SerializedName("userName")
    @Expose
    private String userName;

    @SerializedName("operatorAddress")
    @Expose
    private String operatorAddress;

    @SerializedName("noAnswerTime")
    @Expose
    private String noAnswerTime;

    /**
     * The constructor fills only the first three fields, so every message built here sends
     * priority "1" and empty startTime and endTime.
     */
    @SerializedName("priority")
    @Expose
    private String priority = "1";

    @SerializedName("startTime")
    @Expose
    private String startTime = "";

    @SerializedName("endTime")
    @Expose
    private String endTime = "";

    /**
     * The arguments are stored as given, with no check for null or format.
     */
    public MessageBodyUpdateOperator(String userName, String operatorAddress, String noAnswerTime) {
        this.userName = userName;
        this.operatorAddress = operatorAddress;
        this.noAnswerTime = noAnswerTime;
    }
}
