package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.AuthenticateFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTAuthenticateContainer;

/**
 * Sign-in screen for phones; tablets open MCTAuthenticateContainer. It hosts AuthenticateFragment,
 * which reads the extras below from this activity's intent and the credentials for an automatic
 * sign-in from its arguments.
 */
public class MCAuthenticate extends BaseActivity {

	private static final String EXTRA_SESSION_TIMEOUT = "sessionTimeout";
	private static final String LOGOUT_STATUS = "logout_status";
	private static final String USER_NAME = "user_name";
	private static final String DEVICE_NAME = "device-name";

	/**
	 * True from the moment a sign-in screen is opened until a sign-in succeeds.
	 */
	public static boolean authenticating = false;

	private AuthenticateFragment authenticationFragment;
	private Toolbar toolbar;

	private static Intent buildIntent(Context context) {
		Intent intent = new Intent();
		if (MobileCare.sIsTablet) {
			intent.setClass(context, MCTAuthenticateContainer.class);
		} else {
			intent.setClass(context, MCAuthenticate.class);
		}
		return intent;
	}

	/**
	 * Opens the sign-in screen. from names the calling class, for the log only.
	 */
	public static void actionMCAuthenticate(Context context, String from) {
		authenticating = true;
		Intent intent = buildIntent(context);
		context.startActivity(intent);
	}

	/**
	 * Opens the sign-in screen after a logout, with the last user's id filled in.
	 */
	public static void actionMCLogout(Context context, boolean logoutStatus) {
		authenticating = true;
		Intent intent = buildIntent(context);
		intent.putExtra(LOGOUT_STATUS, logoutStatus);
		if (MobileCare.getAppUser() != null) {
			intent.putExtra(USER_NAME, MobileCare.getAppUser().getUserId());
		}
		context.startActivity(intent);
	}

	/**
	 * Opens the sign-in screen after a logout that cleaned the user data; the credentials read
	 * before the logout sign the user in again at once.
	 */
	public static void actionMCLogoutWithUserIdPass(Context context, boolean logoutStatus,
			String userId, String password) {
		authenticating = true;
		Intent intent = buildIntent(context);
		intent.putExtra(LOGOUT_STATUS, logoutStatus);
		intent.putExtra(USER_NAME, userId);
		if (userId != null && password != null) {
			intent.putExtra("user-id", userId);
			intent.putExtra("password", password);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens the sign-in screen with the session-expired notice. It may be called from a
	 * non-activity context, hence the new task.
	 */
	public static void actionSessionTimeout(Context context) {
		authenticating = true;
		Intent intent = buildIntent(context);
		intent.putExtra(EXTRA_SESSION_TIMEOUT, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the sign-in screen after the server signed this device out because the account signed
	 * in on deviceName; the screen says so. It may be called from a non-activity context.
	 */
	public static void actionForcedLogout(Context context, String deviceName) {
		authenticating = true;
		Intent intent = buildIntent(context);
		intent.putExtra(DEVICE_NAME, deviceName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the app instead of returning to the screens of the signed-out session.
		MCUtil.launchDeviceHomeScreen(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signin_container);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed())
			toolbar.setTitle(R.string.unify_app_name);
		else
			toolbar.setTitle(R.string.mc_app_name);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		// A long press on the title goes back to the service selection, as on tablets.
		toolbar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				finish();
				MCConfigApp.actionMCConfigApp(MCAuthenticate.this, getClass().getName(), false);
				return true;
			}
		});

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		authenticationFragment = new AuthenticateFragment();
		// The fragment takes "user-id" and "password" from its arguments.
		authenticationFragment.setArguments(getIntent().getExtras());
		fragmentTransaction.replace(R.id.frag_signin_screen, authenticationFragment);
		fragmentTransaction.commit();
	}
}
