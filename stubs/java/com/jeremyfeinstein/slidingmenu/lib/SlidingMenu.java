// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu): a small working sliding menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A layout holding a left menu, an optional right (secondary) menu and the content above them.
 * Showing a menu slides the content aside by the menu's width; touch gestures are not followed, the
 * menus open and close through the activity's toggle, showMenu, showSecondaryMenu and showContent.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;

    private final FrameLayout mMenuFrame;
    private final FrameLayout mSecondaryFrame;
    private final FrameLayout mContentFrame;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindWidth = -1;
    private int mBehindOffset = 0;
    private int mShowing = SHOWING_CONTENT;
    private OnOpenListener mOnOpenListener;
    private OnOpenListener mSecondaryOnOpenListener;
    private OnClosedListener mOnClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        mMenuFrame = new FrameLayout(context);
        mSecondaryFrame = new FrameLayout(context);
        mContentFrame = new FrameLayout(context);
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSecondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMenuFrame.setVisibility(View.INVISIBLE);
        mSecondaryFrame.setVisibility(View.INVISIBLE);
    }

    public ViewGroup getContentFrame() {
        return mContentFrame;
    }

    public void setContent(View view) {
        mContentFrame.removeAllViews();
        mContentFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutId, mMenuFrame, false));
    }

    public void setMenu(View view) {
        mMenuFrame.removeAllViews();
        mMenuFrame.addView(view);
        applyWidth(mMenuFrame, Gravity_LEFT);
    }

    /** The menu (behind) view set with setMenu, or null. */
    public View getMenu() {
        return mMenuFrame.getChildCount() > 0 ? mMenuFrame.getChildAt(0) : null;
    }

    public void setSecondaryMenu(int layoutId) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutId, mSecondaryFrame, false));
    }

    public void setSecondaryMenu(View view) {
        mSecondaryFrame.removeAllViews();
        mSecondaryFrame.addView(view);
        applyWidth(mSecondaryFrame, Gravity_RIGHT);
    }

    private static final int Gravity_LEFT = android.view.Gravity.LEFT;
    private static final int Gravity_RIGHT = android.view.Gravity.RIGHT;

    private void applyWidth(FrameLayout frame, int gravity) {
        int width = getMenuWidth();
        LayoutParams params = (LayoutParams) frame.getLayoutParams();
        params.width = width > 0 ? width : LayoutParams.MATCH_PARENT;
        params.gravity = gravity;
        frame.setLayoutParams(params);
    }

    private int getMenuWidth() {
        if (mBehindWidth > 0) {
            return mBehindWidth;
        }
        if (mBehindOffset > 0) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            return Math.max(0, screenWidth - mBehindOffset);
        }
        return -1;
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        }
        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * SlidingMenu uses this value to choose where a drag may open the menu; this stub keeps it but
     * never reads it.
     */
    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        applyWidth(mMenuFrame, Gravity_LEFT);
        applyWidth(mSecondaryFrame, Gravity_RIGHT);
    }

    public void setBehindWidthRes(int resId) {
        setBehindWidth((int) getResources().getDimension(resId));
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        mBehindWidth = -1;
        applyWidth(mMenuFrame, Gravity_LEFT);
        applyWidth(mSecondaryFrame, Gravity_RIGHT);
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset((int) getResources().getDimension(resId));
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOnOpenListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        mSecondaryOnOpenListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return mShowing != SHOWING_CONTENT;
    }

    /** Shows the left menu (or the right one when the mode is RIGHT only). */
    public void showMenu() {
        if (mMode == RIGHT) {
            showSecondaryMenu();
            return;
        }
        if (mMenuFrame.getChildCount() == 0 || mShowing == SHOWING_MENU) {
            return;
        }
        mShowing = SHOWING_MENU;
        mSecondaryFrame.setVisibility(View.INVISIBLE);
        mMenuFrame.setVisibility(View.VISIBLE);
        // SlidingMenu scrolls the content aside with an animation; this stub moves it by the whole
        // width in one step, so nothing can watch or stop a slide part way.
        mContentFrame.setTranslationX(slideWidth());
        if (mOnOpenListener != null) {
            mOnOpenListener.onOpen();
        }
    }

    /** Shows the right menu; for mode RIGHT it is the only menu. */
    public void showSecondaryMenu() {
        FrameLayout frame = mMode == RIGHT && mSecondaryFrame.getChildCount() == 0 ? mMenuFrame : mSecondaryFrame;
        if (frame.getChildCount() == 0 || mShowing == SHOWING_SECONDARY || mMode == LEFT) {
            return;
        }
        mShowing = SHOWING_SECONDARY;
        (frame == mMenuFrame ? mSecondaryFrame : mMenuFrame).setVisibility(View.INVISIBLE);
        frame.setVisibility(View.VISIBLE);
        // The right menu also opens in one step: the content jumps left by the full width rather
        // than scrolling as in SlidingMenu.
        mContentFrame.setTranslationX(-slideWidth());
        OnOpenListener listener = mMode == RIGHT ? mOnOpenListener : mSecondaryOnOpenListener;
        if (listener != null) {
            listener.onOpen();
        }
    }

    public void showContent() {
        if (mShowing == SHOWING_CONTENT) {
            return;
        }
        mShowing = SHOWING_CONTENT;
        mContentFrame.setTranslationX(0);
        mMenuFrame.setVisibility(View.INVISIBLE);
        mSecondaryFrame.setVisibility(View.INVISIBLE);
        // SlidingMenu reports the close once its scroll back has ended; here the listener runs at
        // once inside this call, since there is no animation to wait for.
        if (mOnClosedListener != null) {
            mOnClosedListener.onClosed();
        }
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    private int slideWidth() {
        int width = getMenuWidth();
        return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
    }
}
