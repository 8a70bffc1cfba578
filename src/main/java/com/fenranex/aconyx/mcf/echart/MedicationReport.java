/*
 * Holds one medication entry (name, quantity, unit, frequency, intake, form, start and end values)
 * and orders entries alphabetically by name. Each field has a plain getter and setter, so a caller
 * can fill an entry through the full constructor or set fields one at a time after the empty
 * constructor.
 */
package com.fenranex.aconyx.mcf.echart;

public class MedicationReport implements Comparable<MedicationReport>{
	private String mMedName;
	private Double mMedQty;
	private String mMedUnit;
	private String mMedFrequency;
	private String mMedIntake;
	private String mMedForm;
	private long mMedStartDate;
	private long mMedEndDate;

	public MedicationReport() {

	}

	public MedicationReport(String MedName, Double MedQty, String MedUnit,
			String MedFrequency, String MedIntake, String MedForm,
			long MedStartDate, long MedEndDate) {
		this.mMedName = MedName;
		this.mMedQty = MedQty;
		this.mMedUnit = MedUnit;
		this.mMedFrequency = MedFrequency;
		this.mMedIntake = MedIntake;
		this.mMedForm = MedForm;
		this.mMedStartDate = MedStartDate;
		this.mMedEndDate = MedEndDate;
	}

	public String getMedName() {
		return mMedName;
	}

	public void setMedName(String MedName) {
		this.mMedName = MedName;
	}

	/**
	 * Unboxes the Double field, so the quantity must be set first: after the empty constructor, or
	 * with null passed to the full constructor, this throws NullPointerException.
	 */
	public double getMedQty() {
		return mMedQty;
	}

	public void setMedQty(double mmedQty) {
		this.mMedQty = mmedQty;
	}

	public String getMedUnit() {
		return mMedUnit;
	}

	public void setMedUnit(String MedUnit) {
		this.mMedUnit = MedUnit;
	}

	public String getMedFrequency() {
		return mMedFrequency;
	}

	public void setMedFrequency(String MedFrequency) {
		this.mMedFrequency = MedFrequency;
	}

	public String getMedIntake() {
		return mMedIntake;
	}

	public void setMedIntake(String MedIntake) {
		this.mMedIntake = MedIntake;
	}

	public String getMedForm() {
		return mMedForm;
	}

	public void setMedForm(String MedForm) {
		this.mMedForm = MedForm;
	}

	public long getMedStartDate() {
		return mMedStartDate;
	}

	public void setMedStartDate(long medStartDate) {
		this.mMedStartDate = medStartDate;
	}

	public long getMedEndDate() {
		return mMedEndDate;
	}

	public void setMedEndDate(long medEndDate) {
		this.mMedEndDate = medEndDate;
	}
	
	@Override
	public int compareTo(MedicationReport mapComparator)
	{
		// Names are compared ignoring case, so "aspirin" against "Aspirin" gives 0 and "Aspirin"
		// against "Ibuprofen" gives a negative value; if either name is null the two entries count
		// as equal.
		if(mMedName != null && mapComparator.mMedName != null)
		return mMedName.compareToIgnoreCase(mapComparator.mMedName);
		else
		    return 0;
		
    }
}
