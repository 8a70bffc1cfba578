/*
 * Holds one lab result observation: a timestamp, a value string, abnormal text, reference range
 * text and an int critical marker, each set through plain setters. Instances order by timestamp
 * with the newest first, so sorting a list of them puts the latest observation at the front.
 */
package com.fenranex.aconyx.mcf.echart;

public class MCLabResultObservation implements Comparable<MCLabResultObservation> {
    private long observationTime;
    private String observationValue;
    private String mAbnormal;
    private String mReferenceRange;
    private int mCritical;

    public MCLabResultObservation() {
    }

    /**
     * The int time is widened to long when it is stored; the abnormal and reference range fields
     * stay null until their setters are called.
     */
    public MCLabResultObservation(int observationTime, String observationValue, int mCritical) {
        setLabResultObservationTime(observationTime);
        setLabResultObservationValue(observationValue);
        setCritical(mCritical);
    }

    public long getLabResultObservationTime() {
        return observationTime;
    }

    public void setLabResultObservationTime(long observationTime) {
        this.observationTime = observationTime;
    }

    public String getLabResultObservationValue() {
        return observationValue;
    }

    public void setLabResultObservationValue(String observationValue) {
        this.observationValue = observationValue;
    }

    @Override
    public int compareTo(MCLabResultObservation mcLabResultObservation) {
        // Comparison is descending: with times 200 and 100, the 200 entry returns -1 and sorts
        // first. Explicit comparisons avoid the overflow that subtracting two longs and narrowing
        // to int could cause.
        if (this.observationTime > mcLabResultObservation.observationTime) return -1;
        else if (this.observationTime < mcLabResultObservation.observationTime) return 1;
        else return 0;
    }

    public int getCritical() {
        return mCritical;
    }

    public void setCritical(int mCritical) {
        this.mCritical = mCritical;
    }

    public String getAbnormal() {
        return mAbnormal;
    }

    public void setAbnormal(String mAbnormal) {
        this.mAbnormal = mAbnormal;
    }

    public String getReferenceRange() {
        return mReferenceRange;
    }

    public void setReferenceRange(String mReferenceRange) {
        this.mReferenceRange = mReferenceRange;
    }
}
