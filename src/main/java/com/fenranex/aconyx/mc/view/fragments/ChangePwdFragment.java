/*
 * Lets the user set a new password: the two fields are checked on the main thread, then a
 * background task sends the change to MCController. On success it stores the new password locally
 * and leaves the screen. onAttach must run before onStart, because initViews finds the fields
 * through the attached activity, and the task's result handler uses the listeners and fields set
 * up there. userId comes from the launching intent's user_id extra when present, and the local
 * save falls back to the app user's id.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.HashMap;

public class ChangePwdFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "ChangePwdFragment";

	private Activity actContext;
	/**
	 * Both listener fields stay null when the host activity does not implement the matching
	 * interface.
	 */
	private EditProfileFragment.OnHeaderBackListener mEditCallbackListener;
	private FlaggedPaitentFragment.OnFlaggedPatientSearchListener mFlaggedPaitentListener;
	private String userId;
	private EditText mRePwd;
	private EditText mNewPwd;
	private Button saveButton;
	private TextView mTitleLeft, mTitleCentre;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        LogAdapter.debug(TAG,"In ChangePwdFragment");
		View layout = inflater.inflate(R.layout.change_pwd_screen, container, false);
		return layout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		initViews();
	}
	
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		actContext = context;
		
		// Both callbacks are optional; a container that does not implement them is accepted
		try {
			mFlaggedPaitentListener = (FlaggedPaitentFragment.OnFlaggedPatientSearchListener) actContext;
	    } catch (ClassCastException e) {
	        // Do nothing
	    }
		
		try {
	    	mEditCallbackListener = (EditProfileFragment.OnHeaderBackListener) actContext;
	    } catch (ClassCastException e) {
	        // Do nothing
	    }		
	}
	
	/**
	 * This method initializes all views
	 */
	private void initViews() {
	
		// Views are looked up on the activity rather than on the inflated layout, so this needs
		// the fragment's view attached, which is why it runs from onStart.
		mNewPwd = (EditText) actContext.findViewById(R.id.user_new_password_value);
		mRePwd = (EditText) actContext.findViewById(R.id.user_repassword_value);
		
		Intent intent = actContext.getIntent();
		if(intent.hasExtra("user_id")){
			userId = intent.getStringExtra("user_id");
		}
		
		mNewPwd.requestFocus();
		// Enter on the confirm field submits; checking ACTION_UP makes one key press give one
		// submission, and returning true consumes the event.
		mRePwd.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP){
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						changePwd();
						return true;

					default:
						break;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * This method is used to change the existing user password with the new password 
	 * and saves in the database
	 */
	public void changePwd() {
		String newPswd = mNewPwd.getText().toString();
		String confirmPswd = mRePwd.getText().toString();

		// Checks run in order and only the first failure is shown; blank means empty after trim,
		// but the match test compares the untrimmed text, so "abc" and "abc " do not match.
		if (newPswd.trim().equals("")) {
			Toast.makeText(actContext,
					R.string.enter_new_pswd,
					Toast.LENGTH_LONG).show();
		} else if (confirmPswd.trim().equals("")) {
			Toast.makeText(actContext,
					R.string.enter_re_pswd,
					Toast.LENGTH_LONG).show();
		} else if (!newPswd.equals(confirmPswd)) {
			Toast.makeText(actContext,
					R.string.pswds_donot_match,
					Toast.LENGTH_LONG).show();
		} else {
						// The confirmed text, equal to the new text at this point, goes as the
						// first parameter; the other three are passed on to changePassword
						// unchanged.
						new ChangePasswordAsynctask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, confirmPswd, "0",
								"", "");
		}
	} 

	private void updateChangedPassword(String newPwd){
		// Falls back to the signed-in app user's id when the intent supplied none.
		if (userId == null) userId = MobileCare.getAppUser().getUserId();
		
		// The password is stored locally in only two cases: Unify mode with OTP flag "1" saves
		// otp-status "1", and MC mode saves "0". In any other mode or flag state nothing is
		// stored.
		if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY
				&& MCController.getInstance().getOTPFlag() != null && MCController.getInstance().getOTPFlag().equalsIgnoreCase("1")) {
			HashMap<String, String> config = new HashMap<>(3);
			config.put("user-id", userId);
			config.put("password", newPwd);
			config.put("otp-status", "1");
			MCController.getInstance().saveUserInfoInDB(config);
		} else if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
			HashMap<String, String> config = new HashMap<>(3);
			config.put("user-id", userId);
			config.put("password", newPwd);
			config.put("otp-status", "0");
			MCController.getInstance().saveUserInfoInDB(config);
		}
	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		v.getId();
	}
	
	/**
	 * This class is used to change the password of the existing user in the background
	 */
	public class ChangePasswordAsynctask extends AsyncTask<String, Void, Integer> {

		private String newPwd = null;
		@Override
		protected Integer doInBackground(String... params) {
			// Result stays 0 when changePassword throws, which onPostExecute treats as a failure.
			Integer result = 0;
			newPwd = params[0];
			try {
				result = MCController.getInstance().changePassword(userId, params[0], params[1], params[2], params[3]);
			} catch (NetworkException e) {
				LogAdapter.trace("ChangePasswordAsynctask", e);
			} catch (IOException e) {
				LogAdapter.trace("ChangePasswordAsynctask", e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Codes from changePassword: 1 means changed, 2 means the new password equals the
			// previous one, anything else is a failure.
			if (result == 1) {
				updateChangedPassword(newPwd);
				
				Toast.makeText(actContext, R.string.pswd_chngd_successfully,
						Toast.LENGTH_LONG).show();

				// With no flagged-patient listener the activity is closed; otherwise the
				// header-back callback returns to the previous screen, which needs the host to
				// implement both interfaces.
				if(mFlaggedPaitentListener == null) {
					actContext.finish();
				} else {
					mEditCallbackListener.onHeaderBackPressed();
				}
			} else if (result == 2){
				Toast.makeText(actContext, R.string.pswd_mtchs_prev_pswd, Toast.LENGTH_LONG).show();
			} else {
				// The server's reason is appended only when it is non-null, non-empty and not the
				// literal text "null"; the duration 1 equals Toast.LENGTH_LONG.
				if (MCController.getInstance().getPwdChangeFailureReason() != null
						&& !MCController.getInstance().getPwdChangeFailureReason().isEmpty()
						&& !MCController.getInstance().getPwdChangeFailureReason().equals("null")) {
					Toast.makeText(
							actContext,
							actContext.getString(R.string.pswd_chng_faild)
									+ "\n"
									+ MCController.getInstance().getPwdChangeFailureReason(), 1).show();
				} else {
					Toast.makeText(actContext, R.string.pswd_chng_faild, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
