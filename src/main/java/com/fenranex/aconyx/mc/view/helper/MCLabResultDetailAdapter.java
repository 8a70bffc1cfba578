/*
 * Lists lab result details, one row per detail. Each row shows the test name with its unit, the
 * latest value, a bracketed reference range, a threshold range and an abnormal flag, with critical
 * values in red. When a detail has an observation history, its row gets a nested LabHistoryAdapter
 * on the trending list and becomes tappable. A tap flips the expanded flag stored on the
 * EChartLabResultDetail, and notifyDataSetChanged rebinds the row, so the expanded state survives
 * view recycling. Tapping any history entry collapses the row again.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.view.ExpandableHeightListView;
import com.fenranex.aconyx.mcf.echart.EChartLabResultDetail;
import com.fenranex.aconyx.mcf.echart.MCLabResultObservation;
import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.ArrayList;
import java.util.List;

public class MCLabResultDetailAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final ArrayList<EChartLabResultDetail> mData;
	/**
	 * The nested LabHistoryAdapter also inflates its rows through this inflater.
	 */
	private LayoutInflater inflater = null;

	public MCLabResultDetailAdapter(Activity activity, ArrayList<EChartLabResultDetail> patientCCDADetailsList) {

		this.mData = patientCCDADetailsList;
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

		if (convertView == null)
			convertView = inflater.inflate(R.layout.patient_labresult_detail_list_row, null);

		MCStaticClasses.LabResultDetailHolder labResultDetailHolder = (MCStaticClasses.LabResultDetailHolder) convertView.getTag();
		EChartLabResultDetail labresultDetail = mData.get(position);
		if (labResultDetailHolder == null) {
			labResultDetailHolder = new MCStaticClasses.LabResultDetailHolder();
			initializeView(labResultDetailHolder, convertView);
		}

		bindView(labResultDetailHolder, labresultDetail);

		return convertView;
	}

	private void bindView(final MCStaticClasses.LabResultDetailHolder listRowHolder, final EChartLabResultDetail labresultDetail) {

		// The unit is appended only when it is non-null, non-empty and not the literal text
		// "null". For example, name "Glucose" with unit "mg/dL" shows "Glucose (mg/dL)", while
		// unit "null" shows just "Glucose".
		if (labresultDetail.getUnit() != null && !labresultDetail.getUnit().equalsIgnoreCase("null") && !labresultDetail.getUnit().isEmpty()) {
			listRowHolder.name.setText(labresultDetail.getName() + " (" + labresultDetail.getUnit() + ")");
		} else {
			listRowHolder.name.setText(labresultDetail.getName());

		}
		// This raw text is replaced right below, either by the bracketed form or by an empty
		// string.
		listRowHolder.referenceRange.setText(labresultDetail.getReferenceRange());
		if (labresultDetail.getReferenceRange() != null && labresultDetail.getReferenceRange().length() > 0) {
			// A reference range of "70-99" appears as "[70-99]".
			listRowHolder.referenceRange.setText("[" + labresultDetail.getReferenceRange() + "]");
		} else {
			listRowHolder.referenceRange.setText("");
		}

		// Time formatting here uses the application-wide MobileCare.app context rather than the
		// activity.
		listRowHolder.time.setText(MCFHelper.getInstance(MobileCare.app).formatDateTime(labresultDetail.getObservationTime()));
		
		listRowHolder.value.setText((labresultDetail.getValue()).trim());
		// The unit view is always cleared because the unit already appears in the name line.
		listRowHolder.unit.setText("");

		// Only a critical value of exactly 1 turns the value and unit red. The reference range is
		// black either way.
		if (labresultDetail.getCritical() == 1) {
			listRowHolder.value.setTextColor(mActivity.getResources().getColor(R.color.red));
			listRowHolder.unit.setTextColor(mActivity.getResources().getColor(R.color.red));
			listRowHolder.referenceRange.setTextColor(mActivity.getResources().getColor(R.color.black));
		} else {
			listRowHolder.value.setTextColor(mActivity.getResources().getColor(R.color.black));
			listRowHolder.unit.setTextColor(mActivity.getResources().getColor(R.color.black));
			listRowHolder.referenceRange.setTextColor(mActivity.getResources().getColor(R.color.black));
		}

		// Shown when the minimum threshold is non-null and either bound is non-empty. For example,
		// min "3.5" with max "" gives "3.5-".
		if (labresultDetail.getMinThreshold() != null && (!labresultDetail.getMinThreshold().equals("") || !labresultDetail.getMaxThreshold().equals(""))) {
			listRowHolder.range.setText(labresultDetail.getMinThreshold() + "-" + labresultDetail.getMaxThreshold());
			listRowHolder.range.setVisibility(View.VISIBLE);
		} else {
			listRowHolder.range.setVisibility(View.GONE);
		}

		if (labresultDetail.getAbnormal().length() > 0) {
			listRowHolder.flag.setVisibility(View.VISIBLE);
			listRowHolder.flag.setText(labresultDetail.getAbnormal());
		} else {
			listRowHolder.flag.setVisibility(View.GONE);
		}

		// Expanded state lives on the data object, so a recycled view is reset here from its
		// current detail's own flag. Expansion hides the flag and the time/value line and shows
		// the trending list in their place.
		if (labresultDetail.isExpanded()) {
			// expand row
			listRowHolder.flag.setVisibility(View.GONE);
			listRowHolder.timeValueLayout.setVisibility(View.GONE);
			listRowHolder.trendingDetailsList.setVisibility(View.VISIBLE);
			listRowHolder.arrowExpand.setImageResource(R.drawable.ic_action_collapse);

		} else {
			// row is collapsed
			listRowHolder.timeValueLayout.setVisibility(View.VISIBLE);
			listRowHolder.trendingDetailsList.setVisibility(View.GONE);
			listRowHolder.arrowExpand.setImageResource(R.drawable.ic_action_expand);

		}

		List<MCLabResultObservation> labObservervationList = labresultDetail.getLabresultObserVationList();

		// Without any history, the row loses its arrow, trending list and click listener, so a row
		// recycled from an expandable detail cannot be toggled.
		if (labObservervationList != null && labObservervationList.size() > 0) {

			// A new nested adapter is built on every bind, so the history always matches the
			// detail currently bound to this row.
			listRowHolder.trendingDetailsList.setAdapter(new LabHistoryAdapter(labresultDetail, labObservervationList));
			listRowHolder.trendingDetailsList.setExpanded(true);
			listRowHolder.arrowExpand.setVisibility(View.VISIBLE);
			listRowHolder.rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The handler changes only the trending list and the arrow directly.
					// notifyDataSetChanged then rebinds the row, so the time/value line and the
					// flag follow the new state as well.
					if (!labresultDetail.isExpanded()) {
						// Expand list view
						labresultDetail.setExpanded(true);
						listRowHolder.trendingDetailsList.setVisibility(View.VISIBLE);
						listRowHolder.arrowExpand.setImageResource(R.drawable.ic_action_collapse);
					} else {
						// collapse List view
						listRowHolder.trendingDetailsList.setVisibility(View.GONE);
						labresultDetail.setExpanded(false);
						listRowHolder.arrowExpand.setImageResource(R.drawable.ic_action_expand);
					}

					notifyDataSetChanged();
				}
			});

			// Picking any history entry collapses the row; the clicked position is not used.
			listRowHolder.trendingDetailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// list view on item click
					// collapse List view
					listRowHolder.trendingDetailsList.setVisibility(View.GONE);
					labresultDetail.setExpanded(false);
					listRowHolder.arrowExpand.setImageResource(R.drawable.ic_action_expand);

					notifyDataSetChanged();
				}
			});

		} else {
			listRowHolder.trendingDetailsList.setVisibility(View.GONE);
			listRowHolder.arrowExpand.setVisibility(View.GONE);
			listRowHolder.rowView.setOnClickListener(null);
		}
	}

	/**
	 * The row view itself is stored on the holder so that bindView can attach the expand/collapse
	 * listener to the whole row.
	 */
	private void initializeView(final MCStaticClasses.LabResultDetailHolder listRowHolder, final View rowView) {

		listRowHolder.name = (TextView) rowView.findViewById(R.id.labdetail_name);
		listRowHolder.value = (TextView) rowView.findViewById(R.id.labdetail_value);
		listRowHolder.unit = (TextView) rowView.findViewById(R.id.labdetail_unit);
		listRowHolder.range = (TextView) rowView.findViewById(R.id.labdetail_range);
		listRowHolder.flag = (TextView) rowView.findViewById(R.id.labdetail_flag);
		listRowHolder.time = (TextView) rowView.findViewById(R.id.labdetail_time);
		listRowHolder.timeValueLayout = (LinearLayout) rowView.findViewById(R.id.timeValueLayout);
		listRowHolder.trendingDetailsList = (ExpandableHeightListView) rowView.findViewById(R.id.trendingDetailsList);
		listRowHolder.arrowExpand = (ImageView) rowView.findViewById(R.id.arrowExpand);
		listRowHolder.referenceRange = (TextView) rowView.findViewById(R.id.observationRangeCommon);
		listRowHolder.rowView = rowView;
		rowView.setTag(listRowHolder);
	}

	private class LabHistoryAdapter extends BaseAdapter {

		private final List<MCLabResultObservation> mHistoryArrayList;
		private EChartLabResultDetail labResultDetail;

		/**
		 * Keeps the parent detail so each history row can read its name and unit.
		 */
		public LabHistoryAdapter(EChartLabResultDetail labResultDetail, List<MCLabResultObservation> labObservervationList) {
			this.labResultDetail = labResultDetail;
			this.mHistoryArrayList = labObservervationList;
		}

		@Override
		public int getCount() {
			return mHistoryArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return mHistoryArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every history row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lab_result_list_row_expanded, null);
			}

			// Same reuse pattern as the outer adapter: a tagged holder means the view lookups are
			// skipped.
			MCStaticClasses.LabResultDetailsListHolder listRowHolder = (MCStaticClasses.LabResultDetailsListHolder) convertView.getTag();
			if (listRowHolder == null) {
				listRowHolder = new MCStaticClasses.LabResultDetailsListHolder();
				initializeView(listRowHolder, convertView);
			}
			MCLabResultObservation labResultObservation = mHistoryArrayList.get(position);
			bindView(listRowHolder, position, labResultObservation);

			return convertView;
		}

		private void initializeView(final MCStaticClasses.LabResultDetailsListHolder listRowHolder, final View rowView) {

			listRowHolder.observationTime = (TextView) rowView.findViewById(R.id.observation_time);
			listRowHolder.observationValue = (TextView) rowView.findViewById(R.id.observation_value);
			listRowHolder.abnormalFlag = (TextView) rowView.findViewById(R.id.labdetail_flag);
			listRowHolder.referenceRange = (TextView) rowView.findViewById(R.id.observation_range);
			// History rows reuse the labdetail_flag id for the abnormal flag, and the unit view
			// serves as the list header.
			listRowHolder.listheader = (TextView) rowView.findViewById(R.id.unit);

			rowView.setTag(listRowHolder);
		}

		private void bindView(final MCStaticClasses.LabResultDetailsListHolder listRowDeatilsHolder, final int position, final MCLabResultObservation labResultObservation) {

			listRowDeatilsHolder.observationTime.setText(MCFHelper.getInstance(mActivity).formatDateTime(labResultObservation.getLabResultObservationTime()));
			listRowDeatilsHolder.observationValue.setText(labResultObservation.getLabResultObservationValue());
			listRowDeatilsHolder.referenceRange.setText(labResultObservation.getReferenceRange());
			// A critical observation shows its value in red, and any other shows it in grey. The
			// reference range stays grey in both cases.
			if (labResultObservation.getCritical() == 1) {
				listRowDeatilsHolder.observationValue.setTextColor(mActivity.getResources().getColor(R.color.red));
				listRowDeatilsHolder.referenceRange.setTextColor(mActivity.getResources().getColor(R.color.grey));
			} else {
				listRowDeatilsHolder.observationValue.setTextColor(mActivity.getResources().getColor(R.color.grey));
				listRowDeatilsHolder.referenceRange.setTextColor(mActivity.getResources().getColor(R.color.grey));
			}
			// Same bracket format as the parent row: "70-99" becomes "[70-99]", while a null or
			// empty range leaves the view blank.
			if (labResultObservation.getReferenceRange() != null && labResultObservation.getReferenceRange().length() > 0) {
				listRowDeatilsHolder.referenceRange.setText("[" + labResultObservation.getReferenceRange() + "]");
			} else {
				listRowDeatilsHolder.referenceRange.setText("");
			}
			if (labResultObservation.getAbnormal().length() > 0) {
				listRowDeatilsHolder.abnormalFlag.setText(labResultObservation.getAbnormal());
				listRowDeatilsHolder.abnormalFlag.setVisibility(View.VISIBLE);
			} else {
				listRowDeatilsHolder.abnormalFlag.setVisibility(View.GONE);
			}
			// The header is hidden here, and every branch below keeps it hidden. The text set for
			// position 0, or for a detail without a unit, therefore changes content only, not what
			// is shown.
			listRowDeatilsHolder.listheader.setVisibility(View.GONE);

			if (labResultDetail.getUnit() != null && !labResultDetail.getUnit().equalsIgnoreCase("null") && !labResultDetail.getUnit().isEmpty()) {
				if (position == 0) {
					listRowDeatilsHolder.listheader.setVisibility(View.GONE);
					listRowDeatilsHolder.listheader.setText(labResultDetail.getName() + " (" + labResultDetail.getUnit() + ")");

				} else {
					listRowDeatilsHolder.listheader.setVisibility(View.GONE);

				}
			} else {

				listRowDeatilsHolder.listheader.setText(labResultDetail.getName());

			}

		}
	}
}
