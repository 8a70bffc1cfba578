/*
 * Shows vital observations as table rows: the value, its source and a shared unit, red text for
 * critical readings, a formatted observation time and a device icon. getView reuses each row's
 * VitalTableHolder from its tag, filling it once through initializeView before bindView writes one
 * observation into it.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses.VitalTableHolder;
import com.fenranex.aconyx.mcf.echart.EChartVitalObservation;
import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.List;

public class MCVitalTableAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final List<EChartVitalObservation> mData;
	private final LayoutInflater inflater;
	private final String vitalUnit;

	public MCVitalTableAdapter(Activity mActivity, List<EChartVitalObservation> mData, String unit) {
		this.mData = mData;
		this.mActivity = mActivity;
		vitalUnit = unit;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		if (mData != null)
			return mData.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EChartVitalObservation mVitalTableRowData = mData.get(position);
		VitalTableHolder mVitalTableHolder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.vital_table_list_row, null);
		}
		mVitalTableHolder = (VitalTableHolder) convertView.getTag();
		if (mVitalTableHolder == null) {
			mVitalTableHolder = new VitalTableHolder();

			initializeView(mVitalTableHolder, convertView);
		}
		bindView(mVitalTableHolder, mVitalTableRowData);

		return convertView;
	}

	private void bindView(VitalTableHolder mVitalTableHolder,EChartVitalObservation echartVitalObservation) { 
		// Value, source and unit are joined by single spaces: value 72, source S and unit bpm give
		// "72 S bpm".
		mVitalTableHolder.observationvalue.setText(echartVitalObservation.getObservationValue()+" "+echartVitalObservation.getVitalSource()+" "+vitalUnit);
		// Critical 0 gives black text and 1 gives red; any other value leaves this view's previous
		// color.
		if(echartVitalObservation.getCritical()==0)
			mVitalTableHolder.observationvalue.setTextColor(mActivity.getResources().getColor(R.color.black));
		else if(echartVitalObservation.getCritical()==1)
			mVitalTableHolder.observationvalue.setTextColor(mActivity.getResources().getColor(R.color.red));
			
		
		mVitalTableHolder.observationTime.setText(MCFHelper.getInstance(mActivity).getDateTimeString(echartVitalObservation.getObservationTime(),MobileCare.sIsTablet));
		// Only a device flag of 1 shows the icon; GONE also frees the icon's space in the row.
		if(echartVitalObservation.getDeviceFlag()==1)
		{
			mVitalTableHolder.deviceType.setVisibility(View.VISIBLE);
		} else
		{
			mVitalTableHolder.deviceType.setVisibility(View.GONE);
		}
	}

	private void initializeView(VitalTableHolder mVitalTableHolder,
			View convertView) {
		mVitalTableHolder.observationTime = (TextView) convertView
				.findViewById(R.id.vital_observation_time);
		
		mVitalTableHolder.observationvalue = (TextView) convertView
				.findViewById(R.id.vital_observation_value);
		
		mVitalTableHolder.deviceType=(ImageView) convertView.findViewById(R.id.device_type);
		
		// Keeping the holder in the tag lets later getView calls on this view skip the
		// findViewById lookups.
		convertView.setTag(mVitalTableHolder);
	}
}
