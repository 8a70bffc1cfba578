/*
 * Hosts the patient monitor details screen. Static launchers put the patient id, MRN,
 * hide-clinician flag, device flag and, for attachments, a call_attachment flag into an Intent.
 * onCreate passes that intent through extractDataFromBundle and gives the resulting bundle to a
 * PatientMonitorDetailsFragment placed in frag_patient_info. extractDataFromBundle also stores the
 * values in this activity's fields, so those fields hold data only after it has run. The bundle
 * reuses the intent's key strings, so a renamed key must change in both the launchers and the
 * extraction.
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

public class PatientMonitorActivity extends BaseActivity {

    /**
     * hideClinician has no initializer and relies on Java's false default, like the two flags set
     * to false explicitly.
     */
    private boolean isAttachment = false, isMsgAttachment = false, hideClinician;
    private PatientMonitorDetailsFragment mMonitorDetailsFragment;
    private String mPatientId;
    private String mPatientMRN;
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity Context such as an application
     * context. call_attachment is not sent, so the screen reads it as false.
     */
    public static void openMonitorDetailsActivity(Context context, String patientName, String patientId, String patientMRNId, boolean hideClinician, String deviceFlag) {
        Intent monitorIntent = new Intent(context, PatientMonitorActivity.class);
        monitorIntent.putExtra("patient_id", patientId);
        monitorIntent.putExtra("patient_mrn", patientMRNId);
        monitorIntent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        monitorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        monitorIntent.putExtra("device_flag", deviceFlag);
        context.startActivity(monitorIntent);
    }


    /**
     * Same as openMonitorDetailsActivity but also sends call_attachment; note that hideClinician
     * is the last parameter here, not the fifth.
     */
    public static void openMonitorDetailsActivityForAttachment(Context context, String patientName, String patientId, String patientMRNId, boolean isAttachment, String deviceFlag, boolean hideClinician) {
        Intent monitorIntent = new Intent(context, PatientMonitorActivity.class);
        monitorIntent.putExtra("patient_id", patientId);
        monitorIntent.putExtra("patient_mrn", patientMRNId);
        monitorIntent.putExtra("call_attachment", isAttachment);
        monitorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        monitorIntent.putExtra("device_flag", deviceFlag);
        monitorIntent.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(monitorIntent);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView and throws an
        // AndroidRuntimeException if the content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_vital_sign_container);

        Bundle bundle = null;

        // The null set above is replaced at once, so the fragment always gets a non-null bundle.
        bundle = extractDataFromBundle(getIntent());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        mMonitorDetailsFragment = new PatientMonitorDetailsFragment();
        mMonitorDetailsFragment.setArguments(bundle);
        // replace runs on every onCreate, including after a configuration change, so a fresh
        // fragment with the current intent's arguments takes the place of any restored one.
        fragmentTransaction.replace(R.id.frag_patient_info, mMonitorDetailsFragment);
        fragmentTransaction.commit();
    }
    /**
     * <p>Description: copies the data (patient Id, patient MRN, attachment and hide-clinician flags) from the intent into a bundle.</p>
     *
     * @param intent
     * @return bundle
     **/
    public Bundle extractDataFromBundle(Intent intent) {
        Bundle bundle = new Bundle();
        // A field changes only when its extra is present, so an absent extra keeps the field's
        // current value: null for the strings and false for the flags on a fresh activity.
        if (intent.hasExtra("patient_id")) {
            mPatientId = intent.getStringExtra("patient_id");
        }

        if (intent.hasExtra("patient_mrn")) {
            mPatientMRN = intent.getStringExtra("patient_mrn");
        }

        if (intent.hasExtra("call_attachment")) {
            isAttachment = intent.getBooleanExtra("call_attachment", false);
        }

        if (intent.hasExtra("KEY_HIDE_CLINICIAN")) {
            hideClinician = intent.getBooleanExtra("KEY_HIDE_CLINICIAN", false);
        }

        // None of this class's launchers set pat_rec_att, so through them it stays false.
        if (intent.hasExtra("pat_rec_att")) {
            isMsgAttachment = intent.getBooleanExtra("pat_rec_att", false);
        }

        bundle.putString("patient_id", mPatientId);
        bundle.putString("patient_mrn", mPatientMRN);
        bundle.putBoolean("call_attachment", isAttachment);

        bundle.putBoolean("pat_rec_att", isMsgAttachment);
        bundle.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
        // device_flag is read without a hasExtra check, so an intent without it puts a null string
        // in the bundle.
        bundle.putString("device_flag", intent.getStringExtra("device_flag"));
        return bundle;
    }
}
