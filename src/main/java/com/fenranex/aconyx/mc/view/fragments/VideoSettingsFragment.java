/*
 * Lets the user pick one of three video stream types and send the choice to the server. On start
 * it copies the current user's sound and video settings into a UserSoundProfile, then highlights
 * the row that matches the stored stream type. Tapping a row changes only the local selection and
 * highlight. The toolbar's save item writes the selection into the profile and sends the whole
 * profile from a background task, which reports success or failure with a toast.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.fenranex.aconyx.mcf.userprofile.UserSoundProfile;

import java.io.IOException;

public class VideoSettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * The three constants are the stream type values read from and sent in the profile, and they
	 * select which row is highlighted.
	 */
	private static final int HD = 2;
	private static final int VGA = 1;
	private static final int CIF = 0;
	private static final String TAG = "VideoSettingsFragment";
	private String type[] = { "CIF", "VGA", "HD" };
	private Activity actContext;
	private LinearLayout cifLayout;
	private LinearLayout vgaLayout;
	private LinearLayout hdLayout;
	private UserProfile mAppUser;
	private UserSoundProfile mSoundProfile;
	/**
	 * Currently chosen stream type, which may differ from the saved one until save succeeds.
	 */
	private int mSelected;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_settings_screen, container, false);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.video_setting);
		toolbar.inflateMenu(R.menu.menu_sound_setting);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(item.getItemId() == R.id.save){
					updateVideoStreamType();
				}
				return false;
			}
		});
		// On tablets the screen sits in a pane, so only phones get a back arrow, and it finishes
		// the host activity.
		if (!MobileCare.sIsTablet) {
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actContext.finish();
				}
			});
		}

		LogAdapter.debug(TAG,"In VideoSettingDragment");
		return view;

	}

	@Override
	public void onStart() {
		super.onStart();
		LogAdapter.debug(TAG, "onStart: ");
		// The layouts are looked up through the activity, which works here because the fragment's
		// view is attached by onStart. saveDefault must run second because it updates those
		// layouts.
		initViews();
		saveDefault();

	}
	
	
	private void initViews() {
		cifLayout = (LinearLayout) actContext.findViewById(R.id.cif);
		cifLayout.setOnClickListener(this);
		vgaLayout = (LinearLayout) actContext.findViewById(R.id.vga);
		vgaLayout.setOnClickListener(this);
		hdLayout = (LinearLayout) actContext.findViewById(R.id.hd);
		hdLayout.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
	}
	
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.actContext = activity;
	}
	/**
	 * Every field is copied from the current user, so the profile sent on save carries the
	 * existing sound settings unchanged and only the video stream value can differ. Boolean sound
	 * and vibrate flags become 1 or 0.
	 */
	private void saveDefault() {
		
		mAppUser = MobileCare.getAppUser();
		
		mSoundProfile = new UserSoundProfile();
		mSoundProfile.setIsSound(mAppUser.getIsSound() ? 1 : 0);
		mSoundProfile.setIsVibrate(mAppUser.getIsVibrate() ? 1 : 0);
		mSoundProfile.setCallRingTone(mAppUser.getCallRingTone());
		mSoundProfile.setAlertRingTone(mAppUser.getAlertRingTone());
		mSoundProfile.setMessageRingTone(mAppUser.getMessageRingTone());
		mSoundProfile.setMessageAlertInterval(mAppUser.getMessageAlertInterval());
		
		mSoundProfile.setMsgConversationToneEnable(mAppUser.isMsgConversationToneEnable());
		mSoundProfile.setMsgCriticalToneEnable(mAppUser.isMsgCriticalToneEnable());
		mSoundProfile.setMsgNonCriticalToneEnable(mAppUser.isMsgNonCriticalToneEnable());
		mSoundProfile.setMsgGrpCriticalToneEnable(mAppUser.isMsgGrpCriticalToneEnable());
		mSoundProfile.setMsgGrpNonCriticalToneEnable(mAppUser.isMsgGrpNonCriticalToneEnable());
		mSoundProfile.setMsgCriticalReadReportEnable(mAppUser.isMsgCriticalReadReportEnable());
		mSoundProfile.setMsgNonCriticalReadReportEnable(mAppUser.isMsgNonCriticalReadReportEnable());
		mSoundProfile.setOfflineSmsEnable(mAppUser.isOfflineSmsEnable());
		
		
		mSoundProfile.setVideoStream(mAppUser.getmVideoStreamType());
		// Example: a stored type of 1 selects VGA and highlights the middle row.
		mSelected = mAppUser.getmVideoStreamType();
		updateSelectedVideoType();
		
	}
	private void updateVideoStreamType() {
		// The latest row choice is written into the profile just before sending.
		mSoundProfile.setVideoStream(mSelected);		
		// The serial executor runs saves one at a time, in the order they were made.
		new SaveVideoStreamingType().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,mSoundProfile);
	}
	
	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		if(v.getId() == R.id.cif){
			mSelected = CIF;
			updateSelectedVideoType();
		}else if(v.getId() == R.id.vga){
			mSelected = VGA;
			updateSelectedVideoType();
		}else if(v.getId() == R.id.hd){
			mSelected = HD;
			updateSelectedVideoType();
		}
		
	}
	
	/**
	 * Exactly one row gets the selected color and the others get white. A value other than 0, 1 or
	 * 2 leaves all backgrounds as they were.
	 */
	private void updateSelectedVideoType() {
		switch (mSelected) {
		case CIF:
			cifLayout.setBackgroundColor(getResources().getColor(R.color.background_selected));
			vgaLayout.setBackgroundColor(getResources().getColor(R.color.white));
			hdLayout.setBackgroundColor(getResources().getColor(R.color.white));
			break;
		case VGA:
			cifLayout.setBackgroundColor(getResources().getColor(R.color.white));
			vgaLayout.setBackgroundColor(getResources().getColor(R.color.background_selected));
			hdLayout.setBackgroundColor(getResources().getColor(R.color.white));
			break;
		case HD:
			cifLayout.setBackgroundColor(getResources().getColor(R.color.white));
			vgaLayout.setBackgroundColor(getResources().getColor(R.color.white));
			hdLayout.setBackgroundColor(getResources().getColor(R.color.background_selected));
			break;
		}
	}

	/**
	 * Sends the profile through MCController off the main thread and returns the server response
	 * string.
	 */
	public class SaveVideoStreamingType extends AsyncTask<UserSoundProfile, Void, String> {

		String response = "";

		@Override
		protected String doInBackground(UserSoundProfile... params) {
			
			try {
				// On a network or IO exception response keeps its empty default, which
				// onPostExecute treats as a failure.
				response = MCController.getInstance().setUserSoundProfile(params[0]);
			} catch (NetworkException | IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Only a response equal to "success", ignoring case, counts as saved. The toast uses
			// the application context instead of the fragment's activity.
			if (result != null && result.equalsIgnoreCase("success")) {
				Toast.makeText(MobileCare.app, R.string.video_setting_saved, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MobileCare.app, R.string.could_not_save_video_settings,Toast.LENGTH_SHORT).show();
			}
		}

	}

	
}
