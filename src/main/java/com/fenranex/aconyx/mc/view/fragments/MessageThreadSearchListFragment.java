/*
 * Runs a server-side message search screen. Pressing Enter with a trimmed term of at least 3
 * characters starts FetchMesssagesFromServer, which asks the controller to fetch matching threads
 * and then reads them from storage into mSearchMessageList; showMessageList binds that list to a
 * fresh adapter. onResume either re-shows the cached list or starts a fetch with the current box
 * text, and it registers the view and auto-refresh listeners that onPause removes. Auto-refresh
 * events run RefreshContactsTask, which updates recipient status and re-reads the list. Clearing
 * the box, or destroying the fragment, deletes the stored search data.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCPagerListAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageThreadSearchListFragment extends ListFragment implements View.OnClickListener {
    private static final String TAG = "MessageThreadSearchList";
    private static final String KEY_SELECTED_POSITION = "selected_position";

    private ListView mMessageListView;
    private TextView mEmptyTextView;
    private MCPagerListAdapter mMessageListAdapter;
    /**
     * Latest result read from storage, null until the first read; background doInBackground
     * methods write it and the UI thread then shows it.
     */
    private ArrayList<Message> mSearchMessageList = null;
    private EditText mSearchBox;
    private MessageViewListener mMessageViewListener;
    private MessageRecipientsRefreshListener mAutoRefreshListener;
    /**
     * Set only in FetchMesssagesFromServer.onPreExecute when it opens a dialog; onDestroy uses it
     * to cancel that task and dismiss its dialog.
     */
    private FetchMesssagesFromServer mFetchTask;

    private Activity actContext;
    private MCFHelper mcfHelper;
    /**
     * True after Enter submits a term of 3 or more characters, false once the box is emptied;
     * onResume uses it to reuse cached results instead of fetching again.
     */
    private boolean isSearchMode = false;
    /**
     * First visible row captured in onPause, so a rebuilt adapter scrolls back to where the user
     * was.
     */
    private int curSelIndex = 0;
    /**
     * Checked row, -1 when none; it survives instance-state saves and is checked again after each
     * reload.
     */
    private int mCurSelPosition = -1;

    // HeaderView views
    private TextView mHeaderLeft;
    private TextView mHeaderCentre;
    private TextView mHeaderRight;

    // Interfaces to communicate with parent Activity
    private MessageListeners.OnMessageSendListener mMessageSentCallback;
    private MessageListeners.OnMessageSelectedListener mMessageSelectCallback;
    private MessageListeners.OnRemoveConversation mRemoveConversationCallback;
    private MessageListeners.OnHeaderButtonTapListener mHeaderCallback;
    private MessageListeners.OnBackButtonPressed mBackButtonPressCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the checked row saved by onSaveInstanceState, so a recreated fragment can check
        // the same conversation again.
        if (savedInstanceState != null) {
            mCurSelPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
        }
        LogAdapter.debug(TAG, "In MessageThreadSearchListFragment");
        return inflater.inflate(R.layout.server_message_screen, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;

        // Each listener is cast separately, so an activity that implements only some of them
        // leaves the others null rather than failing the attach.
        try {
            mHeaderCallback = (MessageListeners.OnHeaderButtonTapListener) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mBackButtonPressCallback = (MessageListeners.OnBackButtonPressed) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mMessageSelectCallback = (MessageListeners.OnMessageSelectedListener) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mRemoveConversationCallback = (MessageListeners.OnRemoveConversation) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mMessageSentCallback = (MessageListeners.OnMessageSendListener) actContext;
        } catch (ClassCastException e) {
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // initViews runs once per view: the field is null on the first start and stale after the
        // view is recreated, so restarting the same view does not add the listeners twice.
        if (mMessageListView != getListView()) {
            initViews();
            Bundle args = getArguments();
            if (args != null) {
                String searchText = args.getString("search_text");
                // Setting text fires the TextWatcher, but it only acts on empty text, so a preset
                // term only pre-fills the box and onResume then fetches for it.
                mSearchBox.setText(searchText);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /* Refresh the date formats used for messages */
        mcfHelper.refreshDateFormats(actContext);

        mMessageViewListener = new MessageViewListener();
        MCController.getInstance().setMessageViewListener(mMessageViewListener);

        // Example: after searching "abc", leaving and returning, the cached list is shown without
        // a server call; otherwise a fetch starts with the trimmed box text, even when it is
        // empty.
        if (mSearchBox.getText().length() > 0 && isSearchMode && mSearchMessageList != null) {
            showMessageList(mSearchMessageList);
        } else {
            new FetchMesssagesFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { mSearchBox.getText().toString().trim() });
        }

        // Created once and re-registered on every resume, because onPause unregisters it.
        if (mAutoRefreshListener == null) {
            mAutoRefreshListener = new MessageRecipientsRefreshListener();
        }
        MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_POSITION, mCurSelPosition);
    }

    @Override
    public void onClick(View v) {

        // Provide tactile-haptic for button click
        MCUtil.performClickVibrate();

        // These header views are wired only on tablets; the left tap is forwarded as the tablet
        // header's left button, and Cancel is reported as a send with null arguments.
        switch (v.getId()) {
        case R.id.view_left:
            mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
            break;

        case R.id.view_right:
            mMessageSentCallback.onMessageSentFromSearchScreen(null, null);
            break;

        }
    }

    /**
     * Builds a new adapter on every call and restores the scroll from curSelIndex; an empty list
     * hides the ListView and shows the empty-state text instead.
     */
    private synchronized void showMessageList(ArrayList<Message> messageList) {
        if (messageList.size() > 0) {
            /* Show/Hide empty message TextView */
            mEmptyTextView.setVisibility(View.GONE);
            mMessageListView.setVisibility(View.VISIBLE);
            mMessageListAdapter = new MCPagerListAdapter(actContext, messageList);
            /* Display message recipient */
            mMessageListAdapter.setRecipientView(true);
            mMessageListView.setAdapter(mMessageListAdapter);
            mMessageListView.setSelection(curSelIndex);
        } else {
            /* Else show empty TextView */
            mEmptyTextView.setVisibility(View.VISIBLE);
            mMessageListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Stores the position so later reloads can check it again; onPostExecute also calls this
        // with a null view to auto-open row 0.
        mCurSelPosition = position;
        mMessageListAdapter.openConversationScreen(v, position);
    }

    /**
     * This will remove all search message data which we fetched from server
     */
    private void deleteSearchMessages() {
        try {
            // Storage failures are only logged, so callers continue as if the delete succeeded.
            MobileCare.getMCStorage().deleteMessageSearchData();
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("deleteSearchMessages", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MCController.getInstance().removeMessageViewListener(mMessageViewListener);
        // Saved before the list is rebuilt, because showMessageList replaces the adapter.
        curSelIndex = mMessageListView.getFirstVisiblePosition();
        MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
    }

    /**
     * Initialize various views
     */
    private void initViews() {
        mMessageListView = getListView();
        // Single choice mode lets setItemChecked highlight exactly one conversation.
        mMessageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mEmptyTextView = (TextView) getView().findViewById(R.id.empty_list_textview);
        mcfHelper = MCFHelper.getInstance(actContext);

        // On phones the header fields stay null and onClick never fires for them.
        if (MobileCare.sIsTablet) {
            mHeaderLeft = (TextView) getView().findViewById(R.id.view_left);
            mHeaderCentre = (TextView) getView().findViewById(R.id.view_center);
            mHeaderRight = (TextView) getView().findViewById(R.id.view_right);

            mHeaderLeft.setOnClickListener(this);
            mHeaderCentre.setText(R.string.lbl_search_msg);
            mHeaderRight.setText(R.string.cancel);
            mHeaderRight.setOnClickListener(this);
        }

        mSearchBox = (EditText) getView().findViewById(R.id.server_search_box);
        mSearchBox.setHint(R.string.hint_message_search);

        mSearchBox.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key release is handled, so one press triggers one search. Enter is
                // always consumed: "ab" shows a toast, while " abc " trims to "abc" and fetches.
                // Other keys return false so the EditText handles them.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER: {
                        MCUtil.hideKeyboard(actContext, mSearchBox);
                        String searchTerm = mSearchBox.getText().toString().trim();

                        if (searchTerm.length() >= 3) {
                            new FetchMesssagesFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[] { searchTerm });
                            isSearchMode = true;
                        } else {
                            Toast.makeText(actContext, R.string.msg_enter_min_chars_search, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    }
                }
                return false;
            }
        });

        mSearchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied box acts: stored results are removed, the empty state is shown
                // and search mode ends; the selection is reset and the activity told to drop the
                // open conversation only when that callback exists.
                if (s.length() == 0) {
                    deleteSearchMessages();
                    if (mSearchMessageList == null) {
                        mSearchMessageList = new ArrayList<Message>();
                    }
                    mSearchMessageList.clear();
                    showMessageList(mSearchMessageList);
                    isSearchMode = false;
                    if (mRemoveConversationCallback != null) {
                        mCurSelPosition = -1;
                        mRemoveConversationCallback.onRemoveSearchConversation();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(false) does not interrupt the background work, and a cancelled AsyncTask skips
        // onPostExecute, so the dialog must be dismissed here.
        if (mFetchTask != null) {
            mFetchTask.cancel(false);
            if (mFetchTask.mPopulateMessageDialog != null && mFetchTask.mPopulateMessageDialog.isShowing()) {
                mFetchTask.mPopulateMessageDialog.dismiss();
            }
            mFetchTask = null;
        }
        deleteSearchMessages();
    }

    /**
     * Method will updated the message list from DB and updates the UI
     */
    public void reloadServerMessages() {
        try {
            // Re-reads using the current box text; on a storage failure the previous list is kept
            // and shown again.
            mSearchMessageList = MobileCare.getMCStorage().getServerMessages(mSearchBox.getText().toString().trim());
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("RefreshContactsTask", e);
        }

        if (mSearchMessageList != null) {
            showMessageList(mSearchMessageList);
        }
    }

    /**
     * Only recalled-message events change this screen; every other callback is a deliberate no-op.
     */
    public class MessageViewListener extends MCViewListener {

        @Override
        public void addNewMessages(List<Message> messageList) {

        }

        @Override
        public void updateMessageResponseStatus(String identifier, String status, long timestamp) {
        }

        @Override
        public void removeOutboxMessage(String msgId) {
        }

        @Override
        public void removeRecalledMessage(String msgId) {
            // Posted to the UI thread because it reads storage and then rebuilds the list and
            // re-checks the saved row.
            actContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Retrieve the data from DB
                    try {
                        mSearchMessageList = MobileCare.getMCStorage()
                                .getServerMessages(mSearchBox.getText().toString().trim());
                    } catch (UnavailableStorageException e) {
                        LogAdapter.trace("FetchMesssagesFromServer", e);
                    }

                    if (mSearchMessageList != null) {
                        showMessageList(mSearchMessageList);
                    }

                    if (mRemoveConversationCallback != null) {
                        mMessageListView.setItemChecked(mCurSelPosition, true);
                    }
                }
            });

        }

        @Override
        public void updateMessageReadStatus(final String messageId, long timestamp) {

        }

        @Override
        public void updateMessageDeliveredStatus(final String messageId, long timestamp) {

        }

        @Override
        public void updateMessageDeliveryPendingStatus(String messageId, MessageStatusReport statusReport) {
        }

        @Override
        public void updateMessageDeliveryFailedStatus(final String messageId, long timestamp) {

        }
    }

    /**
     * Class which extends AsyncTask to refresh contacts status
     * 
     */
    public class RefreshContactsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Passed unchanged to the controller's contact-status refresh.
         */
        boolean forcedRefresh;

        public RefreshContactsTask(boolean forcedRefresh) {
            this.forcedRefresh = forcedRefresh;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Contact-status failures are only logged; the message list is still re-read below, so
            // the screen refreshes anyway.
            ArrayList<String> recipientsList = null;
            try {
                recipientsList = MobileCare.getMCStorage().getMessageUsers();
                MCController.getInstance().refreshContactStatus(forcedRefresh, recipientsList);
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            } catch (NetworkException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            } catch (IOException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            } catch (AddressbookException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            }

            // Retrieve the data from DB
            try {
                // Runs on the worker thread; the result is shown only in onPostExecute.
                mSearchMessageList = MobileCare.getMCStorage()
                        .getServerMessages(mSearchBox.getText().toString().trim());
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mSearchMessageList != null) {
                showMessageList(mSearchMessageList);
            }

            if (mRemoveConversationCallback != null) {
                mMessageListView.setItemChecked(mCurSelPosition, true);
            }

        }

    }

    /**
     * Class which extends AutoRefreshListener to listen for automatic refresh
     * of contacts status events
     * 
     * @see AutoRefreshListener
     */
    public class MessageRecipientsRefreshListener extends AutoRefreshListener {

        @Override
        public void refreshContactStatus() {
            // Each auto-refresh event starts its own non-forced task.
            new RefreshContactsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Asynchronous task which fetches the message threads matching the
     * search text from the server
     * 
     */
    public class FetchMesssagesFromServer extends AsyncTask<String, Void, Void> {

        private MCCustomProgressDialog mPopulateMessageDialog;
        /**
         * Any fetch failure clears isSuccess; a session timeout also clears isDialogVisible, so
         * onPostExecute leaves the dialog showing.
         */
        private boolean isSuccess = true;
        private boolean isDialogVisible = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show Please wait progress dialog
            if (mPopulateMessageDialog != null && mPopulateMessageDialog.isShowing()) {
                return;
            }

            mPopulateMessageDialog = new MCCustomProgressDialog(actContext, false,
                    R.string.lbl_msg_server_search_progress);
            mPopulateMessageDialog.show();
            // Recorded only when this task opened a dialog, so onDestroy can close it.
            mFetchTask = this;
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                MCController.getInstance().fetchAllMessageThreads(params[0]);
            } catch (NetworkException e) {
                isSuccess = false;
                if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                    isDialogVisible = false;
                }
            } catch (IOException e) {
                isSuccess = false;
            } catch (UnavailableStorageException e) {
                isSuccess = false;
            }

            // Retrieve the data from DB
            try {
                // Storage is read even when the fetch failed, but onPostExecute shows the list
                // only on success.
                mSearchMessageList = MobileCare.getMCStorage().getServerMessages(params[0]);
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("FetchMesssagesFromServer", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isDialogVisible) {
                if (mPopulateMessageDialog != null && mPopulateMessageDialog.isShowing()) {
                    mPopulateMessageDialog.dismiss();
                }
            }

            // On success with no rows, a toast is shown along with the empty view; with rows, a
            // contact-status refresh starts, which re-reads and re-shows the list when it ends.
            if (isSuccess) {
                if (mSearchMessageList != null) {
                    if (mSearchMessageList.size() == 0) {
                        Toast.makeText(actContext, R.string.lbl_no_server_msg_found, Toast.LENGTH_SHORT).show();
                    } else {
                        new RefreshContactsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    showMessageList(mSearchMessageList);

                    // On tablets with a result, with nothing selected yet, row 0 is checked and
                    // onListItemClick runs for it as if tapped. Otherwise the saved row is checked again.
                    if (MobileCare.sIsTablet && mSearchMessageList.size() > 0) {
                        if (mCurSelPosition == -1) {
                            mMessageListView.setItemChecked(0, true);
                            onListItemClick(mMessageListView, null, 0, 0L);
                        } else {
                            mMessageListView.setItemChecked(mCurSelPosition, true);
                        }
                    }
                }
            } else {
                Toast.makeText(actContext, R.string.err_msg_fetch_server_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
