/*
 * Starts a diagnostics screen only once storage permission is granted, then hosts a
 * DiagnoseFragment in the settings details container. The back key is routed through the
 * fragment's submit button: while its label matches the submit string, the fragment's scroll view
 * is shown again and the activity stays open.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.fragments.DiagnoseFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCDiagnoseScreen extends BaseActivity {


    private DiagnoseFragment diagnoseFragment;

    public static void actionMCDiagnoseScreen(Context context, String source) {

        // The intent is built up front and captured by the listener, so it is started only from
        // the grant callback.
        final Intent mDiagnoseAppIntent = new Intent(context, MCDiagnoseScreen.class);

        PermissionHelper.checkStoragePermission(context, new PermissionHelper.MCPermissionListener() {
            @Override
            public void onPermissionGranted() {
                context.startActivity(mDiagnoseAppIntent);
            }

            @Override
            public void onPermissionReject() {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_details_container);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        diagnoseFragment = new DiagnoseFragment();
        fragmentTransaction.replace(R.id.frag_setting_details, diagnoseFragment);
        fragmentTransaction.commit();
    }
    @Override
    public void onBackPressed() {
        // The label is compared case-insensitively, and the check needs onCreate to have assigned
        // diagnoseFragment and the fragment's submitBtn to exist.
        if(diagnoseFragment.submitBtn.getText().toString().equalsIgnoreCase(getString(R.string.submit))){
            diagnoseFragment.showScrollView();
        }else{
            super.onBackPressed();
        }
    }
}
