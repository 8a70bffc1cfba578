/*
 * Lets a user prove who they are by choosing a security question, typing the answer and their user
 * id, and then sends them to the change-password screen. Tapping the question field starts
 * GetSecurityQuestionListTask, whose result fills a popup list; picking an entry stores its id in
 * mSecurityQuestionId and shows its text. The validate button runs validateIdentity, which checks
 * the fields and starts ValidateSecurityQuestionTask with the domain-qualified user id, question
 * id and answer. Both tasks share one progress dialog field, shown in onPreExecute and dismissed
 * in onPostExecute.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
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
import com.fenranex.aconyx.mc.view.MCChangePwd;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.userprofile.SecurityQuestions;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Widgets are bound from the host activity in onStart, so every handler here assumes onAttach and
 * onStart have already run.
 */
public class SecurityQuestionFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "SecurityQuestionFragmen";

	private Activity actContext;
	
	private TextView mSecurityQuestion;
	private EditText mAnswer;
	private EditText mUserId;
	/**
	 * Holds the tapped row only while an item click is handled; it is reset to -1 afterwards, so
	 * it never keeps a selection between clicks.
	 */
	private int secQuesSelPos = -1;
	private TextView mBanner;
	private String []mQuestionList;
	private ListView mAllQuestionList;
	private TextView mCancel;
    private TextView mOk;
    private PopupWindow mQuestionSelectorPopup;
    private Button mValidate;
    /**
     * Stays null until a question is picked from the popup, and validateIdentity refuses to submit
     * while it is null.
     */
    private String mSecurityQuestionId;
    /**
     * Shared by both AsyncTasks, so at most one tracked dialog is visible while a request is
     * running.
     */
    private MCCustomProgressDialog mCustomProgressDialog;

	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	        LogAdapter.debug(TAG, "In SecurityQuestionFragment");
	        View view = inflater.inflate(R.layout.security_question_screen, container, false);
	        return view;
	    }
	 
	 
	 @Override
	public void onStart() {
		// initViews looks widgets up through the activity's view hierarchy, which holds this
		// fragment's inflated layout only after onCreateView's view has been attached, so it runs
		// here rather than in onCreateView.
		super.onStart();
		initViews();
	}

	@Override
	public void onAttach(Activity content) {
		super.onAttach(content);
		// Kept for toasts, dialogs, view lookups and finish(); it is assigned before any lifecycle
		// method that uses it.
		actContext = content;
	}

		
		private void initViews(){
			
			mSecurityQuestion =(TextView)actContext.findViewById(R.id.security_question);
			mSecurityQuestion.setOnClickListener(this);
			mAnswer = (EditText)actContext.findViewById(R.id.security_answer);
			mUserId =(EditText)actContext.findViewById(R.id.user_id);
			mValidate =(Button) actContext.findViewById(R.id.validate_btn);
			mValidate.setOnClickListener(this);
		}
		
		/**
		 * This method will show the list of security questions
		 * @param questionList
		 */
		private void questionListPopup(final ArrayList<SecurityQuestions> questionList){
	        final LayoutInflater inflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        View view = null;
	        // Tablets get a compact centered popup sized to its content, while phones get a
	        // full-width sheet near the bottom of the screen.
	        if (MobileCare.sIsTablet) {
	            view = inflater.inflate(R.layout.sec_ques_pop_up, null);
	            mQuestionSelectorPopup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
	        } else {
	            view = inflater.inflate(R.layout.all_tone_screen, null);
	            mQuestionSelectorPopup = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
	        }
	        // A PopupWindow needs a background drawable to receive touches outside its bounds, so
	        // the empty BitmapDrawable together with setOutsideTouchable lets a tap outside
	        // dismiss the list.
	        mQuestionSelectorPopup.setBackgroundDrawable(new BitmapDrawable());
	        mQuestionSelectorPopup.setOutsideTouchable(true);

	        
	        mBanner = (TextView) view.findViewById(R.id.banner);
	        mAllQuestionList = (ListView) view.findViewById(R.id.all_tone_list);
	        mAllQuestionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        mAllQuestionList.setItemsCanFocus(true);
	        
 	        // The texts are copied in list order, so adapter position i maps back to
 	        // questionList.get(i) when an item is clicked.
 	        mQuestionList = new String[questionList.size()];
	        for (int i = 0; i < questionList.size(); i++) {
	        	mQuestionList[i] = questionList.get(i).getQuestion();
	        }
	        
	        // On phones the popup sits at the bottom with a 50 pixel vertical offset.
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
	                	// The chosen question's id is what gets sent to the server, and its text
	                	// is only shown to the user.
	                	mSecurityQuestionId = questionList.get(secQuesSelPos).getId();
	                	mSecurityQuestion.setText(questionList.get(secQuesSelPos).getQuestion());
	                	mQuestionSelectorPopup.dismiss();
	                	mAnswer.requestFocus();
	                	// Focus moves to the answer field and the keyboard is toggled so the user
	                	// can type the answer straight away.
	                	MCUtil.toggleKeyboard(actContext);
	                }
	                secQuesSelPos = -1;
	            }
	        });
	        mCancel = (TextView) view.findViewById(R.id.all_tone_cancel);
	        mCancel.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	            	MCUtil.performClickVibrate();
	                mQuestionSelectorPopup.dismiss();
	                secQuesSelPos = -1;
	            }
	        });

	        mOk = (TextView) view.findViewById(R.id.all_tone_set);
	        // Tapping a row already commits the choice, so the confirm button of the shared layout
	        // is hidden.
	        mOk.setVisibility(View.GONE);
		}
		
		
		/**
		 * Checks the answer, then the user id, then whether a question is chosen, and shows the
		 * first failing message; blank-only input counts as empty because each value is trimmed
		 * before it is compared.
		 */
		private void validateIdentity(){
			String id = mUserId.getText().toString();
			String answer =mAnswer.getText().toString();
			if(answer.trim().equals("")){
				Toast.makeText(actContext, R.string.err_msg_empty_sec_answer, Toast.LENGTH_SHORT).show();
			}
			else if(id.trim().equals("")){
				Toast.makeText(actContext, R.string.err_msg_empty_user_name, Toast.LENGTH_SHORT).show();
			}
			else if(mSecurityQuestionId == null){
				Toast.makeText(actContext, R.string.msg_select_security_question, Toast.LENGTH_LONG).show();
			}
			else if(mAnswer.getText().toString().length()>0){
				// For a user id typed as " Alice ", the id is trimmed to "Alice", lowercased to
				// "alice" and then given the domain by appendDomainToUser; the answer is sent
				// untrimmed.
				new ValidateSecurityQuestionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{MCController.getInstance().appendDomainToUser(id.trim().toLowerCase()), mSecurityQuestionId, mAnswer.getText().toString()});
			}else{
				Toast.makeText(actContext, R.string.err_msg_empty_sec_answer, Toast.LENGTH_LONG).show();
			}
		}
		


		@Override
		public void onClick(View src) {
			MCUtil.performClickVibrate();
			int id = src.getId();
			if (id == R.id.security_question) {
				MCUtil.hideKeyboard(actContext, mAnswer);
				// The question list is fetched again on every tap, with no caching between taps.
				new GetSecurityQuestionListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (id == R.id.validate_btn) {
				validateIdentity();
			}
		}
		
		/**
		 * This class will take care of validateSecurityQuestion
		 *
		 */
		public class ValidateSecurityQuestionTask extends AsyncTask<String, Void, Boolean>{

			/**
			 * Set on the worker thread and read in onPostExecute to choose between the exception
			 * text and the generic failure message.
			 */
			private Exception mError;

			@Override
			protected Boolean doInBackground(String... params) {
				boolean isUserIdentityValidated = false;
		        try {
		        	// If either exception is thrown, the result stays false and mError records the
		        	// cause.
		        	isUserIdentityValidated = MCController.getInstance().validateSecurityQuestion(params[0], params[1], params[2]);

				} catch (NetworkException e) {
					e.printStackTrace();
					mError = e;
				} catch (IOException e) {
					e.printStackTrace();
					mError = e;
				}
		        
		        return isUserIdentityValidated;
			}

			@Override
			protected void onPostExecute(Boolean isUserIdentityValidate) {
				super.onPostExecute(isUserIdentityValidate);

				if(isUserIdentityValidate){
					Toast.makeText(actContext, R.string.set_new_password, Toast.LENGTH_LONG).show();
	                // The host activity is finished before the change-password screen is started,
	                // using actContext, which is still held here.
	                actContext.finish();
	                // Redirect to change password screen

	                String userId = MCController.getInstance().appendDomainToUser(mUserId.getText().toString().trim());
					// Here the domain is appended before lowercasing, so the appended domain is
					// lowercased as well.
					MCChangePwd.actionChangePwd(actContext, userId.toLowerCase());
				}
				else if (mError != null)
					Toast.makeText(actContext, mError.getLocalizedMessage() != null ? mError.getLocalizedMessage() : mError.toString(), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(actContext, R.string.err_msg_forgot_password, Toast.LENGTH_LONG).show();
				
				// Dismissed after any outcome, whether success, exception or rejection.
				if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
	                mCustomProgressDialog.dismiss();
		         }

			}

			@Override
			protected void onPreExecute() {
            
				super.onPreExecute();
				// If a dialog from another request is still showing, it is reused instead of
				// stacking a second one.
				if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
                    return;
                }
				 mCustomProgressDialog = new MCCustomProgressDialog(actContext,false, R.string.question_validate_progress);
                 mCustomProgressDialog.show();

			}
			
		}
		
		/**
		 * This class will take care of getSecurityQuestion
		 *
		 */
		
		public class GetSecurityQuestionListTask extends AsyncTask<Void, Void, ArrayList<SecurityQuestions>>{

			@Override
			protected ArrayList<SecurityQuestions> doInBackground(Void... param) {
				ArrayList<SecurityQuestions> mSecurityQuestionsList =null;
		        try {
		        	 mSecurityQuestionsList = MCController.getInstance().getSecurityQuestions();

				} catch (NetworkException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        
		        // Returns null when the request throws, which onPostExecute treats the same as an
		        // empty list.
		        return mSecurityQuestionsList;
			}

			@Override
			protected void onPostExecute(ArrayList<SecurityQuestions> mSecurityQuestionsList) {
				super.onPostExecute(mSecurityQuestionsList);
					
					// The popup opens only when there is at least one question; otherwise an error
					// toast is shown.
					if(mSecurityQuestionsList != null && !mSecurityQuestionsList.isEmpty())
						questionListPopup(mSecurityQuestionsList);
					else 
						Toast.makeText(actContext, R.string.err_msg_security_ques, Toast.LENGTH_LONG).show();
				
				if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
	                    mCustomProgressDialog.dismiss();
		         }

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				if (mCustomProgressDialog != null && mCustomProgressDialog.isShowing()) {
                    return;
                }
				 mCustomProgressDialog = new MCCustomProgressDialog(actContext,false, R.string.question_list_progress);
                 mCustomProgressDialog.show();

			}
	}
}
