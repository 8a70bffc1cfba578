/*
 * Shows the invite screen. A static helper starts the activity from any context. onCreate turns on
 * the controller's secure-screenshot handling, drops the title bar, locks tablets to landscape,
 * inflates the container layout and places a new InviteUserFragment in it.
 */
package com.fenranex.aconyx.mc.view.freemium;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCInviteUserActivity extends BaseActivity {

    public static void openActivity(Context context) {
        context.startActivity(new Intent(context,MCInviteUserActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MCController.getInstance().setSecureScreenShots(MCInviteUserActivity.this);
        // The no-title feature is requested after super.onCreate but before setContentView,
        // because window features must be requested before any content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        if (MobileCare.sIsTablet){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.invite_email_activity);
          FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
          ft.replace(R.id.frag_invite_container,new InviteUserFragment());
          ft.commit();
    }
}
