package com.fenranex.aconyx.mcf.sip;

/**
 * A name and value pair put into a SIP URI, either as a header after '?' or as a parameter after
 * ';'.
 */
public class SipHeader {

	private final String mName;
	private final String mValue;

	public SipHeader(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
