/*
 * Carries the outcome of one diagnose run as plain values that one side sets and another reads
 * back. Nothing is computed or checked here. Any consistency between the fields, such as lowest
 * latency not exceeding average or highest, is left to the code that fills them.
 */
package com.fenranex.aconyx.mcf.diagnostics;

/**
 * Results of one diagnose run, filled by DiagnosticAdapter: the network connection and its
 * signal strength, the latency of the server heartbeat and the SIP test registration.
 */
public class DiagnosticReport {

    /**
     * False until setConnectionStatus(true) is called, so a report read before the network check
     * ran shows no connection.
     */
    private boolean mConnectionStatus;
    /**
     * The text fields start empty rather than null, so their getters can be read without a null
     * check even when the check that sets them never ran.
     */
    private String mConnectionType = "";
    private String mConnectionSubType = "";
    private String mSignalStrength = "";
    /**
     * The latencies in milliseconds start at 0, which cannot be told apart from a measured 0 ms.
     */
    private long mHighestLatencyTimeMs;
    private long mLowestLatencyTimeMs;
    private long mAverageLatencyTimeMs;
    private boolean mSipRegisterStatus;
    /**
     * Unlike the other text fields, this one has no initializer and stays null until a failure
     * reason is set.
     */
    private String mSipRegisterFailureReason;

    public boolean getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setConnectionStatus(boolean connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public void setConnectionType(String connectionType) {
        mConnectionType = connectionType;
    }

    public String getConnectionSubType() {
        return mConnectionSubType;
    }

    public void setConnectionSubType(String connectionSubType) {
        mConnectionSubType = connectionSubType;
    }

    public String getSignalStrength() {
        return mSignalStrength;
    }

    public void setSignalStrength(String signalStrength) {
        mSignalStrength = signalStrength;
    }

    public long getHighestLatencyTimeMs() {
        return mHighestLatencyTimeMs;
    }

    public void setHighestLatencyTimeMs(long highestLatencyTimeMs) {
        mHighestLatencyTimeMs = highestLatencyTimeMs;
    }

    public long getLowestLatencyTimeMs() {
        return mLowestLatencyTimeMs;
    }

    public void setLowestLatencyTimeMs(long lowestLatencyTimeMs) {
        mLowestLatencyTimeMs = lowestLatencyTimeMs;
    }

    public long getAverageLatencyTimeMs() {
        return mAverageLatencyTimeMs;
    }

    public void setAverageLatencyTimeMs(long averageLatencyTimeMs) {
        mAverageLatencyTimeMs = averageLatencyTimeMs;
    }

    public boolean getSipRegisterStatus() {
        return mSipRegisterStatus;
    }

    public void setSipRegisterStatus(boolean sipRegisterStatus) {
        mSipRegisterStatus = sipRegisterStatus;
    }

    public String getSipRegisterFailureReason() {
        return mSipRegisterFailureReason;
    }

    public void setSipRegisterFailureReason(String sipRegisterFailureReason) {
        mSipRegisterFailureReason = sipRegisterFailureReason;
    }
}
