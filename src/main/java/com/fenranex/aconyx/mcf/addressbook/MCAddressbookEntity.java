/*
 * One address book search result, filled from an Address by addAddress and read through getters
 * for display. The last name is kept in mCommonName, which also serves as the group name and as
 * the sort key. The hospital name and avatar update time can also be changed later through
 * setters.
 */
package com.fenranex.aconyx.mcf.addressbook;

public class MCAddressbookEntity implements Comparable<MCAddressbookEntity> {

	private int mResultType;
	private String mFirstName;
	private String mCommonName;
	private String mGroupType;
	private String mGroup;
	private String mUserId;
	private int mMCStatus;
	private int mOnCallStatus;
	private int mSipStatus;
	private String mGroupId;
	private String mCoverUserId;
	private String mDepartment;
	private String mLocation;
	private String mBusyStatusReason;
	private String mHospitalName;
	private long mAvtarLastUpdatedTime;
	
	
	/**
	 * Overwrites the person fields from the given address and sets the result type to 0; group
	 * type, group and group id are left as they were. The address must be non-null.
	 */
	public void addAddress(Address address) {
		this.mResultType = 0;
		this.mUserId = address.getUserId();
		this.mFirstName = address.getFirstName();
		this.mCommonName = address.getLastName();
		this.mMCStatus = address.getMCStatus();
		this.mSipStatus = address.getSipStatus();
		this.mOnCallStatus = address.getOnCallStatus();
		this.mCoverUserId = address.getCoverUserId();
		this.mDepartment = address.getDepartment();
		this.mLocation = address.getLocation();
		this.mBusyStatusReason = address.getBusyStatusReason();
		this.mHospitalName=address.getHospitalName();
		this.mAvtarLastUpdatedTime = address.getAvtarLastUpdatedTime();
	}
	
	public int getResultType() {
		return mResultType;
	}

	public String getUserId() {
		return mUserId;
	}
	
	/**
	 * Joins first and last name with one space, and a missing part shows as "null". For example,
	 * first name "Ann" with a null last name gives "Ann null".
	 */
	public String getFullName(){
		return mFirstName + " "+mCommonName;
	}
	
	public String getFirstName() {
		return mFirstName;
	}
	
	public String getLastName() {
		return mCommonName;
	}

	public String getGroup() {
		return mGroup;
	}
	
	public int getMCStatus() {
		return mMCStatus;
	}
	
	public int getSipStatus() {
		return mSipStatus;
	}

	public int getOnCallStatus() {
		return mOnCallStatus;
	}
	
	public String getGroupType() {
		return mGroupType;
	}
	
	public String getGroupId() {
		return mGroupId;
	}
	/**
	 * Returns the same value as getLastName.
	 */
	public String getGroupName() {
		return mCommonName;
	}
	
	public String getCoverUserId() {
		return mCoverUserId;
	}
	
	public String getDepartment() {
		return mDepartment;
	}
	public String getLocation() {
		return mLocation;
	}

	/**
	 * Case-insensitive order by last name; if either is null the two compare as 0.
	 */
	@Override
	public int compareTo(MCAddressbookEntity another) {

		if(this.mCommonName != null && another.mCommonName != null){
			return this.mCommonName.compareToIgnoreCase(another.mCommonName);
		}else{
			return 0;
		}		
	}
	public void setLastName(String lastname){
		this.mCommonName = lastname;
	}
	
	public CharSequence getBusyStatusReason() {
		return this.mBusyStatusReason;
	}
	
	/**
	 * A cover user counts as present only when the id is non-null, non-empty and not the text
	 * "null", so the string "null" is treated as absent.
	 */
	public boolean isCoverPresent(){
		return mCoverUserId != null && !mCoverUserId.equals("null")&& !mCoverUserId.equals("");
	}

	public void setHospitalName(String hospitalName) {
		mHospitalName = hospitalName;
	}
	public String getHospitalName() {
		return mHospitalName;
	}

	public long getAvtarLastUpdatedTime() {
		return mAvtarLastUpdatedTime;
	}

	public void setAvtarLastUpdatedTime(long avtarLastUpdatedTime) {
		mAvtarLastUpdatedTime = avtarLastUpdatedTime;
	}
}
