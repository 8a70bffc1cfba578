/*
 * A practice id paired with its name, ordered by name.
 */
package com.fenranex.aconyx.mcf.addressbook;

public class ContactPractice implements Comparable<ContactPractice>  {

	private int mPracticeId;
	private String mPracticeName;
	
	public ContactPractice(int practiceId,String practiceName) {		
		
		setPracticeId(practiceId);
		setPracticeName(practiceName);
	}

	/**
	 * Sorts by name ignoring case. If either name is null the two compare equal, so a null-named
	 * practice ranks level with every other.
	 */
	@Override
	public int compareTo(ContactPractice another) {
		
		if(this.mPracticeName != null && another.mPracticeName != null){
			return this.mPracticeName.compareToIgnoreCase(another.mPracticeName);
		}else{
			return 0;
		}		
	}
	
	public int getPracticeId() {
		return mPracticeId;
	}

	public void setPracticeId(int mPracticeId) {
		this.mPracticeId = mPracticeId;
	}

	public String gePracticeName() {
		return mPracticeName;
	}

	public void setPracticeName(String mPracticeName) {
		this.mPracticeName = mPracticeName;
	}
	
	
	
	
}
