package com.fenranex.aconyx.mc.util;

/**
 * Told by a list adapter whenever the user's selection in the list changes.
 */
public interface SelectedListListener {

	void onSelectedListListener();
}
