/*
 * Holds the criteria for an address book search and passes them between Android components as a
 * Parcel. The criteria are a search string and type, on-call and availability flags, department,
 * label and practice id sets, a phone book flag, and patient ids and name. writeToParcel and
 * readFromParcel must handle the same fields in the same order, and CREATOR rebuilds an instance
 * through the Parcel constructor. isSystemContactFilterset reports whether any flag or id-set
 * criterion is active.
 */
package com.fenranex.aconyx.mcf.addressbook;

import java.util.Arrays;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenranex.aconyx.mcf.echart.EChartPatient;

public class AddressbookSearchFilter implements Parcelable{

	private String mSearchString;
	private String mSearchType;
	private int mOnCallOnly;
	private int mAvailableOnly;
	private int[] mDepartmentId;
	private int[] mLabelId;
	private int[] mPracticeId;
	private String[] mPatientId;
	private int mPhoneBook;
	private String mPatientName;
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public AddressbookSearchFilter createFromParcel(Parcel p) {
			return new AddressbookSearchFilter(p);
		}

		public EChartPatient[] newArray(int size) {
			return new EChartPatient[size];
		}
	};
	
	/**
	 * Starts with an empty search string, the name search type, both flags off and empty id
	 * arrays, so isSystemContactFilterset returns false and the length checks need no null test;
	 * patient name stays null.
	 */
	public AddressbookSearchFilter() {
		
		mSearchString = "";
		mSearchType = SEARCH_TYPE_CONTACT;
		mOnCallOnly  = 0;
		mAvailableOnly = 0;
		mPhoneBook = 0;
		mDepartmentId = new int[0];
		mLabelId = new int[0];
		mPracticeId = new int[0];
		mPatientId = new String[0];
		
		
	}
	
	public AddressbookSearchFilter(Parcel p){
		readFromParcel(p);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; patient ids and patient name
	 * are not in the parcel, so they are null after unparcelling.
	 */
	protected void readFromParcel(Parcel p){
		
		mSearchString = p.readString();
		mSearchType = p.readString();
		mOnCallOnly  = p.readInt();
		mAvailableOnly = p.readInt();
		mDepartmentId = p.createIntArray();
		mLabelId = p.createIntArray();
		mPracticeId = p.createIntArray();
		mPhoneBook = p.readInt();
		
	}
	

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSearchString);
		dest.writeString(mSearchType);
		dest.writeInt(mOnCallOnly);
		dest.writeInt(mAvailableOnly);
		dest.writeIntArray(mDepartmentId);
		dest.writeIntArray(mLabelId);
		dest.writeIntArray(mPracticeId);
		dest.writeInt(mPhoneBook);
		
		
	}

	public int describeContents() {
		return 0;
	}
	

	public String getSearchString() {
		return mSearchString;
	}

	public void setSearchString(String mSearchString) {
		this.mSearchString = mSearchString;
	}

	public String getSearchType() {
		return mSearchType;
	}

	public void setSearchType(String mSearchType) {
		this.mSearchType = mSearchType;
	}

	public int getOnCallOnly() {
		return mOnCallOnly;
	}

	public void setOnCallOnly(int mOnCallOnly) {
		this.mOnCallOnly = mOnCallOnly;
	}

	public int getAvailableOnly() {
		return mAvailableOnly;
	}

	public void setAvailableOnly(int mAvailableOnly) {
		this.mAvailableOnly = mAvailableOnly;
	}

	

	public int[] getDepartmentIds() {
		return mDepartmentId;
	}

	public void setDepartmentIds(int[] mDepartmentId) {
		this.mDepartmentId = mDepartmentId;
	}

	public int[] getLabelIds() {
		return mLabelId;
	}

	public void setLabelIds(int[] mLabelId) {
		this.mLabelId = mLabelId;
	}

	public int[] getPracticeIds() {
		return mPracticeId;
	}

	public void setPracticeIds(int[] mPracticeId) {
		this.mPracticeId = mPracticeId;
	}
	
	/**
	 * Rebuilds the practice id set from alreadySelId, dropping every entry equal to practiceId,
	 * then stores it in this filter and returns that same array. For example, {3, 5, 3, 7} with 3
	 * gives {5, 7}, and an empty input gives an empty array.
	 */
	public int [] removePracticeId(int [] alreadySelId , int practiceId){
		int index = 0; 
		mPracticeId = new int[alreadySelId.length];
		for(int id : alreadySelId){
			
			if(practiceId != id){
				
				mPracticeId[index] = id;
				index++;
			}	
		}	
		mPracticeId = Arrays.copyOf(mPracticeId, index);
		
			return mPracticeId;
		
	}

	public String[] getPatientId() {
		return mPatientId;
	}

	public void setPatientId(String[] mPatientId) {
		this.mPatientId = mPatientId;
	}

	public int getPhoneBook() {
		return mPhoneBook;
	}

	public void setPhoneBook(int mPhoneBook) {
		this.mPhoneBook = mPhoneBook;
	}

	public String getPatientName() {
		return mPatientName;
	}

	public void setPatientName(String mPatientName) {
		this.mPatientName = mPatientName;
	}

	public static final String SEARCH_TYPE_CONTACT = "Name";
	
	/**
	 * True when either flag is nonzero or any department, practice or label id is set; the search
	 * string, type, phone book flag and patient fields do not count. All three arrays must be
	 * non-null, since their lengths are read directly.
	 */
	public boolean isSystemContactFilterset(){
		if(mAvailableOnly != 0 || mOnCallOnly != 0 || mDepartmentId.length != 0 || mPracticeId.length !=0
				|| mLabelId.length != 0){
			return true;
		}else{
			return false;
		}		
	}	
}
