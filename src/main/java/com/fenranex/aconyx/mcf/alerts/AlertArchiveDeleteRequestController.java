/*
 * Runs one alert request as an AsyncTask. onPreExecute shows a progress dialog on the main thread.
 * doInBackground calls the server through AlertAdapter and changes local storage only after the
 * server reports success. onPostExecute dismisses the dialog, calls at most one listener method
 * and refreshes the badge. The error text is set in the background and read on the main thread
 * afterwards, an order that AsyncTask keeps.
 */
package com.fenranex.aconyx.mcf.alerts;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Archives or unarchives the thread of one alert, or deletes a set of alerts, on the server and then
 * in local storage, showing a progress dialog meanwhile. The listener hears the outcome on the main
 * thread.
 */
public class AlertArchiveDeleteRequestController extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "AlertArchiveDeleteRequestController";

	public static final int REQUEST_ARCHIVE = 1;
	public static final int REQUEST_UNARCHIVE = 2;
	public static final int REQUEST_DELETE = 3;

	private final Activity mActivity;
	private final int mRequestType;
	private final OnAlertArchiveDeleteListener mListener;
	private final Alert mAlert;
	private final List<Alert> mAlerts;
	private MCCustomProgressDialog mProgressDialog;
	private String mErrorMessage;

	/**
	 * @param requestType REQUEST_ARCHIVE or REQUEST_UNARCHIVE (with alert) or REQUEST_DELETE (with
	 *                    alerts)
	 */
	public AlertArchiveDeleteRequestController(Activity activity, int requestType,
			OnAlertArchiveDeleteListener listener, Alert alert, List<Alert> alerts) {
		mActivity = activity;
		mRequestType = requestType;
		mListener = listener;
		mAlert = alert;
		// Copies the list so that later changes by the caller do not alter which alerts are sent,
		// deleted and reported; a null list stays null.
		mAlerts = alerts != null ? new ArrayList<Alert>(alerts) : null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Any request type other than delete or archive gets the unarchive text.
		int messageId = mRequestType == REQUEST_DELETE ? R.string.delete_alert_progress
				: (mRequestType == REQUEST_ARCHIVE ? R.string.archive_alert_progress : R.string.unarchive_alert_progress);
		mProgressDialog = new MCCustomProgressDialog(mActivity, false, messageId);
		mProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		AlertAdapter adapter = MCController.getInstance().getAlertAdapter();
		boolean success = false;
		try {
			if (mRequestType == REQUEST_DELETE) {
				// A null or empty list sends nothing, leaves success false and ends in the delete
				// failure message.
				if (mAlerts != null && !mAlerts.isEmpty()) {
					success = adapter.deleteAlert(mAlerts);
					if (success) {
						// Local rows are removed only after the server has deleted the alerts.
						MobileCare.getMCStorage().deleteAlerts(mAlerts);
					}
				}
			} else if (mAlert != null) {
				boolean archive = mRequestType == REQUEST_ARCHIVE;
				success = adapter.archiveUnArchiveAlertThread(mAlert.getId(), archive);
				if (success) {
					// Changes the caller's Alert in place, so the object handed to the listener
					// already shows the new archived value.
					mAlert.setArchived(archive ? 1 : 0);
					MobileCare.getMCStorage().updateAlertAsArchival(mAlert);
				}
			}
		} catch (NetworkException | IOException | UnavailableStorageException e) {
			LogAdapter.trace(TAG, e);
		}
		if (!success) {
			// Delete failures get their own text; archive and unarchive failures share one.
			mErrorMessage = mActivity.getString(mRequestType == REQUEST_DELETE ? R.string.alert_delete_failed
					: R.string.alert_archive_failed);
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Without a listener the method returns here, before the badge update.
		if (mListener == null) {
			return;
		}
		if (!success) {
			mListener.onFailure(mErrorMessage);
		} else if (mRequestType == REQUEST_DELETE) {
			mListener.onAlertsDeleteSuccess(mAlerts);
		} else if (mRequestType == REQUEST_ARCHIVE) {
			mListener.onAlertArchiveSuccess(mAlert);
		} else {
			mListener.onAlertUnArchiveSuccess(mAlert);
		}
		// Runs after a success callback and after a failure callback alike.
		MCController.getInstance().updateNotificationBadge();
	}
}
