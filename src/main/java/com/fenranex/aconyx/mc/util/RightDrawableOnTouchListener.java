package com.fenranex.aconyx.mc.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener for a TextView with a right compound drawable (such as a remove cross): a touch
 * released on that drawable goes to {@link #onDrawableTouch(MotionEvent)}; other touches go on to
 * the view as usual.
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

	/** Extra touch margin around the drawable, in pixels. */
	private static final int FUZZ = 10;

	private final Drawable mDrawable;

	public RightDrawableOnTouchListener(TextView view) {
		super();
		final Drawable[] drawables = view.getCompoundDrawables();
		mDrawable = drawables.length == 4 ? drawables[2] : null;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mDrawable != null) {
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			final Rect bounds = mDrawable.getBounds();
			if (x >= (v.getWidth() - v.getPaddingRight() - bounds.width() - FUZZ)
					&& x <= (v.getWidth() - v.getPaddingRight() + FUZZ)
					&& y >= (v.getPaddingTop() - FUZZ)
					&& y <= (v.getHeight() - v.getPaddingBottom() + FUZZ)) {
				return onDrawableTouch(event);
			}
		}
		return false;
	}

	/**
	 * Called for a touch released on the right drawable.
	 *
	 * @return true when the touch was handled
	 */
	public abstract boolean onDrawableTouch(final MotionEvent event);
}
