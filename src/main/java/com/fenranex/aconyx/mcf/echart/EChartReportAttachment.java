/*
 * Holds the identifiers of one patient report attachment and carries them in two forms. One form
 * is an Android Parcel, written by writeToParcel and read back by the Parcel constructor through
 * readFromParcel. The other is a pipe-separated header string built by the static
 * getReportAttachmentHeader from loose arguments rather than from an instance. Both parcel methods
 * handle the same nine strings in the same order, so a change to either list must be made in both.
 * The integer constants are plain codes with no link to the fields.
 */
package com.fenranex.aconyx.mcf.echart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * E-Chart report attachment model classS
 */
public class EChartReportAttachment implements Parcelable {

    /**
     * Codes run 1 to 13 and 15 to 22; 14 is not assigned, so a new code must not reuse any value
     * already listed.
     */
    public static final int PATIENT_HOME                                    = 1;
    public static final int PATIENT_DETAIL                                  = 2;
    public static final int PATIENT_VITAL_SIGN                              = 3;
    public static final int PATIENT_VITAL_SIGN_DETAIL                       = 4;
    public static final int PATIENT_LAB_RESULT                              = 5;
    public static final int PATIENT_LAB_RESULT_DETAIL                       = 6;
    public static final int PATIENT_LAB_RESULT_HISTORY                      = 7;
    public static final int PATIENT_MEDICATION                              = 8;
    public static final int PATIENT_CLINICAL_NOTES                          = 9;
    public static final int PATIENT_IMAGE_REPORT                            = 10;
    public static final int PATIENT_IMAGE_REPORT_DETAIL                     = 11;
    public static final int PATIENT_VITAL_SIGN_TABLE                        = 12;
    public static final int PATIENT_IMAGE_REPORT_GROUP                      = 13;

    public static final int PATIENT_MONITOR_VITAL_SIGN                      = 15;
    public static final int PATIENT_MONITOR_VITAL_SIGN_GRAPHICAL            = 16;
    public static final int PATIENT_MONITOR_VITAL_SIGN_TABLE                = 17;
    public static final int PATIENT_MONITOR_NOTES                           = 18;
    public static final int WORK_FLOW_ALERT                                 = 19;

    /*Microbiology Report Path*/
    public static final int PATIENT_MICROBIOLOGY_REPORT_LIST                  = 20;
    public static final int PATIENT_MICROBIOLOGY_REPORT_OBSERVATION_DATEWISE_DETAILS_LIST      = 21;
    public static final int PATIENT_MICROBIOLOGY_REPORT_OBSERVATION_DATE_LIST      = 22;


    /**
     * All nine fields may be null: the no-argument constructor leaves them null, and a parcel
     * yields null where null was written.
     */
    private String mPatientId;
    private String mPatientMRN;
    private String mPatientName;
    private String mReportId;
    private String mReportName;
    private String mLabResultId;
    private String mReportOrderType;
    private String mReportOrderNumber;
    private String mVisiDevice;


    /**
     * Declared with the raw Creator type; createFromParcel builds the object through the Parcel
     * constructor, so fields come back in writeToParcel order.
     */
    public static final Creator CREATOR = new Creator() {
        public EChartReportAttachment createFromParcel(Parcel source) {
            return new EChartReportAttachment(source);
        }

        public EChartReportAttachment[] newArray(int size) {
            return new EChartReportAttachment[size];
        }
    };

    /**
     * Stores every argument as given with no null or empty checks; the later header and parcel
     * code pass these values through unchanged.
     */
    public EChartReportAttachment(String mPatientId, String mPatientMRN,
                                  String mPatientName, String mReportId,
                                  String mReportName, String mLabResultID,
                                  String mReportOrderType, String mReportOrderNumber,
                                  String mVisiDevice) {
        this.mPatientId = mPatientId;
        this.mPatientMRN = mPatientMRN;
        this.mPatientName = mPatientName;
        this.mReportId = mReportId;
        this.mReportName = mReportName;
        this.mLabResultId = mLabResultID;
        this.mReportOrderType = mReportOrderType;
        this.mReportOrderNumber = mReportOrderNumber;
        this.mVisiDevice = mVisiDevice;
    }

    /**
     * An attachment as a pager carries it, without MRN and device flag (both left "").
     */
    public EChartReportAttachment(String mPatientId, String mPatientName, String mReportId,
                                  String mReportName, String mLabResultID,
                                  String mReportOrderType, String mReportOrderNumber) {
        this(mPatientId, "", mPatientName, mReportId, mReportName, mLabResultID,
                mReportOrderType, mReportOrderNumber, "");
    }

    public String getPatientId() {
        return mPatientId;
    }

    public void setPatientId(String mPatientId) {
        this.mPatientId = mPatientId;
    }

    public String getPatientMRN() {
        return mPatientMRN;
    }

    public void setPatientMRN(String mPatientMRN) {
        this.mPatientMRN = mPatientMRN;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public void setPatientName(String mPatientName) {
        this.mPatientName = mPatientName;
    }

    public String getReportId() {
        return mReportId;
    }

    public void setReportId(String mReportId) {
        this.mReportId = mReportId;
    }

    public String getReportName() {
        return mReportName;
    }

    public void setReportName(String mReportName) {
        this.mReportName = mReportName;
    }

    public void setLabResultId(String mLabResultID) {
        this.mLabResultId = mLabResultID;
    }

    public String getLabResultId() {
        return this.mLabResultId;
    }

    public String getReportOrderType() {
        return mReportOrderType;
    }

    public void setReportOrderType(String mReportOrderType) {
        this.mReportOrderType = mReportOrderType;
    }

    public String getReportOrderNumber() {
        return mReportOrderNumber;
    }

    public void setReportOrderNumber(String mReportOrderNumber) {
        this.mReportOrderNumber = mReportOrderNumber;
    }

    /**
     * Unlike the other accessors, this pair keeps the field's "m" prefix in its name, so callers
     * must use getmVisiDevice and setmVisiDevice.
     */
    public String getmVisiDevice() {
        return mVisiDevice;
    }

    public void setmVisiDevice(String mVisiDevice) {
        this.mVisiDevice = mVisiDevice;
    }

    /**
     * The field order here differs from the constructor: patient id, name, report id, report name,
     * lab result id, order type, order number, MRN, device. Only the last three id-like values get
     * a "0" default when null or empty; any other null is appended as the text "null". Example:
     * ("P1", "M9", "Ann, Lee", "R2", "CBC", null, "", "O7", "1") gives "P1|Ann
     * Lee|R2|CBC|0|0|O7|M9|1". The pager constructor's "" MRN and device produce a string ending
     * in "||".
     */
    public static String getReportAttachmentHeader(String mPatientId, String mPatientMRN,
                                                   String mPatientName, String mReportId, String mReportName,
                                                   String mLabResultID, String mReportOrderType, String mReportOrderNumber, String mVisiDevice) {

        StringBuffer header = new StringBuffer();

        header.append(mPatientId).append("|");
        header.append(mPatientName).append("|");
        header.append(mReportId).append("|");
        header.append(mReportName).append("|");
        header.append(mLabResultID == null || mLabResultID.equals("") ? "0" : mLabResultID).append("|");
        header.append(mReportOrderType == null || mReportOrderType.equals("") ? "0" : mReportOrderType).append("|");
        header.append(mReportOrderNumber == null || mReportOrderNumber.equals("") ? "0" : mReportOrderNumber).append("|");
        header.append(mPatientMRN).append("|");
        header.append(mVisiDevice);

        // replaceAll takes a regex, but "," has no special meaning there, so each comma, including
        // those inside names, becomes one space.
        return header.toString().replaceAll(",", " ");
    }

    /**
     * Fills the fields by reading them in the same order that writeToParcel used.
     */
    public EChartReportAttachment(Parcel source) {
        readFromParcel(source);
    }

    public EChartReportAttachment() {
        super();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format; readFromParcel must read the fields back
        // in exactly this sequence.
        dest.writeString(this.mPatientId);
        dest.writeString(this.mPatientMRN);
        dest.writeString(this.mPatientName);
        dest.writeString(this.mReportId);
        dest.writeString(this.mReportName);
        dest.writeString(this.mLabResultId);
        dest.writeString(this.mReportOrderType);
        dest.writeString(this.mReportOrderNumber);
        dest.writeString(this.mVisiDevice);
    }

    public void readFromParcel(Parcel source) {
        // Mirrors writeToParcel field for field; reordering either side would shift every value
        // into the wrong field.
        this.mPatientId = source.readString();
        this.mPatientMRN = source.readString();
        this.mPatientName = source.readString();
        this.mReportId = source.readString();
        this.mReportName = source.readString();
        this.mLabResultId = source.readString();
        this.mReportOrderType = source.readString();
        this.mReportOrderNumber = source.readString();
        this.mVisiDevice = source.readString();
    }

}
