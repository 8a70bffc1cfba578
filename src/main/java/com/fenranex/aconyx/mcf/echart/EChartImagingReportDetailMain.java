/*
 * Pairs a patient with a single imaging report; both fields are final and set once by the
 * constructor, which keeps the given objects as they are.
 */
package com.fenranex.aconyx.mcf.echart;

/**
 * A patient with the one imaging report of the imaging-report-detail response.
 */
public class EChartImagingReportDetailMain {
    private final EChartPatient mPatientInfo;
    private final EChartImagingReport mImagingReport;

    public EChartImagingReportDetailMain(EChartPatient patientInfo,
                                         EChartImagingReport imagingReport) {
        this.mPatientInfo = patientInfo;
        this.mImagingReport = imagingReport;
    }

    public EChartPatient getPatientInfo() {
        return mPatientInfo;
    }

    public EChartImagingReport getImagingReport() {
        return mImagingReport;
    }
}
