package com.fenranex.aconyx.mcf.echart;

/**
 * Contains a clinical notes entry of a chart.
 */
public class EChartClinicalNotes implements Comparable<EChartClinicalNotes> {
    private String mClinicalNotes;
    /**
     * Boxed, so it stays null after the no-arg constructor. getObservationTime unboxes it and
     * throws NullPointerException until a time is set.
     */
    private Long mObservationTime;
    private String mObserverDoctor;
    private String mObservationType;
    private String notesStatus;
    private boolean isExpanded = false;

    public EChartClinicalNotes() {
    }

    public EChartClinicalNotes(Long observationTime, String clinicalNotes) {
        this.setObservationTime(observationTime);
        this.setClinicalNotes(clinicalNotes);
    }

    /**
     * Sets observation time of the clinical notes entry
     *
     * @param mObservationTime time of observation
     */
    public void setObservationTime(Long mObservationTime) {
        this.mObservationTime = mObservationTime;
    }

    /**
     * Gets observation time of clinical notes entry.
     *
     * @return observation time to millisecond precision
     */
    public long getObservationTime() {
        return mObservationTime;
    }

    /**
     * Sets clinical notes content
     *
     * @param clinicalNotes Clinical notes content
     */
    public void setClinicalNotes(String clinicalNotes) {
        // A null argument leaves the previous content in place rather than clearing it.
        if (clinicalNotes != null) {
            // Removes every listed font name and short token. Both line-broken forms of "Times New
            // Roman" are included.
            String regex = "(Verdana)|(Arial)|(Courier New)|(Times New\n" +
                    " Roman)|(Times New \nRoman)|(Times New Roman)|(6Br)|(5BUg)|(4Bd)|(4d)|(4g)|(5Bd)|(4b)";
            String clinicalNotes1 = clinicalNotes.replaceAll(regex, "");
            // Only the first "Subjective" followed by an optional space and a line break is
            // dropped. A heading without the line break stays.
            String clinicalNotes2 = clinicalNotes1.replaceFirst("(Subjective( |)\n)", "");
            this.mClinicalNotes = clinicalNotes2;
        }
    }

    /**
     * Gets clinical note content
     *
     * @return Clinical note content
     */
    public String getClinicalNotes() {
        return mClinicalNotes;
    }

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing.
     */
    public void setExpanded(Boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Orders by observation time descending, so sorting puts the newest entry first. For example,
     * times 1000 and 2000 sort as 2000, 1000.
     */
    @Override
    public int compareTo(EChartClinicalNotes another) {

        if (another.getObservationTime() > getObservationTime()) {
            return 1;
        } else if (another.getObservationTime() < getObservationTime()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Gets observer doctor name of clinical notes entry.
     *
     * @return name of observer doctor
     */
    public String getObserverDoctor() {
        return mObserverDoctor;
    }

    /**
     * Sets observer doctor name of clinical notes entry.
     *
     * @param mObserverDoctor name of observer doctor
     */
    public void setObserverDoctor(String mObserverDoctor) {
        this.mObserverDoctor = mObserverDoctor;
    }

    /**
     * Gets observation type of clinical notes entry.
     *
     * @return Observation type
     */
    public String getObservationType() {
        return mObservationType;
    }

    /**
     * Sets observation type of clinical notes entry.
     *
     * @param mObservationType Observation type
     */
    public void setObservationType(String mObservationType) {
        this.mObservationType = mObservationType;
    }

    public String getNotesStatus() {
        return notesStatus;
    }

    public void setNotesStatus(String notesStatus) {
        this.notesStatus = notesStatus;
    }
}
