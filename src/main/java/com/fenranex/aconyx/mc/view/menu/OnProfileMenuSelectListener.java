package com.fenranex.aconyx.mc.view.menu;

/**
 * Told which profile menu entry was tapped, by its menu item id.
 */
public interface OnProfileMenuSelectListener {

    void OnProfileMenuSelected(int id);
}
