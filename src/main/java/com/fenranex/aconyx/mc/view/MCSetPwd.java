/*
 * Hosts the change-password fragment on phones, with tablets routed to MCTSetPwdContainer by the
 * launcher. Leaving the screen, by the back arrow or the back key, logs the user out without
 * confirmation instead of returning to the previous screen.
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
import com.fenranex.aconyx.mc.view.fragments.SetPwdFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTSetPwdContainer;

/**
 * Change password activity.
 *
 */
public class MCSetPwd extends BaseActivity implements View.OnClickListener {

    private TextView mTitleLeft, mTitleCentre, mTitleRight;
    private SetPwdFragment setPwdFragment;
    
    public static void actionSetPwd(Context context){
        Intent intent = new Intent();
        if(MobileCare.sIsTablet){
            intent.setClass(context,MCTSetPwdContainer.class);
        }else{
            intent.setClass(context,MCSetPwd.class);
        }
        context.startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pwd_container);

        // title left view
        mTitleLeft = (TextView) findViewById(R.id.title_left_view);
        Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(this);
        // title centre view
        mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
        mTitleCentre.setText(R.string.change_password);
        // title right view
        mTitleRight = (TextView) findViewById(R.id.title_right_view);
        mTitleRight.setText(R.string.save);
        // INVISIBLE hides the save label while it keeps its layout space.
        mTitleRight.setVisibility(View.INVISIBLE);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        setPwdFragment = new SetPwdFragment();
        fragTransaction.replace(R.id.frag_set_pwd_screen, setPwdFragment);
        fragTransaction.commit();
    }
    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        final int id = view.getId();
        if (id == R.id.title_left_view) {
            
            // log the user out without asking
            MCUtil.logOutWithoutConfirmation(MCSetPwd.this);
        }
    }
    
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key does not just close this screen;
        // logging out is the only exit.
        MCUtil.logOutWithoutConfirmation(MCSetPwd.this);
    }
}
