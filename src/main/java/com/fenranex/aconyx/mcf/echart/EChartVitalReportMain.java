/*
 * Pairs one patient with that patient's vital reports; both are fixed at construction and returned
 * as given.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * A patient with the latest vital signs of the patient-vital response.
 */
public class EChartVitalReportMain {
    private final EChartPatient mPatientInfo;
    /**
     * The constructor stores the given list reference, so changes a caller makes to the returned
     * list show up here.
     */
    private final ArrayList<EChartVitalReport> mVitalsReport;

    public EChartVitalReportMain(EChartPatient patientInfo,
                                 ArrayList<EChartVitalReport> vitalsReport) {
        this.mPatientInfo = patientInfo;
        this.mVitalsReport = vitalsReport;
    }

    public EChartPatient getPatientInfo() {
        return mPatientInfo;
    }

    public ArrayList<EChartVitalReport> getVitalsReport() {
        return mVitalsReport;
    }
}
