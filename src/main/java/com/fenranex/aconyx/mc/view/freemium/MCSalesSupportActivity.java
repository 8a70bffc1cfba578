/*
 * Hosts the sales-support flow: openActivity starts it, and onCreate locks tablets to landscape,
 * applies the controller's secure-screenshot setting, inflates the layout and puts a
 * SupportOptionFragment into frag_sales_support_container, the container that
 * SupportOptionFragment later swaps for the email form.
 */
package com.fenranex.aconyx.mc.view.freemium;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCSalesSupportActivity extends BaseActivity {
    public static void openActivity(Context context) {
        context.startActivity(new Intent(context,MCSalesSupportActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MobileCare.sIsTablet){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        MCController.getInstance().setSecureScreenShots(MCSalesSupportActivity.this);
        setContentView(R.layout.sales_support_activity);
        // The first fragment is placed with replace and no back stack entry, so pressing back from
        // it leaves the activity.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frag_sales_support_container,new SupportOptionFragment());
        ft.commit();
    }
}
