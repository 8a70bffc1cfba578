package com.fenranex.aconyx.mc.view.menu;

/**
 * Told which entry of the on-call options menu was tapped (the entry's view id).
 */
public interface OnOnCallMenuSelectListener {

    void OnOnCallMenuSelected(int menuItemId);
}
