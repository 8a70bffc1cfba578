/*
 * Holds one address-book contact: identity, names, presence and on-call status codes, phone and
 * directory details, labels, an escalation path of further contacts, and screen flags such as
 * selected and favorite. Entries sort by name according to the app user's current name mode.
 * Equality and hashing go by user id, with the phone number also compared for address type 6. The
 * whole state moves between Android components as a Parcel: writeToParcel writes it, and the
 * Parcel constructor rebuilds it through CREATOR in the same field order. Most setters store
 * values as given; only the title setter and the last-name getter replace null.
 */
package com.fenranex.aconyx.mcf.addressbook;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenranex.aconyx.mc.MobileCare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class Address implements Comparable<Address>, Parcelable {

	private String mUserId;
	/**
	 * Title and both names start as "" so that an entry built with the no-argument constructor
	 * formats and sorts without nulls. The four- and six-argument constructors, the plain name
	 * setters and the Parcel constructor can still store null.
	 */
	private String mTitle = "";
	private String mFirstName = "";
	private String mLastName = "";
	private String mRole;
	private String mPractice;
	private String mDepartment;
	private String mLocation;
	/**
	 * Status and device-type codes default to 0 until a constructor or setter assigns them; this
	 * class stores and returns them as plain codes without checking them.
	 */
	private int mMCStatus;
	private int mSipStatus;
	private int mOnCallStatus;
	private int mLoginDeviceType;
	private String mBusyStatusReason;
	private String mCoverUserId;
	private String mPhoneNumber;
	private String mPhoneNumberType;
	private String mHospitalName;
	private String mSpeciality;
	private String mGender;
	private String mLanguage;
	private String contactType;

	private boolean mFavorite = false;
	private boolean mSelected = false;
	private long mAvtarLastUpdatedTime = 0;
	/**
	 * Address type 6 is the only value this class acts on: when either entry has it, equals also
	 * compares phone numbers.
	 */
	private int mAddressType = 0;
	private int callForwardType = 0;

	public enum PhoneBookType {
		PHONE, SIM, EMAIL, GOOGLE, SKYPE, FACEBOOK, DEFAULT
	}
	/**
	 * Starts as DEFAULT and becomes null only through setPhnBookType(null) or a parcel that
	 * carried -1 for it.
	 */
	private PhoneBookType phnBookType = PhoneBookType.DEFAULT;

	private int mLabelID;

	private byte[] mUserAvtar;
	private ArrayList<ContactLabel> mLabelList;

	public static final String TYPE_DEPARTMENT = "1";

	private String phnContactPhotoUri;

	/**
	 * Holds further Address entries, which are parcelled recursively through CREATOR.
	 */
	private ArrayList<Address> mEscalationPath;
	private int mEscalationLabel;

	private ArrayList<String> mOnCallShiftList;

	private String mClinitianType;

	private boolean mCovering007 ;
	private User007 mUser007;

	private long lastActiveTime;
	/**
	 * New entries count as active; isUserActive lists the codes that do not.
	 */
	private int userStatus = UserStatus.ACTIVE.getId();

	/**
	 * Both public constructors set contactType to "0", while the Parcel constructor takes it from
	 * the parcel.
	 */
	public Address() {
		this.contactType = "0";
		this.phnBookType = PhoneBookType.DEFAULT;
	}


	/**
	 * The title is assigned directly here, so a null or "null" title is kept, unlike with
	 * setTitle.
	 */
	public Address(String mUserId, String mTitle, String mFirstName, String mLastName) {
		super();
		contactType = "0";
		this.phnBookType = PhoneBookType.DEFAULT;
		this.mUserId = mUserId;
		this.mTitle = mTitle;
		this.mFirstName = mFirstName;
		this.mLastName = mLastName;
	}

	public Address(String mUserId, String mTitle, String mFirstName, String mLastName,
				   int mMCStatus, int mSipStatus) {
		super();
		contactType = "0";
		this.phnBookType = PhoneBookType.DEFAULT;
		this.mUserId = mUserId;
		this.mTitle = mTitle;
		this.mFirstName = mFirstName;
		this.mLastName = mLastName;
		this.mMCStatus = mMCStatus;
		this.mSipStatus = mSipStatus;
	}

	/**
	 * Rebuilds entries through the protected Parcel constructor, which also uses this creator for
	 * each element of the escalation path.
	 */
	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
		@Override
		public Address createFromParcel(Parcel in) {
			return new Address(in);
		}

		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};
	public String getContactType() {
		return contactType;
	}
	public void setContactType(String contactType) {
		this.contactType = contactType;
	}
	/**
	 * Passes the raw title and names to AddressbookAdapter.formatName; any of them can be null if
	 * it was set that way.
	 */
	public String getFullName() {
		return AddressbookAdapter.formatName(mTitle, mFirstName, mLastName);
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		// A null title, or the text "null" in any letter case, is stored as "", so getTitle
		// returns "" rather than null after this call.
		if(title==null || title.equalsIgnoreCase("null")) {
			this.mTitle = "";
		}
		else {
			this.mTitle = title;
		}
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String mFirstName) {
		this.mFirstName = mFirstName;
	}

	public String getLastName() {
		// Writes "" back into the field, so this getter never returns null, although the field
		// stays null until the getter is first called.
		if (mLastName == null) {
			mLastName = "";
		}
		return mLastName;
	}
	public void setLastName(String mLastName) {
		this.mLastName = mLastName;
	}

	public String getCoverUserId() {
		return mCoverUserId;
	}

	public void setCoverUserId(String mCoverUserId) {
		this.mCoverUserId = mCoverUserId;
	}

	public int getMCStatus() {
		return mMCStatus;
	}

	public void setMCStatus(int mMCStatus) {
		this.mMCStatus = mMCStatus;
	}

	public int getSipStatus() {
		return mSipStatus;
	}

	public void setSipStatus(int mSipStatus) {
		this.mSipStatus = mSipStatus;
	}

	public int getOnCallStatus() {
		return mOnCallStatus;
	}

	public void setOnCallStatus(int mOnCallStatus) {
		this.mOnCallStatus = mOnCallStatus;
	}

	public int getLoginDeviceType() {
		return mLoginDeviceType;
	}

	public void setLoginDeviceType(int mLoginDeviceType) {
		this.mLoginDeviceType = mLoginDeviceType;
	}

	public String getBusyStatusReason() {
		return mBusyStatusReason;
	}

	public void setBusyStatusReason(String mBusyStatusReason) {
		this.mBusyStatusReason = mBusyStatusReason;
	}

	/**
	 * The name mode is read from the app user on every call: 1 orders by last name and 0 by first
	 * name. Any other mode makes the two entries compare equal. If the mode changes during a sort,
	 * the ordering is no longer consistent.
	 */
	@Override
	public int compareTo(Address o) {

		if(MobileCare.getAppUser().getNameMode() == 1){
			// An empty, blank or null last name falls back to the first name, so a name-only entry
			// sorts among surnames. For example, in mode 1 "Ann" with no last name against
			// last name "Brown" compares "Ann" to "Brown" and comes first.
			return sortName(this.mLastName, this.mFirstName).compareToIgnoreCase(sortName(o.mLastName, o.mFirstName));
		}
		if(MobileCare.getAppUser().getNameMode() == 0){
			// An empty, blank or null first name falls back to the last name.
			return sortName(this.mFirstName, this.mLastName).compareToIgnoreCase(sortName(o.mFirstName, o.mLastName));
		}
		// Reached for unknown modes; returning 0 keeps such entries in place relative to each other.
		return 0;
	}

	/**
	 * The name an entry sorts by: the given name, or the fallback when it is null or blank, where a
	 * null fallback counts as "".
	 */
	private static String sortName(String name, String fallback) {
		if (name != null && !name.trim().isEmpty()) {
			return name;
		}
		return fallback == null ? "" : fallback;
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

	public boolean isCoverPresent() {
		// Only a real id counts as a cover: null, the exact text "null" (case-sensitive here,
		// unlike in setTitle) and "" all mean there is none.
		if (mCoverUserId != null && !mCoverUserId.equals("null") && !mCoverUserId.equals("")) {
			return true;
		}

		return false;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean mSelected) {
		this.mSelected = mSelected;
	}

	public boolean isFavorites() {
		return mFavorite;
	}

	public void setFavoritesStatus(boolean mFavorite) {
		this.mFavorite = mFavorite;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public long getAvtarLastUpdatedTime() {
		return mAvtarLastUpdatedTime;
	}

	public void setAvtarLastUpdatedTime(long mAvtarLastUpdatedTime) {
		this.mAvtarLastUpdatedTime = mAvtarLastUpdatedTime;
	}

	public void setPhoneNumber(String mPhoneNumber) {
		this.mPhoneNumber = mPhoneNumber;
	}

	public byte[] getUserAvtar() {
		return mUserAvtar;
	}

	public void setUserAvtar(byte[] mUserAvtar) {
		this.mUserAvtar = mUserAvtar;
	}

	public void setHospitalName(String mHospitalName) {
		this.mHospitalName = mHospitalName;
	}

	public String getHospitalName() {
		return mHospitalName;
	}

	public String getRole() {
		return mRole;
	}

	public void setRole(String mRole) {
		this.mRole = mRole;
	}

	public ArrayList<ContactLabel> getLabelList() {
		return mLabelList;
	}

	public void setLabelList(ArrayList<ContactLabel> mLabelList) {
		this.mLabelList = mLabelList;
	}

	public String getPractice() {
		return mPractice;
	}

	public void setPractice(String mPractice) {
		this.mPractice = mPractice;
	}

	public ArrayList<Address> getEscalationPath() {
		return mEscalationPath;
	}

	public void setEscalationPath(ArrayList<Address> mEscalationPath) {
		this.mEscalationPath = mEscalationPath;
	}

	public int getEscalationLabel() {
		return mEscalationLabel;
	}

	public void setEscalationLabel(int mEscalationLabel) {
		this.mEscalationLabel = mEscalationLabel;
	}

	public void setSpeciality(String mSpeciality) {
		this.mSpeciality = mSpeciality;
	}

	public String getSpeciality() {
		return mSpeciality;
	}

	public void setGender(String mGender) {
		this.mGender = mGender;
	}

	public String getGender() {
		return mGender;
	}

	public void setLanguage(String mLanguage) {
		this.mLanguage = mLanguage;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setAddressType(int mAddressType) {
		this.mAddressType = mAddressType;
	}

	public int getAddressType() {
		return mAddressType;
	}

	public int getLabelID() {
		return mLabelID;
	}

	public void setLabelID(int mLabelID) {
		this.mLabelID = mLabelID;
	}

	public ArrayList<String> getOnCallShifts() {
		return mOnCallShiftList;
	}

	public void setOnCallShifts(ArrayList<String> mOnCallShiftList) {
		this.mOnCallShiftList = mOnCallShiftList;
	}

	public void setPhnBookType(PhoneBookType phnBookType) {
		this.phnBookType = phnBookType;

	}

	public PhoneBookType getPhnBookType() {
		return phnBookType;
	}

	public void setCallForwardType(int callForwardType) {
		this.callForwardType = callForwardType;
	}

	public int getCallForwardType() {
		return this.callForwardType ;
	}

	/**
	 * Rests on the user id alone, as equals does, so entries equal by equals hash alike whatever
	 * their names, statuses or selection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For example, a null user id gives 31 * 1 + 0 = 31.
		result = prime * result + ((mUserId == null) ? 0 : mUserId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because getClass is compared, an instance of a subclass never equals a plain Address.
		if (getClass() != obj.getClass())
			return false;
		Address other = (Address) obj;
		// Two entries whose user ids are both null pass this check, the same as two entries with
		// matching ids.
		if (mUserId == null) {
			if (other.mUserId != null)
				return false;
		} else if (!mUserId.equals(other.mUserId))
			return false;
		// When either entry has address type 6, the phone numbers must also match, where null
		// matches null.
		if(mAddressType == 6 || other.getAddressType() == 6) {
			return  Objects.equals(other.getPhoneNumber(), this.mPhoneNumber) ;
		}
		return true;
	}


	@Override
	public String toString() {
		// Prints every field, including the full avatar byte array through Arrays.toString and the
		// label and escalation lists through their own toString, so the output grows with their
		// contents.
		return "Address{" +
				"mUserId='" + mUserId + '\'' +
				", mTitle='" + mTitle + '\'' +
				", mFirstName='" + mFirstName + '\'' +
				", mLastName='" + mLastName + '\'' +
				", mRole='" + mRole + '\'' +
				", mPractice='" + mPractice + '\'' +
				", mDepartment='" + mDepartment + '\'' +
				", mLocation='" + mLocation + '\'' +
				", mMCStatus=" + mMCStatus +
				", mSipStatus=" + mSipStatus +
				", mOnCallStatus=" + mOnCallStatus +
				", mLoginDeviceType=" + mLoginDeviceType +
				", mBusyStatusReason='" + mBusyStatusReason + '\'' +
				", mCoverUserId='" + mCoverUserId + '\'' +
				", mPhoneNumber='" + mPhoneNumber + '\'' +
				", mPhoneNumberType='" + mPhoneNumberType + '\'' +
				", mHospitalName='" + mHospitalName + '\'' +
				", mSpeciality='" + mSpeciality + '\'' +
				", mGender='" + mGender + '\'' +
				", mLanguage='" + mLanguage + '\'' +
				", mFavorite=" + mFavorite +
				", mSelected=" + mSelected +
				", mAvtarLastUpdatedTime=" + mAvtarLastUpdatedTime +
				", mAddressType=" + mAddressType +
				", mLabelID=" + mLabelID +
				", mUserAvtar=" + Arrays.toString(mUserAvtar) +
				", mLabelList=" + mLabelList +
				", mEscalationPath=" + mEscalationPath +
				", mEscalationLabel=" + mEscalationLabel +
				", mOnCallShiftList=" + mOnCallShiftList +
				", mClinitianType='" + mClinitianType + '\'' +
				", callForwardType=" + callForwardType +
				", phnBookType=" + phnBookType +
				", phnContactPhotoUri='" + phnContactPhotoUri + '\'' +
				", mCovering007=" + mCovering007 +
				", mUser007=" + mUser007 +
				", contactType='" + contactType + '\'' +
				", lastActiveTime=" + lastActiveTime +
				", userStatus=" + userStatus +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes defines the parcel layout. The Parcel constructor must read
		// the same fields in the same order and with matching types, or every later field is read
		// from the wrong position.
		dest.writeString(this.mUserId);
		dest.writeString(this.mTitle);
		dest.writeString(this.mFirstName);
		dest.writeString(this.mLastName);
		dest.writeString(this.mRole);
		dest.writeString(this.mPractice);
		dest.writeString(this.mDepartment);
		dest.writeString(this.mLocation);
		dest.writeInt(this.mMCStatus);
		dest.writeInt(this.mSipStatus);
		dest.writeInt(this.mOnCallStatus);
		dest.writeInt(this.mLoginDeviceType);
		dest.writeString(this.mBusyStatusReason);
		dest.writeString(this.mCoverUserId);
		dest.writeString(this.mPhoneNumber);
		dest.writeString(this.mPhoneNumberType);
		dest.writeString(this.mHospitalName);
		dest.writeString(this.mSpeciality);
		dest.writeString(this.mGender);
		dest.writeString(this.mLanguage);
		// Each boolean is written as one byte, 1 for true and 0 for false; the reader treats any
		// nonzero byte as true.
		dest.writeByte(this.mFavorite ? (byte) 1 : (byte) 0);
		dest.writeByte(this.mSelected ? (byte) 1 : (byte) 0);
		dest.writeLong(this.mAvtarLastUpdatedTime);
		dest.writeInt(this.mAddressType);
		dest.writeInt(this.mLabelID);
		// Paired with readBlob in the Parcel constructor.
		dest.writeBlob(this.mUserAvtar);
		dest.writeTypedList(this.mLabelList);
		// Each escalation entry is written by its own writeToParcel, so nested escalation paths
		// are written recursively.
		dest.writeTypedList(this.mEscalationPath);
		dest.writeInt(this.mEscalationLabel);
		dest.writeStringList(this.mOnCallShiftList);
		dest.writeString(this.mClinitianType);
		dest.writeInt(this.callForwardType);
		dest.writeString(this.phnContactPhotoUri);
		dest.writeByte(this.mCovering007 ? (byte) 1 : (byte) 0);
		dest.writeParcelable(this.mUser007, flags);
		dest.writeString(this.contactType);
		dest.writeLong(this.lastActiveTime);
		dest.writeInt(userStatus);
		// The enum is written as its ordinal, with -1 standing for null; for example, SIM is
		// written as 1 and read back as values()[1].
		dest.writeInt(this.phnBookType == null ? -1 : this.phnBookType.ordinal());
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them.
	 */
	protected Address(Parcel in) {
		this.mUserId = in.readString();
		this.mTitle = in.readString();
		this.mFirstName = in.readString();
		this.mLastName = in.readString();
		this.mRole = in.readString();
		this.mPractice = in.readString();
		this.mDepartment = in.readString();
		this.mLocation = in.readString();
		this.mMCStatus = in.readInt();
		this.mSipStatus = in.readInt();
		this.mOnCallStatus = in.readInt();
		this.mLoginDeviceType = in.readInt();
		this.mBusyStatusReason = in.readString();
		this.mCoverUserId = in.readString();
		this.mPhoneNumber = in.readString();
		this.mPhoneNumberType = in.readString();
		this.mHospitalName = in.readString();
		this.mSpeciality = in.readString();
		this.mGender = in.readString();
		this.mLanguage = in.readString();
		this.mFavorite = in.readByte() != 0;
		this.mSelected = in.readByte() != 0;
		this.mAvtarLastUpdatedTime = in.readLong();
		this.mAddressType = in.readInt();
		this.mLabelID = in.readInt();
		this.mUserAvtar = in.readBlob();
		this.mLabelList = in.createTypedArrayList(ContactLabel.CREATOR);
		// Reads nested entries with this class's CREATOR, mirroring writeTypedList on the writing
		// side.
		this.mEscalationPath = in.createTypedArrayList(Address.CREATOR);
		this.mEscalationLabel = in.readInt();
		this.mOnCallShiftList = in.createStringArrayList();
		this.mClinitianType = in.readString();
		this.callForwardType = in.readInt();
		this.phnContactPhotoUri = in.readString();
		this.mCovering007 = in.readByte() != 0;
		// Passes User007's class loader so that type's creator can be found.
		this.mUser007 = in.readParcelable(User007.class.getClassLoader());
		this.contactType = in.readString();
		this.lastActiveTime = in.readLong();
		this.userStatus = in.readInt();
		int phnBookTypeOrdinal = in.readInt();
		// A value of -1 restores null, and any other value indexes values(), so the order of the
		// enum constants must be the same for the writer and the reader.
		this.phnBookType = phnBookTypeOrdinal == -1 ? null : PhoneBookType.values()[phnBookTypeOrdinal];
	}


	public String getClinitianType() {
		return mClinitianType;
	}

	public void setClinitianType(String clinitianType) {
		mClinitianType = clinitianType;
	}

	public String getPhoneContactPhotoUri() {
		return this.phnContactPhotoUri;
	}

	public void setPhoneContactPhotoUri(String phnContactPhotoUri) {
		this.phnContactPhotoUri = phnContactPhotoUri;

	}

	public String getPhoneNumberType() {
		return mPhoneNumberType;
	}

	public void setPhoneNumberType(String mPhoneNumberType) {
		this.mPhoneNumberType = mPhoneNumberType;
	}

	public boolean isCovering007() {
		return mCovering007;
	}

	public void setCovering007(boolean covering007) {
		mCovering007 = covering007;
	}

	public User007 getUser007() {
		return mUser007;
	}

	public void setUser007(User007 user007) {
		mUser007 = user007;
	}

	public long getLastActiveTime() {
		return lastActiveTime;
	}

	public void setLastActiveTime(long lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}

	public int getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}



	public boolean isUserActive() {
		// Every status other than INACTIVE and DELETED counts as active, including the default
		// ACTIVE and any other code.
		if(userStatus != UserStatus.INACTIVE.getId() && userStatus != UserStatus.DELETED.getId()) {
			return true;
		}
		return false;
	}
}
