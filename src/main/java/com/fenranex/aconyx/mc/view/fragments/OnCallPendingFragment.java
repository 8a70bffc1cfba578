/*
 * Shows one of three on-call schedule lists, chosen by an integer type taken from the fragment
 * arguments. Type 0 reads pending schedules from local storage. Type 3 first asks the controller
 * for incoming switch requests and then reads local storage. Type 4 fetches sent schedules through
 * the controller. onStart reads the type and looks up views once, onResume starts the load and
 * sets titles, and the two AsyncTask classes report back on the UI thread through
 * setOCSchedulePendingList or the empty-list path; while resumed, a MessageViewListener registered
 * with MCController reloads the same list on request, and onPause unregisters it.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCOnCallPending;
import com.fenranex.aconyx.mc.view.helper.McOnCallPendingListAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.oncall.OnCallPendingSchedule;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;

public class OnCallPendingFragment extends ListFragment implements
		View.OnClickListener {

	private static final String TAG = "OnCallPendingFragment";
	private McOnCallPendingListAdapter mOnCallListAdapter;
	private ListView mOnCallPendingList;
	private Activity actContext;
	/**
	 * Selects the list to show, tested as 0, 3 or 4 in onResume and updateList; any other value
	 * loads nothing and sets no title.
	 */
	private int mScheduleType;
	private OnHeaderButtonTapListener mHeaderCallback;
	private RelativeLayout mParentLayout;
	private TextView mTitleRight, mTitleLeft, mTitleCentre;
	private OnOCEmptyListRefreshListener mOcListCallBack;
	private TextView mPendingHeaderText;
	private OnCallFragment.OnSwitchRequestListener mSwitchReqCallBack;
	private OnCallFragment.OnHomeMenuUpdateListener mHomeMenuCallBack;
	private Toolbar toolBar;

	public OnCallPendingFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogAdapter.debug(TAG, "In OnCallPendingFragment");
		return inflater.inflate(R.layout.oncall_pending_screen, container,
				false);
	}

	@Override
	public void onAttach(Activity actContext) {
		super.onAttach(actContext);
		this.actContext = actContext;
		// Each listener is optional; the host activity may not implement it
		try {
			// A failed cast leaves the field null, and the tablet-only paths in
			// showPendingSchedulesList, GetOnCallSendSchedule and onClick call mOcListCallBack and
			// mHeaderCallback directly, so a tablet host must implement those two interfaces.
			mHeaderCallback = (OnHeaderButtonTapListener) actContext;
		} catch (ClassCastException ex) {
		}
		try {
			mOcListCallBack = (OnOCEmptyListRefreshListener) this.actContext;
		} catch (ClassCastException ex) {
		}
		try {
			mSwitchReqCallBack = (OnCallFragment.OnSwitchRequestListener) this.actContext;
		} catch (ClassCastException ex) {
		}
		try {
			mHomeMenuCallBack = (OnCallFragment.OnHomeMenuUpdateListener) this.actContext;
		} catch (ClassCastException ex) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The arguments are read on every start, so the schedule type always matches whatever
		// arguments were set before the fragment was added.
		Bundle savedInstanceState = getArguments();
		if (savedInstanceState != null) {
			extractDataFromBundle(savedInstanceState);
		}
		// initViews assigns mOnCallPendingList as its last step, so this guard makes the view
		// lookup run only on the first start of this instance.
		if (mOnCallPendingList == null) {
			initViews();
		}
		// clear the oncall pending notification
		MCController.getInstance().cancelOCSPNotification(actContext);
	}

	/**
	 * Views are found through the activity rather than the fragment's own view, which works
	 * because by onStart the inflated layout is attached to the activity. The header title fields
	 * and their click listeners are set only on tablets; on phones these fields stay null and
	 * onResume titles the toolbar instead.
	 */
	private void initViews() {
		initToolbar();

		if (MobileCare.sIsTablet) {
			mTitleLeft = ((TextView) actContext
					.findViewById(R.id.ic_oncall_header_left));
			if (MobileCare.sIsTablet) {
				mTitleLeft.setBackgroundResource(R.drawable.ic_menu_white_black_24dp);
				mPendingHeaderText = ((TextView) actContext
						.findViewById(R.id.oncall_pending_text));
			}
			else {
				Drawable myIcon = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
				mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(myIcon, null, null, null);
				mTitleLeft.setCompoundDrawablePadding(10);
			}
			mTitleLeft.setOnClickListener(this);

			mTitleCentre = ((TextView) actContext
					.findViewById(R.id.ic_oncall_header_centre));

			mTitleRight = ((TextView) actContext
					.findViewById(R.id.ic_oncall_header_right_most));
			mTitleRight.setOnClickListener(this);

			mParentLayout = ((RelativeLayout) actContext
					.findViewById(R.id.ic_oncall_parent_header_layout));

			if (MobileCare.sIsTablet) {
				mTitleRight.setBackgroundResource(R.drawable.ic_filter_list_white_black_24dp);
			}
		}

		mOnCallPendingList = getListView();
	}

	private void initToolbar() {
		// A layout without this toolbar skips the action-bar setup; when the toolbar is present,
		// the host activity must be an MCOnCallPending for the casts below to succeed.
		toolBar = (Toolbar) actContext.findViewById(R.id.toolbar);
		if (toolBar == null) {
			return;
		}
		toolBar.setTitleTextColor(getResources().getColor(R.color.white));
		((MCOnCallPending)getActivity()).setSupportActionBar(toolBar);
		((MCOnCallPending)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((MCOnCallPending)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_black_24dp);
	}

	public void extractDataFromBundle(Bundle bundle) {
		// Bundle.getInt returns 0 for a missing key, so arguments without oc_schedule_type select
		// the local pending list.
		mScheduleType = bundle.getInt("oc_schedule_type");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading starts on every resume, so coming back to this screen always reloads the list
		// for the current type.
		if (mScheduleType == 3) {
			/*
			 * Retrieve the incoming switch requests from server, then show the
			 * pending schedules
			 */
	    new GetIncomingSwitchRequests().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			if (MobileCare.sIsTablet) {
				mTitleCentre.setText(R.string.lbl_clinical_oncall);
				mPendingHeaderText.setText(R.string.oncall_pending);
			}
			else {
				toolBar.setTitle(R.string.oncall_pending);
			}
		} else if (mScheduleType == 0) {
			/*
			 * Retrieve the pending schedules from local DB.
			 */
			showPendingSchedulesList();
			if (MobileCare.sIsTablet) {
				mTitleCentre.setText(R.string.lbl_clinical_oncall);
				mPendingHeaderText.setText(R.string.oncall_pending);
			}
			else {
				toolBar.setTitle(R.string.oncall_pending);
			}
		} else if (mScheduleType == 4) {
			/*
			 * Retrieve the sent schedules from server
			 */
			new GetOnCallSendSchedule().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			if (MobileCare.sIsTablet) {
				mTitleCentre.setText(R.string.lbl_clinical_oncall);
				mPendingHeaderText.setText(R.string.oncall_sent);
			}
			else {
				toolBar.setTitle(R.string.oncall_sent);
			}
		}
		// While this listener is registered, every refreshView call from the controller reruns
		// updateList for the current schedule type.
		MCController.getInstance().setOCSViewListener(new MessageViewListener());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MCController.getInstance().removeOCSViewListener();
		
	}

	/**
	 * A new adapter is built for every load rather than updating the previous one, and the
	 * schedule type and switch-request callback are handed through to it.
	 */
	private void setOCSchedulePendingList(ArrayList<OnCallPendingSchedule> schedules) {
		// Use the McOnCallPendingListAdapter to display this list on the
		// screen.
		mOnCallListAdapter = new McOnCallPendingListAdapter(actContext,
				schedules, mScheduleType, mSwitchReqCallBack);
		mOnCallPendingList.setAdapter(mOnCallListAdapter);
		mOnCallListAdapter.notifyDataSetChanged();
		//also update the oncall notification badge icon
		MCController.getInstance().updateNotificationBadge();
	}

	/**
	 * Repeats the per-type load from onResume but leaves the titles alone; MessageViewListener
	 * calls it on the UI thread.
	 */
	private void updateList() {
		//re-load schedules
		if (mScheduleType == 3) {
			new GetIncomingSwitchRequests().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (mScheduleType == 0) {
			showPendingSchedulesList();
		} else if (mScheduleType == 4) {
			new GetOnCallSendSchedule().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Reads local storage on the calling thread, which is the UI thread from onResume, updateList
	 * and onPostExecute.
	 */
	private void showPendingSchedulesList() {
		ArrayList<OnCallPendingSchedule> schedules = getPendingSwitchSchedule();
		// An empty result, including the empty list returned when storage is unavailable, shows a
		// toast and then either asks a tablet host to refresh or closes the activity on a phone.
		if (schedules.size() > 0) {
			setOCSchedulePendingList(schedules);
		} else {
			Toast.makeText(actContext, R.string.no_pending_oc_found,
					Toast.LENGTH_LONG).show();
			if (MobileCare.sIsTablet) {
				mOcListCallBack
						.onOCEmptyListRefreshListener();				
			} else {
				// When this activity is the root of its task, finishing alone would leave no
				// screen beneath it in the task, so the home screen is started first.
				if(actContext.isTaskRoot()){
					MCUtil.showHomeScreen(actContext, "MCOnCallPending");
					actContext.finish();
				} else{
					actContext.finish();
				}
			}
		}
	}

	/*
	 * Interface to send back the button pressed events in the header
	 */
	public interface OnHeaderButtonTapListener {

		public void OnHeaderButtonTapped(int buttonType, int viewWidth,
				int xOffset, int yOffset);
	}

	/*
	 * Interface to refresh the list if there are no more OC schedules left.
	 */
	public interface OnOCEmptyListRefreshListener {
		public void onOCEmptyListRefreshListener();
	}

	public ArrayList<OnCallPendingSchedule> getPendingSwitchSchedule() {
		// Starting from an empty list means a storage failure still yields an empty list for the
		// caller rather than an exception.
		ArrayList<OnCallPendingSchedule> schedules = new ArrayList<OnCallPendingSchedule>();
		try {
			schedules = MobileCare.getMCStorage()
					.getOnCallPendingSchedules();
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("getPendingSwitchSchedule", e);
		}
		return schedules;
	}
	
	public class MessageViewListener extends MCViewListener {
		@Override
		public void refreshView() {
			// The reload is posted to the activity's UI thread because updateList touches views,
			// shows toasts and starts AsyncTasks.
			actContext.runOnUiThread(new Runnable() {
				public void run() {
				  updateList();	
				}
			});
		}
	}
	/**
	 * The controller's incoming switch request fetch runs in the background and returns nothing
	 * here; onPostExecute then shows whatever showPendingSchedulesList reads from local storage,
	 * also after a failure.
	 */
	public class GetIncomingSwitchRequests extends AsyncTask<Void, Void, Void> {
		private MCCustomProgressDialog mPopulateOCSchedules;
		private int errorCode = 0;
		private String errorMessage = null;
		private boolean isDialogVisible = true;

		@Override
		protected Void doInBackground(Void... params) {
				try {
					MCController
							.getInstance().getIncomingSwitchSchedule(false);
				} catch (NetworkException e) {
					e.printStackTrace();
					// errorCode stays 0 for both failures in this task, so onPostExecute shows the
					// server connection error text followed by the reason label and a word such as
					// NetworkException.
					errorCode = 0;
					errorMessage = "NetworkException";
					// After a session timeout this flag keeps onPostExecute from dismissing the
					// progress dialog.
					if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR)
						isDialogVisible = false;
				} catch (IOException e) {
					e.printStackTrace();
					errorCode = 0;
					errorMessage = "UnknownHostException";
				}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (null != errorMessage) {
				if (errorCode > 0) {
					Toast.makeText(
							actContext,
							actContext.getString(R.string.oc_send_fetch_error)
									+ "\n"
									+ actContext
											.getString(R.string.errorCode)
									+ " " + errorCode
									+ actContext
											.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(
							actContext,
							actContext.getString(R.string.server_connection_error)
									+ actContext
											.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG)
							.show();
				}

			}
			
			// The dialog is dismissed before showPendingSchedulesList, because that call may
			// finish the activity.
			if (isDialogVisible && null != mPopulateOCSchedules
					&& mPopulateOCSchedules.isShowing()) {
				mPopulateOCSchedules.dismiss();
			}
			
			showPendingSchedulesList();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null != mPopulateOCSchedules && mPopulateOCSchedules.isShowing()) {
				return;
			}
			mPopulateOCSchedules = new MCCustomProgressDialog(
					actContext, false, R.string.populate_oc_pending_schedule_progress);
			mPopulateOCSchedules.show();
		}
	}
	
	/**
	 * Fetches the sent schedules through the controller and shows the returned list directly,
	 * without reading local storage.
	 */
	public class GetOnCallSendSchedule extends
			AsyncTask<Void, Void, ArrayList<OnCallPendingSchedule>> {
		private MCCustomProgressDialog mPopulateOCSchedules;
		private int errorCode = 0;
		private String errorMessage = null;
		private boolean isDialogVisible = true;

		@Override
		protected ArrayList<OnCallPendingSchedule> doInBackground(Void... params) {
			// Starting from an empty list means any caught exception returns an empty list, which
			// onPostExecute treats as no sent schedules.
			ArrayList<OnCallPendingSchedule> schedules = new ArrayList<OnCallPendingSchedule>();
			try {
				schedules = MCController.getInstance()
						.getSendOncallScheduleSwitch();
			} catch (NetworkException e) {
				e.printStackTrace();
				errorCode = 0;
				errorMessage = "NetworkException";
				if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR)
					isDialogVisible = false;
			} catch (IOException e) {
				e.printStackTrace();
				errorCode = 0;
				errorMessage = "UnknownHostException";
			} catch (AddressbookException e) {
				e.printStackTrace();
				// Only this failure sets errorCode above 0, which selects the longer toast: fetch
				// error text, a newline, the errorCode label, 1, the reason label and
				// AddressBookException.
				errorCode = 1;
				errorMessage = "AddressBookException";
			}

			return schedules;
		}

		@Override
		protected void onPostExecute(ArrayList<OnCallPendingSchedule> result) {
			super.onPostExecute(result);
			if (null != errorMessage) {
				if (errorCode > 0) {
					Toast.makeText(
							actContext,
							actContext.getString(R.string.oc_send_fetch_error)
									+ "\n"
									+ actContext
											.getString(R.string.errorCode)
									+ " " + errorCode
									+ actContext
											.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(
							actContext,
							actContext.getString(R.string.server_connection_error)
									+ actContext
											.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG)
							.show();
				}

			}
			// A failed fetch leaves the list empty, so the error toast above is followed here by
			// the no-sent-schedules toast and the empty-list handling.
			if (result != null && result.size() > 0) {
					setOCSchedulePendingList(result);
				} else {
				Toast.makeText(actContext,
				R.string.no_send_oc_found,
				Toast.LENGTH_LONG).show();
				if (MobileCare.sIsTablet) {
					mOcListCallBack.onOCEmptyListRefreshListener();
				} else {
					// Unlike showPendingSchedulesList, this phone path finishes the activity
					// without first checking isTaskRoot.
					actContext.finish();
				}
			}
			// Dismissal comes after the list handling here, so the dialog is still showing when
			// setOCSchedulePendingList runs or finish is called.
			if (isDialogVisible && null != mPopulateOCSchedules	&& mPopulateOCSchedules.isShowing()) {
				mPopulateOCSchedules.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null != mPopulateOCSchedules
					&& mPopulateOCSchedules.isShowing()) {
				return;
			}
			mPopulateOCSchedules = new MCCustomProgressDialog(
					actContext, false, R.string.populate_oc_sent_schedule_progress);
			mPopulateOCSchedules.show();
		}
	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		int id = v.getId();
		if (id == R.id.ic_oncall_header_left) {
			if(MobileCare.sIsTablet){
			mHeaderCallback.OnHeaderButtonTapped(
					R.id.ic_oncall_header_left, 0, 0, 0);
			} else{
					actContext.finish();
			}
		} else if (id == R.id.ic_oncall_header_right_most) {
			if(MobileCare.sIsTablet){
			// Computes position values for the host. x is the header layout's left edge in window
			// coordinates, y is the bottom edge of the right-most button, and viewWidth is the
			// layout's width. For a layout at window x 0 spanning left 0 to right 800, and a
			// button at window y 90 with height 48, the callback receives 800, 0 and 138.
			int[] location = new int[2];
			mParentLayout.getLocationInWindow(location);

			int[] posRight = new int[2];
			mTitleRight.getLocationInWindow(posRight);

			Point point = new Point();
			point.x = location[0];
			point.y = posRight[1] + mTitleRight.getHeight();
			int viewWidth = mParentLayout.getRight() - mParentLayout.getLeft();

			mHeaderCallback.OnHeaderButtonTapped(
					R.id.ic_oncall_header_right_most, viewWidth, point.x,
					point.y);
			}
		}
	}
}
