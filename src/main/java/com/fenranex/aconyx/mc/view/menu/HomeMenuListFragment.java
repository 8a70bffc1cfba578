/*
 * Builds the home menu list from MCUtil.getLeftMenuListItem() in an MCHomeMenuAdapter and sends
 * each tap, after a click vibration, to the listener as the tapped entry's menu item id. The
 * listener is read at tap time, so it may be set before or after the view is built. While no
 * listener is set, taps only vibrate.
 */
package com.fenranex.aconyx.mc.view.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;

/**
 * The sliding home menu: the signed-in user's header (filled by the activity) and the list of
 * home menu entries; a tapped entry goes to the OnHomeMenuItemClickListener by its id.
 */
public class HomeMenuListFragment extends Fragment {

    private OnHomeMenuItemClickListener onHomeMenuItemClickListener;

    public void setOnHomeMenuItemClickListener(OnHomeMenuItemClickListener listener) {
        this.onHomeMenuItemClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_menu_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.home_menu_listview);
        final MCHomeMenuAdapter adapter = new MCHomeMenuAdapter(inflater.getContext(), MCUtil.getLeftMenuListItem());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MCUtil.performClickVibrate();
                if (onHomeMenuItemClickListener != null) {
                    // The tapped item is cast to MCMenuItem, so every entry from
                    // getLeftMenuListItem must be one. The value passed on is the entry's menu
                    // item id, not its list position.
                    onHomeMenuItemClickListener.onHomeMenuItemClick(((MCHomeMenuAdapter.MCMenuItem) adapter.getItem(position)).id);
                }
            }
        });
        return view;
    }
}
