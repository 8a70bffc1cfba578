package com.fenranex.aconyx.mcf.echart;

/**
 * Carries the values of one eChart request from the controller to the request builders in
 * {@link EChartRequest}: the envelope fields (account, sender, session, request type) and the
 * body fields a request needs (patient, MRN, lab result or procedure, imaging order, status).
 */
public class RequestCarrier {

    private String mAccountNo;
    private String mMsgFrom;
    private String mSessionId;
    private String mRequestType;

    private String mPatientType;
    private String mPatientId;
    private String mPatientMRN;
    private String mLabResultId;
    private String mOrderNo;
    private String mOrderType;
    private int mStatus;

    public RequestCarrier() {
    }

    public RequestCarrier(String accountNo, String msgFrom, String sessionId) {
        this.mAccountNo = accountNo;
        this.mMsgFrom = msgFrom;
        this.mSessionId = sessionId;
    }

    public String getAccountNo() {
        return mAccountNo;
    }

    public void setAccountNo(String accountNo) {
        this.mAccountNo = accountNo;
    }

    public String getMsgFrom() {
        return mMsgFrom;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public String getRequestType() {
        return mRequestType;
    }

    public void setRequestType(String requestType) {
        this.mRequestType = requestType;
    }

    public String getPatientType() {
        return mPatientType;
    }

    public void setPatientType(String patientType) {
        this.mPatientType = patientType;
    }

    /**
     * The patient id, or the search text for the patient search requests.
     */
    public String getPatientId() {
        return mPatientId;
    }

    public void setPatientId(String patientId) {
        this.mPatientId = patientId;
    }

    public String getPatientMRN() {
        return mPatientMRN;
    }

    public void setPatientMRN(String patientMRN) {
        this.mPatientMRN = patientMRN;
    }

    /**
     * The lab result id, or the procedure name for the imaging report group request.
     */
    public String getLabResultId() {
        return mLabResultId;
    }

    public void setLabResultId(String labResultId) {
        this.mLabResultId = labResultId;
    }

    public String getOrderNo() {
        return mOrderNo;
    }

    public void setOrderNo(String orderNo) {
        this.mOrderNo = orderNo;
    }

    public String getOrderType() {
        return mOrderType;
    }

    public void setOrderType(String orderType) {
        this.mOrderType = orderType;
    }

    /**
     * The favourite or flag state asked for: 1 to set it, 0 to clear it.
     */
    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }
}
