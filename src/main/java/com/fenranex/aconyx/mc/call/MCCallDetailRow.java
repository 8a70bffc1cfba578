/*
 * A mutable holder for one call row, filled either through the five-argument constructor or
 * through the no-argument one and the setters; isMissedCall then reads the stored type.
 */
package com.fenranex.aconyx.mc.call;

import com.fenranex.aconyx.mcf.sip.SipCallLogs;

/**
 * One call of a call-log thread: its id, type (SipCallLogs.CALL_TYPE_*), start time, duration in
 * seconds and seen status.
 */
public class MCCallDetailRow {

	private String mCallId;
	private int mCallType;
	private long mCallTime;
	private long mCallDuration;
	private int mSeenStatus;

	/**
	 * Leaves the id null and every number 0 until the setters run.
	 */
	public MCCallDetailRow() {
	}

	public MCCallDetailRow(String callId, int callType, long callTime, long callDuration, int seenStatus) {
		mCallId = callId;
		mCallType = callType;
		mCallTime = callTime;
		mCallDuration = callDuration;
		mSeenStatus = seenStatus;
	}

	public String getCallId() {
		return mCallId;
	}

	public void setCallId(String callId) {
		mCallId = callId;
	}

	public int getCallType() {
		return mCallType;
	}

	public void setCallType(int callType) {
		mCallType = callType;
	}

	public long getCallTime() {
		return mCallTime;
	}

	public void setCallTime(long callTime) {
		mCallTime = callTime;
	}

	public long getCallDuration() {
		return mCallDuration;
	}

	public void setCallDuration(long callDuration) {
		mCallDuration = callDuration;
	}

	public int getSeenStatus() {
		return mSeenStatus;
	}

	public void setSeenStatus(int seenStatus) {
		mSeenStatus = seenStatus;
	}

	/**
	 * True only when the stored type equals CALL_TYPE_MISSED; the seen status plays no part, so a
	 * missed call that was already seen still counts.
	 */
	public boolean isMissedCall() {
		return mCallType == SipCallLogs.CALL_TYPE_MISSED;
	}
}
