package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.CallLogScreenFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTPhoneContainer;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Call log screen activity. This activity contains following functions
 * <p>
 * It loads CallLogScreenFragment
 * provides menu interface. (side menu and option menu)
 *
 */
public class MCCallLogScreen extends BaseLeftMenuAppCompatActivity implements
        OnHomeMenuItemClickListener, CallLogScreenFragment.OnHomeMenuUpdateListener, CallLogScreenFragment.OnHeaderButtonClik {

    private CallLogScreenFragment callLogFragment;

    private SlidingMenu homeMenu;
    private final Handler mDrawerHandler = new Handler();

    public static void actionMCCallLog(Context context, String className) {
        Intent intent = new Intent();
        if (MobileCare.sIsTablet)
            intent.setClass(context, MCTPhoneContainer.class);
        else
            intent.setClass(context, MCCallLogScreen.class);
        context.startActivity(intent);

    }

    /**
     * Called when back button pressed from mobile device
     */
    @Override
    public void onBackPressed() {
        // Back does not finish this activity directly; navigation goes through
        // MCUtil.showHomeScreen.
        MCUtil.showHomeScreen(this, getClass().getName());
    }

    public MCCallLogScreen() {
        super(R.menu.menu_home);
    }

    /**
     * set home menu, call log fragment.
     */
    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.call_log_container);

        prepareMenu();
        Intent intent = getIntent();

        boolean isFromNotification = false;
        if (intent.hasExtra("IS_FROM_NOTIFICATION")) {
            // A missing extra leaves the flag false; the flag is passed on to the lock screen.
            isFromNotification = intent.getBooleanExtra(
                    "IS_FROM_NOTIFICATION", false);
        }

        boolean autoLoginStatus = MCController.getInstance()
                .getAutoLoginStatus();
        // The lock check runs only in app mode 0. The lock screen starts only if app lock is
        // enabled and the app is locked or auto login is set. The call log fragment below is
        // attached in every case.
        if ((MobileCare.getAppMode() == MobileCare.APP_MODE_MC)) {
            if ((MCController.getInstance().isAppLocked())
                    || autoLoginStatus) {
                if(MCController.getInstance().isApplockEnabled()) {
                    PINSecurityAdapter.getInstance(MobileCare.app)
                            .setAppLockStatus(true);
                    Toast.makeText(MobileCare.app,
                            R.string.msg_app_locked, Toast.LENGTH_LONG).show();
                    MCLockApp.actionMCLockApp(this, autoLoginStatus,
                            isFromNotification);
                }
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        callLogFragment = new CallLogScreenFragment();
        transaction.replace(R.id.frag_call_log_list, callLogFragment);
        transaction.commit();
    }

    /**
     * call back listener for header button click.
     *
     * @param viewId view id.
     */
    @Override
    public void onHeaderButtonClikListener(int viewId) {
        if (viewId == R.id.ic_tablet_header_left) {
            // Only the tablet header left button is handled; other ids are ignored.
            displayHomeMenu();
        }
    }

    /**
     * prepare navigation menu.
     */
    private void prepareMenu() {
        // Set selected menu item.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 12;
        setOnHomeMenuItemClickListener(this);
        homeMenu = getSlidingMenu();
        // Left Menu contains slider from left.
        homeMenu.setMode(SlidingMenu.LEFT);
        // Set touch area where the slider will respond to.
        homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // set offset value for menu drawer.
        homeMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        homeMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCCallLogScreen.this, homeMenu);
                // Opening by swipe also runs displayHomeMenu, so the menu contents are set up each
                // time it opens.
                displayHomeMenu();
            }
        });
    }

    /**
     * receives events when user clicks on menu item from menu rack.
     *
     * @param itemId menu item id.
     */
    @Override
    public void onHomeMenuItemClick(final int itemId) {
        // add callback instructions in queue, to virtually delay for
        // animation refreshes.
        mDrawerHandler.removeCallbacksAndMessages(null);
        // Pending clicks were just dropped, so only the latest selection reaches the fragment,
        // after MCUtil.DRAWER_DELAY while toggle() moves the drawer.
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Guarded because the callback runs later on the handler, not inside this click.
                if (callLogFragment != null) {
                    callLogFragment.onHomeMenuItemClick(itemId);
                }

            }
        }, MCUtil.DRAWER_DELAY);
        toggle();
    }

    @Override
    public void onHomeMenuUpdateListener() {
        updateHomeMenu();
    }

    private void updateHomeMenu() {
        // homeMenuListView comes from the base class and may be null before the menu is built. Its
        // adapter is expected to be an MCHomeMenuAdapter.
        if (homeMenuListView != null) {
            MCHomeMenuAdapter adapter = (MCHomeMenuAdapter) homeMenuListView
                    .getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * display home menu rack.
     */
    public void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    /**
     * Opens home menu rack on menu item clicked.
     *
     * @param item menu item
     *
     * @return if true event is handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MCUtil.performClickVibrate();
        if (item.getItemId() == R.id.title_left_view) {
            MCUtil.hideKeyboard(this, homeMenu);
            displayHomeMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
