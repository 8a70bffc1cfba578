package com.fenranex.aconyx.mc.view.tablet;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PreDiagnoseFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * Tablet host of the diagnostics run from the sign-in screen. The fragment fills in the header
 * (back arrow and title) itself.
 */
public class MCTPreDiagnoseContainer extends BaseActivity {

	private PreDiagnoseFragment preDiagnoseFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pre_diagnose_container);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		preDiagnoseFragment = new PreDiagnoseFragment();
		transaction.replace(R.id.frag_pre_diagnose_screen, preDiagnoseFragment);
		transaction.commit();
	}
}
