/*
 * Settings screen for alerts that hosts AlertFragment and tracks whether the fragment reports
 * unsaved changes. The fragment reports changes through onAlertSettingChangedListener, and Back
 * uses that flag to choose between saving and closing.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.AlertFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * Class to handle Alert settings
 */

public class MCAlertSeting extends BaseActivity implements AlertFragment.OnAlertSettingChangedListener {
    private TextView mTitleLeft;
    private TextView mTitleCentre;
    private TextView mTitleRight;
    private AlertFragment mAlertFragment;
    /**
     * Starts false and is changed only by the fragment callback.
     */
    private boolean isAlertSettingChanged;

    /**
     * @param context This Activity needs to be called for alert settings
     */
    public static void actionMCAlertSetting(Context context,
                                            String tag) {
        Intent intent = new Intent(context, MCAlertSeting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        // With changes pending, Back asks the fragment to save the sound profile and does not
        // close the activity here. The flag changes only when the fragment reports again.
        if (isAlertSettingChanged) {
            mAlertFragment.saveSoundProfileAlert();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_details_container);


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment reference is kept so that onBackPressed can call its save method.
        mAlertFragment = new AlertFragment();
        fragmentTransaction.replace(R.id.frag_setting_details, mAlertFragment);
        fragmentTransaction.commit();


    }

    @Override
    public void onAlertSettingChangedListener(boolean isAlertsettingChanged) {
        isAlertSettingChanged = isAlertsettingChanged;

    }

}
