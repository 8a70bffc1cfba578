/*
 * Hosts the native meeting call fragment full-screen once the video-call permission check passes.
 * The conference id, pin, dial number and title are passed to the fragment as its arguments.
 * onCreate adds a new MMCNativeCallFragment on first creation; after recreation it takes the
 * restored fragment from the fragment manager instead. Back presses and screen-share clicks both
 * tell the fragment to show its container layout rather than leave the call.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.fragments.LiveScreenShareFragment;
import com.fenranex.aconyx.mc.view.fragments.MMCNativeCallFragment;

import java.util.List;

public class MyMeetingNativeCallScreen  extends AppCompatActivity implements LiveScreenShareFragment.ScreenShareActions {

    public static final String MEETING_ID = "conference_id";
    public static final String MEETING_PIN = "conference_pin";
    public static final String DIAL_NUMBER = "dial_number";
    public static final String CONF_TITLE = "conf_title";



    private MMCNativeCallFragment nativeCallFragment;



    /**
     * Starts the screen only from onPermissionGranted; if permission is rejected, nothing happens.
     */
    public static void actionMeetingNativeCall(final Context context, final String confId,
                                               final String confPin, final String dialNumber,
                                               final String confTitle) {
        PermissionHelper.checkVideoCallPermission(context, new PermissionHelper.MCPermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent();
                intent.putExtra(MEETING_ID, confId);
                intent.putExtra(MEETING_PIN, confPin);
                intent.putExtra(DIAL_NUMBER, dialNumber);
                intent.putExtra(CONF_TITLE, confTitle);
                intent.setClass(context, MyMeetingNativeCallScreen.class);
                context.startActivity(intent);
            }

            @Override
            public void onPermissionReject() {

            }
        });
    }

    /**
     * super is never called, so Back never closes this activity by itself.
     */
    @Override
    public void onBackPressed() {

        if(nativeCallFragment != null){

                nativeCallFragment.showContainerLayout();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the screenshot setting covers the call screen from the
        // start.
        MCController.getInstance().setSecureScreenShots(this);
        setContentView(R.layout.meetings_dashboard_container);

            // After recreation the fragment manager restores the fragment itself, so adding
            // another here would stack a duplicate.
            if (savedInstanceState == null) {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                nativeCallFragment = new MMCNativeCallFragment();
                Bundle bundle = getIntent().getExtras();
                nativeCallFragment.setArguments(bundle);
                ft.replace(R.id.frag_meetings_dashboard, nativeCallFragment);
                ft.commit();

            } else {
                final List<Fragment> fragments = getSupportFragmentManager().getFragments();
                // Takes the first restored fragment; if that is not an MMCNativeCallFragment,
                // nativeCallFragment stays null, which onBackPressed checks for.
                Fragment fragment = fragments.get(0);
                if (fragment instanceof MMCNativeCallFragment)
                    nativeCallFragment = (MMCNativeCallFragment) fragment;

            }
    }

    /**
     * Assumes onCreate has already set nativeCallFragment.
     */
    @Override
    public void onScreenShareClick() {

            nativeCallFragment.showContainerLayout();

    }
}
