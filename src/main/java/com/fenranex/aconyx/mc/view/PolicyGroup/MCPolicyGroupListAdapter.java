/*
 * Supplies policy groups to a ListView, one row per group showing its name with the checkbox
 * hidden. Rows are recycled through a view holder kept in the row's tag, and tapping a row hands
 * its Group to the OnGroupSelectListener. When the list holds only the "no group found"
 * placeholder, its row ignores taps.
 */
package com.fenranex.aconyx.mc.view.PolicyGroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;

import java.util.List;

public class MCPolicyGroupListAdapter extends BaseAdapter {
    private Context activity;
    private LayoutInflater inflater;
    private List<Group> list;
    /**
     * One holder field shared by every getView call; at any moment it refers to the holder of the
     * row being bound.
     */
    private MCStaticClasses.MyGroupListHolder groupListHolder;
    private OnGroupSelectListener onGroupSelectListener;


    /**
     * The list is kept by reference, so the owner's changes show up here after it calls
     * notifyDataSetChanged.
     */
    MCPolicyGroupListAdapter(Context activity, List<Group> list, OnGroupSelectListener onGroupSelectListener) {
        this.activity = activity;
        this.onGroupSelectListener = onGroupSelectListener;
        try {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {

        }
        this.list = list;
    }

    @Override
    public int getCount() {
        if (list != null) {

            return list.size();
        } else
            return 0;
    }

    /**
     * Returns the position itself, not the Group at that position.
     */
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

        final Group group = list.get(position);

        // A recycled row already carries its holder in its tag; a new row gets one built by
        // initViews.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_list_row, null);

        }

        groupListHolder = (MCStaticClasses.MyGroupListHolder) convertView.getTag();

        if (groupListHolder == null) {
            groupListHolder = new MCStaticClasses.MyGroupListHolder();
            initViews(convertView);
        }
        groupListHolder.groupName.setText(group.getGroupName());

        // Recognises the placeholder by comparing its name with the no_grp_found string. Clearing
        // the listener also removes one left on a recycled row.
        if (list.size() == 1 && list.get(0).getGroupName().equals(activity.getString(R.string.no_grp_found))) {
            groupListHolder.groupRow.setOnClickListener(null);
            return convertView;
        }
        groupListHolder.groupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                onGroupSelectListener.onSelect(group);
                notifyDataSetChanged();
            }
        });
        return convertView;

    }

    /**
     * Must run before the holder is used: it finds the row's views, hides the checkbox and stores
     * the holder in the tag for recycling.
     */
    private void initViews(View convertView) {
        groupListHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
        groupListHolder.groupRow = (LinearLayout) convertView.findViewById(R.id.group_row);
        groupListHolder.groupCheckbox = (CheckBox) convertView.findViewById(R.id.group_Checkbox);
        groupListHolder.groupCheckbox.setVisibility(View.GONE);
        convertView.setTag(groupListHolder);
    }

    interface OnGroupSelectListener {
        void onSelect(Group group);

    }
}
