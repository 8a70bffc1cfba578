/*
 * A named, colored label for contacts that sorts by name and can be passed in a Parcel. Its fields
 * are public and also reachable through setters and getters. The Parcel constructor reads the
 * name, id and color id in the same order writeToParcel writes them.
 */
package com.fenranex.aconyx.mcf.addressbook;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactLabel implements Comparable<ContactLabel>, Parcelable{
	public String mLabelName;
	public int mLabelId;
	public int mLabelColorId;
	
	
	
	public ContactLabel() {
		
	}
	
	public ContactLabel(String labelName, int labelId, int labelColorId) {
		
		setLabelName(labelName);
		setLabelId(labelId);
		setLabelColorId(labelColorId);
	}
	
	
	public void setLabelName(String labelName){
		this.mLabelName = labelName;
	}
	
	public String getLabelName(){
		return mLabelName;
	}
	
	public void setLabelId(int labelId){
		this.mLabelId = labelId;
	}
	
	public int getLabelId(){
		return mLabelId;
	}
	
	public void setLabelColorId(int labelColorId){
		this.mLabelColorId = labelColorId;
	}	
	public int getLabelColorId(){
		return mLabelColorId;
	}
	
	/**
	 * Orders labels alphabetically ignoring case, so "beta" sorts after "Alpha"; both names must
	 * be non-null.
	 */
	@Override
	public int compareTo(ContactLabel another) {
		return this.mLabelName.compareToIgnoreCase(another.mLabelName);
	}

	public static final Parcelable.Creator<ContactLabel> CREATOR = new Parcelable.Creator<ContactLabel>() {
		@Override
		public ContactLabel createFromParcel(Parcel p) {
			return new ContactLabel(p);
		}

		@Override
		public ContactLabel[] newArray(int size) {
			return new ContactLabel[size];
		}
	};

	protected ContactLabel(Parcel in){
		mLabelName = in.readString();
		mLabelId = in.readInt();
		mLabelColorId = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mLabelName);
		dest.writeInt(mLabelId);
		dest.writeInt(mLabelColorId);
	}
}
