/*
 * Feeds an expandable list of lab result history: each group row is a header from mDataHeader, and
 * its child rows are the observations that mData stores under that header's component name.
 * getGroupView and getChildView both reuse a recycled row when one is given. A freshly inflated
 * row gets a LabResultDetailsListHolder, whose TextViews the initialize methods cache as the view
 * tag. The row is then filled from the header or observation for that position. Every optional
 * field is either written or cleared on each bind, so recycled rows never show stale text.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses.LabResultDetailsListHolder;
import com.fenranex.aconyx.mcf.echart.MCLabResultDetailsHistory;
import com.fenranex.aconyx.mcf.echart.MCLabResultObservation;
import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MCLabResultHistoryAdapter extends BaseExpandableListAdapter {
	private final LayoutInflater inflater;
	private final Activity mActivity;
	private final ArrayList<MCLabResultDetailsHistory> mDataHeader;
	/**
	 * Observation lists keyed by component name; every header's getLabResultComponentName must be
	 * a key here, because getChild and getChildrenCount call get or size on the looked-up list,
	 * and a missing key yields null there.
	 */
	private final HashMap<String, List<MCLabResultObservation>> mData;

	public MCLabResultHistoryAdapter(Activity mContext,
			ArrayList<MCLabResultDetailsHistory> mDataHeader,
			HashMap<String, List<MCLabResultObservation>> mData) {
		mActivity = mContext;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mDataHeader = mDataHeader;
		this.mData = mData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Two-step lookup: the group header supplies the map key, then the child index picks the
		// observation within that list.
		return this.mData
				.get(this.mDataHeader.get(groupPosition)
						.getLabResultComponentName()).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is consistent with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lab_result_list_row_expanded,
					null);
		}
		LabResultDetailsListHolder holder = (LabResultDetailsListHolder) convertView
				.getTag();

		// The tag is null only on a newly inflated row, so the child TextViews are looked up once
		// per view and reused afterwards.
		if (holder == null) {
			holder = new LabResultDetailsListHolder();
			initializeChildView(holder, convertView);
		}
		bindChildren(holder, groupPosition,
				(MCLabResultObservation) getChild(groupPosition, childPosition));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.mData
				.get(this.mDataHeader.get(groupPosition)
						.getLabResultComponentName()).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.mDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.mDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lab_result_details_header,
					null);
		}
		LabResultDetailsListHolder holder = (LabResultDetailsListHolder) convertView
				.getTag();

		if (holder == null) {
			holder = new LabResultDetailsListHolder();
			initializeGroupView(holder, convertView);
		}
		MCLabResultDetailsHistory headerData=(MCLabResultDetailsHistory) getGroup(groupPosition);
		// The unit is appended only when it is non-null, not the text "null" in any case, and not
		// empty; for example, name "Glucose" with unit "mg/dL" shows "Glucose (mg/dL)".
		if(headerData.getLabResultComponentUnit()!=null && !headerData.getLabResultComponentUnit().equalsIgnoreCase("null") 
				&& !headerData.getLabResultComponentUnit().isEmpty()){
				holder.listheader.setText(headerData.getLabResultComponentName()+" ("+headerData.getLabResultComponentUnit()+")");
		}
			else{
				holder.listheader.setText((headerData.getLabResultComponentName()));
			}
	
		// The header's reference range comes from the first entry of its lab result data; for
		// example, "70-110" is shown as "[70-110]". Otherwise the text is cleared so a recycled
		// header does not keep an old range.
		if(headerData.getLabResultData()!=null && headerData.getLabResultData().size()>0 && headerData.getLabResultData().get(0)!=null 
				&& headerData.getLabResultData().get(0).getReferenceRange()!=null 
				&& headerData.getLabResultData().get(0).getReferenceRange().length()>0){
			holder.referenceRange.setText("["+headerData.getLabResultData().get(0).getReferenceRange()+"]");
		}else
			holder.referenceRange.setText("");
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows cannot be selected.
		return false;
	}

	/**
	 * Caches the header TextViews in the holder and stores the holder as the view tag, so
	 * getGroupView can skip this lookup on reuse.
	 */
	private void initializeGroupView(LabResultDetailsListHolder holder,
			View view) {
		holder.listheader = (TextView) view
				.findViewById(R.id.lab_result_details_header);
		holder.referenceRange = (TextView) view
				.findViewById(R.id.observation_range);
		view.setTag(holder);
	}

	/**
	 * Initialize the list item views.
	 * 
	 * @param holder
	 *            View holder.
	 */
	private void initializeChildView(LabResultDetailsListHolder holder,
			View view) {
		holder.observationTime = (TextView) view
				.findViewById(R.id.observation_time);
		holder.observationValue = (TextView) view
				.findViewById(R.id.observation_value);
		holder.abnormalFlag = (TextView) view.findViewById(R.id.labdetail_flag);
		holder.referenceRange = (TextView) view
				.findViewById(R.id.observation_range);
		view.setTag(holder);
	}

	/**
	 * Bind the values to Views.
	 * 
	 * @param holder
	 *            Lab result view holder.
	 * @param position
	 *            Position of the group in the list view.
	 */
	private void bindChildren(LabResultDetailsListHolder holder, int position,
			MCLabResultObservation observation) {

		// The observation time is formatted through the MCFHelper instance obtained for this
		// activity.
		holder.observationTime.setText(MCFHelper.getInstance(mActivity)
				.formatDateTime(observation.getLabResultObservationTime()));

		holder.observationValue.setText(observation
				.getLabResultObservationValue());
		
		// An empty or null range clears the text rather than leaving the previous row's value.
		if(observation.getReferenceRange()!=null && observation.getReferenceRange().length()>0){
			holder.referenceRange.setText("["+observation.getReferenceRange()+"]");
		}else
			holder.referenceRange.setText("");
		
		// A critical value of 1 turns the value red; any other value sets it grey. Both branches
		// set both colours because the row may be recycled from a critical one.
		if(observation.getCritical()==1){
			holder.observationValue.setTextColor(mActivity.getResources()
					.getColor(R.color.red));
			holder.referenceRange.setTextColor(mActivity.getResources()
					.getColor(R.color.grey));
		}else{
			holder.observationValue.setTextColor(mActivity.getResources()
					.getColor(R.color.grey));
			holder.referenceRange.setTextColor(mActivity.getResources()
					.getColor(R.color.grey));
		}

		// getAbnormal must not return null here; a non-empty flag is shown, and an empty one hides
		// the view with GONE so it takes no space.
		if (observation.getAbnormal().length() > 0) {
			holder.abnormalFlag.setText(observation.getAbnormal());
			holder.abnormalFlag.setVisibility(View.VISIBLE);

		} else
			holder.abnormalFlag.setVisibility(View.GONE);
	}

}
