/*
 * Shows a profile menu in a ListView, built from the menu_profile XML resource rather than a real
 * Menu object. onActivityCreated parses the resource into MCProfileMenuAdapter.MCMenuItem entries,
 * wraps them in an adapter together with the font given through setFont, and wires a click
 * handler. A tap vibrates and passes the tapped item's resource id to the registered
 * OnProfileMenuSelectListener. Two entries are shown only when app-wide settings allow them, and
 * onResume rebuilds the list when it is missing or empty.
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

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class MCProfileMenuListFragment extends Fragment {

    private ListView menuListView;
    private OnProfileMenuSelectListener onProfileMenuSelectListener;
    private ArrayList<Object> menuItemList;
    private MCProfileMenuAdapter adapter;
    private Typeface font;
    Activity act;

    /**
     * The listener may be null or unset; taps then only vibrate.
     */
    public void setOnAttachmentSelectListener(OnProfileMenuSelectListener onAttachmentSelectListener) {
        this.onProfileMenuSelectListener = onAttachmentSelectListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_menu_layout, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        act = getActivity();
        parseMenuResource(R.menu.menu_profile);
        adapter = new MCProfileMenuAdapter(act, menuItemList, font);
        // The list is looked up through the activity, not the inflated view, so this fragment's
        // view must already be in the activity's hierarchy here.
        menuListView = (ListView) act.findViewById(R.id.profile_menu_listview);
        menuListView.setAdapter(adapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MCUtil.performClickVibrate();
                // The id passed on is the Android resource id of the menu item, which can be
                // compared with R.id constants.
                if (onProfileMenuSelectListener != null)
                    onProfileMenuSelectListener.OnProfileMenuSelected(((MCProfileMenuAdapter.MCMenuItem) adapter.getItem(position)).id);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt only when no adapter exists or it holds no rows, so flag changes
        // made after the first parse show up only in that case.
        if (adapter == null || adapter.getCount() == 0) {
            parseMenuResource(R.menu.menu_profile);
            adapter = new MCProfileMenuAdapter(act, menuItemList, font);
            menuListView = (ListView) act.findViewById(R.id.profile_menu_listview);
            menuListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces menuItemList with a new list on every call. Any exception, such as an item without
     * an id, ends parsing with the items added so far kept, and the parser is closed in all cases.
     */
    private void parseMenuResource(int menuResId) {
        menuItemList = new ArrayList<Object>();
        XmlResourceParser parser = null;
        try {
            parser = act.getResources().getXml(menuResId);
            // Moves past START_DOCUMENT so the loop starts on the first real event.
            parser.next();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("item")) {
                        // In compiled XML a resource reference comes back as "@" plus its decimal
                        // id, e.g. "@2131230900", which the code below strips and parses to
                        // 2131230900.
                        String title = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
                        String icon = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "icon");
                        String id = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                        // Items without an icon attribute are dropped entirely from this menu.
                        if (icon != null) {
                            MCProfileMenuAdapter.MCMenuItem profileMenuItem = new MCProfileMenuAdapter.MCMenuItem();
                            profileMenuItem.id = Integer.valueOf(id.replace("@", ""));
                            profileMenuItem.label = resourceIdToString(title);
                            profileMenuItem.icon = act.getResources().getDrawable(Integer.valueOf(icon.replace("@", "")));
                            // Change passcode appears only while app locking is enabled.
                            if (profileMenuItem.id == R.id.menu_item_change_passcode) {
                                if (MCController.IS_LOCK_APP_ENABLED) {
                                    menuItemList.add(profileMenuItem);
                                }
                            } else if (profileMenuItem.id == R.id.menu_item_change_password) {
                                // Change password is hidden only when LDAP authentication is on
                                // and MC authentication is off; with both on it is shown.
                                if (!MobileCare.getAppUser().isLdapAuthenticationEnabled() || MobileCare.getAppUser().isMCAuthEnabled()) {
                                    menuItemList.add(profileMenuItem);
                                }
                            } else {
                                menuItemList.add(profileMenuItem);
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    /**
     * Returns a literal title unchanged and resolves an "@" reference through the string
     * resources. A null title throws, which ends parsing.
     */
    private String resourceIdToString(String id) {
        if (!id.contains("@")) {
            return id;
        }
        id = id.replace("@", "");
        return act.getResources().getString(Integer.valueOf(id));
    }

    /**
     * Takes effect only for adapters created afterwards, so it must be called before
     * onActivityCreated to style the first list.
     */
    public void setFont(Typeface font) {
        this.font = font;
    }

}
