/*
 * A language id paired with its name, ordered by name.
 */
package com.fenranex.aconyx.mcf.addressbook;

public class Language implements Comparable<Language> {
	
	private int mLanguageId ;
	private String mLanguageName;
	
	public Language() {
		
	}
	
	public Language(int languageId,String languageName){
		setLanguageId(languageId);
		setLanguageName(languageName);
	}
	
	/**
	 * Case-insensitive order by name; a null name on either side gives 0, ranking that language
	 * equal to any other.
	 */
	@Override
	public int compareTo(Language another) {
		if(this.mLanguageName != null && another.mLanguageName != null){
			return this.mLanguageName.compareToIgnoreCase(another.mLanguageName);
		}else{
			return 0;
		}		
	}
	
	public int getLanguageId() {
		return mLanguageId;
	}
	public void setLanguageId(int mLanguageId) {
		this.mLanguageId = mLanguageId;
	}
	public String getLanguageName() {
		return mLanguageName;
	}
	public void setLanguageName(String mLanguageName) {
		this.mLanguageName = mLanguageName;
	}
}
