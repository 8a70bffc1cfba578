package com.fenranex.aconyx.mc.view.menu;

/**
 * Told when the user changes the presence status from the menu header.
 */
public interface OnStatusChangeListener {

    void onStatusChange(boolean isChanged);
}
