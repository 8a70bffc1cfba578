/*
 * Shows a list of strings, one per row of filter_list_row, in that row's single TextView. It
 * reuses DepartmentListRowHolder for the row, caching the holder in the row view's tag so that
 * recycled rows skip the view lookup.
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

import java.util.ArrayList;

public class MCLanguageAdapter extends BaseAdapter {

	private final ArrayList<String> mData;
	private final Activity mActivity;
	/**
	 * This inflater belongs to this instance and is set by the constructor.
	 */
	private LayoutInflater inflater = null;

	public MCLanguageAdapter(Activity context, ArrayList<String> data) {
		mData = data;
		mActivity = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list rather than failing.
		if (mData != null) {
			return mData.size();
		} else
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

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.filter_list_row, null);

		DepartmentListRowHolder holder = (DepartmentListRowHolder) vi.getTag();

		// Only newly inflated rows lack a holder; reused rows already carry one in their tag.
		if (holder == null) {
			holder = new DepartmentListRowHolder();
			initializeView(holder, vi);
		}

		bindView(holder, mData.get(position));
		return vi;

	}

	private void bindView(DepartmentListRowHolder holder, String dataObject) {
		holder.departmentName.setText(dataObject);
	}

	private void initializeView(DepartmentListRowHolder holder, View vi) {
		holder.departmentName = (TextView) vi
				.findViewById(R.id.department_name);
		vi.setTag(holder);
	}
}
