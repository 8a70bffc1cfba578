package com.fenranex.aconyx.mcf.settings;

/**
 * One row of the settings list: the code the host screen switches on, the item label and a
 * description line ("" shows no description).
 */
public class SettingParam {

    private final int mSettingItemId;
    private final String mItem;
    private final String mDescription;

    public SettingParam(int settingItemId, String item, String description) {
        mSettingItemId = settingItemId;
        mItem = item;
        mDescription = description;
    }

    public int getSettingItemId() {
        return mSettingItemId;
    }

    public String getItem() {
        return mItem;
    }

    public String getDescription() {
        return mDescription;
    }
}
