/*
 * A speciality id paired with its name, ordered by name.
 */
package com.fenranex.aconyx.mcf.addressbook;

public class Speciality implements Comparable<Speciality>{

	private int mSpecialityId;
	private String mSpecialityName;
	
	public Speciality() {
		
	}
	public Speciality(int specialityId,String specialityName){
		setSpecialityId(specialityId);
		setSpecialityName(specialityName);
	}
	
	/**
	 * Case-insensitive order by name. When either name is null the result is 0, so that speciality
	 * ranks equal to every other.
	 */
	@Override
	public int compareTo(Speciality l) {		
		if(this.mSpecialityName != null && l.mSpecialityName != null){
			return this.mSpecialityName.compareToIgnoreCase(l.mSpecialityName);
		}else{
			return 0;
		}		
	}

	public int getSpecialityId() {
		return mSpecialityId;
	}

	public void setSpecialityId(int mSpecialityId) {
		this.mSpecialityId = mSpecialityId;
	}

	public String getSpecialityName() {
		return mSpecialityName;
	}

	public void setSpecialityName(String mSpecialityName) {
		this.mSpecialityName = mSpecialityName;
	}	
}
