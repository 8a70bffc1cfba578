/*
 * Opens the group list screen and copies the preselected groups from the launch intent into the
 * arguments of a new GroupListFragment.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.GroupListFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mcf.addressbook.AddressGroup;

import java.util.ArrayList;

public class MCContactGroup extends BaseActivity {

	GroupListFragment groupListFragment;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this be called from a non-activity context. Phones and tablets
	 * both open this activity, as no tablet container shows the group list.
	 */
	public static void actionMCContactGroup(Context context, ArrayList<AddressGroup> selectedGroup) {
		Intent intent = new Intent();
		intent.setClass(context, MCContactGroup.class);
		intent.putExtra("selected_non_editable_group", selectedGroup);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public MCContactGroup() {
		super();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_screen);

		Intent intent = getIntent();
		Bundle bundle = null;
		// Without the extra, bundle stays null and the fragment gets null arguments.
		if (intent.hasExtra("selected_non_editable_group")) {
			bundle = new Bundle();
			bundle.putParcelableArrayList("selected_non_editable_group",
					intent.getParcelableArrayListExtra("selected_non_editable_group"));
		}

		// A new fragment replaces the container's content on every onCreate, including after
		// recreation.
		groupListFragment = new GroupListFragment();
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = manager.beginTransaction();
		groupListFragment.setArguments(bundle);
		fragTransaction.replace(R.id.group_list_container, groupListFragment);
		fragTransaction.commit();
		
	}
}
