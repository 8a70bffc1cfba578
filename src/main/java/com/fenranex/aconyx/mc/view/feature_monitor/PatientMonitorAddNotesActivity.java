/*
 * Hosts the add-notes screen for one patient. The static launcher sends the patient id, MRN and
 * device flag as extras. onCreate applies the controller's screenshot setting before the layout is
 * set, then reads those extras and adds a PatientMonitorAddNotesFragment built from them to
 * notes_fragment_holder. The fragment is added only on a fresh start; after recreation the
 * fragment manager restores the existing one with its saved arguments.
 */
package com.fenranex.aconyx.mc.view.feature_monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class PatientMonitorAddNotesActivity extends BaseActivity {

    private String mPatientId;
    private String mPatientMrn;
    private String  visiFlag;
    private Context mContext;

    public PatientMonitorAddNotesActivity() {
        // Set in the constructor, so the field holds this activity as its Context even before
        // onCreate.
        mContext = this;
    }

    /**
     * Unlike the monitor launchers, no FLAG_ACTIVITY_NEW_TASK is added, so context must be one
     * that can start an activity in its own task, such as an Activity.
     */
    public static void openPatientMonitorAddNotesActivity(Context context, String patientId, String patientMrn, String deviceFlag) {
        Intent patientMonitorIntent = new Intent(context, PatientMonitorAddNotesActivity.class);
        patientMonitorIntent.putExtra("patient_id", patientId);
        patientMonitorIntent.putExtra("patient_mrn", patientMrn);
        patientMonitorIntent.putExtra("device_flag", deviceFlag);
        context.startActivity(patientMonitorIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply the screenshot security setting
        MCController.getInstance().setSecureScreenShots(this);
        setContentView(R.layout.activity_patient_monitor_add_notes_container);

        Intent intent = getIntent();
        mPatientId = intent.getStringExtra("patient_id");
        mPatientMrn = intent.getStringExtra("patient_mrn");
        visiFlag = intent.getStringExtra("device_flag");

        // Add fragment to the container
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Without this check, each rotation would add a second fragment on top of the one the
        // fragment manager already restored.
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.notes_fragment_holder, PatientMonitorAddNotesFragment.getPatientMonitorAddNotesFragment(this, mPatientId, mPatientMrn,visiFlag));
            fragmentTransaction.commit();
        }
    }

}
