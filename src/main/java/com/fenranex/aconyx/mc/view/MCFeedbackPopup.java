/*
 * Shows a title-less feedback type picker. Bug report and suggestion close the popup at once and
 * return their button label. Other reveals a text box and an OK button, and OK returns the trimmed
 * text only when it is not empty. Every choice is returned as the "RESULT" extra with RESULT_OK on
 * the intent that launched the activity. Cancel closes it without setting a result, and the back
 * key is ignored.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MCActivity;
import com.fenranex.aconyx.mc.R;

public class MCFeedbackPopup extends MCActivity implements View.OnClickListener {

    private Button mBugReport;
    private Button mSuggession;
    private Button mOther;
    private Button mCancel;
    private Button mOk;
    private EditText mOtherFeedback;
    private String mFeedbackType;
    /**
     * The launching intent is reused as the result intent, so the caller gets back its own extras
     * plus RESULT.
     */
    Intent mReturnIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_popup);
		mBugReport = (Button)findViewById(R.id.feedback_bug_report);
        mBugReport.setOnClickListener(this);
        mSuggession = (Button)findViewById(R.id.feedback_suggession);
        mSuggession.setOnClickListener(this);
        mOther = (Button)findViewById(R.id.feedback_other);
        mOther.setOnClickListener(this);
        mCancel = (Button)findViewById(R.id.feedback_cancel);
        mCancel.setOnClickListener(this);
        mOk = (Button)findViewById(R.id.feedback_ok);
        mOk.setOnClickListener(this);
        mOtherFeedback = (EditText)findViewById(R.id.feedback_other_edtbx);
        mReturnIntent = getIntent();
	}
	
	// don't close popup on back pressed
    @Override
    public void onBackPressed() {
    	// Back is swallowed so the popup can close only through a choice or Cancel.
    	return;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
        
            case R.id.feedback_bug_report:
            	
            	// The result is the button's displayed text, so it follows the layout's string and
            	// locale.
            	mFeedbackType = mBugReport.getText().toString();
            	mReturnIntent.putExtra( "RESULT", mFeedbackType);
            	setResult(RESULT_OK,mReturnIntent);     
            	finish();
                break;

            case R.id.feedback_suggession:
            	
            	mFeedbackType = mSuggession.getText().toString();
            	mReturnIntent.putExtra( "RESULT", mFeedbackType);
            	setResult(RESULT_OK,mReturnIntent);     
            	finish();
                break;

            case R.id.feedback_other:
            	// Choosing Other keeps the popup open and only reveals the input field and OK
            	// button.
            	mOtherFeedback.setVisibility(View.VISIBLE);
            	mOk.setVisibility(View.VISIBLE);
                break;

            case R.id.feedback_cancel:
            	// No setResult call is made, so the caller receives the default RESULT_CANCELED.
            	finish();
                break;

            case R.id.feedback_ok:
            	// Input is trimmed before the check, so a value such as "   " becomes "" and shows
            	// the toast instead of closing the popup.
            	mFeedbackType = mOtherFeedback.getText().toString().trim();
            	if(!mFeedbackType.equals("")){
                	mReturnIntent.putExtra( "RESULT", mFeedbackType);
                	setResult(RESULT_OK,mReturnIntent);     
                	finish();
            	} else {
            		Toast.makeText(this, getString(R.string.enter_feedback_type),Toast.LENGTH_LONG).show();
            	}
                break;
                
            default:
                break;
        }
    }
   
}
