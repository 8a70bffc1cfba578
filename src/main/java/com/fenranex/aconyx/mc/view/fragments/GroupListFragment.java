/*
 * Shows the address groups fetched from the server as a selectable list, and a toolbar done item
 * confirms the choice. onStart reads any preselected non-editable groups from the arguments and
 * builds the toolbar once. It then runs PopulateGroupsTask, which fetches the groups off the main
 * thread behind a progress dialog and installs a fresh MCGroupListAdapter. The two public static
 * selection lists outlive each fragment instance. backToggle shows done only while the editable
 * selection is non-empty, and done calls the adapter's broadcastList. onStop cancels the fetch and
 * drops its dialog.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.SelectedListListener;
import com.fenranex.aconyx.mc.view.helper.MCGroupListAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressGroup;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

public class GroupListFragment extends ListFragment implements SelectedListListener{
	private final static String TAG = "GroupListFragment";
	private Activity actContext;
	private MCGroupListAdapter mcGroupListAdapter;
	private Toolbar toolbar;
	/**
	 * Public static, so other classes can reach it. initViews creates it when null, onDestroy
	 * nulls it, and backToggle reads its size.
	 */
	public static ArrayList<AddressGroup> selectedEditableCGroupList;
	/**
	 * onStart overwrites this with the "selected_non_editable_group" argument list before
	 * initViews runs. That list is null when the key is absent, so initViews' empty-list default
	 * only applies if the overwrite left it null on the first start.
	 */
	public static ArrayList<AddressGroup> selectedNonEditableCGroupList;
	private MenuItem done;
	/**
	 * A new task is created on every onStart because an AsyncTask can be executed only once.
	 */
	private PopulateGroupsTask populateGroupsTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogAdapter.debug(TAG, "In GroupListFragment");
		return inflater.inflate(R.layout.group_list, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
	}

	private void initViews() {

		// getView is non-null here because initViews runs from onStart, after onCreateView has
		// returned the inflated layout.
		toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.select_group);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				// Back navigation closes the whole hosting activity rather than popping this
				// fragment.
				actContext.finish();
			}
		});

		toolbar.inflateMenu(R.menu.menu_done);
		done = toolbar.getMenu().findItem(R.id.menu_item_done);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.menu_item_done) {
					mcGroupListAdapter.broadcastList();
				}
				// Returning false reports the click as not consumed by this listener.
				return false;
			}
		});



		if (selectedEditableCGroupList == null) {
			selectedEditableCGroupList = new ArrayList<AddressGroup>();
		}

		if (selectedNonEditableCGroupList == null) {
			selectedNonEditableCGroupList = new ArrayList<AddressGroup>();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle bundle = getArguments();
		if(bundle!=null){
			selectedNonEditableCGroupList = bundle.getParcelableArrayList("selected_non_editable_group");
		}

		// A non-null toolbar marks the fragment as initialised. The menu and listeners are set up
		// once per instance, even though onStart runs on every return to the foreground.
		if (toolbar == null) {
			initViews();
		}
		populateGroupsTask = new PopulateGroupsTask();
		populateGroupsTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-syncs the done item with the current selection each time the fragment resumes.
		backToggle();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A fetch still running is dropped with its dialog; the next start fetches again.
		populateGroupsTask.cancel(false);
		if (populateGroupsTask.groupListProgressDialog != null && populateGroupsTask.groupListProgressDialog.isShowing()) {
			populateGroupsTask.groupListProgressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the editable list is reset; the non-editable list keeps its value until the next
		// onStart replaces it.
		selectedEditableCGroupList = null;
	}

	private class PopulateGroupsTask extends

			AsyncTask<Void, Void, ArrayList<AddressGroup>> {
		MCCustomProgressDialog groupListProgressDialog;

		@Override
		protected ArrayList<AddressGroup> doInBackground(Void... arg0) {

			// Stays null when either exception is caught, and onPostExecute treats that the same
			// as an empty result.
			ArrayList<AddressGroup> populateGroups = null;
			try {
				populateGroups = MCController.getInstance().getAddressGroupsFromServer();
			} catch (NetworkException e) {
				LogAdapter.trace(TAG, e);
			} catch (IOException e) {
				LogAdapter.trace(TAG, e);
			}
			return populateGroups;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (groupListProgressDialog != null && groupListProgressDialog.isShowing()) {
				return;
			}

			groupListProgressDialog = new MCCustomProgressDialog(actContext, false,R.string.lbl_group_list_progress);
			groupListProgressDialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<AddressGroup> groupAddressList) {
			if (groupListProgressDialog != null && groupListProgressDialog.isShowing()) {
				groupListProgressDialog.dismiss();
			}

			// A null or empty result is replaced by one placeholder group named with no_grp_found,
			// and the list is made non-clickable. The user sees a message row instead of a blank
			// list.
			if (groupAddressList == null || groupAddressList.size() == 0) {
				groupAddressList = new ArrayList<AddressGroup>();
				AddressGroup group = new AddressGroup();
				group.setGroupName(actContext.getString(R.string.no_grp_found));
				groupAddressList.add(group);
				getListView().setClickable(false);
			}
			// The adapter is created from the latest result.
			mcGroupListAdapter = new MCGroupListAdapter(GroupListFragment.this, groupAddressList, true);
			setListAdapter(mcGroupListAdapter);
			mcGroupListAdapter.notifyDataSetChanged();
			super.onPostExecute(groupAddressList);

		}
	}

	@Override
	public void onSelectedListListener() {
		backToggle();
	}

	private void backToggle(){
		// done is null until initViews has inflated the menu, so earlier calls change nothing.
		if(done!=null){
			// For example, with one editable group selected the size is 1 and done is shown; after
			// onDestroy nulls the list, it is hidden.
			if (selectedEditableCGroupList != null && selectedEditableCGroupList.size()>0) {
				done.setVisible(true);
			}else{
				done.setVisible(false);
			}
		}
	}
}
