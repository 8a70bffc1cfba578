/*
 * Shows address groups as tappable rows and keeps the selection in static lists on
 * GroupListFragment. Tapping a row adds its group to GroupListFragment.selectedEditableCGroupList,
 * or removes it if already there. It then tells the host fragment through SelectedListListener and
 * redraws, so the row's background follows the selection. Groups in selectedNonEditableCGroupList
 * are highlighted but ignore taps. broadcastList sends the editable selection in a local broadcast
 * and then closes the host, so it belongs at the end of selecting.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.SelectedListListener;
import com.fenranex.aconyx.mc.view.fragments.GroupListFragment;
import com.fenranex.aconyx.mcf.addressbook.AddressGroup;

import java.util.ArrayList;

public class MCGroupListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<AddressGroup> addressGroups;
	private boolean isMultiSelectable;

	private DialogFragment dialogFragment = null;
	private ListFragment listFragment = null;
	private SelectedListListener selectedListListener;

	/**
	 * Holds the holder of the row most recently bound by getView. It is overwritten on every call,
	 * so its value only has meaning inside one getView pass.
	 */
	private MCStaticClasses.MyGroupListHolder groupListHolder;

	/**
	 * Shared setup for both public constructors. The fragment must implement SelectedListListener,
	 * or the cast below throws ClassCastException.
	 */
	private MCGroupListAdapter(Fragment fr, ArrayList<AddressGroup> addressGroups, boolean isMultiSelectable) {
		activity = fr.getActivity();
		try {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
		}
		this.addressGroups = addressGroups;
		this.isMultiSelectable = isMultiSelectable;
		selectedListListener = (SelectedListListener) fr;
	}

	/**
	 * Keeping the ListFragment makes broadcastList finish the activity once the broadcast is sent.
	 */
	public MCGroupListAdapter(ListFragment fragment, ArrayList<AddressGroup> addressGroups, boolean isMultiSelectable) {
		this((Fragment) fragment, addressGroups, isMultiSelectable);
		listFragment = fragment;
	}

	/**
	 * Keeping the DialogFragment makes broadcastList cancel the dialog once the broadcast is sent.
	 */
	public MCGroupListAdapter(DialogFragment fragment, ArrayList<AddressGroup> addressGroups, boolean isMultiSelectable) {
		this((Fragment) fragment, addressGroups, isMultiSelectable);
		dialogFragment = fragment;
	}

	@Override
	public int getCount() {
		if (addressGroups != null) {
			return addressGroups.size();
		} else {
			return 0;
		}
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
	public View getView(int position, View view, ViewGroup viewGroup) {

		final AddressGroup listRowData = addressGroups.get(position);

		if (view == null) {
			view = inflater.inflate(R.layout.group_list_row, null);
		}

		final AddressGroup addressGroup = addressGroups.get(position);
		// A recycled row carries its holder in its tag, so the findViewById lookups in initViews
		// run only the first time a row view is built.
		groupListHolder = (MCStaticClasses.MyGroupListHolder) view.getTag();
		if (groupListHolder == null) {
			groupListHolder = new MCStaticClasses.MyGroupListHolder();
			initViews(view);

		}
		// Populate Data
		groupListHolder.groupName.setText(addressGroup.getGroupName());

		// In multi-select mode, a lone row whose name equals the no_grp_found string is returned
		// before any click listener is attached, so that row can never be selected.
		if (isMultiSelectable && addressGroups.size() == 1
				&& ((addressGroups.get(0).getGroupName().equals(activity.getString(R.string.no_grp_found))))) {
			return view;
		}
		// Each tap toggles membership: a group not yet in the list is added and one already there
		// is removed, so two taps leave the selection unchanged.
		groupListHolder.groupRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				if (GroupListFragment.selectedEditableCGroupList.contains(listRowData)) {
					GroupListFragment.selectedEditableCGroupList.remove(listRowData);
				} else {
					GroupListFragment.selectedEditableCGroupList.add(listRowData);
				}
				selectedListListener.onSelectedListListener();
				// notifyDataSetChanged reruns getView, so the background chosen below reflects the
				// new selection.
				notifyDataSetChanged();

			}
		});

		// Rows in either selection list get the selected background and all others are reset to
		// white. The reset matters because a recycled view keeps the colour of the row it last
		// showed.
		if ((GroupListFragment.selectedNonEditableCGroupList != null && GroupListFragment.selectedNonEditableCGroupList.contains(listRowData))
				|| GroupListFragment.selectedEditableCGroupList.contains(listRowData)) {
			groupListHolder.groupRow.setBackgroundColor(activity.getResources().getColor(R.color.background_selected));
		} else {
			groupListHolder.groupRow.setBackgroundColor(activity.getResources().getColor(R.color.white));
		}

		// Non-editable selections lose the listener set above, so they stay selected and cannot be
		// toggled off. This step must come after the setOnClickListener call.
		if (GroupListFragment.selectedNonEditableCGroupList != null
				&& (GroupListFragment.selectedNonEditableCGroupList.contains(listRowData))) {
			groupListHolder.groupRow.setOnClickListener(null);
		}

		return view;
	}

	public void broadcastList() {
		// The broadcast goes out before the host is closed. It carries the static editable
		// selection under the "GroupList" extra with action "group_list".
		Intent intent = new Intent("group_list");
		intent.putParcelableArrayListExtra("GroupList", GroupListFragment.selectedEditableCGroupList);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		// Only one of the two host fields is set, depending on which public constructor built the
		// adapter.
		if (dialogFragment != null) {
			dialogFragment.getDialog().cancel();
		} else if (listFragment != null) {
			activity.finish();
		}
	}

	private void initViews(View view) {
		groupListHolder.groupName = (TextView) view.findViewById(R.id.group_name);
		groupListHolder.groupRow = (LinearLayout) view.findViewById(R.id.group_row);
		// In single-select mode groupCheckbox is never looked up and stays null.
		if (isMultiSelectable) {
			groupListHolder.groupCheckbox = (CheckBox) view.findViewById(R.id.group_Checkbox);
		}
		view.setTag(groupListHolder);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {

	}

}
