/*
 * Tablet screen for the forgot-password security questions. It sets up a header whose left label
 * shows a back arrow and finishes the activity when tapped. It then places a
 * SecurityQuestionFragment in the frag_sec_ques container.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.SecurityQuestionFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTSecurityQuestionContainer extends BaseActivity implements View.OnClickListener{

    private TextView mTitleLeft,mTitleCentre;
    private SecurityQuestionFragment secQuesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.security_question_container);
        mTitleLeft = (TextView)findViewById(R.id.header_sec_ques_left);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
        // The padding is given in pixels, so the gap between the arrow and the label text changes
        // with screen density.
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCentre = (TextView)findViewById(R.id.header_sec_ques_centre);
        mTitleCentre.setText(R.string.lbl_forgot_password);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        secQuesFragment = new SecurityQuestionFragment();
        fragmentTransaction.replace(R.id.frag_sec_ques, secQuesFragment);
        // replace clears anything already in frag_sec_ques before adding the new fragment.
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int i = v.getId();
        // Only the left header is wired to this listener; tapping it closes the screen, the same
        // as the back key.
        if (i == R.id.header_sec_ques_left) {
            finish();
        }

    }
}
