package com.fenranex.aconyx.mc.custom.view;

import android.view.View;

/**
 * Told when the user taps the remove icon of a {@link ContactLabelView}. The view passed is the
 * label itself; its tag is the value the caller set to find it again.
 */
public interface OnContactRemoveListener {

	void onLabelRemove(View view);
}
