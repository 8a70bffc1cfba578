/*
 * Hosts the OTP validation fragment under a custom three-part title bar. actionValidateOTP stores
 * the user name as the "userId" extra and starts either the tablet container or this activity.
 * onCreate sets up a back arrow that finishes the activity, a centre title and a hidden right
 * button. It then gives the user id to a new OTPFragment placed in R.id.frag.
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
import com.fenranex.aconyx.mc.view.fragments.OTPFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTOTPContainer;

public class MCOTPScreen   extends BaseActivity {
    private String userId;
    public static void actionValidateOTP(Context context,String userName) {

        Intent mIntent=new Intent();
        // The key "userId" must match the one read in onCreate and the one put into the fragment's
        // arguments.
        mIntent.putExtra("userId",userName);
        if(MobileCare.sIsTablet){
            mIntent.setClass(context, MCTOTPContainer.class);
        }else{
            mIntent.setClass(context, MCOTPScreen.class);
        }
        // No FLAG_ACTIVITY_NEW_TASK is set, unlike MCMyMeetingsScreen.actionMyMeetings, so callers
        // pass an Activity context.
        context.startActivity(mIntent);
    }
    private OTPFragment otpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_container_with_custom_title_both);

        mTitleLeft = (TextView) findViewById(R.id.title_left_view);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // The arrow's padding is 10 pixels, not density-scaled.
        mTitleLeft.setCompoundDrawablePadding(10);
        // on click
        mTitleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                finish();
            }
        });
        mTitleCentre = (TextView) findViewById(R.id.title_centre_view);
        mTitleCentre.setText(R.string.lbl_validate_otp);
        mTitleRight = (TextView) findViewById(R.id.title_right_view);
        mTitleRight.setText(R.string.save);
        // INVISIBLE, unlike GONE, keeps the right view's space, so the three-part header layout
        // keeps its size.
        mTitleRight.setVisibility(View.INVISIBLE);
        // Without the extra, userId stays null and the fragment receives a null "userId" argument.
        if(getIntent().hasExtra("userId")){
            userId=getIntent().getStringExtra("userId");
        }
        Bundle args = new Bundle();
        args.putString("userId", userId);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        otpFragment = new OTPFragment();
        otpFragment.setArguments(args);
        ft.replace(R.id.frag, otpFragment);
        ft.commit();

    }

    private TextView mTitleLeft;
    private TextView mTitleCentre;
    private TextView mTitleRight;

}
