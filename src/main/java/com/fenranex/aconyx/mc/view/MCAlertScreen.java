/*
 * Shows the alert details for one patient in AlertScreenFragment. The launchers pass either a
 * parcelled patient or a patient id, and one of them builds a notification intent without starting
 * it. onCreate turns those extras into fragment arguments through extractDataFromBundle, may first
 * start the lock screen, and then attaches the fragment. Back from the task root goes to the home
 * screen instead of simply closing.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.AlertScreenFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

/**
 * Class to handle detailed view of a particular alert
 */

public class MCAlertScreen extends BaseActivity {

    private static final String TAG = "MCAlertScreen";
    private boolean isFromNotification;


    public static void actionViewAlerts(Context context, EChartPatient patient_info) {
        // Nothing starts when the patient or its first name is null, or when the first name equals
        // the no-alerts label in any letter case.
        if ((patient_info != null && patient_info.getFirstName() != null)) {
            if (!patient_info.getFirstName().equalsIgnoreCase(context.getString(R.string.lbl_no_alerts))) {
                Intent intent = new Intent(context, MCAlertScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("patient_info", patient_info);
                context.startActivity(intent);
            }
        }
    }


    /**
     * Returns the intent for the caller to use. SINGLE_TOP with REORDER_TO_FRONT reuses an open
     * instance or brings an existing one forward rather than stacking a new one.
     */
    public static Intent actionViewAlertsFromNotification(Context context, String patient_id) {
        Intent intent = new Intent(context, MCAlertScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("patient_id", patient_id);
        intent.putExtra("IS_FROM_NOTIFICATION", true);
        return intent;
    }


    public static void actionViewAlerts(Context context, String patient_id) {
        Intent intent = new Intent(context, MCAlertScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("patient_id", patient_id);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_detail_container);

        // Extraction runs before the lock check because it sets isFromNotification, which is
        // passed to MCLockApp.
        Bundle bundle = extractDataFromBundle(getIntent());

        boolean isAutoLogin = MCController.getInstance().getAutoLoginStatus();

        if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
            // The lock screen opens only in MC app mode with app lock enabled, and only when the
            // app is locked or auto-login is on. The fragment is still attached afterwards.
            if ((MCController.getInstance().isAppLocked() || isAutoLogin) && MCController.getInstance()
                    .isApplockEnabled()) {
                PINSecurityAdapter.getInstance(MobileCare.app)
                        .setAppLockStatus(true);
                Toast.makeText(MobileCare.app, R.string.msg_app_locked, Toast.LENGTH_LONG)
                        .show();
                MCLockApp.actionMCLockApp(this, isAutoLogin, isFromNotification);
            }
        }


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        AlertScreenFragment alertScreenFragment = new AlertScreenFragment();
        alertScreenFragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.frag_alert_details, alertScreenFragment);
        fragmentTransaction.commit();
    }

    public Bundle extractDataFromBundle(Intent intent) {
        Bundle bundle = new Bundle();

        if (intent.hasExtra("IS_FROM_NOTIFICATION")) {
            isFromNotification = intent.getBooleanExtra(
                    "IS_FROM_NOTIFICATION", false);
            bundle.putBoolean("IS_FROM_NOTIFICATION", isFromNotification);
        }
        // When both extras are present, the patient_id lookup overwrites the parcelled patient. If
        // storage is unavailable, the earlier value, possibly null, is kept.
        EChartPatient patient_info = null;
        if (intent.hasExtra("patient_info")) {
            patient_info = intent.getParcelableExtra("patient_info");

        }
        if (intent.hasExtra("patient_id")) {
            String patient_id = intent.getStringExtra("patient_id");
            try {
                patient_info = MobileCare.getMCStorage().fetchAlertPatientInfo(patient_id);
            } catch (UnavailableStorageException e) {
                LogAdapter.debug(TAG, "fetchAlertPatientInfo->" + e.getMessage());
            }
        }
        // The key is always put, so the fragment receives null when neither extra yielded a
        // patient.
        bundle.putParcelable("patient_info", patient_info);

        return bundle;
    }


    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, Back shows the home screen first and
        // then finishes.
        if (isTaskRoot()) {
            MCUtil.showHomeScreen(MCAlertScreen.this, TAG);
            finish();
        } else {
            super.onBackPressed();
        }
    }


}
