/*
 * Holds one call-log entry: the owning user, the other party's number and directory details, call
 * id, type, time, duration, seen status and related contact data. Values come either from the long
 * constructor or from setters after the no-argument constructor, and each has a getter. Only the
 * caller number and display name getters trim their text.
 */
package com.fenranex.aconyx.mcf.sip;

import com.fenranex.aconyx.mcf.addressbook.Address;

public class SipCallLogs {

	private String mUser;
	private String mCallerNumber;
	private String mCallerDisplayName;
	private String mCallerTitle;
	private String mCallerFirstName;
	private String mCallerLastName;
	private String mCallerPractice;
	private String mCallerDepartment;
	private String mCallerLocation;
	private String mCallerRole;
	private String mCallId;
	private int mCallType;
	private long mCallTime;
	private long mCallDuration;
	private int mSeenStatus;
	/**
	 * Not set by the long constructor, so it stays 0 until setCallerAvtarLUT is called.
	 */
	private long mCallerAvtarLUT;
	private String mCallerHospital;
	private String mPhoneNumnber;
	/**
	 * Defaults to the string "0" rather than null, and no constructor changes it.
	 */
	private String contactType = "0";
	private long mLastActiveTime; 

	/**
	 * Defaults to PhoneBookType.DEFAULT; only setPhnBookType changes it.
	 */
	private Address.PhoneBookType phnBookType = Address.PhoneBookType.DEFAULT;

	/**
	 * Call type codes: missed 0, dialed 1, received 2, and CALL_TYPE_ALL 3 alongside them;
	 * setCallType accepts any int without checking it.
	 */
	public static final int CALL_TYPE_MISSED = 0;
	public static final int CALL_TYPE_DIALED = 1;
	public static final int CALL_TYPE_RECEIVED = 2;
	public static final int CALL_TYPE_ALL = 3;

	/**
	 * Leaves every string null except contactType and every number 0, so fields must be filled
	 * through setters.
	 */
	public SipCallLogs() {

	}
	
	/**
	 * Fills every field except mCallerAvtarLUT, contactType and phnBookType, which keep their
	 * defaults; lastActiveTime goes to mLastActiveTime.
	 */
	public SipCallLogs(String mUser, String mCallerNumber,
			String mCallerDisplayName, String mCallerTitle,
			String mCallerFirstName, String mCallerLastName,
			String mCallerPractice, String mCallerDepartment,
			String mCallerLocation, String mCallerRole, String mCallId,
			int mCallType, long mCallTime, long mCallDuration, int mSeenStatus,
			String mCallerHospital, String mPhoneNumnber, long lastActiveTime) {
		
		this.mUser = mUser;
		this.mCallerNumber = mCallerNumber;
		this.mCallerDisplayName = mCallerDisplayName;
		this.mCallerTitle = mCallerTitle;
		this.mCallerFirstName = mCallerFirstName;
		this.mCallerLastName = mCallerLastName;
		this.mCallerPractice = mCallerPractice;
		this.mCallerDepartment = mCallerDepartment;
		this.mCallerLocation = mCallerLocation;
		this.mCallerRole = mCallerRole;
		this.mCallId = mCallId;
		this.mCallType = mCallType;
		this.mCallTime = mCallTime;
		this.mCallDuration = mCallDuration;
		this.mSeenStatus = mSeenStatus;
		this.mCallerHospital = mCallerHospital;
		this.mPhoneNumnber = mPhoneNumnber;
		this.mLastActiveTime = lastActiveTime;
	}

	
	public void setPhnBookType(Address.PhoneBookType phnBookType) {
		this.phnBookType = phnBookType;
	}

	public Address.PhoneBookType getPhnBookType() {
		return phnBookType;
	}

	public String getUser() {
		return mUser;
	}

	public void setUser(String user) {
		this.mUser = user;
	}

	/**
	 * Trims on read, so a number must be set first; after the no-argument constructor this call
	 * throws NullPointerException.
	 */
	public String getCallerNumber() {
		return mCallerNumber.trim();
	}

	/**
	 * Stored as given; trimming happens only in getCallerNumber.
	 */
	public void setCallerNumber(String callerNumber) {
		this.mCallerNumber = callerNumber;
	}

	/**
	 * Checks for null before trimming, so an unset name comes back as null and " Desk 4 " comes
	 * back as "Desk 4".
	 */
	public String getCallerDisplayName() {
		if(mCallerDisplayName!=null)
			return mCallerDisplayName.trim();
		else 
			return mCallerDisplayName;
	}

	public void setCallerDisplayName(String callerName) {
		this.mCallerDisplayName = callerName;
	}

	public String getCallerDepartment() {
		return mCallerDepartment;
	}

	public void setCallerDepartment(String callerDepartment) {
		this.mCallerDepartment = callerDepartment;
	}

	public String getCallerLocation() {
		return mCallerLocation;
	}

	public void setCallerLocation(String callerLocation) {
		this.mCallerLocation = callerLocation;
	}

	public String getCallerRole() {
		return mCallerRole;
	}

	public void setCallerRole(String callerRole) {
		this.mCallerRole = callerRole;
	}

	public String getCallId() {
		return mCallId;
	}

	public void setCallId(String callId) {
		this.mCallId = callId;
	}

	public long getCallTime() {
		return mCallTime;
	}

	public void setCallTime(long callTime) {
		this.mCallTime = callTime;
	}

	public long getCallDuration() {
		return mCallDuration;
	}

	public void setCallDuration(long callDuration) {
		this.mCallDuration = callDuration;
	}

	public int getCallType() {
		return mCallType;
	}

	public void setCallType(int callType) {
		this.mCallType = callType;
	}

	public int getSeenStatus() {
		return mSeenStatus;
	}

	public void setSeenStatus(int seenStatus) {
		this.mSeenStatus = seenStatus;
	}

	public void setCallerHospital(String callerHospital) {
		this.mCallerHospital = callerHospital;
	}

	public String getCallerHospital() {
		return mCallerHospital;
	}

	/**
	 * Writes mPhoneNumnber, a field separate from mCallerNumber that its getter returns untrimmed.
	 */
	public void setCallerPhoneNumnber(String phnNumber) {
		this.mPhoneNumnber = phnNumber;
	}

	public String getCallerPhoneNumnber() {
		return mPhoneNumnber;
	}

	public String getCallerTitle() {
		return mCallerTitle;
	}

	public void setCallerTitle(String callerTitle) {
		this.mCallerTitle = callerTitle;
	}

	public String getCallerFirstName() {
		return mCallerFirstName;
	}

	public void setCallerFirstName(String callerFirstName) {
		this.mCallerFirstName = callerFirstName;
	}

	public String getCallerLastName() {
		return mCallerLastName;
	}

	public void setCallerLastName(String callerLastName) {
		this.mCallerLastName = callerLastName;
	}

	public String getCallerPractice() {
		return mCallerPractice;
	}

	public void setCallerPractice(String callerPractice) {
		this.mCallerPractice = callerPractice;
	}

	public long getCallerAvtarLUT() {
		return mCallerAvtarLUT;
	}

	public void setCallerAvtarLUT(long callerAvtarLUT) {
		this.mCallerAvtarLUT = callerAvtarLUT;
	}

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}
	
	/**
	 * Holds the long constructor's lastActiveTime argument until setmLastActiveTime replaces it.
	 */
	public long getmLastActiveTime() {
		return mLastActiveTime;
	}

	public void setmLastActiveTime(long mLastActiveTime) {
		this.mLastActiveTime = mLastActiveTime;
	}
}
