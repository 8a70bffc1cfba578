package com.fenranex.aconyx.mcf.userprofile;

/**
 * A status text the user set before ("custom-status") and when it was set ("custom-status-time",
 * milliseconds).
 */
public class CustomStatus {

    private final String mStatus;
    private final long mStatusTime;

    public CustomStatus(String status, long statusTime) {
        mStatus = status;
        mStatusTime = statusTime;
    }

    public String getStatus() {
        return mStatus;
    }

    public long getStatusTime() {
        return mStatusTime;
    }
}
