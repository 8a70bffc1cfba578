/*
 * Pairs a patient with that patient's clinical notes as one result object; both references are
 * final, so neither can be swapped after construction.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * A patient with the clinical notes of the patient-clinical-notes response.
 */
public class EChartClinicalNotesMain {
    private final EChartPatient mPatientInfo;
    private final ArrayList<EChartClinicalNotes> mClinicalNotesList;

    public EChartClinicalNotesMain(EChartPatient patientInfo,
                                   ArrayList<EChartClinicalNotes> clinicalNotesList) {
        this.mPatientInfo = patientInfo;
        // Stored as given, not copied, so later changes to the caller's list show through the
        // getter.
        this.mClinicalNotesList = clinicalNotesList;
    }

    public EChartPatient getPatientInfo() {
        return mPatientInfo;
    }

    public ArrayList<EChartClinicalNotes> getClinicalNotesList() {
        return mClinicalNotesList;
    }
}
