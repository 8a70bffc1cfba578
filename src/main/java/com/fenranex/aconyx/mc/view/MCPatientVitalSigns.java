/*
 * Opens a patient's vital signs, either for a normal patient or for a device (visi) patient
 * straight from a list. Three static starters write patient keys, flags and device_flag into an
 * Intent. onCreate runs extractDataFromBundle and gives the result to a new
 * PatientVitalSignFragment in frag_patient_info. Unlike the other extras, device_flag has no field
 * and is copied from the intent to the Bundle directly.
 */
package com.fenranex.aconyx.mc.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PatientVitalSignFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * Hosts PatientVitalSignFragment and passes the intent extras, including device_flag, to it as
 * fragment arguments.
 */
public class MCPatientVitalSigns extends BaseActivity {
    /**
     * Written only by extractDataFromBundle, and each is kept until it is copied to the argument
     * Bundle.
     */
    private String mPatientId;
    private String mPatientMRN;
    private boolean isAttachment;
    private boolean isMsgAttachment;
    private boolean hideClinician;

    public MCPatientVitalSigns() {
    }

    /**
     * Here hideClinician comes before deviceFlag, but the attachment starter takes deviceFlag
     * before its two booleans. Arguments must be matched by name, not by position.
     */
    public static void actionMCPatientVitalSigns(Context context, String className,
            String patientId, String patientMRN, boolean hideClinician, String deviceFlag) {
        Intent intent = new Intent(context, MCPatientVitalSigns.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        intent.putExtra("device_flag", deviceFlag);
        context.startActivity(intent);
    }

    /**
     * Adds call_attachment. pat_rec_att stays unset and reads as false.
     */
    public static void actionMCPatientVitalSignsAttachment(Context context, String className,
            String patientId, String patientMRN, String deviceFlag, boolean isAttachment,
            boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientVitalSigns.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("call_attachment", isAttachment);
        intent.putExtra("device_flag", deviceFlag);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    /**
     * Opens the vital signs of a device (visi) patient straight from a patient list, in place of
     * the patient home screen. A staff assignment list hides the clinicians.
     */
    public static void actionMCVisiPatientVitalSigns(Activity activity, String patientId,
            String patientMRN, boolean isMsgAttachment, boolean isStaffAssignment,
            String deviceFlag) {
        // The only starter in this class that puts pat_rec_att. call_attachment is not put, so it
        // reads as false.
        Intent intent = new Intent(activity, MCPatientVitalSigns.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("pat_rec_att", isMsgAttachment);
        intent.putExtra("KEY_HIDE_CLINICIAN", isStaffAssignment);
        intent.putExtra("device_flag", deviceFlag);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because a window feature requested after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_vital_sign_container);
        // Example: actionMCVisiPatientVitalSigns with isMsgAttachment true and isStaffAssignment
        // true gives call_attachment false, pat_rec_att true, KEY_HIDE_CLINICIAN true, and
        // device_flag as passed.
        Bundle bundle = extractDataFromBundle(getIntent());

        FragmentManager fragmanger = getSupportFragmentManager();
        FragmentTransaction fragtrans = fragmanger.beginTransaction();
        PatientVitalSignFragment vitalSignFragment = new PatientVitalSignFragment();
        // Set before commit so the fragment has its arguments on attach.
        vitalSignFragment.setArguments(bundle);
        fragtrans.replace(R.id.frag_patient_info, vitalSignFragment);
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
        // Read straight from the intent, so a missing device_flag gives null here regardless of
        // earlier calls.
        bundle.putString("device_flag", intent.getStringExtra("device_flag"));
        return bundle;
    }
}
