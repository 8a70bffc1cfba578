/*
 * Phone home screen with a left sliding menu that hosts a HomeScreenFragment and forwards menu and
 * header clicks to it. The static launchers choose the tablet container or this activity from
 * MobileCare.sIsTablet and pass login flags, which onCreate copies into the fragment's arguments.
 * Before it builds the layout, onCreate may send the user to authentication or the lock screen
 * when the app is in MC mode and is locked or auto-logged-in. A menu selection is posted on a
 * handler with MCUtil.DRAWER_DELAY, so the drawer toggles first and the fragment acts afterwards.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mc.view.fragments.HomeScreenFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTHomeScreenContainer;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MCHomeScreen extends BaseLeftMenuAppCompatActivity implements
		View.OnClickListener, OnHomeMenuItemClickListener, HomeScreenFragment.OnHeaderButtonClickListener {
	/**
	 * Created in onCreate and null until then, so the click and menu paths check it before use.
	 */
	private HomeScreenFragment homeScreenFragment;
	/**
	 * Handler to run the selected menu action after the drawer closes
	 */
	private final Handler mDrawerHandler = new Handler();

	/**
	 * To start {@link MCHomeScreen} activity From any activity
	 */
	public static void actionMCHomeScreen(Context fromActivity,
			String callerActivity, boolean noOfLogin) {
		// This launcher puts only last_login, so extractDataFromBundle falls back to false for
		// auto_login.
		Intent intent = new Intent();
		intent.putExtra("last_login", noOfLogin);

		// On tablets these launchers always target MCTHomeScreenContainer instead of this
		// activity.
		if (MobileCare.sIsTablet) {
			intent.setClass(fromActivity, MCTHomeScreenContainer.class);
		} else {
			intent.setClass(fromActivity, MCHomeScreen.class);
		}
		fromActivity.startActivity(intent);
	}

	public static void actionMCHomeScreen(Context fromActivity,
			String callerActivity, boolean noOfLogin, boolean autoLogin) {
		Intent intent = new Intent();
		intent.putExtra("last_login", noOfLogin);
		intent.putExtra("auto_login", autoLogin);
		if (MobileCare.sIsTablet) {
			intent.setClass(fromActivity, MCTHomeScreenContainer.class);
		} else {
			intent.setClass(fromActivity, MCHomeScreen.class);
		}
		fromActivity.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the default back handling (finishing this activity) is skipped,
		// and the device home screen is launched instead.
		MCUtil.launchDeviceHomeScreen(this);
	}

	public MCHomeScreen() {
		super(R.menu.menu_home);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
			// The checks below run only when the app is locked or auto-login status is set;
			// otherwise setup continues normally.
			if (MCController.getInstance().isAppLocked()
					|| MCController.getInstance().getAutoLoginStatus()) {
				// Auto-login status is set but auto-login is disabled: the user must authenticate
				// again.
				if (!MCController.getInstance().isAutoLoginEnable()
						&& MCController.getInstance().getAutoLoginStatus()) {
					// finish comes before the launch, and the return skips the rest of onCreate,
					// so no layout or fragment is built for an activity that is closing.
					finish();
					MCAuthenticate.actionMCAuthenticate(this,
							this.getClass().getName());
					return;
				} else if (MCController.getInstance().isApplockEnabled()) {
					PINSecurityAdapter.getInstance(MobileCare.app)
							.setAppLockStatus(true);
					Toast.makeText(MobileCare.app, R.string.msg_app_locked,
							Toast.LENGTH_LONG).show();
					// With auto-login status set, the home screen finishes and the lock screen
					// gets true. Without it, this activity stays underneath and onCreate goes on
					// to build the layout.
					if (MCController.getInstance().getAutoLoginStatus()) {
						finish();
						MCLockApp.actionMCLockApp(this, true);
					} else {
						MCLockApp.actionMCLockApp(this, false);
					}
				}
			}
		}
		// An active call that is not already in the background is moved there before the home
		// layout appears.
		if (MCController.getInstance().isCallMode()
				&& !MCController.getInstance().isCallInBackground()) {
			AudioCallScreenFragment.putCallInBackground(MobileCare.app, false);
		}
		setContentView(R.layout.home_screen_container);
		prepareMenu();
		// Copies both launch flags into the fragment's arguments; a missing extra becomes false.
		Bundle bundleinfo = extractDataFromBundle(getIntent());
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Each onCreate creates a new fragment, and replace removes whatever occupied
		// frag_home_screen.
		homeScreenFragment = new HomeScreenFragment();
		homeScreenFragment.setArguments(bundleinfo);
		ft.replace(R.id.frag_home_screen, homeScreenFragment);
		ft.commit();
	}

	private Bundle extractDataFromBundle(Intent intentInfo) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("last_login",
				intentInfo.getBooleanExtra("last_login",
						false));
		bundle.putBoolean("auto_login",
				intentInfo.getBooleanExtra("auto_login", false));
		return bundle;
	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		int id = v.getId();
		if (id == R.id.status_layout) {
			// The drawer is toggled, and then the fragment's status popup is opened if the
			// fragment exists.
			toggle();
			if (homeScreenFragment != null) {
				homeScreenFragment.showStatusChangePopup();
			}
		} else if (id == R.id.title_left_view) {
			displayHomeMenu();
		} else if (id == R.id.title_right_view) {
			MCUtil.logOut(this);
		}
	}

	private void prepareMenu() {

		// Resets the adapter's static selected item to 1 each time this screen builds its menu.
		// This overrides any value another screen left in the shared field.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 1;
		setOnHomeMenuItemClickListener(MCHomeScreen.this);
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		// Full-screen touch mode lets a swipe anywhere over the content open the menu.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// Opening by swipe also goes through displayHomeMenu, so the menu is set up and refreshed
		// the same way as a tap on the left title.
		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				displayHomeMenu();
			}
		});
	}

	@Override
	public void onHomeMenuItemClick(final int menuItem) {
		// Drops any selection still pending, so quick repeated taps run only the last one.
		mDrawerHandler.removeCallbacksAndMessages(null);
		// The fragment handles the item only after DRAWER_DELAY has passed, which gives the toggle
		// below time to close the drawer first.
		mDrawerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (homeScreenFragment != null) {
					homeScreenFragment.onHomeMenuItemClick(menuItem);
				}
			}
		}, MCUtil.DRAWER_DELAY);
		toggle();
	}

	// ////////////////// Menu code///////////////////////////
	/**
	 * Update Menu data If required.
	 */
	private void updateHomeMenu() {

		// homeMenuListView comes from the base class and may be null before setup. The cast
		// requires its adapter to be an MCHomeMenuAdapter.
		if (homeMenuListView != null) {
			((MCHomeMenuAdapter) homeMenuListView.getAdapter())
					.notifyDataSetChanged();
		}
	}

	/**
	 * Display Home menu
	 */
	private void displayHomeMenu() {
		// Setup navigation menu
		setUpHomeMenu();
		// Update the selected menu
		updateHomeMenu();
		// Display the menu
		showMenu();
	}

	@Override
	public void onHeaderButtonClikListener(int headerButtonId) {
		// Only the tablet header's left button is handled; any other id is ignored.
		if(headerButtonId == R.id.ic_tablet_header_left){
			displayHomeMenu();
		}
	}
}
