/*
 * Shows a LockAppFragment full-screen and changes the back button so it leaves the app instead of
 * closing this screen.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.LockAppFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTLockAppContainer extends BaseActivity {
	private LockAppFragment lockAppFrag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_container);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		lockAppFrag = new LockAppFragment();
		fragmentTransaction.replace(R.id.frag, lockAppFrag);
		fragmentTransaction.commit();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never finishes this activity; it hands control to
		// MCUtil.launchDeviceHomeScreen instead.
		MCUtil.launchDeviceHomeScreen(this);
	}

}
