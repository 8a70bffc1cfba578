/*
 * Hosts one patient fragment in the frag container: a MicroBiologyFragment when the intent carries
 * KEY_MICROBIOLOGY_SCREEN, otherwise a PatientHomeFragment. Static launchers build intents with
 * the patient id, MRN, the hide-clinician flag and sometimes attachment or lab-result extras. The
 * whole extras bundle becomes the fragment's arguments. onCreate records the attachment flag,
 * which onBackPressed later uses to decide whether leaving the microbiology view closes the
 * activity or only removes the fragment.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.MicroBiologyFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * activity container to display patient details
 *
 */
public class MCPatientHomeScreen extends BaseActivity {

    /**
     * True when the screen was opened as an attachment view; it is read from call_attachment in
     * onCreate and consulted only on back press.
     */
    private boolean isAttachment;

    /**
     * causes this activity to start
     *
     * @param context
     * @param patientId
     * @param hideClinician
     */
    public static void actionMCPatientHomeScreen(Context context, String patientId, String mrn, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientHomeScreen.class);
        // NEW_TASK lets this launch work from a non-activity context.
        patientDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", mrn);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(patientDetails);
    }

    /**
     * Causes Microbiology fragment to get loaded
     *
     * @param context
     * @param fragType        - fragment type
     * @param patientId
     * @param patientMRN
     * @param labResult
     * @param hideClinician
     * @param isAttach
     */
    public static void actionMicroBiologyHomeScreen(Context context, int fragType,
                                                    String patientId, String patientMRN,
                                                    String labResult, boolean hideClinician, boolean isAttach) {

        Intent microbiolTrail = new Intent(context, MCPatientHomeScreen.class);
        microbiolTrail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        microbiolTrail.putExtra("patient_id", patientId);
        // The presence of this key alone makes onCreate choose MicroBiologyFragment; the int value
        // travels on to the fragment in the extras.
        microbiolTrail.putExtra("KEY_MICROBIOLOGY_SCREEN", fragType);
        microbiolTrail.putExtra("patient_mrn", patientMRN);
        microbiolTrail.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        // The lab result id and the attachment flag reach only the fragment, through the shared
        // extras.
        microbiolTrail.putExtra("lab_result_id", labResult);
        microbiolTrail.putExtra("call_attachment", isAttach);
        context.startActivity(microbiolTrail);
    }

    /**
     * causes this activity to start
     *
     * @param context
     * @param callerName
     * @param patientId
     * @param patientMRN
     * @param hideClinician
     */
    public static void actionMCPatientHomeScreen(Context context, String callerName, String patientId, String patientMRN, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientHomeScreen.class);
        // An existing instance and everything above it are cleared and the screen is created
        // again, so onCreate reads these extras.
        patientDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", patientMRN);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(patientDetails);
    }


    public static void actionMCPatientHomeScreenAttachment(Context context, String callerName, String patientId, String mrn, boolean isAttach, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientHomeScreen.class);
        // Builds the same intent as actionOpenCallAttachment; both forward isAttach as
        // call_attachment.
        patientDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", mrn);
        patientDetails.putExtra("call_attachment", isAttach);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(patientDetails);
    }

    public static void actionOpenCallAttachment(Context context, String callerName, String patientId, String mrn, boolean isAttach, boolean hideClinician) {
        Intent patientDetails = new Intent(context, MCPatientHomeScreen.class);
        patientDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        patientDetails.putExtra("patient_id", patientId);
        patientDetails.putExtra("patient_mrn", mrn);
        patientDetails.putExtra("call_attachment", isAttach);
        patientDetails.putExtra("KEY_HIDE_CLINICIAN", hideClinician);
        context.startActivity(patientDetails);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_container);
        isAttachment = false;
        final Intent intent = getIntent();
        // A missing extra defaults to false, so the field is reset on every create.
        isAttachment = intent.getBooleanExtra("call_attachment", false);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (intent.hasExtra("KEY_MICROBIOLOGY_SCREEN")) {
            MicroBiologyFragment microbiologyFragment = new MicroBiologyFragment();
            // The fragment receives the full extras bundle, so every key a launcher put is visible
            // to it.
            microbiologyFragment.setArguments(intent.getExtras());
            transaction.replace(R.id.frag, microbiologyFragment);
        } else {
            PatientHomeFragment patientHomeFragment = new PatientHomeFragment();
            patientHomeFragment.setArguments(intent.getExtras());
            transaction.replace(R.id.frag, patientHomeFragment);
        }
        // Committed once per create; the replace leaves a single fragment in frag.
        transaction.commit();
    }

    /**
     * removes currently added fragments on back press
     * or end activity if necessary
     */
    @Override
    public void onBackPressed() {
        // Back behaviour depends on which fragment currently fills frag.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag);

        if (fragment instanceof PatientHomeFragment) {
            super.onBackPressed();
        } else if (fragment instanceof MicroBiologyFragment) {
            // If onBackPress returns true, the fragment has handled back itself and nothing more
            // happens here.
            if (!((MicroBiologyFragment) fragment).onBackPress()) {
                // When the screen was opened as an attachment, back leaves the activity; otherwise
                // only the fragment is removed, and the activity stays open with an empty
                // container.
                if (isAttachment) {
                    super.onBackPressed();
                } else {
                    final FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
        } else {
            // With frag empty, for example after the microbiology fragment was removed, a second
            // back takes this default path.
            super.onBackPressed();
        }

    }
}
