/*
 * Hosts the passcode-change screen: actionChangePIN starts either the tablet container or this
 * activity, and passes the force flag to both. onCreate builds the title bar with a back arrow, a
 * centre title and a save action, and places a ChangePinFragment into the container. Save hands
 * off to the fragment's changePin. When the force flag is set, both the hardware back and the
 * title back arrow log the user out without confirmation instead of leaving.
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
import com.fenranex.aconyx.mc.view.fragments.ChangePinFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTChangePscodeContainer;

public class MCChangePIN extends BaseActivity implements View.OnClickListener {

	private TextView mTitleLeft;
	private TextView mTitleCentre;
	private TextView mTitleRight;

	private ChangePinFragment changePinFragment;

	/**
	 * Read once in onCreate from the launch intent; it decides whether back means logout or a
	 * normal exit.
	 */
	private boolean isForcedChange;

	public static void actionChangePIN(Context context, boolean forceChangePin) {
		Intent intent = new Intent();
		
		// The tablet build routes to a separate container class, but both targets receive the same
		// extra.
		if (MobileCare.sIsTablet) {
			intent.setClass(context, MCTChangePscodeContainer.class);
		}
		else {
			intent.setClass(context, MCChangePIN.class);
		}
		
		// The key must match the one read in onCreate, where a missing extra defaults to false.
		intent.putExtra("force_change_pin", forceChangePin);

		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {

		//Restricting the user to go back from this page if passcode needs to be reset
		if(isForcedChange) {
			// Leaving a forced passcode change ends the session rather than revealing the previous
			// screen.
			MCUtil.logOutWithoutConfirmation(this);

		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pin_container);

		mTitleLeft = (TextView) findViewById(R.id.title_left_view);
		Drawable mLeftArrowImage = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);

		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(mLeftArrowImage, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);

		mTitleLeft.setOnClickListener(this);

		mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
		mTitleCentre.setText(R.string.change_passcode);

		mTitleRight = (TextView) findViewById(R.id.title_right_view);
		mTitleRight.setText(R.string.save);
		mTitleRight.setOnClickListener(this);

		Intent intent = getIntent();

		// With no intent, isForcedChange stays false, so back behaves normally.
		if(intent != null) {
			isForcedChange = intent.getBooleanExtra("force_change_pin", false);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Kept in a field because the save click calls changePin on this exact instance.
		changePinFragment = new ChangePinFragment();
		fragmentTransaction.replace(R.id.frag_change_pin, changePinFragment);

		fragmentTransaction.commit();

	}

	@Override
	public void onClick(View v) {

		MCUtil.performClickVibrate();

		final int id = v.getId();
		if (id == R.id.title_left_view) {
			// Handle back button click

			if (isForcedChange) { 
				MCUtil.logOutWithoutConfirmation(this);

			} else {
				finish();
			}
		}
		else if (id == R.id.title_right_view) {
			// Save the new passcode
			changePinFragment.changePin();
		}		
	}
}
