/*
 * Adapter that shows each string of an array as one row of filter_list_row, caching the row's
 * TextView in a holder stored as the view tag.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses.DepartmentListRowHolder;

public class FilterSelectionAdpter extends BaseAdapter {

	/**
	 * Static, so every instance shares one inflater, replaced by each new constructor call.
	 */
	private static LayoutInflater inflater;
	private final String[] mData;
	private final Activity mActivity;

	public FilterSelectionAdpter(Activity activity, String[] list) {
		mData = list;
		mActivity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		if (mData != null)
			return mData.length;
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the string; callers must index the array themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.filter_list_row, null);
		}
		// A newly inflated row has no tag yet, so its holder is created and attached once, then
		// reused when the row is recycled.
		DepartmentListRowHolder holder = (DepartmentListRowHolder) vi.getTag();

		if (holder == null) {
			holder = new DepartmentListRowHolder();
			initializeView(holder, vi);
		}
		// A null array gives a count of 0, so this is never reached with mData null.
		bindView(holder, mData[position]);
		return vi;
	}

	private void bindView(DepartmentListRowHolder holder, String value) {
		holder.departmentName.setText(value);

	}

	private void initializeView(DepartmentListRowHolder holder, View convertView) {
		holder.departmentName = (TextView) convertView.findViewById(R.id.department_name);

		convertView.setTag(holder);

	}

}
