/*
 * Hosts the OTP validation screen: a title-less window with a back header and a centred title,
 * plus an OTPFragment given the "userId" intent extra.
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
import com.fenranex.aconyx.mc.view.fragments.OTPFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTOTPContainer extends BaseActivity {

    private TextView mTitleCenter;
    private TextView mTitleLeft;
    private String userId;
    private OTPFragment otpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.otp_container);
        mTitleLeft = (TextView) findViewById(R.id.header_sign_up_left);
        Drawable with = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(with, null, null, null);
        // The padding value is in pixels.
        mTitleLeft.setCompoundDrawablePadding(10);
        mTitleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MCUtil.performClickVibrate();
                finish();
            }
        });

        mTitleCenter = (TextView) findViewById(R.id.header_sign_up_centre);
        mTitleCenter.setText(R.string.lbl_validate_otp);
        // Without the extra, userId stays null, and the fragment receives null under "userId".
        if (getIntent().hasExtra("userId")) {
            userId = getIntent().getStringExtra("userId");

        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        otpFragment = new OTPFragment();
        Bundle arg = new Bundle();

        arg.putString("userId", userId);

        otpFragment.setArguments(arg);
        fragmentTransaction.replace(R.id.frag_sign_up, otpFragment);
        fragmentTransaction.commit();

    }
}
