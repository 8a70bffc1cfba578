/*
 * Holds one vital-sign observation as a plain mutable bean. The no-argument constructor leaves
 * every field at null or zero, each setter fills its field, and the matching getter reads it back,
 * with no checks or conversion.
 */
package com.fenranex.aconyx.mcf.echart;
/**
 * The latest observation of one vital sign: value, unit, source, time, thresholds and the critical
 * and device flags (1 when set).
 */
public class EChartVitalReport {
    private String mVitalName;
    /**
     * The value is kept as text, like the unit, so no numeric range applies here; nothing in this
     * class compares it against the int thresholds.
     */
    private String mVitalValue;
    private String mVitalUnit;
    private String mVitalSource;
    /**
     * Stays 0 until setObservationTime is called.
     */
    private long mObservationTime;
    private int mMaxThreshold;
    private int mMinThreshold;
    /**
     * Both flags stay 0, the unset state, until their setters run, and any int is accepted.
     */
    private int mCritical;
    private int mDeviceFlag;

    public EChartVitalReport() {
    }

    public String getVitalName() {
        return mVitalName;
    }

    public void setVitalName(String value) {
        this.mVitalName = value;
    }

    public String getVitalValue() {
        return mVitalValue;
    }

    public void setVitalValue(String value) {
        this.mVitalValue = value;
    }

    public String getVitalUnit() {
        return mVitalUnit;
    }

    public void setVitalUnit(String value) {
        this.mVitalUnit = value;
    }

    public String getVitalSource() {
        return mVitalSource;
    }

    public void setVitalSource(String value) {
        this.mVitalSource = value;
    }

    public long getObservationTime() {
        return mObservationTime;
    }

    public void setObservationTime(long value) {
        this.mObservationTime = value;
    }

    public int getMaxThreshold() {
        return mMaxThreshold;
    }

    public void setMaxThreshold(int value) {
        this.mMaxThreshold = value;
    }

    public int getMinThreshold() {
        return mMinThreshold;
    }

    public void setMinThreshold(int value) {
        this.mMinThreshold = value;
    }

    public int getCritical() {
        return mCritical;
    }

    public void setCritical(int value) {
        this.mCritical = value;
    }

    public int getDeviceFlag() {
        return mDeviceFlag;
    }

    public void setDeviceFlag(int value) {
        this.mDeviceFlag = value;
    }
}
