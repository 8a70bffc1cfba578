/*
 * Hosts ProximitySettingsFragment in a plain container activity: actionProximitySetting starts it
 * with an explicit intent, and onCreate places the fragment into the frag slot of the container
 * layout.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.ProximitySettingsFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * Screen hosting the proximity settings.
 */

public class MCProximityScreen extends BaseActivity {

	public static void actionProximitySetting(Context context) {
		context.startActivity(new Intent(context, MCProximityScreen.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_container);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// replace swaps whatever fragment sits in R.id.frag for a new settings fragment each time
		// onCreate runs.
		fragmentTransaction.replace(R.id.frag, new ProximitySettingsFragment());
		fragmentTransaction.commit();
	}

}
