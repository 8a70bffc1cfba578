/*
 * Opens the top-level list of a patient's imaging procedures. It passes only patient keys and
 * flags, with no report key, to PatientImagingReportFragment. Callers use one of two static
 * starters. onCreate then reads the intent with extractDataFromBundle and commits the fragment
 * into frag_patient_info. The key strings are the same literals used by the imaging and lab
 * screens alongside it.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingReportFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * Hosts PatientImagingReportFragment (the imaging procedures of a patient) and passes the intent
 * extras to it as fragment arguments.
 */
public class MCPatientImagingReport extends BaseActivity {
    /**
     * Filled from the intent by extractDataFromBundle and written straight back to the argument
     * Bundle. Nothing else in the class reads them.
     */
    private String mPatientId;
    private String mPatientMRN;
    private boolean isAttachment;
    private boolean isMsgAttachment;
    private boolean hideClinician;

    public MCPatientImagingReport() {
    }

    /**
     * call_attachment is not put, so the fragment receives false for it. hideClinician goes under
     * KEY_HIDE_CLINICIAN, the same literal that extractDataFromBundle checks.
     */
    public static void actionMCPatientReport(Context context, String className, String patientId,
            String patientMRN, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientImagingReport.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    /**
     * Adds call_attachment to the plain starter's extras.
     */
    public static void actionMCPatientReportAttachment(Context context, String className, String patientId,
            String patientMRN, boolean isAttachment, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientImagingReport.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("call_attachment", isAttachment);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, because a window feature requested after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_imaging_report_container);
        // Example: actionMCPatientReport with an id, an MRN and true yields arguments holding
        // those two strings, call_attachment false, pat_rec_att false and KEY_HIDE_CLINICIAN true.
        Bundle bundle = extractDataFromBundle(getIntent());

        FragmentManager fragmanger = getSupportFragmentManager();
        FragmentTransaction fragtrans = fragmanger.beginTransaction();
        PatientImagingReportFragment fragment = new PatientImagingReportFragment();
        // Set before commit so the fragment has its arguments when it is attached and after it is
        // recreated.
        fragment.setArguments(bundle);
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
        bundle.putBoolean("call_attachment", isAttachment);
        bundle.putBoolean("pat_rec_att", isMsgAttachment);
        bundle.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
        return bundle;
    }
}
