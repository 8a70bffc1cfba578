package com.fenranex.aconyx.mcf.oncall;

/**
 * One on-call shift of the user. The switch status tells whether the user asked someone to take
 * the shift: -1 no switch asked, 0 switch pending, 1 accepted, 2 declined; -2 marks the
 * placeholder row shown when the day has no shift.
 */
public class OnCallSchedule {

	public static final int SWITCH_NONE = -1;
	public static final int SWITCH_PENDING = 0;
	public static final int SWITCH_ACCEPTED = 1;
	public static final int SWITCH_DECLINED = 2;
	public static final int NO_SCHEDULE = -2;

	private String mScheduleId;
	private String mShiftName;
	/** User the shift was asked to switch to; empty while no switch was asked. */
	private String mSwitchUserId;
	private long mScheduleStart;
	private long mScheduleEnd;
	private int mSwitchStatus;

	public OnCallSchedule(String scheduleId, String shiftName, String switchUserId, long scheduleStart,
			long scheduleEnd, int switchStatus) {
		mScheduleId = scheduleId;
		mShiftName = shiftName;
		mSwitchUserId = switchUserId;
		mScheduleStart = scheduleStart;
		mScheduleEnd = scheduleEnd;
		mSwitchStatus = switchStatus;
	}

	public String getScheduleId() {
		return mScheduleId;
	}

	public String getShiftName() {
		return mShiftName;
	}

	public long getScheduleStart() {
		return mScheduleStart;
	}

	public long getScheduleEnd() {
		return mScheduleEnd;
	}

	public int getSwitchStatus() {
		return mSwitchStatus;
	}

	public void setSwitchStatus(int switchStatus) {
		mSwitchStatus = switchStatus;
	}
}
