/*
 * Opens the profile editing screen and, on creation, places a new EditProfileFragment into the
 * frag_setting_details container, so all editing behaviour lives in that fragment.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.EditProfileFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * This Activity class Used to display my profile activity screen based on
 * fragment manager
 * 
 */
public class MCEditProfile extends BaseActivity {

	/**
	 * Init intent for edit profile activity
	 * 
	 * @param context
	 *            application context
	 */
	public static void actionMCEditProfile(Context context, String source) {

		// No extras are added, so the fragment starts without arguments.
		final Intent MCEditProfileIntent = new Intent(context,
				MCEditProfile.class);
		context.startActivity(MCEditProfileIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_details_container);
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		EditProfileFragment mEditProfileFragment = new EditProfileFragment();
		// Replace, rather than add, removes any fragment already in the container, so a recreated
		// activity ends up with one editor rather than two.
		fragmentTransaction.replace(R.id.frag_setting_details,
				mEditProfileFragment);
		fragmentTransaction.commit();
	}
}
