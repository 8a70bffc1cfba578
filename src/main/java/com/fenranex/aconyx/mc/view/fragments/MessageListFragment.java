/*
 * Shows the user's message conversations as a list, either unarchived threads grouped by recipient
 * or by tag, or archived threads reached through a list footer. Lifecycle calls set it up in
 * order: onCreateView inflates the toolbar menu, onStart binds the views and loads data, onResume
 * registers controller listeners, and onPause removes them again. Data goes from storage into
 * mMessageList, which showMessageList sorts newest first and hands to one shared adapter.
 * Background tasks refresh contact status, run searches and archive threads, then update that same
 * list on the UI thread. The selection is kept as a thread id, and getNewCurSelPosition maps it
 * back to a row after each reload.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.Common;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCMessageComposeScreen;
import com.fenranex.aconyx.mc.view.MCMessageSearchScreen;
import com.fenranex.aconyx.mc.view.PolicyGroup.MCGroupActivity;
import com.fenranex.aconyx.mc.view.helper.MCPagerListAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageClickListener;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment to display list of Message items.
 */

public class MessageListFragment extends ListFragment
        implements View.OnClickListener,
        SearchView.OnQueryTextListener,
        SwipeRefreshLayout.OnRefreshListener,
        Toolbar.OnMenuItemClickListener {

	
 /**
  * The two values of viewType. DEFAULT shows unarchived conversations with the menu button and
  * overflow items. ARCHIVED shows archived conversations with a back arrow and hides the overflow
  * items.
  */
 public static final int DEFAULT = 1001;
    public static final int ARCHIVED = 1002;
	
	private static final String TAG = "MessageListFragment";

	/**
	 * Bundle key under which onSaveInstanceState stores the selected row and onCreateView reads it
	 * back.
	 */
	private static final String KEY_SELECTED_POSITION = "selected_position";

	private FloatingActionButton groupMessageFab;
	/**
	 * Host callbacks, cast from the activity in onAttach. Each one stays null when the activity
	 * does not implement that interface.
	 */
	private MessageListeners.OnHeaderButtonTapListener mHeaderCallback;
	private MessageListeners.OnMessageListRefreshListener mMessageListRefresh;
	private MessageListeners.OnMessageSelectedListener mMessageSelectCallback;
	private MessageListeners.OnServerSearchListener mServerSearchCallback;
	private MessageListeners.OnRemoveConversation mRemoveConversationCallback;
	private MessageListeners.OnMessageListScreenLoaded mMsgListLoadedCallback;

	/**
	 * Created on the first non-empty showMessageList and reused after that. It wraps mMessageList
	 * itself, so any change to that list shows once notifyDataSetChanged is called.
	 */
	private MCPagerListAdapter mMessageListAdapter;
	private ListView mMessageListView;
	private TextView mSearchServerMessages;
	private TextView mScrollEmptyList;

	/**
	 * Inflated once in initViews, then added to or removed from the list by showFooter and
	 * hideFooter. A tap on its footer layout opens the archived list.
	 */
	private View footer;
    private TextView footerTextView;
    private FrameLayout footerLayout;
	private FrameLayout searchServerLayout;

	/**
	 * Built once in initViews, so the search task can check whether it is already on screen before
	 * showing it again.
	 */
	private Toast msgNotFoundToast;

    private MessageRecipientsRefreshListener mAutoRefreshListener;
	private MessageViewListener mMessageViewListener;
	
	/**
	 * Results of the last finished search. Null until a search completes, and kept across onStart
	 * so an active query can be shown again without searching.
	 */
	private ArrayList<Message> mSearchMessageList = null;
	/**
	 * The one list the adapter displays. Every reload clears and refills it instead of replacing
	 * it, because the adapter holds this exact instance.
	 */
	private final ArrayList<Message> mMessageList = new ArrayList<Message>();
	/**
	 * The latest contact refresh task, kept so loadArchivedMessages and onRefresh can cancel it.
	 */
	private RefreshContactsTask refreshContactsTask;
	private Activity actContext;
    private ArchiveMessageTask mArchiveMsgTask;
	private AsyncTask<Void, Void, Void> searchMsgTask;
    private MCFHelper mcfHelper;
    private ContextMenu contextMenu;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Read from the "msg_other_screen" argument. When true, onResume on a tablet does not select a
     * row by itself.
     */
    private boolean isFromOtherScreen;
	/**
	 * Scroll state of the list, saved in onPause and restored in onResume.
	 */
	private Parcelable state;
	
	/**
	 * True while a query of three or more trimmed characters is active. RefreshContactsTask then
	 * shows the search results instead of the full list.
	 */
	private boolean isSearchMode = false;
	/**
	 * True lists by recipient, false lists by tag. It chooses the storage query, the search
	 * method, whether the context menu is registered, and whether the footer shows.
	 */
	private boolean isRecipientView = true;
	/**
	 * Row position recorded on selection and in onPause. The row that actually gets checked is
	 * computed from threadId by getNewCurSelPosition.
	 */
	private int mCurSelPosition = -1;
	/**
	 * Thread id of the selected conversation. Null means no selection, and "0" means the first
	 * row, whatever it holds.
	 */
	private String threadId = null;
	private boolean isTagView;
	private String tagName;
    private Snackbar snackBar;
    private Menu menu;
    private Toolbar toolbar;
    private MenuItem searchItem;
    private SearchView searchView;
    private MenuItem unarchiveMessage;
    private MenuItem archiveMessage;
    private MenuItem tagRecipient;
    private MenuItem composeBroadcast;
    private MenuItem composeGroup;
    /**
     * Public so hosts can read which view is shown. It starts in DEFAULT and is changed only by
     * showDefaultView and showArchivedView.
     */
    public int viewType = DEFAULT;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The saved value comes from getNewCurSelPosition, so it can be -1 when nothing was
		// selected.
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurSelPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
		}
        View view = inflater.inflate(R.layout.message_list_screen, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        // Must run after the toolbar is found, because it inflates into that toolbar and fills the
        // menu item fields that showOverflowMenu and the search handlers use.
        inflateMenu();
        toolbar.setOnMenuItemClickListener(this);


		LogAdapter.debug("MessageListFragment","In MessageListFragment");
		// Lays the screen out as if the navigation bar were hidden, and keeps the layout stable
		// when system bars change.
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        return view;

	}



    /**
     * cancel(false) lets a running archive call finish, but onCancelled runs instead of
     * onPostExecute, so only the progress dialog is dismissed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mArchiveMsgTask != null)
            mArchiveMsgTask.cancel(false);
    }

    /**
     * Puts the toolbar into the default look. The navigation listener reads viewType when it is
     * tapped, so the same listener serves both views: in DEFAULT it opens the host's header
     * action, and in ARCHIVED it reloads the unarchived list, whose fetchMessages calls this
     * method again and resets viewType.
     */
    private void showDefaultView() {
        if (toolbar != null) {
            viewType = DEFAULT;
            toolbar.setTitle(R.string.messages);
            toolbar.setNavigationIcon(R.drawable.ic_menu_white_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MCUtil.performClickVibrate();
                    if (viewType == DEFAULT) {
                        mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
                    } else {
                        fetchMessages();
                        selectFirstItem();
                    }
                }
            });


            showOverflowMenu(true);
        }
        // Runs even when the toolbar is not yet available, so the archived count is refreshed
        // either way.
        showFooter();
    }

    /**
     * Tablet only. Checks row 0 and opens it through onItemClick as if it were tapped, with a null
     * row view. Any exception is printed and ignored.
     */
    private void selectFirstItem() {
        if (MobileCare.sIsTablet) {
            try {
                mMessageListView.setItemChecked(0, true);
                onItemClick(mMessageListView, null, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches to the archived look. It keeps the navigation listener set by showDefaultView,
     * whose ARCHIVED branch takes the user back. It also hides the overflow items and the footer,
     * and selects the top archived row on a tablet.
     */
    private void showArchivedView() {
        if (toolbar != null) {
            viewType = ARCHIVED;
            toolbar.setTitle(R.string.archived_messages);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
            showOverflowMenu(false);
            selectFirstItem();
        }
        hideFooter();
    }

    /**
     * Does nothing until inflateMenu has set menu. The broadcast item is only toggled when
     * broadcasting is enabled, so otherwise it keeps its inflated state. The group item is not
     * touched here.
     */
    public void showOverflowMenu(boolean isVisible) {
        if (menu == null)
            return;

        if (MobileCare.getAppUser().isBroadcastEnabled()) {
            composeBroadcast.setVisible(isVisible);
        }
        searchItem.setVisible(isVisible);
        tagRecipient.setVisible(isVisible);
    }


    @Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		actContext = act;
		// Each interface is cast in its own try, so the activity may implement any subset. A
		// failed cast leaves only that one field null.
		try {
			// Code in this statement may throw ClassCastException
			mHeaderCallback = (MessageListeners.OnHeaderButtonTapListener) actContext;
		} catch (ClassCastException e) {
		}
		try {
			// Code in this statement may throw ClassCastException
			mMessageListRefresh = (MessageListeners.OnMessageListRefreshListener) actContext;
		} catch (ClassCastException e) {
		}
		try {
			// Code in this statement may throw ClassCastException
			mMessageSelectCallback = (MessageListeners.OnMessageSelectedListener) actContext;
		} catch (ClassCastException e) {
		}
		try {
			// Code in this statement may throw ClassCastException
			mServerSearchCallback = (MessageListeners.OnServerSearchListener) actContext;
		} catch (ClassCastException e) {
		}
		try {
			// Code in this statement may throw ClassCastException
			mRemoveConversationCallback = (MessageListeners.OnRemoveConversation) actContext;
		} catch (ClassCastException e) {
		}
		try {
			// Code in this statement may throw ClassCastException
			mMsgListLoadedCallback = (MessageListeners.OnMessageListScreenLoaded) actContext;
		} catch (ClassCastException e) {
		}
	}

	/**
	 * Synchronized on the fragment. A null argument keeps the current contents and only sorts and
	 * shows them again. Example with server times 100, 300, 200: the comparator puts larger times
	 * first, giving 300, 200, 100.
	 */
	private synchronized void showMessageList(ArrayList<Message> msgList) {

		if (msgList != null) {
			mMessageList.clear();
			mMessageList.addAll(msgList);
		}
		
		LogAdapter.debug(TAG, "Sorting message list ");
		// sort the message list based on server timestamp maintained
		Collections.sort(mMessageList, new Comparator<Message>() {
			public int compare(Message message1, Message message2) {
				/* Keep the latest timestamp at the beginning of the list */
				if (message2.getServerTime() < message1.getServerTime()) {
					return -1;
				} else if (message2.getServerTime() > message1.getServerTime()) 
					return 1;
				else
					return 0;
			}
		});

		try {
            // The empty placeholder appears only when there are no unarchived and no archived
            // messages. If only archived ones exist, the list stays visible so the footer can
            // still be reached.
            if (mMessageList.size() <= 0 && MobileCare.getMCStorage().getArchivedMessagesByRecipients(null).size() <= 0) { // No messages available
				mScrollEmptyList.setVisibility(View.VISIBLE);
				mMessageListView.setVisibility(View.GONE);
			} else {
				mScrollEmptyList.setVisibility(View.GONE);
				mMessageListView.setVisibility(View.VISIBLE);
				// The first display creates the adapter over mMessageList. Later calls only update
				// the recipient flag and notify the adapter.
				if (mMessageListAdapter == null) {
					mMessageListAdapter = new MCPagerListAdapter(actContext, mMessageList); 
					mMessageListAdapter.setRecipientView(isRecipientView);
					setListAdapter(mMessageListAdapter);
				} else {
					mMessageListAdapter.setRecipientView(isRecipientView);
					mMessageListAdapter.notifyDataSetChanged();
				}
				// On a tablet the list scrolls to and checks the row for threadId. A result of -1
				// or 0 selects the top row.
				if(MobileCare.sIsTablet) {
					mMessageListView.smoothScrollToPosition(getNewCurSelPosition());
					mMessageListView.setItemChecked(getNewCurSelPosition(), true);
					if(getNewCurSelPosition() == -1 || getNewCurSelPosition() == 0)
						mMessageListView.setSelection(0);
					else
						mMessageListView.setSelection(getNewCurSelPosition());

				}
			}
		} catch (UnavailableStorageException e) {
			// If the archived count cannot be read, the empty placeholder is shown instead of the
			// list.
			e.printStackTrace();
            mScrollEmptyList.setVisibility(View.VISIBLE);
            mMessageListView.setVisibility(View.GONE);
		}
	}

    /**
     * On a phone in the archived view it reloads the archived list. Otherwise, even on a tablet in
     * the archived view, it reloads the unarchived one. isNew sets threadId to "0", so the newest
     * conversation becomes the selection.
     */
    public void refreshMessages(boolean isNew, boolean bForced) {
        if (!MobileCare.sIsTablet && DEFAULT != viewType) {
            populateArchived();
        } else {
            if (isNew) {
                mCurSelPosition = 0;
                threadId = "0";
            }
            populateMessages(bForced);
        }
	}
	
	/**
	 * Same as refreshMessages except the choice depends only on viewType, on phones and tablets
	 * alike.
	 */
	public void updateMessageList(boolean isNew, boolean bForced) {
        if (DEFAULT == viewType) {
            if (isNew) {
                mCurSelPosition = 0;
                threadId = "0";
            }
            populateMessages(bForced);
        } else {
            populateArchived();
        }
	}

	/**
	 * Shows stored messages at once, tells the host, then starts RefreshContactsTask, which
	 * refreshes contact status in the background and reloads the list again. bForced is passed
	 * through to refreshContactStatus.
	 */
	public void populateMessages(boolean bForced) {
        fetchMessages();

        if (mMessageListRefresh != null) {
            mMessageListRefresh.onMessageListRefresh();
        }

        refreshContactsTask = new RefreshContactsTask(bForced);
        refreshContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void fetchMessages() {
        try {
            // The recipient view reads unarchived threads, and the tag view reads all tagged
            // messages (null filter, type 0). A storage failure is only logged, leaving the list
            // as it was.
            ArrayList<Message> msgList = isRecipientView ? MobileCare.getMCStorage().getUnArchivedMessagesByRecipients(null) :
                    MobileCare.getMCStorage().getMessagesByTags(null, 0);
            showMessageList(msgList);



            if (isRecipientView) {
                // showDefaultView also resets viewType to DEFAULT and the toolbar, so a fetch
                // always leaves the archived look as long as the toolbar exists.
                showDefaultView();
            } else {
                hideFooter();
            }
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("fetchMessages", e);
        }
    }
	
	private void searchMessages(String searchText) {
		
		// cancel(true) interrupts the previous task's one second sleep. Together with that sleep,
		// only a query left unchanged for a second reaches storage.
		if (searchMsgTask != null && !searchMsgTask.isCancelled())
			searchMsgTask.cancel(true);
		
		searchMsgTask = new SearchMessageTask(searchText);
		searchMsgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Runs one search off the UI thread and shows the results. The text is fixed when the task is
	 * created, and a cancelled task never reaches onPostExecute.
	 */
	public class SearchMessageTask extends AsyncTask<Void, Void, Void> {

		private String searchText;
		private ArrayList<Message> foundMessages;
		
		public SearchMessageTask(String sText) {
			searchText = sText;
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// Debounce delay. If a newer search cancels this task during the sleep, the
				// interrupt ends it early and the isCancelled check below skips the query.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				/* Do nothing */
			}
			
			if (!isCancelled()) {
				try {
					// Recipient view: a full text search when message text search is licensed and
					// not expired, otherwise a match on recipients.
					if (isRecipientView)
						if (MCLicenseManager.isMessageTextSearchEnabled() && !MCLicenseManager.isMessageTextSearchExpired())
							foundMessages = MobileCare.getMCStorage().searchMessagesByText(searchText);
						else
							foundMessages = MobileCare.getMCStorage().getMessagesByRecipients(searchText);
					else {
						// Tag view prefixes choose the search type. "#work" becomes type 1 with
						// text "work", "*urgent" becomes type 2 with text "urgent", and plain text
						// stays type 0. The star is escaped because replaceFirst takes a regex,
						// and startsWith makes sure the removed character is the leading one.
						int searchType = 0;
                        if(searchText.startsWith("#")) {
                            searchType = 1;
                            searchText = searchText.replaceFirst("#", "");
                        }
                        else if(searchText.startsWith("*")) {
                            searchType = 2;
                            searchText = searchText.replaceFirst("\\*", "");
                        }
                        foundMessages = MobileCare.getMCStorage().getMessagesByTags(searchText, searchType);
                    }
				} catch (UnavailableStorageException e) {
					// On storage failure foundMessages stays null, so onPostExecute keeps the
					// earlier results.
					LogAdapter.trace("searchMessages", e);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			// mSearchMessageList is set from this task's results, and a storage failure leaves it
			// as it was. The "not found" toast is only shown if it is not already on screen, so
			// repeated searches do not stack toasts.
			if (foundMessages != null)
				mSearchMessageList = foundMessages;
			if (mSearchMessageList != null && mSearchMessageList.isEmpty()) {
				if (msgNotFoundToast.getView() != null && !msgNotFoundToast.getView().isShown())
					msgNotFoundToast.show();
			}
			// showMessageList with null, when no search has ever succeeded, just re-sorts the
			// current list.
			showMessageList(mSearchMessageList);
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // initViews returns early after its first run, so the views and listeners are bound once.
        initViews();
		Bundle bundle = getArguments();
		if (bundle != null) {
			isFromOtherScreen = bundle.getBoolean("msg_other_screen",false);
			isTagView = bundle.getBoolean("tag_view", false);
			tagName = bundle.getString("tag_name");
		}

		MCController.getInstance().cancelMessageNotification(MobileCare.app);
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 3;
		// When the fragment comes back with a query still typed and search mode on, the cached
		// results are shown again instead of reloading from storage.
		if (DEFAULT == viewType) {
            if (searchView != null && searchView.getQuery().length() > 0 && isSearchMode) {
                showMessageList(mSearchMessageList);
            } else {
                populateMessages(false);
            }
        } else {
            populateArchived();
        }

		// Clear search messages
        deleteSearchMessages();
	}


	/**
	 * Loads archived threads into mMessageList. When there are none it falls back to
	 * fetchMessages, which shows the default view. It relies on mMessageListAdapter having been
	 * created by an earlier showMessageList, and storage failures are printed and ignored.
	 */
	private void populateArchived() {
        try {
            ArrayList<Message> archivedMsgList = MobileCare.getMCStorage().getArchivedMessagesByRecipients(null);
            mMessageList.clear();
            mMessageList.addAll(archivedMsgList);
            if (mMessageList.size() == 0) {
                fetchMessages();
            } else {
                mMessageListAdapter.notifyDataSetChanged();
                if (MobileCare.sIsTablet) {
                    mMessageListView.smoothScrollToPosition(getNewCurSelPosition());
                    mMessageListView.setSelection(getNewCurSelPosition());
                }
                showArchivedView();
            }
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
    }


    private void deleteSearchMessages() {
        // Clear search messages
        try {
            // Clears stored search data at each start. A storage failure is only logged.
            MobileCare.getMCStorage().deleteMessageSearchData();
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("deleteSearchMessages", e);
        }
    }

    @Override
	public void onPause() {
		super.onPause();
		
		// Listeners come off the controller so updates stop while paused. The first visible row
		// and the scroll state are recorded to be restored on resume.
		MCController.getInstance().removeMessageViewListener(mMessageViewListener);
        MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
		mCurSelPosition = mMessageListView.getFirstVisiblePosition();
		state = mMessageListView.onSaveInstanceState();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Date formats are refreshed on each resume. The listeners are created once and registered
        // again every time.
        mcfHelper.refreshDateFormats(actContext);
        MCController.getInstance().stopMessageReminder(actContext);
        if (mAutoRefreshListener == null) {
            mAutoRefreshListener = new MessageRecipientsRefreshListener();
        }
        MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);
        if (mMessageViewListener == null) {
            mMessageViewListener = new MessageViewListener();
        }
        MCController.getInstance().setMessageViewListener(mMessageViewListener);

        if (MobileCare.sIsTablet) {
            // When the host reports that it handled loading, onResume ends here and skips the
            // scroll restore and the background sync below.
            if (mMsgListLoadedCallback.onMessageListScreenLoaded()) return;
            // On a tablet the row is chosen automatically: a tag from the arguments, otherwise the
            // first row when nothing is selected, or the saved thread's row. Nothing is chosen
            // when the screen was opened from another screen.
            if (isTagView) onTagConversationLoaded(tagName);
            else if (!isFromOtherScreen) {
                if (getNewCurSelPosition() == -1) {
                    mMessageListView.setItemChecked(0, true);
                    onItemClick(mMessageListView, null, 0, 0);
                } else {
                    mMessageListView.setItemChecked(getNewCurSelPosition(), true);
                    mMessageListView.smoothScrollToPosition(getNewCurSelPosition());
                    mMessageListView.setSelection(getNewCurSelPosition());
                }
            }
        }
        if (state != null){
            mMessageListView.onRestoreInstanceState(state);
        }

        // Sync data to ensure status for messages which we couldn't sync when we move out of the screen
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sync runs on a plain thread with false. onRefresh passes true for a pull to
                // refresh.
                MCController.getInstance().syncMessages(false);
                MCController.getInstance().syncMessageReports(false);
            }
        }).start();
    }

    /**
     * Maps threadId to a row. For example, threadId "t7" held by the message at index 2 gives 2.
     * Null gives -1, and "0" gives 0 even on an empty list. A thread id no longer in the list also
     * gives -1.
     */
    private int getNewCurSelPosition() {
        if(threadId == null)
            return -1;
        if(threadId.equals("0"))
            return 0;
        int i=0;
        for(i=0;i<mMessageList.size();i++) {
            if(mMessageList.get(i).getThreadId().equals(threadId)) {
                return i;
            }
        }
        // When no message has the thread id, -1 (no selection) is returned.
        return -1;
    }

    /**
     * Handles records selection on the screen
     */
	@Override
	public void onClick(View v) {
		// Dispatches on the tapped view's id. The "search more" layout needs at least three
		// trimmed characters and goes to the host's server search when it provides one, otherwise
		// to the search screen. The footer opens the archived list, and the floating button
		// composes a message, through the host on a tablet.
		MCUtil.performClickVibrate();
		int viewId = v.getId();
		switch (viewId) {
		case R.id.ic_tablet_header_left:
			mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
			break;
		case R.id.more_layout:
			if (searchView.getQuery().toString().trim().length() < 3) {
				Toast.makeText(actContext, R.string.msg_enter_min_chars_search, Toast.LENGTH_SHORT).show();
			} 
			else {

				if (mServerSearchCallback == null) {
					MCMessageSearchScreen.actionMCServerMessage(actContext,searchView.getQuery().toString().trim());
				} else {
					mServerSearchCallback.onServerSearch(searchView.getQuery().toString().trim());
				}
			}
			break;
            case R.id.footer:
                loadArchivedMessages();
                break;
		case R.id.group_message_fab:
            if (MobileCare.sIsTablet) {
                mHeaderCallback.OnHeaderButtonTapped(R.id.group_message_fab);
            } else {
                MCMessageComposeScreen.actionMCNewMsg(actContext, getClass().getName(), false);
            }
			break;
		}
	}

    private void loadArchivedMessages() {
        // A pending refresh is cancelled so its result cannot replace the archived list with
        // unarchived threads.
        if (refreshContactsTask != null)
            refreshContactsTask.cancel(true);
        ArrayList<Message> msgList = null;
        try {
            msgList = MobileCare.getMCStorage().getArchivedMessagesByRecipients(null);
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
            // If archived messages cannot be read, it returns without changing the view.
            return;
        }

        // When storage is unavailable the current list and view are kept.
        if (msgList != null) {
            mMessageList.clear();
            mMessageList.addAll(msgList);
            mMessageListAdapter.notifyDataSetChanged();
        }

        showArchivedView();
    }

    /*
	 * This method initializes and assigns view to reference variables
	 */
	private void initViews() {

		// The view lookups run only once. Later onStart calls reuse the references found here.
		if (mScrollEmptyList != null)
			return;

		mScrollEmptyList = (TextView) getView().findViewById(R.id.empty_list_textview);
		searchServerLayout = (FrameLayout) getView().findViewById(R.id.more_layout);
		searchServerLayout.setOnClickListener(this);
        // Inflated without a parent, because showFooter attaches it with addFooterView.
        footer = actContext.getLayoutInflater().inflate(R.layout.message_list_footer, null);
        footerTextView = footer.findViewById(R.id.footer_text_view);
        footerLayout = footer.findViewById(R.id.footer);
        footerLayout.setOnClickListener(this);
        groupMessageFab = (FloatingActionButton) getView().findViewById(R.id.group_message_fab);
        groupMessageFab.setOnClickListener(this);
        groupMessageFab.setVisibility(View.VISIBLE);

		mSearchServerMessages = (TextView)getView().findViewById(R.id.show_more_pagers);
		mSearchServerMessages.setText(R.string.lbl_search_more);
		
        mMessageListView = (getListView());
		// Single choice mode lets setItemChecked highlight one conversation at a time.
		mMessageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mcfHelper = MCFHelper.getInstance(actContext);
		msgNotFoundToast = Toast.makeText(actContext, R.string.lbl_no_msg_found, Toast.LENGTH_SHORT);
        // The quick access setup is called with the arguments as given; its meaning is defined in
        // Common.
        Common.initQuickAccess(2, actContext, false);

        // Swipe to Refresh
        swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);
        // Progress running color - four colors can be chosen
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The context menu is on by default, and the tag view and active searches unregister it
        // again.
        registerForContextMenu(mMessageListView);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the recipient view has a context menu. It shows unarchive in the archived view and
        // archive otherwise, and keeps references to both items.
        if (!isRecipientView)
            return;
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = actContext.getMenuInflater();
        inflater.inflate(R.menu.message_list_context_menu, menu);
        contextMenu = menu;
        archiveMessage = menu.findItem(R.id.archive_message);
        unarchiveMessage = menu.findItem(R.id.unarchive_message);

        if (viewType == ARCHIVED)
            unarchiveMessage.setVisible(true);
        else
            archiveMessage.setVisible(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {

        // The position comes from the adapter menu info of the long pressed row. The method always
        // returns false.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        int menuItemId = aItem.getItemId();

        int position = info.position;

        if (menuItemId == R.id.archive_message) {
            // Each new task replaces mArchiveMsgTask, so onDestroy cancels only the latest one.
            mArchiveMsgTask = new ArchiveMessageTask(position, true);
            mArchiveMsgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (menuItemId == R.id.unarchive_message) {
            mArchiveMsgTask = new ArchiveMessageTask(position, false);
            mArchiveMsgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (menuItemId == R.id.open_message) {
            // Opening goes through the adapter only when it exists, using the pressed row's view.
            if (mMessageListAdapter != null)
                mMessageListAdapter.openConversationScreen(info.targetView, position);
        }
        return false;
    }

    /**
     * Archives or unarchives one thread on the server with a blocking progress dialog. It removes
     * the thread's row on success and shows a snackbar with the result either way.
     */
    private class ArchiveMessageTask extends AsyncTask<Void, Void, Boolean> {
        MCCustomProgressDialog mProgressDialog;
        int mMsgPos;
        boolean mIsArchived;
        String mThreadId;

        public ArchiveMessageTask(int pos, boolean isArchived) {
            mMsgPos = pos;
            // The thread id is read on the UI thread when the task is built, because the list may
            // be reloaded before the background call ends. onPostExecute then removes the row by
            // id, not by position.
            mThreadId = mMessageList.get(pos).getThreadId();
            mIsArchived = isArchived;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog != null && mProgressDialog.isShowing()) return;
            // The dialog text follows the direction of the task, archive or unarchive.
            final String msg = mIsArchived ? "Archive is in progress..." : "Unarchive is in progress...";
            mProgressDialog = new MCCustomProgressDialog(actContext, false, msg);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The thread id was captured when the context menu opened, and the row with the
                // same thread id is removed on success.
                String threadId = mThreadId;
                // The controller's result is returned directly. Any of the listed exceptions is
                // printed and gives false.
                return MCController.getInstance().archiveMessageThread(threadId, mIsArchived);
            } catch (NetworkException | IOException | UnavailableStorageException e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            if (status) {
                // Removes only the first row with the captured thread id. If the list is then
                // empty, fetchMessages reloads it from storage.
                for (int i = 0; i < mMessageList.size(); i++) {
                    if (mMessageList.get(i).getThreadId().equals(mThreadId)) {
                        mMessageList.remove(i);
                        break;
                    }
                }
                mMessageListAdapter.notifyDataSetChanged();

                if (mMessageList.size() == 0)
                    fetchMessages();

                selectFirstItem();
                if (mIsArchived) {
                    // After archiving, the footer is shown again so its archived count includes
                    // the thread just moved.
                    showFooter();
                    notifyArchiveChat(getString(R.string.conversation_archived),true);
                } else {
                    notifyArchiveChat(getString(R.string.conversation_unarchived),true);
                }
            } else {
                // Failures use a long snackbar that tells the user to check connectivity.
                String msg = (mIsArchived ? "Archive" : "Unarchive") + " conversation failed. Please check your connectivity and try again later.";
                notifyArchiveChat(msg, false);
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, for example from onDestroy, so
         * the dialog does not stay on screen.
         */
        protected void onCancelled() {
            super.onCancelled();
            if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }
    }

    private void showFooter() {
        // The footer is added only once. Setting the adapter again makes the list wrap it together
        // with the newly added footer.
        if (mMessageListView.getFooterViewsCount() == 0) {
            mMessageListView.addFooterView(footer);
            setListAdapter(mMessageListAdapter);
        }

        if (footer != null) {
            footer.setVisibility(View.VISIBLE);
        }

        if (footerLayout != null && footerLayout.getVisibility() == View.GONE) {
            footerLayout.setVisibility(View.VISIBLE);
        }

        try {
            ArrayList<Message> archivedMsgList = MobileCare.getMCStorage().getArchivedMessagesByRecipients(null);
            // The footer hides itself when nothing is archived. Otherwise it shows the count, for
            // example 4 archived threads put 4 into the formatted label.
            if (archivedMsgList.size() == 0)
                hideFooter();
            else
                footerTextView.setText(getString(R.string.archived_messages_with_count, archivedMsgList.size()));
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
    }

    private void hideFooter() {
        if (mMessageListView.getFooterViewsCount() != 0) {
            // The footer views are only hidden when removing it from the list fails.
            if (!mMessageListView.removeFooterView(footer)) {
                if (footer != null && footer.getVisibility() == View.VISIBLE)
                    footer.setVisibility(View.GONE);

                if (footerLayout != null && footerLayout.getVisibility() == View.VISIBLE)
                    footerLayout.setVisibility(View.GONE);
            }
        }
    }


    private void setSearchServerViewVisibility(boolean bShow) {
		// The server search row can only appear when message text search is licensed and not
		// expired. Otherwise it stays hidden whatever bShow says.
		if (MCLicenseManager.isMessageTextSearchEnabled() && !MCLicenseManager.isMessageTextSearchExpired()) {
			if (bShow) {
				searchServerLayout.setVisibility(View.VISIBLE);
			} else{
				searchServerLayout.setVisibility(View.GONE);
			}
		} else {
			searchServerLayout.setVisibility(View.GONE);
		}
	}

    /*
     * RefreshContactsTask - This background task refreshes the contact status
     * of the message users and reloads the message list
     */
    public class RefreshContactsTask extends AsyncTask<Void, Void, ArrayList<Message>> {
        /**
         * Passed to refreshContactStatus. It is true for pull to refresh and new messages, and
         * false for periodic and plain reloads.
         */
        private boolean forcedRefresh;

        public RefreshContactsTask(boolean bForced) {
            forcedRefresh = bForced;
        }

        @Override
        protected ArrayList<Message> doInBackground(Void... msgs) {
            /* Refresh availability status info */
            try {
                /*
                 * The below method fetches contact status for the users
                 * found in the stored messages
                 */
                ArrayList<String> users = MobileCare.getMCStorage().getMessageUsers();
                // A contact status failure is only logged, and the list is still reloaded below.
                MCController.getInstance().refreshContactStatus(forcedRefresh, users);
            } catch (UnavailableStorageException | NetworkException | IOException | AddressbookException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            }

            // Stays null when storage fails, and onPostExecute then only stops the refresh
            // spinner.
            ArrayList<Message> msgList = null;
            try {
                msgList = isRecipientView ? MobileCare.getMCStorage().getUnArchivedMessagesByRecipients(null) :
                        MobileCare.getMCStorage().getMessagesByTags(null, 0);
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            }
            return msgList;
        }

        @Override
        protected void onPostExecute(ArrayList<Message> msgList) {
            super.onPostExecute(msgList);
            LogAdapter.debug(TAG, "RefreshContactsTask onPost ");
            // If the user switched to the archived view or the task was cancelled, the result is
            // dropped so the archived list is not replaced.
            if (viewType == ARCHIVED || isCancelled()) {
                if (swipeLayout != null && swipeLayout.isRefreshing())
                    swipeLayout.setRefreshing(false);
                return;
            }
            if (msgList != null) {
                mMessageList.clear();
                mMessageList.addAll(msgList);

                if (mMessageListRefresh != null) {
                    mMessageListRefresh.onMessageListRefresh();
                }

                // In search mode the list refilled above is replaced again by the cached search
                // results, so the search stays on screen.
                if (isSearchMode) {
                    showMessageList(mSearchMessageList);
                } else {
                    showMessageList(msgList);
                }
                // The selected row is checked again only when a host refresh listener is attached.
                if (mMessageListRefresh != null) {
                    mMessageListView.setItemChecked(getNewCurSelPosition(), true);
                    mMessageListView.smoothScrollToPosition(getNewCurSelPosition());
                    mMessageListView.setSelection(getNewCurSelPosition());
                }
                // The footer belongs only to the recipient view. The spinner is stopped on every
                // path.
                if (isRecipientView)
                    showFooter();
                if (swipeLayout != null && swipeLayout.isRefreshing())
                    swipeLayout.setRefreshing(false);
            } else if (swipeLayout != null && swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull to refresh does nothing in the archived view except stop the spinner and cancel a
        // pending refresh.
        if (viewType == ARCHIVED) {
            if (swipeLayout != null && swipeLayout.isRefreshing())
                swipeLayout.setRefreshing(false);
            if (refreshContactsTask != null)
                refreshContactsTask.cancel(true);
            return;
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                // A forced sync runs first, so the forced contact refresh that follows reads the
                // newly synced messages. Pending read acknowledgements are then sent.
                MCController.getInstance().syncMessages(true);
                MCController.getInstance().syncMessageReports(true);

                refreshContactsTask = new RefreshContactsTask(true);
                refreshContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                MCController.getInstance().acknowledgePendingReadMessages();
            }
        }).start();
    }

	@Override
    public boolean onMenuItemClick(MenuItem selectedOption) {
        // Handles taps on toolbar menu items and always returns false. The tag and recipient title
        // names the view a tap switches to: "by tag" means the next step enters the tag view.
        int menuItemId = selectedOption.getItemId();
        if (menuItemId == R.id.tag_recipient) {
            if (tagRecipient.getTitle().toString().equals(getString(R.string.by_tag))) {
                tagRecipient.setTitle(R.string.by_recipient);
                searchView.setQueryHint(getActivity().getString(R.string.lbl_search_by_tag));
                setSearchServerViewVisibility(false);
                // Already in the tag view, only the title and hint change and the list is left
                // alone.
                if (!isRecipientView)   // Currently tag view displayed, do not refresh the list
                    return false;
                isRecipientView = false;
                searchView.setQueryHint(getString(R.string.lbl_search_by_tag));
                if (isSearchMode) {
                    searchMessages(searchView.getQuery().toString().trim());
                } else {
                    populateMessages(false);
                }
                // The tag view has no context menu and no archived footer, so both are removed.
                selectFirstItem();
                // Remove context menu
                unregisterForContextMenu(mMessageListView);
                hideFooter();
            } else {
                tagRecipient.setTitle(R.string.by_tag);
                searchView.setQueryHint(getActivity().getString(R.string.hint_message_search));
                // Already in the recipient view, only the title and hint change.
                if (isRecipientView)    // Currently recipient view displayed, do not refresh the list
                    return false;

                isRecipientView = true;
                searchView.setQueryHint(getString(R.string.hint_message_search));
                if (isSearchMode) {
                    searchMessages(searchView.getQuery().toString().trim());
                    // Server search is offered again only for recipient searches.
                    setSearchServerViewVisibility(true);
                } else {
                    populateMessages(false);
                }
                registerForContextMenu(mMessageListView);
                selectFirstItem();
                showFooter();
            }
        } else if (menuItemId == R.id.compose_broadcast) {
            // Broadcast and group compose go through the host on a tablet and open their own
            // screens on a phone.
            if (MobileCare.sIsTablet) {
                mHeaderCallback.OnHeaderButtonTapped(R.id.compose_broadcast);
            } else {
                MCMessageComposeScreen.actionMCNewBroadcastMsg(actContext, getClass().getName());
            }
        } else if (menuItemId == R.id.compose_group) {
            if (MobileCare.sIsTablet) {
                mHeaderCallback.OnHeaderButtonTapped(R.id.compose_group);
            } else {
                MCGroupActivity.actionMCContactGroup(actContext);
            }
        }

        return false;
    }

    /**
     * Marks the selected item and opens its conversation
     */
    public void onItemClick(ListView parent, View v, int pos, long id) {
        // On a tablet hosted by MCTMessageContainer, the screen mode is reset to 0 first. Other
        // hosts only log the failed cast.
        MCUtil.performClickVibrate();

        if (MobileCare.sIsTablet) {
            try {
                ((MCTMessageContainer) getActivity()).setScreenMode(0);
            } catch (java.lang.ClassCastException e) {
                LogAdapter.debug(TAG, "MessageListFragment->onItemClick->ClassCastException");
            }
        }
        MCUtil.hideKeyboard(actContext, parent);
        // For a row in range, the thread id is recorded as the selection, checked and scrolled to,
        // then opening is delegated to MessageClickListener. A position past the end, such as 0 on
        // an empty list, asks the host to remove the open conversation.
        if (mMessageList.size() > pos) {
            threadId = mMessageList.get(pos).getThreadId();
            mCurSelPosition = pos;
            mMessageListView.smoothScrollToPosition(getNewCurSelPosition());
            mMessageListView.setItemChecked(getNewCurSelPosition(), true);
            mMessageListView.setSelection(getNewCurSelPosition());
            new MessageClickListener(mMessageList, isRecipientView, mMessageSelectCallback , null).onItemClick(parent, v, pos, id);

        } else {
            if (mRemoveConversationCallback != null) {
                mRemoveConversationCallback.onRemoveConversation();
            }
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Saves the row of the selected thread, which is -1 when nothing is selected.
		outState.putInt(KEY_SELECTED_POSITION, getNewCurSelPosition());
	}
	/**
	 * Selects the conversation with the given thread id in the list
	 * @param senderId
	 */
	public void onConversationLoaded(String senderId) {

		// If the menu is ready, the title is set to "by recipient" and onOptionsItemSelected runs.
		// Its else branch switches to the recipient view when the tag view was showing and sets
		// the title back to "by tag".
		if (tagRecipient != null) {
			tagRecipient.setTitle(getString(R.string.by_recipient));
			onOptionsItemSelected(tagRecipient);
		}
		// Looks for the thread id matching senderId, ignoring case. If no row matches, threadId
		// stays null, getNewCurSelPosition gives -1, and that -1 is passed on to the list.
		if (isRecipientView) {
            mCurSelPosition = -1;
            threadId = null;
            int pos = 0;
            for (Message msg : mMessageList) {
                if ((msg.getThreadId()).equalsIgnoreCase(senderId)) {
                    mCurSelPosition = pos;
                    threadId = mMessageList.get(pos).getThreadId();
                    mMessageListView.setItemChecked(pos, true);
                    mMessageListView.smoothScrollToPosition(getNewCurSelPosition());
                    break;
                }
                pos++;
            }
            // If entry not found then clear the selection
            if (getNewCurSelPosition() == -1 && mMessageListView != null) {
                mMessageListView.setItemChecked(getNewCurSelPosition(), true);
                mMessageListView.smoothScrollToPosition(getNewCurSelPosition());
            }
			
		}
	}

    /**
     * Picks the first conversation whose first tag equals tag, ignoring case. Message search on
     * the server is hidden first.
     */
    public void onTagConversationLoaded(String tag) {
        setSearchServerViewVisibility(false);
        if (!isRecipientView) {
            int pos = 0;
            for (Message msg : mMessageList) {
                if (msg.getTagList().get(0).equalsIgnoreCase(tag)) {
                    mCurSelPosition = pos;
                    threadId = mMessageList.get(pos).getThreadId();
                    mMessageListView.setItemChecked(pos, true);
                    mMessageListView.smoothScrollToPosition(pos);
                    mMessageListView.setSelection(pos);
                    break;
                }
                pos++;
            }

            // The title then offers the switch back to the recipient view.
            if (tagRecipient != null) {
                tagRecipient.setTitle(R.string.by_recipient);
            }
        } else {
            // From the recipient view, it switches to the tag view and clears the search without
            // submitting. populateMessages fills mMessageList synchronously before its background
            // task starts, so the loop below searches the tag list.
            isRecipientView = false;
            isSearchMode = false;
            searchView.setQuery("", false);
            populateMessages(false);

            int pos = 0;
            for (Message msg : mMessageList) {
                if (msg.getTagList().get(0).equalsIgnoreCase(tag)) {
                    mCurSelPosition = pos;
                    threadId = mMessageList.get(pos).getThreadId();
                    mMessageListView.setItemChecked(pos, true);
                    mMessageListView.smoothScrollToPosition(pos);
                    mMessageListView.setSelection(pos);
                    break;
                }
                pos++;
            }
            // On a tablet the found conversation is opened as if tapped.
            if (MobileCare.sIsTablet)
                onItemClick(mMessageListView, null, getNewCurSelPosition(), 0);
        }
    }

    /**
     * Clears both selection fields, so getNewCurSelPosition gives -1, which is passed to the list
     * to check and scroll.
     */
    public void removeSelection() {
        mCurSelPosition = -1;
        threadId = null;
        mMessageListView.setItemChecked(getNewCurSelPosition(), true);
        mMessageListView.smoothScrollToPosition(getNewCurSelPosition());
    }

    /**
     * The fragment's items come from inflateMenu into its own toolbar, so nothing is added to the
     * options menu here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void inflateMenu() {
        toolbar.inflateMenu(R.menu.menu_message_list);

        // Get the menu item.
        menu = toolbar.getMenu();
        // Keeps references to the menu items, which later code changes by hiding them, showing
        // them or renaming them.
        searchItem = menu.findItem(R.id.action_search);
        composeBroadcast = menu.findItem(R.id.compose_broadcast);
        composeGroup = menu.findItem(R.id.compose_group);
        tagRecipient = menu.findItem(R.id.tag_recipient);

        // Broadcast permission shows both compose items, but the policy group license check below
        // then decides the group item alone. For example, with broadcast enabled and the group
        // feature expired, the group item is hidden.
        if (MobileCare.getAppUser().isBroadcastEnabled()) {
            composeBroadcast.setVisible(true);
            composeGroup.setVisible(true);
        }

        if (MCLicenseManager.isPolicyGroupEnabled() && !MCLicenseManager.isPolicyGroupFeatureExpired()) {
            composeGroup.setVisible(true);
        } else {
            composeGroup.setVisible(false);
        }

        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(this);

            // The search hint depends on whether message text search is licensed and not expired.
            if (MCLicenseManager.isMessageTextSearchEnabled() && !MCLicenseManager.isMessageTextSearchExpired())
                searchView.setQueryHint(getString(R.string.lbl_search));
            else
                searchView.setQueryHint(getString(R.string.hint_message_search));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the same items as onMenuItemClick, plus the home button, which acts like the
        // navigation listener in showDefaultView. onConversationLoaded also calls it directly.
        // Every path returns the superclass result.
        MCUtil.performClickVibrate();
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.tag_recipient) {
            if (tagRecipient.getTitle().toString().equals(getString(R.string.by_tag))) {
                tagRecipient.setTitle(R.string.by_recipient);
                searchView.setQueryHint(getActivity().getString(R.string.lbl_search_by_tag));
                setSearchServerViewVisibility(false);
                if (!isRecipientView)   // Currently tag view displayed, do not refresh the list
                    return super.onOptionsItemSelected(item);
                isRecipientView = false;
                searchView.setQueryHint(getString(R.string.lbl_search_by_tag));
                if (isSearchMode) {
                    searchMessages(searchView.getQuery().toString().trim());
                } else {
                    populateMessages(false);
                }
                selectFirstItem();
                // Remove context menu
                unregisterForContextMenu(mMessageListView);
                hideFooter();
            } else {
                tagRecipient.setTitle(R.string.by_tag);
                searchView.setQueryHint(getActivity().getString(R.string.hint_message_search));
                if (isRecipientView)    // Currently recipient view displayed, do not refresh the list
                    return super.onOptionsItemSelected(item);

                isRecipientView = true;
                searchView.setQueryHint(getString(R.string.hint_message_search));
                if (isSearchMode) {
                    searchMessages(searchView.getQuery().toString().trim());
                    setSearchServerViewVisibility(true);
                } else {
                    populateMessages(false);
                }
                registerForContextMenu(mMessageListView);
                selectFirstItem();
                showFooter();
            }
        } else if (id == R.id.compose_broadcast) {
            if (MobileCare.sIsTablet) {
                mHeaderCallback.OnHeaderButtonTapped(R.id.compose_broadcast);
            } else {
                MCMessageComposeScreen.actionMCNewBroadcastMsg(actContext, getClass().getName());
            }
        } else if (id == android.R.id.home) {
            if (viewType == DEFAULT) {
                mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
            } else {
                fetchMessages();
                selectFirstItem();
            }
        } else if (id == R.id.compose_group) {
            if (MobileCare.sIsTablet) {
                mHeaderCallback.OnHeaderButtonTapped(R.id.compose_group);
            } else {
                MCGroupActivity.actionMCContactGroup(actContext);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is trimmed first, so "  ab " has length 2 and only shows the minimum length
        // toast.
        MCUtil.hideKeyboard(actContext, searchView);
        query = query.trim();
        if (query.length() >= 3) {
            // Remove context menu
            unregisterForContextMenu(mMessageListView);
            hideFooter();
            searchMessages(query);
            // Search mode is set even though results arrive after the debounce delay. Server
            // search is offered only in the recipient view.
            isSearchMode = true;
            if (isRecipientView)
                setSearchServerViewVisibility(true);
        } else {
            // Restore context menu
            registerForContextMenu(mMessageListView);
            Toast.makeText(actContext, R.string.msg_enter_min_chars_search, Toast.LENGTH_SHORT).show();
        }

        // Returning false lets the SearchView also run its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Each change of three or more trimmed characters restarts the debounced search. Shorter
        // text only registers the context menu again and keeps search mode and the last results.
        // For example, "abc" cut to "ab" leaves the "abc" results on screen.
        s = s.trim();
        if (s.length() >= 3) {
            try {
                // Registering and unregistering are wrapped, because every keystroke repeats them
                // and failures should only be logged.
                unregisterForContextMenu(mMessageListView);
            } catch (Exception e) {
                LogAdapter.trace(TAG, e);
            }
            hideFooter();
            searchMessages(s);
            isSearchMode = true;
            if (isRecipientView)
                setSearchServerViewVisibility(true);
        } else {
            try {
                registerForContextMenu(mMessageListView);
            } catch (Exception e) {
                LogAdapter.trace(TAG, e);
            }
        }

        // Clearing the field completely in search mode cancels any pending search, reloads the
        // full list and leaves search mode.
        if (s.length() == 0 && isSearchMode) {
            if (searchMsgTask != null && !searchMsgTask.isCancelled())
                searchMsgTask.cancel(true);
            fetchMessages();
            isSearchMode = false;
            setSearchServerViewVisibility(false);
            selectFirstItem();
        }
        return false;
    }

    private void notifyArchiveChat(final String msg, boolean success) {
        // Success uses a short snackbar and failure a long one. mScrollEmptyList is only used as
        // the anchor view the snackbar needs.
        int length = success ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG;
        snackBar = Snackbar.make(mScrollEmptyList, msg, length);
        if (success)
            snackBar.setActionTextColor(getResources().getColor(R.color.green));
        else
            snackBar.setActionTextColor(getResources().getColor(R.color.red));
        // The OK action dismisses the snackbar held in the field, which is the latest one created.
        snackBar.
                setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        snackBar.dismiss();
                    }
                })
                .show();
    }

    /**
     * Controller callbacks for message changes. Each one that acts posts its work to the UI thread
     * with runOnUiThread before touching the list or views. Removing outbox messages and the
     * delivery status updates are no-ops here.
     */
    public class MessageViewListener extends MCViewListener {
		@Override
		public void addNewMessages(final List<Message> messageList) {
			actContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(messageList!=null){
						// A forced reload, so contact status is refreshed for senders of the new
						// messages too.
						populateMessages(true);
					}
				}
			});
		}

        @Override
        public void removeOutboxMessage(String messageId) {

        }

        @Override
		public void updateMessageReadStatus(final String messageId, final long readTime) {
			actContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The loop finds the index of the first message with the id and changes only
					// that one. Unknown ids change nothing, but the host is still told to refresh.
					synchronized (mMessageList) {
						int i = 0;
						for (Message msg : mMessageList) {
							if (!msg.getId().equals(messageId)) {
								i++;
								continue;
							}

							// Sets response status 1 and the read time on the matching message.
							mMessageList.get(i).setResponseStatus(1);
                            mMessageList.get(i).setResponseTime(readTime);

							if (mMessageListAdapter != null)
								mMessageListAdapter.notifyDataSetChanged();
							break;
						}
					}

					if (mMessageListRefresh != null) {
						mMessageListRefresh.onMessageListRefresh();
					}
				}
			});
		}

        @Override
        public void updateMessageResponseStatus(final String messageId, final String status, final long responseTime) {
			actContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (mMessageList) {
						int i = 0;
						for (Message msg : mMessageList) {
							if (!msg.getId().equals(messageId)) {
								i++;
								continue;
							}

							// "ACCEPTED" sets status 6, and any other value sets 7, together with
							// the response time.
							mMessageList.get(i).setResponseStatus(status.equals("ACCEPTED") ? 6 : 7);
                            mMessageList.get(i).setResponseTime(responseTime);

							if (mMessageListAdapter != null)
								mMessageListAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			});
        }

        @Override
        public void removeRecalledMessage(String messageId) {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A recalled message is not removed in place. The whole list is reloaded with
                    // a forced contact refresh.
                    populateMessages(true);
                }
            });
        }

        @Override
        public void updateMessageDeliveredStatus(String messageId, long deliveredTime) {

        }

        @Override
        public void updateMessageDeliveryFailedStatus(String messageId, long failedTime) {

        }

        @Override
        public void updateMessageDeliveryPendingStatus(String messageId, MessageStatusReport messageStatusReport) {

        }
    }
    /**
     * Periodic refresh from the controller. It is skipped in the archived view and otherwise
     * starts a non-forced RefreshContactsTask.
     */
    public class MessageRecipientsRefreshListener extends AutoRefreshListener {
        @Override
        public void refreshContactStatus() {
            if (viewType == ARCHIVED) return;
            refreshContactsTask = new RefreshContactsTask(false);
            refreshContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
