/*
 * Holds one medication as a mutable value object, filled field by field through setters and read
 * back unchanged; nothing here derives or checks a value.
 */
package com.fenranex.aconyx.mcf.echart;
/**
 * One medication of a patient: name, quantity, unit, frequency, intake, form, start and end time
 * and whether it has expired (1).
 */
public class EChartMedicationReport {
    private String mMedName;
    /**
     * Quantity, unit, frequency, intake and form are kept as the strings given, so the quantity is
     * not parsed as a number here.
     */
    private String mMedQty;
    private String mMedUnit;
    private String mMedFrequency;
    private String mMedIntake;
    private String mMedForm;
    /**
     * The start and end times are longs that stay 0 until set, and nothing here checks that the
     * end comes after the start.
     */
    private long mMedStartDate;
    private long mMedEndDate;
    /**
     * Starts at 0, so an entry whose setter is never called reads as not expired; the flag is
     * stored on its own and never derived from the end time.
     */
    private int mMedExpired;

    public EChartMedicationReport() {
    }

    public String getMedName() {
        return mMedName;
    }

    public void setMedName(String value) {
        this.mMedName = value;
    }

    public String getMedQty() {
        return mMedQty;
    }

    public void setMedQty(String value) {
        this.mMedQty = value;
    }

    public String getMedUnit() {
        return mMedUnit;
    }

    public void setMedUnit(String value) {
        this.mMedUnit = value;
    }

    public String getMedFrequency() {
        return mMedFrequency;
    }

    public void setMedFrequency(String value) {
        this.mMedFrequency = value;
    }

    public String getMedIntake() {
        return mMedIntake;
    }

    public void setMedIntake(String value) {
        this.mMedIntake = value;
    }

    public String getMedForm() {
        return mMedForm;
    }

    public void setMedForm(String value) {
        this.mMedForm = value;
    }

    public long getMedStartDate() {
        return mMedStartDate;
    }

    public void setMedStartDate(long value) {
        this.mMedStartDate = value;
    }

    public long getMedEndDate() {
        return mMedEndDate;
    }

    public void setMedEndDate(long value) {
        this.mMedEndDate = value;
    }

    public int getMedExpired() {
        return mMedExpired;
    }

    public void setMedExpired(int value) {
        this.mMedExpired = value;
    }
}
