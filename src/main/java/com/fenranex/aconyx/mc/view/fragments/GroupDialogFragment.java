/*
 * Dialog that loads address groups from the server and lists them for selection. It shares the
 * selected-group lists stored as static fields on GroupListFragment. onStart reads the preselected
 * non-editable groups from the arguments, builds the toolbar once and starts a fresh fetch task;
 * onStop cancels that task and dismisses its progress dialog. The Done item asks the list adapter
 * to broadcast the selection, and is shown only while the editable selection list is non-empty.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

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

public class GroupDialogFragment extends DialogFragment implements SelectedListListener {

    private static final java.lang.String TAG = "GroupDialogFragment";

    private ListView groupListView;
    private MCGroupListAdapter mcGroupListAdapter;
    /**
     * Saved in onAttach; it owns the progress dialog and is finished by the back arrow.
     */
    private Activity actContext;

    private Toolbar toolbar;
    private MenuItem done;
    /**
     * At most one task is kept: it is created in onStart and cancelled and cleared in onStop.
     */
    private PopulateGroupsTask populateGroupsTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With attachToRoot true, inflate returns the container when one is given, and the
        // inflated layout when the container is null.
        View rootView = inflater.inflate(R.layout.group_list, container, true);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before any content is set on the window, or it throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Relies on getView(), so it may only run once the view exists; onStart calls it at most once,
     * guarded by the toolbar field.
     */
    private void initViews() {

        toolbar =   getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_group);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MCUtil.performClickVibrate();
                actContext.finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_done);
        done = toolbar.getMenu().findItem(R.id.menu_item_done);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Returning false leaves the click open to other handlers.
                if (menuItem.getItemId() == R.id.menu_item_done) {
                    mcGroupListAdapter.broadcastList();
                }

                return false;
            }
        });

        /**
         * Group List
         */
        groupListView = (ListView) getView().findViewById(android.R.id.list);

        // These static lists outlive this dialog; they are created here only if they are null.
        if (GroupListFragment.selectedEditableCGroupList == null) {
            GroupListFragment.selectedEditableCGroupList = new ArrayList<>();
        }

        if (GroupListFragment.selectedNonEditableCGroupList == null) {
            GroupListFragment.selectedNonEditableCGroupList = new ArrayList<>();
        }

        LogAdapter.debug(TAG, "In GroupDialogFragment");
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Replaces the shared non-editable list and can set it to null if the key is missing.
            // On the first start, initViews below then swaps that null for an empty list.
            GroupListFragment.selectedNonEditableCGroupList = bundle.getParcelableArrayList("selected_non_editable_group");
        }
        if (toolbar == null) {
            initViews();
        }
        // A new task is built on every start because an AsyncTask instance can run only once.
        populateGroupsTask = new PopulateGroupsTask();
        populateGroupsTask.execute();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Clears the shared editable selection so a later instance starts empty.
        GroupListFragment.selectedEditableCGroupList = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart has already run, so done is set when the toolbar was built.
        backToggle();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The fetch is started again in onStart.
        if (populateGroupsTask != null) {
            // cancel(false) lets the fetch finish but keeps onPostExecute from running, so a
            // stopped dialog never rebuilds its list.
            populateGroupsTask.cancel(false);
            if (populateGroupsTask.groupListProgressDialog != null && populateGroupsTask.groupListProgressDialog.isShowing()) {
                populateGroupsTask.groupListProgressDialog.dismiss();
            }
            populateGroupsTask = null;
        }
    }

    /**
     * Fetch AddressgRoup from server {@link MCController#getAddressGroupsFromServer()}
     * and populate Group list on UI
     */
    private class PopulateGroupsTask extends AsyncTask<Void, Void, ArrayList<AddressGroup>> {
        MCCustomProgressDialog groupListProgressDialog;

        @Override
        protected ArrayList<AddressGroup> doInBackground(Void... params) {
            // Stays null when the fetch throws NetworkException or IOException; the error is only
            // logged.
            ArrayList<AddressGroup> listGroup = null;
            try {
                listGroup = MCController.getInstance().getAddressGroupsFromServer();
            } catch (NetworkException | IOException e) {
                LogAdapter.trace("GroupListFragment", e);
            }
            return listGroup;
        }

        ;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new progress dialog is shown unless one is already on screen.
            if (groupListProgressDialog == null || !(groupListProgressDialog.isShowing())) {
                groupListProgressDialog = new MCCustomProgressDialog(actContext, false, R.string.lbl_group_list_progress);
                groupListProgressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AddressGroup> groupResponse) {
            if (groupListProgressDialog != null && groupListProgressDialog.isShowing()) {
                groupListProgressDialog.dismiss();
            }
            // for no group
            if (groupResponse == null || groupResponse.size() == 0) {
                groupResponse = new ArrayList<AddressGroup>();
                AddressGroup addressGroup = new AddressGroup();
                addressGroup.setGroupName(getString(R.string.no_grp_found));
                groupResponse.add(addressGroup);
                groupListView.setClickable(false);
            }
            // The adapter is created from the latest result.
            mcGroupListAdapter = new MCGroupListAdapter(GroupDialogFragment.this, groupResponse, true);
            groupListView.setAdapter(mcGroupListAdapter);
            mcGroupListAdapter.notifyDataSetChanged();
            super.onPostExecute(groupResponse);
        }

    }

    @Override
    public void onSelectedListListener() {
        backToggle();
    }

    /**
     * Shows Done only while the shared editable selection has at least one group; it does nothing
     * before the menu exists.
     */
    private void backToggle() {
        if (done != null) {
            if (GroupListFragment.selectedEditableCGroupList != null && GroupListFragment.selectedEditableCGroupList.size() > 0) {
                done.setVisible(true);
            } else {
                done.setVisible(false);
            }
        }
    }
}
