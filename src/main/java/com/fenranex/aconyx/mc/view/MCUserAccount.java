/*
 * Activity that shows the user account fragment inside the settings-details container. The static
 * launcher starts it as a new task. onCreate inflates the container and adds a new
 * UserAccountFragment only on first creation; after recreation the fragment manager restores the
 * fragment that was already there.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.UserAccountFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCUserAccount extends BaseActivity {

	private UserAccountFragment userAccountFragment;
	
	public static void actionUserAccount(Context context, String singleMessageAsString) {
		Intent i = new Intent(context, MCUserAccount.class);
		// FLAG_ACTIVITY_NEW_TASK lets this launcher be called with a context that is not an
		// Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_details_container);

		prepareMenu();

		if (savedInstanceState == null) {
			// Show the user account fragment on first creation.
			FragmentManager fragmentMgr = getSupportFragmentManager();
			FragmentTransaction fragmentTx = fragmentMgr.beginTransaction();
			// The field is assigned only on this first-creation path, so it does not point to a
			// fragment that was restored after recreation.
			userAccountFragment = new UserAccountFragment();
			fragmentTx.replace(R.id.frag_setting_details,
					userAccountFragment);
			fragmentTx.commit();
		}
	}

	private void prepareMenu() {
	}

}
