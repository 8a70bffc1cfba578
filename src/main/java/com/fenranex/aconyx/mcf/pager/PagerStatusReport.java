package com.fenranex.aconyx.mcf.pager;

/**
 * Holds one recipient's pager status together with that recipient's profile details. No setter
 * checks or converts its value.
 */
public class PagerStatusReport {
	/**
	 * These are int codes, while the status field holds a String, so the two are not
	 * interchangeable without mapping.
	 */
	public static final int SENDING = 0;
	public static final int DELIVERED = 1;
	public static final int CANNOT_BE_DELIVERED = 2;
	public static final int PENDING = 3;
	public static final int READ = 4;

	private String mPagerId;
	private String mThreadId;
	private String mRecipient;
	private String mTitle;
	private String mFirstName;
	private String mLastName;
	private String mDepartment;
	private String mPractice;
	private String mRole;
	private String mLocation;
	private String mPagerStatus;
	private long mStatusUpdateTime;
	private String mPhoneNumber;
	private String mHospitalName;
	private int mMCStatus;
	/**
	 * This and the status fields near it default to 0 when nothing sets them.
	 */
	private int mSipStatus;
	private int mOnCallStatus;
	/**
	 * Stays 0 unless setAvatarLUT is called. Neither constructor sets it.
	 */
	private long mAvatarLUT;

	/**
	 * Leaves every string null and every number 0. Callers fill the fields through the setters.
	 */
	public PagerStatusReport(){

	}
	/**
	 * The pager id comes first, before the thread id. The four status and avatar fields are not
	 * set here and stay 0 until their setters are called.
	 */
	public PagerStatusReport(String pagerId,
			String threadId, String recipient, String title, String firstName,
			String lastName, String department, String practice, String role,
			String location, String pagerStatus, long statusUpdateTime,String phoneNumber,String hospitanName) {
		this.mThreadId = threadId;
		this.mPagerId = pagerId;
		this.mRecipient = recipient;
		this.mTitle = title;
		this.mFirstName = firstName;
		this.mLastName = lastName;
		this.mDepartment = department;
		this.mPractice = practice;
		this.mRole = role;
		this.mLocation = location;
		this.mPagerStatus = pagerStatus;
		this.mStatusUpdateTime = statusUpdateTime;
		this.mPhoneNumber = phoneNumber;
		this.mHospitalName = hospitanName;
	}

	/**
	 * Returns id of the thread.
	 */
	public String getThreadId() {
		return mThreadId;
	}

	/**
	 * Sets id of the thread.
	 * @param threadId
	 */
	public void setThreadId(String threadId) {
		this.mThreadId = threadId;
	}

	/**
	 * return id of the pager.
	 */
	public String getPagerId() {
		return mPagerId;
	}


	/**
	 * set id of the pager
	 * @param pagerId
	 */
	public void setPagerId(String pagerId) {
		this.mPagerId = pagerId;
	}


	/**
	 * Returns user identity of receiver.
	 */
	public String getRecipient() {
		return mRecipient;
	}

	/**
	 * Sets user identity of receiver.
	 * @param recipient
	 */
	public void setRecipient(String recipient) {
		this.mRecipient = recipient;
	}

	/**
	 * Returns first name
	 */
	public String getFirstName() {
		return mFirstName;
	}

	/**
	 * Sets first name
	 * @param firstName
	 */
	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	/**
	 * Returns last name
	 */
	public String getLastName() {
		return mLastName;		
	}

	/**
	 * Sets last name
	 * @param lastName
	 */
	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	/**
	 * Returns department name of the requested user.
	 */
	public String getDepartment() {
		return mDepartment;
	}

	/**
	 * Sets department name of the requested user.
	 * @param department
	 */
	public void setDepartment(String department) {
		this.mDepartment = department;
	}

	/**
	 * returns location name of the user.
	 */
	public String getLocation() {
		return mLocation;
	}

	/**
	 * set user location.
	 * @param location
	 */
	public void setLocation(String location) {
		this.mLocation = location;
	}

	/**
	 * Returns pager status
	 */
	public String getPagerStatus() {
		return mPagerStatus;		
	}

	/**
	 * Sets pager status
	 * @param pagerStatus
	 */
	public void setPagerStatus(String pagerStatus) {
		this.mPagerStatus = pagerStatus;
	}

	/**
	 * Returns time of status update
	 */
	public long getStatusUpdateTime() {
		return mStatusUpdateTime;		
	}

	/**
	 * Sets time of status update
	 * @param statusUpdateTime
	 */
	public void setStatusUpdateTime(long statusUpdateTime) {
		this.mStatusUpdateTime = statusUpdateTime;
	}

	/**
	 * Set Hospital Name
	 * @param hospitalName
	 */
	public void setHospitalName(String hospitalName) {
		this.mHospitalName = hospitalName;
	}
	
	/**
	 * Get hospital name
	 */
	public String getHospitalName(){
		return mHospitalName;
	}
	
	
	/**
	 * Set phone number
	 * @param phoneNumber
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}
	
	/**
	 * Get phone number
	 */
	public String getPhoneNumber(){
		return mPhoneNumber;
	}

	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public String getPractice() {
		return mPractice;
	}
	public void setPractice(String mPractice) {
		this.mPractice = mPractice;
	}
	public String getRole() {
		return mRole;
	}
	public void setRole(String mRole) {
		this.mRole = mRole;
	}
	public int getMCStatus() {
		return mMCStatus;
	}
	public void setMCStatus(int mcStatus) {
		this.mMCStatus = mcStatus;
	}
	public int getSipStatus() {
		return mSipStatus;
	}
	public void setSipStatus(int sipStatus) {
		this.mSipStatus = sipStatus;
	}
	public int getOnCallStatus() {
		return mOnCallStatus;
	}
	public void setOnCallStatus(int mOnCallStatus) {
		this.mOnCallStatus = mOnCallStatus;
	}
	public long getAvatarLUT() {
		return mAvatarLUT;
	}
	
	public void setAvatarLUT(long mAvatarLUT){
		this.mAvatarLUT=mAvatarLUT;
	}
}
