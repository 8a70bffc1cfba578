/*
 * Adapter that shows one row per Department, with its name and an icon found at run time from that
 * name. Rows are recycled through a holder kept in the view tag, and departments with no matching
 * drawable get a default icon.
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

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses.DepartmentListHolder;
import com.fenranex.aconyx.mcf.addressbook.Department;

import java.util.ArrayList;

public class LocateListAdapter extends BaseAdapter {

	private ArrayList<Department> mData;
	private Activity mActivity;
	/**
	 * The inflater belongs to this adapter instance.
	 */
	private LayoutInflater inflater;

	public LocateListAdapter(Activity activity, ArrayList<Department> Departmentlist) {
		// A null list leaves mData null, which getCount reports as 0 rows.
		if(Departmentlist != null){
			mData = Departmentlist;
		}
		mActivity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		if (mData != null)
			return mData.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the Department.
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
			vi = inflater.inflate(R.layout.locate_list_row, null);

		}
		// A freshly inflated row has no tag, so its holder is built and attached once and reused
		// on recycling.
		DepartmentListHolder holder = (DepartmentListHolder) vi.getTag();
		
		if (holder == null) {
			holder = new DepartmentListHolder();
			initializeView(holder, vi);
		}
		bindView(holder, mData.get(position));
		return vi;
	}

	private void initializeView(DepartmentListHolder holder, View convertView) {
		holder.departmentName = (TextView) convertView.findViewById(R.id.department_name);
		holder.departmentIcon = (ImageView) convertView.findViewById(R.id.department_icon);

		convertView.setTag(holder);

	}

	private void bindView(DepartmentListHolder holder, Department departMent) {
		holder.departmentName.setText(departMent.getDepartmentName());
		holder.departmentIcon.setImageResource(getdepartMentIconId(departMent.getDepartmentName()));
		
	}

	/**
	 * Strips all whitespace and lowercases the name to form a drawable name. For example,
	 * "Emergency Room" becomes "ic_emergencyroom". getIdentifier returns 0 when no such drawable
	 * exists in the package, and that case falls back to ic_default.
	 */
	private int getdepartMentIconId(String departmentName) {
		int iconId = 0;
		String departmentNameWithoutSpace = departmentName.replaceAll("\\s+", "");

		iconId = mActivity.getResources().getIdentifier("ic_" + departmentNameWithoutSpace.toLowerCase(), "drawable",
				mActivity.getPackageName());

		if(iconId == 0){
			iconId = R.drawable.ic_default;
		}

		return iconId;
	}
}
