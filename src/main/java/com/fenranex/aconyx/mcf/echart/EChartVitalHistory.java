/*
 * Holds one vital sign's history as a mutable object whose name, unit and list of observations are
 * each set through a setter.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * The history of one vital sign: its name, unit and the observations over time.
 */
public class EChartVitalHistory {
    private String mVitalName;
    private String mVitalUnit;
    /**
     * Null until setVitalData is called; the setter keeps the given list itself, not a copy.
     */
    private ArrayList<EChartVitalObservation> mVitalData;

    public EChartVitalHistory() {
    }

    public String getVitalName() {
        return mVitalName;
    }

    public void setVitalName(String value) {
        this.mVitalName = value;
    }

    public String getVitalUnit() {
        return mVitalUnit;
    }

    public void setVitalUnit(String value) {
        this.mVitalUnit = value;
    }

    public ArrayList<EChartVitalObservation> getVitalData() {
        return mVitalData;
    }

    public void setVitalData(ArrayList<EChartVitalObservation> value) {
        this.mVitalData = value;
    }
}
