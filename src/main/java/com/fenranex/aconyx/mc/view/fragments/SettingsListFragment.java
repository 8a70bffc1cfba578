/*
 * Shows the settings screen as a list whose rows depend on app mode, license flags, freemium
 * status and tablet layout, and also opens the bundled help PDF. Each time the fragment starts,
 * inflateList rebuilds the rows through bindValues and attaches a fresh adapter with single-choice
 * mode. A row tap hands the row's setting id to the host activity, which must implement both
 * listener interfaces and be a BaseLeftMenuAppCompatActivity. On tablets the checked row position
 * is kept in mCurSelPosition, saved across recreation and re-applied in onResume, which runs after
 * onStart has built the list. showTutorialFile and copyFile are static and need only a Context.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.Common;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAbout;
import com.fenranex.aconyx.mc.view.helper.MCSettingsAdapter;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.settings.SettingParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SettingsListFragment extends ListFragment {

	private static final String HELP_FILE_NAME = "aptus_mcPro_1.5_Help.pdf";
	private static final String TABLET_HELP_FILE_NAME = "aptus_mcPro_1.5_Help_Tablet.pdf";
	private static final String PATIENT_TABLET_HELP_FILE_NAME = "patient_help_tablet.pdf";
	private static final String PATIENT_HELP_FILE_NAME = "patient_help.pdf";
	private static final String UNIFY_HELP_FILE_NAME = "aconyx_UMC_Help.pdf";
	private static final String TAG = "SettingsListFragment";
	/**
	 * Implemented by the host activity; receives the tapped row's setting id, not its list
	 * position.
	 */
	public interface OnSettingSelectedListener{
		void onSettingSelectedListener(int id);
	}


	/**
	 * Implemented by the host activity; receives a menu or view id when the toolbar's home button
	 * is pressed.
	 */
	public interface OnHeaderButtonClickListener{
		void onHeaderButtonClikListener(int menuId);
	}

	private MCSettingsAdapter mHelpListData;
	/**
	 * Rows in display order; a list position indexes into this list, and the row set is rebuilt on
	 * every onStart.
	 */
	private ArrayList<SettingParam> settingsParamList; 
	private Activity actContext;
	private ListView mSettingListView;
	private OnSettingSelectedListener mSettingselected;
	private OnHeaderButtonClickListener mHeaderCallBack;
	private static final String KEY_SELECTED_POSITION = "selected_position";
	/**
	 * List position of the checked row, which differs from the row's setting id.
	 */
	private int mCurSelPosition;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Restores the checked position after recreation; it is re-applied in onResume once the
		// list exists.
		if (savedInstanceState != null) {
			mCurSelPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
		}
		View view = inflater.inflate(R.layout.setting_screen_list, container, false);

		setHasOptionsMenu(true);

		// The cast assumes the host is a BaseLeftMenuAppCompatActivity; the fragment's toolbar
		// becomes the activity's action bar, so home clicks reach onOptionsItemSelected.
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((BaseLeftMenuAppCompatActivity) getActivity()).setSupportActionBar(toolbar);

		ActionBar actionBar = ((BaseLeftMenuAppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_black_24dp);
			actionBar.setTitle(R.string.setting);
		}

		LogAdapter.debug(TAG, "In SettingListFragment");

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.actContext = activity;
		try {
			// A host that lacks either interface leaves the matching field null, because the
			// ClassCastException is caught.
			mSettingselected = (OnSettingSelectedListener) activity;
		} catch (ClassCastException e) {

		}

		try{
			mHeaderCallBack = (OnHeaderButtonClickListener) actContext;
		}catch(ClassCastException e){

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only tablets keep a visible checked row, since the detail pane is shown next to the
		// list.
		if(MobileCare.sIsTablet){
			setSelectedPosition(mCurSelPosition);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SELECTED_POSITION, mCurSelPosition);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The list is rebuilt here instead of once in onCreateView, so license or user changes
		// show up when the screen returns.
		inflateList();
		Common.initQuickAccess(1, actContext,false);
	}

	/**
	 * 
	 * This Utility method is added to inflate list values
	 * 
	 **/
	public void inflateList() {
		bindValues();
		mHelpListData = new MCSettingsAdapter(actContext,settingsParamList);
		// getListView needs the view from onCreateView, so this can only run once the view is
		// created.
		mSettingListView = getListView();
		mSettingListView.setAdapter(mHelpListData);
		mSettingListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/*
	 * binding values to settings array list
	 */
	private void bindValues() {
		// Rows are added in display order, and that order differs from the id order. Example: a
		// non-freemium phone user with the alert and operator checks both false gets ids 1, 6, 4,
		// 5, 12, 3, 9, so position 6 holds id 9.
		settingsParamList = new ArrayList<SettingParam>();
		settingsParamList.add(new SettingParam(1, actContext.getString(R.string.lbl_account_setting), actContext.getString(R.string.settings_update_phone_ets)));
		// The alerts row needs app mode 0 and an alert license that has not expired.
		if(MobileCare.getAppMode() == 0 && MCLicenseManager.isAlertEnabled() && !MCLicenseManager.isAlertsExpired()){
			settingsParamList.add(new SettingParam(2, actContext.getString(R.string.lbl_alerts_notification), actContext.getString(R.string.setting_mahage_filters)));
		}
		// Both branches add id 6; only the description string changes with the app mode.
		if(MobileCare.getAppMode() == MobileCare.APP_MODE_MC){
			settingsParamList.add(new SettingParam(6, actContext.getString(R.string.lbl_sound_settings), actContext.getString(R.string.settings_manage_notifications_with_alerts)));
		}else{
			settingsParamList.add(new SettingParam(6, actContext.getString(R.string.lbl_sound_settings), actContext.getString(R.string.settings_manage_notifications)));
		}
		if(MCLicenseManager.isOperatorUpdateEnabled() && !MCLicenseManager.isOperatorUpdateFeatureExpired()){
			settingsParamList.add(new SettingParam(15,actContext.getString(R.string.operator_settings), getString(R.string.manage_operator_setting_for_call)));
		}
		settingsParamList.add(new SettingParam(4,actContext.getString(R.string.video_setting), getString(R.string.manage_video_settings)));
		settingsParamList.add(new SettingParam(5, actContext.getString(R.string.lbl_feedback), actContext.getString(R.string.send_feedback)));
		settingsParamList.add(new SettingParam(12, actContext.getString(R.string.sales_support), actContext.getString(R.string.sales_support_setting_desc)));

		// Freemium users get two extra rows: invite (id 11) here and the video row (id 13) with an
		// empty description further down.
		if(MobileCare.getAppUser().isFreemiumUser()){
			settingsParamList.add(new SettingParam(11, actContext.getString(R.string.freemium_invite), actContext.getString(R.string.invite_co_workers)));
		}
		settingsParamList.add(new SettingParam(3, actContext.getString(R.string.lbl_diagnostics), actContext.getString(R.string.diagnose_and_send)));
		settingsParamList.add(new SettingParam(9, actContext.getString(R.string.learn_more), actContext.getString(R.string.learn_about_application)));
		if(MobileCare.getAppUser().isFreemiumUser()){
			settingsParamList.add(new SettingParam(13, actContext.getString(R.string.mobile_care_video),""));
		}
		// The About row is a list entry only on tablets; phones reach About through the options
		// menu.
		if (MobileCare.sIsTablet) {
			settingsParamList.add(new SettingParam(10, actContext.getString(R.string.lbl_about), actContext.getString(R.string.about_application)));
		}

	}

	/**
	 * Picks one of five help PDFs, makes sure a copy exists in internal storage, and asks another
	 * app to display it. Example: app mode equal to APP_MODE_MC, not mixed, a department of
	 * "Patient" on a phone gives patient_help.pdf, since the comparison ignores case.
	 */
	public static void showTutorialFile(Context ctx) {
		String helpFileName;
		if (MobileCare.getAppMode() != MobileCare.APP_MODE_MC || MobileCare.isMCUnifyMixed()) {
			helpFileName = UNIFY_HELP_FILE_NAME;
		} else{
			if (MobileCare.getAppUser().getDepartment().equalsIgnoreCase("patient")) {
				if (MobileCare.sIsTablet) {
					helpFileName = PATIENT_TABLET_HELP_FILE_NAME;
				} else {
					helpFileName = PATIENT_HELP_FILE_NAME;
				}
			} else {
				if (MobileCare.sIsTablet) {
					helpFileName = TABLET_HELP_FILE_NAME;
				} else {
					helpFileName = HELP_FILE_NAME;
				}
			}
		}
		File f = new File(ctx.getFilesDir(), helpFileName);

		// The asset is copied only once; an existing file is reused. A failed copy is only logged,
		// and the view intent is still sent.
		if (!f.exists()) {
			try {
				copyFile(ctx, f, helpFileName);
			} catch (Exception e) {
				LogAdapter.trace("Could not copy help file.", e);
			}
		}
		f.setReadable(true, false);
		try {
			Intent target = new Intent(Intent.ACTION_VIEW);
			Uri uri = null;
			// Before M a plain file URI is sent; from M on a FileProvider content URI with a read
			// grant flag is used, and the authority string must match the provider declared for
			// the app.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				uri = Uri.parse("file://" + ctx.getFilesDir() + "/" + helpFileName);
			} else {
				uri = FileProvider.getUriForFile(ctx, "com.fenranex.aconyx.mc.fileprovider", new File(ctx.getFilesDir() + "/" + helpFileName));
				target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			target.setDataAndType(uri,"application/pdf");
			ctx.startActivity(target);

		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, R.string.no_app_to_open_pdf, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies assets/help/<fileName> into the app's private files directory in 1024-byte chunks.
	 * Only outFile's name is used, so its parent directory has no effect. MODE_PRIVATE overwrites
	 * any existing file.
	 */
	public static void copyFile(Context context, File outFile, String fileName) throws IOException {

		InputStream is = context.getAssets().open("help/" + fileName);

		OutputStream os = context.openFileOutput(outFile.getName(), Context.MODE_PRIVATE);
		byte[] buf = new byte[1024];
		int readLen = 0;
		// read returns -1 at end of stream; writing only readLen bytes avoids stale bytes from the
		// previous chunk in a short final read.
		while ((readLen = is.read(buf)) != -1) {
			os.write(buf, 0, readLen);
		}
		is.close();
		os.flush();
		os.close();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MCUtil.performClickVibrate();
		// the "learn more" entry keeps the previous selection
		if(settingsParamList.get(position).getSettingItemId() == 9){
			setSelectedPosition(mCurSelPosition);
		}else{
			mCurSelPosition = position;
		}
		// The host gets the setting id, for example 9, not the position, so the position-to-id
		// mapping stays inside this fragment.
		mSettingselected.onSettingSelectedListener(settingsParamList.get(position).getSettingItemId());
	}

	/**
	 * Marks the given position as checked in the list
	 * @param sequenceNo position of check
	 */
	public void setSelectedPosition(int sequenceNo) {
		mCurSelPosition = sequenceNo;
		mSettingListView.setItemChecked(sequenceNo, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Tablets get no options menu, so the About item is a phone-only entry.
		if(MobileCare.sIsTablet){
			return;
		}
		inflater.inflate(R.menu.menu_settings, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MCUtil.performClickVibrate();
		int nId = item.getItemId();
		if (nId == R.id.about) {
			MCAbout.actionAbout(actContext, getClass().getName());
		}else if(nId == android.R.id.home){
			// Home forwards the tablet header's left-button id to the host activity, so the host
			// handles it like that button.
			mHeaderCallBack.onHeaderButtonClikListener(R.id.ic_tablet_header_left);
		}
		return super.onOptionsItemSelected(item);
	}
}
