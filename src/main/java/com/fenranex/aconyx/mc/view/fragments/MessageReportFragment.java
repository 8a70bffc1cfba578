/*
 * Shows the per-recipient status reports of one message, read from local storage and kept current
 * through controller callbacks. onStart builds the views once, reads the recipient ids and message
 * id from the arguments, looks up each other recipient's details on a background thread, then
 * loads the reports. If any report lacks both names, a forced RefreshContactsTask with a progress
 * dialog refreshes contacts and reloads the list before showing it. onResume registers a
 * MessageViewListener and a MessageRecipientsRefreshListener with the MCController singleton and
 * onPause removes both, so updates only reach the fragment while it is resumed. mReportList is
 * shared and replaced whole, from the main thread by fetchMessageReports and from a pool thread by
 * RefreshContactsTask.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCMessageReportListAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class MessageReportFragment extends Fragment implements View.OnClickListener{

    private ListView mMessageReportListView;
    private MCMessageReportListAdapter mMessageReportListAdapter;
    private MCFHelper mcfHelper;
    private Activity actContext;
    /**
     * Stays null when the host activity does not implement the interface, and onClick then ignores
     * back clicks.
     */
    private MessageListeners.OnBackButtonPressed mBackButtonPressCallback;
    /**
     * Created once and kept across pauses, so the same instance is registered in onResume and
     * removed in onPause.
     */
    private MessageRecipientsRefreshListener mAutoRefreshListener;
    /**
     * A new instance is registered on every resume; onPause removes the one currently held.
     */
    private MessageViewListener mMessageViewListener;

    /**
     * Starts empty so the size checks and loops work before any storage read.
     */
    private ArrayList<MessageStatusReport> mReportList=new ArrayList<MessageStatusReport>();
    /**
     * Held as a field so onPostExecute can dismiss the same dialog that onPreExecute showed.
     */
    private MCCustomProgressDialog mPopulateMsgReportsDialog;
    private String messageId;
    private static final String TAG = "MessageReportFragment";
    /**
     * Read from the "recipient_id" argument; used for the detail lookups and passed to
     * refreshContactStatus.
     */
    private ArrayList<String> recipientIdList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In MessageReportFragment");
        // initViews finds the list and header through the activity's view hierarchy rather than
        // through this returned view.
        return inflater.inflate(R.layout.group_details_screen, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.actContext = activity;
        try {
            // A failed cast leaves the callback null instead of failing the attach.
            mBackButtonPressCallback = (MessageListeners.OnBackButtonPressed) activity;
        } catch (ClassCastException e) {

        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up only on the first start; later starts reuse the stored references.
        if (mMessageReportListView == null) {
            initViews();
        }
        final Bundle bundle = getArguments();
        if (bundle != null) {
            extractDataFromBundle(bundle);
            // Reports are re-read from storage on every start while arguments are present.
            fetchMessageReports();
        }
        // Gets the list just loaded; an empty list, such as after a failed storage read, skips the
        // network fetch.
        if (mReportList!=null&&mReportList.size()>0) {
            syncReports(mReportList);
        }
    }

    public void extractDataFromBundle(Bundle bundle){
        // Unchecked cast of the serialized argument; a missing key yields null.
        recipientIdList = (ArrayList<String>) bundle.getSerializable( "recipient_id");
        messageId = bundle.getString("pager_id");
        // Keeps the detail lookups off the main thread; each failure is swallowed so one bad id
        // does not stop the rest.
        new Thread(() -> {
            for(String recId: recipientIdList){
                // The app's own user is skipped; the comparison ignores case.
                if(recId.equalsIgnoreCase(MobileCare.getAppUser().getUserId())){
                    continue;
                }
                try {
                    MCController.getInstance().getUserDetails(recId+"");
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Initializes the views
     */
    private void initViews() {
        mcfHelper = MCFHelper.getInstance(actContext);
        mMessageReportListView = actContext.findViewById(R.id.group_users_list_view);
        // Only tablets get the title text and a working back button; elsewhere the back view gets
        // no listener here.
        if (MobileCare.sIsTablet) {
            TextView txtMessageDetails = actContext.findViewById(R.id.group_header_centre);
            txtMessageDetails.setText(R.string.lbl_conversation_report);
            TextView txtBack = actContext.findViewById(R.id.btn_back);
            txtBack.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp), null, null, null);
            txtBack.setCompoundDrawablePadding(10);
            txtBack.setOnClickListener(this);
        }

    }

    private void showMessageReportList(ArrayList<MessageStatusReport>list){

        // A new adapter is built on each call, replacing whatever the list showed before.
        mMessageReportListAdapter = new MCMessageReportListAdapter(actContext,list);
        mMessageReportListView.setAdapter(mMessageReportListAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks menu item 3 as selected in the shared static field.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 3;
        mcfHelper.refreshDateFormats(actContext);

        mMessageViewListener = new MessageViewListener();
        MCController.getInstance().setMessageViewListener(mMessageViewListener);

        if (mAutoRefreshListener == null) {
            mAutoRefreshListener = new MessageRecipientsRefreshListener();
        }
        MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        MCController.getInstance().removeMessageViewListener(mMessageViewListener);
        MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
    }

    /**
     * Overrides the Click Listener
     */
    @Override
    public void onClick(View view) {
        //VIBRATE THE PHONE
        MCUtil.performClickVibrate();

        // Back is forwarded only when the tapped view is the back button and the activity supplied
        // the callback.
        if (view.getId() == R.id.btn_back && mBackButtonPressCallback != null) {
            mBackButtonPressCallback.onBackButtonPressed();
        }
    }

    /**
     * Refreshes the recipients' contact status and reloads the message reports.
     */
    public class RefreshContactsTask extends
            AsyncTask<Boolean, Void, Void> {
        /**
         * True shows and dismisses the progress dialog; false refreshes silently.
         */
        private boolean forceRefresh;
        /**
         * Cleared only by a session-timeout NetworkException, which makes onPostExecute skip
         * dismissing the dialog.
         */
        boolean isDialogVisible=true;
        String errorMessage = null;

        public RefreshContactsTask(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected Void doInBackground(Boolean... params) {

            try {
                //Fetching latest contact status for user presence
                MCController.getInstance().refreshContactStatus(forceRefresh,recipientIdList);


            } catch (NetworkException e) {
                LogAdapter.trace("RefreshContactsTask", e);
                if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                    isDialogVisible=false;
                }
            } catch (IOException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            } catch (AddressbookException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            }

            try {
                // Written on a pool thread; onPostExecute reads it on the main thread after
                // doInBackground has returned.
                mReportList = MobileCare.getMCStorage().fetchMessageReports(messageId);
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("fetchMessageReports", e);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty result leaves the previous adapter in place.
            if(mReportList.size()!=0) {
                showMessageReportList(mReportList);
            }

            if (forceRefresh&&isDialogVisible && mPopulateMsgReportsDialog != null
                    && mPopulateMsgReportsDialog.isShowing()) {
                mPopulateMsgReportsDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Silent refreshes show no dialog.
            if (!forceRefresh) {
                return;
            }
            // Avoids stacking a second dialog while one is still showing, for example when two
            // forced refreshes overlap.
            if (mPopulateMsgReportsDialog == null
                    || !mPopulateMsgReportsDialog.isShowing()) {
                mPopulateMsgReportsDialog = new MCCustomProgressDialog(
                        actContext, false,
                        R.string.msg_fetch_msg_report);
                mPopulateMsgReportsDialog.show();
            }
        }
    }
    /**
     * Reloads the reports when a status update arrives for the shown message.
     */
    public class MessageViewListener extends MCViewListener {

        @Override
        public void updateMessageDeliveredStatus(final String messageId,
                                                 final long timestamp) {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ids compare without case, so an update for "AB12" matches a shown "ab12";
                    // updates for other messages are dropped.
                    if (messageId.equalsIgnoreCase(MessageReportFragment.this.messageId)) {
                        // Update send status
                        fetchMessageReports();
                        // Runs even when fetchMessageReports has just started a forced refresh, so
                        // two tasks can run at once on the pool.
                        refreshContacts(false);
                    }
                }
            });
        }

        @Override
        public void updateMessageReadStatus(final String messageId, final long timestamp) {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messageId.equalsIgnoreCase(MessageReportFragment.this.messageId)) {
                        // Update send status
                        fetchMessageReports();
                        refreshContacts(false);
                    }
                }
            });

        }

        @Override
        public void updateMessageResponseStatus(final String messageId, final String option, final long timestamp) {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messageId.equalsIgnoreCase(MessageReportFragment.this.messageId)) {
                        // Update send status
                        fetchMessageReports();
                        refreshContacts(false);
                    }
                }
            });
        }

        @Override
        public void updateMessageDeliveryFailedStatus(final String messageId, final long timestamp) {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messageId.equalsIgnoreCase(MessageReportFragment.this.messageId)) {
                        // Update send status
                        fetchMessageReports();
                        refreshContacts(false);
                    }
                }
            });
        }

        @Override
        public void updateMessageDeliveryPendingStatus(final String messageId, final MessageStatusReport messageStatusReport) {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messageId.equalsIgnoreCase(MessageReportFragment.this.messageId)) {
                        // Update send status
                        fetchMessageReports();
                        refreshContacts(false);
                    }
                }
            });
        }

    }

    /**
     * Turns the controller's periodic contact-status refresh into a silent RefreshContactsTask.
     */
    public class MessageRecipientsRefreshListener extends AutoRefreshListener {

        @Override
        public void refreshContactStatus() {
            //Refresh Contacts only
            refreshContacts(false);
        }
    }

    /**
     * The thread-pool executor lets several refresh tasks run in parallel instead of queuing
     * behind one another.
     */
    private void  refreshContacts(boolean forceRefresh){
        new RefreshContactsTask(forceRefresh).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void syncReports(ArrayList<MessageStatusReport>reportList){
        Thread thread= new Thread(new Runnable() {
            @Override
            public void run() {
                // Each scan stops at the first match; statuses "1" and "3" in one list set both
                // flags, so delivery reports are fetched first, then read reports.
                boolean isNeedToFetchDeliveryReports = false;
                for(MessageStatusReport msgReport:reportList){
                    if(msgReport.getMessageStatus().equals("3")){
                        isNeedToFetchDeliveryReports=true;
                        break;
                    }
                }

                boolean isNeedToFetchReadReports = false;
                for(MessageStatusReport msgReport:reportList){
                    if(msgReport.getMessageStatus().equals("1")){
                        isNeedToFetchReadReports=true;
                        break;
                    }
                }

                //Update delivered messages
                if(isNeedToFetchDeliveryReports){
                    try {
                        // Only the shown message id is requested; failures are logged and do not
                        // stop the read-report fetch.
                        MCController.getInstance().fetchMessageDeliveryReports(new String[]{messageId});
                    } catch (NetworkException | IOException | UnavailableStorageException e) {
                        LogAdapter.trace("Could not fetch group delivery report",e);
                    }
                }

                //Update read reports
                if(isNeedToFetchReadReports){
                    try {
                        MCController.getInstance().fetchMessageReadReports(new String[]{messageId});
                    } catch (NetworkException | IOException | UnavailableStorageException e) {
                        LogAdapter.trace("Could not fetch group read report",e);
                    }
                }
            }
        });
        // The thread is started once and is not tied to the fragment's lifecycle.
        thread.start();
    }

    private void fetchMessageReports(){
        try {
            // On a storage failure mReportList keeps its previous contents.
            mReportList = MobileCare.getMCStorage().fetchMessageReports(messageId);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("fetchMessageReports",e);
        }
        //Reports without a recipient name need the contacts refreshed first.
        boolean isNeedToFetchUserProfile = false;
        for(MessageStatusReport msgReport:mReportList){
            // Only a report missing both first and last name counts as unresolved; one name is
            // enough to skip the refresh.
            if( msgReport.getFirstName()  == null && msgReport.getLastName() == null){
                isNeedToFetchUserProfile = true;
                break;
            }
        }
        if(isNeedToFetchUserProfile){
            // The forced task reloads the reports and shows them in onPostExecute, so returning
            // here avoids showing nameless rows first.
            refreshContacts(true);
            return;
        }

        // Reached only when every report already has a name.
        if(mReportList.size()!=0) {
            showMessageReportList(mReportList);
        }
    }
}
