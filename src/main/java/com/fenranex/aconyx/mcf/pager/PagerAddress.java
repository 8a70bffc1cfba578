/*
 * Holds one addressee of a pager message: id, title, first and last name, role, practice,
 * department, hospital, location and a long avtarLUT value. The constructor sets every field at
 * once, and the setters can change them later. getFullName is the only derived value.
 */
package com.fenranex.aconyx.mcf.pager;

public class PagerAddress {

	private String mId;
	private String mTitle;
	private String mFirstName;
	private String mLastName;
	private String mRole;
	private String mPractice;
	private String mDepartment;
	private String mHospital;
	private String mLocation;
	private long mAvtarLUT;

	/**
	 * The parameter order differs from the field order: practice comes before role and location
	 * before hospital, so callers must pass arguments in this order.
	 */
	public PagerAddress(String senderId, String senderTitle,
			String senderFirstName, String senderLastName, String practice,
			String role, String department, String location, String hospital,
			long avtarLUT) {
		super();

		mId = senderId;
		mTitle = senderTitle;
		mFirstName = senderFirstName;
		mLastName = senderLastName;
		mPractice = practice;
		mRole = role;
		mDepartment = department;
		mLocation = location;
		mHospital = hospital;
		mAvtarLUT = avtarLUT;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getFullName() {

		// Same rule as Pager's sender full name: Smith and Ann give "Smith, Ann". A blank first
		// name trims to "Smith," and falls back to the last name alone, and a null last name is
		// written as the text null unless that fallback applies.
		String senderFullName = new StringBuilder(String.valueOf(mLastName)).append(", ")
				.append(mFirstName).toString().trim();

		if (senderFullName.endsWith(",")) {

			senderFullName = mLastName;
		}

		return senderFullName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String mFirstName) {
		this.mFirstName = mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String mLastName) {
		this.mLastName = mLastName;
	}

	public String getDepartment() {
		return mDepartment;
	}

	public void setDepartment(String mDepartment) {
		this.mDepartment = mDepartment;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String mLocation) {
		this.mLocation = mLocation;
	}

	public void setHospital(String mSenderHospital) {
		this.mHospital = mSenderHospital;
	}

	public String getHospital() {
		return mHospital;
	}

	public long getAvtarLUT() {
		return mAvtarLUT;
	}

	public void setAvtarLUT(long mAvtarLUT) {
		this.mAvtarLUT = mAvtarLUT;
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
}
