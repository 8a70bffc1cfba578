/*
 * Binds a list of imaging reports to single-line rows showing each report's procedure name,
 * reusing recycled rows through a holder in the view's tag. Each row is one list entry, so two
 * entries with the same procedure show as two rows.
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
import com.fenranex.aconyx.mcf.echart.EChartImagingReport;

import java.util.ArrayList;

/**
 * Lists the imaging procedures of a patient, one row per procedure name.
 */
public class MCPatientImageReportAdapter extends BaseAdapter {

	private final ArrayList<EChartImagingReport> mData;
	private final LayoutInflater inflater;

	public MCPatientImageReportAdapter(Activity activity, ArrayList<EChartImagingReport> reportList) {
		mData = reportList;
		// The activity is used only to get its inflater.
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
			convertView = inflater.inflate(R.layout.patient_imaging_report_list_row, null);
		}
		// A recycled row already carries its holder, so the procedure view is looked up once per
		// row view.
		MCStaticClasses.ImagingReportHolder holder = (MCStaticClasses.ImagingReportHolder) convertView.getTag();
		if (holder == null) {
			holder = new MCStaticClasses.ImagingReportHolder();
			holder.procedure = (TextView) convertView.findViewById(R.id.imaging_procedure);
			convertView.setTag(holder);
		}
		holder.procedure.setText(mData.get(position).getProcedure());
		return convertView;
	}
}
