/*
 * Shows and edits the user's notification sound settings: sound, vibration, silent-mode sound,
 * per-message-kind tone and read-report switches, three ringtones and the message alert interval.
 * On each start, the values are copied from the stored app user into a UserSoundProfile, the views
 * are looked up through the host activity, and every control gets a listener. Each listener writes
 * into that profile and tells the host through OnSoundSettingChangedListener that something
 * changed. Ringtones and the interval are picked in a popup list, and the pick reaches the profile
 * only on OK. Saving sends the profile through the controller on a background task; on a success
 * reply the screen closes or returns home.
 */
package com.fenranex.aconyx.mc.view.fragments;

import static com.fenranex.aconyx.mc.MobileCare.app;
import static com.fenranex.aconyx.mc.MobileCare.sIsTablet;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.Toolbar.OnMenuItemClickListener;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.util.PermissionHelper.MCPermissionListener;
import com.fenranex.aconyx.mc.view.helper.MCMessageIntervalAdapter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.userprofile.MessageInterval;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.fenranex.aconyx.mcf.userprofile.UserSoundProfile;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The fragment is its own click listener for the ringtone and interval rows and its own toolbar
 * menu listener, so onClick and onMenuItemClick dispatch on view and item ids.
 */
public class SoundFragment extends Fragment implements OnClickListener, OnMenuItemClickListener {

	/**
	 * Host activity cast in onAttach; stays null when the host does not implement the interface,
	 * so every use below is null-checked.
	 */
	private OnSoundSettingChangedListener mSoundSettingChanged;
	private static final String TAG = "SoundFragment";
	private UserProfile mAppUser;

	private TextView mTextSound;
	private TextView mTextVibrate;
	private TextView mCallHeader;
	private TextView mMessageHeader;
	private TextView mAlertHeader;

	private CheckBox mToneSound;
	private CheckBox mToneVibrate;

	/**
	 * Working copy of the settings that all controls write into; it is rebuilt from the app user
	 * in initViews and is the object sent when saving.
	 */
	private UserSoundProfile mSoundProfile;
	private TextView mCallerRingTone;
	private TextView mCallerRingToneSelector;
	private RelativeLayout mCallerToneLayout;

	private TextView mMessageRingTone;
	private TextView mMessageRingToneSelector;
	private RelativeLayout mMessageToneLayout;

    private TextView mMessageInterval;
    private TextView mMeetingIntervalSeloctor;
    private RelativeLayout mMeetingIntervalLayout;


	private TextView mAlertRingTone;
	private TextView mAlertRingToneSelector;
	private RelativeLayout mAlertToneLayout;

	private TextView mSmsTone;
	private TextView mSmsToneText;
	private CheckBox mSmsToneCheckBox;

	private TextView mConversationTone;
	private TextView mConversationToneText;
	private CheckBox mConversationToneCheckBox;

	private TextView mCriticalMsgTone;
	private TextView mCriticalMsgToneText;
	private CheckBox mCriticalMsgToneCheckBox;

	private TextView mNonCriticalMsgTone;
	private TextView mNonCriticalMsgToneText;
	private CheckBox mNonCriticalMsgToneCheckBox;

	private TextView mCriticalMsgGrpTone;
	private TextView mCriticalMsgGrpText;
	private CheckBox mCriticalMsgGrpCheckBox;

	private TextView mNonCriticalMsgGrpTone;
	private TextView mNonCriticalMsgGrpText;
	private CheckBox mNonCriticalMsgGrpCheckBox;

	private TextView mCriticalMsgReadreport;
	private TextView mCriticalMsgReadreportText;
	private CheckBox mCriticalMsgReadreportCheckBox;

	private TextView mNonCriticalMsgReadreport;
	private TextView mNonCriticalMsgReadreportText;
	private CheckBox mNonCriticalMsgReadreportCheckBox;
	private CheckBox mSilentModeNotifiactionSound;

	private RelativeLayout mSmsToneLayout;
	private RelativeLayout mConversationToneLayout;
	private RelativeLayout mCriticalMsgToneLayout;
	private RelativeLayout mNonCriticalMsgToneLayout;
	private RelativeLayout mCriticalMsgGrpLayout;
	private RelativeLayout mNonCriticalMsgGrpLayout;
	private RelativeLayout mCriticalMsgReadLayout;
	private RelativeLayout mNonCriticalMsgReadreportLayout;
	/**
	 * Reflects whether storage permission is granted; once granted, it is checked and disabled so
	 * it cannot be turned off here.
	 */
	private CheckBox storageAccessToggle;
	RelativeLayout sleepModeNotificationLayout;
	private CheckBox sleepModeToggle;
	RelativeLayout storagePermissionLayout;
	/* Tone Selector Popup */
	private TextView mBanner;
	private TextView mOk;
	private TextView mCancel;
	private ListView mAllToneList;
	private PopupWindow mToneSelectorPopup;
	/**
	 * Host activity from onAttach; all view lookups, dialogs and finish calls go through it rather
	 * than through the fragment's own view.
	 */
	private Activity actContext;
	/**
	 * Working picks while a popup is open, copied from mSoundProfile when the popup opens and
	 * written back only when OK is pressed.
	 */
	private int mMessageTone;
	private int mAlertTone;
	private int mCallTone;
	private int mMessageAlertInterval;

	private TextView mSoundHint;
	private TextView mVibrationHint;
	/**
	 * True until the first onResume; while true, a control switching on during the initial binding
	 * does not report a change to the host.
	 */
	private boolean mIsFirstTime = true;
	/**
	 * Fixed list of four interval choices built in bindMessageAlertData and handed to the interval
	 * adapter.
	 */
	private ArrayList<MessageInterval> messageIntervalList;
	private MCMessageIntervalAdapter mMessageIntervalAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is only inflated here; lookups and listeners are set later in onStart, once the
		// view is part of the activity's hierarchy.
		View soundSettingView = inflater.inflate(R.layout.sound_setting, container, false);
		Toolbar toolbar = (Toolbar) soundSettingView.findViewById(R.id.secondary_toolbar);
		toolbar.setTitle(R.string.sound_settings);
		toolbar.inflateMenu(R.menu.menu_sound_setting);
		toolbar.setOnMenuItemClickListener(this);
		// On tablets, no back arrow is shown; on phones, the arrow closes the whole host activity
		// without saving.
		if (!sIsTablet) {
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
			toolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					actContext.finish();
				}
			});
		}
		LogAdapter.debug(TAG, "In SoundFragment");
		return soundSettingView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the profile is rebuilt from the stored app user and all
		// listeners are attached again each time the fragment becomes visible.
		initViews();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
		// A host that does not implement the interface is accepted silently; the fragment then
		// works without change or save notifications.
		try {
			mSoundSettingChanged = (OnSoundSettingChangedListener) activity;

		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recheck on resume because the user may have changed battery optimisation or storage
		// permission in system settings while this screen was in the background.
		checkBatteryOptimization(sleepModeToggle);
		// Cleared after the first binding in onStart has run, so later check changes count as user
		// edits and notify the host.
		mIsFirstTime = false;
		// Overrides the unchecked default set in prepareSetterLAyout with the real permission
		// state.
		if(PermissionHelper.validateStoragePermission()){
			storageAccessToggle.setChecked(true);
			storageAccessToggle.setEnabled(false);
		}else{
			storageAccessToggle.setChecked(false);
			storageAccessToggle.setEnabled(true);
		}
	}



	private void initViews() {
		// Copies every stored setting into a fresh profile; booleans become 1 or 0 for sound,
		// vibrate and silent-mode fields, while the tone-enable flags stay booleans.
		mAppUser = MobileCare.getAppUser();
		mSoundProfile = new UserSoundProfile();
		mSoundProfile.setIsSound(mAppUser.getIsSound() ? 1 : 0);
		mSoundProfile.setIsVibrate(mAppUser.getIsVibrate() ? 1 : 0);
		mSoundProfile.setSilentModeNotifactionSound(mAppUser.getSilentModeNotification() ? 1 : 0);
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

		// Must run before the interval popup can open, since bindMessageAlertData fills the list
		// that popup's adapter uses.
		mSoundHint = (TextView) actContext.findViewById(R.id.sound_hint);
		mVibrationHint = (TextView) actContext.findViewById(R.id.vibration_hint);
		bindMessageAlertData();
		
        // message alert
        mMeetingIntervalLayout = (RelativeLayout) actContext.findViewById(R.id.message_interval_layout);
        mMeetingIntervalLayout.setOnClickListener(this);
        mMessageInterval = (TextView) actContext.findViewById(R.id.message_alert_interval);
        mMeetingIntervalSeloctor = (TextView) actContext.findViewById(R.id.message_interval_selector);
        mMeetingIntervalSeloctor.setOnClickListener(this);

		mTextSound = (TextView) actContext.findViewById(R.id.text_sound);
		mTextVibrate = (TextView) actContext.findViewById(R.id.text_vibrate);
		mTextSound.setOnClickListener(this);
		mTextVibrate.setOnClickListener(this);
		mToneSound = (CheckBox) actContext.findViewById(R.id.tone_sound);
		mToneSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switching on notifies only after the first resume, while switching off always
				// notifies; the same pattern is used by every toggle below.
				if (isChecked) {
					mSoundProfile.setIsSound(1);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					mSoundProfile.setIsSound(0);
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
				}
			}
		});

		mToneVibrate = (CheckBox) actContext.findViewById(R.id.tone_vibrate);

		mToneVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setIsVibrate(1);
					// The test vibration and the change notice both happen only for a user action,
					// not while the stored value is restored during binding.
					if (!mIsFirstTime) {
						if (mSoundSettingChanged != null) {
							mSoundSettingChanged.onSoundSettingChangedListener(true);
						}
						MCController.getInstance().phoneVibrate(actContext);
					}

				} else {
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
					mSoundProfile.setIsVibrate(0);
				}
			}
		});

		mSilentModeNotifiactionSound = (CheckBox) actContext.findViewById(R.id.silent_mode_notifiaction_chk);
		mSilentModeNotifiactionSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setSilentModeNotifactionSound(1);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
					mSoundProfile.setSilentModeNotifactionSound(0);
				}
			}
		});
		// Binds the remaining rows and their listeners first, so the setChecked calls below run
		// the toggle listeners with the restored values.
		prepareSetterLAyout();
		
		// The listeners are already attached, so each call that actually changes a box's state
		// also writes the value back into mSoundProfile.
		mToneSound.setChecked(MobileCare.getAppUser().getIsSound());
		mToneVibrate.setChecked(MobileCare.getAppUser().getIsVibrate());
		mSilentModeNotifiactionSound.setChecked(MobileCare.getAppUser().getSilentModeNotification());

		mConversationToneCheckBox.setChecked(MobileCare.getAppUser().isMsgConversationToneEnable());
		mCriticalMsgToneCheckBox.setChecked(MobileCare.getAppUser().isMsgCriticalToneEnable());
		mNonCriticalMsgToneCheckBox.setChecked(MobileCare.getAppUser().isMsgNonCriticalToneEnable());
		mCriticalMsgGrpCheckBox.setChecked(MobileCare.getAppUser().isMsgGrpCriticalToneEnable());
		mNonCriticalMsgGrpCheckBox.setChecked(MobileCare.getAppUser().isMsgGrpNonCriticalToneEnable());
		mCriticalMsgReadreportCheckBox.setChecked(MobileCare.getAppUser().isMsgCriticalReadReportEnable());
		mNonCriticalMsgReadreportCheckBox.setChecked(MobileCare.getAppUser().isMsgNonCriticalReadReportEnable());
		mSmsToneCheckBox.setChecked(MobileCare.getAppUser().isOfflineSmsEnable());

		// Looked up once and captured by the click listener, which runs after the box has already
		// toggled.
		final NotificationManager mNotifyMgr = (NotificationManager) actContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mSilentModeNotifiactionSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Notification policy access exists from API 23; the prompt appears only when the
				// box has just been checked and access has not been granted.
				if (mNotifyMgr != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!mNotifyMgr.isNotificationPolicyAccessGranted() && mSilentModeNotifiactionSound.isChecked()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(actContext);
						builder.setTitle(R.string.notification_access_permission);
						builder.setMessage(R.string.provide_silent_mode_notification_access)
								.setCancelable(false)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent;
								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
									} else {
										intent = null;
									}
									// A device without this settings screen throws here, and the
									// catch shows a toast instead of crashing.
									actContext.startActivity(intent);
								} catch (Exception e) {
									Toast.makeText(actContext, "Request not found in device", Toast.LENGTH_LONG).show();
								}
								dialog.cancel();
							}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});
	}

	/**
	 * Called by the host to ask about unsaved changes. Yes saves with isSettingChanged set, so a
	 * tablet returns home after a successful save. No leaves without saving: home screen on
	 * tablets, finish on phones.
	 */
	public void saveSoundProfileAlert() {
		final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false, R.string.save_dialog,
				R.string.you_have_not_saved_settings);
		alertDialog.setConfirmationText(R.string.yes);
		alertDialog.setCancelText(R.string.no);
		alertDialog.setOnConfirmationListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				SaveUserSoundProfile saveUserSoundProfile = new SaveUserSoundProfile(true);
				// Runs on the thread pool executor, so it is not queued behind other AsyncTasks
				// the app runs serially.
				saveUserSoundProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSoundProfile);
			}
		});
		alertDialog.setOnCancelListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				if (sIsTablet) {
					MCUtil.showHomeScreen(actContext, getClass().getName());
				} else {
					actContext.finish();
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Finds every tone row, attaches the toggle listeners, and shows or hides rows according to
	 * controller flags, license state and API level.
	 */
	private void prepareSetterLAyout() {
		// caller layout
		mCallerToneLayout = (RelativeLayout) actContext.findViewById(R.id.caller_ringtone_view_layout);
		mCallerRingTone = (TextView) actContext.findViewById(R.id.caller_ringtone);
		mCallerRingToneSelector = (TextView) actContext.findViewById(R.id.caller_ringtone_selector);
		// Both the selector text and the whole row open the same popup through onClick.
		mCallerRingToneSelector.setOnClickListener(this);
		mCallerToneLayout.setOnClickListener(this);
		// Message Layout
		mMessageToneLayout = (RelativeLayout) actContext.findViewById(R.id.message_ringtone_view_layout);
		mMessageRingTone = (TextView) actContext.findViewById(R.id.message_ringtone);
		mMessageRingToneSelector = (TextView) actContext.findViewById(R.id.message_ringtone_selector);
		mMessageRingToneSelector.setOnClickListener(this);
		mMessageToneLayout.setOnClickListener(this);
		// SMS Layout
		mSmsToneLayout = (RelativeLayout) actContext.findViewById(R.id.sms_layout);
		mSmsTone = (TextView) actContext.findViewById(R.id.sms);
		mSmsToneText = (TextView) actContext.findViewById(R.id.sms_text);
		mSmsToneCheckBox = (CheckBox) actContext.findViewById(R.id.sms_toggle);
		mSmsToneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setOfflineSmsEnable(true);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					mSoundProfile.setOfflineSmsEnable(false);
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
				}
			}
		});
		// conversation tone
		mConversationToneLayout = (RelativeLayout) actContext.findViewById(R.id.conversation_tone_layout);
		mConversationTone = (TextView) actContext.findViewById(R.id.conversation_tone);
		mConversationToneText = (TextView) actContext.findViewById(R.id.conversation_tone_text);
		mConversationToneCheckBox = (CheckBox) actContext.findViewById(R.id.conversation_tone_toggle);
		mConversationToneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setMsgConversationToneEnable(true);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					mSoundProfile.setMsgConversationToneEnable(false);
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
				}
			}
		});

		// critical message tone
		mCriticalMsgToneLayout = (RelativeLayout) actContext.findViewById(R.id.critical_message_tone_layout);
		mCriticalMsgTone = (TextView) actContext.findViewById(R.id.critical_message_tone);
		mCriticalMsgToneText = (TextView) actContext.findViewById(R.id.critical_message_tone_text);
		mCriticalMsgToneCheckBox = (CheckBox) actContext.findViewById(R.id.critical_message_tone_toggle);
		mCriticalMsgToneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setMsgCriticalToneEnable(true);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					mSoundProfile.setMsgCriticalToneEnable(false);
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
				}
			}
		});

		// non-critical message tone
		mNonCriticalMsgToneLayout = (RelativeLayout) actContext.findViewById(R.id.non_critical_msg_tone_layout);
		mNonCriticalMsgTone = (TextView) actContext.findViewById(R.id.non_critical_msg_tone);
		mNonCriticalMsgToneText = (TextView) actContext.findViewById(R.id.non_critical_msg_tone_text);
		mNonCriticalMsgToneCheckBox = (CheckBox) actContext.findViewById(R.id.non_critical_msg_tone_toggle);
		mNonCriticalMsgToneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setMsgNonCriticalToneEnable(true);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					mSoundProfile.setMsgNonCriticalToneEnable(false);
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
				}
			}
		});
		// critical group message tone
		mCriticalMsgGrpLayout = (RelativeLayout) actContext.findViewById(R.id.critical_grp_msg_tone_layout);
		mCriticalMsgGrpTone = (TextView) actContext.findViewById(R.id.critical_grp_msg_tone);
		mCriticalMsgGrpText = (TextView) actContext.findViewById(R.id.critical_grp_msg_tone_text);
		mCriticalMsgGrpCheckBox = (CheckBox) actContext.findViewById(R.id.critical_grp_msg_tone_toggle);
		mCriticalMsgGrpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setMsgGrpCriticalToneEnable(true);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					mSoundProfile.setMsgGrpCriticalToneEnable(false);
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
				}
			}
		});

		// non-critical group message tone
		mNonCriticalMsgGrpLayout = (RelativeLayout) actContext.findViewById(R.id.non_critical_grp_msg_tone_layout);
		mNonCriticalMsgGrpTone = (TextView) actContext.findViewById(R.id.non_critical_grp_msg_tone);
		mNonCriticalMsgGrpText = (TextView) actContext.findViewById(R.id.non_critical_grp_msg_tone_text);
		mNonCriticalMsgGrpCheckBox = (CheckBox) actContext.findViewById(R.id.non_critical_grp_msg_tone_toggle);
		mNonCriticalMsgGrpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setMsgGrpNonCriticalToneEnable(true);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					mSoundProfile.setMsgGrpNonCriticalToneEnable(false);
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
				}
			}
		});
		// critical msg read report
		mCriticalMsgReadLayout = (RelativeLayout) actContext.findViewById(R.id.critical_msg_read_report_layout);
		mCriticalMsgReadreport = (TextView) actContext.findViewById(R.id.critical_msg_read_report);
		mCriticalMsgReadreportText = (TextView) actContext.findViewById(R.id.critical_msg_read_report_text);
		mCriticalMsgReadreportCheckBox = (CheckBox) actContext.findViewById(R.id.critical_msg_read_report_toggle);
		mCriticalMsgReadreportCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setMsgCriticalReadReportEnable(true);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					mSoundProfile.setMsgCriticalReadReportEnable(false);
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
				}
			}
		});
		// non-critical msg read report
		mNonCriticalMsgReadreportLayout = (RelativeLayout) actContext.findViewById(R.id.non_critical_msg_read_report_layout);
		mNonCriticalMsgReadreport = (TextView) actContext.findViewById(R.id.non_critical_msg_read_report);
		mNonCriticalMsgReadreportText = (TextView) actContext.findViewById(R.id.non_critical_msg_read_report_text);
		mNonCriticalMsgReadreportCheckBox = (CheckBox) actContext.findViewById(R.id.non_critical_msg_read_report_toggle);
		mNonCriticalMsgReadreportCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSoundProfile.setMsgNonCriticalReadReportEnable(true);
					if (!mIsFirstTime && mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}

				} else {
					mSoundProfile.setMsgNonCriticalReadReportEnable(false);
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
				}

			}
		});

		// Alerts layout
		mAlertToneLayout = (RelativeLayout) actContext.findViewById(R.id.alert_ringtone_view_layout);
		mAlertRingTone = (TextView) actContext.findViewById(R.id.alert_ringtone);
		mAlertRingToneSelector = (TextView) actContext.findViewById(R.id.alert_ringtone_selector);
		mAlertRingToneSelector.setOnClickListener(this);
		mAlertToneLayout.setOnClickListener(this);
				
		mMessageHeader = (TextView) actContext.findViewById(R.id.header_msg_notification);
		mCallHeader = (TextView) actContext.findViewById(R.id.header_call_notification);
		mAlertHeader = (TextView) actContext.findViewById(R.id.header_alert_notification);
		
		// The call ringtone header and row are hidden entirely when the controller reports that
		// the call ringtone may not be changed.
		if (!MCController.getInstance().getCallRingtoneModifyFlag()) {
			mCallHeader.setVisibility(View.GONE);
			mCallerToneLayout.setVisibility(View.GONE);
		} 
		
		// The alert row shows in either of two cases. One is app mode 0 with alerts licensed and
		// not expired; the other is meetings licensed and not expired in any mode. For example, an
		// expired alert license with a valid meeting license still shows it.
		if ((MobileCare.getAppMode() == 0 && MCLicenseManager.isAlertEnabled() && !MCLicenseManager.isAlertsExpired())
				|| (MCLicenseManager.isMMCMeetingEnabled() && !MCLicenseManager.isMMCMeetingExpired())) {
			mAlertToneLayout.setVisibility(View.VISIBLE);
			mAlertHeader.setVisibility(View.VISIBLE);
		} else {
			mAlertToneLayout.setVisibility(View.GONE);
			mAlertHeader.setVisibility(View.GONE);
		}
		
		sleepModeToggle = (CheckBox) actContext.findViewById(R.id.sleep_mode_notification_toggle);
		storageAccessToggle = (CheckBox) actContext.findViewById(R.id.storage_access_toggle);
		storagePermissionLayout = (RelativeLayout) actContext.findViewById(R.id.storage_permission_layout);
		sleepModeNotificationLayout = (RelativeLayout) actContext.findViewById(R.id.sleep_mode_notification);

		// The sleep mode row is hidden from Android 8.0 (API 26) on; the toggle is still bound and
		// updated below.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			sleepModeNotificationLayout.setVisibility(View.GONE);}

		// Unchecked and enabled as a starting state; onResume then sets the actual permission
		// state.
		storageAccessToggle.setChecked(false);
		storageAccessToggle.setEnabled(true);

		storageAccessToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The helper asks for the permission; on grant, the box is locked as checked, and
				// on rejection, nothing changes.
				PermissionHelper.checkStoragePermission( actContext, new MCPermissionListener() {
					@Override
					public void onPermissionGranted() {
						storageAccessToggle.setChecked(true);
						storageAccessToggle.setEnabled(false);
					}
					@Override
					public void onPermissionReject() {
					}
				});
			}
		});


		sleepModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checking opens the battery optimisation dialog; unchecking does nothing
				// further.
				if(isChecked){
					MCUtil.showBatteryOptimisationDialog( actContext );
				}
			}
		});


		checkBatteryOptimization( sleepModeToggle);
		
	}

	/**
	 * When the utility reports battery optimisation as enabled, the box is shown checked and
	 * locked; otherwise it is unchecked and can be tapped to open the dialog.
	 */
	private void checkBatteryOptimization(CheckBox sleepModeToggle) {
		if (MCUtil.isBatteryOptimizationEnabled(actContext)) {
			sleepModeToggle.setEnabled(false);
			sleepModeToggle.setChecked(true);
		}else{
			sleepModeToggle.setChecked(false);
			sleepModeToggle.setEnabled(true);
		}
	}

	/**
	 * Opens a popup list for one setting kind: 0 call tone, 1 message tone, 2 alert tone, 3
	 * message alert interval. Tone taps preview the sound and update the working field; OK writes
	 * the pick into mSoundProfile, and Cancel or an outside tap leaves the profile as it was.
	 */
	private void allTonePopup(final int toneType, int selectedPosition) {
		// Snapshot taken on every open, so a pick abandoned by Cancel is forgotten next time.
		mCallTone = mSoundProfile.getCallRingTone();
		mMessageTone = mSoundProfile.getMessageRingTone();
		mAlertTone = mSoundProfile.getAlertRingTone();
        mMessageAlertInterval = mSoundProfile.getMessageAlertInterval();

		LayoutInflater layoutInflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pw = layoutInflater.inflate(R.layout.all_tone_screen, null);

		// Tablets get a content-sized popup centred on screen; phones get a full-width popup at
		// the bottom, 50 pixels up.
		if (sIsTablet) 
			this.mToneSelectorPopup = new PopupWindow(pw, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		else 
			this.mToneSelectorPopup = new PopupWindow(pw, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

		// to select option outside click in dialog
		mToneSelectorPopup.setBackgroundDrawable(new BitmapDrawable());
		mToneSelectorPopup.setOutsideTouchable(true);
		mToneSelectorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MCController.getInstance().stopToneSetting(actContext);
			}
		});

		if (sIsTablet) 
			mToneSelectorPopup.showAtLocation(pw, Gravity.CENTER, 0, 0);
		else 
			mToneSelectorPopup.showAtLocation(pw, Gravity.BOTTOM, 0, 50);

		mBanner = (TextView) pw.findViewById(R.id.banner);
		mAllToneList = (ListView) pw.findViewById(R.id.all_tone_list);
		mAllToneList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAllToneList.setItemsCanFocus(true);
		switch (toneType) {
		case 0:
			// Call Tone
			final ArrayAdapter<String> callRingToneAdapter = new ArrayAdapter<>(actContext, R.layout.single_choice_list,
					getResources().getStringArray(R.array.call_ringtone));
			mAllToneList.setAdapter(callRingToneAdapter);
			// The stored index selects the radio row, so it must lie within the call ringtone
			// array.
			mAllToneList.setItemChecked(mCallTone, true);
			mBanner.setText(R.string.select_call_ringtone);
			break;

		case 1:
			// Message Tone
			final ArrayAdapter<String> messageRingToneAdapter = new ArrayAdapter<>(actContext, R.layout.single_choice_list,
					getResources().getStringArray(R.array.message_ringtone));
			mAllToneList.setAdapter(messageRingToneAdapter);
			mAllToneList.setItemChecked(mMessageTone, true);
			mBanner.setText(R.string.select_message_ringtone);
			break;

		case 2:
			// Alert Tone
			final ArrayAdapter<String> alertRingToneAdapter = new ArrayAdapter<>(actContext, R.layout.single_choice_list,
					getResources().getStringArray(R.array.message_ringtone));
			mAllToneList.setAdapter(alertRingToneAdapter);
			mAllToneList.setItemChecked(mAlertTone, true);
			mBanner.setText(R.string.select_alert_ringtone);
			break;

		case 3:
			// Message Alert Interval
			mMessageIntervalAdapter = new MCMessageIntervalAdapter(actContext, R.layout.message_interval_list_row,
					messageIntervalList, mSoundSettingChanged,mMessageAlertInterval);
			mAllToneList.setAdapter(mMessageIntervalAdapter);
			mBanner.setText(R.string.select_message_interval);
			break;

		default:
			break;
		}
		mAllToneList.setTextFilterEnabled(true);
		if(toneType!=3){
		// Each tap only records the position and plays it. For example, with the message tone at
		// 2, tapping row 4 plays entry 4 and sets mMessageTone to 4. The profile changes to 4 only
		// on OK.
		mAllToneList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MCUtil.performClickVibrate();
				switch (toneType) {
				case 0:
					MCController.getInstance().playCallRingTone(actContext, position);
					mCallTone = position;
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
					break;

				case 1:
					MCController.getInstance().playMessageToneFromSelector(actContext, position);
					mMessageTone = position;
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
					break;

				case 2:
					MCController.getInstance().playMessageToneFromSelector(actContext, position);
					mAlertTone = position;
					if (mSoundSettingChanged != null) {
						mSoundSettingChanged.onSoundSettingChangedListener(true);
					}
					break;
				}
			}
		});
		}

		mCancel = (TextView) pw.findViewById(R.id.all_tone_cancel);
		mOk = (TextView) pw.findViewById(R.id.all_tone_set);
		mOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				// Any preview still playing is released before the popup closes.
				if (MCController.getInstance().mediaPlayer != null) {
					try {
						MCController.getInstance().mediaPlayer.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Dismissing also runs the dismiss listener, so stopToneSetting is reached through
				// it as well as by the direct call that follows.
				mToneSelectorPopup.dismiss();
				MCController.getInstance().stopToneSetting(actContext);
				switch (toneType) {
				case 0:
					mSoundProfile.setCallRingTone(mCallTone);
					break;

				case 1:
					mSoundProfile.setMessageRingTone(mMessageTone);
					break;
					
				case 2:
					mSoundProfile.setAlertRingTone(mAlertTone);
					break;
				case 3:
                    // For intervals, the stored value is the adapter's checked row position, which
                    // matches the MessageInterval ids 0 to 3 given in bindMessageAlertData.
                    mSoundProfile.setMessageAlertInterval(mMessageIntervalAdapter.RADIO_BUTTON_CHECKED_POSITION);
                    break;
				}

			}
		});

		mCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MCUtil.performClickVibrate();
				if (MCController.getInstance().mediaPlayer != null) {
					try {
						MCController.getInstance().mediaPlayer.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mToneSelectorPopup.dismiss();
				MCController.getInstance().stopToneSetting(actContext);
				
				// Cancel reports no pending change to the host, even if a tone was tapped earlier
				// in this popup.
				if (mSoundSettingChanged != null) {
					mSoundSettingChanged.onSoundSettingChangedListener(false);
				}

			}
		});

	}

	/**
	 * Triggered by the toolbar save item. The save runs on the serial executor with
	 * isSettingChanged false, so a tablet stays on this screen after success. The host is told at
	 * once that save was pressed and nothing is pending, before the server replies.
	 */
	public void saveSoundProfileData() {
		SaveUserSoundProfile saveUserSoundProfile = new SaveUserSoundProfile(false);
		saveUserSoundProfile.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,  mSoundProfile);
		if (mSoundSettingChanged != null) {
			mSoundSettingChanged.onSaveButtonPressedListener(true);
			mSoundSettingChanged.onSoundSettingChangedListener(false);
		}
	}

	/**
	 * Host callbacks. onSoundSettingChangedListener(true) marks an unsaved edit, and false clears
	 * that state after a save or a cancelled popup. onSaveButtonPressedListener reports a save
	 * request.
	 */
	public interface OnSoundSettingChangedListener {
		public void onSaveButtonPressedListener(boolean flag);

		public void onSoundSettingChangedListener(boolean flag);
	}

	/**
	 * Sends one profile to the server through the controller. A progress dialog is shown before
	 * the call and closed after it; the reply text decides between the saved and failed toasts.
	 */
	public class SaveUserSoundProfile extends AsyncTask<UserSoundProfile, Void, String> {
		/**
		 * Starts empty, so a network or IO failure leaves "" and is treated as a failed save.
		 */
		String response = "";
		MCCustomProgressDialog downFlaggedProgress;
		/**
		 * True only for saves started from the unsaved-changes dialog; on tablets, it makes a
		 * successful save return to the home screen.
		 */
		boolean isSettingChanged = false;

		public SaveUserSoundProfile(boolean isSettingChanged) {
			this.isSettingChanged = isSettingChanged;
		}

		@Override
		protected String doInBackground(UserSoundProfile... params) {
			try {
				// Only the first profile passed to execute is sent.
				response = MCController.getInstance().setUserSoundProfile(params[0]);
			} catch (NetworkException| IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			if ((downFlaggedProgress != null) && (downFlaggedProgress.isShowing())) {
				downFlaggedProgress.dismiss();
			}

			// Only a reply equal to "success", ignoring case, counts as saved. On a phone, the
			// activity then finishes; on a tablet, the screen stays unless isSettingChanged is
			// set.
			if (response != null && response.equalsIgnoreCase("success")) {
				// Uses the application context so the toast can show even as the activity finishes
				// right after.
				Toast.makeText(app, R.string.notification_setting_saved, Toast.LENGTH_SHORT).show();
				if (!sIsTablet) {
					actContext.finish();
				}
				if (sIsTablet && isSettingChanged) {
					MCUtil.showHomeScreen(actContext, getClass().getName());
				}
			} else {
				Toast.makeText(app, R.string.could_not_save_notification, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A dialog already showing is reused rather than stacked.
			if ((downFlaggedProgress != null) && (downFlaggedProgress.isShowing())) {
				return;
			}
			downFlaggedProgress = new MCCustomProgressDialog(actContext, false, R.string.lbl_sound_settings_progress);
			downFlaggedProgress.show();
		}

	}

	

	//Binding static data for message Alert

	private void bindMessageAlertData(){

		// Four fixed choices with ids 0 to 3, added in order, so each id equals its row position
		// in the popup list.
		messageIntervalList = new ArrayList<>();
		MessageInterval t1 = new MessageInterval(0, getResources().getString(R.string.lbl_msg_alert_one),getResources().getString(R.string.msg_alert_one));
		messageIntervalList.add(t1);
		MessageInterval t2 = new MessageInterval(1, getResources().getString(R.string.lbl_msg_alert_three),getResources().getString(R.string.msg_alert_three));
		messageIntervalList.add(t2);
		MessageInterval t3 = new MessageInterval(2, getResources().getString(R.string.lbl_msg_alert_five),getResources().getString(R.string.msg_alert_five));
		messageIntervalList.add(t3);
		MessageInterval t4 = new MessageInterval(3, getResources().getString(R.string.lbl_msg_alert_seven),getResources().getString(R.string.msg_alert_seven));
		messageIntervalList.add(t4);


	}

	@Override
	public void onClick(View view) {
		MCUtil.performClickVibrate();
		switch (view.getId()) {
		case R.id.caller_ringtone_selector:
		case R.id.caller_ringtone_view_layout:
			// The second argument is not read by allTonePopup, which reads the current value from
			// mSoundProfile itself.
			allTonePopup(0, mSoundProfile.getCallRingTone());
			break;
			
		case R.id.alert_ringtone_selector:
		case R.id.alert_ringtone_view_layout:
			allTonePopup(2, mSoundProfile.getAlertRingTone());
			break;

		case R.id.message_ringtone_selector:
		case R.id.message_ringtone_view_layout:
			allTonePopup(1, mSoundProfile.getMessageRingTone());
			break;


        case R.id.message_interval_selector:
	    case R.id.message_interval_layout:
            allTonePopup(3,mSoundProfile.getMessageAlertInterval() );
            break;

		default:
			break;
		}

	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.save:
            saveSoundProfileData();
            break;
		}
		return false;
	}
}
