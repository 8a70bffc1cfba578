/*
 * Opens a patient's clinical notes in a title-less screen that holds one
 * PatientClinicalNotesFragment. Three launchers put the patient id, MRN, the hide-clinician flag
 * and, in one case, the attachment flag into an intent. onCreate runs extractDataFromBundle, which
 * copies those extras into fields and into a new arguments bundle for the fragment.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PatientClinicalNotesFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCPatientClinicalNotes extends BaseActivity {

    /**
     * These fields hold the last values read from the intent; a missing extra leaves its field
     * unchanged, which is null or false on a new instance.
     */
    private String mPatientMRN;

    private String mPatientId;
    private boolean isAttachment;
    private boolean isMsgAttachment;
    private boolean hideClinician;

    public static void actionPatientClinicalNotes(Context context, String callerName, String patientId, String mrn, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientClinicalNotes.class);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", mrn);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN",hideClinician);
        context.startActivity(patientDetails);
    }

    public static void actionPatientClinicalNotesNewTask(Context context, String callerName, String patientId, String mrn, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientClinicalNotes.class);
        // NEW_TASK allows a start from a non-activity context; CLEAR_TOP removes any activities
        // stacked above an existing instance of this screen.
        patientDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", mrn);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN",hideClinician);
        context.startActivity(patientDetails);
    }

    public static void actionPatientClinicalNotesAttachment(Context context, String callerName, String patientId, String mrn, boolean isAttach, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientClinicalNotes.class);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", mrn);
        // Of this class's launchers, only this one sets the attachment flag; through the others
        // the fragment receives false.
        patientDetails.putExtra("call_attachment", isAttach);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN",hideClinician);
        context.startActivity(patientDetails);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_clinical_notes_container);
        final Bundle bundle = extractDataFromBundle(getIntent());
        FragmentTransaction transTwo = getSupportFragmentManager().beginTransaction();
        PatientClinicalNotesFragment detailFragment = new PatientClinicalNotesFragment();
        detailFragment.setArguments(bundle);
        // The fragment goes into frag_patient_info and replaces anything already there.
        transTwo.replace(R.id.frag_patient_info, detailFragment);
        transTwo.commit();
    }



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

        // None of this class's launchers set pat_rec_att, so through them it stays false.
        if (intent.hasExtra("pat_rec_att")) {
            isMsgAttachment = intent.getBooleanExtra("pat_rec_att", false);
        }

        if (intent.hasExtra("KEY_HIDE_CLINICIAN")) {
            hideClinician = intent.getBooleanExtra("KEY_HIDE_CLINICIAN", false);
        }
        // All five keys are always written, so the fragment finds each one; for example, an intent
        // from actionPatientClinicalNotes yields call_attachment=false and pat_rec_att=false.
        bundle.putString("patient_id", mPatientId);
        bundle.putString("patient_mrn", mPatientMRN);
        bundle.putBoolean("call_attachment", isAttachment);
        bundle.putBoolean("pat_rec_att", isMsgAttachment);
        bundle.putBoolean("KEY_HIDE_CLINICIAN",hideClinician);

        return bundle;
    }
}
