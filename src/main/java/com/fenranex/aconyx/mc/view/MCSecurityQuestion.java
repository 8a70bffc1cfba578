/*
 * Opens the security question screen on phones: the launcher sends tablets to
 * MCTSecurityQuestionContainer instead, and onCreate sets up the title bar and places
 * SecurityQuestionFragment into its container.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.SecurityQuestionFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTSecurityQuestionContainer;

/**
 * Security question activity for mobile.
 *
 */
public class MCSecurityQuestion extends BaseActivity implements View.OnClickListener {
    private TextView mTitleLeft, mTitleCentre, mTitleRight;
    private SecurityQuestionFragment secQuesFragment;
    
    public static void actionMCSecurityQuestion(Context context,String args){
        Intent intent = new Intent();
        // CLEAR_TOP reuses an existing instance in the task and removes any activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(MobileCare.sIsTablet){
            intent.setClass(context,MCTSecurityQuestionContainer.class);
        }else{
            intent.setClass(context,MCSecurityQuestion.class);
        }
        context.startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_question_container);
        
        // title left view
        mTitleLeft = (TextView) findViewById(R.id.title_left_view);
        Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);
        // title centre view
        mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
        mTitleCentre.setText(R.string.lbl_forgot_password);
        // title right view
        mTitleRight = (TextView) findViewById(R.id.title_right_view);
        mTitleRight.setText(R.string.save);
        // INVISIBLE hides the save label while it keeps its layout space.
        mTitleRight.setVisibility(View.INVISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        secQuesFragment = new SecurityQuestionFragment();
        fragTransaction.replace(R.id.frag_sec_ques, secQuesFragment);
        fragTransaction.commit();
        
    }
    
    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        final int id = view.getId();
        if (id == R.id.title_left_view) {
            // The back arrow simply closes the screen, the same as the back key.
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
