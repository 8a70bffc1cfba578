package com.fenranex.aconyx.mcf.alerts;

/**
 * The user's filter of the alerts about other patients: which alert types reach the user and the
 * lowest criticality (NORMAL, ABNORMAL or CRITICAL) delivered.
 */
public class AlertSettings {

	private boolean mBedSideMonitorAlert;
	private boolean mNurseCallAlert;
	private boolean mLabResultAlert;
	private String mMinAlertCriticality = "";

	public boolean isBedSideMonitorAlert() {
		return mBedSideMonitorAlert;
	}

	public void setBedSideMonitorAlert(boolean bedSideMonitorAlert) {
		mBedSideMonitorAlert = bedSideMonitorAlert;
	}

	public boolean isNurseCallAlert() {
		return mNurseCallAlert;
	}

	public void setNurseCallAlert(boolean nurseCallAlert) {
		mNurseCallAlert = nurseCallAlert;
	}

	public boolean isLabResultAlert() {
		return mLabResultAlert;
	}

	public void setLabResultAlert(boolean labResultAlert) {
		mLabResultAlert = labResultAlert;
	}

	public String getMinAlertCriticality() {
		return mMinAlertCriticality;
	}

	public void setMinAlertCriticality(String minAlertCriticality) {
		mMinAlertCriticality = minAlertCriticality;
	}
}
