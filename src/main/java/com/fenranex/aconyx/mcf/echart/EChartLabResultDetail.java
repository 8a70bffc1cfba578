/*
 * Holds a single lab result line as plain fields, each with a getter and setter. Name, value,
 * unit, threshold bounds and reference range are strings, the critical marker is an int and the
 * observation time is a long. It also holds an abnormal marker, a list of MCLabResultObservation
 * entries and an expanded flag. Nothing is computed, validated or compared here.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.List;

public class EChartLabResultDetail {
    private String mName;
    private String mValue;
    private String mUnit;
    /**
     * Thresholds are kept as text, so any numeric comparison against the value is left to the
     * caller.
     */
    private String mMinThreshold;
    private String mMaxThreshold;
    private int mCritical;
    private long mObservationTime;
    private String mAbnormal;
    /**
     * These last three fields are package-private, so code in this package can read or write them
     * without going through the accessors.
     */
    List<MCLabResultObservation> labresultObserVationList;
    boolean isExpanded;
    String referenceRange;

    public EChartLabResultDetail() {
    }

    /**
     * Fills only the seven core values; the abnormal marker, observation list and reference range
     * stay null and the expanded flag stays false until set.
     */
    public EChartLabResultDetail(String name, String value, String unit,
                                 String minThreshold, String maxThreshold, int critical, long observationTime) {
        super();
        mName = name;
        mValue = value;
        mUnit = unit;
        mMinThreshold = minThreshold;
        mMaxThreshold = maxThreshold;
        mCritical = critical;
        mObservationTime = observationTime;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        this.mUnit = unit;
    }

    public String getMinThreshold() {
        return mMinThreshold;
    }

    public void setMinThreshold(String minThreshold) {
        this.mMinThreshold = minThreshold;
    }

    public String getMaxThreshold() {
        return mMaxThreshold;
    }

    public void setMaxThreshold(String maxThreshold) {
        this.mMaxThreshold = maxThreshold;
    }

    public int getCritical() {
        return mCritical;
    }

    public void setCritical(int critical) {
        this.mCritical = critical;
    }

    public String getAbnormal() {
        return mAbnormal;
    }

    public void setAbnormal(String mAbnormal) {
        this.mAbnormal = mAbnormal;
    }

    public long getObservationTime() {
        return mObservationTime;
    }

    public void setObservationTime(long observationTime) {
        this.mObservationTime = observationTime;
    }

    public List<MCLabResultObservation> getLabresultObserVationList() {
        return labresultObserVationList;
    }

    /**
     * Stores the given list reference as is, so later changes made to that list through another
     * reference show through this object.
     */
    public void setLabresultObserVationList(List<MCLabResultObservation> labresultObserVationList) {
        this.labresultObserVationList = labresultObserVationList;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public String getReferenceRange() {
        return referenceRange;
    }

    public void setReferenceRange(String referenceRange) {
        this.referenceRange = referenceRange;
    }
}
