package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.Common;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAlertScreen;
import com.fenranex.aconyx.mc.view.helper.MCAlertListAdapter;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.alerts.Alert;
import com.fenranex.aconyx.mcf.alerts.OnAlertArchiveDeleteListener;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying Alerts
 */
public class AlertListFragment extends ListFragment implements
		SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener,
		OnAlertArchiveDeleteListener {

	private static final String TAG = "AlertListFragment";

	/* Store Activity instance */
	private Activity actContext;

	/* List Alert Items */
	private List<Alert> mAlertList = new ArrayList<>();

	/* Object to store Search views */
	private SearchView searchView;

	/* Object of searched Alerts List */
	private ArrayList<Alert> mSearchAlertList;

	/* Boolean to identify if fragment is in Alert search mode */
	private Boolean isSearchMode = false;

	/* Pull to refresh holder */
	private SwipeRefreshLayout swipeLayout;

	/* Alert List Adapter */
	protected MCAlertListAdapter mAlertListAdapter;

	public MenuItem searchItem;

	/* Store Alert List View Object */
	public ListView mAlertListView;

	/* Listens for new alert events from the controller */
	private AlertViewListener mAlertViewListener;

	private MCFHelper mcfHelper;

	/* Header button tap events callback listener */
	private OnHomeMenuUpdateListener mHomeMenuCallBack;

	/*
	 * Alert item tap callback to open the patient's alerts
	 */
	private OnAlertSelectListener mAlertSelCallBack;

	/* Selected Patient Info */
	private EChartPatient mPatientInfo;

	private ActionBar bar;

	/* Boolean value to track navigation from other screen */
	private boolean isFromOtherScreen;

	/**
	 * -1 means no row has been selected yet.
	 */
	private int mCurSelPosition = -1;

	Toolbar toolbar;

	private Snackbar snackBar;
	View footerViewArchival;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alert_screen, container, false);

		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		// Also called from fetchAlerts, so leaving the archived view restores this toolbar setup.
		setupNavigationDrawer();
		LogAdapter.debug(TAG, "In AlertlistFragment ");

		return view;
	}

	private void setupNavigationDrawer() {
		FragmentActivity activity = getActivity();
		if (activity instanceof AppCompatActivity) {
			((AppCompatActivity) activity).setSupportActionBar(toolbar);
			bar = ((AppCompatActivity) activity).getSupportActionBar();
			// Get a support ActionBar corresponding to this toolbar and use it
			// as default Action Bar
			if (bar != null) {
				bar.setHomeAsUpIndicator(R.drawable.ic_menu_white_black_24dp);
				bar.setDisplayHomeAsUpEnabled(true);
				bar.setTitle(R.string.lbl_alert_thread_list);
			}
		}
		// Without this flag the fragment's onCreateOptionsMenu is not called and the search item
		// stays null.
		setHasOptionsMenu(true);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		actContext = activity;

		// Use the container activity as callback if it implements the
		// interface; otherwise the callback stays unset
		try {
			mHomeMenuCallBack = (OnHomeMenuUpdateListener) actContext;
		} catch (ClassCastException e) {
		}

		// Use the container activity as callback if it implements the
		// interface; otherwise the callback stays unset
		try {
			mAlertSelCallBack = (OnAlertSelectListener) actContext;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Bundle bndParam = this.getArguments();

		// To display selected Patient pre-selected on screen other than home
		if (bndParam != null) {
			// Arguments are read on every start, so isFromOtherScreen and mPatientInfo follow the
			// latest bundle.
			isFromOtherScreen = bndParam.getBoolean("msg_other_screen", false);
			mPatientInfo = bndParam.getParcelable("patient_info");
		}

		// Views are set up once, on the first start after the list view exists. Later starts only
		// reread the arguments.
		if (mAlertListView == null)
			initViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The search item is hidden only while the archived list is shown, and fetchAlerts makes
		// it visible again. A hidden item on resume means the archived view should be rebuilt, and
		// the new-alert listener and full-list setup are skipped.
		if (searchItem != null && !searchItem.isVisible()) {
			showArchivedAlertsList();

			return;
		}


		MCController.getInstance().cancelAlertNotification(MobileCare.app);
		mHomeMenuCallBack.onHomeMenuUpdatListener();

		if (mAlertViewListener == null)
			mAlertViewListener = new AlertViewListener();

		MCController.getInstance().setAlertViewListener(mAlertViewListener);

		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 9;

		mcfHelper.refreshDateFormats(actContext);

		// (Optional)To retain search string when user traverse to other screen
		// and return back to Alert screen
		if (searchView != null && searchView.getQuery().length() > 0
				&& isSearchMode) {
			showAlertList(mSearchAlertList);
		} else {

			if (searchView != null) {
				// Passing false clears stale search text without submitting it.
				searchView.setQuery("", false);

				if (searchItem != null)
					MenuItemCompat.collapseActionView(searchItem);
			}

			populateAlerts();
		}

		// On tablets a row is always kept selected. A value of -1 means nothing was chosen yet, so
		// the first row is selected and opened.
		if (MobileCare.sIsTablet) {
			if (!isFromOtherScreen) {
				if (mCurSelPosition == -1) {
					mAlertListView.setItemChecked(0, true);
					onListItemClick(mAlertListView, null, 0, 0);

				} else if (mCurSelPosition >= 0
						&& mCurSelPosition < mAlertList.size()) {
					mAlertListView.setItemChecked(mCurSelPosition, true);
					mAlertListView.smoothScrollToPosition(mCurSelPosition);
					mAlertListView.setSelection(mCurSelPosition);
				}
			} else if (mAlertList != null
					&& mPatientInfo.getPatientId() != null) {
				// When arriving from another screen, the first alert whose patient ID matches,
				// ignoring case, becomes the selection.
				int iIndex = 0;
				for (Alert alertbean : mAlertList) {
					if (alertbean.getPatient().getPatientId()
							.equalsIgnoreCase(mPatientInfo.getPatientId())) {
						mCurSelPosition = iIndex;
						mAlertListView.setItemChecked(iIndex, true);
						mAlertListView.setSelection(mCurSelPosition);
						break;
					}
					iIndex++;
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is registered in onResume and removed here, so new-alert events reach only
		// a resumed fragment.
		MCController.getInstance().removeAlertViewListener(mAlertViewListener);
	}

	/*
	 * Initialize the Screen Views
	 */
	private void initViews() {
		getView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

		// Getting MCF Helper Instance
		mcfHelper = MCFHelper.getInstance(actContext);

		/* Get List view instance for Alert List */
		mAlertListView = getListView();

		// Getting MCF Helper Instance
		mcfHelper = MCFHelper.getInstance(actContext);

		/* Set pull to refresh listener */
		swipeLayout = (SwipeRefreshLayout) actContext
				.findViewById(R.id.swipe_layout);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout
				.setColorSchemeResources(android.R.color.holo_blue_bright,
						android.R.color.holo_green_light,
						android.R.color.holo_orange_light,
						android.R.color.holo_red_light);

		Common.initQuickAccess(5, actContext,
				false);
	}

	/**
	 * Function to return Recent Alerts which names contains passed searched
	 * string text
	 * 
	 * @param query
	 *            Search string
	 */
	private ArrayList<Alert> searchAlerts(String query) {
		ArrayList<Alert> searchedAlertList = new ArrayList<>();

		for (Alert alertObj : mAlertList) {
			String alertName;
			EChartPatient patientObj = alertObj.getPatient();

			// To lower case the comparator string and check if patient name
			// contains keyword or not
			alertName = patientObj.getFirstName() + "," + patientObj.getLastName()
					+ alertObj.getReplyToFirstName()
					+ alertObj.getReplyToLastName();
			// The query must already be lowercase; both callers lowercase it. Patient first and
			// last names are joined with a comma and the reply-to names with nothing, so a query
			// can match across that join.
			if (alertName.toLowerCase().contains(query))
				searchedAlertList.add(alertObj);
		}

		return searchedAlertList;
	}

	/**
	 * Function to bind List view with the given alert list
	 * 
	 * @param alertResultList
	 *            Alert Items to show
	 */
	private void showAlertList(List<Alert> alertResultList) {
		if (alertResultList.size() > 0)
			mAlertListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		else {
			// If no Alert Items available, add a placeholder Alert carrying
			// the "no alerts" label
			alertResultList = new ArrayList<Alert>();
			Alert alertBean = new Alert();

			EChartPatient patientBean = new EChartPatient();
			String mLblNoAlerts=actContext.getString(R.string.lbl_no_alerts);
			patientBean.setFirstName(mLblNoAlerts);
			alertBean.setPatient(patientBean);
			alertResultList.add(alertBean);

		}

		List<Alert> recentAlerts = alertResultList;
		ArrayList<Alert> removeArchivedAlerts = new ArrayList<>();

		for (Alert alert : recentAlerts) {
			if (alert.getArchived() == 1) {
				removeArchivedAlerts.add(alert);
			}
		}

		// recentAlerts is the caller's own list, not a copy, so archived entries are removed in
		// place from mAlertList or mSearchAlertList. This keeps a list position matching the
		// adapter row that onListItemClick looks up.
		recentAlerts.removeAll(removeArchivedAlerts);
		removeArchivedAlerts.clear();

		mAlertListView.setVisibility(View.VISIBLE);
		swipeLayout.setVisibility(View.VISIBLE);

		mAlertListAdapter = new MCAlertListAdapter(actContext, recentAlerts,
				this, 1, this);

		mAlertListView.setAdapter(mAlertListAdapter);

		try {
			// The archived-thread map is reloaded before the footer count is read. If storage is
			// unavailable, the previous map is kept.
			MCController.getInstance().mArchivedAlertsThreads = MobileCare
					.getMCStorage().getArchivedAlertThreadsMap();
		} catch (UnavailableStorageException e) {
			e.printStackTrace();
		}

		if (footerViewArchival == null) {
			LayoutInflater factory = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerViewArchival = factory.inflate(R.layout.alert_list_footer, null);
			FrameLayout footerArchiveTap = (FrameLayout) footerViewArchival.findViewById(R.id.footer);
			footerArchiveTap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The footer is detached before switching views so it does not stay under the
					// archived list.
					mAlertListView.removeFooterView(footerViewArchival);
					showArchivedAlertsList();
				}
			});
		}
		// The footer view is inflated once and reused. It is always detached first and then
		// re-added only when needed, so repeated calls never attach it twice.
		mAlertListView.removeFooterView(footerViewArchival);

		// The footer appears only when at least one archived thread exists. For example, 3 entries
		// in the map put 3 into the archived_alerts_with_count label.
		if (MCController.getInstance().mArchivedAlertsThreads.size() > 0) {
			TextView tvTitle = (TextView) footerViewArchival.findViewById(R.id.footer_text_view);
			tvTitle.setText(actContext.getString(R.string.archived_alerts_with_count,
					MCController.getInstance().mArchivedAlertsThreads.size()));
			mAlertListView.addFooterView(footerViewArchival);
		}
	}

	private void showArchivedAlertsList() {
		try {
			List<Alert> archivedAlerts = MobileCare.getMCStorage().getArchivedAlertsList();
			for (Alert alert : archivedAlerts) {
				MobileCare.getMCStorage().updateAlertAsArchival(alert);
			}
			mAlertListAdapter = new MCAlertListAdapter(actContext, archivedAlerts,
					this, 0, this);


			mAlertListView.setAdapter(mAlertListAdapter);
			if (MobileCare.sIsTablet) {
				// performItemClick goes through onListItemClick, which overwrites mCurSelPosition
				// with 0. The earlier value is saved and restored so that going back to the full
				// list can reselect the prior row.
				int mPreSelPosition = mCurSelPosition;

				mAlertListView.performItemClick(mAlertListView, 0, 0);
				mCurSelPosition = mPreSelPosition;
			}

			if (searchItem != null)
				searchItem.setVisible(false);

			// In archived view, pull-to-refresh only stops the spinner. fetchAlerts puts this
			// fragment back as the refresh listener.
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					swipeLayout.setRefreshing(false);
				}
			});

			// Archived view swaps the menu indicator for a back arrow that returns to the full
			// list. setupNavigationDrawer, run again from fetchAlerts, restores the title and menu
			// indicator.
			if (bar != null) {
				bar.setHomeAsUpIndicator(null);
				bar.setDisplayHomeAsUpEnabled(true);
				bar.setTitle(R.string.archived_alerts);
				toolbar.setNavigationIcon(actContext.getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp));
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goBackToAllAlertsList();
					}
				});
			}
		} catch (UnavailableStorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * To populate the latest alert list
	 */
	public void populateAlerts() {
		// Fetch Alerts from storage
		fetchAlerts();

		mHomeMenuCallBack.onHomeMenuUpdatListener();

		if (mAlertList != null) {
			showAlertList(mAlertList);
		} else {
			Toast.makeText(actContext, getString(R.string.msg_no_alerts_found),
					Toast.LENGTH_LONG).show();
		}

		// Contact status is refreshed in the background after every populate, and the list is
		// rendered again when the task finishes.
		new RefreshContactsTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * fetch Alerts from Storage
	 */
	private void fetchAlerts() {
		// Initialize navigation drawer
		setupNavigationDrawer();

		try {
			swipeLayout.setOnRefreshListener(this);

			if (searchItem != null)
				searchItem.setVisible(true);

			// Get latest Alerts
			mAlertList = MobileCare.getMCStorage().getRecentAlerts();
			showAlertList(mAlertList);

		} catch (UnavailableStorageException e) {
			LogAdapter.trace("fetchAlerts", e);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		MCUtil.performClickVibrate();

		// In search mode an empty result returns here, even though showAlertList displays a
		// placeholder row built in a separate list.
		if (isSearchMode) {
			if (mSearchAlertList.size() <= 0)
				return;
		} else {
			if (mAlertListAdapter.getAlertList().size() <= 0)
				return;
		}

		// Store the selected Item instance
		mCurSelPosition = position;

		Alert alert;

		if (isSearchMode) {
			// The position indexes mSearchAlertList, the same list object that showAlertList
			// handed to the adapter.
			alert = mSearchAlertList.get(position);
		} else {
			alert = mAlertListAdapter.getAlertList().get(position);
		}

		if (MobileCare.sIsTablet) {
			mAlertSelCallBack.onAlertSelect(alert.getPatient());
		} else {
			MCAlertScreen.actionViewAlerts(actContext, alert.getPatient());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_anydoc, menu);

		// Get the SearchView and set the searchable configuration
		searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MCUtil.performClickVibrate();
		switch (item.getItemId()) {

			case android.R.id.home:
				// Hide soft keyboard before passing the header tap on
				MCUtil.hideKeyboard(actContext, mAlertListView);
				mHomeMenuCallBack
						.onHeaderButtonTapListener(R.id.ic_tablet_header_left);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hide soft keyboard after completing search action
		MCUtil.hideKeyboard(actContext, mAlertListView);

		// trim the unnecessary space
		query = query.trim();

		// A query that is blank after trimming only shows a hint and does not change the list or
		// the search mode.
		if (query.length() > 0) {
			mSearchAlertList = new ArrayList<Alert>();

			// get the search result from keyword
			mSearchAlertList = searchAlerts(query.toLowerCase());

			showAlertList(mSearchAlertList);
			isSearchMode = true;
		} else {
			Toast.makeText(actContext, getString(R.string.enter_txt_to_search),
					Toast.LENGTH_SHORT).show();
		}

		// Returning true marks the submit as handled by this listener.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String strQueryText) {
		strQueryText = strQueryText.trim();

		// Clearing the text while searching restores the full list and, on tablets, opens the
		// first row.
		if (strQueryText.length() == 0 && isSearchMode) {
			showAlertList(mAlertList);
			isSearchMode = false;
			searchView.requestFocus();
			if (MobileCare.sIsTablet) {
				mAlertListView.setItemChecked(0, true);
				onListItemClick(mAlertListView, null, 0, 0);

			}

		} else if (strQueryText.length() >= 3) {
			mSearchAlertList = new ArrayList<Alert>();

			// get the search result from keyword
			mSearchAlertList = searchAlerts(strQueryText.toLowerCase());

			showAlertList(mSearchAlertList);
			isSearchMode = true;

			if (MobileCare.sIsTablet) {
				mAlertListView.setItemChecked(0, true);
				onListItemClick(mAlertListView, null, 0, 0);
			}
		}

		// Returning false leaves the SearchView free to apply its default handling of text
		// changes.
		return false;
	}

	@Override
	public void onRefresh() {
		// Pending alerts are fetched first. RefreshContactsTask then reloads the list and stops
		// the spinner in its onPostExecute.
		new RefreshAlertTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onAlertsDeleteSuccess(List<Alert> alertList) {

	}

	@Override
	public void onAlertArchiveSuccess(Alert alert) {
		notifyArchiveAlert(getString(R.string.alert_archived), true);
		populateAlerts();
	}

	@Override
	public void onAlertUnArchiveSuccess(Alert alert) {
		if (mAlertListAdapter != null && mAlertListAdapter.getAlertList() != null
				&& mAlertListAdapter.getAlertList().contains(alert)) {
			mAlertListAdapter.getAlertList().remove(alert);
			mAlertListAdapter.notifyDataSetChanged();
			if (mAlertListAdapter.getAlertList().size() == 0) {
				populateAlerts();
			}
			notifyArchiveAlert(getString(R.string.alert_unarchived), true);
		}
	}

	@Override
	public void onFailure(String errorMsg) {
		notifyArchiveAlert(errorMsg, false);
	}


	private void notifyArchiveAlert(String messageToShow, boolean isSuccess) {

		// Success messages are shown briefly, failures for longer
		int duration = Snackbar.LENGTH_SHORT;

		if (!isSuccess) {
			duration = Snackbar.LENGTH_LONG;
		}

		// The snackbar is anchored to the list view. The action color is green for success and red
		// for failure.
		snackBar = Snackbar.make(mAlertListView, messageToShow, duration);
		if (isSuccess)
			snackBar.setActionTextColor(getResources().getColor(R.color.green));
		else
			snackBar.setActionTextColor(getResources().getColor(R.color.red));
		snackBar.setAction("OK", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				snackBar.dismiss();
			}
		}).show();
	}

	/**
	 * Fetches pending alerts on pull to refresh, then refreshes contacts
	 */
	private class RefreshAlertTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				MCController.getInstance().fetchPendingAlerts(null);
			} catch (NetworkException | IOException | UnavailableStorageException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			new RefreshContactsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Async task to refresh Contact status and the alert list in background
	 */
	public class RefreshContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Update Contact information which associated to AlertList
				ArrayList<String> alertContactId = MobileCare.getMCStorage()
						.getAlertUsers();
				MCController.getInstance().refreshContactStatus(false,
						alertContactId);

			} catch (UnavailableStorageException | NetworkException | IOException | AddressbookException e1) {
				LogAdapter.trace("RefreshContactsTask", e1);
			}

			// Get fresh alert list
			try {
				// The list is replaced on a worker thread and shown only in onPostExecute. If
				// storage fails, the previous list stays.
				mAlertList = MobileCare.getMCStorage().getRecentAlerts();
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// To refresh Header view Alert status information
			mHomeMenuCallBack.onHomeMenuUpdatListener();

			if (swipeLayout != null && swipeLayout.isRefreshing())
				swipeLayout.setRefreshing(false);

			if (mAlertList != null)
				showAlertList(mAlertList);

			if (mHomeMenuCallBack != null) {
				mAlertListView.setItemChecked(mCurSelPosition, true);
			}
		}
	}

	/**
	 * Interface to trigger Header button tap events listener callback
	 */
	public interface OnHomeMenuUpdateListener {

		/* Trigger Home Header button tap event callback */
		void onHeaderButtonTapListener(int buttonId);

		/* status change callback */
		void onHomeMenuUpdatListener();
	}

	/**
	 * Interface to trigger Patient detail screen with selected Alert
	 */
	public interface OnAlertSelectListener {

		/* Trigger alert selection callback */
		void onAlertSelect(EChartPatient patientDetail);
	}

	/**
	 * Custom View Listener to listen MC controller events
	 */
	public class AlertViewListener extends MCViewListener {

		@Override
		public void addNewAlerts(final List<Alert> alertList) {

			// populateAlerts touches views, so the controller callback is moved to the UI thread.
			actContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (alertList != null && mAlertList != null) {
						populateAlerts();
					}

					mHomeMenuCallBack.onHomeMenuUpdatListener();
				}
			});
		}
	}

	public void goBackToAllAlertsList() {
		populateAlerts();
		if (MobileCare.sIsTablet) {
			if (mCurSelPosition >= 0) {
				// The list may have shrunk since the selection was stored. For example, position 4
				// with 3 alerts falls back to 0.
				if (mCurSelPosition >= mAlertList.size())
					mCurSelPosition = 0;
				mAlertListView.performItemClick(mAlertListView,
						mCurSelPosition, 0);
			} else
				mAlertListView.performItemClick(mAlertListView, 0, 0);
		}
	}
}
