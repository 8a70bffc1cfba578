/*
 * Opens the configuration screen and hosts ConfigFragment in it. Both launchers choose
 * MCTConfigContainer on tablets and this activity otherwise, and pass their boolean under the key
 * "status_available". onCreate reads that value to decide whether the toolbar shows a back arrow.
 * The reconfigure launcher also clears the existing task.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.ConfigFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTConfigContainer;

/**
 * Hosts the configuration screen.
 * 
 */
public class MCConfigApp extends BaseActivity {

	private Toolbar toolbar;
	private ConfigFragment configFragment;
	private boolean mIsStatusAvailable = false;

	/**
	 * Call this static method from anywhere to open the configuration screen.
	 */

	public static void actionMCConfigApp(Context context, String toAddress, boolean offline) {
		Intent intent = new Intent();
		// The offline argument is what is stored under the "status_available" key.
		intent.putExtra("status_available", offline);
		if (MobileCare.sIsTablet) {
			intent.setClass(context, MCTConfigContainer.class);
		} else {
			intent.setClass(context, MCConfigApp.class);
		}
		context.startActivity(intent);
	}

	/**
	 * Call this static method from anywhere to open the configuration screen
	 * in a new task.
	 */

	public static void actionMCReConfigure(Context context, String toAddress, boolean offline) {
		Intent intent = new Intent();
		intent.putExtra("status_available", offline);
		if (MobileCare.sIsTablet) {
			intent.setClass(context, MCTConfigContainer.class);
		} else {
			intent.setClass(context, MCConfigApp.class);
		}
		// With NEW_TASK, CLEAR_TASK removes the task's existing activities, so the configuration
		// screen becomes the task's root.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public MCConfigApp() {
		super();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_container);
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		if(getIntent().hasExtra("status_available")){
			mIsStatusAvailable = getIntent().getBooleanExtra("status_available",false);
		}

		// Without a true value the toolbar gets no navigation icon, so only the system back action
		// leaves the screen.
		if(mIsStatusAvailable){
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					finish();
				}
			});
		}

		toolbar.setTitle(getString(R.string.service_selection_header));
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, so no second copy is added and configFragment stays null.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			configFragment = new ConfigFragment();
			ft.replace(R.id.frag_config_screen, configFragment);
			ft.commit();
		}
	}



}
