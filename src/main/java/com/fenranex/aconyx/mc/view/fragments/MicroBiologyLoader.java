/*
 * Opens the microbiology report screen by packing the report body, patient details and display
 * flags into an arguments Bundle and adding a new MicroBiologyFragment to the given container. The
 * attachment type is always the patient microbiology report list.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.microbiology.response.MessageBody;

public class MicroBiologyLoader {
    public static void loadFragment(AppCompatActivity activity, 
                                    MessageBody microBiology, 
                                    EChartPatientDetails patientDetails,
                                    int layoutId, 
                                    boolean isPatientRecordAttachment, 
                                    boolean hideClinician) {
        
        MicroBiologyFragment fragment = new MicroBiologyFragment();

        Bundle data = new Bundle();
        data.putParcelable("PATIENT_DETAILS", patientDetails);
        data.putParcelable("MICRO_BIOLOGY_DETAILS", microBiology);
        data.putBoolean("pat_rec_att", isPatientRecordAttachment);
        data.putBoolean("KEY_HIDE_CLINICIAN", hideClinician);
        data.putInt("ATTACHMENT_TYPE", EChartReportAttachment.PATIENT_MICROBIOLOGY_REPORT_LIST);

        fragment.setArguments(data);
        // add() keeps any fragment already in the container; the tag lets callers find this one
        // again. commit() runs the transaction later, not at once.
        activity.getSupportFragmentManager().beginTransaction().add(layoutId, fragment, "MicroBiologyFragment").commit();
    }
}
