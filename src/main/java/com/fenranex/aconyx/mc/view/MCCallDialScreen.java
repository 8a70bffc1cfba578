/*
 * Phone dial pad screen. On tablets the starter forwards to MCTPhoneContainer's call log screen;
 * on phones it starts this activity, which hosts CallDialFragment with the intent's extras under a
 * left sliding home menu. The menu opens from a swipe or from the fragment's header home button. A
 * tapped menu item reaches the fragment after a drawer delay, while the menu toggles at once. Back
 * goes to the home screen instead of the previous screen.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.CallDialFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTPhoneContainer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Dial pad screen of the phone: hosts CallDialFragment under the home menu. Tablets open the
 * dial pad in MCTPhoneContainer instead.
 */
public class MCCallDialScreen extends BaseLeftMenuAppCompatActivity implements
        OnHomeMenuItemClickListener, CallDialFragment.OnHeaderButtonPressed {

    private CallDialFragment callDialFragment;
    private SlidingMenu homeMenu;
    /**
     * Holds at most one pending delivery of a menu item; see onHomeMenuItemClick.
     */
    private final Handler mDrawerHandler = new Handler();

    public static void actionMCCallDialScreen(Context context, String className) {
        if (MobileCare.sIsTablet) {
            MCTPhoneContainer.actionMCTCallLogScreen(context, className, null);
            return;
        }
        Intent intent = new Intent(context, MCCallDialScreen.class);
        context.startActivity(intent);
    }

    public MCCallDialScreen() {
        super(R.menu.menu_home);
    }

    @Override
    public void onBackPressed() {
        MCUtil.showHomeScreen(this, getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_dial_container);
        prepareMenu();

        callDialFragment = new CallDialFragment();
        // The fragment gets the launcher's extras; the starter above adds none, so from there
        // getExtras() returns null.
        callDialFragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frag_call_dial, callDialFragment);
        transaction.commit();
    }

    private void prepareMenu() {
        // This field is static, so the value is shared by every user of MCHomeMenuAdapter, not
        // only by this screen's menu.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 5;
        setOnHomeMenuItemClickListener(this);
        homeMenu = getSlidingMenu();
        homeMenu.setMode(SlidingMenu.LEFT);
        homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        homeMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        homeMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // Any keyboard the dial pad raised is hidden before the menu is rebuilt and shown.
                MCUtil.hideKeyboard(MCCallDialScreen.this, homeMenu);
                displayHomeMenu();
            }
        });
    }

    @Override
    public void onHeaderButtonPressedListener(int menuItemId) {
        if (menuItemId == android.R.id.home) {
            displayHomeMenu();
        }
    }

    @Override
    public void onHomeMenuItemClick(final int itemId) {
        // Clearing earlier posts means that of several taps within MCUtil.DRAWER_DELAY, only the
        // last reaches the fragment; toggle() runs at once, so the menu moves before the fragment
        // acts.
        mDrawerHandler.removeCallbacksAndMessages(null);
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callDialFragment != null) {
                    callDialFragment.onHomeMenuItemClick(itemId);
                }
            }
        }, MCUtil.DRAWER_DELAY);
        toggle();
    }

    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }
}
