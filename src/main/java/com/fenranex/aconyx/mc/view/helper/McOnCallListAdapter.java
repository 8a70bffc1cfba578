/*
 * Lists on-call schedules, one row per OnCallSchedule, and lets the user act on each row: request
 * a switch, cancel a pending switch or acknowledge an answered one. getView recycles rows through
 * an OnCallListHolder stored in the view tag. bindView fills the shift name and the start and end
 * times, and setwsitchStatus picks the status label and the action label from the schedule's
 * switch status. The click handler then chooses the action by comparing the action label's text,
 * so the labels set in setwsitchStatus and the strings checked in onClick must stay in step.
 * Cancel and acknowledge run as AsyncTasks on the thread pool that call MCController and show a
 * progress dialog; on success they either notify the refresh listener or reopen the on-call
 * screen.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCStaticClasses.OnCallListHolder;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.fragments.OnCallFragment.OnContactSelectListener;
import com.fenranex.aconyx.mc.view.fragments.OnCallFragment.OnOCListRefreshListener;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.oncall.OnCallSchedule;

import java.io.IOException;
import java.util.ArrayList;

public class McOnCallListAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final ArrayList<OnCallSchedule> mData;
	private LayoutInflater inflater = null;
	/**
	 * Optional; when set, a successful cancel or acknowledge asks the host to refresh the list
	 * instead of reopening the on-call screen.
	 */
	private OnOCListRefreshListener mOcListCallBack;
	/**
	 * Optional; when set, the Switch action hands the schedule id to this listener instead of
	 * opening MCAllContact.
	 */
	private OnContactSelectListener mContactSelCallBack;

	public McOnCallListAdapter(Activity mActivity, ArrayList<OnCallSchedule> mData, OnOCListRefreshListener mCallBack,OnContactSelectListener mCallBack2) {
		this.mData = mData;
		this.mActivity = mActivity;
		this.mOcListCallBack =mCallBack;
		this.mContactSelCallBack=mCallBack2;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (mData != null) {
			return mData.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Captured as final so the click listener created below acts on this row's schedule; the
		// listener is replaced each time the view is bound to another row.
		final OnCallSchedule ocScheduleRowData = mData.get(position);

		OnCallListHolder listRowHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.oncall_list_row, null);
		}
		// The holder is kept in the view tag; a row without one gets its views looked up once by
		// initializeView before bindView writes to them.
		listRowHolder = (OnCallListHolder) convertView.getTag();
		if (listRowHolder == null) {
			listRowHolder = new OnCallListHolder();
			initializeView(listRowHolder, convertView);
		}
		bindView(listRowHolder, ocScheduleRowData);

		final OnCallListHolder finallistRowHolder = listRowHolder;
		// A new listener is set on every bind, so a recycled row never keeps a listener pointing
		// at the schedule it showed before.
		listRowHolder.onCallSwitchOption.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						MCUtil.performClickVibrate();
						// The action is chosen from the label text that setwsitchStatus wrote,
						// compared case-insensitively; a label matching none of the three strings
						// does nothing on click.
						if (finallistRowHolder.onCallSwitchOption.getText()
								.toString()
								.equalsIgnoreCase(mActivity.getString(R.string.lbl_switch))) {
							if(null!=mContactSelCallBack){
								mContactSelCallBack.onContactSelectListener(ocScheduleRowData.getScheduleId());
							}
							else{
							// With no contact-select listener, opens the contact screen with this
							// activity's class name, the code 5 and the schedule id.
							MCAllContact.actionMCAllContact(
									mActivity,
									mActivity.getClass().getName(),
									5,
									ocScheduleRowData.getScheduleId());
							}
						} else if (finallistRowHolder.onCallSwitchOption
								.getText()
								.toString()
								.equalsIgnoreCase(mActivity.getString(R.string.cancel))) {
							// Status 0 (pending) shows Cancel; cancelling runs on the thread pool
							// with the schedule id as its only parameter.
							new CancelShedule()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											ocScheduleRowData.getScheduleId());
						} else if (finallistRowHolder.onCallSwitchOption
								.getText()
								.toString()
								.equalsIgnoreCase(mActivity.getString(R.string.ok))) {
							// Statuses 1 and 2 show OK; the acknowledgement sends the schedule's
							// current switch status along with its id.
							new AckScheduleResponse(ocScheduleRowData
									.getSwitchStatus())
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											ocScheduleRowData.getScheduleId());
						}

					}
				});
		return convertView;
	}

	private void bindView(OnCallListHolder finallistRowHolder,
			OnCallSchedule ocScheduleRowData) {
		finallistRowHolder.onCallShiftName.setText(ocScheduleRowData
				.getShiftName());

		// Each time line reads as the label, the date, a comma and the time; the end label gets an
		// explicit space, while the from label is used as is.
		finallistRowHolder.onCallScheduleStart.setText(mActivity
				.getString(R.string.from_colon)
				+ MCFHelper.getInstance(mActivity).getOnCallDate(
						ocScheduleRowData.getScheduleStart())
				+ ", "
				+ MCFHelper.getInstance(mActivity).getOnCallTime(
						ocScheduleRowData.getScheduleStart()));

		finallistRowHolder.onCallScheduleEnd.setText(mActivity.getString(R.string.lbl_to)  + " "
				+ MCFHelper.getInstance(mActivity).getOnCallDate(
						ocScheduleRowData.getScheduleEnd())
				+ ", "
				+ MCFHelper.getInstance(mActivity).getOnCallTime(
						ocScheduleRowData.getScheduleEnd()));

		setwsitchStatus(finallistRowHolder, ocScheduleRowData);
	}

	/**
	 * Maps the switch status to the status text, its color and the action label that onClick later
	 * dispatches on: 0 gives pending and Cancel, 1 accepted and OK, 2 declined and OK, -1 Switch
	 * or nothing, and -2 a no-schedule row.
	 */
	private void setwsitchStatus(OnCallListHolder finallistRowHolder,
			OnCallSchedule ocSchedule) {
		switch (ocSchedule.getSwitchStatus()) {
		case 0:
			finallistRowHolder.onCallSwitchStatus.setText(mActivity
					.getString(R.string.lbl_switch_pending));
			finallistRowHolder.onCallSwitchStatus.setTextColor(mActivity
					.getResources().getColor(R.color.dark_yellow));
			finallistRowHolder.onCallSwitchOption.setText(mActivity
					.getString(R.string.cancel));
			break;
		case 1:
			finallistRowHolder.onCallSwitchStatus.setText(mActivity
					.getString(R.string.accepted));
			finallistRowHolder.onCallSwitchStatus.setTextColor(mActivity
					.getResources().getColor(R.color.green));
			finallistRowHolder.onCallSwitchOption.setText(mActivity
					.getString(R.string.ok));
			break;
		case 2:
			finallistRowHolder.onCallSwitchStatus.setText(mActivity
					.getString(R.string.declined));
			finallistRowHolder.onCallSwitchStatus.setTextColor(mActivity
					.getResources().getColor(R.color.red));
			finallistRowHolder.onCallSwitchOption.setText(mActivity
					.getString(R.string.ok));
			break;
		case -1:
			finallistRowHolder.onCallSwitchStatus.setText("");
			// A switch is offered only while the shift has not ended: with the end 1000 ms after
			// now the label is Switch, and with the end already past the label is cleared.
			if(ocSchedule.getScheduleEnd()>System.currentTimeMillis()){
				
				finallistRowHolder.onCallSwitchOption.setText(mActivity
						.getString(R.string.lbl_switch));
				finallistRowHolder.onCallSwitchStatus.setText("");
			}else{
				finallistRowHolder.onCallSwitchOption.setText("");
				finallistRowHolder.onCallSwitchStatus.setText("");
			}
			break;
		// A placeholder row: the shift name field carries the no-schedule message, and the other
		// fields are hidden but keep their space.
		case -2:
			finallistRowHolder.onCallShiftName.setText(mActivity.getString(R.string.no_oc_scheduled));
			finallistRowHolder.onCallSwitchOption.setVisibility(View.INVISIBLE);
			finallistRowHolder.onCallScheduleEnd.setVisibility(View.INVISIBLE);
			finallistRowHolder.onCallScheduleStart.setVisibility(View.INVISIBLE);
			finallistRowHolder.onCallSwitchStatus.setVisibility(View.INVISIBLE);
			break;
		}
		// Applied after the switch, so every status, including values no case matches, gets the
		// same action color.
		finallistRowHolder.onCallSwitchOption
				.setTextColor(mActivity.getResources().getColor(
						R.color.header_bg));
	}

	private void initializeView(OnCallListHolder finallistRowHolder,
			View convertView) {
		finallistRowHolder.onCallShiftName = (TextView) convertView
				.findViewById(R.id.oncall_shift_name);

		finallistRowHolder.onCallScheduleStart = (TextView) convertView
				.findViewById(R.id.oncall_start);

		finallistRowHolder.onCallScheduleEnd = (TextView) convertView
				.findViewById(R.id.oncall_end);

		finallistRowHolder.onCallSwitchStatus = (TextView) convertView
				.findViewById(R.id.oncall_switch_status);

		finallistRowHolder.onCallSwitchOption = (TextView) convertView
				.findViewById(R.id.oncall_switch_option);

		convertView.setTag(finallistRowHolder);
	}

	/**
	 * Cancels a pending switch for the schedule id given to execute. onPreExecute shows a progress
	 * dialog, doInBackground calls MCController on a worker thread, and onPostExecute reports the
	 * result on the UI thread.
	 */
	public class CancelShedule extends
			AsyncTask<String, Void, String> {
		private MCCustomProgressDialog mPopulateContactDialog;
		private int errorCode = 0;
		private String status = null;
		private String errorMessage = null;
		/**
		 * Cleared on a session timeout, so that onPostExecute leaves the progress dialog alone in
		 * that case.
		 */
		private boolean isDialogVisible = true;

		@Override
		protected String doInBackground(String... params) {

			// Either exception leaves status null, which onPostExecute reports as a failure;
			// errorMessage records which of the two was caught.
			try {
				status = MCController.getInstance()
						.cancelSchedule(params[0]);
			} catch (NetworkException e) {
				e.printStackTrace();
				errorCode = 0;
				errorMessage = "NetworkException";
				if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
					isDialogVisible = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				errorCode = 0;
				errorMessage = "UnknownHostException";
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			// A caught exception shows the connection-error toast with its errorMessage, then the
			// failure toast below, since status is still null.
			if (errorMessage != null) {
				if (errorCode > 0) {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.oc_cancel_fail)
									+ "\n"
									+ mActivity.getString(R.string.errorCode)
									+ " " + errorCode
									+ mActivity.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							mActivity,
							mActivity.getString(R.string.server_connection_error)
									+ mActivity.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG).show();
				}
			}
			// Only the exact, case-sensitive result "success" counts. On success the list is
			// refreshed through the listener, or the on-call screen is reopened when no listener
			// is set.
			if (status != null && status.equals("success")) {
				Toast.makeText(mActivity,
						mActivity.getString(R.string.oc_cancel_success),
						Toast.LENGTH_LONG).show();
				if(null!=mOcListCallBack){
					mOcListCallBack.onOCListRefreshListener();
				}else
				MCOnCall.actionOnCall(mActivity, mActivity.getClass().getName());
			}else
				Toast.makeText(mActivity,
						mActivity.getString(R.string.oc_cancel_fail),
						Toast.LENGTH_LONG).show();
			// The dialog is dismissed only if it is still showing and no session timeout was
			// caught.
			if (isDialogVisible && mPopulateContactDialog != null
					&& mPopulateContactDialog.isShowing()) {
				mPopulateContactDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the network call starts; onPostExecute dismisses it.
			if (mPopulateContactDialog == null
					|| !mPopulateContactDialog.isShowing()) {
				mPopulateContactDialog = new MCCustomProgressDialog(mActivity,
						false, R.string.cancel_schedule_progress);
				mPopulateContactDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Acknowledges the answer to a switch request (accepted or declined) for the schedule id given
	 * to execute. It follows the same dialog, error and success handling as CancelShedule, with
	 * acknowledgement messages.
	 */
	public class AckScheduleResponse extends
			AsyncTask<String, Void, String> {
		private MCCustomProgressDialog mPopulateContactDialog;
		private int errorCode = 0;
		private String status = null;
		private String errorMessage = null;
		/**
		 * The status the row showed when OK was tapped, sent to the server with the schedule id.
		 */
		private final int switchStatus;
		private boolean isDialogVisible = true;

		public AckScheduleResponse(int switchStatus) {
			this.switchStatus = switchStatus;
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				status = MCController.getInstance().ackSwitchSchedule(
						params[0], switchStatus);
			} catch (NetworkException e) {
				e.printStackTrace();
				errorCode = 0;
				errorMessage = "NetworkException";
				if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
					isDialogVisible = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				errorCode = 0;
				errorMessage = "UnknownHostException";
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			if (errorMessage != null) {
				if (errorCode > 0) {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.oc_acknowledge_fail)
									+ "\n"
									+ mActivity.getString(R.string.errorCode)
									+ " " + errorCode
									+ mActivity.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							mActivity,
							mActivity.getString(R.string.server_connection_error)
									+ mActivity.getString(R.string.reason)
									+ errorMessage, Toast.LENGTH_LONG).show();
				}
			}
			if (status != null && status.equals("success")) {
				Toast.makeText(mActivity,
						mActivity.getString(R.string.oc_acknowledge_success),
						Toast.LENGTH_LONG).show();
				if(null!=mOcListCallBack){
					mOcListCallBack.onOCListRefreshListener();
				}else
				MCOnCall.actionOnCall(mActivity, mActivity.getClass().getName());
			}else
				Toast.makeText(mActivity,
						mActivity.getString(R.string.oc_acknowledge_fail),
						Toast.LENGTH_LONG).show();

			if (isDialogVisible && mPopulateContactDialog != null
					&& mPopulateContactDialog.isShowing()) {
				mPopulateContactDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mPopulateContactDialog == null
					|| !mPopulateContactDialog.isShowing()) {
				mPopulateContactDialog = new MCCustomProgressDialog(mActivity,
						false, R.string.ack_schedule_progress);
				mPopulateContactDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
}
