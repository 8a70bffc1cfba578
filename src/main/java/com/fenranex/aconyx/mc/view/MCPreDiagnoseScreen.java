/*
 * Opens the pre-diagnosis flow: actionMCDiagnoseScreen starts a tablet container or this phone
 * activity, depending on the device flag. On phones, onCreate sets up a window without a title,
 * inflates the container layout and places a new PreDiagnoseFragment into it.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PreDiagnoseFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTPreDiagnoseContainer;

/**
 * MC PreDiagnose Screen
 *
 */
public class MCPreDiagnoseScreen extends BaseActivity {

	private PreDiagnoseFragment preDiagnoseFragment;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public static void actionMCDiagnoseScreen(Context context, String callState) {
		Intent intent = new Intent();
		// MobileCare.sIsTablet decides the target: when set, the tablet container starts instead
		// of this activity.
		if (MobileCare.sIsTablet) {
			intent.setClass(context, MCTPreDiagnoseContainer.class);
		} else {
			intent.setClass(context, MCPreDiagnoseScreen.class);
		}
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; Android rejects window features
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pre_diagnose_container);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		this.preDiagnoseFragment = new PreDiagnoseFragment();
		// replace puts the new fragment into the frag_pre_diagnose_screen slot, and the field
		// keeps a reference to it.
		fragmentTransaction.replace(R.id.frag_pre_diagnose_screen, this.preDiagnoseFragment);
		fragmentTransaction.commit();
	}
}
