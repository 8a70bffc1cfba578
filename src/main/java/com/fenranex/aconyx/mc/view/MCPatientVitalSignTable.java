/*
 * Shows a patient's vital signs as a table by hosting a VitalSignTableFragment. Three static
 * launchers put the patient id, MRN and flags into the intent, and extractDataFromBundle turns
 * those extras into the fragment's arguments. On recreation, onCreate reuses the fragment the
 * FragmentManager restored instead of adding a new one.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.VitalSignTableFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCPatientVitalSignTable extends BaseActivity {
    private String mPatientId;
    private String mPatientMRN;
    private boolean isAttachment;
    private boolean isMsgAttachment;
    private boolean hideClinician;

    private VitalSignTableFragment vitalSignTableFragment;

    public MCPatientVitalSignTable() {
    }

    /**
     * received is stored under device_flag for the fragment. className is not written into the
     * intent.
     */
    public static void actionMCPatientVitalSignDetails(Context context, String className,
            String patientId, String patientMRN, boolean hideClinician, String received) {
        Intent intent = new Intent(context, MCPatientVitalSignTable.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        intent.putExtra("device_flag", received);
        context.startActivity(intent);
    }


    /**
     * No device_flag is set here, so the fragment gets null for it. NEW_TASK allows launching from
     * a context that is not an activity, and CLEAR_TOP removes activities above an existing
     * instance.
     */
    public static void actionMCPatientVitalSignDetailsNewTask(Context context, String className,
            String patientId, String patientMRN, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientVitalSignTable.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    /**
     * Only this launcher sets call_attachment. Note that received comes before hideClinician in
     * its parameters.
     */
    public static void actionMCPatientVitalSignDetailsAttachment(Context context, String className,
            String patientId, String patientMRN, boolean isAttachment, String received ,
            boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientVitalSignTable.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("call_attachment", isAttachment);
        intent.putExtra("device_flag", received);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_vitalsign_table_container);
        Intent intent = getIntent();
        // The Bundle is built even on recreation, which also refills the fields from the intent.
        Bundle bundle = extractDataFromBundle(intent);

        FragmentManager fragmanger = getSupportFragmentManager();
        // After recreation, the FragmentManager has already restored the fragment with its
        // original arguments. Looking it up by container id and returning avoids stacking a second
        // instance on top of it.
        if (savedInstanceState != null) {
            vitalSignTableFragment = (VitalSignTableFragment) fragmanger
                    .findFragmentById(R.id.frag_patient_info);
            return;
        }
        FragmentTransaction fragtrans = fragmanger.beginTransaction();
        // Only reached on a first launch, when savedInstanceState is null.
        vitalSignTableFragment = new VitalSignTableFragment();
        vitalSignTableFragment.setArguments(bundle);
        fragtrans.replace(R.id.frag_patient_info, vitalSignTableFragment);
        fragtrans.commit();
    }

    /**
     * Each field is set only when its extra exists and otherwise keeps null or false. For example,
     * an intent from actionMCPatientVitalSignDetails has no call_attachment or pat_rec_att, so
     * both go into the Bundle as false.
     */
    public Bundle extractDataFromBundle(Intent intent) {
        Bundle bundle = new Bundle();
        if (intent.hasExtra("patient_id")) {
            mPatientId = intent.getStringExtra("patient_id");
        }
        if (intent.hasExtra("patient_mrn")) {
            mPatientMRN = intent.getStringExtra("patient_mrn");
        }
        if (intent.hasExtra("call_attachment")) {
            isAttachment = intent.getBooleanExtra("call_attachment", false);
        }
        // check for is message attachment
        if (intent.hasExtra("pat_rec_att")) {
            isMsgAttachment = intent
                    .getBooleanExtra("pat_rec_att", false);
        }
        if (intent.hasExtra("KEY_HIDE_CLINICIAN")) {
            hideClinician = intent.getBooleanExtra("KEY_HIDE_CLINICIAN", false);
        }

        // All keys are written unconditionally, so the fragment can read each one without a
        // presence check.
        bundle.putString("patient_id", mPatientId);
        bundle.putString("patient_mrn", mPatientMRN);
        bundle.putBoolean("call_attachment", isAttachment);
        bundle.putBoolean("pat_rec_att", isMsgAttachment);
        bundle.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
        // Copied directly from the intent, with null when the launcher did not set it.
        bundle.putString("device_flag", intent.getStringExtra("device_flag"));

        return bundle;
    }

}
