package com.fenranex.aconyx.mc.view.helper;

import com.fenranex.aconyx.mcf.configuration.ConfigurationParameter;

/**
 * One user configuration parameter as a row of the user settings screen: its key and the values
 * of its ConfigurationParameter.
 */
public class MCUserSettingHolder {

    private final String mKey;
    private final ConfigurationParameter mParameter;

    public MCUserSettingHolder(String key, ConfigurationParameter parameter) {
        mKey = key;
        mParameter = parameter;
    }

    public String getKey() {
        return mKey;
    }

    public int getParameterType() {
        return mParameter.getParameterType();
    }

    public String getDisplayName() {
        return mParameter.getDisplayName();
    }

    public String getDisplayType() {
        return mParameter.getDisplayType();
    }

    public String getValue() {
        return mParameter.getValue();
    }

    public String[] getPredefinedValue() {
        return mParameter.getPredefinedValue();
    }
}
