/*
 * Hosts the password-change screen. actionChangePwd attaches the user id extra and starts either
 * the tablet container or this activity. onCreate builds a title bar with a back arrow, a white
 * centre title and a save action, then inserts a ChangePwdFragment. Save forwards to the
 * fragment's changePwd, while both the back arrow and the hardware back simply close the screen.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.ChangePwdFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTChangePwdContainer;

public class MCChangePwd extends BaseActivity implements View.OnClickListener {

	private TextView mTitleLeft;
	private TextView mTitleCentre;
	private TextView mTitleRight;

	private ChangePwdFragment changePwdFragment;

	/**
	 * Static method which can be used from other Activities to navigate to this
	 * Activity with selected parameters
	 * 
	 * @param context
	 * @param userId
	 */
	public static void actionChangePwd(Context context, String userId) {
		Intent intent = new Intent();
		
		// The extra is added before the target class is chosen, so both the tablet and the phone
		// screen get it.
		intent.putExtra("user_id", userId);

		if (MobileCare.sIsTablet) {
			intent.setClass(context, MCTChangePwdContainer.class);
		}
		else {
			intent.setClass(context, MCChangePwd.class);
		}

		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Unlike the passcode screen, there is no forced mode here, so back always uses the
		// default behaviour.
		super.onBackPressed();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd_container);

		mTitleLeft = (TextView) findViewById(R.id.title_left_view);
		Drawable mLeftArrowImage = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);

		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(mLeftArrowImage, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);

		mTitleLeft.setOnClickListener(this);

		mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
		mTitleCentre.setText(R.string.change_password);
		mTitleCentre.setTextColor(getResources().getColor(R.color.white));

		mTitleRight = (TextView) findViewById(R.id.title_right_view);
		mTitleRight.setText(R.string.save);

		mTitleRight.setOnClickListener(this);


		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Stored so the save handler can reach this instance; onClick depends on onCreate having
		// run first.
		changePwdFragment = new ChangePwdFragment();
		fragmentTransaction.replace(R.id.frag_change_pwd_screen, changePwdFragment);

		fragmentTransaction.commit();

	}

	@Override
	public void onClick(View v) {

		// Vibration fires for every click, before the id is checked, including ids that match
		// neither branch.
		MCUtil.performClickVibrate();

		final int id = v.getId();
		if (id == R.id.title_left_view) {
			// Handle back button click
			finish();
		}
		else if (id == R.id.title_right_view) {
			// Save the new password
			changePwdFragment.changePwd();
		}	
	}
}
