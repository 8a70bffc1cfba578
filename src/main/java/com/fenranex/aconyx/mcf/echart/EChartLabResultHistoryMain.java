/*
 * Pairs a patient with the history of each lab result component; both final fields are set once by
 * the constructor.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * A patient with the component histories of the patient-lab-results-history response.
 */
public class EChartLabResultHistoryMain {
    private final EChartPatient mPatientInfo;
    private final ArrayList<MCLabResultDetailsHistory> mLabResultHistoryList;

    public EChartLabResultHistoryMain(EChartPatient patientInfo,
                                      ArrayList<MCLabResultDetailsHistory> labResultHistoryList) {
        this.mPatientInfo = patientInfo;
        // Kept by reference, not copied, so edits to the passed list after construction show
        // through getLabResultHistoryList.
        this.mLabResultHistoryList = labResultHistoryList;
    }

    public EChartPatient getPatientInfo() {
        return mPatientInfo;
    }

    public ArrayList<MCLabResultDetailsHistory> getLabResultHistoryList() {
        return mLabResultHistoryList;
    }
}
