/*
 * Hosts a contact picker that lets the user add email addresses while setting up a call or
 * meeting. Callers go through openActivity, which asks for read-contacts permission first and only
 * then starts this screen for a result. onCreate then hands the passed email address to
 * FragmentContactsWithEmails.
 */
package com.fenranex.aconyx.mc.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.fragments.FragmentContactsWithEmails;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * This Activity use to add email address in participants while  creating adhoc call or new meeting .
 */
public class MCAddEmailToInviteActivity extends BaseActivity
{
	Context context=this;
	public static String KEY_EMAIL_ADDRESS="KEY_EMAIL_ADDRESS";
	public static int REQUEST_CODE=1;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MCController.getInstance().setSecureScreenShots(this);
		if (MobileCare.sIsTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Requesting no title must come before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_contacts_email);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// If the caller gave no email extra, getStringExtra yields null, and that null is what the
		// fragment receives.
		fragmentTransaction.replace(R.id.frameContainerAddEmails, FragmentContactsWithEmails.newInstance(context,getIntent().getStringExtra(KEY_EMAIL_ADDRESS)));
		fragmentTransaction.commit();
	}

	/**
	 * open MCAddEmailToInviteActivity by passing current calling activity context.
	 * @param actContext Current activity context.
	 * @param emailAddress Email address passed on to the opened contacts fragment.
	 */
	public static void openActivity(Activity actContext, String emailAddress)
	{
		final Intent intent = new Intent(actContext, MCAddEmailToInviteActivity.class);
		intent.putExtra(KEY_EMAIL_ADDRESS,emailAddress);
		// The intent is built up front and captured by the listener. Nothing starts unless
		// permission is granted, and the result returns to actContext's onActivityResult under
		// REQUEST_CODE.
		PermissionHelper.checkReadContactsPermission(actContext, new PermissionHelper.MCPermissionListener() {
			@Override
			public void onPermissionGranted() {
				actContext.startActivityForResult(intent,REQUEST_CODE);
			}

			@Override
			public void onPermissionReject() {

			}
		});
	}

}
