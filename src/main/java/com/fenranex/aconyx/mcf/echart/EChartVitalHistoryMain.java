/*
 * Pairs a patient with the history of each vital sign; both final fields are set once by the
 * constructor.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * A patient with the vital sign histories of the patient-vital-history response.
 */
public class EChartVitalHistoryMain {
    private final EChartPatient mPatientInfo;
    private final ArrayList<EChartVitalHistory> mVitalHistoryList;

    public EChartVitalHistoryMain(EChartPatient patientInfo,
                                  ArrayList<EChartVitalHistory> vitalHistoryList) {
        this.mPatientInfo = patientInfo;
        // Stored as given, not copied, so later changes to the caller's list show through
        // getVitalHistoryList.
        this.mVitalHistoryList = vitalHistoryList;
    }

    public EChartPatient getPatientInfo() {
        return mPatientInfo;
    }

    public ArrayList<EChartVitalHistory> getVitalHistoryList() {
        return mVitalHistoryList;
    }
}
