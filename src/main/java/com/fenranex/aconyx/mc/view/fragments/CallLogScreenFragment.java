/*
 * Shows the user's call logs as a paged list with a toolbar search box, a load-more footer, and,
 * on tablets, selection of an entry for the host's detail pane. PopulateCallLogsTask can ask
 * MCController for a range of logs and refresh caller status in the background, then reads the
 * list back from local storage through fetchCallLogThreads. showCallLog binds that list and
 * decides whether the footer shows. FetchNativeContactDetailsTask then fills in names from the
 * address book and rebinds only if that list is still the one on screen. The paging window lives
 * in the static start and end, shared by all instances, together with pageSize and
 * isMoreDataAvailable. initViews runs once, on the first onStart, and the host activity supplies
 * the callback interfaces.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.call.MCCallLog;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.util.Common;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCCallLogDetail;
import com.fenranex.aconyx.mc.view.MCCallLogScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.helper.MCPhoneLogListAdapter;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.sip.SipCallLogs;
import com.fenranex.aconyx.mcf.sip.SipCallLogsException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;

public class CallLogScreenFragment extends ListFragment implements
		OnClickListener, SearchView.OnQueryTextListener {
	private final static String TAG = "CallLogScreenFragment";
	/**
	 * Bundle key under which the checked row survives recreation.
	 */
	private static final String KEY_SELECTED_POSITION = "selected_position";
	/**
	 * Used both as the paging window size after a load and as the threshold below which a fetched
	 * page counts as the last one.
	 */
	public static final int DEFAULT_PAGE_SIZE = 20;

	protected ListView mCallListView;
	private MCPhoneLogListAdapter mPhoneLogListAdapter;

	private Activity actContext;
	/**
	 * -1 means no row is checked; otherwise this indexes mcCallLogs, which matches the adapter
	 * position because no header view is added.
	 */
	private int mCurSelPosition = -1;
	/**
	 * The list currently bound to the adapter; showCallLog replaces it, and
	 * FetchNativeContactDetailsTask compares its result to it by identity.
	 */
	private ArrayList<MCCallLog> mcCallLogs = new ArrayList<MCCallLog>();
	/**
	 * True while the search box holds any text; it stops CallRecipientsRefreshListener from
	 * reloading the list under an active search.
	 */
	private boolean mIsSearched = false;

	private OnHeaderButtonClik mHeaderButtonCallBack;
	private OnCallSelectListener mCallSelectCallBack;
	private OnHomeMenuUpdateListener mHomeMenuCallBack;
	private OnListRefreshListener mListSelectCallBack;

	private CallRecipientsRefreshListener mAutoRefreshListener;

	/**
	 * Caller number passed in the arguments; onResume uses it once to preselect the matching row
	 * and then clears it.
	 */
	private String callerId;
	private SearchView searchView;
	private Toolbar toolbar;

	/**
	 * Reloads the call logs shortly after a call log update broadcast.
	 */
	private BroadcastReceiver onCallScreenDismiss = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogAdapter.debug(TAG, "Call Screen Destroy");
			// The receiver runs on the main thread, so this Handler posts back there; after one
			// second a fresh reload runs with true, so the range fetch from MCController is
			// included.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The no-argument constructor resets the static start to 0, so this reload
					// starts again from the first page.
					CallLogScreenFragment.PopulateCallLogsTask ppt = new CallLogScreenFragment.PopulateCallLogsTask();
					ppt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
				}
			}, 1000);

		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// mCallListView is still null only on the first start, so initViews runs once per
		// instance; the view exists by now because onCreateView has returned it. The arguments are
		// read here, and onStart runs before onResume consumes callerId.
		if (mCallListView == null) {
			initViews();
			final Bundle bundle = getArguments();
			if (bundle != null) {
				callerId = bundle.getString("caller_id");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is enabled only on phones.
		if (!MobileCare.sIsTablet) {
			this.setHasOptionsMenu(true);
		}
		LogAdapter.debug(TAG, "In CallLogScreenFragment");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restores the row saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			mCurSelPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
		}
		return inflater
				.inflate(R.layout.call_log_screen, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the shared static highlight of the home menu, with a different index on tablets and
		// phones.
		if (MobileCare.sIsTablet) {
			MCHomeMenuAdapter.MENU_SELECTED_ITEM = 5;
		} else {
			MCHomeMenuAdapter.MENU_SELECTED_ITEM = 12;
		}
		if (searchView != null) {
			searchView.setQuery("", false);
		}

		// Reads the stored logs on the main thread with no filter; false skips the background
		// address-book lookup.
		ArrayList<MCCallLog> array = fetchCallLogThreads(null);
		updateCallLogsList(false, array);
		// The first caller number that matches callerId, ignoring case, becomes the checked and
		// visible row. For example, if the third entry matches, mCurSelPosition becomes 2.
		if (mcCallLogs != null && callerId != null) {
			int i = 0;
			for (MCCallLog mcCallLog : mcCallLogs) {
				if (mcCallLog.getSipCallLog().getCallerNumber()
						.equalsIgnoreCase(callerId)) {
					mCurSelPosition = i;
					mCallListView.setItemChecked(mCurSelPosition, true);
					mCallListView.setSelection(mCurSelPosition);
					break;
				}
				i++;
			}
		}
		// Cleared so later resumes do not force the same selection again.
		callerId = null;


			try {
				IntentFilter callScreenDismiss = new IntentFilter(
						CallLogDetailFragment.CALL_LOG_UPDATE_ACTION);
				// Unregistering before registering keeps a single registration of the receiver
				// however many times the fragment resumes; any exception is printed and ignored.
				LocalBroadcastManager.getInstance(actContext).unregisterReceiver(onCallScreenDismiss);
				LocalBroadcastManager.getInstance(actContext).registerReceiver(onCallScreenDismiss,
						callScreenDismiss);
			} catch (Exception e) {
				e.printStackTrace();
			}

		// The same listener instance is reused so that onPause removes the exact object that was
		// registered here.
		if (mAutoRefreshListener == null) {
			mAutoRefreshListener = new CallRecipientsRefreshListener();
		}
		MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);
	}

	@Override
	public void onAttach(Activity activity) {
		// Each cast is attempted separately; an interface the activity does not implement leaves
		// its field null.
		super.onAttach(activity);
		this.actContext = activity;

		/*
		 * Delegate the call back to hosting activity to switch the fragment.
		 */
		try {
			mHeaderButtonCallBack = (OnHeaderButtonClik) activity;
		} catch (ClassCastException e) {

		}

		try {
			/**
			 * used to update the home menu.
			 */
			mHomeMenuCallBack = (OnHomeMenuUpdateListener) actContext;
		} catch (ClassCastException e) {

		}

		try {
			/**
			 * used to update call screen with selected user data.
			 */
			mCallSelectCallBack = (OnCallSelectListener) actContext;
		} catch (ClassCastException e) {

		}

		try {
			/**
			 * used to notify the host when the list has been refreshed.
			 */
			mListSelectCallBack = (OnListRefreshListener) actContext;
		} catch (ClassCastException e) {

		}
	}

	/*
	 * Build the UI layout
	 */
	private void initViews() {
		// Needs the inflated view, which is why initViews is called from onStart and not earlier.
		View fragmentView = getView();
		/*
		 * Set the ui flags to extend the app area under the system bars to draw
		 * the content.
		 */
		fragmentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		mCallListView = getListView();
		// Single choice mode lets setItemChecked highlight exactly one row.
		mCallListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Set up the toolbar and its search view
		toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.ic_menu_white_black_24dp);
			toolbar.setTitle(R.string.lbl_call_logs);
			inflateMenu();
			toolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					mHeaderButtonCallBack
							.onHeaderButtonClikListener(R.id.ic_tablet_header_left);
				}
			});
		}
		// Sets up the quick access bar with the arguments shown.
		Common.initQuickAccess(3, actContext,
				false);
		LayoutInflater inflater = (LayoutInflater) actContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// The load-more footer is added before showCallLog first calls setAdapter; on older
		// Android versions a ListView accepts footers only before an adapter is set.
		View footerView = inflater.inflate(R.layout.footer_view_load_more,
				null);
		btnLoadMore = ((Button) footerView.findViewById(R.id.load_more_btn));
		progressBar = ((ProgressBar) footerView
				.findViewById(R.id.load_more_progress));
		mCallListView.addFooterView(footerView);
		mCallListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		mCallListView.setStackFromBottom(false);
		// The load-more constructor leaves start as the last completed load set it, so the next
		// range continues from there; isLoadMore also changes the status refresh flag and scrolls
		// down afterward.
		btnLoadMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopulateCallLogsTask ppt = new PopulateCallLogsTask(true);
				ppt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
			}
		});
		// First load of the list, with start reset to 0.
		PopulateCallLogsTask ppt = new PopulateCallLogsTask();
		ppt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SELECTED_POSITION, mCurSelPosition);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaching the listener while paused stops refreshes from reloading a hidden list;
		// onResume attaches it again.
		MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
	}

	/**
	 * Moves the check to the entry with the given caller number, ignoring case, but only if some
	 * row is already checked; otherwise every row is left unchecked.
	 */
	public void setSelectedListItem(String callerNumber) {

		if (mCurSelPosition != -1) {
			if (mcCallLogs != null && callerNumber != null) {
				int i = 0;
				for (MCCallLog mcCallLog : mcCallLogs) {
					if (mcCallLog.getSipCallLog().getCallerNumber()
							.equalsIgnoreCase(callerNumber)) {
						mCurSelPosition = i;
						mCallListView.setItemChecked(mCurSelPosition, true);
						mCallListView.smoothScrollToPosition(mCurSelPosition);
						break;
					}
					i++;
				}
			}
		} else {
			mCallListView.setItemChecked(-1, true);
		}
	}

	/*
	 * Fetch and update the call log list if any.
	 */
	public ArrayList<MCCallLog> fetchCallLogThreads(String callLogLastName) {
		// This local list shadows the field, which the loop below reaches through this.mcCallLogs.
		// Storage returns the thread logs filtered by the argument, or all of them for null; the
		// result is null if storage is unavailable.
		ArrayList<MCCallLog> mcCallLogs = null;
		try {
			mcCallLogs = MobileCare.getMCStorage().getMCThreadCallLogs(
					callLogLastName);
			// For a non-empty search, entries of the list now shown are appended when
			// MCPBController finds the search string in their last, display or first name and the
			// result does not already contain them. Caller numbers containing "@" are skipped.
			if (callLogLastName != null && !callLogLastName.isEmpty()) {
				{
					boolean search = false;
					// Add matching entries from the list currently shown.
					for (MCCallLog parking : this.mcCallLogs) {
						if (parking != null && parking.getSipCallLog() != null) {
							if (!parking.getSipCallLog().getCallerNumber()
									.contains("@"))
								if ((MCPBController
										.getInstance()
										.isSearchStringPresentInName(
												null,
												parking.getSipCallLog()
														.getCallerLastName(),
												callLogLastName)
										|| MCPBController
												.getInstance()
												.isSearchStringPresentInName(
														null,
														parking.getSipCallLog()
																.getCallerDisplayName(),
														callLogLastName) || MCPBController
										.getInstance()
										.isSearchStringPresentInName(
												null,
												parking.getSipCallLog()
														.getCallerFirstName(),
												callLogLastName))
										&& !mcCallLogs.contains(parking)) {
									search = true;
									mcCallLogs.add(parking);
								}
						}

					}

					// Names are filled in synchronously, on the calling thread, only when
					// something was appended.
					if (search) {
						fetchNativeContactDetails(mcCallLogs);
					}
					return mcCallLogs;
				}
			}
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("fetchCallLogThreads", e);
		}
		return mcCallLogs;
	}

	/**
	 * Maps a home menu item id to the screen it opens; the call logs item does nothing because
	 * this screen is already showing.
	 */
	public void onHomeMenuItemClick(int arg2) {
		{
			if (arg2 == R.id.menu_item_home) {
				MCHomeScreen.actionMCHomeScreen(actContext, getClass()
						.getName(), false);
			} else if (arg2 == R.id.menu_item_contacts) {
				MCAllContact.actionMCAllContact(actContext, getClass()
						.getName(), 0);
			} else if (arg2 == R.id.menu_item_ph_book_contacts) {
				MCAnyDocContact.actionMCAnyDocContact(actContext, getClass()
						.getName(), 6);
			} else if (arg2 == R.id.menu_item_messages) {
				MCPagerListScreen.actionMCMessage(actContext, getClass()
						.getName());
			} else if (arg2 == R.id.menu_item_chat) {
				MCChatHomeScreen.actionMCChat(actContext, getClass().getName());
			} else if (arg2 == R.id.menu_item_phone) {
				MCCallDialScreen.actionMCCallDialScreen(actContext, getClass()
						.getName());
			} else if (arg2 == R.id.menu_item_call_logs) {
				// Already showing the call logs.
			} else if (arg2 == R.id.menu_item_my_meetings) {
				MCMyMeetingsScreen.actionMyMeetings(actContext);
			} else if (arg2 == R.id.menu_item_oncall) {
				MCOnCall.actionOnCall(actContext, getClass().getName());
			} else if (arg2 == R.id.menu_item_patients) {
				MCPatientListScreen.actionPatientList(actContext, getClass()
						.getName());
			} else if (arg2 == R.id.menu_item_video_visit) {
				// The video visit screen depends on the user's role, compared ignoring case.
				String role = MobileCare.getAppUser().getRole();
				if (role != null
						&& role.equalsIgnoreCase("TCC STAFF")) {
					MCVideoVisit.actionVideoVisit(actContext, getClass()
							.getName());
				} else {
					MCVideoVisitDr.actionMCVideoVisitDr(actContext, getClass()
							.getName());
				}
			} else if (arg2 == R.id.menu_item_alerts) {
				MCAlertListScreen.actionMCAlert(actContext, getClass().getName());
			} else if (arg2 == R.id.menu_item_personal_reach) {
				MCPersonalReach.actionMCPersonalReach(actContext,
						getClass().getName());
			} else if (arg2 == R.id.menu_item_settings) {
				MCSettings.actionSettings(actContext, getClass().getName());
			} else if (arg2 == R.id.menu_item_logout) {
				MCUtil.logOut(actContext);
			} else if (arg2 == R.id.menu_item_staff_assignment) {
				MCStaffAssignment.actionMCStaffAssignment(actContext);
			} else if (arg2 == R.id.menu_item_workflow) {
				PatientListWithWorkFlowActivity.openActivity(actContext);

			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Trims the query first; a blank query only shows a hint toast. Returning true marks the
		// submit as handled.
		String callLogName = query.trim();
		if (callLogName.length() > 0) {
			ArrayList<MCCallLog> array = fetchCallLogThreads(callLogName);
			updateCallLogsList(true, array);
		} else {
			Toast.makeText(actContext, R.string.enter_txt_to_search,
					Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		String callLogName = newText;
		// An empty box ends the search and reloads the full stored list, then fills in names in
		// the background. One or two characters mark a search as active but keep the list as it
		// is; three or more filter it. For example, "jo" only stops auto refresh, while "joh" runs
		// the filtered fetch.
		if (newText.length() == 0) {
			mIsSearched = false;
			mcCallLogs = fetchCallLogThreads(null);
			showCallLog(mcCallLogs);
			FetchNativeContactDetailsTask task = new FetchNativeContactDetailsTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mcCallLogs);
		} else if (newText.length() > 0) {
			mIsSearched = true;
			searchView.requestFocus();
			if (newText.length() >= 3) {
				ArrayList<MCCallLog> array = fetchCallLogThreads(callLogName);
				updateCallLogsList(true, array);
			}
		}
		// Returning false lets SearchView carry out its default handling of the change.
		return false;
	}

	/**
	 * Shows the given call logs, or a placeholder entry when there are none.
	 */
	private void updateCallLogsList(boolean updateList,
			final ArrayList<MCCallLog> array) {
		if (array != null && array.size() > 0) {
			showCallLog(array);
			if (updateList) {
				FetchNativeContactDetailsTask task = new FetchNativeContactDetailsTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, array);
			}
			mHomeMenuCallBack.onHomeMenuUpdateListener();
		} else {
			/**
			 * Show empty list
			 */
			final ArrayList<MCCallLog> list = new ArrayList<MCCallLog>();
			final MCCallLog callLog = new MCCallLog();
			final SipCallLogs sipCallLog = new SipCallLogs();
			sipCallLog.setCallerNumber(actContext
					.getString(R.string.msg_no_call_logs));
			callLog.setSipCallLog(sipCallLog);
			list.add(callLog);
			showCallLog(list);
		}
	}



	/**
	 * The acknowledgement runs on its own thread, so its network call does not hold up the caller.
	 * Errors are only logged.
	 */
	private void acknowledgeMissedCallRead() {

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					MCController.getInstance().acknowledgeMissedCallRead(null);
				} catch (NetworkException | UnavailableStorageException | IOException e) {
					LogAdapter.trace("acknowledgeMissedCallRead", e);
				}
			}
		};
		thread.start();
	}


	/**
	 * Synchronized on the fragment. Each call refreshes the notification badge and binds a new
	 * adapter for the given list, which becomes mcCallLogs.
	 */
	private synchronized void showCallLog(ArrayList<MCCallLog> array) {
		MCController.getInstance().updateNotificationBadge();
		mcCallLogs = array;
		mPhoneLogListAdapter = new MCPhoneLogListAdapter(actContext, mcCallLogs);
		this.mCallListView.setAdapter(mPhoneLogListAdapter);
		// With an empty query the footer shows unless the last page was short or nothing more came
		// back. For example, pageSize 12 with data hides load-more, while pageSize 20 shows it.
		// During a search the footer controls are hidden.
		if(searchView.getQuery()!=null &&  searchView.getQuery().toString().length() <= 0) {
			if (isMoreDataAvailable == true && pageSize < DEFAULT_PAGE_SIZE) {
				btnLoadMore.setVisibility(View.GONE);
			} else {
				btnLoadMore.setVisibility(View.VISIBLE);
			}
			if (isMoreDataAvailable == false) {
				btnLoadMore.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}else {
			btnLoadMore.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}

		// A list holding only the placeholder never offers load-more.
		if (array.size() == 1) {
			MCCallLog call = array.get(0);
			if (call.getSipCallLog() != null) {
				if (call.getSipCallLog().getCallerNumber().equalsIgnoreCase(actContext.getString(R.string.msg_no_call_logs))) {
					btnLoadMore.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
			}
		}

		// On a tablet without a usable IPBX license, the host is given the checked entry, with
		// type "0", so its detail pane is filled. An unset or out-of-range position falls back to
		// 0; for example, 7 with five entries becomes 0.
		if (array.size() > 0) {
			// Check if device is tablet and IPBX is disabled or expired then show
			// first user information on right panel.
			if (MobileCare.sIsTablet
					&& (!MCLicenseManager.isIPBXEnabled() || MCLicenseManager
							.isIPBXExpired())) {
				if (!mcCallLogs.get(0).getSipCallLog().getCallerNumber()
						.equals(getString(R.string.msg_no_call_logs))) {
					if (mCurSelPosition == -1 || mCurSelPosition >= mcCallLogs.size()) {
						mCurSelPosition = 0;
					}

					mCallSelectCallBack.onCallSelectListener(mcCallLogs
							.get(mCurSelPosition).getSipCallLog()
							.getCallerNumber(), "0");
				}

				mCallListView.setSelection(mCurSelPosition);
			}
		}
	}

	/**
	 * Fills in names from the address book off the main thread by changing the SipCallLogs objects
	 * in place, then rebinds them on the main thread.
	 */
	public class FetchNativeContactDetailsTask extends
			AsyncTask<ArrayList<MCCallLog>, Void, ArrayList<MCCallLog>> {

		@Override
		protected ArrayList<MCCallLog> doInBackground(
				ArrayList<MCCallLog>... params) {
			fetchNativeContactDetails(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(ArrayList<MCCallLog> result) {
			super.onPostExecute(result);
			// Compared by identity: if showCallLog has bound a newer list since this task started,
			// the stale result is dropped instead of replacing it.
			if (result != mcCallLogs) {
				return;
			}
			mPhoneLogListAdapter = new MCPhoneLogListAdapter(actContext, result);
			mCallListView.setAdapter(mPhoneLogListAdapter);
			mCallListView.setSelection(mCurSelPosition);
			mCallListView.setItemChecked(mCurSelPosition, true);
		}
	}

	/*
	 * Reload the call log list when a contact status refresh is requested,
	 * unless a search is active.
	 */
	public class CallRecipientsRefreshListener extends AutoRefreshListener {
		/**
		 * Posts a reload without the range fetch (false) to the main looper after 10 ms; nothing
		 * happens while a search is active.
		 */
		@Override
		public void refreshContactStatus() {
			if (!mIsSearched) {
				(new Handler(Looper.getMainLooper())).postDelayed(
						new Runnable() {
							@Override
							public void run() {
								PopulateCallLogsTask ppt = new PopulateCallLogsTask();
								ppt.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, false);
							}
						}, 10);
			}
		}

	}

	Button btnLoadMore;
	ProgressBar progressBar;
	/**
	 * Number of logs returned by the most recent range fetch; 0 until one succeeds.
	 */
	int pageSize;
	boolean isFirstRequestHitForCallLogs;

	class PopulateCallLogsTask extends
			AsyncTask<Boolean, Void, ArrayList<MCCallLog>> {

		/**
		 * Only a NetworkException sets this above 0, and onPostExecute shows the error toast only
		 * in that case.
		 */
		int errorCode = 0;
		String errorMessage = null;
		private boolean isLoadMore;
		/**
		 * Resets the shared paging start, so this task reloads from the first page; the other
		 * constructor keeps start unchanged.
		 */
		public PopulateCallLogsTask() {
			super();
			start = 0;
		}

		public PopulateCallLogsTask(boolean isLoadMore2) {
			super();
			isLoadMore = isLoadMore2;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the fetch: it clears the paging state that
			// doInBackground refills and swaps the load-more button for the spinner.
			pageSize = 0;
			isMoreDataAvailable = false;
			btnLoadMore.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<MCCallLog> doInBackground(Boolean... params) {
			// With true, the range start..end is requested from MCController. pageSize and
			// isMoreDataAvailable are written here and read in onPostExecute, which AsyncTask
			// orders after doInBackground.
			if (params[0] == true) {
				try {
					final ArrayList<SipCallLogs> sipCallLogs = MCController
							.getInstance().getCallLogsThreadByRange(start, end);
					// Reached only if the range fetch did not throw.
					acknowledgeMissedCallRead();
					if (sipCallLogs != null && sipCallLogs.size() != 0) {
						isMoreDataAvailable = true;
					} else {
						isMoreDataAvailable = false;
					}
					if (sipCallLogs != null) {
						pageSize = sipCallLogs.size();
					}
				} catch (NetworkException e) {
					errorCode = e.getErrorCode();
					errorMessage = e.getMessage();
					LogAdapter.trace("PopulateCallLogsTask", e);
				} catch (IOException | SipCallLogsException e) {
					errorMessage = e.getMessage();
					LogAdapter.trace("PopulateCallLogsTask", e);
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}
			}

			// Refreshes the status of every stored caller, passing false for load-more tasks and
			// true otherwise; failures are logged and the task continues.
			try {
				// Refresh the status of all callers.
				ArrayList<String> contactAllNumbers = MobileCare.getMCStorage()
						.getCallers();
				if (isLoadMore)
					MCController.getInstance().refreshContactStatus(false,
							contactAllNumbers);
				else
					MCController.getInstance().refreshContactStatus(true,
							contactAllNumbers);

			} catch (NetworkException e) {
				errorCode = e.getErrorCode();
				LogAdapter.trace("PopulateCallLogsTask", e);
			} catch (IOException | UnavailableStorageException
					| AddressbookException e) {
				LogAdapter.trace("PopulateCallLogsTask", e);
			}
			// The list shown is read back from storage, not taken from the range returned above.
			return fetchCallLogThreads(null);
		}

		@Override
		protected void onPostExecute(ArrayList<MCCallLog> result) {
			super.onPostExecute(result);
			btnLoadMore.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			if (errorCode > 0) {
				Toast.makeText(
						actContext,
						actContext.getString(R.string.call_log_fetch_error)
								+ " "
								+ actContext.getString(R.string.global_err),
						Toast.LENGTH_LONG).show();
			} else if (result != null && result.size() > 0) {
				showCallLog(result);
				if (MobileCare.sIsTablet) {
					mListSelectCallBack.onListRefresh();
				}
				FetchNativeContactDetailsTask task = new FetchNativeContactDetailsTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
				mHomeMenuCallBack.onHomeMenuUpdateListener();
				// The next load-more starts after the entries now shown; for example, 20 shown
				// logs give start 20, with end reset to DEFAULT_PAGE_SIZE.
				start = result.size();
				end = DEFAULT_PAGE_SIZE;
			} else {
				/**
				 * Show empty list
				 */
				result = new ArrayList<MCCallLog>();
				final MCCallLog callLog = new MCCallLog();
				final SipCallLogs sipCallLog = new SipCallLogs();
				sipCallLog.setCallerNumber(actContext
						.getString(R.string.msg_no_call_logs));
				callLog.setSipCallLog(sipCallLog);
				result.add(callLog);
				showCallLog(result);
				start = result.size();
				end = DEFAULT_PAGE_SIZE;
			}
			// The same footer rules as in showCallLog, applied again because the button was made
			// visible above.
			if (isMoreDataAvailable == true && pageSize < DEFAULT_PAGE_SIZE) {
				btnLoadMore.setVisibility(View.GONE);
			}
			if (isMoreDataAvailable == false) {
				btnLoadMore.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}

			// After a load-more, a delayed call scrolls to the position equal to the list size,
			// which is the footer row; any exception from it is ignored.
			if(isLoadMore){
				isFirstRequestHitForCallLogs = true;
				final ArrayList<MCCallLog> finalResult = result;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (finalResult != null && finalResult.size() > 0) {
								mCallListView.setSelection(finalResult.size());
							}
						}catch (Exception e){

						}
					}
				},500);
			}
		}
	}

	boolean isMoreDataAvailable = true;
	/**
	 * Static, so the paging window is shared by all instances of this fragment; onDetach resets
	 * both values.
	 */
	public static int start = 0;
	public static int end = DEFAULT_PAGE_SIZE;

	/*
	 * Fill in the caller name and contact details of the call logs from the
	 * address book.
	 */
	private void fetchNativeContactDetails(ArrayList<MCCallLog> mcCallLogs) {
		for (MCCallLog mcCallLog : mcCallLogs) {
			SipCallLogs sipCallLogs = mcCallLog.getSipCallLog();
			if (sipCallLogs.getCallerNumber().contains("@")) {
				continue;
			}
			Address address = MCPBController.getInstance().getAddressDetails(
					actContext, sipCallLogs.getCallerNumber());
			if (address != null) {
				sipCallLogs.setUser(address.getUserId());
				if (MobileCare.getAppUser().getNameMode() == 1) {
					sipCallLogs.setCallerLastName(address.getLastName());
				} else {
					sipCallLogs.setCallerLastName(address.getFirstName());
				}
				sipCallLogs.setPhnBookType(address.getPhnBookType());
				sipCallLogs.setContactType(address.getContactType());

			}
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MCUtil.performClickVibrate();
		// Clicking the placeholder restores the previously checked row. Otherwise tablets keep the
		// position, hide the keyboard and hand the number and type to the host, while phones open
		// the detail screen.
		MCCallLog call = mcCallLogs.get(position);
		if(call != null && call.getSipCallLog()!=null && !call.getSipCallLog().getCallerNumber().equals(
				actContext.getString(R.string.msg_no_call_logs))) {
			SipCallLogs callLog = mcCallLogs.get(position).getSipCallLog();
			String contactId = callLog.getCallerNumber();
			String type = callLog.getContactType();
			if (MobileCare.sIsTablet) {
				mCurSelPosition = position;
				// Close the keyboard if in any case opened.
				MCUtil.hideKeyboard(actContext, v);
				mCallSelectCallBack.onCallSelectListener(contactId, type);
			} else {
				MCCallLogDetail.actionMCCallLogDetail(actContext, getClass().getName(), contactId, type);
			}
		}else{
			mCallListView.setItemChecked(mCurSelPosition, true);
		}
	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		int id = v.getId();
		if (id == R.id.ic_tablet_header_left) {
			mHeaderButtonCallBack
					.onHeaderButtonClikListener(R.id.ic_tablet_header_left);
		} else if (id == R.id.ic_tablet_header_right) {
			MCCallDialScreen.actionMCCallDialScreen(actContext, getClass()
					.getName());
		}
	}

	/**
	 * The host activity implements these interfaces, and onAttach picks each one up by casting.
	 */
	public interface OnCallSelectListener {
		public void onCallSelectListener(String contact, String type);
	}

	public interface OnHomeMenuUpdateListener {
		public void onHomeMenuUpdateListener();
	}

	public interface OnHeaderButtonClik {
		public void onHeaderButtonClikListener(int id);
	}

	public interface OnListRefreshListener {
		public void onListRefresh();
	}

	/**
	 * Adds nothing itself; the visible actions come from the toolbar menu built in inflateMenu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void inflateMenu() {
		// The audio and video call items are always hidden here; the search item's action view
		// gets this fragment as its query listener.
		toolbar.inflateMenu(R.menu.menu_call_log);
		Menu menu = toolbar.getMenu();
		MenuItem itemSearch = menu.findItem(R.id.action_search);
		MenuItem itemVideo = menu.findItem(R.id.menu_item_video_call);
		MenuItem itemAudio = menu.findItem(R.id.menu_item_audio_call);
		itemVideo.setVisible(false);
		itemAudio.setVisible(false);
		if (itemSearch != null) {
			searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
			searchView.setOnQueryTextListener(this);
		}

		if (!MCLicenseManager.isVideoEnabled() || MCLicenseManager.isVideoExpired()) {
			itemVideo.setVisible(false);
		}
	}

	/**
	 * Clears the check and forgets the position, so showCallLog falls back to the first entry on
	 * tablets.
	 */
	public void setListUnselected() {
		mCallListView.setItemChecked(-1, true);
		mCurSelPosition = -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MCUtil.performClickVibrate();
		int i = item.getItemId();
		if (i == R.id.title_left_view) {
			MCUtil.hideKeyboard(actContext, mCallListView);
			if (getActivity() instanceof MCCallLogScreen) {
				((MCCallLogScreen) getActivity()).displayHomeMenu();
				return true;
			}

		} else if (i == android.R.id.home) {
			mHeaderButtonCallBack
					.onHeaderButtonClikListener(R.id.ic_tablet_header_left);
		}else if (i == R.id.menu_item_audio_call) {
			if (!MobileCare.sIsTablet) {
				launchContact(false);
			}

		} else if (i == R.id.menu_item_video_call) {
			if (!MobileCare.sIsTablet) {
				launchContact(true);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void launchContact(boolean isVideoCall) {
		// Opens the contact screen in pick-from-call-log mode and tells it whether the call is a
		// video call.
		Intent i = new Intent(actContext, MCAllContact.class);
		i.putExtra("contact_type", MCConstants.PICK_CONTACT_FROM_CALL_LOG_SCREEN);
		i.putExtra("isVideoCall", isVideoCall);
		startActivity(i);
	}

	@Override
	public void onDetach() {
		// Resetting the shared paging window lets the next instance start from the first page.
		super.onDetach();
		start = 0;
		end = DEFAULT_PAGE_SIZE;
	}

	@Override
	public void onDestroy() {
		try {
			LocalBroadcastManager.getInstance(actContext).unregisterReceiver(onCallScreenDismiss);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

}
