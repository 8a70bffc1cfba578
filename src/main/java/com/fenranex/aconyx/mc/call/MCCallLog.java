/*
 * Holds one call log entry: the caller's name, cover, several status values and the underlying
 * SipCallLogs record, read and written through plain accessors. The only derived value is
 * isUserActive.
 */
package com.fenranex.aconyx.mc.call;

import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.sip.SipCallLogs;

public class MCCallLog {

    /**
     * Defaults to ACTIVE, so an entry whose status is never set counts as active. There is no
     * getter, only isUserActive.
     */
    private int userStatus = UserStatus.ACTIVE.getId();
    private int mLoginDeviceType;
    /**
     * Read and written through getMCStatus and setMCStatus.
     */
    private int mStatus;
    private int mSipStatus;
    private int mOnCall;
    private String mCover;
    private String mStatusReason;
    private String mName;
    private SipCallLogs mSipCallLog;

    public int getMCStatus() {
        return mStatus;
    }

    public void setMCStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public int getSipStatus() {
        return mSipStatus;
    }

    public void setSipStatus(int mSipStatus) {
        this.mSipStatus = mSipStatus;
    }

    public int getOnCall() {
        return mOnCall;
    }

    public void setOnCall(int mOnCall) {
        this.mOnCall = mOnCall;
    }

    public int getLoginDeviceType() {
        return mLoginDeviceType;
    }

    public void setLoginDeviceType(int mLoginDeviceType) {
        this.mLoginDeviceType = mLoginDeviceType;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String mCover) {
        this.mCover = mCover;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public SipCallLogs getSipCallLog() {
        return mSipCallLog;
    }

    public void setSipCallLog(SipCallLogs mSipCallLog) {
        this.mSipCallLog = mSipCallLog;
    }

    public void setStatusReason(String mStatusReason) {
        this.mStatusReason = mStatusReason;
    }
    public String getStatusReason() {
        return mStatusReason;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    /**
     * True for any status id except INACTIVE and DELETED, so an unknown id also counts as active.
     */
    public boolean isUserActive(){
        return  !(userStatus == UserStatus.INACTIVE.getId() ||
                userStatus == UserStatus.DELETED.getId());
    }
}
