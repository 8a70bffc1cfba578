/*
 * Groups a patient with two separate lists, allergies as plain strings and medications as report
 * objects; all three final fields are set once by the constructor.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * A patient with the allergies and medications of the patient-medication response.
 */
public class EChartMedicationReportMain {
    private final EChartPatient mPatientInfo;
    private final ArrayList<String> mAllergies;
    private final ArrayList<EChartMedicationReport> mMedicationReport;

    public EChartMedicationReportMain(EChartPatient patientInfo,
                                      ArrayList<String> allergies,
                                      ArrayList<EChartMedicationReport> medicationReport) {
        this.mPatientInfo = patientInfo;
        // Both lists are kept by reference, not copied, so later changes the caller makes to
        // either show through the getters.
        this.mAllergies = allergies;
        this.mMedicationReport = medicationReport;
    }

    public EChartPatient getPatientInfo() {
        return mPatientInfo;
    }

    public ArrayList<String> getAllergies() {
        return mAllergies;
    }

    public ArrayList<EChartMedicationReport> getMedicationReport() {
        return mMedicationReport;
    }
}
