/*
 * Opens the screen for one imaging report. Two static starters pack the patient keys, the report
 * type, the report number and the flags into an Intent, and onCreate turns that Intent into the
 * argument Bundle of a new PatientImagingDetailFragment. The key strings written by the starters
 * must match the ones read in extractDataFromBundle exactly. A mismatch gives null or false
 * further on, with no error. The fields only carry values between the reads and the writes inside
 * extractDataFromBundle.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingDetailFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * Hosts PatientImagingDetailFragment (one imaging report) and passes the intent extras, including
 * the report type and number, to it as fragment arguments.
 */
public class MCPatientImagingDetail extends BaseActivity {
    /**
     * Set only by extractDataFromBundle, between its hasExtra checks and its Bundle writes. A
     * later call whose intent lacks a key writes the value kept from the earlier call.
     */
    private String mPatientId;
    private String mPatientMRN;
    private String mImagingReportType;
    private String mImagingReportNo;
    private boolean isAttachment;
    private boolean isMsgAttachment;
    private boolean hideClinician;

    public MCPatientImagingDetail() {
    }

    /**
     * call_attachment is not put, so the fragment receives false for it. pat_rec_att is put by
     * neither starter in this class.
     */
    public static void actionPatientImageReportDetail(Context context, String className, String patientId,
            String patientMRN, String reportType, String reportNo, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientImagingDetail.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("imaging_report_type", reportType);
        intent.putExtra("imaging_report_no", reportNo);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    /**
     * Same extras as the plain starter, plus call_attachment, which the fragment gets back as a
     * boolean argument.
     */
    public static void actionPatientImageReportDetailAttachment(Context context, String className, String patientId,
            String patientMRN, String reportType, String reportNo, boolean isAttachment, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientImagingDetail.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("imaging_report_type", reportType);
        intent.putExtra("imaging_report_no", reportNo);
        intent.putExtra("call_attachment", isAttachment);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because asking for a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_imaging_detail_container);
        // Runs on every creation, including after a configuration change. Each time, a new
        // fragment built from the launching intent replaces whatever the container held.
        Bundle bundle = extractDataFromBundle(getIntent());

        FragmentManager fragmanger = getSupportFragmentManager();
        FragmentTransaction fragtrans = fragmanger.beginTransaction();
        PatientImagingDetailFragment fragment = new PatientImagingDetailFragment();
        // Arguments are set before the commit so the fragment can read them once attached, and
        // they survive recreation of the fragment.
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
        if (intent.hasExtra("imaging_report_type")) {
            mImagingReportType = intent.getStringExtra("imaging_report_type");
        }
        if (intent.hasExtra("imaging_report_no")) {
            mImagingReportNo = intent.getStringExtra("imaging_report_no");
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
        bundle.putString("imaging_report_type", mImagingReportType);
        bundle.putString("imaging_report_no", mImagingReportNo);
        bundle.putBoolean("call_attachment", isAttachment);
        bundle.putBoolean("pat_rec_att", isMsgAttachment);
        bundle.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
        return bundle;
    }
}
