/*
 * Shows the app lock screen. The starters can trigger MCController's auto login first, then pick
 * the tablet container or this activity and add the auto_login and IS_FROM_NOTIFICATION extras;
 * onCreate itself does not read them. The activity sets up secure screenshots, then hosts a new
 * LockAppFragment in R.id.frag. Back sends the user to the device home screen and marks the app as
 * locked in the background, rather than closing the lock screen.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.LockAppFragment;
import com.fenranex.aconyx.mc.view.tablet.MCTLockAppContainer;

public class MCLockApp extends AppCompatActivity {

    private LockAppFragment lockAppFrag;

    /**
     * Convenience overload; isFromNotification defaults to false.
     */
    public static void actionMCLockApp(Context context, boolean autologin) {
        actionMCLockApp(context, autologin, false);
    }

    public static void actionMCLockApp(Context context, boolean autologin, boolean isFromNotification) {
        // The login is started in the caller, before the lock screen activity is even requested.
        if (autologin) {
            MCController.getInstance().autoLogin();
        }

        Intent intent = new Intent();
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTLockAppContainer.class);
        } else {
            intent.setClass(context, MCLockApp.class);
        }
        intent.putExtra("auto_login", autologin);
        intent.putExtra("IS_FROM_NOTIFICATION", isFromNotification);
        context.startActivity(intent);
    }


        /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied to this activity before its layout is set.
        MCController.getInstance().setSecureScreenShots(this);
        setContentView(R.layout.frag_container);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        lockAppFrag = new LockAppFragment();
        ft.replace(R.id.frag, lockAppFrag);
        ft.commit();

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the lock screen stays in place under the home
        // screen instead of finishing.
        MCUtil.launchDeviceHomeScreen(this);

        // A static flag shared through MCConstants, set after the home screen launch is requested.
        MCConstants.mIsAppLockedInBackground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returning from the home screen, not just on first
        // display.
        MCController.getInstance().displayNoticeDialog(this);
    }
}
