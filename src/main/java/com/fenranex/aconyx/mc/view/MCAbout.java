/*
 * Opens a settings-style screen whose only content is an AboutFragment; the static launcher builds
 * an explicit intent and starts it from the caller's context.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.AboutFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCAbout extends BaseActivity
{

	/**
	 * Method to call setting details screen for about. Provide opening of settings for about option.
	 */
	public static void actionAbout(Context context, String tag)
	{
		// The intent carries no extras or flags; it only names the target class and is started
		// from the given context.
		Intent openMeetingFilterString = new Intent(context, MCAbout.class);
		context.startActivity(openMeetingFilterString);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_details_container);
		// Replacing rather than adding keeps a single AboutFragment in frag_setting_details, and
		// this runs on every create, including recreation.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frag_setting_details, new AboutFragment());
		fragmentTransaction.commit();

	}

}
