package com.fenranex.aconyx.mc.view.helper;

/**
 * One row of the configuration list: the hospital name shown in the middle and the logo drawn on
 * the left, downloaded from its URL and cached under its name.
 */
public class MCConfigDataHolder {
	private final String mCentreMiddleText;
	private final String mLogoUrl;
	private final String mLogoName;

	public MCConfigDataHolder(String centreMiddleText, String logoUrl, String logoName) {
		mCentreMiddleText = centreMiddleText;
		mLogoUrl = logoUrl;
		mLogoName = logoName;
	}

	public String getCentreMiddleText() {
		return mCentreMiddleText;
	}

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public String getLogoName() {
		return mLogoName;
	}
}
