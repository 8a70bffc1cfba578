/*
 * Pairs a patient with that patient's lab result list; both final fields are set once by the
 * constructor.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * A patient with the lab result list of the patient-lab-results response.
 */
public class EChartLabResultMain {
    private final EChartPatient mPatientInfo;
    private final ArrayList<EChartLabResult> mLabresultList;

    public EChartLabResultMain(EChartPatient patientInfo,
                               ArrayList<EChartLabResult> labResultList) {
        this.mPatientInfo = patientInfo;
        // Stored as given, not copied, so later changes to the caller's list show through
        // getLabresultList.
        this.mLabresultList = labResultList;
    }

    public EChartPatient getPatientInfo() {
        return mPatientInfo;
    }

    public ArrayList<EChartLabResult> getLabresultList() {
        return mLabresultList;
    }
}
