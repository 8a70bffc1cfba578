/*
 * Holds one patient's name, id and flag, and records whether the flag was changed through its
 * setter. Patients sort by name, ignoring case.
 */
package com.fenranex.aconyx.mcf.alerts;

public class PatientDetails implements Comparable<PatientDetails> {

	String mPatientName;
	String mPatientId;
	/**
	 * mChanged starts false and only setFlagged sets it, so the flag given to the constructor
	 * never counts as a change.
	 */
	boolean mFlagged,mChanged=false;
	
	public PatientDetails(String name, String id,boolean flag) {
		mPatientName = name;
		mPatientId = id;
		mFlagged = flag;
	}
	
		
	public String getPatientName() {
		return mPatientName;
	}

	public String getPatientId() {
		return mPatientId;
	}

	public boolean isFlagged() {
		return mFlagged;
	}

	public void setPatientName(String mPatientName) {
		this.mPatientName = mPatientName;
	}

	public void setPatientId(String mPatientId) {
		this.mPatientId = mPatientId;
	}

	public void setFlagged(boolean mFlagged) {
		this.mFlagged = mFlagged;
		mChanged=true;
	}
	
	public boolean getChange(){
		return mChanged; 
	}

	@Override
	public int compareTo(PatientDetails another) {
		
		// If either name is null the two compare as equal (0), so null-named patients keep no
		// defined order.
		if(mPatientName!=null && another.mPatientName!=null)
			return mPatientName.compareToIgnoreCase(another.mPatientName);
		else
			return 0;
	}
	
	
	
}
