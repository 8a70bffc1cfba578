/*
 * Binds a list of MCMenuItem objects to rows of the home_menu_row layout it shares with the home
 * menu. Each row gets its icon and label, plus the typeface when a font is given. Unlike
 * MCHomeMenuAdapter, it highlights no selected row and never hides the icon.
 */
package com.fenranex.aconyx.mc.view.menu;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;

import java.util.ArrayList;

/**
 * Rows of the profile menu: an icon and a label per MCMenuItem, in the given font.
 */
public class MCProfileMenuAdapter extends BaseAdapter {

    /** One profile menu entry parsed from the menu resource. */
    public static class MCMenuItem {
        public int id;
        public String label;
        public Drawable icon;
    }

    private final Activity mActivity;
    private final ArrayList<Object> mItems;
    private final Typeface mFont;

    public MCProfileMenuAdapter(Activity activity, ArrayList<Object> items, Typeface font) {
        mActivity = activity;
        // A null list becomes an empty one, which gives a count of 0.
        mItems = items != null ? items : new ArrayList<Object>();
        mFont = font;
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
        // Returns the entry's menu item id, so every element must be an MCMenuItem or the cast
        // throws ClassCastException.
        return ((MCMenuItem) mItems.get(position)).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The row is inflated against parent without being attached, so the parent's layout
            // params apply and the ListView adds the row itself.
            row = mActivity.getLayoutInflater().inflate(R.layout.home_menu_row, parent, false);
        }
        MCMenuItem item = (MCMenuItem) mItems.get(position);
        ((ImageView) row.findViewById(R.id.menu_row_icon)).setImageDrawable(item.icon);
        TextView label = (TextView) row.findViewById(R.id.menu_row_label);
        label.setText(item.label);
        if (mFont != null) {
            label.setTypeface(mFont);
        }
        return row;
    }
}
