/*
 * Adapts a list of SettingParam entries for a list view, one row per entry showing the item text
 * and, when it has one, a description below it. getView reuses a recycled row when one is given
 * and caches the two text views in a SettingListRowHolder stored as the row's tag. bindView then
 * fills them for the entry at that position. getItem and getItemId return the position rather than
 * the entry.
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
import com.fenranex.aconyx.mcf.settings.SettingParam;

import java.util.ArrayList;

public class MCSettingsAdapter extends BaseAdapter {

    private final Activity mActivity;
    /**
     * May be null, in which case getCount reports zero rows.
     */
    private final ArrayList<SettingParam> mData;
    /**
     * Per instance, so each adapter uses an inflater from its own activity.
     */
    private LayoutInflater inflater = null;

    public MCSettingsAdapter(Activity mActivity, ArrayList<SettingParam> mData) {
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
            vi = inflater.inflate(R.layout.settings_list_row, null);
        }
        MCStaticClasses.SettingListRowHolder mHolder = (MCStaticClasses.SettingListRowHolder) vi.getTag();
        if (null == mHolder) {
            mHolder = new MCStaticClasses.SettingListRowHolder();
            // Runs only for a newly inflated row, whose tag is still unset; it stores the holder
            // so later reuse of the row finds it.
            initializeView(mHolder, vi);
        }
        bindView(mHolder, mData.get(position));

        return vi;
    }

    /**
     * Method to bind views
     */
    private void bindView(final MCStaticClasses.SettingListRowHolder mHolder, SettingParam data) {
        // Only an empty description hides the view. Visibility is set in both branches because a
        // recycled row may still carry the other state from its previous entry.
        if (data.getDescription().equalsIgnoreCase("")) {
            mHolder.setingDesc.setVisibility(View.GONE);
        } else {
            mHolder.setingDesc.setVisibility(View.VISIBLE);
        }
        mHolder.setingItem.setText(data.getItem());
        mHolder.setingDesc.setText(data.getDescription());
    }

    /**
     * method to find views from xml
     */
    private void initializeView(final MCStaticClasses.SettingListRowHolder mHolder, final View vi) {
        mHolder.setingItem = (TextView) vi.findViewById(R.id.settings_field);
        mHolder.setingDesc = (TextView) vi.findViewById(R.id.settings_description);
        vi.setTag(mHolder);
    }

}
