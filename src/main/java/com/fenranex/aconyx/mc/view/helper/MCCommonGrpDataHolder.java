/*
 * Holds a name, id and type for an entry and sorts entries by name ignoring case, e.g. "alpha"
 * before "Beta"; if either name is null, compareTo reports the two as equal.
 */
package com.fenranex.aconyx.mc.view.helper;

public class MCCommonGrpDataHolder implements Comparable<MCCommonGrpDataHolder> {
private String mCommonName;
private String mCommonId;
private String mCommonType;

public MCCommonGrpDataHolder(String name, String id, String type) {
	mCommonName = name;
	mCommonId = id;
	mCommonType = type;
}

public String getCommonName() {
	return mCommonName;
}

public String getCommonId() {
	return mCommonId;
}

public String getCommonType() {
	return mCommonType;
}

@Override
public int compareTo(MCCommonGrpDataHolder dataHolder) {
	if(mCommonName != null && dataHolder.mCommonName != null)
		return this.mCommonName.compareToIgnoreCase(dataHolder.mCommonName);
	else 
		return 0;
}
}
