/*
 * Shows the messages that carry one tag as a read-only conversation: the chat bar is hidden, and a
 * contextual action mode offers copy, forward, recall, delete, retry and select-all on chosen
 * messages. onAttach caches whichever listener interfaces the host activity implements. onStart
 * reads the tag from the arguments, shows the locally stored messages, acknowledges unread ones
 * and starts background tasks that refresh from the server and page older messages in through a
 * "load more" list header. All tasks and controller callbacks feed the single final list
 * mTagConversationList, which is shared with the adapter and refilled on the UI thread. On
 * tablets, a popup dialog with a debounced contact search picks the forward recipient.
 * MCUtil.threadMap records per tag whether the server fetch has run and whether older pages
 * remain.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCAudioController;
import com.fenranex.aconyx.mc.controller.MCClipboardController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MCUserTabAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAddress;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the adapter's selection listener: single and long clicks on rows arrive in
 * onSingleClick and onLongClick.
 */
public class TagConversationFragment extends Fragment implements MCConversationAdapter.OnCompleteMessageSelectListener {

	/**
	 * Log tag passed to LogAdapter.
	 */
	private static final String TAG = "TagConversationFragment";
	/**
	 * Host activity captured in onAttach; used as the context for dialogs, toasts, broadcasts and
	 * runOnUiThread.
	 */
	private Activity actContext;
	private ListView mConversationListView;
	private RelativeLayout conversationParentLayout;
	/**
	 * Set to true once forwarding starts; it lifts the duplicate-recipient check in the popup, and
	 * addContact then opens the forward screen instead of compose.
	 */
	private boolean msgFwdFlag;
	/**
	 * Tablet contact-selection dialog; null whenever it is not shown.
	 */
	private Dialog contactSelectionPoup;
	private AutoCompleteTextView userBox;
	/**
	 * Latest contact search results, written by SearchContacts on a worker thread and read by
	 * mHandler on the main thread.
	 */
	private ArrayList<Address> serverUserList;
	private TextView btnClose;
	private TextView btnDone;
	/**
	 * This and the other listener fields stay null when the host activity does not implement the
	 * matching interface.
	 */
	private ContactListFragment.OnContactSelectedListener mContactSelectCallBack;
	private RelativeLayout selectedContactLayout;
	private ImageView profilePic;
	private TextView contactFullName;
	private TextView role;
	private TextView dept;
	private ImageView mcStatusPic;
	private ImageView contactOnCallPic;
	private LinearLayout onCallLayout;
	private UserAvtarDownloader userAvtarDownloader;
	private MessageListeners.OnMessageDetailsChosen mRecipientsCallback;
	private PatientHomeFragment.OnAttachmentSelectedListener mPatientAttachmentSelectedCallback;
	private MessageListeners.OnUserAddedListener mUserAddedCallback;
	/**
	 * Trimmed search text last typed into the popup; it is searched again when the radio selection
	 * changes.
	 */
	private String enteredText;
	/**
	 * Most recent search task, kept so that each keystroke can cancel the one still pending.
	 */
	private AsyncTask<String, Void, Void> mSearchContactsTask = null;
	/**
	 * Paging offset for older messages; the load-more click resets it to the list size, and the
	 * tasks move it by the number of messages fetched.
	 */
	private int rangeStart;

	/**
	 * Header row added once to the list; it holds the "load more" label.
	 */
	private FrameLayout mListHeaderView;
	private TextView mMoreTagConversations;
	private ProgressBar mLoadMoreProgress;

	/**
	 * Last row position touched while selecting; set to -1 when the action mode ends.
	 */
	private int currentSelectedItem;

	private MCFHelper mcfHelper;

	/**
	 * Final so that the adapter's reference stays valid; every reload clears and refills this same
	 * instance instead of replacing it.
	 */
	private final ArrayList<Message> mTagConversationList = new ArrayList<Message>();
	private MCConversationAdapter mConversationListAdapter;

	/**
	 * Recipients keyed by user id, or by phone number for phonebook entries; taken from the
	 * arguments or created fresh for each popup.
	 */
	private HashMap<String, Contact> mRecipientMap;

	/**
	 * Non-null only while the contextual bar is shown; the click handlers use it to tell whether
	 * selection mode is on.
	 */
	private ActionMode actionMode;

	/**
	 * These menu items are looked up in onCreateActionMode and stay null until the first action
	 * mode starts.
	 */
	private MenuItem copyMenuItem;
	private MenuItem forwardMenuItem;
	private MenuItem recallMenuItem;
	private MenuItem deleteMenuItem;
	private MenuItem retryMenuItem;
	private MenuItem messageInfoMenuItem;
	private MenuItem selectAllMenuItem;
	private MenuItem deSelectAllMenuItem;

	/**
	 * Tag from the "tag_name" argument; used as the thread id for storage and server fetches, and
	 * as the key in MCUtil.threadMap.
	 */
	private String mTagName;
	private Toolbar toolbar;
	/**
	 * Id of the message being forwarded, handed on together with the chosen recipients.
	 */
	private String selMsgId;
	private MessageListeners.OnMessageSendListener mMessageSentCallback;

	private TextView tagLabel;
	private TextView tagHeader;

	/**
	 * Created once in onResume and registered with the controller; onPause removes it.
	 */
	private MessageViewListener mMessageViewListener;

	private MessageListeners.OnMessageReply mMsgReplyCallback;

	/**
	 * Contact picked in the popup; cleared after forwarding or when the popup is closed.
	 */
	private Address selectedContact;

	private RadioGroup radioGroup;
	/**
	 * Id of the checked radio button, or 0 before any choice; R.id.radio_phonebook switches search
	 * and keying to the phone book.
	 */
	private int radioButtonSelected = 0;

	/**
	 * Drives the contextual bar; onLongClick starts it after the first message is already
	 * selected.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was
		// called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			actionMode = mode;
			// onLongClick selects the message before startActionMode, so showRespectiveActionMenu
			// finds exactly one selected message here.
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.conversation_context_menu, menu);

			copyMenuItem = menu.findItem(R.id.msg_copy);
			forwardMenuItem = menu.findItem(R.id.msg_forward);
			recallMenuItem = menu.findItem(R.id.msg_recall);
			deleteMenuItem = menu.findItem(R.id.msg_delete);
			retryMenuItem = menu.findItem(R.id.msg_retry);
			messageInfoMenuItem = menu.findItem(R.id.msg_info);
			selectAllMenuItem = menu.findItem(R.id.msg_select_all);
			deSelectAllMenuItem = menu.findItem(R.id.msg_deselect_all);
			// Only "select all" shows at first; handleSelectAllMenuItem swaps the two items later.
			deSelectAllMenuItem.setVisible(false);
			showRespectiveActionMenu();
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is set up here in onCreateActionMode and changed directly in
			// updateActionMenu, so there is nothing to redo on invalidation.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Every action needs at least one selected message, so with none the click is consumed
			// and ignored.
			if (mConversationListAdapter.getSelectedMessages().size() == 0) {
				return true;
			}

			Message fwdMsg = null;

			switch (item.getItemId()) {
				case R.id.msg_copy:
					// Copies only the first selected message; for meeting types 2, 3 and 4 a start
					// line and an end line are appended, each ending in " \n", with an extra blank
					// line after the end time.
					Message msgCopy = mConversationListAdapter.getSelectedMessages().get(0);
					String msg = msgCopy.getMessage();
					if(msgCopy.getMeetingDetails() !=null && (msgCopy.getMeetingDetails().getMeetingType() ==2 || msgCopy.getMeetingDetails().getMeetingType() ==3 || 
							msgCopy.getMeetingDetails().getMeetingType() ==4)){
						msg = msg + getString(R.string.start) + mcfHelper.getMeetingTime(msgCopy.getMeetingDetails().getStartTime()) + " \n";
						msg = msg + getString(R.string.end_tag) + mcfHelper.getMeetingTime(msgCopy.getMeetingDetails().getEndTime()) + " \n\n";
						
					}				
					MCClipboardController.getInstance().copyDataToClipBoard("MSG", msg);
					mode.finish();
					break;
				case R.id.msg_forward:
					// Forwarding takes the first selected message; tablets pick the recipient in
					// the popup (type 1 shows the forward titles), while phones open MCAllContact
					// with isFwdMsg set.
					fwdMsg = mConversationListAdapter.getSelectedMessages().get(0);
					msgFwdFlag = true;
					selMsgId = fwdMsg.getId();
					if (MobileCare.sIsTablet) {
						showContactSelectionPopup(1);
					} else {
						Intent it = new Intent(actContext, MCAllContact.class);
						it.putExtra("contact_type", MCConstants.MESSAGE_CONTACT);
						it.putExtra("isFwdMsg", msgFwdFlag);
						startActivity(it);
					}
					// Finishing the mode runs onDestroyActionMode, which clears the adapter's
					// selection.
					mode.finish();
					break;
				case R.id.msg_recall:
					fwdMsg = mConversationListAdapter.getSelectedMessages().get(0);
					// The recall runs on the thread pool; the task shows its own progress dialog
					// and reloads the list when it succeeds.
					new RecallMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fwdMsg.getId());
					mode.finish();
					break;
				case R.id.msg_delete:
					// With one message or none, the last message cannot be deleted; if every
					// message is selected the delete is refused; otherwise the user is asked to
					// confirm. Example: 5 messages with 5 selected shows the refusal, with 3
					// selected the confirmation. The mode stays open here and is finished on
					// confirm.
					if (mTagConversationList.size() <= 1) {
						showLastMessageDeleteDialog();
					} else {
						if (mConversationListAdapter.getSelectedMessages().size() == mTagConversationList.size()) {
							showCannotDeleteAllDialog();
						} else {
							showDeleteConfirmationDialog(mConversationListAdapter.getSelectedMessages());
						}
					}
					break;
				case R.id.msg_retry:
					// resendMessage uses the stored response status to decide whether to send the
					// same id or a fresh copy.
					fwdMsg = mConversationListAdapter.getSelectedMessages().get(0);
					resendMessage(fwdMsg.getId(), fwdMsg.getResponseStatus());
					mode.finish();
					break;
				case R.id.msg_select_all:
					// Select and deselect leave the mode open; updateActionMenu sets the title and
					// items for the new count.
					mConversationListAdapter.selectAll();
					updateActionMenu();
					handleSelectAllMenuItem(true);
					break;
				case R.id.msg_deselect_all:
					mConversationListAdapter.clearSelection();
					updateActionMenu();
					handleSelectAllMenuItem(false);
					break;
			}
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resets the selection state so that the next long press starts from nothing.
			currentSelectedItem = -1;
			mConversationListAdapter.clearSelection();

			actionMode = null;
		}
	};



	/**
	 * Only inflates the shared conversation layout; views are looked up in initViews from onStart,
	 * once getView() returns this view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogAdapter.debug(TAG, "In TagConversationFragment");
		View view = inflater.inflate(R.layout.conversation_screen, container, false);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast is tried on its own, so the activity may implement any subset of the
		// listeners; the ones it lacks stay null.
		actContext = activity;
		
		try {
			mRecipientsCallback = (MessageListeners.OnMessageDetailsChosen) actContext;
		} catch (ClassCastException e) {
			// The Activity does not implement the listener.
		}
		
		try {
			mMsgReplyCallback = (MessageListeners.OnMessageReply) actContext;
		} catch (ClassCastException e) {
			// The Activity does not implement the listener.
		}
		
		try {
			mPatientAttachmentSelectedCallback = (PatientHomeFragment.OnAttachmentSelectedListener) actContext;
		} catch (ClassCastException e) {
			// The Activity does not implement the listener.
		}

		
		try {
			mMessageSentCallback = (MessageListeners.OnMessageSendListener) actContext;
		} catch (ClassCastException e) {
			// The Activity does not implement the listener.
		}

		try {
			mUserAddedCallback = (MessageListeners.OnUserAddedListener) actContext;
		} catch (ClassCastException e) {
			// The Activity does not implement the listener.
		}

		try {
			mContactSelectCallBack = (ContactListFragment.OnContactSelectedListener) actContext;
		} catch (ClassCastException e) {
			// The Activity does not implement the listener.
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Clears the global group-thread flag, so retry visibility in showRespectiveActionMenu
		// follows the rules for a single thread.
		MCUtil.IS_GROUP_THREAD = false;
		
		// Runs on every start; initViews adds the list header only once.
		initViews();
		Bundle bundle = this.getArguments();
		// Without arguments the layout stays invisible and nothing is loaded or registered.
		if (bundle != null) {
			conversationParentLayout.setVisibility(View.VISIBLE);
			extractDataFromBundle(bundle);
			// Local messages are shown first; acknowledging unread ones only happens once the list
			// is non-empty.
			fetchTagConversations(mTagName);
			acknowledgeUnreadConversations();
			// Refresh conversations with latest information
			if (!(MCUtil.threadMap.containsKey(mTagName))) {
				new PopulateTagConversationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
			}
			// Refresh recipients based on time stamp
			new RefreshContactsTask(true).execute();
			// Any earlier registration is dropped first. Unregistered in onDestroy.
			LocalBroadcastManager.getInstance(actContext).unregisterReceiver(mContactReceiver);
			// Delivers "contact_name_from_list" broadcasts to mContactReceiver, which passes the
			// addresses to addContact.
			LocalBroadcastManager.getInstance(actContext).registerReceiver(mContactReceiver, new IntentFilter("contact_name_from_list"));
			MCUtil.hideKeyboard(actContext, mConversationListView);
		} else {
			conversationParentLayout.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the date formats so that message times follow the current settings.
		mcfHelper.refreshDateFormats(actContext);
		// To stop sound for the opened chat thread
		MCController.getInstance().stopMessageReminder(actContext);
		if (mMessageViewListener == null) {
			mMessageViewListener = new MessageViewListener();
		}
		// Registers the listener and marks this tag as the opened thread; onPause undoes both.
		MCController.getInstance().setMessageViewListener(mMessageViewListener);
		MCController.getInstance().setOpenedConversationThread(mTagName);

	}

	/**
	 * Looks up the views and wires the load-more header; it needs getView(), so it is called from
	 * onStart.
	 */
	private void initViews() {
		mcfHelper = MCFHelper.getInstance(actContext);

		toolbar = (Toolbar) getView().findViewById(R.id.toolbar);

		conversationParentLayout = (RelativeLayout) getView().findViewById(R.id.conversation_parent_layout);
		mConversationListView = (ListView) getView().findViewById(R.id.conversation_list);
		View chatBar = getView().findViewById(R.id.send_pager_layout);
		// The tag view has no composer, so the send bar is hidden.
		chatBar.setVisibility(View.GONE);
		// The header is inflated and added only when the list has none or the field is unset,
		// which keeps repeated onStart calls from stacking headers.
		if (mConversationListView.getHeaderViewsCount() == 0 || mListHeaderView == null) {
			mListHeaderView = (FrameLayout) actContext.getLayoutInflater().inflate(R.layout.more_layout, null);
			mConversationListView.addHeaderView(mListHeaderView);
		}

		mLoadMoreProgress = (ProgressBar) getView().findViewById(R.id.load_more_progress);

		mMoreTagConversations = (TextView) mListHeaderView.findViewById(R.id.show_more_pagers);
		mMoreTagConversations.setText(R.string.lbl_load_more);
		// The label stays hidden until a fetch shows that older pages may exist.
		mMoreTagConversations.setVisibility(View.GONE);

		mMoreTagConversations.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				// The offset is the number of messages already held; for example, 20 loaded
				// messages fetch from offset 20.
				if (mTagConversationList != null && !mTagConversationList.isEmpty()) {
					rangeStart = mTagConversationList.size();
				} else {
					rangeStart = 0;
				}
				new LoadMoreTagConversationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rangeStart);
			}
		});
		// On tablets the toolbar's recipient label is reused to show the tag, and the call buttons
		// are hidden.
		if (MobileCare.sIsTablet) {
			tagLabel = (TextView) getView().findViewById(R.id.to_view);
			tagLabel.setText(R.string.lbl_tag);
			tagHeader = (TextView) getView().findViewById(R.id.menu_item_view_group_users);
			getView().findViewById(R.id.video_call).setVisibility(View.GONE);
			getView().findViewById(R.id.audio_call).setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the tag and, on first use only, the recipient map from the fragment arguments.
	 */
	public void extractDataFromBundle(Bundle bundle) {

		mTagName = bundle.getString("tag_name");
		// tagHeader is only set on tablets, so phones skip the header text.
		if (tagHeader != null) {
			tagHeader.setText(MCUtil.getFullTagName(mTagName));
		}

		// The map is taken from the arguments only while unset, so entries added later survive
		// repeated onStart calls.
		if (mRecipientMap == null) {
			ParcelableMap parcelableMap = bundle.getParcelable("recipient_map");
			if (parcelableMap != null) {
				mRecipientMap = parcelableMap.getMap();
			}
		}
	}

	/**
	 * When messages are loaded, sends a read acknowledgement for the unread ids of this tag and
	 * the app user, then redraws the list.
	 */
	private void acknowledgeUnreadConversations() {
		// Acknowledge unread pagers here
		ArrayList<String> unreadMsgList = null;
		if (mTagConversationList != null && !mTagConversationList.isEmpty()) {
			try {
				unreadMsgList = MobileCare.getMCStorage().getUnreadMessageIdsByTag(mTagName,
						MobileCare.getAppUser().getUserId());
				// Nothing is sent when there are no unread ids; a storage failure is logged and
				// the list is still shown.
				if (unreadMsgList.size() > 0) {
					new AcknowledgeRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, unreadMsgList);
				}
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("acknowledgeUnreadConversations", e);
			}

			showConversationsList();
		}
	}

	/**
	 * Shows exactly one of "select all" and "deselect all"; it does nothing before the first
	 * action mode has created the items.
	 */
	private void handleSelectAllMenuItem(boolean isSelectAll) {
		if (selectAllMenuItem != null && deSelectAllMenuItem != null) {
			if (isSelectAll) {
				deSelectAllMenuItem.setVisible(true);
				selectAllMenuItem.setVisible(false);
			} else {
				deSelectAllMenuItem.setVisible(false);
				selectAllMenuItem.setVisible(true);
			}
		}

	}

	/**
	 * Sets the title and items for a single selected message; with more than one selected it
	 * returns, so the multi-selection setup from updateActionMenu stays.
	 */
	private void showRespectiveActionMenu() {
		int selectCount = mConversationListAdapter.getSelectedMessages().size();

		if (selectCount > 1) {
			return;
		}

		actionMode.setTitle("" + selectCount);
		copyMenuItem.setVisible(true);
		forwardMenuItem.setVisible(true);
		recallMenuItem.setVisible(true);
		deleteMenuItem.setVisible(true);

		Message selMessage = mConversationListAdapter.getSelectedMessages().get(0);
		if (selMessage != null) {
			// Own messages: recall is hidden for status 0, 5 or 2 and on thread ids containing
			// "_broadcast_". Retry shows for status 5, and for status 2 only outside group
			// threads. Example: an own message marked 2 by updateMessageDeliveryFailedStatus shows
			// retry but not recall.
			if (selMessage.getSenderId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
				// Here disabling also for recall if the broadcast message was
				// sent.
				if (selMessage.getResponseStatus() == 0
						|| selMessage.getResponseStatus() == 5
						|| selMessage.getResponseStatus() == 2
						|| selMessage.getThreadId().contains("_broadcast_")) {
					recallMenuItem.setVisible(false);
				} else {
					recallMenuItem.setVisible(true);
				}

				if (selMessage.getResponseStatus() == 5) {
					retryMenuItem.setVisible(true);
				} else {
					// For broadcast thread do nothing
					if (MCUtil.IS_GROUP_THREAD) {
						// Retry stays hidden in group threads unless the status is 5.
						retryMenuItem.setVisible(false);
					} else {
						if (selMessage.getResponseStatus() == 2) {
							retryMenuItem.setVisible(true);
						} else {
							retryMenuItem.setVisible(false);
						}
					}

				}

			} else {
				// Message sent by the receiver should not be able to recall
				recallMenuItem.setVisible(false);
			}

			// For a meeting with a conference id, only its sender can forward it.
			if (selMessage.getMeetingDetails() != null) {
				if (selMessage.getMeetingDetails().getConferenceId() != null) {
					if (selMessage.getSenderId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
						forwardMenuItem.setVisible(true);
					} else {
						forwardMenuItem.setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * Brings the bar in line with the current selection count: 0 ends the mode, 1 applies the
	 * single-message rules, and more than 1 leaves only delete plus the select toggles.
	 */
	private void updateActionMenu() {
		int selectCount = mConversationListAdapter.getSelectedMessages().size();
		// "Deselect all" appears once the whole list is selected; for example, 10 of 10 selected
		// shows it.
		if (selectCount == mTagConversationList.size()) {
			handleSelectAllMenuItem(true);
		} else {
			handleSelectAllMenuItem(false);
		}
		if (selectCount == 0) {
			if (actionMode != null) {
				actionMode.finish();
			}
		} else if (selectCount == 1) {
			showRespectiveActionMenu();
		} else {
			// Example: 3 selected shows the title "3" with copy, forward, recall, retry and info
			// hidden.
			actionMode.setTitle("" + selectCount);
			copyMenuItem.setVisible(false);
			forwardMenuItem.setVisible(false);
			recallMenuItem.setVisible(false);
			retryMenuItem.setVisible(false);
			messageInfoMenuItem.setVisible(false);
		}

	}

	/**
	 * Asks for confirmation, then deletes the given messages in DeleteMessageTask and ends
	 * selection mode.
	 */
	private void showDeleteConfirmationDialog(ArrayList<Message> msgs) {
		int count = msgs.size();
		// Copied into a new list so that the task works on a snapshot that does not depend on the
		// adapter's selection, which is cleared when the mode ends.
		final ArrayList<Message> finalSelMsg = new ArrayList<Message>(msgs);

		// Uses the singular text for one message and the plural text otherwise.
		int delete_confirmation_message = (count == 1) ? R.string.delete_message_confirmation : R.string.delete_messages_confirmation;
		final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false,
				R.string.delete_message, delete_confirmation_message);
		alertDialog.setConfirmationText(R.string.yes);
		alertDialog.setCancelText(R.string.no);
		alertDialog.setOnConfirmationListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				// The task is started before the mode is finished; cancelling leaves the mode and
				// the selection as they were.
				new DeleteMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalSelMsg);
				if (actionMode != null) {
					actionMode.finish();
				}
			}
		});
		alertDialog.setOnCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}


	/**
	 * Info dialog shown when every message in the list is selected for deletion.
	 */
	private void showCannotDeleteAllDialog() {
		final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_INFO, false,
				R.string.delete_message, R.string.all_delete_message);
		alertDialog.setConfirmationText(R.string.ok);
		alertDialog.setOnConfirmationListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Info dialog shown when the tag holds only one message.
	 */
	private void showLastMessageDeleteDialog() {
		final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_INFO, false,
				R.string.delete_message, R.string.last_delete_message);
		alertDialog.setConfirmationText(R.string.ok);
		alertDialog.setOnConfirmationListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Reloads the message from storage by id and sends it again; nothing happens if it cannot be
	 * found.
	 */
	private void resendMessage(String messageId, int responseStatus) {
		ArrayList<Message> messageList = null;
		try {
			messageList = MobileCare.getMCStorage().getMessages(messageId, 1, 0, 0, 0);
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("resendUndeliveredMessage", e);
		}

		if ((messageList != null) && (messageList.size() > 0)) {
			String messageIdToSend = messageId;

			// A status of 2 sends a fresh copy under a newly generated id, which addMessage stores
			// first; other statuses resend the stored message under its own id.
			if (responseStatus == 2) {
				messageIdToSend = MCUtil.generateMessageId();
			}

			Message receivedMessage = messageList.get(0);

			if (receivedMessage != null) {
				ArrayList<Contact> recipientList = null;
				Contact contact = null;
				// Only the first addressee is used, both to build the recipient and for the away
				// check.
				ArrayList<MessageAddress> m = receivedMessage.getToUserList();

				if (m != null && m.size() > 0) {

					contact = new Contact(m.get(0).getId(), m.get(0).getTitle(), m.get(0).getFirstName(),
							m.get(0).getLastName());

					recipientList = new ArrayList<Contact>();
					recipientList.add(contact);
				}
				Address receiver = null;
				int awayStatus = -1;
				try {
					if (m != null && m.size() > 0) {
						receiver = MobileCare.getMCStorage().getUserById(m.get(0).getId());
					}
					if(receiver != null) {
						awayStatus = MCUtil.getUserAwayStatus(receiver.getMCStatus());
					}
				} catch (UnavailableStorageException e) {
					LogAdapter.trace("getUserById", e);
				}

				// Only a stored first recipient whose away status is 0 stops the resend; with no
				// recipient or a storage failure the value stays -1 and sending goes ahead.
				// contact is set whenever this branch runs, because receiver needs a non-empty
				// list.
				if (awayStatus == 0) {
					Toast.makeText(
							actContext,
							String.format(actContext.getString(R.string.msg_user_away),
									MCUtil.formatName(contact.getTitle(),
											contact.getFirstName(), contact.getLastName())),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (responseStatus == 2) {
					addMessage(receivedMessage.getThreadId(), messageIdToSend, recipientList,
							receivedMessage.getPriority(), receivedMessage.getMessage(),
							receivedMessage.getVoiceMessageId(), receivedMessage.getImageAttId(),
							receivedMessage.isEscalationNeeded(),
							receivedMessage.getPatientReportAttachment(),
							receivedMessage.getMeetingDetails(), receivedMessage.getTagList());
				}
				// Sends on the thread pool; the task then reloads the list and notifies the
				// activity.
				new SendSingleMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageIdToSend);
			}
		}
	}

	/**
	 * Ignored outside selection mode; in it, toggles the row and updates the bar.
	 */
	@Override
	public void onSingleClick(int position, View view) {
		if (actionMode == null) {
			return;
		}
		currentSelectedItem = position;
		addMessageToSelection(position, view);
		updateActionMenu();
	}

	/**
	 * Only starts selection mode when none is active; the row is selected before the mode starts.
	 */
	@Override
	public void onLongClick(int position, View view) {
		if (actionMode != null) {
			return;
		}
		currentSelectedItem = position;
		addMessageToSelection(position, view);
		// Start the CAB using the ActionMode.Callback defined above
		toolbar.startActionMode(actionModeCallback);
	}

	/**
	 * The position indexes mTagConversationList directly; the adapter toggles the message in or
	 * out of its selection.
	 */
	public void addMessageToSelection(int position, View view) {
		Message selectedMessage = mTagConversationList.get(position);
		if (selectedMessage == null) {
			return;
		}
		mConversationListAdapter.addRemoveMessageToSelection(selectedMessage, view);
	}

	/**
	 * Builds an outgoing copy with the app user as sender and escalation flag 0, stores it, then
	 * reloads and redraws the tag list.
	 */
	private void addMessage(String threadId, String messageId, ArrayList<Contact> recipientList, String priority,
			String message, String voiceMessageId, String imgId, boolean escalationNeeded,
			EChartReportAttachment reportAttachment, MyMeeting myMeeting, ArrayList<String> tags) {
		UserProfile user = MobileCare.getAppUser();
		Message messageToSend = new Message();
		messageToSend.setThreadId(threadId);
		messageToSend.setId(messageId);
		messageToSend.setEscalationFlag(0);
		messageToSend.setSenderId(user.getUserId());
		messageToSend.setSenderTitle(user.getTitle());
		messageToSend.setSenderFirstName(user.getFirstName());
		messageToSend.setSenderLastName(user.getLastName());
		messageToSend.setSenderDepartment(user.getDepartment());
		messageToSend.setSenderPractice(user.getPractice());
		messageToSend.setSenderLocation(user.getLocation());
		messageToSend.setSenderRole(user.getRole());
		messageToSend.setTagList(tags);
		messageToSend.setRecipientList(recipientList);
		messageToSend.setMessage(message);
		messageToSend.setPriority(priority);
		messageToSend.setVoiceMessageId(voiceMessageId);
		messageToSend.setImageAttId(imgId);
		messageToSend.setNeedEscalation(escalationNeeded);
		messageToSend.setPatientReportAttachment(reportAttachment);
		messageToSend.setMeetingDetails(myMeeting);
		try {
			MobileCare.getMCStorage().insertOutgoingMessage(messageToSend);
			mTagConversationList.clear();
			mTagConversationList.addAll(MobileCare.getMCStorage().getTagConversations(mTagName));
			showConversationsList();
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("insertOutgoingPager", e);
		}
	}

	/**
	 * Sends one stored message by id; the list is reloaded and onMessageSent(true) is called
	 * whatever the result.
	 */
	private class SendSingleMessageTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isMessageSent = false;
			try {
				// Network and I/O errors are logged and leave the result false.
				isMessageSent = MCController.getInstance().sendSinglePager(params[0]);
			} catch (NetworkException e) {
				LogAdapter.trace("SendMessageTask", e);
			} catch (IOException e) {
				LogAdapter.trace("SendMessageTask", e);
			}
			return isMessageSent;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			fetchTagConversations(mTagName);
			if (mMessageSentCallback != null) {
				mMessageSentCallback.onMessageSent(true);
			}
		}
	}
	
	/**
	 * Tablet forward path: closes the popup and passes exactly one recipient, together with
	 * selMsgId, to the activity.
	 */
	private void fwdMsg() {
		serverUserList = null;
		if (contactSelectionPoup != null) {
			contactSelectionPoup.dismiss();
		}
		contactSelectionPoup = null;
		// Cleared first, so the forward goes to the selected contact only.
		mRecipientMap.clear();
		// Keyed by user id when the id contains "@" or the phone-book radio is not checked;
		// otherwise by phone number. Example: a phone-book entry whose id has no "@" is keyed by
		// its number.
		if ((selectedContact.getUserId().contains("@"))
				|| (radioButtonSelected != R.id.radio_phonebook)) {
			mRecipientMap.put(selectedContact.getUserId(),new Contact(
					selectedContact.getUserId(), selectedContact.getTitle(),
					selectedContact.getFirstName(), selectedContact
							.getLastName()));
		} else {
			mRecipientMap.put(selectedContact.getPhoneNumber(), new Contact(
					selectedContact.getPhoneNumber(), selectedContact.getTitle(),
					selectedContact.getFirstName(), selectedContact.getLastName()));
		}
		selectedContact = null;
		ParcelableMap parcelableMap = new ParcelableMap<Contact>(mRecipientMap);
		mUserAddedCallback.onForwardMessage(parcelableMap, selMsgId);
	}



	/**
	 * Binds the popup's views and gives each popup a fresh recipient map; msgType 1 shows the
	 * forward titles, any other value the add-to-group titles.
	 */
	private void initContactSelPoupViews(View view,int msgType) {
		TextView tvTitle = (TextView) view
				.findViewById(R.id.header_title);
		TextView tvMsg = (TextView) view.findViewById(R.id.header_message);
		mRecipientMap = new HashMap<String, Contact>();
		if(msgType == 1){
			tvTitle.setText(R.string.lbl_fwdmsg_title);
			tvMsg.setText(R.string.lbl_fwdmsg_message);
		}else{
			// action bar title for group
			tvTitle.setText(R.string.lbl_add_to_group);
			tvMsg.setText(R.string.title_select_contact);
		}
		userBox = (AutoCompleteTextView) view
				.findViewById(R.id.recipient_box);

		btnClose = (TextView) view
				.findViewById(R.id.btn_close);

		// Closing drops the popup and the search and selection state, so the next popup starts
		// empty.
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				if (contactSelectionPoup != null) {
					contactSelectionPoup.dismiss();
					contactSelectionPoup = null;
					serverUserList = null;
					selectedContact = null;
				}
			}
		});

		btnDone = (TextView) view.findViewById(R.id.btn_done);

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				fwdMsg();
			}
		});

		this.selectedContactLayout = (RelativeLayout) view.findViewById(R.id.sel_contact_layout);

		this.profilePic = (ImageView) view
				.findViewById(R.id.contact_list_profile_icon);

		this.contactFullName = (TextView) view
				.findViewById(R.id.contact_full_name);
		contactFullName.setEllipsize(TextUtils.TruncateAt.END);
		contactFullName.setMaxLines(3);
		this.role = (TextView) view.findViewById(R.id.contact_role);
		this.dept = (TextView) view.findViewById(R.id.contact_department);
		this.mcStatusPic = (ImageView) view.findViewById(R.id.msg_status_icon);

		this.contactOnCallPic = (ImageView) view.findViewById(R.id.call_status_icon);
		this.onCallLayout = (LinearLayout) view.findViewById(R.id.oncall_layout);

		this.radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup_contact_category);
		// The category radio group is shown only while that licence is enabled and not expired.
		if (MCLicenseManager.isAnyDocEnabled() && !MCLicenseManager.isAnyDocExpired()) {
			radioGroup.setVisibility(View.VISIBLE);
		}
		// Restores the category chosen in an earlier popup.
		if (radioButtonSelected != 0) {
			radioGroup.check(radioButtonSelected);
		}

	}

	/**
	 * Builds and shows the tablet contact picker and wires the search box, the category radios and
	 * the result list.
	 */
	private void showContactSelectionPopup(int msgType) {
		userAvtarDownloader = UserAvtarDownloader.getInstance();
		userAvtarDownloader
				.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));

		LayoutInflater inflater = (LayoutInflater) actContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater
				.inflate(R.layout.contact_selection_screen, null);
		contactSelectionPoup = new Dialog(actContext);
		contactSelectionPoup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		contactSelectionPoup.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		contactSelectionPoup.setCancelable(true);
		// Anchors the dialog to the top of the screen.
		contactSelectionPoup.getWindow().getAttributes().gravity = Gravity.TOP;
		
		// Must run before the listeners below, which use userBox and radioGroup.
		initContactSelPoupViews(layout,msgType);
		
		contactSelectionPoup.show();
		
		userBox.requestFocus();
		
		// A new category drops the old results and searches again for the text already typed.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (serverUserList != null) {
					serverUserList.clear();
				}
				radioButtonSelected = checkedId;
				if (enteredText != null && enteredText.length() > 0) {
					searchContact(enteredText);
				}
				
			}
		});
		
		userBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke cancels the pending search; a search starts at 3 or more trimmed
				// characters. Example: "ab" searches nothing, "abc" starts one.
				if (mSearchContactsTask != null && (!mSearchContactsTask.isCancelled())) {
					mSearchContactsTask.cancel(true);
				}
				enteredText = s.toString().trim();
				if (enteredText.length() >= 3) {
					searchContact(enteredText);
				}

			}
		});

		userBox.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter runs the same cancel-and-search step on demand.
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (mSearchContactsTask != null && (!mSearchContactsTask.isCancelled())) {
						mSearchContactsTask.cancel(true);
					}
					enteredText = userBox.getText().toString().trim();
					if (enteredText.length() >= 3) {
						searchContact(enteredText);
					}
					return true;
				}
				return false;
			}
		});

		userBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MCUtil.performClickVibrate();
				Address previousContact = selectedContact;
				selectedContact = (Address) parent.getAdapter().getItem(position);
				if (selectedContact.getContactType().equals("1")) {

					Toast.makeText(actContext, actContext.getString(R.string.cannot_add_department), Toast.LENGTH_SHORT).show();
					selectedContact = previousContact;
					userBox.setText("");
					userBox.requestFocus();
					return;

				}
				// Don't add user to recipients if it is the currently logged in
				// user
				if (MobileCare.getAppUser().getUserId()
						.equalsIgnoreCase(selectedContact.getUserId())) {
					Toast.makeText(actContext, actContext.getString(R.string.self_message_error), Toast.LENGTH_SHORT).show();
					selectedContact = previousContact;
					userBox.setText("");
					userBox.requestFocus();
					return;
				}
				String userId = "";
				// Address type 6 is keyed by phone number, the rest by user id, matching
				// addContact.
				if (selectedContact.getAddressType() == 6) {
					userId = selectedContact.getPhoneNumber();
				} else {
					userId = selectedContact.getUserId();
				}
				// Duplicates are only refused when not forwarding; a forward resets the map in
				// fwdMsg anyway.
				if (!msgFwdFlag && mRecipientMap.containsKey(userId)) {
					Toast.makeText(actContext,
							R.string.msg_contact_already_added,
							Toast.LENGTH_SHORT).show();
				} else {
					btnDone.setVisibility(View.VISIBLE);
					selectedContactLayout.setVisibility(View.VISIBLE);
					showSelectedContactView(selectedContact);
				}
				userBox.setText("");
				userBox.requestFocus();

			}
		});
	}
	
	/**
	 * Fills the selected-contact row with the name, avatar, role, department and status icons.
	 */
	private void showSelectedContactView(Address contact) {


		String fullName = MCUtil.formatName(contact.getTitle(),
				contact.getFirstName(), contact.getLastName());
		contactFullName.setText(fullName);

		// The avatar is only fetched for contacts with a user id.
		if (contact.getUserId() != null) {
			userAvtarDownloader.downloadUserAvtar(contact.getUserId(),contact.getAvtarLastUpdatedTime(), profilePic, fullName);

		}
		// Outside unify mode the role is hidden when null, empty or the text "null", and the
		// department is set; in unify mode the role is made invisible and keeps its space.
		if(MobileCare.getAppMode()!= MobileCare.APP_MODE_UNIFY)
		{
			if(contact.getRole() == null || contact.getRole().length() <= 0 || contact.getRole().equals("null"))
			{
				this.role.setVisibility(View.GONE);
			}

			else {

				this.role.setVisibility(View.VISIBLE);
				this.role.setText(contact.getRole());
			}

			this.dept.setText(contact.getDepartment());
		}
		else 
		{
			this.role.setVisibility(View.INVISIBLE);
		
		}
		int status = contact.getMCStatus();

		// Status 1 shows the gray icon in unify mode and the call icon otherwise; any value
		// without a case keeps the previous icon.
		switch (status) {
			case 0:
				mcStatusPic.setBackgroundResource(R.drawable.away_gray);
				break;
			case 1:
				if(MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY)
					mcStatusPic.setBackgroundResource(R.drawable.away_gray);
				else
					mcStatusPic.setBackgroundResource(R.drawable.call_on);

				break;
			case 2:
				mcStatusPic.setBackgroundResource(R.drawable.red_busy);
				break;
			case 3:
			case 4:
				mcStatusPic.setBackgroundResource(R.drawable.away_gray);
				break;
			case 6:
				mcStatusPic.setBackgroundResource(R.drawable.secure_msg);
				break;
		}
		status = contact.getOnCallStatus();

		// On-call 1 shows the icon and 0 hides it; other values leave it as it was.
		switch (status) {
			case 1:
				contactOnCallPic
						.setBackgroundResource(R.drawable.online_icon);
				contactOnCallPic.setVisibility(View.VISIBLE);
				break;
			case 0:
				contactOnCallPic.setVisibility(View.GONE);
				break;
		}
		onCallLayout.setVisibility(View.GONE);

	}
	/**
	 * Keeps the task so that the next keystroke can cancel it.
	 */
	private void searchContact(String enteredText) {
		mSearchContactsTask = new SearchContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, enteredText);
	}
	/**
	 * Runs on the main thread; message 1 from SearchContacts shows the results, but only if there
	 * are some, the box still has focus, the popup is showing and the activity is not finishing.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1
					&& (serverUserList != null && !serverUserList.isEmpty())) {
				if (userBox.isFocused()) {
					MCUserTabAdapter adapter = new MCUserTabAdapter(actContext, serverUserList);
					userBox.setAdapter(adapter);
					userBox.bringToFront();
					if (contactSelectionPoup != null
							&& contactSelectionPoup.isShowing()
							&& (!actContext.isFinishing())) {
						userBox.showDropDown();
					}
				}
			}

		}
	};
	
	/**
	 * Phone-book searches read local storage at once; server searches wait one second first and
	 * are dropped if cancelled meanwhile.
	 */
	protected class SearchContacts extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			if (radioButtonSelected == R.id.radio_phonebook) {
				serverUserList = new ArrayList<Address>();
				try {
					serverUserList = MobileCare.getMCStorage().fetchPhoneBookContacts(params[0]);
				} catch (UnavailableStorageException e) {
					LogAdapter.trace("showUserList->searchPhonebook:", e);
				}
			} else {
				try {
					// A newer keystroke cancels with interrupt, which ends the wait early; for
					// example, typing "abcd" quickly cancels the "abc" task here, so only "abcd"
					// reaches the server.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					
				}
				if(isCancelled() == false) {
					AddressbookSearchFilter searchFilter = new AddressbookSearchFilter();
					searchFilter.setSearchString(params[0]);
					try {
						ArrayList<Address> foundUsers = MCController.getInstance().searchServerUsers(searchFilter);
						// Checked again after the server call, so a cancelled search does not
						// overwrite newer results.
						if (!isCancelled()) {
							serverUserList = foundUsers;
						}
					} catch (NetworkException e) {
						LogAdapter.error(TAG, "showUserList->searchServerUsers::NetworkException");
					} catch (IOException e) {
						LogAdapter.error(TAG, "showUserList->searchServerUsers::IOException");
					} catch (AddressbookException e) {
						LogAdapter.error(TAG, "showUserList->searchServerUsers::AddressbookException");
					}
				}
			}
			return null;
		}

		/**
		 * AsyncTask calls onCancelled instead of this for a cancelled task, so only a search that
		 * finished posts its results.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Sorts by server time, creates the adapter on first use or notifies it, and scrolls to the
	 * last row.
	 */
	private void showConversationsList() {
		sortByTime();
		if (mConversationListAdapter == null) {
			mConversationListAdapter = new MCConversationAdapter(this.actContext, mTagConversationList, null, true, null,
					mRecipientsCallback, mMsgReplyCallback, mPatientAttachmentSelectedCallback, null, false, false,
					mContactSelectCallBack, this);
			mConversationListView.setAdapter(mConversationListAdapter);
		} else {
			mConversationListAdapter.notifyDataSetChanged();
		}
		// getCount includes the header row, so this selects the final message, which is the newest
		// after sorting.
		mConversationListView.setSelection(mConversationListView.getCount() - 1);
	}

	/** Empties and refills the list on the UI thread, where the adapter reads it. */
	private void refillTagConversations(final ArrayList<Message> messages) {
		// Background tasks call this, so they never modify the list directly; the notification
		// runs in the same runnable as the change.
		actContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTagConversationList.clear();
				mTagConversationList.addAll(messages);
				if (mConversationListAdapter != null) {
					mConversationListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Reads storage on the calling thread; every caller in this class runs on the UI thread.
	 */
	private void fetchTagConversations(String tagName) {
		try {
			mTagConversationList.clear();
			mTagConversationList.addAll(MobileCare.getMCStorage().getTagConversations(tagName));
			showConversationsList();
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("fetchTagConversations", e);
		}
	}

	/**
	 * Stops and resets the shared media player if it is playing, and restores the normal audio
	 * mode.
	 */
	@Override
	public void onPause() {
		super.onPause();
		AudioManager audioManager = (AudioManager)MobileCare.app.getSystemService(Context.AUDIO_SERVICE);
		MediaPlayer mPlayer = MCAudioController.getMediaPlayer();
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
			mPlayer.reset();
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		// Detaches from the controller, matching onResume.
		MCController.getInstance().removeMessageViewListener(mMessageViewListener);
		MCController.getInstance().setOpenedConversationThread(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onStart.
		LocalBroadcastManager.getInstance(actContext).unregisterReceiver(mContactReceiver);
	}

	/**
	 * Holds the list's monitor while sorting, the same lock the listener callbacks take.
	 */
	private synchronized void sortByTime() {

		if (mTagConversationList != null) {
			synchronized (mTagConversationList) {
				Collections.sort(mTagConversationList, new TimeComparator());
			}
		}
	}

	/**
	 * First server refresh for the tag, run from onStart while MCUtil.threadMap has no entry for
	 * it.
	 */
	public class PopulateTagConversationTask extends
			AsyncTask<Integer, Void, Void> {
		int errorCode = 0;
		String errorMessage = null;

		@Override
		protected Void doInBackground(Integer... params) {
			boolean mMessagesFetched = false;
			ArrayList<String> threadId = new ArrayList<String>(1);
			threadId.add(mTagName);
			try {
				// Asks the server for at least as many messages as are stored locally; for
				// example, 35 stored requests 35, and none or a read error requests 1.
				int noOfMessages = 1;
				try {
					ArrayList<Message> messages = MobileCare.getMCStorage().getTagConversations(mTagName);
					if(messages != null && !messages.isEmpty())
						noOfMessages = messages.size();
				} catch (Exception e) {
				}
				ArrayList<Message> groupMessageList = MCController.getInstance().fetchTagConversations(threadId,
						noOfMessages);
				// Adding the key stops onStart from running this task again for the tag.
				MCUtil.threadMap.put(mTagName, 0);
				if (groupMessageList != null) {
					int count = groupMessageList.size();
					if (count > 0) {
						actContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								handleSelectAllMenuItem(false);
							}
						});
						rangeStart = groupMessageList.size();
						// Twenty or more returned messages suggest older pages remain and show
						// "load more"; fewer set the tag's map entry to 1 and hide it. Example: 12
						// returned hides the label. A null result changes nothing here.
						mMessagesFetched = (count >= 20);
					}

					if (!mMessagesFetched) {
						actContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MCUtil.threadMap.put(mTagName, 1);
								mMoreTagConversations.setVisibility(View.GONE);
							}
						});
					} else {
						actContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mMoreTagConversations.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			} catch (NetworkException e) {
				LogAdapter.trace("PopulateTagConversationTask", e);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("PopulateTagConversationTask", e);
			} catch (IOException e) {
				LogAdapter.trace("PopulateTagConversationTask", e);
			}

			// Runs even after a network or storage error above, so the local copy is always shown.
			try {
				// onPostExecute notifies the adapter again once the list is full.
				refillTagConversations(MobileCare.getMCStorage().getTagConversations(mTagName));
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("PopulateTagConversationTask", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The refill posted from doInBackground runs before this on the main thread, so this
			// notification follows the final contents.
			if (mConversationListAdapter != null) {
				mConversationListAdapter.notifyDataSetChanged();
			}
			// Shows an authentication toast with the error code when it is positive; otherwise
			// acknowledges unread messages and redraws a non-empty list.
			if (errorCode > 0) {
				Toast.makeText(
						actContext,
						actContext.getString(R.string.authentication_failed)
								+ actContext.getString(R.string.error_code) + errorCode,
						Toast.LENGTH_LONG).show();
			} else {
				acknowledgeUnreadConversations();
				if ((mTagConversationList != null)
						&& (!mTagConversationList.isEmpty())) {
					showConversationsList();
				}
			}
		}
	}



	/**
	 * Orders by server time ascending, oldest first; for example, 100 against 200 returns -1, so
	 * 100 comes first.
	 */
	public static class TimeComparator implements Comparator<Message> {
		@Override
		public int compare(Message object1, Message object2) {
			if (Long.valueOf(object2.getServerTime()) < Long.valueOf(object1.getServerTime())) {
				return 1;
			} else if (Long.valueOf(object2.getServerTime()) > Long.valueOf(object1.getServerTime())) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Recalls one message by id behind a progress dialog; on success it reloads and tells the
	 * activity the list changed, otherwise it shows a toast.
	 */
	public class RecallMessageTask extends AsyncTask<String, Void, Boolean> {

		private MCCustomProgressDialog recallMessageDialog;
		
		private boolean isDialogVisible = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Creates the dialog only when none is already showing for this task.
			if ((recallMessageDialog == null) || (!recallMessageDialog.isShowing())) {
				recallMessageDialog = new MCCustomProgressDialog(actContext, false, R.string.msg_progress_recall);
				recallMessageDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isRecallSuccess = false;
			try {
				isRecallSuccess = MCController.getInstance().recallMessage(params[0]);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("RecallMessageTask", e);
			} catch (NetworkException e) {
				LogAdapter.trace("RecallMessageTask", e);
				// A session timeout clears the flag, so onPostExecute skips dismissing the dialog.
				if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
					isDialogVisible = false;
				}
			} catch (IOException e) {
				LogAdapter.trace("RecallMessageTask", e);
			}
			return isRecallSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (isDialogVisible) {
				if ((recallMessageDialog != null) && (recallMessageDialog.isShowing())) {
					recallMessageDialog.dismiss();
				}
			}
			if (result) {
				fetchTagConversations(mTagName);
				if(mMessageSentCallback != null){
					mMessageSentCallback.onMessageListUpdate(false);
				}
			} else {
				Toast.makeText(actContext, R.string.err_msg_recall, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Deletes the given messages by id behind a progress dialog, with the same success and timeout
	 * handling as RecallMessageTask.
	 */
	public class DeleteMessageTask extends AsyncTask<ArrayList<Message>, Void, Boolean> {

		private boolean isDialogVisible = true;

		private MCCustomProgressDialog deleteMessageDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if ((deleteMessageDialog == null) || (!deleteMessageDialog.isShowing())) {
				deleteMessageDialog = new MCCustomProgressDialog(actContext, false, R.string.msg_progress_delete);
				deleteMessageDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(ArrayList<Message>... params) {
			boolean isDeleteSuccess = false;
			try {
				ArrayList<Message> selMsgs = params[0];
				// Collects just the ids, in selection order, for one delete call.
				String[] msgIds = new String[selMsgs.size()];

				for(int i =0;i<selMsgs.size();i++){
					msgIds[i] = selMsgs.get(i).getId();
				}
				isDeleteSuccess = MCController.getInstance().deleteMessage(msgIds);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("DeleteMessageTask", e);
			} catch (NetworkException e) {
				LogAdapter.trace("DeleteMessageTask", e);
				if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
					isDialogVisible = false;
				}
			} catch (IOException e) {
				LogAdapter.trace("DeleteMessageTask", e);
			}
			return isDeleteSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (isDialogVisible) {
				if ((deleteMessageDialog != null) && (deleteMessageDialog.isShowing())) {
					deleteMessageDialog.dismiss();
				}
			}
			if (result) {
				if (mTagConversationList != null) {
					fetchTagConversations(mTagName);
					if(mMessageSentCallback != null){
						mMessageSentCallback.onMessageListUpdate(false);
					}
				}
			} else {
				Toast.makeText(actContext, R.string.err_msg_delete, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends a read acknowledgement for the given ids, then records the outcome in storage and
	 * reloads.
	 */
	public class AcknowledgeRead extends AsyncTask<ArrayList<String>, String, Boolean> {
		private ArrayList<String> mMsgIdList = null;

		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			boolean isAcknowledged = false;
			mMsgIdList = params[0];
			try {
				isAcknowledged = MCController.getInstance().acknowledgeThreadRead(mMsgIdList);
			} catch (NetworkException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			} catch (IOException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			}
			return isAcknowledged;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// Success marks the ids read; failure writes false so that they stay pending.
				if (result) {
					MobileCare.getMCStorage().updateMessageReadStatus(mMsgIdList, true);
				} else {
					// Reset pending read ack messages
					MobileCare.getMCStorage().updateMessageReadStatus(mMsgIdList, false);
				}
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("AcknowledgeRead", e);
			}

			fetchTagConversations(mTagName);
		}

	}
	
	/**
	 * Fetches the page of older messages that starts at the given offset, then reloads the list
	 * from storage.
	 */
	public class LoadMoreTagConversationsTask extends
	AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			ArrayList<String> threadId = new ArrayList<String>(1);
			threadId.add(mTagName);
			try {
				ArrayList<Message> groupMessageList = MCController
						.getInstance().fetchTagConversations(
								threadId, params[0]);
				if (groupMessageList != null) {
					int count = groupMessageList.size();
					if (count > 0) {
						// Example: offset 20 with 20 returned moves rangeStart to 40; the next
						// click still recomputes it from the list size.
						rangeStart += groupMessageList.size();
						actContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mLoadMoreProgress.setVisibility(View.GONE);
								mMoreTagConversations.setVisibility(View.VISIBLE);
							}
						});
					} else {
						// An empty page sets the tag's map entry to 1 and hides the label.
						actContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MCUtil.threadMap.put(mTagName, 1);
								mMoreTagConversations.setVisibility(View.GONE);
							}
						});
					}
				}

				try {
					refillTagConversations(MobileCare.getMCStorage().getTagConversations(mTagName));
				} catch (UnavailableStorageException e) {
					LogAdapter.trace("LoadMoreTagConversationsTask", e);
				}

			} catch (NetworkException e) {
				LogAdapter.trace("LoadMoreTagConversationsTask", e);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("LoadMoreTagConversationsTask", e);
			} catch (IOException e) {
				LogAdapter.trace("LoadMoreTagConversationsTask", e);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Hides the label and shows the spinner while the page loads.
			super.onPreExecute();
			mMoreTagConversations.setVisibility(View.GONE);
			mLoadMoreProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showConversationsList();
			mLoadMoreProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Controller callbacks for this thread; each posts its work to the UI thread before touching
	 * the list.
	 */
	public class MessageViewListener extends MCViewListener {

		@Override
		public void addNewMessages(List<Message> messages) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Stops the reminder sound, then reloads, acknowledges and refreshes contact
					// status.
					MCController.getInstance().stopMessageReminder(actContext);
					fetchTagConversations(mTagName);
					acknowledgeUnreadConversations();
					new RefreshContactsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		@Override
		public void updateMessageDeliveredStatus(final String messageId, final long responseTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mTagConversationList == null) {
						return;
					}
					synchronized (mTagConversationList) {
						// The for-each loop has no index, so i counts the position until the id
						// matches.
						int i = 0;
						for (Message msg : mTagConversationList) {
							if (!msg.getId().equals(messageId)) {
								i++;
								continue;
							}
							// Marks delivered (status 1) with its time, then stops at the first
							// match.
							mTagConversationList.get(i).setResponseStatus(1);
							mTagConversationList.get(i).setResponseTime(responseTime);
							if (mConversationListAdapter != null) {
								mConversationListAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			});
		}

		@Override
		public void updateMessageReadStatus(final String messageId, final long responseTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mTagConversationList == null) {
						return;
					}
					synchronized (mTagConversationList) {
						int i = 0;
						for (Message msg : mTagConversationList) {
							if (!msg.getId().equals(messageId)) {
								i++;
								continue;
							}
							// Marks read (status 4) with its read time.
							mTagConversationList.get(i).setResponseStatus(4);
							mTagConversationList.get(i).setReadTime(responseTime);
							if (mConversationListAdapter != null) {
								mConversationListAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			});
		}

		@Override
		public void updateMessageResponseStatus(final String messageId, final String responseStatus,
				final long responseTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mTagConversationList == null) {
						return;
					}
					synchronized (mTagConversationList) {
						int i = 0;
						for (Message msg : mTagConversationList) {
							if (!msg.getId().equals(messageId)) {
								i++;
								continue;
							}
							// "ACCEPTED" maps to 6 and any other response to 7.
							mTagConversationList.get(i).setResponseStatus(
									(responseStatus.equals("ACCEPTED") ? 6 : 7));
							mTagConversationList.get(i).setResponseTime(responseTime);
							if (mConversationListAdapter != null) {
								mConversationListAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			});
		}

		@Override
		public void updateMessageDeliveryFailedStatus(final String messageId, final long responseTime) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mTagConversationList == null) {
						return;
					}
					synchronized (mTagConversationList) {
						int i = 0;
						for (Message msg : mTagConversationList) {
							if (!msg.getId().equals(messageId)) {
								i++;
								continue;
							}
							// Marks delivery failed (status 2), which enables retry in
							// showRespectiveActionMenu.
							mTagConversationList.get(i).setResponseStatus(2);
							mTagConversationList.get(i).setResponseTime(responseTime);
							if (mConversationListAdapter != null) {
								mConversationListAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			});
		}

		@Override
		public void updateMessageDeliveryPendingStatus(final String messageId, final MessageStatusReport report) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A null id returns at once, before the comparisons.
					if ((mTagConversationList == null) || (messageId == null)) {
						return;
					}
					synchronized (mTagConversationList) {
						int i = 0;
						for (Message msg : mTagConversationList) {
							if (!msg.getId().equals(messageId)) {
								i++;
								continue;
							}
							// Marks pending (status 3) and, when a report is given, copies its
							// recipient, department and location onto the message.
							mTagConversationList.get(i).setResponseStatus(3);
							if (report != null) {
								mTagConversationList.get(i).setReceivers(report.getRecipient());
								mTagConversationList.get(i).setSenderDepartment(report.getDepartment());
								mTagConversationList.get(i).setSenderLocation(report.getLocation());
							}
							if (mConversationListAdapter != null) {
								mConversationListAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			});
		}

		@Override
		public void removeRecalledMessage(final String messageId) {
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mTagConversationList == null) {
						return;
					}
					synchronized (mTagConversationList) {
						int i = 0;
						for (Message msg : mTagConversationList) {
							if (!msg.getId().equals(messageId)) {
								i++;
								continue;
							}
							// Breaking right after the removal ends the iteration, so the loop
							// never advances past the modified list.
							mTagConversationList.remove(i);
							if (mConversationListAdapter != null) {
								mConversationListAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			});
		}

		@Override
		public void removeOutboxMessage(final String messageId) {
			// Nothing to do here
		}

	}
	
	/**
	 * AutoRefreshListener whose refresh callback starts a forced contact refresh.
	 */
	public class MessageRecipientsRefreshListener extends AutoRefreshListener {

		@Override
		public void refreshContactStatus() {
			new RefreshContactsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}
	
	/**
	 * Refreshes the status of message contacts, forced or not, then reloads the tag list from
	 * storage.
	 */
	public class RefreshContactsTask extends AsyncTask<Void, Void, Void> {
		boolean forcedRefresh = false;
		public RefreshContactsTask(boolean forcedRefresh) {
			this.forcedRefresh = forcedRefresh;
		}

		@Override
		protected Void doInBackground(Void... arg) {
			try {
				// Passes the user ids known from stored messages to the controller.
				ArrayList<String> userIdList = MobileCare.getMCStorage().getMessageUsers();
				MCController.getInstance().refreshContactStatus(forcedRefresh, userIdList);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			} catch (AddressbookException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			} catch (IOException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			} catch (NetworkException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			}

			// Runs even if the refresh failed, so the list always reloads.
			try {
				refillTagConversations(MobileCare.getMCStorage().getTagConversations(mTagName));
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An empty reload is neither sorted nor scrolled.
			if (!mTagConversationList.isEmpty()) {
				showConversationsList();
			}
		}
		
	}
	/**
	 * Receives the chosen addresses from "contact_name_from_list" broadcasts under the
	 * "addressList" extra.
	 */
	private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<Address> newAddressList = intent.getParcelableArrayListExtra("addressList");
			addContact(newAddressList);
		}
	};
	/**
	 * Turns the chosen addresses into a recipient map and opens the forward or compose flow, or on
	 * tablets hands the map to the activity.
	 */
	public void addContact(ArrayList<Address> jsAddressList) {
		Address address = null;
		String userId = null;
		HashMap<String, Contact> map = new HashMap<String, Contact>(1);

		for(int i=0; i<jsAddressList.size(); i++){
			address = jsAddressList.get(i);
			// Address type 6 is keyed by phone number, the rest by user id; a repeated key is
			// skipped with a toast.
			if(address.getAddressType() == 6){
				userId = address.getPhoneNumber();
			}
			else {
				userId = address.getUserId();
			}
			if (map.containsKey(userId)) {
				Toast.makeText(actContext, R.string.msg_contact_already_added, Toast.LENGTH_SHORT).show();
				continue;
			}

			// A single covering address whose user id is the app user's is refused and nothing is
			// opened.
			if ((jsAddressList.size() == 1) && (address.isCovering007())) {

				if (address.getUserId().equalsIgnoreCase(MobileCare.getAppUser().getUserId())) {
					Toast.makeText(actContext,getString(R.string.self_message_error), Toast.LENGTH_LONG).show();
					return;
				}
				address.getUser007().getFirstName();
				address.getUser007().getLastName();
			}

			map.put(userId, new Contact(userId, address.getTitle(), address.getFirstName(), address.getLastName(),address.getUserId(),address.getPhnBookType()));
		}
		// The group flag is set unless exactly one recipient remains; for example, two addresses
		// set it to true.
		MCUtil.IS_GROUP_THREAD = (map.size() != 1);
		ParcelableMap bundleMap = new ParcelableMap<Contact>(map);
		if (MobileCare.sIsTablet) {
			mUserAddedCallback.onUserAddedToGroup(bundleMap);
		} else {
			// Phones close the current activity, then open the forward screen with selMsgId or a
			// new compose screen.
			actContext.finish();
			if (msgFwdFlag) {
				MCConversationScreen.actionForwardMessage(actContext, bundleMap,
						selMsgId, false, -1);
			} else {
				MCConversationScreen.actionComposeMessage(actContext, bundleMap,
						false, 1, null);
			}
		}
	}


}
