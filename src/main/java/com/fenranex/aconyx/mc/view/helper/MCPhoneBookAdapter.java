/*
 * Shows an array of strings, one per row, in the filter row layout, reusing recycled rows through
 * a department row holder in the view's tag. The array is held as given and read by index.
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

/**
 * Lists the phone-book option of the contact filter, given as display texts, using the filter
 * row layout.
 */
public class MCPhoneBookAdapter extends BaseAdapter {

	private final String[] mData;
	private final LayoutInflater inflater;

	public MCPhoneBookAdapter(Activity context, String[] data) {
		mData = data;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null array gives an empty list instead of failing.
		if (mData != null) {
			return mData.length;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return mData[position];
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

		// A recycled row already carries its holder, so the name view is looked up once per row
		// view.
		DepartmentListRowHolder holder = (DepartmentListRowHolder) vi.getTag();
		if (holder == null) {
			holder = new DepartmentListRowHolder();
			holder.departmentName = (TextView) vi.findViewById(R.id.department_name);
			vi.setTag(holder);
		}
		holder.departmentName.setText(mData[position]);
		return vi;
	}
}
