package com.fenranex.aconyx.mcf.addressbook;

/**
 * One filter label shown above the directory list: its type (which filter field it stands for),
 * the id and name of the value, and the colour, border and remove icon it is drawn with.
 */
public class CustomLabel {
	private int mLabelType;
	private String mLabelName;
	private int mLabelId;
	private int mLabelColorId;
	private int mLabelBackgroundResId;
	private int mLabelRemoveIconResId;

	public CustomLabel() {
	}

	public CustomLabel(int labelType, String labelName, int labelId, int labelColorId,
			int labelBackgroundResId, int labelRemoveIconResId) {
		mLabelType = labelType;
		mLabelName = labelName;
		mLabelId = labelId;
		mLabelColorId = labelColorId;
		mLabelBackgroundResId = labelBackgroundResId;
		mLabelRemoveIconResId = labelRemoveIconResId;
	}

	public int getLabelType() {
		return mLabelType;
	}

	public void setLabelType(int labelType) {
		mLabelType = labelType;
	}

	public String getLabelName() {
		return mLabelName;
	}

	public void setLabelName(String labelName) {
		mLabelName = labelName;
	}

	public int getLabelId() {
		return mLabelId;
	}

	public void setLabelId(int labelId) {
		mLabelId = labelId;
	}

	public int getLabelColorId() {
		return mLabelColorId;
	}

	public void setLabelColorId(int labelColorId) {
		mLabelColorId = labelColorId;
	}

	public int getLabelBackgroundResId() {
		return mLabelBackgroundResId;
	}

	public void setLabelBackgroundResId(int labelBackgroundResId) {
		mLabelBackgroundResId = labelBackgroundResId;
	}

	public int getLabelRemoveIconResId() {
		return mLabelRemoveIconResId;
	}

	public void setLabelRemoveIconResId(int labelRemoveIconResId) {
		mLabelRemoveIconResId = labelRemoveIconResId;
	}
}
