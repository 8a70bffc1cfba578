/*
 * Represents one address book contact and carries it across Android components as a Parcel. A
 * contact has a user id, title, names, two status codes, on-call status, login device type, phone
 * book type and a contact id. Each constructor fills a different subset of fields, leaving the
 * rest null or zero. writeToParcel and readFromParcel must agree on field order, and the phone
 * book type travels as its enum name, with an empty string standing for null. Equality is by user
 * id alone, ignoring case.
 */
package com.fenranex.aconyx.mcf.addressbook;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable{
	
	private String mUserId;
	private String mTitle;
	private String mFirstName;
	private String mLastName;
	private int mMCStatus;
	private int mSipStatus;
	private int mOnCallStatus;
	private int mLoginDeviceType;
	private Address.PhoneBookType mContactType;
	private String contactId;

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

	public Contact(){
		
	}
	

	public Contact(String userId,String title,String firstName,String lastName){
		this.mUserId = userId;
		this.mTitle = title;
		this.mFirstName = firstName;
		this.mLastName = lastName;
	}
	
	public Contact(String userId,String title,String firstName,String lastName, int mcStatus ,int sipStatus){
		this.mUserId = userId;
		this.mTitle = title;
		this.mFirstName = firstName;
		this.mLastName = lastName;
		this.mMCStatus = mcStatus; 
		this.mSipStatus = sipStatus; 
	}
	
	public Contact(String userId,String title,String firstName,String lastName,Address.PhoneBookType contactType, int mcStatus ,int sipStatus){
		this.mUserId = userId;
		this.mTitle = title;
		this.mFirstName = firstName;
		this.mLastName = lastName;
		this.mContactType = contactType;
		this.mMCStatus = mcStatus; 
		this.mSipStatus = sipStatus; 
	}

	public Contact(String userId, String title, String firstName, String lastName, Address.PhoneBookType phoneBook) {
		this.mUserId = userId;
		this.mTitle = title;
		this.mFirstName = firstName;
		this.mLastName = lastName;
		this.mContactType = phoneBook;
	}

	public Contact(String userId, String title, String firstName, String lastName, String contactId, Address.PhoneBookType phoneBook) {
		this.mUserId = userId;
		this.mTitle = title;
		this.mFirstName = firstName;
		this.mLastName = lastName;
		this.contactId = contactId;
		this.mContactType = phoneBook;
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

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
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

	public Address.PhoneBookType getContactType() {
		return mContactType;
	}

	public void setContactType(Address.PhoneBookType mContactType) {
		this.mContactType = mContactType;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public  Contact(Parcel in){
		readFromParcel(in);
	}
	
	/**
	 * Reads in the order writeToParcel writes. On-call status, login device type and contact id
	 * are not in the parcel, so they come back as zero or null.
	 */
	protected void readFromParcel(Parcel in){
		mUserId = in.readString();
		mTitle = in.readString();
		mFirstName = in.readString();
		mLastName = in.readString();
		mMCStatus = in.readInt();
		mSipStatus = in.readInt();
		// A null type is written as an empty string, and valueOf("") throws
		// IllegalArgumentException, so the catch turns it back into null. Any other name not in
		// the enum also becomes null.
		try{
			mContactType = Address.PhoneBookType.valueOf(in.readString());
		} catch(IllegalArgumentException e){
			mContactType = null;
		}
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Contact createFromParcel(Parcel p) {
			return new Contact(p);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUserId);
		dest.writeString(mTitle);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeInt(mMCStatus);
		dest.writeInt(mSipStatus);
		dest.writeString(mContactType == null ? "" : mContactType.name());
	}

	/**
	 * Two contacts are equal when their user ids match ignoring case, so "AB12" equals "ab12"
	 * whatever the other fields hold. This contact's user id must be non-null, and obj must be a
	 * Contact.
	 */
	@Override
	public boolean equals(Object obj) {
		Contact tempContact = (Contact)obj;
		return this.mUserId.equalsIgnoreCase(tempContact.getUserId());
	}
	
	/**
	 * Lists only the ids, names and the two status codes.
	 */
	@Override
	public String toString() {
		return "Contact [mUserId=" + mUserId + ", mTitle=" + mTitle + ", mFirstName=" + mFirstName + ", mLastName=" + mLastName + ", mMCStatus=" + mMCStatus
				+ ", mSipStatus=" + mSipStatus + "]";
	}
}
