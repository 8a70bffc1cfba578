/*
 * Fragment that lists the call attachment choices from R.menu.menu_call and reports the id of a
 * tapped choice to an OnAttachmentSelectListener. onActivityCreated parses the menu XML into
 * headers and items, wraps them in an MCMessageMenuAdapter with the font given to setFont, and
 * binds them to a list view found in the host activity. onResume rebuilds this setup if the
 * adapter is missing or empty.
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

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;

import java.util.ArrayList;

public class CallAttachmentMenuListFragment extends Fragment {

	Activity act;
	private ListView menuListView;
	private MCMessageMenuAdapter adapter;
	private ArrayList<Object> menuItemList;
	/**
	 * Must be set through setFont before onActivityCreated to reach the adapter; otherwise the
	 * adapter gets null.
	 */
	private Typeface font;
	private OnAttachmentSelectListener onAttachmentSelectListener;

	public CallAttachmentMenuListFragment() {

	}

	public void setOnAttachmentSelectListener(OnAttachmentSelectListener onAttachmentSelectListener) {
		this.onAttachmentSelectListener = onAttachmentSelectListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call_menu_layout, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		act = (Activity) getActivity();

		parseMenuResource(R.menu.menu_call);
		adapter = new MCMessageMenuAdapter(act, menuItemList, font);

		// The list view is looked up through the activity, so it must already be in the view tree
		// when this runs.
		menuListView = (ListView) act.findViewById(R.id.call_menu_listview);
		menuListView.setAdapter(adapter);

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MCUtil.performClickVibrate();

				// view type 0 is a menu header
				if (onAttachmentSelectListener != null && adapter.getItemViewType(position) != 0) {
					// Header rows are skipped, so only entries parsed with an icon reach the
					// listener, together with the id taken from the menu XML.
					int menuId = ((MCMessageMenuAdapter.MCMessageMenuItem) adapter.getItem(position)).id;
					onAttachmentSelectListener.onAttachmentSelected(menuId);
				}
			}
		});

	}

	@Override
	public void onResume() {

		super.onResume();

		// Covers a resume where setup left no usable list, such as a parse that produced zero
		// entries.
		if (adapter == null || adapter.getCount() == 0) {
			parseMenuResource(R.menu.menu_call);
			adapter = new MCMessageMenuAdapter(act, menuItemList, font);

			menuListView = (ListView) act.findViewById(R.id.call_menu_listview);
			menuListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Walks the compiled menu XML, where attribute references read as "@" followed by the numeric
	 * resource id, so dropping the "@" gives the integer id. Each item with an icon becomes a
	 * selectable menu item, and each item without one becomes a header. Any exception ends parsing
	 * and keeps the entries read so far.
	 */
	private void parseMenuResource(int menuResourceId) {

		menuItemList = new ArrayList<Object>();
		try {
			XmlResourceParser menuParser = act.getResources().getXml(menuResourceId);
			menuParser.next();
			int eventType = menuParser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {

				if (eventType == XmlResourceParser.START_TAG) {

					if (menuParser.getName().equals("item")) {

						String title = menuParser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");

						String icon = menuParser.getAttributeValue("http://schemas.android.com/apk/res/android", "icon");

						String resourceID = menuParser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");

						if (icon != null) {
							MCMessageMenuAdapter.MCMessageMenuItem menuItem = new MCMessageMenuAdapter.MCMessageMenuItem();

							menuItem.id = Integer.valueOf(resourceID.replace("@", ""));
							menuItem.label = resourceIdToString(title);
							menuItem.icon = act.getResources().getDrawable(Integer.valueOf(icon.replace("@", "")));

							menuItemList.add(menuItem);

						} else {

							MCMessageMenuAdapter.MCMenuHeader menuHeader = new MCMessageMenuAdapter.MCMenuHeader();
							menuHeader.id = Integer.valueOf(resourceID.replace("@", ""));
							menuHeader.label = resourceIdToString(title);

							menuItemList.add(menuHeader);

						}

					}

				}

				eventType = menuParser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A title given as literal text comes back unchanged; a reference of "@" plus a number is
	 * resolved to its string resource.
	 */
	private String resourceIdToString(String resourceID) {

		if (!resourceID.contains("@")) {
			return resourceID;
		}

		resourceID = resourceID.replace("@", "");
		return act.getResources().getString(Integer.valueOf(resourceID));

	}

	public void setFont(Typeface font) {
		this.font = font;
	}

}
