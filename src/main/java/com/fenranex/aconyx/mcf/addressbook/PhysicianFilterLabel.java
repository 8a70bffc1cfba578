package com.fenranex.aconyx.mcf.addressbook;

/**
 * A filter label shown above the physician list: its type (17 speciality, 18 language, 19 male,
 * 20 female), the filter value, the text shown and the resources it is drawn with.
 */
public class PhysicianFilterLabel {

    private final int mLabelType;
    private final String mLabelId;
    private final String mLabelName;
    private final int mLabelColorId;
    private final int mLabelBackgroundResId;
    private final int mLabelRemoveIconResId;

    public PhysicianFilterLabel(int labelType, String labelId, String labelName, int labelColorId,
            int labelBackgroundResId, int labelRemoveIconResId) {
        mLabelType = labelType;
        mLabelId = labelId;
        mLabelName = labelName;
        mLabelColorId = labelColorId;
        mLabelBackgroundResId = labelBackgroundResId;
        mLabelRemoveIconResId = labelRemoveIconResId;
    }

    public int getLabelType() {
        return mLabelType;
    }

    public String getLabelId() {
        return mLabelId;
    }

    public String getLabelName() {
        return mLabelName;
    }

    public int getLabelColorId() {
        return mLabelColorId;
    }

    public int getLabelBackgroundResId() {
        return mLabelBackgroundResId;
    }

    public int getLabelRemoveIconResId() {
        return mLabelRemoveIconResId;
    }
}
