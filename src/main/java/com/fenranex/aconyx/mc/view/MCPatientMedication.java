/*
 * Shows a patient's medications by hosting a PatientMedicationFragment. The three static launchers
 * put the patient id, MRN and flags into an intent. onCreate turns those extras into the
 * fragment's argument Bundle through extractDataFromBundle, and then adds the fragment. The
 * className parameter of each launcher is not written into the intent.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PatientMedicationFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCPatientMedication extends BaseActivity {
    private String mPatientId;
    private String mPatientMRN;
    private boolean isAttachment;
    private boolean isMsgAttachment;
    private boolean hideClinician;

    private PatientMedicationFragment patientMedicationFragment;

    public MCPatientMedication() {
    }

    public static void actionMCPatientMedication(Context context, String className,
            String patientId, String patientMRN, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientMedication.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity.
     * FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing instance in the task.
     */
    public static void actionMCPatientMedicationNewTask(Context context, String className,
            String patientId, String patientMRN, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientMedication.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    /**
     * This is the only shown launcher that sets call_attachment; the other two leave it to default
     * to false.
     */
    public static void actionMCPatientMedicationAttachment(Context context, String className,
            String patientId, String patientMRN, boolean isAttachment, boolean hideClinician) {
        Intent intent = new Intent(context, MCPatientMedication.class);
        intent.putExtra("patient_id", patientId);
        intent.putExtra("patient_mrn", patientMRN);
        intent.putExtra("call_attachment", isAttachment);
        intent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android rejects feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_medication_container);
        Intent intent = getIntent();
        Bundle bundle = extractDataFromBundle(intent);

        FragmentManager fragmanger = getSupportFragmentManager();
        FragmentTransaction fragtrans = fragmanger.beginTransaction();
        patientMedicationFragment = new PatientMedicationFragment();
        // The fragment reads all its inputs from this Bundle, not from the activity's intent.
        patientMedicationFragment.setArguments(bundle);
        // A new fragment is created and replaces the container's contents on every onCreate,
        // including after recreation.
        fragtrans.replace(R.id.frag_patient_info, patientMedicationFragment);
        fragtrans.commit();

    }

    /**
     * Copies each extra into its field only when present. Absent extras keep the field defaults of
     * null or false. For example, an intent from actionMCPatientMedication has no call_attachment,
     * so the Bundle gets false for it. None of the shown launchers set pat_rec_att, so it is true
     * only if another caller adds it.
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

        // All five keys are always written, so the fragment gets null or false for anything the
        // intent lacked.
        bundle.putString("patient_id", mPatientId);
        bundle.putString("patient_mrn", mPatientMRN);
        bundle.putBoolean("call_attachment", isAttachment);
        bundle.putBoolean("pat_rec_att", isMsgAttachment);
        bundle.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);

        return bundle;
    }

}
