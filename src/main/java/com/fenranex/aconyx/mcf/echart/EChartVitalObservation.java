/*
 * Stores one timestamped vital-sign reading: its value text, a critical flag, a device flag and a
 * source string. Its natural ordering puts newer observations first.
 */
package com.fenranex.aconyx.mcf.echart;

/**
 * E-Chart vital observation model class
 */
public class EChartVitalObservation implements Comparable<EChartVitalObservation> {
    private long mObservationTime;
    private String mObservationValue;
    private int mCritical;
    private int mDeviceFlag;
    private String vitalSource;

    public EChartVitalObservation() {
        super();
    }

    /**
     * Goes through setCritical for the flag. The device flag stays 0 and the source stays null
     * until their setters are called.
     */
    public EChartVitalObservation(long observationTime, String observationValue, int critical) {
        this.mObservationTime = observationTime;
        this.mObservationValue = observationValue;
        setCritical(critical);
    }

    public long getObservationTime() {
        return mObservationTime;
    }

    public void setObservationTime(long observationTime) {
        this.mObservationTime = observationTime;
    }

    public String getObservationValue() {
        return mObservationValue;
    }

    public void setObservationValue(String observationValue) {
        this.mObservationValue = observationValue;
    }


    public String getVitalSource() {
        return vitalSource;
    }

    public void setVitalSource(String vitalSource) {
        this.vitalSource = vitalSource;
    }

    public int getCritical() {
        return mCritical;
    }

    public void setCritical(int critical) {
        this.mCritical = critical ;
    }

    public int getDeviceFlag() {
        return mDeviceFlag;
    }

    public void setDeviceFlag(int deviceFlag) {
        this.mDeviceFlag = deviceFlag;
    }


    /**
     * Orders by time in descending order: a time of 200 sorts before 100. Plain comparisons avoid
     * the overflow that subtracting longs into an int could cause. Equal times return 0, so a
     * sorted set would keep only one of two readings taken at the same moment.
     */
    @Override
    public int compareTo(EChartVitalObservation vitalObservation) {
        if (this.mObservationTime < vitalObservation.mObservationTime) {
            return 1;
        } else if (this.mObservationTime > vitalObservation.mObservationTime) {
            return -1;
        } else {
            return 0;
        }
    }
}
