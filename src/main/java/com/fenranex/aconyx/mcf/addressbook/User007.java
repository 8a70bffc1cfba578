package com.fenranex.aconyx.mcf.addressbook;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user a contact covers (the "007-detail" of an address book entry): user id, names and
 * department. Travels inside an {@link Address} as a Parcelable.
 */
public class User007 implements Parcelable {

	private String mUserId;
	private String mFirstName;
	private String mLastName;
	private String mDepartment;

	public User007(String userId, String firstName, String lastName, String department) {
		mUserId = userId;
		mFirstName = firstName;
		mLastName = lastName;
		mDepartment = department;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getDepartment() {
		return mDepartment;
	}

	@Override
	public String toString() {
		return "User007{mUserId='" + mUserId + '\'' + ", mFirstName='" + mFirstName + '\''
				+ ", mLastName='" + mLastName + '\'' + ", mDepartment='" + mDepartment + '\'' + '}';
	}

	public static final Parcelable.Creator<User007> CREATOR = new Parcelable.Creator<User007>() {
		@Override
		public User007 createFromParcel(Parcel in) {
			return new User007(in);
		}

		@Override
		public User007[] newArray(int size) {
			return new User007[size];
		}
	};

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	protected User007(Parcel in) {
		mUserId = in.readString();
		mFirstName = in.readString();
		mLastName = in.readString();
		mDepartment = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUserId);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mDepartment);
	}
}
