package com.fenranex.aconyx.mc.view.tablet;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.SignUpFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTSignUpContainer extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_container);
		// The sign-up fragment is added only on first creation, so a restored instance keeps
		// its state.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frag_sign_up, new SignUpFragment());
			transaction.commit();
		}
	}

}
