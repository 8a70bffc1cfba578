/*
 * Starts and shows the sign-up form. actionSignUp picks MCTSignUpContainer on tablets and this
 * activity on phones, and onCreate puts a SignUpFragment in the frag_sign_up container.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.SignUpFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTSignUpContainer;

public class MCSignUpScreen extends BaseActivity {
	/**
	 * Set only on first creation. After recreation this field stays null, while the
	 * FragmentManager puts back the fragment it saved.
	 */
	private SignUpFragment signUpFragment;

	public static void actionSignUp(Context context) {
		Intent intentSignUp = new Intent();

		if (MobileCare.sIsTablet) {
			intentSignUp.setClass(context, MCTSignUpContainer.class);
		} else {
			intentSignUp.setClass(context, MCSignUpScreen.class);
		}
		context.startActivity(intentSignUp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_container);
		// Added on first creation only, so a restored form keeps what the user entered.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
			signUpFragment = new SignUpFragment();
			fragTransaction.replace(R.id.frag_sign_up, signUpFragment);
			fragTransaction.commit();
		}
	}
}
