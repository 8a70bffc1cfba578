/*
 * Loads user configuration parameters in the background, builds one inflated row per parameter
 * into a vertical layout, and sends the edited values back when the user taps save. Each onResume
 * clears the layout and the holder list and starts PopulateUserConfigurationAsyncTask. Its
 * onPostExecute runs prepareDataList and then setSettingDynamicScreen, which calls setValues once
 * per row. setValues records each user-config row's holder in mArrayListHolder with its key and
 * editable type. The save listener reads those holders back into one key/value map per row and
 * hands them to UpdateUserConfigurationAsyncTask. The progress dialog field is shared by the
 * populate task's pre- and post-execute steps.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.helper.MCUserSettingHolder;
import com.fenranex.aconyx.mcf.configuration.ConfigurationParameter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MCUserSeting extends BaseActivity implements View.OnClickListener{

	private MCCustomProgressDialog mPopulateSetingDialog;

	private PopulateUserConfigurationAsyncTask mPopulateTask;
	
	private TextView mTitleLeft;
	private TextView mTitleCentre;
	private TextView mTitleRight;

	/**
	 * Holds only the row holders for parameter type 2, in the order their rows were built. It is
	 * cleared on each reload so that save reads exactly the rows on screen.
	 */
	private final ArrayList<MCStaticClasses.SettingListHolder> mArrayListHolder = new ArrayList<MCStaticClasses.SettingListHolder>();
	
	/**
	 * Most recent map returned by the populate task, stored before the rows are built.
	 */
	private HashMap<String, ConfigurationParameter> mConfigParamsList;

	protected ArrayList<MCUserSettingHolder> mSettingListData;
	private LinearLayout mSettingLayout;
	private LayoutInflater mInflater;

	private MCUserSettingHolder mListDataHolder;
	protected ListAdapter mNewConfigurationListAdapter;
	
	/** Launches the user settings screen from the context supplied. */
	public static void actionMCSetting(Context context,
			String singleMessageAsString) {
		Intent i = new Intent(context, MCUserSeting.class);
		// The new-task flag lets this be called with a context that is not an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_setting_screen);
		
		mTitleLeft = (TextView) findViewById(R.id.title_left_view);
		// The back arrow is drawn at the left of the left title, and tapping that title finishes
		// the screen.
		Drawable backImage = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(backImage, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);
		
		mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
		mTitleCentre.setText(R.string.lbl_param_user_settings);

		mTitleRight = (TextView) findViewById(R.id.title_right_view);
		mTitleRight.setText(R.string.save);

		mTitleLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mTitleRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				
				// Builds one single-entry map per editable row. For example, a text row with key K
				// and text "abc" gives {K="abc"}, and a checked toggle gives {K="1"}.
				ArrayList<HashMap<String, String>> userConfigParamList = new ArrayList<HashMap<String, String>>();
				if(userConfigParamList.size() > 0)
					userConfigParamList.clear();
				
				for(int i = 0; i < mArrayListHolder.size(); i++)
				{
					HashMap<String, String> userConfigurationMap = new HashMap<String, String>();

					String key = mArrayListHolder.get(i).getMainKey();
					String value = null;
					// The editable type is set by setValues: 1 is the text field, 2 the toggle and
					// 3 the spinner. Any other value leaves value null, and the key is still
					// added.
					switch(mArrayListHolder.get(i).getEditableType())
					{
					case 1:
						value = mArrayListHolder.get(i).rightTextField.getText().toString() ;
						break;
					case 2:
						value = (mArrayListHolder.get(i).rightToggleButton.isChecked()) ? "1" : "0" ;
						break;
					case 3:
						value = mArrayListHolder.get(i).rightSpnner.getSelectedItem().toString() ;
						break;
					}
					userConfigurationMap.put(key, value);
					userConfigParamList.add(userConfigurationMap);
				}

				// The updates run off the UI thread on the shared thread pool, and the task
				// reports the outcome in a toast.
				new UpdateUserConfigurationAsyncTask(userConfigParamList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		 // Reloading on every resume refreshes the rows from the controller each time the screen
		 // comes back to the front.
		 settingUserConfiguration();
	}
	
	private void settingUserConfiguration() {
		mSettingLayout = (LinearLayout) findViewById(R.id.main_layout);
		// Old rows and holders are removed first so that each resume does not append a second copy
		// of the rows.
		if (mSettingLayout.getChildCount() > 0) {
			mSettingLayout.removeAllViews();
		}
		mArrayListHolder.clear();
		if (mPopulateTask != null) {
			// cancel(false) lets a running load finish its background work, but AsyncTask then
			// calls onCancelled instead of onPostExecute. A stale result therefore never adds
			// rows.
			mPopulateTask.cancel(false);
		}
		mPopulateTask = new PopulateUserConfigurationAsyncTask();
		mPopulateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void prepareDataList(HashMap<String, ConfigurationParameter> configParams) {
		// Read-only (type 1) rows are inserted at index 0, so they come before user-config rows,
		// in reverse iteration order. For example, keys A(1), B(2), C(1) visited in that order
		// give [C, A, B]. HashMap iteration order is unspecified, and other types are skipped.
		mSettingListData = new ArrayList<MCUserSettingHolder>();
		if (mSettingListData.size() > 0)
			mSettingListData.clear();

		for (String currentkey: configParams.keySet())
		{
			switch(configParams.get(currentkey).getParameterType())
			{
			case 1:	// Read-only parameter, listed first
				mListDataHolder = new MCUserSettingHolder(currentkey, configParams.get(currentkey));
				mSettingListData.add(0, mListDataHolder);
				break;
				
			case 2:	// User Config
				mListDataHolder = new MCUserSettingHolder(currentkey, configParams.get(currentkey));
				mSettingListData.add(mListDataHolder);
				break;
				
			default:
				break;
			}
		}	
	}

	private void setSettingDynamicScreen() {

		// An empty list shows a "no settings" toast instead of rows.
		if (mSettingListData.size() > 0) {

			for (int i = 0; i < mSettingListData.size(); i++) {
				mInflater = getLayoutInflater();
				// The row is inflated without a parent and then added at position i, so the rows
				// appear in list order.
				View view = mInflater.inflate(R.layout.diagnostic_list_row, null);

				mSettingLayout.addView(view, i);

				// Each pass overwrites the layout's tag, so after the loop it holds the last row's
				// key.
				mSettingLayout.setTag(mSettingListData.get(i).getKey());

				MCStaticClasses.SettingListHolder holder = new MCStaticClasses.SettingListHolder();

				holder.lefttext = (TextView) view.findViewById(R.id.row_left_text);
				holder.rightText = (TextView) view.findViewById(R.id.row_right_text);
				holder.rightToggleButton = (ToggleButton) view.findViewById(R.id.row_right_button);
				holder.rightTextField = (EditText) view.findViewById(R.id.row_right_text_field);
				holder.rightSpnner = (Spinner) view.findViewById(R.id.row_right_spinner);
				
				setValues(i, holder);
			}

		} else {
			Toast.makeText(MCUserSeting.this, getString(R.string.no_setting_found), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Fills one row from mSettingListData[index]. Type 1 shows the name and value as plain text.
	 * Type 2 picks the text field, toggle or spinner by display type, compared case-insensitively,
	 * and makes only that widget visible.
	 */
	private void setValues(int index, MCStaticClasses.SettingListHolder holder) {

		MCUserSettingHolder dataHolder = mSettingListData.get(index);
		ArrayAdapter<String> adapter;
		switch(dataHolder.getParameterType())
		{
		case 1: // Read-only value
			holder.lefttext.setText(dataHolder.getDisplayName());
			holder.lefttext.setVisibility(TextView.VISIBLE);
			holder.rightText.setText(dataHolder.getValue());
			holder.rightText.setVisibility(TextView.VISIBLE);
			break;

		case 2: // User config Data
			if(dataHolder.getDisplayType().equalsIgnoreCase("TEXTFIELD"))
			{
				holder.lefttext.setText(dataHolder.getDisplayName());
				holder.lefttext.setVisibility(TextView.VISIBLE);
				holder.rightTextField.setText(dataHolder.getValue());
				holder.rightTextField.setVisibility(EditText.VISIBLE);
				holder.setEditableType(1);
			}
			else if(dataHolder.getDisplayType().equalsIgnoreCase("BOOLEAN"))
			{
				holder.lefttext.setText(dataHolder.getDisplayName());
				holder.lefttext.setVisibility(TextView.VISIBLE);
				// Only the exact string "1" checks the toggle, so values such as "0" or "true"
				// leave it unchecked.
				holder.rightToggleButton.setChecked((dataHolder.getValue().equals("1")) ? true : false);
				holder.rightToggleButton.setVisibility(EditText.VISIBLE);
				holder.setEditableType(2);
			}
			else if(dataHolder.getDisplayType().equalsIgnoreCase("DROPDOWN"))
			{
				holder.lefttext.setText(dataHolder.getDisplayName());
				holder.lefttext.setVisibility(TextView.VISIBLE);
				String[] spinnerlist = dataHolder.getPredefinedValue();
				adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerlist);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.rightSpnner.setAdapter(adapter);
				holder.rightSpnner.setVisibility(EditText.VISIBLE);
				// Selects the first entry equal to the stored value. If none matches, the spinner
				// keeps its default first position.
				for(int i= 0; i < spinnerlist.length; i++)
				{
					if(spinnerlist[i].equals(dataHolder.getValue()))
					{
						holder.rightSpnner.setSelection(i);
						break;
					}
				}
				holder.setEditableType(3);
			}
			// This runs for every type 2 row, even when the display type matched none of the three
			// branches.
			holder.setMainKey(dataHolder.getKey());
			mArrayListHolder.add(holder);
		}
	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();

		v.getId();
	}

	public class PopulateUserConfigurationAsyncTask extends
			AsyncTask<String, Void, HashMap<String, ConfigurationParameter>> {

		/**
		 * A value above zero makes onPostExecute show an authentication failure with this code and
		 * skip building rows.
		 */
		int errorCode = 0;
		String errorMessage = null;

		@Override
		protected HashMap<String, ConfigurationParameter> doInBackground(
				String... params) {

			HashMap<String, ConfigurationParameter> configParams = null;
			try {

				// Runs on the background thread; onPostExecute fills mSettingListData and builds
				// the views on the UI thread.
				configParams = MCController.getInstance().getAllUserConfigParams();

			} catch (Exception e) {
				// The error is kept so onPostExecute can show it.
				e.printStackTrace();
				errorMessage = e.toString();

			}

			// Returns null when the controller call threw.
			return configParams;

		}

		@Override
		protected void onPostExecute(HashMap<String, ConfigurationParameter> result) {
			super.onPostExecute(result);

			// This path dismisses the dialog itself because it returns before the shared dismissal
			// below.
			if (errorCode > 0) {
				Toast.makeText(MCUserSeting.this, getString(R.string.authentication_failed) + "\nErrorCode: " + errorCode, Toast.LENGTH_LONG).show();

				if (mPopulateSetingDialog != null && mPopulateSetingDialog.isShowing()) {
					mPopulateSetingDialog.dismiss();
				}

				return;
			}

			// With a null result, the toast shows the exception text when one was caught, and
			// otherwise the "no settings" message.
			if (result != null) {
				mConfigParamsList = result;
				prepareDataList(result);
				setSettingDynamicScreen();
			} else {
				Toast.makeText(MCUserSeting.this, errorMessage != null ? errorMessage : getString(R.string.no_setting_found), Toast.LENGTH_LONG).show();
			}

			// The dialog is dismissed after both a successful load and a null result.
			if (mPopulateSetingDialog != null && mPopulateSetingDialog.isShowing()) {
				mPopulateSetingDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// If a dialog is already showing, for example from an earlier load still in progress,
			// it is reused so that only one appears.
			if (mPopulateSetingDialog != null && mPopulateSetingDialog.isShowing()) {
				return;
			}

			mPopulateSetingDialog = new MCCustomProgressDialog(MCUserSeting.this, false, R.string.populate_setting_progress);
			mPopulateSetingDialog.show();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}	
	
	/**
	 * Sends each single-entry map from the save button to the controller in order, then reports
	 * success or failure in a toast.
	 */
	public class UpdateUserConfigurationAsyncTask extends AsyncTask<Void, Void, Boolean> {

		ArrayList<HashMap<String, String>> userConfigurationList = new ArrayList<HashMap<String, String>>();
		
		public UpdateUserConfigurationAsyncTask(ArrayList<HashMap<String, String>> userConfigurationList) {
			super();
			this.userConfigurationList= userConfigurationList;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Every map is still sent after a failure, and any single NetworkException or
			// IOException makes the overall result false. Other exceptions are not caught here.
			boolean successfulUpdate = true;

			for(int i = 0; i < userConfigurationList.size(); i++)
			{
				try {
					MCController.getInstance().updateUserConfigurations(userConfigurationList.get(i));
				} catch (NetworkException e) {
					e.printStackTrace();
					successfulUpdate = false;
				} catch (IOException e) {
					e.printStackTrace();
					successfulUpdate = false;
				}
			}						
			return successfulUpdate;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(MCUserSeting.this, getString(R.string.user_config_updated_successfully), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(MCUserSeting.this, getString(R.string.error_updating_user_config), Toast.LENGTH_LONG).show();
			}
		}

	}
	

}
