/*
 * Shows the recipients of a message as address-book entries sorted by last name. onStart reads the
 * "recipient_id" id list from the arguments and loads the matching addresses from local storage.
 * When every id is found they show at once; otherwise a progress dialog appears and a forced
 * refresh runs first. RefreshContactsTask refreshes through the controller, re-reads storage in
 * the background, adds placeholders for ids that storage lacks, then swaps the shown list on the
 * UI thread. An auto-refresh listener, set in onResume and removed in onPause, and a background
 * loop over recipient details start the same task without a dialog.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCMessageRecipientListAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageRecipientsFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "MessageRecipientsFragme";
    /**
     * view related control.
     **/
    private ListView mMessageRecipientListView;
    /**
     * Ids from the "recipient_id" argument, read by the initial fetch, the background detail loop
     * and every refresh task.
     */
    private ArrayList<String> recipientIdList;
    private MCCustomProgressDialog mPopulateMsgRecipientDialog;
    private MCMessageRecipientListAdapter mMessageRecipientListAdapter;
    private ArrayList<Address> mAllAddressList;
    private Activity actContext;
    private MessageRecipientsRefreshListener mAutoRefreshListener;
    private MessageListeners.OnBackButtonPressed mBackButtonPressCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LogAdapter.debug(TAG, "In MessageRecipientsFragment");
        return inflater.inflate(R.layout.group_details_screen, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
        try {
            // Implementing the back callback is optional for the host; if it does not, the field
            // stays null and the back button in onClick does nothing.
            mBackButtonPressCallback = (MessageListeners.OnBackButtonPressed) actContext;
        } catch (ClassCastException e) {
            //not attached
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are found only once, but recipients are fetched again on every start when
        // arguments exist.
        if (mMessageRecipientListView == null) {
            initViews();
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            extractDataFromBundle(arguments);
            fetchMessageRecipients();
        }
    }

    public void extractDataFromBundle(Bundle receivedBundle) {
        recipientIdList = (ArrayList<String>) receivedBundle
                .getSerializable("recipient_id");
    }

    // Inititalize views
    private void initViews() {
        // Views are looked up through the activity, not the fragment's own view, so these ids must
        // be present in the activity's hierarchy.
        mMessageRecipientListView = actContext.findViewById(R.id.group_users_list_view);
        // Only tablets get the header title and a back button wired to this fragment.
        if (MobileCare.sIsTablet) {
            TextView headerCentreText = actContext.findViewById(R.id.group_header_centre);
            headerCentreText.setText(R.string.lbl_msg_recipients);
            TextView backBtn = actContext.findViewById(R.id.btn_back);
            Drawable backIcon = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
            backBtn.setCompoundDrawablesWithIntrinsicBounds(backIcon, null, null, null);
            backBtn.setCompoundDrawablePadding(10);
            backBtn.setOnClickListener(this);

        }
    }

    /**
     * This method is responsible to show the sorted message recipients list
     */
    private void showMessageRecipientsList(ArrayList<Address> objList) {

        // The sort works in place, so the list passed in (mAllAddressList or fetchedList) is
        // reordered too.
        ArrayList<Address> objListSorted = sortAddressName(objList);
        mMessageRecipientListAdapter = new MCMessageRecipientListAdapter(actContext, objListSorted);
        mMessageRecipientListView.setAdapter(mMessageRecipientListAdapter);
    }

    private ArrayList<Address> sortAddressName(ArrayList<Address> objList) {
        // sort the list
        Collections.sort(objList, new Comparator<Address>() {
            @Override
            public int compare(Address groupObj1, Address groupObj2) {
                // Compares last names without regard to case: "adams" sorts before "Baker".
                return groupObj1.getLastName().compareToIgnoreCase(
                        groupObj2.getLastName());
            }
        });
        return objList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks home menu item 3 as selected while this screen is in front.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 3;
        // A single listener instance is kept, so the object removed in onPause is the same one
        // that was registered.
        if (mAutoRefreshListener == null) {
            mAutoRefreshListener = new MessageRecipientsRefreshListener();
        }
        MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);

    }

    @Override
    public void onPause() {
        super.onPause();
        MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
    }

    /**
     * Refresh userid list
     */
    private void refreshContacts(boolean showDialog) {
        // Runs on the thread pool, so several refreshes can run side by side instead of queuing
        // one after another.
        new RefreshContactsTask(showDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * thsi method collect all message recipients information
     **/
    private void fetchMessageRecipients() {
        // Off the UI thread, for each recipient other than the signed-in user, this asks the
        // controller for user details and then starts a refresh without a dialog. With four other
        // recipients, up to four extra refreshes start. A failure for one user is caught, so the
        // loop goes on to the next.
        new Thread(() -> {
            for (String userId : recipientIdList) {
                if (userId.equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
                    continue;
                }

                try {
                    MCController.getInstance().getUserDetails("" + userId);
                    refreshContacts(false);
                } catch (Exception e) {

                }
            }

        }).start();

        try {
            // Meanwhile the UI thread reads what local storage already holds for these ids.
            mAllAddressList = MobileCare.getMCStorage().getUserDetails(recipientIdList);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("fetchMessageRecipients", e);
        }

        // A count mismatch means some recipients are missing locally: for example, 5 ids with 3
        // stored runs a forced refresh with a dialog. Equal counts show the stored list at once
        // and refresh quietly.
        if (mAllAddressList == null || mAllAddressList.size() != recipientIdList.size()) {
            refreshContacts(true);
        } else {
            showMessageRecipientsList(mAllAddressList);
            // Trigger refresh API call to fetch names of the contacts in the group.
            refreshContacts(false);
        }
    }

    /**
     * Refreshes the contacts when an auto refresh is triggered.
     **/
    public class MessageRecipientsRefreshListener extends AutoRefreshListener {
        @Override
        public void refreshContactStatus() {
            refreshContacts(false);
        }
    }

    /**
     * Async task for refresh contact call
     */
    public class RefreshContactsTask extends
            AsyncTask<Boolean, Void, Boolean> {

        String errorMessage = null;
        /**
         * Cleared on a session timeout, which makes onPostExecute skip dismissing the progress
         * dialog.
         */
        boolean isDialogVisible = true;
        /**
         * Passed to the controller; it also decides whether the progress dialog is shown and later
         * dismissed.
         */
        private boolean forceRefresh;
        private ArrayList<Address> fetchedList;

        public RefreshContactsTask(boolean refresh) {
            this.forceRefresh = refresh;
        }

        @Override
        protected Boolean doInBackground(Boolean... showProgress) {
            boolean isSuccess = false;
            try {
                // The controller gets a copy, so whatever it does to its list leaves the shared
                // recipientIdList as it was.
                ArrayList<String> tempCopy = new ArrayList<String>(recipientIdList);
                MCController.getInstance().refreshContactStatus(forceRefresh,tempCopy);

            } catch (NetworkException e) {
                LogAdapter.trace("RefreshContactsTask", e);
                if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                    isDialogVisible = false;
                }

            } catch (IOException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            } catch (AddressbookException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            }

            // The storage read runs even when the network refresh failed, so success depends only
            // on storage being available.
            try {
                fetchedList = MobileCare.getMCStorage().getUserDetails(recipientIdList);
                // When storage returns fewer entries than ids, a placeholder Address built from
                // the id is added for each missing one. Example: for ids [a, b, c] with only a
                // stored, placeholders are added for b and c.
                if (fetchedList.size() != recipientIdList.size()) {
                    for (String recpient : recipientIdList) {
                        boolean isUserFound = false;

                        for (Address addrs : fetchedList) {
                            if (recpient.equalsIgnoreCase(addrs.getUserId())) {
                                isUserFound = true;
                                break;
                            }
                        }
                        if (isUserFound == false) {
                            Address temp = new Address(recpient, null, null, recpient, 2, 0);
                            fetchedList.add(temp);
                        }
                    }
                }
                isSuccess = true;
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("getUserDetails", e);

            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // On success the shown list is replaced. On failure a toast appears and the screen
            // closes: on tablets through the host's back callback, on phones by finishing the
            // activity.
            if (isSuccess) {
                mAllAddressList = fetchedList;
                showMessageRecipientsList(mAllAddressList);
            } else {
                Toast.makeText(actContext, R.string.err_msg_fetch_msg_recipients, Toast.LENGTH_LONG).show();
                if (MobileCare.sIsTablet) {
                    mBackButtonPressCallback.onBackButtonPressed();
                } else {
                    actContext.finish();
                }

            }
            // The dialog is dismissed only for forced refreshes, and not after a session timeout.
            if (forceRefresh && isDialogVisible) {
                if (mPopulateMsgRecipientDialog != null
                        && mPopulateMsgRecipientDialog.isShowing()) {
                    mPopulateMsgRecipientDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Quiet refreshes show no dialog. A forced refresh reuses a dialog that is already
            // showing instead of stacking another.
            if (!forceRefresh) {
                return;
            }

            if (mPopulateMsgRecipientDialog != null
                    && mPopulateMsgRecipientDialog.isShowing()) {
                return;
            }
            mPopulateMsgRecipientDialog = new MCCustomProgressDialog(actContext,
                    false, R.string.msg_fetch_msg_recipients);
            mPopulateMsgRecipientDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        // Back does something only when the host activity implements the callback.
        if (view.getId() == R.id.btn_back && mBackButtonPressCallback != null) {
            mBackButtonPressCallback.onBackButtonPressed();
        }
    }
}
