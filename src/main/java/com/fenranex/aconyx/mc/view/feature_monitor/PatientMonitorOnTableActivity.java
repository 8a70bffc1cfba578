/*
 * Opens a full-screen screen that shows the monitor table fragment for one patient. Three static
 * launchers put the patient id, MRN and flags into an intent under string keys. onCreate reads
 * them back through extractDataFromBundle, which stores them in fields and copies them into a
 * fresh Bundle. That Bundle becomes the fragment's arguments. The launchers and
 * extractDataFromBundle must use the same key strings, since a mismatched key just yields null or
 * false.
 */
package com.fenranex.aconyx.mc.view.feature_monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class PatientMonitorOnTableActivity extends BaseActivity {

    /**
     * Filled only by extractDataFromBundle; a key missing from the intent leaves the field
     * unchanged, which on a new instance means null for the strings and false for the booleans.
     */
    private String mPatientId, mPatientMRN;
    private boolean isAttachment, isMsgAttachment, hideClinician;
    private MonitorTableFragment mMonitorTableFragment;

    /**
     * Plain launch from the caller's context; device_flag travels unchanged through
     * extractDataFromBundle into the fragment arguments.
     */
    public static void openPatientMonitorOnTableActivity(Context contxt, String action, String patientID, String patientMRN, boolean hideClinician, String deviceFlag) {
        Intent patientIntent = new Intent(contxt, PatientMonitorOnTableActivity.class);
        patientIntent.putExtra("patient_id", patientID);
        patientIntent.putExtra("patient_mrn", patientMRN);
        patientIntent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        patientIntent.putExtra("device_flag", deviceFlag);
        contxt.startActivity(patientIntent);
    }

    /**
     * Open patient monitor activity as new task.
     *
     * @param contxt          the contxt
     * @param action          the action
     * @param patientID       the patient id
     * @param patientMRN      the patient mrn
     * @param hideClinician   the hide clinician
     */
    public static void openPatientMonitorActivityAsNewTask(Context contxt, String action, String patientID, String patientMRN, boolean hideClinician) {
        Intent patientIntent = new Intent(contxt, PatientMonitorOnTableActivity.class);
        // CLEAR_TOP finishes any activities above an existing instance in its task, and NEW_TASK
        // allows starting from a non-activity context. This launcher sets no device_flag, so the
        // fragment then receives null for that key.
        patientIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        patientIntent.putExtra("patient_id", patientID);
        patientIntent.putExtra("patient_mrn", patientMRN);
        patientIntent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        contxt.startActivity(patientIntent);
    }

    /**
     * Same extras as the first launcher plus call_attachment, which extractDataFromBundle forwards
     * to the fragment as a boolean.
     */
    public static void openPatientMonitorOnTableActivityForAttachment(Context contxt, String action, String patientID, String patientMRN, boolean isAttachment, String deviceFlag, boolean hideClinician) {
        Intent patientIntent = new Intent(contxt, PatientMonitorOnTableActivity.class);
        patientIntent.putExtra("patient_id", patientID);
        patientIntent.putExtra("patient_mrn", patientMRN);
        patientIntent.putExtra("call_attachment", isAttachment);
        patientIntent.putExtra("device_flag", deviceFlag);
        patientIntent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        contxt.startActivity(patientIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no need for title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_vitalsign_table_container);

        Bundle extras = extractDataFromBundle(getIntent());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each onCreate, including one after the activity is recreated, builds a new fragment and
        // replaces whatever sits in frag_patient_info, so the arguments always reflect the current
        // intent.
        mMonitorTableFragment = new MonitorTableFragment();
        mMonitorTableFragment.setArguments(extras);
        fragmentTransaction.replace(R.id.frag_patient_info, mMonitorTableFragment);
        fragmentTransaction.commit();
    }

    public Bundle extractDataFromBundle(Intent in) {

        Bundle extras = new Bundle();

        if (in.hasExtra("patient_id"))
            mPatientId = in.getStringExtra("patient_id");
        if (in.hasExtra("patient_mrn"))
            mPatientMRN = in.getStringExtra("patient_mrn");
        if (in.hasExtra("call_attachment"))
            isAttachment = in.getBooleanExtra("call_attachment", false);
        // None of the three launchers above puts pat_rec_att, so starts through them leave
        // isMsgAttachment false.
        if (in.hasExtra("pat_rec_att"))
            isMsgAttachment = in.getBooleanExtra("pat_rec_att", false);
        if (in.hasExtra("KEY_HIDE_CLINICIAN"))
            hideClinician = in.getBooleanExtra("KEY_HIDE_CLINICIAN", false);

        extras.putString("patient_id", mPatientId);
        extras.putString("patient_mrn", mPatientMRN);
        extras.putBoolean("call_attachment", isAttachment);
        extras.putBoolean("pat_rec_att", isMsgAttachment);
        extras.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
        // device_flag is copied straight from the intent without a field; getStringExtra returns
        // null when the extra is absent.
        extras.putString("device_flag", in.getStringExtra("device_flag"));
        return extras;
    }
}
