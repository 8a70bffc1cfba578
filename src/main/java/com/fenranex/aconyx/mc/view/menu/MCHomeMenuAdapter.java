package com.fenranex.aconyx.mc.view.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;

import java.util.ArrayList;

/**
 * Rows of the home (left) menu: an icon and a label per MCMenuItem. The entry of the screen in
 * front, given by MENU_SELECTED_ITEM, is highlighted.
 */
public class MCHomeMenuAdapter extends BaseAdapter {

    /**
     * The screen in front: 1 home, 2 contacts, 3 messages, 4 chat, 5 phone, 6 on call, 7 patients,
     * 8 video visit, 9 alerts, 10 settings, 11 personal reach, 12 call logs, 13 meetings,
     * 14 phone book contacts, 15 staff assignment, 16 workflow.
     */
    public static int MENU_SELECTED_ITEM = 1;

    /** One menu entry parsed from a menu resource. */
    public static class MCMenuItem {
        public int id;
        public String label;
        public Drawable icon;
    }

    private final Context mContext;
    private final ArrayList<Object> mItems;

    public MCHomeMenuAdapter(Context context, ArrayList<Object> items) {
        mContext = context;
        mItems = items != null ? items : new ArrayList<Object>();
    }

    /** The MENU_SELECTED_ITEM value of a home menu item id, 0 for entries that are no screen. */
    public static int getScreenCode(int menuItemId) {
        if (menuItemId == R.id.menu_item_home) return 1;
        if (menuItemId == R.id.menu_item_contacts) return 2;
        if (menuItemId == R.id.menu_item_messages) return 3;
        if (menuItemId == R.id.menu_item_chat) return 4;
        if (menuItemId == R.id.menu_item_phone) return 5;
        if (menuItemId == R.id.menu_item_oncall) return 6;
        if (menuItemId == R.id.menu_item_patients) return 7;
        if (menuItemId == R.id.menu_item_video_visit) return 8;
        if (menuItemId == R.id.menu_item_alerts) return 9;
        if (menuItemId == R.id.menu_item_settings) return 10;
        if (menuItemId == R.id.menu_item_personal_reach) return 11;
        if (menuItemId == R.id.menu_item_call_logs) return 12;
        if (menuItemId == R.id.menu_item_my_meetings) return 13;
        if (menuItemId == R.id.menu_item_ph_book_contacts) return 14;
        if (menuItemId == R.id.menu_item_staff_assignment) return 15;
        if (menuItemId == R.id.menu_item_workflow) return 16;
        return 0;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        Object item = mItems.get(position);
        return item instanceof MCMenuItem ? ((MCMenuItem) item).id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.home_menu_row, parent, false);
        }
        MCMenuItem item = (MCMenuItem) mItems.get(position);
        ImageView icon = (ImageView) row.findViewById(R.id.menu_row_icon);
        TextView label = (TextView) row.findViewById(R.id.menu_row_label);
        if (item.icon != null) {
            icon.setImageDrawable(item.icon);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        label.setText(item.label);
        boolean selected = getScreenCode(item.id) == MENU_SELECTED_ITEM;
        row.setBackgroundColor(mContext.getResources().getColor(selected ? R.color.background_selected : R.color.white));
        return row;
    }
}
