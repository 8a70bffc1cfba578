package com.fenranex.aconyx.mcf.configuration;

/**
 * One user configuration setting as the server sends it: its key, display name, display type
 * (TEXTFIELD, BOOLEAN, DROPDOWN), parameter type (1 read-only, 2 editable, 3 hidden, 4 server-only,
 * 5 license), value and, for editable drop-downs, the values to choose from.
 */
public class ConfigurationParameter {

	private String mId;
	private String mDisplayName;
	private String mDisplayType;
	private int mParameterType;
	private String mValue;
	private String[] mPredefinedValue;

	public ConfigurationParameter() {
	}

	public ConfigurationParameter(String id, String displayName, String displayType,
			int parameterType, String value, String[] predefinedValue) {
		mId = id;
		mDisplayName = displayName;
		mDisplayType = displayType;
		mParameterType = parameterType;
		mValue = value;
		mPredefinedValue = predefinedValue;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayType() {
		return mDisplayType;
	}

	public void setDisplayType(String displayType) {
		mDisplayType = displayType;
	}

	public int getParameterType() {
		return mParameterType;
	}

	public void setParameterType(int parameterType) {
		mParameterType = parameterType;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String[] getPredefinedValue() {
		return mPredefinedValue;
	}
}
