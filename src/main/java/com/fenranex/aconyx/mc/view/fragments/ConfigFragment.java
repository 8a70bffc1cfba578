/*
 * Configures the app for a domain the user types. On each start it checks device compatibility,
 * and a failed check shows a dialog that closes the activity. Submitting the domain, by button or
 * Enter, runs ConfigurationAsyncTask, which asks the primary provisioning endpoint for
 * configuration options and falls back to the secondary one, keeping the outcome in the shared
 * fields mConfigOptions and mConfigAdapter. On a non-empty result one entry goes to
 * MCController.configure, the activity finishes and authentication starts; errors and empty
 * results are reported in dialogs or toasts. A progress dialog held in mConfigDialog covers the
 * request.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.helper.MCConfigAdapter;
import com.fenranex.aconyx.mc.view.helper.MCConfigDataHolder;
import com.fenranex.aconyx.mcf.configuration.ConfigurationAdapter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ConfigFragment extends Fragment {

	private static final String TAG = "ConfigFragment";
	private Activity actContext;
	/**
	 * Last fetched options: each outer key maps to a settings map. The background task writes this
	 * field and also returns it.
	 */
	private HashMap<String, HashMap<String, String>> mConfigOptions = null;
	private EditText mEdtConfigDomain;
	private MCCustomProgressDialog mConfigDialog;
	private Button mBtnConfigure;
	private LinearLayout mMoreLayout;
	private ConfigurationAdapter mConfigAdapter = null;

	protected ListView mConfigurationList;
	protected ArrayList<MCConfigDataHolder> mConfifurationListData;
	protected MCConfigAdapter mConfigurationListAdapter;
	protected MCConfigDataHolder mListDataHolder;
	private boolean mIsStatusAvailable;

	/**
	 * 1,048,576 bytes, used to convert free storage to megabytes.
	 */
	public final static long SIZE_MB = 1024 * 1024;

	/**
	 * Result codes of checkDeviceCompatibility; a code not listed here, such as 0, goes to the
	 * switch's default branch.
	 */
	private static final int SIP_NOT_SUPPORTED = 2;
	private static final int SD_CARD_NOT_AVAILABLE = 4;
	private static final int SD_SPACE_NOT_AVAILABLE = 5;
	private static final int GOOGLE_ACCOUNT_MISSING = 3;
	private static final int COMPATIBLE = 1;
	private static final int FCM_NOT_SUPPORTED = 6;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        LogAdapter.debug(TAG,"In ConfigFragment");
		View layout = inflater.inflate(R.layout.confuguration_screen, container, false);
		return layout;
	}
	
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		actContext = context;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The flag keeps its previous value, false on a new instance, when the intent lacks the
		// extra.
		if(actContext.getIntent().hasExtra("status_available")){
			mIsStatusAvailable = actContext.getIntent().getBooleanExtra("status_available", false);
		}
		initViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * This method initializes all the views 
	 */
	private void initViews() {
	
		// Views are found through the activity, so the fragment's layout must already be attached,
		// hence the call from onStart; the listeners are set again on each start.
		mEdtConfigDomain = (EditText) actContext.findViewById(R.id.configure_domain_value);

		mEdtConfigDomain.requestFocus();
		mBtnConfigure = (Button) actContext.findViewById(R.id.configureBtn);
		mBtnConfigure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				registerDomain();
			}
		});
		
		// Only the key-up of Enter submits, so one press sends one request, and the event is
		// consumed.
		mEdtConfigDomain.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP){
					switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
						registerDomain();
						return true;

					default:
						break;
					}
				}
				return false;
			}
		});
		
		// Builds the adapter for the primary endpoint up front; the background task clears and
		// rebuilds it before fetching.
		mConfigAdapter = ConfigurationAdapter.getInstance(actContext.getBaseContext(),
				"https://primary.cloud.example/commonprov/Device");
		
		//check for device compatibility
		int status = checkDeviceCompatibility();
		// COMPATIBLE and FCM_NOT_SUPPORTED both let the user go on; every other code shows a
		// dialog whose confirm button finishes the activity. Messages use the Unify app name in
		// Unify or mixed mode and the MC name otherwise.
		switch (status) {
		case COMPATIBLE:
		case FCM_NOT_SUPPORTED:
			break;

		case SIP_NOT_SUPPORTED:
			if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
				showAlertDialog(actContext.getString(R.string.sip_not_supported_error, actContext.getString(R.string.unify_app_name)));
			} else {
				showAlertDialog(actContext.getString(R.string.sip_not_supported_error, actContext.getString(R.string.mc_app_name)));
			}
			break;

		case GOOGLE_ACCOUNT_MISSING:
			showAlertDialog(actContext.getString(R.string.google_account_missing_error));
			break;

		case SD_CARD_NOT_AVAILABLE:
			showAlertDialog(actContext.getString(R.string.sd_card_missing_error));
			break;

		case SD_SPACE_NOT_AVAILABLE:
			showAlertDialog(actContext.getString(R.string.sd_card_space_error));
			break;

		default:
			if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
				showAlertDialog(actContext.getString(R.string.device_not_supported_error, actContext.getString(R.string.unify_app_name)));
			} else {
				showAlertDialog(actContext.getString(R.string.device_not_supported_error, actContext.getString(R.string.mc_app_name)));
			}
			
			break;
		}
	}
	
	/**
	 * This class is used to get all the details required for the domain for authentication
	 * based on the entered domain in the background 
	 */
	public class ConfigurationAsyncTask extends AsyncTask<String, Void, HashMap<String, HashMap<String, String>>>{
		
		/**
		 * Domain sent to the server; errorMessage and errorCode describe a failed attempt and are
		 * reset by a later successful one.
		 */
		String configurationDomain;
		String errorMessage = null;
		int errorCode = 0;
		
		public ConfigurationAsyncTask(String configurationUrl) {
			configurationDomain = configurationUrl;
		}
		
		/**
		 * This method gets the configuration details from the server
		 * 
		 * @param configurationURL
		 * @return boolean
		 */
		private boolean getConfigurations(String configurationURL){
			
			// Returns true only for a non-null, non-empty map. An exception leaves result false
			// with the error recorded; an IOException sets only the message, which onPostExecute
			// uses to pick the generic text when the code is 0.
			boolean result = false;
			try{
				mConfigAdapter = ConfigurationAdapter.getInstance(MobileCare.app,
						configurationURL);
					
					mConfigOptions = mConfigAdapter.getConfigOptionsFromServer(configurationDomain);
					
					result = mConfigOptions != null && !mConfigOptions.isEmpty();
					errorMessage = null;	
					errorCode = 0;
				} catch(NetworkException ne){
					errorCode = ne.getErrorCode();
					errorMessage = ne.getMessage();
					LogAdapter.trace("NetworkException in config loading", ne);
				} catch(IOException ie){
					errorMessage = ie.getMessage();
					LogAdapter.trace("IOException in config loading", ie);
				}
			
				// Every failed attempt clears the adapter, so the next attempt calls getInstance
				// after a clear.
				if(!result){
					ConfigurationAdapter.clearInstance();
				}
			
				return result;
		}
		
		@Override
		protected HashMap<String, HashMap<String, String>> doInBackground(
				String... params) {
			
			// Fallback example: if the primary call throws or returns an empty map, the secondary
			// is tried. If that call succeeds without an exception, the earlier error is cleared
			// and its options are returned.
			ConfigurationAdapter.clearInstance();
			
			if(!getConfigurations("https://primary.cloud.example/commonprov/Device")){

				LogAdapter.debug(TAG, "Could not fetch config from - https://primary.cloud.example/commonprov/Device");
				
				LogAdapter.debug(TAG,
						"Now fetching config from - https://secondary.cloud.example/commonprov/Device");
				getConfigurations("https://secondary.cloud.example/commonprov/Device");
			}

			return mConfigOptions;
		}
		
		@Override
		protected void onPostExecute(HashMap<String, HashMap<String, String>> result) {
			super.onPostExecute(result);
			
			// An error from the last attempt wins over any options; errorCode above 0 comes only
			// from a NetworkException and shows the code and reason, otherwise a generic message
			// is shown.
			if(errorMessage != null){
				if(errorCode > 0){
					String errorMsg = actContext.getString(R.string.config_fetch_error) +"\n"+
							actContext.getString(R.string.errorCode) + 
							" "+errorCode+
							actContext.getString(R.string.reason) + errorMessage;
					
					final MCCustomDialog alertDialog = new MCCustomDialog(
							actContext, MCCustomDialog.TYPE_INFO, true,
							errorMsg);
					alertDialog.setConfirmationText(R.string.ok);
					alertDialog.setOnConfirmationListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					
					alertDialog.show();
				} else {
					String errorMsg = actContext.getString(R.string.config_fetch_error) +" "+ 
					 getString(R.string.global_err);
					
					final MCCustomDialog alertDialog = new MCCustomDialog(
							actContext, MCCustomDialog.TYPE_INFO, true,
							errorMsg);
					alertDialog.setConfirmationText(R.string.ok);
					alertDialog.setOnConfirmationListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					
					alertDialog.show();
				}
				
				if (mConfigDialog != null && mConfigDialog.isShowing()) {
					mConfigDialog.dismiss();
				}
				return;
			}
			
			if (mConfigDialog != null && mConfigDialog.isShowing()) {
				mConfigDialog.dismiss();
			}

			// Null here means no attempt produced a map and no error message was recorded, for
			// example when the server call returned null without throwing.
			if(result == null){
				Toast.makeText(actContext, actContext.getString(R.string.config_fetch_error), Toast.LENGTH_LONG).show();
				return;
			}

			if (result.size() > 0) {
				Set<String> keys = result.keySet();
				Iterator<String> keyItr = keys.iterator();
					
				// Only the first entry yielded by the key iterator is applied; HashMap iteration
				// order is not defined, so with several keys which one is used is unspecified.
				if (keyItr.hasNext()) {
					String key = keyItr.next();
					HashMap<String, String> map = result.get(key);
					MCController.getInstance().configure(map);
				}
				
				Toast.makeText(actContext, actContext.getString(R.string.service_configure_success), Toast.LENGTH_LONG).show();
				
				// Hide soft keyboard before going to another activity
				MCUtil.hideKeyboard(actContext, mEdtConfigDomain);
				// The keyboard is hidden before finish so it does not stay over the next screen;
				// the authenticate screen is started with this task's class name as the caller.
				actContext.finish();
				MCAuthenticate.actionMCAuthenticate(actContext, getClass().getName());
			}
			else {
				
				// An empty map means the domain is not known: Unify or mixed mode shows a toast,
				// MC mode a dialog.
				if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
					String errorMsg = actContext.getString(
							R.string.invalid_domain_message, actContext.getString(R.string.unify_app_name));
					
					Toast.makeText(actContext, errorMsg, Toast.LENGTH_LONG).show();
				} else {
					String errorMsg = actContext.getString(
							R.string.invalid_domain_message, actContext.getString(R.string.mc_app_name));
					
					final MCCustomDialog alertDialog = new MCCustomDialog(
							actContext, MCCustomDialog.TYPE_INFO, true,
							errorMsg);
					alertDialog.setConfirmationText(R.string.ok);
					alertDialog.setOnConfirmationListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					
					alertDialog.show();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// A progress dialog that is already showing is reused, so repeated submissions do not
			// stack dialogs, though each one still starts a request.
			if (mConfigDialog != null && mConfigDialog.isShowing()) {
				return;
			}
			
			mConfigDialog = new MCCustomProgressDialog(
					actContext, false, actContext.getString(R.string.configuration_progress));
			mConfigDialog.show();
		}
	}
	
	/**
	 * This method is used to initiate the sign in process and 
	 * get the configuration for the entered domain
	 */
	private void registerDomain() {
		
		// Input is trimmed, so whitespace-only text counts as empty and gives the toast instead of
		// a request.
		String configDomainURL = mEdtConfigDomain.getText().toString().trim();

		if (configDomainURL.length() > 0) {
			new ConfigurationAsyncTask(configDomainURL).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR    
			);
		} else {
			Toast.makeText(
					actContext,
					getString(R.string.empty_domain_message),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private int checkDeviceCompatibility(){
		
		// Checks run in this order and the first one that fails decides the code; the tablet case
		// returns 0, which has no named constant and shows the generic not-supported dialog.
		if (MobileCare.sIsTablet  && this.getString(R.string.app_version).startsWith("1.7.5")) {
			// Tablets are not supported on version 1.7.5
			return 0;
		} else if (!isGoogleAccountConfigured()) {
			return GOOGLE_ACCOUNT_MISSING;
		} else if (!isSDCardPresent()) {
			return SD_CARD_NOT_AVAILABLE;
		} else if (!isSpaceOnSDCard()) {
			return SD_SPACE_NOT_AVAILABLE;
		} else if(!isFCMSupported()){
			return FCM_NOT_SUPPORTED;
		} else {
			return COMPATIBLE;
		}
	}
	
	private boolean isSDCardPresent() {
		return (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED));
	}
	
	/**
	 * Free space is available blocks times block size, in MB: 5,000 blocks of 4,096 bytes give
	 * 20,480,000 bytes, about 19.53 MB, which is below the 20 MB minimum, so false. Any exception,
	 * such as from a null directory, leaves the result true.
	 */
	private boolean isSpaceOnSDCard() {

		boolean status = true;
		
		try {
			File path = MobileCare.app.getExternalFilesDir(null);
			StatFs stat = new StatFs(path.getPath());

			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			double availableSizeInMB = (double)(availableBlocks * blockSize) / SIZE_MB;
			
			// At least 20 MB of free space is required
			if (availableSizeInMB < 20.0) {
				status = false;
			}
		} catch(Exception e){
			// do nothing status is true
		}
		
		return status;
	}

	private boolean isFCMSupported() {

		boolean status = true;
		return status;
	}

	private boolean isGoogleAccountConfigured() {
		// The account is always treated as configured

		boolean status = true;

		return status;
	}
	
	/**
	 * This dialog is used to display the alert message
	 * @param msg message to display
	 */
	private void showAlertDialog(final String msg){
		
		// The dialog title is the app name for the current mode; confirming dismisses it and
		// finishes the activity, so any failed compatibility check ends the screen.
		MCCustomDialog alertDialog = null;
		if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
			alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_INFO,
					false, actContext.getString(R.string.unify_app_name), msg);
		} else {
			alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_INFO,
					false, actContext.getString(R.string.mc_app_name), msg);
		}
		
		final MCCustomDialog finalAlrtDlg = alertDialog;
		alertDialog.setConfirmationText(R.string.ok);
		alertDialog.setOnConfirmationListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				finalAlrtDlg.dismiss();
				actContext.finish();
			}
		});
		
		// Showing is posted to the UI thread, so the method also works when called from another
		// thread.
		actContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				finalAlrtDlg.show();
			}
		});
	}	
}
