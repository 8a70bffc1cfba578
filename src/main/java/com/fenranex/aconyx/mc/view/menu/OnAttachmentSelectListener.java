package com.fenranex.aconyx.mc.view.menu;

/**
 * Called when an entry of the message or call attachment menu is chosen; the argument is the
 * menu item id of that entry.
 */
public interface OnAttachmentSelectListener {

    void onAttachmentSelected(int menuItemId);
}
