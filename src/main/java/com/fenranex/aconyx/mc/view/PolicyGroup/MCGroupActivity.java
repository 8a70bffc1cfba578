/*
 * Hosts the policy group picker: a screen with no title bar whose group_list_container holds a
 * PolicyGroupListFragment.
 */
package com.fenranex.aconyx.mc.view.PolicyGroup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCGroupActivity extends BaseActivity {

	PolicyGroupListFragment groupListFragment;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers holding a non-Activity Context, such as the application,
	 * start this screen.
	 */
	public static void actionMCContactGroup(Context activity) {

		Intent intent=new Intent();
		intent.setClass(activity, MCGroupActivity.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_screen);
		getIntent();
		
		
		// The field is null on every new instance, so each onCreate, recreation included, puts a
		// fresh fragment into the container.
		if (groupListFragment == null) {
			groupListFragment = new PolicyGroupListFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			groupListFragment.setArguments(null);

			fragmentTransaction.replace(R.id.group_list_container,
					groupListFragment);
			fragmentTransaction.commit();
		}

	}

}
