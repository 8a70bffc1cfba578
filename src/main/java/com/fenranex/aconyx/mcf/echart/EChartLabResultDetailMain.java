/*
 * Groups a patient, a lab result id and that result's components; all three final fields are set
 * once by the constructor.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * A patient with the components of one lab result of the patient-lab-result-details response.
 */
public class EChartLabResultDetailMain {
    private final String mLabResultId;
    private final EChartPatient mPatientInfo;
    private final ArrayList<EChartLabResultDetail> mLabResultDetailList;

    public EChartLabResultDetailMain(String labResultId, EChartPatient patientInfo,
                                     ArrayList<EChartLabResultDetail> labResultDetailList) {
        // The id is stored with the patient so callers can tell which result the components belong
        // to.
        this.mLabResultId = labResultId;
        this.mPatientInfo = patientInfo;
        this.mLabResultDetailList = labResultDetailList;
    }

    public String getLabResultId() {
        return mLabResultId;
    }

    public EChartPatient getPatientInfo() {
        return mPatientInfo;
    }
}
