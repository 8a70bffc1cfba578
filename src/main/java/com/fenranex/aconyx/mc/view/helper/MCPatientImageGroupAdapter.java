/*
 * Binds a list of imaging reports to rows showing order date, order type and number, report status
 * and urgency, reusing recycled rows through a holder kept in the view's tag. The list is held by
 * reference and read by position on each getView.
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
import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.ArrayList;

/**
 * Lists the reports of one imaging procedure: order date, order type and number, status and
 * urgency of each.
 */
public class MCPatientImageGroupAdapter extends BaseAdapter {

	/**
	 * Needed only to get the MCFHelper that formats the order date.
	 */
	private final Activity mActivity;
	private final ArrayList<EChartImagingReport> mData;
	private final LayoutInflater inflater;

	public MCPatientImageGroupAdapter(Activity activity, ArrayList<EChartImagingReport> reportList) {
		mActivity = activity;
		mData = reportList;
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
		// Row ids are positions, so they change when the list does.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.patient_imaging_group_list_row, null);
		}
		// A recycled row already carries its holder, so child views are looked up once per row
		// view.
		MCStaticClasses.ImagingGroupHolder holder = (MCStaticClasses.ImagingGroupHolder) convertView.getTag();
		if (holder == null) {
			holder = new MCStaticClasses.ImagingGroupHolder();
			holder.orderDate = (TextView) convertView.findViewById(R.id.imaging_order_date);
			holder.orderNo = (TextView) convertView.findViewById(R.id.imaging_order_no);
			holder.reportStatus = (TextView) convertView.findViewById(R.id.imaging_report_status);
			holder.urgency = (TextView) convertView.findViewById(R.id.imaging_urgency);
			convertView.setTag(holder);
		}
		EChartImagingReport report = mData.get(position);
		// An order without a date shows an empty date.
		if (report.getOrderDate() > 0) {
			// Only a positive order date is formatted, as a date and time.
			holder.orderDate.setText(MCFHelper.getInstance(mActivity).formatDateTime(report.getOrderDate()));
		} else {
			holder.orderDate.setText("");
		}
		// Type and number share one text view, separated by a space; for example, type "CT" and
		// number "1234" show "CT 1234".
		holder.orderNo.setText(report.getOrderType() + " " + report.getOrderNo());
		holder.reportStatus.setText(report.getReportStatus());
		holder.urgency.setText(report.getUrgency());
		return convertView;
	}
}
