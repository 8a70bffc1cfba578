/*
 * Sets a new password together with a security question and answer, then moves the user on to the
 * next screen. Tapping the question field fetches the questions in
 * GetSecurityQuestionListAsyncTask and shows them in a popup whose selection fills
 * mSecurityQuestionId. Save, or Enter on the confirmation field, runs changePassword, which
 * validates the input and starts ChangePasswordAsynctask with mode "1". On success the task clears
 * the change-password-required flag, saves the user to preferences and to the database through
 * updateChangedPassword, then opens the PIN-change screen or the home screen and finishes the
 * activity. Cancel logs the user out.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCChangePIN;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.userprofile.SecurityQuestions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Views are bound from the host activity in onStart, so click and key handlers assume onAttach and
 * onStart have already run.
 */
public class SetPwdFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "SetPwdFragment";

	private Activity actContext;
	private EditText mNewPwd;
	private EditText mRePwd;
	private Button mOkBtn;
	private Button mCancelBtn;
	private TextView mSecurityQuestion;
	private TextView mSecurityAnswer;
	/**
	 * Used only during an item click and reset to -1 right after, so it never holds a selection
	 * between clicks.
	 */
	private int secQuesSelPos = -1;
    private PopupWindow mQuestionSelectorPopup;
    
    /**
     * Null until a question is picked, and changePassword refuses to submit while it is null or
     * the empty string.
     */
    private String mSecurityQuestionId;
    private MCCustomProgressDialog mCustomProgressDialog;

	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	        LogAdapter.debug(TAG, "In SetPasswordFragment");
	        View view = inflater.inflate(R.layout.popup_change_password, container, false);
	        return view;
	    }
	 
	 
	 @Override
	public void onStart() {
		super.onStart();
		// The widgets are looked up through the activity, whose hierarchy contains this fragment's
		// layout only after it has been attached, so lookup waits until onStart.
		initViews();
	}

	@Override
	public void onAttach(Activity content) {
		super.onAttach(content);
		// Kept for toasts, dialogs, navigation, logout and finish().
		actContext = content;
	}

		private void initViews(){
			mSecurityQuestion =(TextView)actContext.findViewById(R.id.security_question);
			mSecurityQuestion.setOnClickListener(this);
			mSecurityAnswer = (EditText)actContext.findViewById(R.id.security_answer);
			mNewPwd =(EditText)actContext.findViewById(R.id.new_password);
			mRePwd =(EditText)actContext.findViewById(R.id.conform_password);
			mRePwd.setOnKeyListener(new View.OnKeyListener() {
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
	                // Only the key-up event of Enter submits and is consumed; every other key
	                // returns false so normal typing in the field still works.
	                if (event.getAction() == KeyEvent.ACTION_UP) {
	                    switch (keyCode) {
	                        case KeyEvent.KEYCODE_ENTER:
	                        	changePassword();
	                            return true;
	                        default:
	                            break;
	                    }
	                }
	                return false;
	            }
	        });
			mOkBtn =(Button) actContext.findViewById(R.id.change_pwd_ok);
			// The shared change-password layout's OK button is relabelled as Save for this screen.
			mOkBtn.setText(R.string.save);
			mOkBtn.setOnClickListener(this);
			mCancelBtn =(Button) actContext.findViewById(R.id.change_pwd_cancel);
			mCancelBtn.setOnClickListener(this);
		}
		
		private void changePassword(){
			String newPwd = mNewPwd.getText().toString();
			String rePwd = mRePwd.getText().toString();
			// The mode is always 1, sent as the string "1".
			int mode= 1;
			String change_pwd_mode = Integer.toString(mode);
			String security_answer = mSecurityAnswer.getText().toString().trim();
			
			// Each field is trimmed only for this emptiness check, so "   " is rejected, while a
			// new password such as " abc " is later sent with its spaces.
			if (newPwd.trim().equals("") || rePwd.trim().equals("") || security_answer.trim().equals(""))
				Toast.makeText(actContext, R.string.err_msg_empty_data, Toast.LENGTH_SHORT).show();
			else if (mSecurityQuestionId == null)
				Toast.makeText(actContext, R.string.select_sec_question, Toast.LENGTH_SHORT).show();
			else{
			
				 if (newPwd.equals("") && rePwd.equals(""))
					Toast.makeText(actContext, R.string.enter_new_pswd, Toast.LENGTH_LONG).show();
				 else if (newPwd.equals(rePwd)){
					 if(!mSecurityQuestionId.equals("")){
					 		if(mSecurityAnswer.getText().toString().length()>0)
				             new ChangePasswordAsynctask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ rePwd, change_pwd_mode, mSecurityQuestionId,security_answer});
				 		else
					 		Toast.makeText(actContext, R.string.give_sec_answer, Toast.LENGTH_LONG).show();
					 	}
					 else{
						 Toast.makeText(actContext, R.string.select_sec_question, Toast.LENGTH_LONG).show(); 
					 }
				 }
				 else
					 Toast.makeText(actContext, R.string.pswd_did_not_match, Toast.LENGTH_LONG).show();
			}
		}
		    
		    /**
		     * Stores the new password locally only in two cases: unify mode with an OTP flag of
		     * "1" (case-insensitive) saves otp-status "1", and MC mode saves otp-status "0". Any
		     * other mode, or unify mode without that flag, saves nothing.
		     */
		    private void updateChangedPassword(String newPwd){
		    	  // The flag is null-checked before equalsIgnoreCase, so a missing flag falls
		    	  // through to the MC-mode check.
		    	  if(MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY && (MCController.getInstance().getOTPFlag() != null && MCController.getInstance().getOTPFlag().equalsIgnoreCase("1"))){
		        	  HashMap<String, String> userInfo = new HashMap<>(3);
		              userInfo.put("user-id", MobileCare.getAppUser().getUserId());
					  userInfo.put("password", newPwd);
					  userInfo.put("otp-status", "1");
					  
					  MCController.getInstance().saveUserInfoInDB(userInfo);
					  
		          }else if(MobileCare.getAppMode() == MobileCare.APP_MODE_MC){
		        	  HashMap<String, String> userInfo = new HashMap<>(3);
		              userInfo.put("user-id", MobileCare.getAppUser().getUserId());
					  userInfo.put("password", newPwd);
					  userInfo.put("otp-status", "0");
					  
					  MCController.getInstance().saveUserInfoInDB(userInfo);
		          }
		       }    		

		    
		    private void questionListPopup(final ArrayList<SecurityQuestions> questionList){
		        final LayoutInflater inflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        
		        // Unlike the security-question screen, this always uses the phone layout, and only
		        // the popup width and position change on tablets.
		        View view = inflater.inflate(R.layout.all_tone_screen, null);
		        // The popup is focusable so it takes key and touch input until it is dismissed.
		        if (MobileCare.sIsTablet)mQuestionSelectorPopup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		        else mQuestionSelectorPopup = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		        // The empty background drawable lets setOutsideTouchable dismiss the popup when
		        // the user taps outside it.
		        mQuestionSelectorPopup.setBackgroundDrawable(new BitmapDrawable());
		        mQuestionSelectorPopup.setOutsideTouchable(true);

		        
		        TextView mBanner = (TextView) view.findViewById(R.id.banner);
		        ListView mAllQuestionList = (ListView) view.findViewById(R.id.all_tone_list);
		        mAllQuestionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		        mAllQuestionList.setItemsCanFocus(true);
		        
		        
		        // Array order matches questionList, so the clicked position indexes straight back
		        // into it for the id.
		        String[] mQuestionList = new String[questionList.size()];
		        for (int i = 0; i < questionList.size(); i++) {
		        	mQuestionList[i] = questionList.get(i).getQuestion();
		        }
		        
		        // Centered on tablets; on phones it sits at the bottom, raised 50 pixels.
		        if (MobileCare.sIsTablet) mQuestionSelectorPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
		        else mQuestionSelectorPopup.showAtLocation(view, Gravity.BOTTOM, 0, 50);
		       
		       ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(actContext, R.layout.single_choice_list, mQuestionList);
		       mAllQuestionList.setAdapter(arrayAdapter);
		             
		                
		        mBanner.setText(R.string.select_security_question);
		        mAllQuestionList.setTextFilterEnabled(true);
		        mAllQuestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
		            	MCUtil.performClickVibrate();
		                secQuesSelPos = which;
		                if (secQuesSelPos == -1) {
		                    Toast.makeText(actContext, R.string.msg_select_security_question, Toast.LENGTH_LONG).show();
		                } else {
		                	// The id is what the server receives, and the text only labels the
		                	// field.
		                	mSecurityQuestionId = questionList.get(secQuesSelPos).getId();
		                	mSecurityQuestion.setText(questionList.get(secQuesSelPos).getQuestion());
		                	mQuestionSelectorPopup.dismiss();
		                	mSecurityAnswer.requestFocus();
		                	// Focus moves to the answer field and the keyboard is toggled so the
		                	// answer can be typed right after choosing.
		                	MCUtil.toggleKeyboard(actContext);
		                }
		                secQuesSelPos = -1;
		            }
		        });
		        TextView mCancel = (TextView) view.findViewById(R.id.all_tone_cancel);
		        mCancel.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {
		            	MCUtil.performClickVibrate();
		                mQuestionSelectorPopup.dismiss();
		                secQuesSelPos = -1;
		            }
		        });

		        TextView mOk = (TextView) view.findViewById(R.id.all_tone_set);
		        // Selecting a row already applies it, so the popup's confirm button is hidden.
		        mOk.setVisibility(View.GONE);
			}
		    
		    @Override
			public void onClick(View src) {
				MCUtil.performClickVibrate();
				int id = src.getId();
				if (id == R.id.security_question) {
					// The keyboard is hidden so it doesn't cover the popup, and the list is
					// fetched anew on each tap.
					MCUtil.hideKeyboard(actContext, mSecurityAnswer);
					// get the security question here
					new GetSecurityQuestionListAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else if (id == R.id.change_pwd_ok) {
					changePassword();
				} else if (id == R.id.change_pwd_cancel) {
					// Cancelling here ends the session without asking for confirmation.
					MCUtil.logOutWithoutConfirmation(actContext);
				}
			}
		    
		    public class ChangePasswordAsynctask extends AsyncTask<String, Void, Integer>{
		    	/**
		    	 * Set in doInBackground and read in onPostExecute, which runs afterwards, so the
		    	 * saved password is the one that was submitted.
		    	 */
		    	private String newPwd = null;

		        @Override
		        protected Integer doInBackground(String... param) {
		        	int isPwdChanged = 0;
		        	newPwd = param[0];
		        	try {
						// The first argument is null; the rest are the new password, mode,
						// question id and answer in the order changePassword builds them.
						isPwdChanged = MCController.getInstance().changePassword(null, param[0], param[1],param[2],param[3]);
					} catch (NetworkException e) {
						LogAdapter.trace("ChangePasswordAsynctask", e);
					} catch (IOException e) {
						LogAdapter.trace("ChangePasswordAsynctask", e);
					}
		        	// Stays 0 when either exception is thrown, which onPostExecute treats as a
		        	// generic failure.
		        	return Integer.valueOf(isPwdChanged);
		        }

		        @Override
		        protected void onPostExecute(Integer isPwdChanged) {
		            super.onPostExecute(isPwdChanged);
		            
		            // The code 1 means changed, 2 means the new password matches a previous one,
		            // and any other value is a failure.
		            if (isPwdChanged.intValue() == 1) {
						// Update the change password required flag
						MobileCare.getAppUser().setChangePasswordRequired(false);
						// The flag is cleared and saved before navigating, so the next launch
						// doesn't force another password change.
						MCController.getInstance().saveUserInPreference(MobileCare.getAppUser());
		            	 // Update /SQLITE
		            	updateChangedPassword(newPwd);
		                Toast.makeText(actContext, R.string.pswd_chngd_successfully, Toast.LENGTH_LONG).show();
		                // A pending passcode change takes priority over going to the home screen.
		                if (MobileCare.getAppUser().isChangePasscodeRequired()) {
							MCChangePIN.actionChangePIN(actContext, true);
						}else{
							// The task's own class name is passed to the home screen as the caller
							// name.
							MCHomeScreen.actionMCHomeScreen(actContext, this.getClass().getName(), true);
						}
		                // The host activity is finished after the next screen has been started, so
		                // back navigation doesn't return here.
		                actContext.finish();
		               
		            }
		            else if(isPwdChanged.intValue() == 2){
		                Toast.makeText(actContext, R.string.pswd_mtchs_prev_pswd, Toast.LENGTH_LONG).show();
		            } else {
		            	// The server reason is appended only when it is non-null, non-empty and
		            	// not the literal text "null"; for example, a reason of "null" shows only
		            	// the generic message.
		            	if (MCController.getInstance().getPwdChangeFailureReason() != null && !MCController.getInstance().getPwdChangeFailureReason().isEmpty() && !MCController.getInstance().getPwdChangeFailureReason().equals("null")) {
							Toast.makeText(actContext, actContext.getString(R.string.pswd_chng_faild)+ "\n"+ MCController.getInstance().getPwdChangeFailureReason(), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(actContext, R.string.pswd_chng_faild, Toast.LENGTH_LONG).show();
						}
		            }

		        }

		    }
		    
		    /**
		     * This class will take care of getting security questions
		     *
		     */
		    public class GetSecurityQuestionListAsyncTask extends AsyncTask<Void, Void, ArrayList<SecurityQuestions>>{

				@Override
				protected ArrayList<SecurityQuestions> doInBackground(Void... param) {
					ArrayList<SecurityQuestions> mSecurityQuestionsList = null;
			        try {
			        	 // Either exception is logged and leaves the result null, which
			        	 // onPostExecute reports like an empty list.
			        	 mSecurityQuestionsList = MCController.getInstance().getSecurityQuestions();
			        } catch (NetworkException | IOException exception) {
						LogAdapter.trace("GetSecurityQuestionListAsyncTask", exception);
					}
			        return mSecurityQuestionsList;
				}

				@Override
				protected void onPostExecute(ArrayList<SecurityQuestions> mSecurityQuestionsList) {
					super.onPostExecute(mSecurityQuestionsList);
						
						// The popup needs at least one question; otherwise the user gets an error
						// toast.
						if(mSecurityQuestionsList != null && !mSecurityQuestionsList.isEmpty())
							questionListPopup(mSecurityQuestionsList);
						else 
							Toast.makeText(actContext, R.string.err_msg_security_ques, Toast.LENGTH_LONG).show();
					// Dismissed whatever the outcome, so the dialog never outlives the request.
					if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
                        mCustomProgressDialog.dismiss();
	                 }
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					// A dialog that is already showing is reused, which keeps a second request
					// from opening another one.
					if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
                        return;
                    }
					 mCustomProgressDialog = new MCCustomProgressDialog(actContext, false, R.string.question_list_progress);
	                 mCustomProgressDialog.show();
				}
			}
}
