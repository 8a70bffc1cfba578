/*
 * Holds what is shown for one caller's call thread: caller identity fields, status values, contact
 * labels, an avatar timestamp and a list of MCCallDetailRow entries. Accessors store and return
 * values as given. The exceptions are the caller number and display name getters, which trim and
 * map null to an empty string. isUserActive derives activity from the status id.
 */
package com.fenranex.aconyx.mc.call;

import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;

import java.util.ArrayList;

public class MCCallThreadDetail{

	private String mStatusReason;
	private String mCallerLocation;
	private String mCallerDepartment;
	private String mCallerHospital;
	private String mCallerPractice;
	private String mCallerDisplayName;
	private String mCallerFirstName;
	private String mCallerLastName;
	private String mCallerNumber;
	private String mCallerTitle;
	private String mCallerRole;
	private String mCallId;
	private String mCover;
	/**
	 * Kept apart from mCallerNumber and returned untrimmed and possibly null by
	 * getCallerPhoneNumnber.
	 */
	private String mPhoneNumnber;
	private String mUser;
	/**
	 * Both lists are held by reference: setters keep the caller's list and getters return that
	 * same list, so changes made through either side are shared.
	 */
	private ArrayList<MCCallDetailRow> mCallDetailRow;
	private ArrayList<ContactLabel> mCallerLabel; //labels of the contact
	private long mCallerAvtarLUT;
	private int mSeenStatus;
	/**
	 * Defaults to ACTIVE, so a thread whose status is never set counts as active.
	 */
	private int userStatus = UserStatus.ACTIVE.getId();
	private int mLoginDeviceType;
	/**
	 * Read and written through getMCStatus and setMCStatus.
	 */
	private int mStatus;
	private int mSipStatus;
	private int mOnCall;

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

	public void setStatusReason(String mStatusReason) {
		this.mStatusReason = mStatusReason;
	}
	public String getStatusReason() {
		return mStatusReason;
	}

	public String getUser() {
		return mUser;
	}

	public void setUser(String mUser) {
		this.mUser = mUser;
	}

	/**
	 * Never returns null. For example, " 555 " gives "555" and null gives "", so callers can
	 * compare the result without a null check.
	 */
	public String getCallerNumber() {
		return (mCallerNumber == null ? "" : mCallerNumber.trim());
	}

	public void setCallerNumber(String mCallerNumber) {
		this.mCallerNumber = mCallerNumber;
	}

	/**
	 * Same rule as getCallerNumber: trimmed, with null mapped to an empty string.
	 */
	public String getCallerDisplayName() {
		return (mCallerDisplayName == null ? "" : mCallerDisplayName.trim());
	}

	public void setCallerDisplayName(String mCallerDisplayName) {
		this.mCallerDisplayName = mCallerDisplayName;
	}

	public String getCallerDepartment() {
		return mCallerDepartment;
	}

	public void setCallerDepartment(String mCallerDepartment) {
		this.mCallerDepartment = mCallerDepartment;
	}

	public String getCallerLocation() {
		return mCallerLocation;
	}

	public void setCallerLocation(String mCallerLocation) {
		this.mCallerLocation = mCallerLocation;
	}

	public String getCallerRole() {
		return mCallerRole;
	}

	public void setCallerRole(String mCallerRole) {
		this.mCallerRole = mCallerRole;
	}

	public String getCallId() {
		return mCallId;
	}

	public void setCallId(String mCallId) {
		this.mCallId = mCallId;
	}

    public int getSeenStatus() {
        return mSeenStatus;
    }

    public void setSeenStatus(int mSeenStatus) {
        this.mSeenStatus = mSeenStatus;
    }

	public void setCallerHospital(String hospital){
		this.mCallerHospital = hospital;
	}

	public String getCallerHospital(){
		return mCallerHospital;
	}

	public void setCallerPhoneNumnber(String number){
		this.mPhoneNumnber = number;
	}
	public String getCallerPhoneNumnber(){
		return mPhoneNumnber;
	}
	
	public String getCallerTitle() {
		return mCallerTitle;
	}
	
	public void setCallerTitle(String title) {
		this.mCallerTitle = title;
	}

	public String getCallerFirstName() {
		return mCallerFirstName;
	}

	public void setCallerFirstName(String firstName) {
		this.mCallerFirstName = firstName;
	}

	public String getCallerLastName() {
		return mCallerLastName;
	}

	public void setCallerLastName(String lastName) {
		this.mCallerLastName = lastName;
	}

	public String getCallerPractice() {
		return mCallerPractice;
	}

	public void setCallerPractice(String mCallerPractice) {
		this.mCallerPractice = mCallerPractice;
	}

	public long getCallerAvtarLUT() {
		return mCallerAvtarLUT;
	}

	public void setCallerAvtarLUT(long mCallerAvtarLUT) {
		this.mCallerAvtarLUT = mCallerAvtarLUT;
	}

	public ArrayList<MCCallDetailRow> getCallDetailRow() {
		return mCallDetailRow;
	}

	public void setCallDetailRow(ArrayList<MCCallDetailRow> callDetailRow) {
		this.mCallDetailRow = callDetailRow;
	}

	public void setCallerLabel(ArrayList<ContactLabel> callerLabel) {
		this.mCallerLabel = callerLabel;
	}

	public ArrayList<ContactLabel> getCallerLabel() {
		return mCallerLabel;
	}

	public int getUserStatus() {
		return userStatus;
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
