/*
 * Shows a plain list of strings in a list view, each in the department name field of the
 * filter_list_row layout. getView reuses a recycled row when one is given and keeps a
 * DepartmentListRowHolder in the row's tag, so the text view is looked up once per row. bindView
 * then sets the string at that position as the row's text. getItem and getItemId return the
 * position, not the string.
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
import com.fenranex.aconyx.mc.util.MCStaticClasses;

import java.util.ArrayList;

public class MCSpecialityAdapter extends BaseAdapter {

    private final Activity mActivity;
    /**
     * May be null; getCount then returns zero.
     */
    private final ArrayList<String> mData;
    /**
     * Per instance, so each adapter holds an inflater from its own activity.
     */
    private LayoutInflater inflater = null;

    public MCSpecialityAdapter(Activity mActivity, ArrayList<String> mData) {
        this.mData = mData;
        this.mActivity = mActivity;
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        if (mData != null) return mData.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.filter_list_row, null);
        }
        MCStaticClasses.DepartmentListRowHolder mHolder = (MCStaticClasses.DepartmentListRowHolder) vi.getTag();
        // Only a newly inflated row lacks the tag; initializeView fills the holder and stores it
        // on the row for later reuse.
        if (null == mHolder) {
            mHolder = new MCStaticClasses.DepartmentListRowHolder();
            initializeView(mHolder, vi);
        }
        bindView(mHolder, mData.get(position));

        return vi;
    }

    /**
     * Method to bind views
     */
    private void bindView(final MCStaticClasses.DepartmentListRowHolder mHolder, String data) {
        mHolder.departmentName.setText(data);
    }

    /**
     * method to find views from xml
     */
    private void initializeView(final MCStaticClasses.DepartmentListRowHolder mHolder, final View vi) {
        mHolder.departmentName = (TextView) vi.findViewById(R.id.department_name);
        vi.setTag(mHolder);
    }

}
