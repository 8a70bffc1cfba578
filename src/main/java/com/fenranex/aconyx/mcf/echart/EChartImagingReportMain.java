/*
 * Pairs a patient with the list of imaging reports; both final fields are set once by the
 * constructor.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * A patient with the imaging reports of the imaging-report list or group response.
 */
public class EChartImagingReportMain {
    private final EChartPatient mPatientInfo;
    private final ArrayList<EChartImagingReport> mImagingReport;

    public EChartImagingReportMain(EChartPatient patientInfo,
                                   ArrayList<EChartImagingReport> imagingReport) {
        this.mPatientInfo = patientInfo;
        // The list is kept by reference, not copied, so edits to it after construction show
        // through getImagingReport.
        this.mImagingReport = imagingReport;
    }

    public EChartPatient getPatientInfo() {
        return mPatientInfo;
    }

    public ArrayList<EChartImagingReport> getImagingReport() {
        return mImagingReport;
    }
}
