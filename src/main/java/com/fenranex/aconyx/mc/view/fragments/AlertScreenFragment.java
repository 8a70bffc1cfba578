/*
 * Shows one patient's alerts in a list whose header carries the patient's details and whose footer
 * holds a load-more control, and lets the user select alerts and delete them. onStart reads the
 * patient from the fragment arguments and builds the views once. It then loads alerts from local
 * storage and starts background tasks that fetch from the network, acknowledge unread alerts and
 * refresh sender availability. Each task finishes by re-reading local storage and rebuilding the
 * adapter through showAlertsList. The select-all and delete controls and the adapter callbacks
 * share alertListforDelete as the current selection. Controller listeners are registered in
 * onResume and removed in onPause.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCAlertAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.alerts.Alert;
import com.fenranex.aconyx.mcf.alerts.AlertArchiveDeleteRequestController;
import com.fenranex.aconyx.mcf.alerts.OnAlertArchiveDeleteListener;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment to display all the alerts of a particular patient.
 */
public class AlertScreenFragment extends Fragment {

	private static final String TAG = "AlertScreenFragment";
	/**
	 * Alerts currently shown, newest first after sortByTime; each load replaces it with a fresh
	 * list read from local storage.
	 */
	private ArrayList<Alert> mAlertsList = new ArrayList<Alert>();

	private MCAlertAdapter mAlertListAdapter;
	private AlertViewListener mAlertViewListener;
	private AlertSenderRefreshListener mAutoRefreshListener;
	private MCFHelper mcfHelper;
	private ListView mAlertsListView;
	private CardView mListHeaderView;
	private FrameLayout mListFooterView;
	private TextView mMoreAlerts;
	/**
	 * Set by the load-more click to the number of alerts already loaded; showAlertsList later
	 * scrolls the list to this position.
	 */
	private int startIndex;
	private ProgressBar mLoadMoreProgress;
	private Snackbar snackBar;

	private String mPatientId;
	private EChartPatient mPatientInfo;
	private MCPatientAvatarDownloader patientAvtarDownloader;
	private Toolbar toolbar;
	private ImageView patientAvatar;
	private OnUpdateAlertListener mAlertUpdateListener;
	private MCAlertAdapter.AlertAttachmentClickListener attachmentClickListener;
	private TextView selectAllTv, deleteSelectedAlertTv;
	private LinearLayout alertParentLayout;
	/**
	 * Host activity captured in onAttach; the click handlers, dialogs and view lookups below all
	 * depend on it being set first.
	 */
	private Activity actContext;
	/**
	 * Alerts the user has ticked for deletion. While it is non-empty, showAlertsList keeps the
	 * current adapter so the selection is not lost.
	 */
	List<Alert> alertListforDelete = new ArrayList<Alert>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.alert_details_screen, container, false);
		toolbar = (Toolbar) parent.findViewById(R.id.secondary_toolbar);
		selectAllTv = (TextView) parent.findViewById(R.id.selectAll);
		deleteSelectedAlertTv = (TextView) parent.findViewById(R.id.deleteSelectedAlert);
		selectAllTv.setVisibility(View.GONE);
		deleteSelectedAlertTv.setVisibility(View.GONE);
		toolbar.setTitle(R.string.alert_setting);
		// Tablets get no back arrow; on phones the arrow finishes the host activity.
		if (!MobileCare.sIsTablet) {
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					actContext.finish();
				}
			});
		}
		selectAllTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAlertListAdapter != null && mAlertListAdapter.getAlertList().size() > 0) {
					// The button's current label decides the action: while it reads "select all"
					// it selects everything, otherwise it clears the selection.
					if (selectAllTv.getText().toString().equalsIgnoreCase(getString(R.string.select_all))) {
						for (Alert alert : mAlertListAdapter.getAlertList()) {
							alert.setSlectedForDelete(true);
						}
						// Clearing before addAll avoids duplicates when some alerts were already
						// ticked one by one.
						alertListforDelete.clear();
						alertListforDelete.addAll(mAlertListAdapter.getAlertList());
						selectAllTv.setText(actContext.getString(R.string.un_select_all));
						deleteSelectedAlertTv.setVisibility(View.VISIBLE);

						deleteSelectedAlertTv.setText(actContext.getString(R.string.Delete_selected) + " ("
								+ (alertListforDelete.size()) + ")");
					} else {
						for (Alert alert : mAlertListAdapter.getAlertList()) {
							alert.setSlectedForDelete(false);
						}
						selectAllTv.setText(actContext.getString(R.string.select_all));
						alertListforDelete.clear();
						deleteSelectedAlertTv.setVisibility(View.GONE);
						// Unselecting everything also hides the select-all control; the adapter's
						// select callback shows it again on the next tick.
						selectAllTv.setVisibility(View.GONE);
						deleteSelectedAlertTv.setText(actContext.getString(R.string.Delete_selected));
					}
					mAlertListAdapter.notifyDataSetChanged();
				}
			}
		});

		deleteSelectedAlertTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAlertListAdapter != null && mAlertListAdapter.getAlertList().size() > 0) {
					if (alertListforDelete.size() > 0) {
						// If every listed alert is selected, only an info dialog is shown and
						// nothing is deleted, so this path cannot empty the list.
						if (alertListforDelete.size() == mAlertListAdapter.getAlertList().size()) {
							final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_INFO, false,
									R.string.delete_alert, R.string.last_delete_alert);
							alertDialog.setConfirmationText(R.string.ok);
							alertDialog.setOnConfirmationListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									MCUtil.performClickVibrate();
									alertDialog.dismiss();
								}
							});
							alertDialog.show();
						} else {
							new AlertDialog.Builder(actContext)
									.setMessage(actContext.getString(R.string.are_you_sure_for_delete_alerts))
									.setPositiveButton(R.string.yes, (dialog, which) -> {
                                        // The adapter's archival listener receives the result, so
                                        // onAlertsDeleteSuccess or onFailure below updates the
                                        // list and shows the snackbar.
                                        AlertArchiveDeleteRequestController acdc = new AlertArchiveDeleteRequestController(actContext,
                                                3, mAlertListAdapter.onAlertArchivalListener, null, alertListforDelete);
                                        acdc.execute();
                                        dialog.dismiss();
                                    }).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).show();
						}

					} else {
						Toast.makeText(actContext, actContext.getString(R.string.please_select_atleast_one_alert),
								Toast.LENGTH_LONG).show();
					}

				}
			}
		});
		LogAdapter.debug(TAG, "In AlertScreenFragment ");
		return parent;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts are optional: the host may implement either interface, both or neither, and a
		// missing one leaves its field null.
		actContext = activity;
		try {
			mAlertUpdateListener = (OnUpdateAlertListener) actContext;
		} catch (ClassCastException ex) {
			// do nothing
		}
		try {
			attachmentClickListener = (MCAlertAdapter.AlertAttachmentClickListener) actContext;
		} catch (ClassCastException ex) {
			// do nothing
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Arguments are read again on every start, so the patient shown always follows the latest
		// bundle.
		Bundle args = getArguments();

		if (args != null) {
			extractDataFromBundle(args);
		}

		// Views are built only once; a later start reuses the same list, header and footer instead
		// of adding them again.
		if (mAlertsListView == null) {
			initViews();
		}

		if (mPatientInfo != null) {
			String patientName;
			// Builds "First,Last", or just the first name when the last name is null or blank;
			// setPatientDetails repeats the same rule.
			patientName = mPatientInfo.getFirstName();
			if (null != mPatientInfo.getLastName() && mPatientInfo.getLastName().trim().length() > 0) {
				patientName = patientName + "," + mPatientInfo.getLastName();
			}
			toolbar.setTitle(patientName);
			setPatientDetails(mPatientInfo);
			// The id inside the patient info takes precedence over any plain "patient_id"
			// argument.
			mPatientId = mPatientInfo.getPatientId();
		}
		if (mPatientId == null) {
			alertParentLayout.setVisibility(View.INVISIBLE);
		} else {
			// first fetch alerts from local so that if no network then can show
			// the latest messages to the user
			fetchPatientAlerts(mPatientId);

			// acknowledge unread messages
			acknowledgeUnreadAlerts();

			// The network fetch runs only once per patient while the map holds an entry;
			// PopulateAlertsTask adds that entry only after a fetch that threw nothing.
			if (MCUtil.alertPatientMap.containsKey(mPatientId) == false) {
				PopulateAlertsTask fta = new PopulateAlertsTask();
				fta.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// When the fetch has already run, a local list under one page of 20 means there is
				// nothing further to load.
				if (mAlertsList != null && mAlertsList.size() < 20) {
					mMoreAlerts.setVisibility(View.GONE);
				}
			}

			// refresh the availability of the alert senders
			RefreshContactsTask sct = new RefreshContactsTask();
			sct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// cancel all the alert notifications
		MCController.getInstance().cancelAlertNotification(MobileCare.app);

		// mcfHelper is created in initViews, which onStart runs before this point, so it is
		// already set here.
		mcfHelper.refreshDateFormats(actContext);

		// register the listener for alert screen
		if (mAlertViewListener == null) {
			mAlertViewListener = new AlertViewListener();
		}
		// The controller calls this listener when new alerts arrive; it is removed again in
		// onPause.
		MCController.getInstance().setAlertViewListener(mAlertViewListener);

		// register for updating the alert status dynamically
		if (mAutoRefreshListener == null) {
			mAutoRefreshListener = new AlertSenderRefreshListener();
		}
		MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);

		// refreshes alerts in the adapter
		fetchPatientAlerts(mPatientId);
	}

	@Override
	public void onPause() {
		super.onPause();

		// remove the listener for alerts screen
		MCController.getInstance().removeAlertViewListener(mAlertViewListener);

		// remove the listener for updating the dynamically alert status
		MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
	}

	private void initViews() {
		// The list, layout and progress bar are looked up through the activity, so the fragment's
		// view must already be attached; onStart guarantees this.
		alertParentLayout = (LinearLayout) actContext.findViewById(R.id.alert_parent_layout);
		mcfHelper = MCFHelper.getInstance(actContext);
		mAlertsListView = (ListView) actContext.findViewById(R.id.alert_list);
		mListHeaderView = (CardView) actContext.getLayoutInflater()
				.inflate(R.layout.patient_info_header_alert, null);
		mAlertsListView.addHeaderView(mListHeaderView);

		mListFooterView = (FrameLayout) actContext.getLayoutInflater().inflate(R.layout.more_layout, null);
		mAlertsListView.addFooterView(mListFooterView);

		mLoadMoreProgress = (ProgressBar) actContext.findViewById(R.id.load_more_progress);
		mMoreAlerts = (TextView) mListFooterView.findViewById(R.id.show_more_pagers);
		mMoreAlerts.setText(R.string.lbl_load_more);
		mMoreAlerts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				// The next page starts after the alerts already held, e.g. 20 loaded alerts
				// request from 21, since the first fetch uses 1.
				if (null == mAlertsList || mAlertsList.isEmpty()) {
					startIndex = 0;
				} else {
					startIndex = mAlertsList.size();
				}
                LoadMoreAlertsTask sct = new LoadMoreAlertsTask();
                sct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (startIndex + 1));
			}
		});

		patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
		// The generic avatar drawable is shown until a patient's own avatar has been downloaded.
		patientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
                MobileCare.app.getResources(), R.drawable.avatar));
	}

	public void extractDataFromBundle(Bundle args) {
		// get the updated value for the patient from EChart
		mPatientId = args.getString("patient_id");
		mPatientInfo = args.getParcelable("patient_info");
	}

	/**
	 * Shows the patient details in the list header
	 */
	private void setPatientDetails(EChartPatient patientDetails) {

		// Each field is hidden when it is empty or holds the text "null", and its separator is
		// only added when the field before it is shown.
		patientAvatar = (ImageView) mListHeaderView.findViewById(R.id.patient_avtar);
		String patientName;
		String str = "";
		patientName = patientDetails.getFirstName();
		if (null != patientDetails.getLastName() && patientDetails.getLastName().trim().length() > 0) {
			patientName = patientName + "," + patientDetails.getLastName();
		}

		patientAvtarDownloader.downloadPatientAvatar(patientDetails.getPatientId(), patientDetails
				.getPatientAvatarLUT(), patientAvatar, patientName);

		TextView tvPatientName = (TextView) mListHeaderView.findViewById(R.id.patient_full_name);
		tvPatientName.setText(patientName);

		TextView tvage = (TextView) mListHeaderView.findViewById(R.id.patient_age);
		str = patientDetails.getAge();
		// str keeps the shown age, or "" when hidden, so the gender line below knows whether it
		// needs the " | " prefix.
		if (str.equals("") || str.equalsIgnoreCase("null")) {
			tvage.setVisibility(View.GONE);
			str = "";
		} else {
			tvage.setText(str);
		}

		TextView tvGender = (TextView) mListHeaderView.findViewById(R.id.patient_gender);
		String patientGender = patientDetails.getGender();
		if (patientGender.equals("") || patientGender.equalsIgnoreCase("null")) {
			tvGender.setVisibility(View.GONE);
			patientGender = "";
		} else {
			// Age "42" with gender "F" gives "42" and " | F"; with no age the gender reads just
			// "F".
			if (str.equals("")) {
				tvGender.setText(patientGender);
			} else {
				tvGender.setText(" | " + patientGender);
			}
		}

		TextView patientRoomLocationTv = (TextView) mListHeaderView
				.findViewById(R.id.patient_room_location_name);
		String roomLocationName = patientDetails.getRoomLocationName();
		if (roomLocationName.equalsIgnoreCase("") || roomLocationName.equalsIgnoreCase("null")) {
			patientRoomLocationTv.setVisibility(View.GONE);
			roomLocationName = "";
		}
		patientRoomLocationTv.setText(roomLocationName);

		TextView patientLocationTv = (TextView) mListHeaderView.findViewById(R.id.patient_room_location);
		String roomLocation = patientDetails.getRoomLocation();

		if (roomLocation.equalsIgnoreCase("") || roomLocation.equalsIgnoreCase("null")) {
			patientLocationTv.setText("");
			patientLocationTv.setVisibility(View.GONE);
		} else {
			// The room location gets a ", " prefix only when the room location name was shown in
			// front of it.
			if (roomLocationName.equals("")) {
				patientLocationTv.setText(roomLocation);
			} else {
				patientLocationTv.setText(", " + roomLocation);
			}
		}

		TextView patientRoomIdBedIdTv = (TextView) mListHeaderView
				.findViewById(R.id.patient_room_bed_id);
		String patientRoomId = patientDetails.getRoomId();
		String patientBedId = patientDetails.getBedId();
		// The dash is kept only when both room and bed exist: room "12" and bed "B" give ", 12-B",
		// room "12" alone gives ", 12".
		String sep = "-";
		if (patientRoomId.equals("") || patientRoomId.equalsIgnoreCase("null")) {
			patientRoomId = "";
			sep = "";
		}
		if (patientBedId.equals("") || patientBedId.equalsIgnoreCase("null")) {
			patientBedId = "";
			sep = "";
		}
		String roomBedStr = patientRoomId + sep + patientBedId;
		if (!roomBedStr.equals("")) {
			roomBedStr = ", " + roomBedStr;
		}
		if (roomBedStr.equals("") || roomBedStr.equals("null")) {
			patientRoomIdBedIdTv.setVisibility(View.GONE);
		} else {
			patientRoomIdBedIdTv.setText(roomBedStr);
		}

		TextView patientMRTv = (TextView) mListHeaderView.findViewById(R.id.patient_mr);
		String patientMRN = patientDetails.getPatientMRN();
		if (patientMRN.equals("") || patientMRN.equalsIgnoreCase("null")) {
			patientMRTv.setVisibility(View.GONE);
		} else {
			patientMRTv.setText(actContext.getString(R.string.mrn) + " " + patientMRN);
		}

		ImageView genderImageIv = (ImageView) mListHeaderView.findViewById(R.id.patient_gender_icon);
		// Only "M" or "F", in either case, sets an icon; any other gender leaves the icon without
		// a background.
		if (patientGender.equalsIgnoreCase("M")) {
			genderImageIv.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
		} else if (patientGender.equalsIgnoreCase("F")) {
			genderImageIv.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
		}
	}

	/**
	 * Defines the AsyncTask for fetching the list of alerts
	 */
	public class PopulateAlertsTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<Alert> newAlerts;
		private ArrayList<Alert> storedAlerts;
		int errorCode = 0;

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Archived alerts are read before the fetch and marked as archived again after it,
				// so those marks are applied last.
				List<Alert> archive = MobileCare.getMCStorage().getArchivedAlertsList();

				newAlerts = MCController.getInstance().fetchPatientAlerts(mPatientId, 1);
				for (Alert alert : archive) {
					MobileCare.getMCStorage().updateAlertAsArchival(alert);
				}
				// mark the alerts of this patient as fetched
				MCUtil.alertPatientMap.put(mPatientId, 0);
			} catch (NetworkException e) {
				LogAdapter.trace("PopulateAlertsTask", e);
			} catch (IOException e) {
				LogAdapter.trace("PopulateAlertsTask", e);
			} catch (UnavailableStorageException e) {

				LogAdapter.trace("PopulateAlertsTask", e);
			}
			try {
				// Local alerts are read even when the network fetch failed, so the list still
				// shows what is stored.
				storedAlerts = MobileCare.getMCStorage().getPatientAlerts(mPatientId);
			} catch (UnavailableStorageException e) {

				LogAdapter.trace("PopulateAlertsTask", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (storedAlerts != null) {
				mAlertsList = storedAlerts;
			}

			// errorCode starts at 0 and no statement in this task changes it.
			if (errorCode > 0) {
				Toast.makeText(
						actContext,
						actContext.getString(R.string.authentication_failed) + "\n"
								+ actContext.getString(R.string.errorCode) + " " + errorCode,
						Toast.LENGTH_LONG).show();
			} else {
				acknowledgeUnreadAlerts();

				if (mAlertsList != null && false == mAlertsList.isEmpty()) {
					showAlertsList();
				}
				if (newAlerts != null) {
					// A page holds up to 20 alerts; fewer means the last page was reached. A null
					// result means the fetch failed, so the control stays visible for another try.
					if (newAlerts.size() < 20) {
						mMoreAlerts.setVisibility(View.GONE);
					} else {
						mMoreAlerts.setVisibility(View.VISIBLE);
					}
				} else {
					mMoreAlerts.setVisibility(View.VISIBLE);
				}

			}

		}
	}

	private void showAlertsList() {
		// An empty list makes any old selection meaningless, so it is cleared before the
		// early-return check below.
		if (mAlertsList.size() == 0) {
			alertListforDelete.clear();
		}
		// A pending selection stops the rebuild, so background refreshes do not discard alerts the
		// user has ticked.
		if (alertListforDelete.size() > 0) {
			return;
		}
		selectAllTv.setVisibility(View.GONE);
		deleteSelectedAlertTv.setVisibility(View.GONE);
		selectAllTv.setText(actContext.getString(R.string.select_all));
		sortByTime();
		// A new adapter is built on every call, bound to the current mAlertsList and to the shared
		// selection list.
		mAlertListAdapter = new MCAlertAdapter(actContext, mAlertsList, attachmentClickListener,
				new OnAlertArchiveDeleteListener() {

					@Override
					public void onAlertArchiveSuccess(Alert alert) {
					}

					@Override
					public void onAlertsDeleteSuccess(List<Alert> alertList) {
						if (mAlertListAdapter != null && mAlertListAdapter.getAlertList() != null) {
							for (Alert alert : alertList) {
								// Deleted alerts are removed from the adapter's list in place, and
								// the selection and its controls are reset.
								mAlertListAdapter.getAlertList().remove(alert);
							}
							alertListforDelete.clear();
							selectAllTv.setVisibility(View.GONE);
							deleteSelectedAlertTv.setVisibility(View.GONE);
							mAlertListAdapter.notifyDataSetChanged();
							notifyAAlertDelete(getString(R.string.alert_deleted), true);
						}
					}

					@Override
					public void onAlertUnArchiveSuccess(Alert alert) {
					}

					@Override
					public void onFailure(String errorMessage) {
						notifyAAlertDelete(errorMessage, false);
					}
				}, new MCAlertAdapter.OnAlertSelectForDeleteListener() {

					@Override
					public void onAddToDeleteList(Alert alert) {
						// An alert is added only if it is still listed and not already selected,
						// so the selection holds no duplicates.
						if (mAlertListAdapter != null && mAlertListAdapter.getAlertList().size() > 0) {
							if (mAlertListAdapter.getAlertList().contains(alert)) {
								alert.setSlectedForDelete(true);

								if (!alertListforDelete.contains(alert)) {
									alertListforDelete.add(alert);
									mAlertListAdapter.notifyDataSetChanged();
								}
							}

						}
						if (alertListforDelete.size() > 0) {
							selectAllTv.setVisibility(View.VISIBLE);
							deleteSelectedAlertTv.setVisibility(View.VISIBLE);
							deleteSelectedAlertTv.setText(actContext.getString(R.string.Delete_selected)
									+ " (" + (alertListforDelete.size()) + ")");
							// When every listed alert is selected, the button turns into "unselect
							// all", which the select-all handler then reads.
							if (alertListforDelete.size() == mAlertListAdapter.getAlertList().size()) {
								selectAllTv.setText(actContext.getString(R.string.un_select_all));
							} else {
								selectAllTv.setText(actContext.getString(R.string.select_all));
							}
						} else {
							deleteSelectedAlertTv.setText(actContext.getString(R.string.Delete_selected));
						}

					}

					@Override
					public void onRemoveFromDeleteList(Alert alert) {
						alertListforDelete.remove(alert);
						if (mAlertListAdapter != null && mAlertListAdapter.getAlertList().size() > 0) {
							if (mAlertListAdapter.getAlertList().contains(alert)) {
								alert.setSlectedForDelete(false);
								mAlertListAdapter.notifyDataSetChanged();
							}
						}
						// After a removal at least one alert is unselected, so the button always
						// goes back to "select all".
						selectAllTv.setText(actContext.getString(R.string.select_all));
						if (alertListforDelete.size() == 0) {
							selectAllTv.setVisibility(View.GONE);
							deleteSelectedAlertTv.setVisibility(View.GONE);
						} else {
							deleteSelectedAlertTv.setText(actContext.getString(R.string.Delete_selected)
									+ " (" + (alertListforDelete.size()) + ")");
						}

					}

					@Override
					public List<Alert> getSelecetdAlerts() {

						// Hands the adapter the live selection list, not a copy, so the adapter
						// and the fragment see the same entries.
						return alertListforDelete;
					}
				});
		mAlertsListView.setAdapter(mAlertListAdapter);
		// After load-more this keeps the view near where the new page begins rather than at the
		// top.
		mAlertsListView.setSelection(startIndex);

		// refresh the count for the alerts
		MCController.getInstance().updateNotificationBadge();

	}

	private void fetchPatientAlerts(String patientId) {

		try {
			// Reads only local storage; when storage is unavailable the list and adapter stay as
			// they were.
			mAlertsList = MobileCare.getMCStorage().getPatientAlerts(patientId);
			showAlertsList();
		} catch (UnavailableStorageException e) {

			LogAdapter.trace("fetchPatientAlerts", e);
		}
	}

	/**
	 * Defines the AsyncTask to load the next page of alerts of the patient
	 */
	public class LoadMoreAlertsTask extends AsyncTask<Integer, Void, Void> {

		private ArrayList<Alert> newAlerts;
		private ArrayList<Alert> storedAlerts;

		@Override
		protected Void doInBackground(Integer... params) {
			try {
				// params[0] is the starting index computed by the load-more click.
				newAlerts = MCController.getInstance().fetchPatientAlerts(mPatientId, params[0]);
			} catch (NetworkException e) {
				LogAdapter.trace("LoadMoreAlertsTask", e);
			} catch (IOException e) {
				LogAdapter.trace("LoadMoreAlertsTask", e);
			} catch (UnavailableStorageException e) {

				LogAdapter.trace("LoadMoreAlertsTask", e);
			}
			try {
				storedAlerts = MobileCare.getMCStorage().getPatientAlerts(mPatientId);
			} catch (UnavailableStorageException e) {

				LogAdapter.trace("LoadMoreAlertsTask", e);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The load-more control is swapped for the progress bar while the page loads, and
			// onPostExecute swaps them back.
			mMoreAlerts.setVisibility(View.GONE);
			mLoadMoreProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (storedAlerts != null) {
				mAlertsList = storedAlerts;
			}

			showAlertsList();
			mLoadMoreProgress.setVisibility(View.GONE);
			if (newAlerts != null) {
				if (newAlerts.size() < 20) {
					mMoreAlerts.setVisibility(View.GONE);
				} else {
					mMoreAlerts.setVisibility(View.VISIBLE);
				}
			} else {
				mMoreAlerts.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Acknowledges for unread alerts
	 */
	private void acknowledgeUnreadAlerts() {
		// Skipped for an empty list; otherwise only the ids storage reports as unread are sent for
		// acknowledgement.
		if (null != mAlertsList && false == mAlertsList.isEmpty()) {
			try {

				// get the ids of the unread alerts of the patient
				ArrayList<String> msgIdsTobeAcknowledged = MobileCare.getMCStorage().getUnreadAlerts(mPatientId);

				if (msgIdsTobeAcknowledged.size() > 0) {
					// acknowledge unread alerts
					AcknowledgeAlertRead ar = new AcknowledgeAlertRead();
					ar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgIdsTobeAcknowledged);
				}

			} catch (UnavailableStorageException e) {
				LogAdapter.trace("acknowledgeUnreadAlerts", e);
			}
		}
	}

	/**
	 * Defines the AsyncTask used to acknowledge the unread alerts as read
	 */
	public class AcknowledgeAlertRead extends AsyncTask<ArrayList<String>, String, Boolean> {

		@Override
		protected Boolean doInBackground(ArrayList<String>... params) {
			boolean isAcknowledged = false;
			try {
				// Returns false when any exception is caught, so onPostExecute then changes
				// nothing.
				isAcknowledged = MCController.getInstance().acknowledgePatientAlertsRead(params[0]);
			} catch (NetworkException e) {
				LogAdapter.trace("AcknowledgeAlertRead", e);
			} catch (IOException e) {
				LogAdapter.trace("AcknowledgeAlertRead", e);
			} catch (UnavailableStorageException e) {

				LogAdapter.trace("AcknowledgeAlertRead", e);
			}
			return isAcknowledged;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				// if acknowledged then mark the patient's alerts as read in local storage
				try {
					// On success all of the patient's alerts are marked read locally, then the
					// list is reloaded to show the new status.
					MobileCare.getMCStorage().updatePatientAlertsReadStatus(mPatientId, true);

					fetchPatientAlerts(mPatientId);
				} catch (UnavailableStorageException e) {

					LogAdapter.trace("updatePatientAlertsReadStatus", e);
				}

				// inform the host activity to refresh the alert count
				if (null != mAlertUpdateListener) {
					// Lets the host activity refresh its unread alert count.
					mAlertUpdateListener.onUpdateAlertListener();
				}
			}
		}

	}

	/**
	 * Refreshes the list of all updated availability of the users
	 */
	public class RefreshContactsTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<Alert> storedAlerts;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// get the list of all unique alert users
				ArrayList<String> alertUsers = MobileCare.getMCStorage().getAlertUsers();

				// refresh the availability of all the alert users
				MCController.getInstance().refreshContactStatus(false, alertUsers);
			} catch (UnavailableStorageException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			} catch (NetworkException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			} catch (AddressbookException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			} catch (IOException e) {
				LogAdapter.trace("RefreshContactsTask", e);
			}

			try {
				storedAlerts = MobileCare.getMCStorage().getPatientAlerts(mPatientId);
			} catch (UnavailableStorageException e) {

				LogAdapter.trace("RefreshContactsTask", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (storedAlerts != null) {
				mAlertsList = storedAlerts;
			}

			// refresh the adapter if data is not null
			if (null != mAlertsList && false == mAlertsList.isEmpty()) {
				showAlertsList();
			}
		}

	}

	/**
	 * Alert screen view listener
	 */
	public class AlertViewListener extends MCViewListener {

		@Override
		public void addNewAlerts(List<Alert> messages) {
			// The controller may call this off the main thread; the work runs on the UI thread
			// because it touches views.
			actContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Clearing the selection first lets fetchPatientAlerts rebuild the adapter
					// with the new alerts.
					alertListforDelete.clear();
					// stop message reminder alarm (if any)
					MCController.getInstance().stopMessageReminder(actContext);

					// first fetch alerts from local so that if no network then
					// can show the latest messages to the user
					fetchPatientAlerts(mPatientId);
					// acknowledge unread messages
					acknowledgeUnreadAlerts();

					// refresh the availability of the alert senders
					RefreshContactsTask sct = new RefreshContactsTask();
					sct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
	}

	/**
	 * Alert sender refresh listener. Used to refresh the availability status of
	 * alert senders dynamically
	 */
	public class AlertSenderRefreshListener extends AutoRefreshListener {

		@Override
		public void refreshContactStatus() {
			// Called by the controller whenever contact status changes; it reloads the list with
			// the latest sender availability.
			RefreshContactsTask sct = new RefreshContactsTask();
			sct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public interface OnUpdateAlertListener {
		void onUpdateAlertListener();
	}



	// sorting by sent time, newest first
	public static class TimeComparator implements Comparator<Alert> {
		@Override
		public int compare(Alert lhs, Alert rhs) {
			// Orders by descending sent time: lhs 100 and rhs 200 return 1, so the later alert
			// comes first.
			if (rhs.getSentTime() > lhs.getSentTime())
				return 1;
			else if (rhs.getSentTime() < lhs.getSentTime())
				return -1;
			else
				return 0;
		}
	}

	/**
	 * Locks the fragment and the list itself while sorting, so the sort does not overlap other
	 * code that locks the same list.
	 */
	private synchronized void sortByTime() {
		if (mAlertsList != null) {
			synchronized (mAlertsList) {
			Collections.sort(mAlertsList, new TimeComparator());
			}
		}

	}

	private void notifyAAlertDelete(String message, boolean isSucess) {

		// Success shows briefly with a green action, failure stays longer with a red action; the
		// OK action just dismisses it.
		int duration = isSucess ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG;
		snackBar = Snackbar.make(mAlertsListView, message, duration);
		if (isSucess)
			snackBar.setActionTextColor(getResources().getColor(R.color.green));
		else
			snackBar.setActionTextColor(getResources().getColor(R.color.red));
		snackBar.setAction("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				snackBar.dismiss();
			}
		});
		snackBar.show();

	}

}
