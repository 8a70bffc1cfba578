/*
 * Holds an address-book group with an id and a name. Groups sort by name without regard to case
 * and are equal when their ids are equal. Each group moves between Android components as a Parcel
 * of two strings.
 */
package com.fenranex.aconyx.mcf.addressbook;

import android.os.Parcel;
import android.os.Parcelable;

public class AddressGroup implements Comparable<AddressGroup>, Parcelable {

	private String mGroupId;
	private String mGroupName;

	public AddressGroup() {
	}

	public AddressGroup(String mGroupId, String mGroupName) {
		super();
		this.mGroupId = mGroupId;
		this.mGroupName = mGroupName;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String mGroupId) {
		this.mGroupId = mGroupId;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupName(String mGroupName) {
		this.mGroupName = mGroupName;
	}

	@Override
	public int compareTo(AddressGroup addressGroup) {
		// When either name is null the two groups compare as equal; for example, a null-named
		// group compared with "Cardiology" yields 0.
		if (this.mGroupName != null && addressGroup.mGroupName != null) {
			return this.mGroupName.compareToIgnoreCase(addressGroup.mGroupName);

		}
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Id is written before name, and the Parcel constructor reads them in that same order.
		dest.writeString(mGroupId);
		dest.writeString(mGroupName);
	}

	private AddressGroup(Parcel in) {
		super();

		mGroupId = in.readString();
		mGroupName = in.readString();
	}

	public static final Creator<AddressGroup> CREATOR = new Creator<AddressGroup>() {
		@Override
		public AddressGroup createFromParcel(Parcel in) {
			return new AddressGroup(in);
		}

		@Override
		public AddressGroup[] newArray(int size) {
			return new AddressGroup[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AddressGroup other = (AddressGroup) obj;
		// The group name plays no part here, so two groups with the same id are equal even when
		// their names differ, and two null ids are also equal.
		if (mGroupId == null) {
			if (other.mGroupId != null)
				return false;
		} else if (!mGroupId.equals(other.mGroupId))
			return false;
		return true;
	}

}
