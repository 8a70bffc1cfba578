/*
 * Turns a prepared list of MCMenuHeader and MCMessageMenuItem objects into list rows for the
 * attachment menus. The class of the object at each position decides its view type, whether it can
 * be tapped and which layout it is bound to. The optional font is applied to the labels of both
 * kinds of row.
 */
package com.fenranex.aconyx.mc.view.menu;

import android.app.Activity;
import android.graphics.Typeface;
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
 * Rows of the message and call attachment menus, parsed from a menu resource: an item with an
 * icon is a selectable row (view type 1), an item without one a header row (view type 0).
 */
public class MCMessageMenuAdapter extends BaseAdapter {

    /** A selectable entry: its menu item id, label and icon. */
    public static class MCMessageMenuItem {
        public int id;
        public String label;
        public Drawable icon;
    }

    /** A header entry: its menu item id and label. */
    public static class MCMenuHeader {
        public int id;
        public String label;
    }

    /**
     * The list passed in is kept as given; a null list becomes an empty one, so the count is 0.
     */
    private final ArrayList<Object> mMenuItems;
    private final LayoutInflater mInflater;
    private final Typeface mFont;

    public MCMessageMenuAdapter(Activity activity, ArrayList<Object> menuItems, Typeface font) {
        mMenuItems = menuItems != null ? menuItems : new ArrayList<Object>();
        mInflater = activity.getLayoutInflater();
        mFont = font;
    }

    @Override
    public int getCount() {
        return mMenuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a listener that needs the menu item id must read it from
        // getItem.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is not a header counts as type 1, and getView then casts it to
        // MCMessageMenuItem.
        return mMenuItems.get(position) instanceof MCMenuHeader ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers report disabled, so ListView does not treat them as clickable rows.
        return getItemViewType(position) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = mMenuItems.get(position);
        if (item instanceof MCMenuHeader) {
            // ListView only hands back a convertView of the same view type, so a recycled view
            // here already has the header layout.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_menu_header, parent, false);
            }
            TextView label = convertView.findViewById(R.id.menu_header_label);
            label.setText(((MCMenuHeader) item).label);
            if (mFont != null) {
                label.setTypeface(mFont);
            }
            return convertView;
        }
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.message_menu_row, parent, false);
        }
        MCMessageMenuItem menuItem = (MCMessageMenuItem) item;
        TextView label = convertView.findViewById(R.id.menu_item_label);
        ImageView icon = convertView.findViewById(R.id.menu_item_icon);
        label.setText(menuItem.label);
        if (mFont != null) {
            label.setTypeface(mFont);
        }
        // A null icon clears the image; it does not hide the ImageView.
        icon.setImageDrawable(menuItem.icon);
        return convertView;
    }
}
