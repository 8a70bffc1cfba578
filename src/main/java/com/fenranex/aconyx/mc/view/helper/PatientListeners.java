package com.fenranex.aconyx.mc.view.helper;

import android.view.View;

import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;

/**
 * Callbacks between the patient screens (list, home, reports) and the activity that hosts them.
 */
public class PatientListeners {

    private PatientListeners() {
    }

    /** A patient row was chosen in a patient list. */
    public interface OnPatientSelectedListener {
        void onPatientSelected(String patientId, String patientMRN, String extra,
                               boolean isCallAttachment, boolean isMsgAttachment);

        /**
         * No patient is shown any more (back from the patient home); the host decides what follows.
         */
        void onPatientNotSelected();
    }

    /** The patient header of a report screen was tapped: show that patient's home. */
    public interface OnPatientHeaderTappedListener {
        void onPatientHeaderTapped(String patientId, String patientMRN,
                                   boolean isCallAttachment, boolean isMsgAttachment);
    }

    /** A report was picked as an attachment for a message or a call. */
    public interface OnPatientReportAttachment {
        void onPatientReportAttached(EChartReportAttachment attachment);
    }

    /** The patient list must be fetched again (after a favourite or flag change). */
    public interface OnPatientListRefreshListener {
        void onPatientListRefresh();
    }

    /** The menu button of the patient list was tapped. */
    public interface OnMenuButtonTappedListener {
        void onMenuButtonTapped();
    }

    /** A report attached to a message is being opened. */
    public interface OnReportViewingListener {
        void onReportViewing();
    }

    /** A row of a patient RecyclerView was tapped. */
    public interface OnRecyclerClickListener {
        void onRecyclerClick(View view);
    }
}
