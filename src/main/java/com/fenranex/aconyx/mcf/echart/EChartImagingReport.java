/*
 * Holds one imaging report as a mutable value object: each field is filled through its setter, one
 * at a time, and read back with no checks or derived values.
 */
package com.fenranex.aconyx.mcf.echart;
/**
 * One imaging (radiology) report: the procedure, its order, status, findings, verification and
 * the links to the image and the report document.
 */
public class EChartImagingReport {
    private String mProcedure;
    private String mOrderBy;
    /**
     * The order and verified dates are kept as longs that stay 0 until their setters run, so a
     * reader cannot tell an unset date from one set to 0.
     */
    private long mOrderDate;
    private String mOrderType;
    private String mOrderNo;
    private String mPatientId;
    private String mPatientSSN;
    /**
     * Status and urgency are kept as the strings the caller supplies; no list of allowed values is
     * checked here.
     */
    private String mReportStatus;
    private String mUrgency;
    private String mCollectedFrom;
    private String mOccupation;
    private String mFindings;
    private String mVerifier;
    private long mVerifiedDate;
    /**
     * Both links are plain strings, neither parsed nor checked here, and each stays null until its
     * setter runs.
     */
    private String mImageReportUrl;
    private String mReportUrl;

    /**
     * The no-argument constructor leaves every text field null and both dates at 0, so a partly
     * filled report returns null for each text field left out.
     */
    public EChartImagingReport() {
    }

    public String getProcedure() {
        return mProcedure;
    }

    public void setProcedure(String value) {
        this.mProcedure = value;
    }

    public void setOrderBy(String value) {
        this.mOrderBy = value;
    }

    public long getOrderDate() {
        return mOrderDate;
    }

    public void setOrderDate(long value) {
        this.mOrderDate = value;
    }

    public String getOrderType() {
        return mOrderType;
    }

    public void setOrderType(String value) {
        this.mOrderType = value;
    }

    public String getOrderNo() {
        return mOrderNo;
    }

    public void setOrderNo(String value) {
        this.mOrderNo = value;
    }

    public String getPatientId() {
        return mPatientId;
    }

    public void setPatientId(String value) {
        this.mPatientId = value;
    }

    public void setPatientSSN(String value) {
        this.mPatientSSN = value;
    }

    public String getReportStatus() {
        return mReportStatus;
    }

    public void setReportStatus(String value) {
        this.mReportStatus = value;
    }

    public String getUrgency() {
        return mUrgency;
    }

    public void setUrgency(String value) {
        this.mUrgency = value;
    }

    public void setCollectedFrom(String value) {
        this.mCollectedFrom = value;
    }

    public String getOccupation() {
        return mOccupation;
    }

    public void setOccupation(String value) {
        this.mOccupation = value;
    }

    public String getFindings() {
        return mFindings;
    }

    public void setFindings(String value) {
        this.mFindings = value;
    }

    public String getVerifier() {
        return mVerifier;
    }

    public void setVerifier(String value) {
        this.mVerifier = value;
    }

    public long getVerifiedDate() {
        return mVerifiedDate;
    }

    public void setVerifiedDate(long value) {
        this.mVerifiedDate = value;
    }

    public String getImageReportUrl() {
        return mImageReportUrl;
    }

    public void setImageReportUrl(String value) {
        this.mImageReportUrl = value;
    }

    public String getReportUrl() {
        return mReportUrl;
    }

    public void setReportUrl(String value) {
        this.mReportUrl = value;
    }
}
