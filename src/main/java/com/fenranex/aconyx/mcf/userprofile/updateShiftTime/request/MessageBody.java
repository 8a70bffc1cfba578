package com.fenranex.aconyx.mcf.userprofile.updateShiftTime.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the shift length update: the user and the new shift length in hours.
 */
public class MessageBody {

    @SerializedName("user-name")
    @Expose
    private String userName;

    @SerializedName("shift-length")
    @Expose
    private String shiftLength;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getShiftLength() {
        return shiftLength;
    }

    public void setShiftLength(String shiftLength) {
        this.shiftLength = shiftLength;
    }
}
