/*
 * Activity that shows the video settings fragment inside a plain fragment container. The launcher
 * starts it with an intent that carries no flags or extras.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.VideoSettingsFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCVideoSettingScreen extends BaseActivity {
	public static void  actionVideoSetting(Context context){

		context.startActivity(new Intent(context, MCVideoSettingScreen.class));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_container);
		// This replace runs on every onCreate, including recreation, so a fragment restored by the
		// fragment manager is swapped for a new VideoSettingsFragment.
		FragmentManager fragmentMgr = getSupportFragmentManager();
		FragmentTransaction fragmentTx = fragmentMgr.beginTransaction();
		VideoSettingsFragment fragment = new VideoSettingsFragment();
		fragmentTx.replace(R.id.frag, fragment);
		fragmentTx.commit();
		
	}

}
