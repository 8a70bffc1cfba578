/*
 * Hosts the change-password screen: onCreate hides the window title, sets a back arrow and title
 * on the header bar, then puts a SetPwdFragment into the frag_set_pwd_screen container. The system
 * back key and the header's back arrow both end the session instead of returning to a previous
 * screen.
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
import com.fenranex.aconyx.mc.view.fragments.SetPwdFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTSetPwdContainer extends BaseActivity implements View.OnClickListener {

    private TextView                mTitleLeft;
    private TextView                mTitleCenter;
    private SetPwdFragment setPwdFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_pwd_container);

        mTitleLeft = (TextView) findViewById(R.id.header_set_pwd_left);
        Drawable backarrow = getResources().getDrawable(
                R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(backarrow, null,
                null, null);
        // The padding value is in pixels, so its visible size varies with screen density.
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);

        mTitleCenter = (TextView)findViewById(R.id.header_set_pwd_centre);
        mTitleCenter.setText(R.string.change_password);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        setPwdFragment = new SetPwdFragment();
        // Replace discards whatever fragment the container already holds, including one restored
        // after recreation.
        transaction.replace(R.id.frag_set_pwd_screen,
                setPwdFragment);
        // Commit is asynchronous, so the fragment attaches after onCreate returns.
        transaction.commit();
    }

    //Leaving this screen logs the user out
    @Override
    public void onBackPressed() {

        MCUtil.logOutWithoutConfirmation(this);
    }

    @Override
    public void onClick(View v) {

        // Vibrates on every click, before the view id is checked.
        MCUtil.performClickVibrate();

        //The back arrow logs the user out
        if (v.getId() == R.id.header_set_pwd_left) {

            MCUtil.logOutWithoutConfirmation(this);
        }
    }
}
