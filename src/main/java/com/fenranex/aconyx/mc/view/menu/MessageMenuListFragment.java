/*
 * Shows the message screen's action menu in a ListView, built from the menu_message XML resource.
 * Each item with an icon becomes a selectable MCMessageMenuItem, and each item without one becomes
 * an MCMenuHeader row. Entries are filtered by thread flags in MCUtil, license checks in
 * MCLicenseManager and the controller's gallery permission. These are read at parse time.
 * onActivityCreated builds the adapter with the font from setFont and wires taps to
 * OnAttachmentSelectListener with the item's resource id. onResume rebuilds the list only when it
 * is missing or empty.
 */
package com.fenranex.aconyx.mc.view.menu;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class MessageMenuListFragment extends Fragment {

    private ListView menuListView;
    private OnAttachmentSelectListener onAttachmentSelectListener;
    private ArrayList<Object> menuItemList;
    private MCMessageMenuAdapter adapter;
    private Typeface font;
    Activity act;

    /**
     * May be left null; taps then only vibrate.
     */
    public void setOnAttachmentSelectListener(
            OnAttachmentSelectListener onAttachmentSelectListener) {
        this.onAttachmentSelectListener = onAttachmentSelectListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_menu_layout, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        act = getActivity();
        parseMenuResource(R.menu.menu_message);
        adapter = new MCMessageMenuAdapter(act, menuItemList, font);
        // Found through the activity, so the fragment's view must already be attached when this
        // runs.
        menuListView = (ListView) act.findViewById(R.id.message_menu_listview);
        menuListView.setAdapter(adapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index,
                                    long arg3) {
                MCUtil.performClickVibrate();
                // view type 0 is a header row, which is not selectable
                if (onAttachmentSelectListener != null && adapter.getItemViewType(index) != 0)
                    onAttachmentSelectListener.onAttachmentSelected(((MCMessageMenuAdapter.MCMessageMenuItem) adapter.getItem(index)).id);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-parsing here picks up current thread and license flags, but only when there is no
        // adapter or it has no rows; an existing non-empty list keeps its old entries.
        if (adapter == null || adapter.getCount() == 0) {
            parseMenuResource(R.menu.menu_message);
            adapter = new MCMessageMenuAdapter(act, menuItemList, font);
            menuListView = (ListView) act.findViewById(R.id.message_menu_listview);
            menuListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a fresh menuItemList on each call. An exception stops parsing with the rows added so
     * far kept, and the parser is closed in every case.
     */
    private void parseMenuResource(int menuResId) {
        menuItemList = new ArrayList<Object>();
        XmlResourceParser parser = null;
        try {
            parser = act.getResources().getXml(menuResId);
            // Skips START_DOCUMENT so the loop begins at the first tag.
            parser.next();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("item")) {
                        // Reference attributes read from compiled XML arrive as "@" followed by
                        // the decimal resource id, which is why "@" is stripped before
                        // Integer.valueOf.
                        String title = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
                        String icon = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "icon");
                        String id = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                        // The icon attribute decides the row kind: with one it is a selectable
                        // action, without one it is a section header.
                        if (icon != null) {
                            MCMessageMenuAdapter.MCMessageMenuItem menu = new MCMessageMenuAdapter.MCMessageMenuItem();
                            menu.id = Integer.valueOf(id.replace("@", ""));
                            menu.label = resourceIdToString(title);
                            menu.icon = act.getResources().getDrawable(Integer.valueOf(icon.replace("@", "")));

                            // Adding people is hidden in broadcast threads.
                            if (menu.id == R.id.menu_item_add_people) {
                                if (!MCUtil.IS_BROADCAST_THREAD)
                                    menuItemList.add(menu);
                            } else if (menu.id == R.id.menu_item_rec_audio) {
                                // Voice recording needs the license to be both enabled and
                                // unexpired.
                                if (MCLicenseManager.isVoiceMessageEnabled() && !MCLicenseManager.isVoiceMessageExpired()) {
                                    menuItemList.add(menu);
                                }
                            } else if (menu.id == R.id.menu_item_gallery) {
                                // The gallery entry depends on the controller's current gallery
                                // permission.
                                if (MCController.getInstance().canPickFromGallery()) {
                                    menuItemList.add(menu);
                                }
                            } else if (menu.id == R.id.menu_item_patient_record) {
                                // The patient record entry needs a non-broadcast thread plus an
                                // enabled, unexpired e-chart license.
                                if (!MCUtil.IS_BROADCAST_THREAD && MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired()) {
                                    menuItemList.add(menu);
                                }
                            } else if (menu.id == R.id.menu_item_view_group_users) {
                                // Viewing group users is offered only in group threads that are
                                // not broadcasts.
                                if (MCUtil.IS_GROUP_THREAD && !MCUtil.IS_BROADCAST_THREAD)
                                    menuItemList.add(menu);
                            } else {
                                menuItemList.add(menu);
                            }
                        } else {
                            // A header row carries an id and label but no icon.
                            MCMessageMenuAdapter.MCMenuHeader menuHeader = new MCMessageMenuAdapter.MCMenuHeader();
                            menuHeader.id = Integer.valueOf(id.replace("@", ""));
                            menuHeader.label = resourceIdToString(title);
                            // The group info header shows only in non-broadcast group threads, the
                            // same condition as the view group users entry.
                            if (menuHeader.id == R.id.menu_item_group_info) {
                                if (MCUtil.IS_GROUP_THREAD && !MCUtil.IS_BROADCAST_THREAD)
                                    menuItemList.add(menuHeader);
                            } else if (menuHeader.id == R.id.menu_item_create_new_thread) {
                                if (!MCUtil.IS_BROADCAST_THREAD)
                                    menuItemList.add(menuHeader);
                            } else {
                                menuItemList.add(menuHeader);
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parser != null)
                parser.close();
        }
    }

    /**
     * Resolves an "@" reference to its string resource and returns a literal title as is. A null
     * title throws and ends parsing.
     */
    private String resourceIdToString(String id) {
        if (!id.contains("@")) {
            return id;
        }
        id = id.replace("@", "");
        return act.getResources().getString(Integer.valueOf(id));
    }

    /**
     * Read only when an adapter is built, so call it before onActivityCreated.
     */
    public void setFont(Typeface font) {
        this.font = font;
    }

}
