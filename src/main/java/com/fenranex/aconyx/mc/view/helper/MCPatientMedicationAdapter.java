/*
 * Binds a list of medication reports to rows of name, dose, frequency and period, reusing recycled
 * rows through a holder in the view's tag. Each bind sets all four texts and their colour, so a
 * recycled row keeps nothing from the medication it showed before.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mcf.echart.EChartMedicationReport;
import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.ArrayList;

/**
 * Lists the medications of a patient: name, dose, form, frequency and intake, and the period.
 * An expired medication is shown in grey.
 */
public class MCPatientMedicationAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final ArrayList<EChartMedicationReport> mData;
	private final LayoutInflater inflater;

	public MCPatientMedicationAdapter(Activity activity, ArrayList<EChartMedicationReport> medicationList) {
		mActivity = activity;
		mData = medicationList;
		inflater = activity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.patient_medication_list_row, null);
		}
		MCStaticClasses.MedicationHolder holder = (MCStaticClasses.MedicationHolder) convertView.getTag();
		if (holder == null) {
			holder = new MCStaticClasses.MedicationHolder();
			holder.medName = (TextView) convertView.findViewById(R.id.medication_name);
			holder.medDose = (TextView) convertView.findViewById(R.id.medication_dose);
			holder.medFrequency = (TextView) convertView.findViewById(R.id.medication_frequency);
			holder.medPeriod = (TextView) convertView.findViewById(R.id.medication_period);
			convertView.setTag(holder);
		}
		EChartMedicationReport medication = mData.get(position);
		// Fetched for each row to format the start and end dates.
		MCFHelper helper = MCFHelper.getInstance(mActivity);

		holder.medName.setText(medication.getMedName());
		// Quantity, unit and form are joined with spaces; for example, 5, "mg" and "tablet" give
		// "5 mg tablet".
		holder.medDose.setText(medication.getMedQty() + " " + medication.getMedUnit() + " "
				+ medication.getMedForm());
		// Frequency and intake share one view, separated by a space.
		holder.medFrequency.setText(medication.getMedFrequency() + " " + medication.getMedIntake());
		// A start alone gives "start", an end alone gives " - end", both give "start - end", and
		// neither leaves the period empty; only positive dates count.
		String period = "";
		if (medication.getMedStartDate() > 0) {
			period = helper.formatDate(medication.getMedStartDate());
		}
		if (medication.getMedEndDate() > 0) {
			period = period + " - " + helper.formatDate(medication.getMedEndDate());
		}
		holder.medPeriod.setText(period);

		// Only an expired value of 1 shows grey, and any other value shows black; the colour is
		// set on every bind so a recycled row does not stay grey.
		int color = mActivity.getResources().getColor(
				medication.getMedExpired() == 1 ? R.color.grey : R.color.black);
		holder.medName.setTextColor(color);
		holder.medDose.setTextColor(color);
		holder.medFrequency.setTextColor(color);
		holder.medPeriod.setTextColor(color);
		return convertView;
	}
}
