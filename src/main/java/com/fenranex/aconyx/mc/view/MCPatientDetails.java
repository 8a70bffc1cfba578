/*
 * Shows a patient's details in a title-less screen with a single PatientDetailFragment, which is
 * also kept in a field. The static launchers pack the id, MRN, the hide-clinician flag and, in one
 * case, the attachment flag into the intent. onCreate passes the intent through
 * extractDataFromBundle, which stores the extras in fields and returns the argument bundle that
 * the fragment reads.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PatientDetailFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCPatientDetails extends BaseActivity {

    /**
     * Each field changes only when its extra exists in the intent; on a fresh instance an absent
     * key leaves null or false.
     */
    private String mPatientMRN;

    private String mPatientId;
    private boolean isAttachment;
    private boolean isMsgAttachment;

    private boolean hideClinician;

    /**
     * Holds the fragment created in onCreate, the same object placed in frag_patient_info.
     */
    private PatientDetailFragment patientDetailFragment;

    public static void actionMCPatientDetails(Context context, String callerName, String patientId, String mrn, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientDetails.class);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", mrn);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(patientDetails);
    }

    public static void actionMCPatientDetailsNewTask(Context context, String callerName, String patientId, String mrn, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientDetails.class);
        // CLEAR_TOP brings an existing instance forward by clearing what is above it; NEW_TASK
        // allows a launch from a non-activity context.
        patientDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", mrn);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(patientDetails);
    }

    public static void actionMCPatientDetailsAttachment(Context context, String callerName, String patientId, String mrn, boolean isAttach, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientDetails.class);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", mrn);
        // Only this launcher sets the attachment flag; the plain launchers omit it, and the
        // fragment then gets false.
        patientDetails.putExtra("call_attachment", isAttach);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(patientDetails);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_detail_container);
        final Bundle bundle = extractDataFromBundle(getIntent());
        FragmentTransaction transTwo = getSupportFragmentManager().beginTransaction();
        patientDetailFragment = new PatientDetailFragment();
        patientDetailFragment.setArguments(bundle);
        transTwo.replace(R.id.frag_patient_info, patientDetailFragment);
        transTwo.commit();
    }
    /**
     * Builds the fragment arguments: copies the extras that are present into fields, then writes
     * all five keys so none is missing. For example, an intent from actionMCPatientDetailsNewTask
     * gives call_attachment=false and pat_rec_att=false, since neither was set.
     */
    public Bundle extractDataFromBundle(Intent intent) {
        Bundle bundle = new Bundle();
        if (intent.hasExtra("patient_id")) {
            mPatientId = intent.getStringExtra("patient_id");
        }

        if (intent.hasExtra("patient_mrn")) {
            mPatientMRN = intent.getStringExtra("patient_mrn");
        }

        if(intent.hasExtra("call_attachment")){
            isAttachment = intent.getBooleanExtra("call_attachment", false);
        }

        // The launchers in this class never put pat_rec_att, so through them it is false.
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
