/*
 * Hosts SoundFragment and keeps track of whether the user has unsaved sound changes. While
 * mIsChanged is true, back and the toolbar home button call the fragment's saveSoundProfileAlert
 * instead of finishing. The fragment drives that flag through two callbacks: change reports and
 * the save-button signal.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.SoundFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCSoundSetting extends BaseActivity implements SoundFragment.OnSoundSettingChangedListener {

	private SoundFragment mSoundFragment;
	/**
	 * Once a change report sets this to true, a later false report leaves it true, because of the
	 * OR below. The only way back to false is a report that arrives while isFromsave is true.
	 */
	private boolean mIsChanged = false;
	/**
	 * Keeps the last value passed to onSaveButtonPressedListener. While it stays true, every
	 * change report resets mIsChanged to false.
	 */
	private boolean isFromsave;

	public static void actionSoundSetting(Context context, String callerName) {
		// callerName is not put on the intent.
		Intent intentSoundSetting = new Intent(context, MCSoundSetting.class);
		context.startActivity(intentSoundSetting);
	}

	@Override
	public void onBackPressed() {
		if (mIsChanged) {
			mSoundFragment.saveSoundProfileAlert();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_details_container);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
		mSoundFragment = new SoundFragment();
		fragTransaction.replace(R.id.frag_setting_details, mSoundFragment);
		fragTransaction.commit();
	}

	@Override
	public void onSoundSettingChangedListener(boolean isChanged) {
		mIsChanged = mIsChanged | isChanged;
		if (isFromsave) {
			mIsChanged = false;

		}
	}

	@Override
	public void onSaveButtonPressedListener(boolean isFromsave1) {
		this.isFromsave = isFromsave1;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MCUtil.performClickVibrate();
		switch (item.getItemId()) {
		// The home arrow follows the same rule as back, and the item still goes to super
		// afterward.
		case android.R.id.home:
			if (mIsChanged) {
				mSoundFragment.saveSoundProfileAlert();
			} else {
				finish();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
