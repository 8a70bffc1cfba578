package com.fenranex.aconyx.mcf.echart;

/**
 * One entry of a patient's lab result list: when it was observed and its description, which also
 * identifies the result in the detail and history requests.
 */
public class EChartLabResult {
    private final long mObservationTime;
    private final String mDescription;

    public EChartLabResult(long observationTime, String description) {
        this.mObservationTime = observationTime;
        this.mDescription = description;
    }

    public long getObservationTime() {
        return mObservationTime;
    }

    public String getDescription() {
        return mDescription;
    }
}
