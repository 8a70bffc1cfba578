/*
 * Shows the flagged patient list by placing a FlaggedPaitentFragment in the settings details
 * container. The back key is handed entirely to that fragment's save confirmation, so leaving the
 * screen depends on what the fragment does.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.FlaggedPaitentFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCFLaggedPatient extends BaseActivity {

	FlaggedPaitentFragment flagPatientFragment;

	/**
	 * Init intent for Flagged patient screen
	 * 
	 */
	public static void actionMCFlaggedPatient(Context context, String source) {

		final Intent MCFlaggedPatientIntent = new Intent(context,
				MCFLaggedPatient.class);

		context.startActivity(MCFlaggedPatientIntent);
	}
	
	@Override
	public void onBackPressed() {
		// Super is not called, so back alone never finishes the activity; flagPatientFragment must
		// already be set by onCreate.
		flagPatientFragment.confirmSaveFlaggedPatient();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_details_container);
		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		flagPatientFragment = new FlaggedPaitentFragment();
		fragmentTransaction.replace(R.id.frag_setting_details,
				flagPatientFragment);
		fragmentTransaction.commit();
	}

}
