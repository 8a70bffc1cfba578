/*
 * Hosts the patient vital-sign graph screen and works like the monitor details activity. Three
 * static launchers build an Intent with the patient id, MRN and hide-clinician flag; depending on
 * the launcher it also carries the device flag, the call_attachment flag or task flags. onCreate
 * runs the intent through extractDataFromBundle and hands the bundle to a MonitorGraphFragment
 * placed in frag_patient_info. The graph layout differs from the details layout but uses the same
 * container id.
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

public class PatientMonitorOnGraphActivity extends BaseActivity {

    private MonitorGraphFragment mMonitorGraphFragment;
    private String mPatientId;
    private String mPatientMRN;
    private boolean isAttachment = false,isMsgAttachment = false, hideClinician;

    /**
     * No NEW_TASK flag is added, so context must be able to start an activity directly, such as an
     * Activity. call_attachment is not sent and reads as false.
     */
    public static void openPatientMonitorOnGraphActivity(Context context, String patientName, String patientId,String patientMRNId, boolean hideClinician, String deviceFlag) {
        Intent monitorIntent = new Intent(context, PatientMonitorOnGraphActivity.class);
        monitorIntent.putExtra("patient_id", patientId);
        monitorIntent.putExtra("patient_mrn", patientMRNId);
        monitorIntent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        monitorIntent.putExtra("device_flag", deviceFlag);
        context.startActivity(monitorIntent);
    }


    /**
     * NEW_TASK allows a start from a non-activity context. CLEAR_TOP closes the activities above
     * an existing instance of this screen in the target task. No device_flag is sent, so the
     * fragment's bundle carries null for it.
     */
    public static void PatientMonitorOnGraphActivityAsNewTask(Context context, String patientName, String patientId,String patientMRNId, boolean hideClinician) {
        Intent monitorIntent = new Intent(context, PatientMonitorOnGraphActivity.class);
        monitorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        monitorIntent.putExtra("patient_id", patientId);
        monitorIntent.putExtra("patient_mrn", patientMRNId);
        monitorIntent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(monitorIntent);
    }


    /**
     * Adds call_attachment for attachment flows. hideClinician comes last here, unlike in the
     * plain launcher.
     */
    public static void openPatientMonitorOnGraphActivityForAttachment(Context context, String patientName, String patientId,String patientMRNId, boolean isAttachment, String deviceFlag, boolean hideClinician) {
        Intent monitorIntent = new Intent(context, PatientMonitorOnGraphActivity.class);
        monitorIntent.putExtra("patient_id", patientId);
        monitorIntent.putExtra("patient_mrn", patientMRNId);
        monitorIntent.putExtra("call_attachment", isAttachment);
        monitorIntent.putExtra("device_flag", deviceFlag);
        monitorIntent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(monitorIntent);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_vitalsign_graph_container);

        Bundle bundle = null;

        // Always returns a new bundle, so the null above never reaches the fragment.
        bundle = extractDataFromBundle(getIntent());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        mMonitorGraphFragment = new MonitorGraphFragment();
        mMonitorGraphFragment.setArguments(bundle);
        // replace on every onCreate means that after recreation the restored graph fragment is
        // swapped for a new one built from the current intent.
        fragmentTransaction.replace(R.id.frag_patient_info, mMonitorGraphFragment);
        fragmentTransaction.commit();

    }

    /**
     * <p>Description:
     * copies the data (patient Id, patient MRN, attachment and hide-clinician flags) from the intent into a bundle.</p>
     *
     * @param intent
     * @return bundle(data)
     **/

    public Bundle extractDataFromBundle(Intent intent) {
        Bundle bundle = new Bundle();
        // An absent extra leaves the field unchanged, and the fields start as null or false, so a
        // launcher that omits a key yields null or false in the bundle.
        if (intent.hasExtra("patient_id")) {
            mPatientId = intent.getStringExtra("patient_id");
        }

        if (intent.hasExtra("patient_mrn")) {
            mPatientMRN = intent.getStringExtra("patient_mrn");
        }

        if (intent.hasExtra("call_attachment")) {
            isAttachment = intent.getBooleanExtra("call_attachment", false);
        }

        // None of this class's launchers set pat_rec_att, so through them it stays false.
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
        // Read without hasExtra; launches through PatientMonitorOnGraphActivityAsNewTask do not
        // send it, so they put null here.
        bundle.putString("device_flag", intent.getStringExtra("device_flag"));

        return bundle;
    }


}
