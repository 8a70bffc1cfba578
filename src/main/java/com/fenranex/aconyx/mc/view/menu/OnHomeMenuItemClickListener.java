package com.fenranex.aconyx.mc.view.menu;

/**
 * Told which home (left) menu entry was tapped, by its menu item id.
 */
public interface OnHomeMenuItemClickListener {

    void onHomeMenuItemClick(int id);
}
