/*
 * Opens the detail of one lab result for a patient, identified by lab_result_id. The starters
 * write the patient keys, the result id and the flags into an Intent. onCreate reads them back
 * through extractDataFromBundle and hands the Bundle to a new PatientLabResultDetailFragment as
 * its arguments. The id passes through unchanged as a string and is not checked here, so a null id
 * reaches the fragment as null.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PatientLabResultDetailFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * Hosts PatientLabResultDetailFragment (the components of one lab result) and passes the intent
 * extras, including lab_result_id, to it as fragment arguments.
 */
public class MCPatientLabResultDetail extends BaseActivity {
    private String mPatientId;
    private String mPatientMRN;
    /**
     * The lab_result_id string from the intent, kept only until it is written to the argument
     * Bundle.
     */
    private String mLabResultId;
    private boolean isAttachment;
    private boolean isMsgAttachment;
    private boolean hideClinician;

    public MCPatientLabResultDetail() {
    }

    /**
     * Puts lab_result_id next to the patient keys. call_attachment is left out, so it reads as
     * false in the fragment.
     */
    public static void actionPatientLabResultDetail(Context context, String className, String patientId,
            String patientMRN, String labResultId, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientLabResultDetail.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("lab_result_id", labResultId);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    /**
     * Takes the same arguments as the plain starter, plus isAttachment, which is written as
     * call_attachment.
     */
    public static void actionPatientLabResultDetailAttachment(Context context, String className, String patientId,
            String patientMRN, String labResultId, boolean isAttachment, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientLabResultDetail.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("lab_result_id", labResultId);
        intent.putExtra("call_attachment", isAttachment);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features can only be requested before content is set, so this must precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_lab_result_detail_container);
        // Example: an intent with patient_id, patient_mrn, lab_result_id and KEY_HIDE_CLINICIAN
        // false gives a Bundle holding those three strings, with all three booleans false.
        Bundle bundle = extractDataFromBundle(getIntent());

        FragmentManager fragmanger = getSupportFragmentManager();
        FragmentTransaction fragtrans = fragmanger.beginTransaction();
        PatientLabResultDetailFragment fragment = new PatientLabResultDetailFragment();
        // Set before the commit so the fragment can read the result id once attached.
        fragment.setArguments(bundle);
        // replace swaps out anything already in frag_patient_info.
        fragtrans.replace(R.id.frag_patient_info, fragment);
        fragtrans.commit();
    }

    /**
     * Every key is always written to the result. A missing string extra becomes null and a missing
     * boolean becomes false.
     */
    public Bundle extractDataFromBundle(Intent intent) {
        Bundle bundle = new Bundle();
        if (intent.hasExtra("patient_id")) {
            mPatientId = intent.getStringExtra("patient_id");
        }
        if (intent.hasExtra("patient_mrn")) {
            mPatientMRN = intent.getStringExtra("patient_mrn");
        }
        if (intent.hasExtra("lab_result_id")) {
            mLabResultId = intent.getStringExtra("lab_result_id");
        }
        if (intent.hasExtra("call_attachment")) {
            isAttachment = intent.getBooleanExtra("call_attachment", false);
        }
        if (intent.hasExtra("pat_rec_att")) {
            isMsgAttachment = intent.getBooleanExtra("pat_rec_att", false);
        }
        if (intent.hasExtra("KEY_HIDE_CLINICIAN")) {
            hideClinician = intent.getBooleanExtra("KEY_HIDE_CLINICIAN", false);
        }

        bundle.putString("patient_id", mPatientId);
        bundle.putString("patient_mrn", mPatientMRN);
        bundle.putString("lab_result_id", mLabResultId);
        bundle.putBoolean("call_attachment", isAttachment);
        bundle.putBoolean("pat_rec_att", isMsgAttachment);
        bundle.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
        return bundle;
    }
}
