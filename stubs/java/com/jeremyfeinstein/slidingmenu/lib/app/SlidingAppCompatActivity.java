// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu): its AppCompat activity base.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * An activity whose window content sits inside a SlidingMenu: setContentView fills the content,
 * setBehindContentView the left menu. The sliding menu becomes the window content with the first
 * setContentView (or at the latest in onStart), so window features may still be requested after
 * super.onCreate.
 */
public class SlidingAppCompatActivity extends AppCompatActivity {

    private SlidingMenu mSlidingMenu;
    private boolean mAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu();
    }

    @Override
    protected void onStart() {
        attachSlidingMenu();
        super.onStart();
    }

    private SlidingMenu slidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    private void attachSlidingMenu() {
        if (!mAttached) {
            mAttached = true;
            super.setContentView(slidingMenu());
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        SlidingMenu menu = slidingMenu();
        menu.setContent(getLayoutInflater().inflate(layoutResID, menu.getContentFrame(), false));
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view) {
        slidingMenu().setContent(view);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        slidingMenu().setContent(view);
        attachSlidingMenu();
    }

    public void setBehindContentView(int layoutResID) {
        slidingMenu().setMenu(layoutResID);
    }

    public void setBehindContentView(View view) {
        slidingMenu().setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu();
    }

    public void toggle() {
        slidingMenu().toggle();
    }

    public void showMenu() {
        slidingMenu().showMenu();
    }

    public void showSecondaryMenu() {
        slidingMenu().showSecondaryMenu();
    }

    public void showContent() {
        slidingMenu().showContent();
    }

    @Override
    public void onBackPressed() {
        if (mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
            return;
        }
        super.onBackPressed();
    }
}
