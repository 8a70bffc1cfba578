/*
 * Shows each Department's name in a row of the filter row layout, caching the row's text view in a
 * holder on the row's tag.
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
import com.fenranex.aconyx.mcf.addressbook.Department;

import java.util.ArrayList;

/**
 * Lists departments by name in the filter popup, using the filter row layout.
 */
public class MCDepartmentAdapter extends BaseAdapter {

	private final ArrayList<Department> mData;
	private final LayoutInflater inflater;

	public MCDepartmentAdapter(Activity context, ArrayList<Department> data) {
		mData = data;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so no position is ever read from it.
		if (mData != null) {
			return mData.size();
		}
		return 0;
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
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.filter_list_row, null);

		// The tag is null only on a newly inflated row; recycled rows reuse the cached text view.
		DepartmentListRowHolder holder = (DepartmentListRowHolder) vi.getTag();
		if (holder == null) {
			holder = new DepartmentListRowHolder();
			holder.departmentName = (TextView) vi.findViewById(R.id.department_name);
			vi.setTag(holder);
		}
		// Only the department name is shown; getItem returns the whole Department for the caller
		// to use.
		holder.departmentName.setText(mData.get(position).getDepartmentName());
		return vi;
	}
}
