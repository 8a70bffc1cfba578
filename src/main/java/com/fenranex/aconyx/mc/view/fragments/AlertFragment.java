/*
 * Shows and edits alert filter settings: three toggles for bedside monitor, lab result and nurse
 * call alerts, plus a spinner for the minimum alert criticality. On each start a background task
 * downloads the current settings into a shared field and then fills the widgets from them. Toggle
 * changes write straight into that same object, but the spinner value is copied in only when
 * saving. Saving uploads the object on a second background task and ends with a confirmation
 * dialog. If the host activity implements the nested listener interface, it is told when the
 * settings become dirty and when they are saved.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.alerts.AlertSettings;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;

public class AlertFragment extends Fragment implements CompoundButton.OnCheckedChangeListener{
	private static final String TAG = "AlertFragment";

	/**
	 * Set in onAttach and used for view lookups, dialogs and finish(). Widgets are found through
	 * the activity rather than the fragment view, so they must be in the activity's hierarchy by
	 * onStart.
	 */
	private Activity actContext;

	private ToggleButton mFBedsideMon;
	private ToggleButton mFLabResult;
	private ToggleButton mFNurseCall;
	private Spinner mPatientAlertLevel;
	/**
	 * Stays null until a download succeeds and is assigned on the background thread. Toggles,
	 * saving and the up button all check it for null before using it.
	 */
	private AlertSettings mAlertFilterSetting;
	private ArrayAdapter<CharSequence> adapter;
	private OnAlertSettingChangedListener mSettingChanged;
	/**
	 * Set only when a listener is attached, and cleared on save; the up button reads it to decide
	 * whether to ask about saving.
	 */
	private boolean isAlertSettingChanged;
	/**
	 * Stays true until the first successful load fills the widgets, so the setChecked calls in
	 * initializeView do not mark the settings as changed.
	 */
	private boolean mIsFirstTime = true;
	private ActionBar bar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View alertSettingView = inflater.inflate(R.layout.alert_setting, container, false);
		Toolbar toolbar = (Toolbar) alertSettingView.findViewById(R.id.secondary_toolbar);
		FragmentActivity activity = getActivity();
		// The action bar is only configured under an AppCompatActivity, and the up arrow is shown
		// on phones only.
		if (activity instanceof AppCompatActivity) {
			AppCompatActivity baseActivity = (AppCompatActivity) activity;
			baseActivity.setSupportActionBar(toolbar);
			bar = baseActivity.getSupportActionBar();
			if (bar != null) {
				if (!MobileCare.sIsTablet) {
					bar.setDisplayHomeAsUpEnabled(true);
				}
				bar.setTitle(R.string.alert_setting);
			}
		}
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called.
		setHasOptionsMenu(true);

		LogAdapter.debug(TAG, "In AlertFragment ");
		return alertSettingView;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.actContext = activity;

		// A host that does not implement the listener leaves it null, so the dirty flag is never
		// set and only a spinner change triggers the save prompt.
		try {
			mSettingChanged = (OnAlertSettingChangedListener) activity;
		} catch (ClassCastException e) {
			// do nothing
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the settings are downloaded again each time the fragment becomes
		// visible.
		initViews();
	}

	private void initViews() {
		DownloadAlertFilterSetting downloadAlertFilterSetting = new DownloadAlertFilterSetting();
		// onPreExecute runs right here on the main thread, while onPostExecute is posted to run
		// later, after this method has assigned the widget fields that it uses.
		downloadAlertFilterSetting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		mPatientAlertLevel = (Spinner)actContext.findViewById(R.id.patient_facility_alert_level);
		mFBedsideMon = (ToggleButton) actContext.findViewById(R.id.patient_facility_bedside_monitor_check);
		mFLabResult = (ToggleButton) actContext.findViewById(R.id.patient_facility_lab_radio_report_check);
		mFNurseCall = (ToggleButton) actContext.findViewById(R.id.patient_facility_nurse_call_check);
		mFBedsideMon.setOnCheckedChangeListener(this);
		mFLabResult.setOnCheckedChangeListener(this);
		mFNurseCall.setOnCheckedChangeListener(this);

	}

	/**
	 * Asks whether to keep unsaved changes when leaving. Yes uploads them; No discards them and
	 * leaves, going to the home screen on tablets and finishing the activity on phones.
	 */
	public void saveSoundProfileAlert() {
		final MCCustomDialog alertDialog = new MCCustomDialog(
				actContext, MCCustomDialog.TYPE_CONFIRM, false,
				actContext.getString(R.string.save) + "?",
				actContext.getString(R.string.not_save_confirmation));
		alertDialog.setConfirmationText(R.string.yes);
		alertDialog.setCancelText(R.string.no);
		alertDialog.setOnConfirmationListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				saveSettings();
			}
		});
		alertDialog.setOnCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				if (MobileCare.sIsTablet) {
					MCUtil.showHomeScreen(actContext,
							getClass().getName());
				} else {
					actContext.finish();
				}
			}
		});
		alertDialog.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Toggle events that arrive before any settings are loaded are ignored entirely.
		if (mAlertFilterSetting == null) return;

		// Only user changes after the first load mark the settings dirty and notify the host.
		if(!mIsFirstTime){
			if(mSettingChanged != null){
				mSettingChanged.onAlertSettingChangedListener(true);
				isAlertSettingChanged = true;
			}
		}
		// Each toggle writes its flag into the shared settings object and swaps its background to
		// match the new state.
		switch (buttonView.getId()) {
		case R.id.patient_facility_bedside_monitor_check:
			mAlertFilterSetting.setBedSideMonitorAlert(isChecked);
			if(isChecked) mFBedsideMon.setBackgroundResource(R.drawable.active_option);
			else mFBedsideMon.setBackgroundResource(R.drawable.inactive_option);
			break;
		case R.id.patient_facility_lab_radio_report_check:
			mAlertFilterSetting.setLabResultAlert(isChecked);
			if(isChecked) mFLabResult.setBackgroundResource(R.drawable.active_option);
			else 	mFLabResult.setBackgroundResource(R.drawable.inactive_option);
			break;
		case R.id.patient_facility_nurse_call_check:
			mAlertFilterSetting.setNurseCallAlert(isChecked);
			if(isChecked) mFNurseCall.setBackgroundResource(R.drawable.active_option);
			else mFNurseCall.setBackgroundResource(R.drawable.inactive_option);
			break;
		}
	}

	/**
	 * Backgrounds are set explicitly because setChecked fires the listener only when the state
	 * actually changes, so a toggle already in the right state would otherwise keep its old
	 * drawable.
	 */
	private void initializeView(AlertSettings alertSettings) {

		adapter = ArrayAdapter.createFromResource(
				actContext, R.array.alert_proirity,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPatientAlertLevel.setAdapter(adapter);

		if(alertSettings.isBedSideMonitorAlert()) mFBedsideMon.setBackgroundResource(R.drawable.active_option);
		else mFBedsideMon.setBackgroundResource(R.drawable.inactive_option);
		mFBedsideMon.setChecked(alertSettings.isBedSideMonitorAlert());

		if(alertSettings.isLabResultAlert()) mFLabResult.setBackgroundResource(R.drawable.active_option);
		else mFLabResult.setBackgroundResource(R.drawable.inactive_option);
		mFLabResult.setChecked(alertSettings.isLabResultAlert());

		if(alertSettings.isNurseCallAlert()) mFNurseCall.setBackgroundResource(R.drawable.active_option);
		else mFNurseCall.setBackgroundResource(R.drawable.inactive_option);

		mFNurseCall.setChecked(alertSettings.isNurseCallAlert());

		mPatientAlertLevel.setSelection(getPosition(alertSettings.getMinAlertCriticality()));

	}

	/**
	 * Maps a criticality string to a spinner index: "CRITICAL" gives 2, "ABNORMAL" gives 1, and
	 * anything else gives 0. A null value throws NullPointerException.
	 */
	private int getPosition(String value) {
		if(value.equals("CRITICAL")) return 2;
		else if(value.equals("ABNORMAL")) return 1;
		return 0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_done, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MCUtil.performClickVibrate();
		int id = item.getItemId();
		if (id == R.id.menu_item_done) {
			saveSettings();
		} else if (id ==  android.R.id.home) {
			// Asks before leaving if a toggle changed or if the spinner differs from the loaded
			// level. For example, loaded "ABNORMAL" gives position 1, so picking item 2 shows the
			// prompt; otherwise the activity just finishes.
			if(isAlertSettingChanged || (mAlertFilterSetting != null && mPatientAlertLevel.getSelectedItemPosition()
					!= getPosition(mAlertFilterSetting.getMinAlertCriticality()))) saveSoundProfileAlert();
			else actContext.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes the spinner's displayed text as the new criticality. The next load maps that text back
	 * to a position through getPosition.
	 */
	void saveSettings() {
		if (mAlertFilterSetting == null) {
			Toast.makeText(MobileCare.app, R.string.unable_to_fetch_alert_setting, Toast.LENGTH_LONG).show();
			return;
		}
		mAlertFilterSetting.setMinAlertCriticality(mPatientAlertLevel.getSelectedItem().toString());
		if(mSettingChanged != null){
			// The dirty state is cleared before the upload result is known, so a failed upload
			// leaves no unsaved marker.
			mSettingChanged.onAlertSettingChangedListener(false);
			isAlertSettingChanged = false;
		}
		// Always passes true, so after a successful save the success dialog sends tablets to the
		// home screen.
		UploadAlertFilterSetting uploadAlertFilterSetting = new UploadAlertFilterSetting(true);
		uploadAlertFilterSetting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAlertFilterSetting);
	}

	/**
	 * This method is used to show Alert Setting Success  Message
	 */
	void showSuccessMessageDialog(int resourceId, final boolean isSettingChanged) {

		// The dialog layout is inflated without a parent because the AlertDialog supplies its own
		// container through setView.
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(actContext);
		View promptsView = layoutInflaterAndroid.inflate(R.layout.dialog_alert_setting_confirmation, null);	
		TextView dialogMessageTxt = (TextView) promptsView.findViewById(R.id.dialog_message);
		dialogMessageTxt.setText(actContext.getString(resourceId) +"\n\n" + actContext.getString(R.string.alerts_info_message));
		final AlertDialog successDialog = new AlertDialog.Builder(actContext).create();
		successDialog.setView(promptsView);

		promptsView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				// Phones always finish; tablets return home only when the caller passed true, and
				// the dialog is dismissed in both cases.
				if (!MobileCare.sIsTablet) {
					actContext.finish();
				} 
				if(MobileCare.sIsTablet && isSettingChanged){
					MCUtil.showHomeScreen(actContext, getClass().getName());
				}
				successDialog.dismiss();
			}
		});

		// show it
		successDialog.show();
	}


	/**
	 * Fetches the settings on a worker thread and stores them in the fragment's shared field as
	 * well as returning them.
	 */
	private class DownloadAlertFilterSetting extends AsyncTask<Void, Void, AlertSettings> {

		boolean isDialogVisible = true;
		MCCustomProgressDialog downloadAudioProgress;

		@Override
		protected AlertSettings doInBackground(Void... params) {

			try {
				mAlertFilterSetting  = MCController.getInstance().getAlertFilterSettings();
			} catch (NetworkException e) {
				e.printStackTrace();
				// On a session timeout the progress dialog is left alone, since isDialogVisible is
				// false and onPostExecute then skips dismissing it.
				if(e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR)
					isDialogVisible = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After an exception this returns whatever the field already held, which is null if no
			// earlier load succeeded.
			return mAlertFilterSetting;
		}

		@Override
		protected void onPostExecute(AlertSettings result) {
			super.onPostExecute(result);
			// A null result dismisses the progress dialog and shows a toast, and on phones it also
			// finishes the activity.
			if(result != null){
				initializeView(result);
				mIsFirstTime = false;
				if(isDialogVisible && downloadAudioProgress != null && downloadAudioProgress.isShowing()) downloadAudioProgress.dismiss(); 
			} else {
				if(isDialogVisible && downloadAudioProgress != null && downloadAudioProgress.isShowing())downloadAudioProgress.dismiss();
				if(!MobileCare.sIsTablet) {
					actContext.finish();
				}
				Toast.makeText(MobileCare.app, R.string.unable_to_fetch_alert_setting, Toast.LENGTH_LONG).show();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Avoids showing a second progress dialog if one from this task is already visible.
			if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) return;
			downloadAudioProgress = new MCCustomProgressDialog(actContext, false, R.string.downloading_alert_setting_progress);
			downloadAudioProgress.show();
		}
	}

	/**
	 * The host receives true on the first user edit after a load and false when the settings are
	 * saved.
	 */
	public interface OnAlertSettingChangedListener{

		void onAlertSettingChangedListener(boolean isSettingChanged);

	}

	/**
	 * Uploads the settings passed in as its first parameter and reports the outcome as a dialog on
	 * success or a toast on failure.
	 */
	private class UploadAlertFilterSetting extends AsyncTask<AlertSettings, Void, Boolean> {

		boolean isDialogVisible = true;
		MCCustomProgressDialog downloadAudioProgress;
		boolean isSettingChanged;

		public UploadAlertFilterSetting(boolean isSettingChanged) {
			this.isSettingChanged = isSettingChanged;
		}

		@Override
		protected Boolean doInBackground(AlertSettings... params) {

			// Any network or I/O exception leaves this false, which leads to the failure toast.
			boolean result = false;

			try {
				result  = MCController.getInstance().updateAlertFilterSettings(params[0]);
			} catch (NetworkException e) {
				e.printStackTrace();
				if(e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR)
					isDialogVisible = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// As with the download, a session timeout leaves the progress dialog showing.
			if(isDialogVisible && downloadAudioProgress != null && downloadAudioProgress.isShowing()) downloadAudioProgress.dismiss();

			if(result){
				showSuccessMessageDialog(R.string.alert_setting_updated, isSettingChanged);
			} else {
				Toast.makeText(actContext, R.string.alert_setting_update_failed, Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) return;
			downloadAudioProgress = new MCCustomProgressDialog(actContext, false, R.string.uploading_alert_setting_progress);
			downloadAudioProgress.show();
		}
	}

}
