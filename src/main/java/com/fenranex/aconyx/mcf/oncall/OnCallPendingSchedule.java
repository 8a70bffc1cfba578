package com.fenranex.aconyx.mcf.oncall;

import com.fenranex.aconyx.mcf.addressbook.Address;

/**
 * A request to switch an on-call shift: received from another user (who is getUserDetails) or sent
 * by this user (then getUserDetails is the user asked to take the shift). The switch status is 0
 * while pending, 1 accepted, 2 declined.
 */
public class OnCallPendingSchedule {

	private String mOncallScheduleId;
	private String mOncallShiftName;
	private long mScheduleStartTime;
	private long mScheduleEndTime;
	private int mOncallSwitchStatus;
	private Address mUserDetails;

	public OnCallPendingSchedule(String scheduleId, String shiftName, long startTime, long endTime,
			int switchStatus, Address userDetails) {
		mOncallScheduleId = scheduleId;
		mOncallShiftName = shiftName;
		mScheduleStartTime = startTime;
		mScheduleEndTime = endTime;
		mOncallSwitchStatus = switchStatus;
		mUserDetails = userDetails;
	}

	public String getOncallScheduleId() {
		return mOncallScheduleId;
	}

	public String getOncallShiftName() {
		return mOncallShiftName;
	}

	public long getScheduleStartTime() {
		return mScheduleStartTime;
	}

	public long getScheduleEndTime() {
		return mScheduleEndTime;
	}

	public int getOncallSwitchStatus() {
		return mOncallSwitchStatus;
	}

	public Address getUserDetails() {
		return mUserDetails;
	}

	public void setUserDetails(Address userDetails) {
		mUserDetails = userDetails;
	}
}
