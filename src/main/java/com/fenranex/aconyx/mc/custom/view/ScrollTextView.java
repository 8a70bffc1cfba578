/*
 * Text view that always reports itself as focused, so text behavior that depends on focus keeps
 * running even when another view holds focus. Focus-loss events are dropped before they reach the
 * superclass.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ScrollTextView extends AppCompatTextView {
	public ScrollTextView(Context context) {
		super(context);
	}
	
	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only focus gain is forwarded, so the state set when focus was last gained is never
		// undone.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
	
	/**
	 * Returning true makes the superclass act as focused at all times.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
