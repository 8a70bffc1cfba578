/*
 * Gson body of the shift-leader lookup, carrying a user name and a department id. The id is an
 * int, so one never set is sent as 0, while an unset name stays null.
 */
package com.fenranex.aconyx.mcf.assignment.shiftLeader.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of "get-shift-leader-detail".
 */
public class MessageBody {

    @Expose
    @SerializedName("user-name")
    private String userName;

    @Expose
    @SerializedName("department-id")
    private int departmentid;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDepartmentid(int departmentid) {
        this.departmentid = departmentid;
    }
}
