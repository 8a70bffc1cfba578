/*
 * Groups one lab component's name and unit with its observations; each field starts null and is
 * filled by its setter.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

/**
 * The history of one component of a lab result: its name, unit and the observations over time.
 */
public class MCLabResultDetailsHistory {
    private String mLabResultComponentName;
    private String mLabResultComponentUnit;
    private ArrayList<MCLabResultObservation> mLabResultData;

    public MCLabResultDetailsHistory() {
    }

    public String getLabResultComponentName() {
        return mLabResultComponentName;
    }

    public void setLabResultComponentName(String value) {
        this.mLabResultComponentName = value;
    }

    public String getLabResultComponentUnit() {
        return mLabResultComponentUnit;
    }

    public void setLabResultComponentUnit(String value) {
        this.mLabResultComponentUnit = value;
    }

    public ArrayList<MCLabResultObservation> getLabResultData() {
        return mLabResultData;
    }

    /**
     * The setter name differs from the getter getLabResultData, but both use the same field, and
     * the list reference is stored without a copy.
     */
    public void setLabResultComponentData(ArrayList<MCLabResultObservation> labResultData) {
        this.mLabResultData = labResultData;
    }
}
