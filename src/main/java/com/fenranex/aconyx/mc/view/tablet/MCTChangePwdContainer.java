package com.fenranex.aconyx.mc.view.tablet;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.ChangePwdFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * Hosts ChangePwdFragment under a three-part title bar: the left icon closes the screen and the
 * right "Save" label asks the fragment to change the password.
 */
public class MCTChangePwdContainer extends BaseActivity implements View.OnClickListener {
	/**
	 * Used to hold the left part (i.e. icon) of view in title bar.
	 */
	private ImageView mTitleLeft;

	/**
	 * Used to holds the center portion of title bar, generally it is used to display the title of screen
	 */
	private TextView mTitleCentre;

	/**
	 * Used to holds the right portion of title bar, generally it is used to place the action button
	 */
	private TextView mTitleRight;

	/**
	 * The fragment which displays the screen that allows user to change password.
	 */
	private ChangePwdFragment changePwdFragment;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView; Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_pwd_container);

		mTitleLeft = (ImageView) findViewById(R.id.header_change_pwd_left);
		mTitleLeft.setOnClickListener(this);
		mTitleCentre = (TextView) findViewById(R.id.header_change_pwd_centre);
		mTitleCentre.setText(R.string.change_password);
		mTitleRight = (TextView) findViewById(R.id.header_change_pwd_right);
		mTitleRight.setText(R.string.save);
		mTitleRight.setOnClickListener(this);

		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction transaction = fManager.beginTransaction();
		changePwdFragment = new ChangePwdFragment();
		// A new fragment is created on every onCreate, so changePwdFragment always points at the
		// instance committed here.
		transaction.replace(R.id.frag_change_pwd_screen, changePwdFragment);
		transaction.commit();

	}

	@Override
	public void onClick(View view) {
		// Invoke device action method - Vibrate phone on clicking any item.
		MCUtil.performClickVibrate();
		// Every click vibrates first, even for an id that matches no case below.
		switch (view.getId()) {
			case R.id.header_change_pwd_left:
				finish();
				break;
			case R.id.header_change_pwd_right:
				// This relies on changePwdFragment having been assigned in onCreate.
				changePwdFragment.changePwd();
				break;
		}
	}

}
