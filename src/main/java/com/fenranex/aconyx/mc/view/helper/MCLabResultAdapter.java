/*
 * Backs a list of lab results, one row per EChartLabResult, showing its formatted observation time
 * and its description. getView reuses a recycled row and its tagged holder when it gets one.
 * Otherwise it inflates a row and looks up the row's views once through initializeView. bindView
 * then fills in the data on every call.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mcf.echart.EChartLabResult;
import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.ArrayList;

public class MCLabResultAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final ArrayList<EChartLabResult> mData;
	/**
	 * The inflater belongs to this instance. The constructor takes it from this adapter's own
	 * activity.
	 */
	private LayoutInflater inflater = null;

	public MCLabResultAdapter(Activity activity, ArrayList<EChartLabResult> labResultList) {

		this.mData = labResultList;
		mActivity = activity;
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (mData != null) {
			return mData.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final EChartLabResult result = mData.get(position);

		if (convertView == null)
			convertView = inflater.inflate(R.layout.patient_lab_result_list_row, null);
		
		// A freshly inflated row has no tag, and that is what triggers the one-time view lookup
		// below.
		MCStaticClasses.LabResultHolder labResultHolder = (MCStaticClasses.LabResultHolder) convertView.getTag();
		if (labResultHolder == null) {
			labResultHolder = new MCStaticClasses.LabResultHolder();
			initializeView(labResultHolder, convertView);

		}

		// Binding runs on every call, recycled rows included, so text left over from an earlier
		// position is always replaced.
		bindView(labResultHolder, result);

		return convertView;
	}

	private void bindView(final MCStaticClasses.LabResultHolder labResultHolder, final EChartLabResult result) {

		// The time is formatted by the MCFHelper instance obtained for this activity.
		labResultHolder.observationTime.setText((MCFHelper.getInstance(mActivity).formatDateTime(result.getObservationTime())));
		labResultHolder.resultdescription.setText(result.getDescription());

	}

	private void initializeView(final MCStaticClasses.LabResultHolder labResultHolder, final View convertView) {
		labResultHolder.labResultRow = (LinearLayout) convertView.findViewById(R.id.lab_result_row);
		labResultHolder.observationTime = (TextView) convertView.findViewById(R.id.observation_time);
		labResultHolder.resultdescription = (TextView) convertView.findViewById(R.id.result_description);
		// Storing the holder in the tag is what lets getView skip initializeView the next time
		// this view is recycled.
		convertView.setTag(labResultHolder);
	}
}
