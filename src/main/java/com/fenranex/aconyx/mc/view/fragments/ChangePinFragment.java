/*
 * Lets the user enter and confirm a new PIN, sends it to the controller on a background thread,
 * and routes the user based on the returned status code. The host activity is cast to two listener
 * interfaces when attached. onStart builds the views once and reads from the activity intent
 * whether the change is forced. changePin validates both fields before starting
 * ChangePINAsynctask, whose onPostExecute handles success, a repeated PIN or failure. The forced
 * flag decides where success leads and whether going back logs the user out or just leaves the
 * screen.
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
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;

public class ChangePinFragment extends Fragment implements View.OnClickListener {
	
	

	/** The Constant TAG. */
	private static final String TAG = ChangePinFragment.class.getSimpleName();
	
	/** The m header callback listener. */
	private EditProfileFragment.OnHeaderBackListener mHeaderCallbackListener;
	
	/** The m flagged paitent listener. */
	private FlaggedPaitentFragment.OnFlaggedPatientSearchListener mFlaggedPaitentListener;
	
	/** The is forced change. */
	private boolean isForcedChange;
	
	/** The m rePIN. */
	private EditText mNewPIN, mRePIN;
	
	/** The m sec msg. */
	private TextView mSecMsg;
	
	private Activity actContext;
	
	/** The m title left. */
	private TextView mTitleLeft;
	
	/** The m title centre. */
	private TextView mTitleCentre;
	/** The save button. */
	private Button saveButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogAdapter.debug(TAG, "In ChangePinFragment");
		View changePinView = inflater.inflate(R.layout.change_pin_screen, container, false);
		return changePinView;
	}
	
	@Override
	public void onAttach(Activity act) {
		
		super.onAttach(act);
		this.actContext = act;
		try {
			// Each cast has its own try, so an activity that implements only one interface still
			// sets the other field; a failed cast leaves that field null.
			mHeaderCallbackListener = (EditProfileFragment.OnHeaderBackListener) actContext;
		} catch (ClassCastException e) {}
		
		
		try {
		
			mFlaggedPaitentListener = (FlaggedPaitentFragment.OnFlaggedPatientSearchListener) actContext;
		} catch (ClassCastException e) {}
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// mNewPIN is null only until initViews first runs, so views are looked up once per
		// fragment instance. They are looked up through the activity, so the inflated layout must
		// already be attached.
		if(null == mNewPIN){
			initViews();
		}
		
		Intent intent = actContext.getIntent();
		if(null != intent){
			// Defaults to false when the intent has no such extra.
			isForcedChange = intent.getBooleanExtra("force_change_pin", false);
		}
		
		
	}
	
	public class ChangePINAsynctask extends AsyncTask<String, Void, Integer>{

		
		@Override
		protected Integer doInBackground(String... params) {

			// This value is returned when a network or IO exception is caught, so those cases
			// reach the generic failure branch in onPostExecute. Only 4 and 5 have their own
			// handling.
			int status = 3;
			try {
				
				status = MCController.getInstance().changePasscode(params[0]);
				
			} catch (NetworkException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return status;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			super.onPostExecute(result);
			
			// Status 4 clears the change-required flag on the app user and saves the user to
			// preferences before showing the success toast.
			if(result == 4){
				MobileCare.getAppUser().setChangePasscodeRequired(false);
				
				MCController.getInstance().saveUserInPreference(MobileCare.getAppUser());
				Toast.makeText(actContext, R.string.pscode_chngd_successfully, Toast.LENGTH_LONG).show();
				
				 // A forced change opens the home screen. Otherwise the activity finishes when
				 // there is no flagged-patient listener, and the header back callback runs when
				 // there is one.
				 if(isForcedChange){
					 
					 MCHomeScreen.actionMCHomeScreen(actContext,this.getClass().getName(),true); 
					 
				 }else{
					 // Check user came to change pin, from flagged paitent screen.
						if(mFlaggedPaitentListener == null){
						
							actContext.finish();
						}else{
							
							mHeaderCallbackListener.onHeaderBackPressed();
						}
				 }
				
				
				
			}else if(result == 5){
				Toast.makeText(actContext, R.string.pscode_mtchs_prev_pscode, Toast.LENGTH_LONG).show();
			}else{
									
				// The controller's failure reason goes on a second line of the toast.
				Toast.makeText(actContext, actContext.getString(R.string.pscode_chng_faild)+"\n"+MCController.getInstance().getPINChangeFailureReason(), Toast.LENGTH_LONG).show();
			}
			
		}
		
			
	}


	private void initViews(){
		
		mSecMsg = ((TextView)actContext.findViewById(R.id.security_message));

		mNewPIN = ((EditText) actContext.findViewById(R.id.user_new_PIN_value));
		mNewPIN.requestFocus();

		mRePIN = ((EditText) actContext.findViewById(R.id.user_rePIN_value));
		mRePIN.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Reacts only on key release. Returning false lets the field still handle the key,
				// so Enter submits without consuming the event.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						
						changePin();
					}
					 
					
				}
				return false;
			}
		});
		
	}

	/**
	 * Change pin.
	 */
	public void changePin() {
		
		String mNewPIN_s = mNewPIN.getText().toString();
		
		String mRePIN_s = mRePIN.getText().toString();

		// The trim checks treat whitespace-only input as empty, but the values compared and sent
		// stay untrimmed, so " 12" and "12" do not match.
		if (mNewPIN_s.trim().equals("")) {

			Toast.makeText(actContext,
					R.string.enter_new_pscode, Toast.LENGTH_LONG).show();
		} else if (mRePIN_s.trim().equals("")) {

			Toast.makeText(actContext,
					R.string.enter_re_pscode, Toast.LENGTH_LONG).show();
		} else if (mNewPIN_s.equals(mRePIN_s)) {
			
			new ChangePINAsynctask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNewPIN_s);
			
			
		} else {
		
			Toast.makeText(actContext,
					R.string.PIN_donot_match, Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Back button click
	 * call finish to activity.
	 */
	public void selBackButton(){
		
		 // Back during a forced change logs out without a prompt instead of leaving the screen.
		 if(isForcedChange){
			 
			 MCUtil.logOutWithoutConfirmation(actContext);
			 
		 }else{
			 // Check user came to change pin, from flagged paitent screen.
				if(mFlaggedPaitentListener == null){
				
					actContext.finish();
				}else{
					
					// The back path here only acts on tablets, where it hides the keyboard and
					// calls the header back callback.
					if(MobileCare.sIsTablet){
						MCUtil.hideKeyboard(actContext, mTitleLeft);
						mHeaderCallbackListener.onHeaderBackPressed();
					}
					
				}
		 }
		
	}


	@Override
	public void onClick(View vw) {
		
		// Setting UI click vibration.
		MCUtil.performClickVibrate();
		
		vw.getId();
		
		
	}
	

	

}
