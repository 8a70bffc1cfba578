/*
 * Groups a patient's details, allergy strings and medication entries into one value that callers
 * read through getters. Only the three-argument constructor sets the medication list; the empty
 * constructor leaves it null, and no setter exists for it.
 */
package com.fenranex.aconyx.mcf.echart;

import java.util.ArrayList;

public class MainMedicationReport {
	private EChartPatient mPatientInfo;
	private ArrayList<String> mAllergies;
	private ArrayList<MedicationReport> mMedicationReport = null;

	public MainMedicationReport() {

	}

	public MainMedicationReport(EChartPatient patientinfo,ArrayList<String> allergies,ArrayList<MedicationReport> medicationList) {
		setPatientInfo(patientinfo);
		setAllergies(allergies);
		mMedicationReport = medicationList;
	}

	public void setPatientInfo(EChartPatient mPatientInfo) {
		this.mPatientInfo = mPatientInfo;
	}

	public EChartPatient getPatientInfo() {
		return mPatientInfo;
	}

	public ArrayList<MedicationReport> getMedicationReport() {
		return mMedicationReport;
	}

	public void setAllergies(ArrayList<String> mAllergies) {
		this.mAllergies = mAllergies;
	}

	public ArrayList<String> getAllergies() {
		return mAllergies;
	}
}
