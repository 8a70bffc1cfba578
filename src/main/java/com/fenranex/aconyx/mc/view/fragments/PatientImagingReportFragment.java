/*
 * Shows a patient's radiology report list under a patient-info header and sends taps into
 * attachment, navigation or communication flows. onStart reads the arguments, builds the views
 * once, then starts an AsyncTask that fetches the report list and patient info through
 * MCController off the main thread. onPostExecute fills the list adapter and the header, or shows
 * a toast and leaves the screen when the result is unusable. Three argument flags (call
 * attachment, message attachment, hide clinician) and MobileCare.sIsTablet decide what the header,
 * the right title button and each row do. On tablets results go to the host activity through
 * callbacks captured in onAttach; on phones the code starts activities or sets the activity result
 * and finishes.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.MCPatientImagingGroup;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.MCPatientImageReportAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartImagingReport;
import com.fenranex.aconyx.mcf.echart.EChartImagingReportMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One onClick switch serves the back arrow, the right title button, the add-notes view and the
 * three communication layouts, all registered with this fragment in initViews or
 * updatePatientInfo.
 */
public class PatientImagingReportFragment extends ListFragment implements
		View.OnClickListener {

	/**
	 * Holds the reports from the last successful fetch. A list row at position p maps to element p
	 * - 1 because the patient header occupies position 0; tapping the first report row gives
	 * position 1, which reads element 0.
	 */
	private ArrayList<EChartImagingReport> mImageResultArray = new ArrayList<EChartImagingReport>();

	private TextView mTitleLeft;
	private TextView mTitleCentre;
	private TextView mTitleRight;

	private ListView mPatientImageReportList;
	private MCPatientImageReportAdapter mPatientReportListAdapter;

	private String mPatientId;
	private String mPatientMRNStr;
	/**
	 * isAttachment comes from "call_attachment" and isMsgAttachment from "pat_rec_att". When both
	 * are true, the header and row handlers take the message-attachment branch, because they check
	 * it first.
	 */
	private boolean isAttachment, isMsgAttachment;
	private EChartPatient mPatientInfo;

	/**
	 * These callbacks stay null when the host activity does not implement their interface, because
	 * onAttach catches the ClassCastException and does nothing else.
	 */
	private PatientHomeFragment.OnAttachmentSelectedListener mAttachmentSelectCallBack;
	private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;

	private ImageView mImgAvtar, mConfidential;
	private MCPatientAvatarDownloader patientAvtarDownloader;
	private TextView mPatientFullName, mPatientRoomLocationName,
			mPatientRoomLocation, mPatientBedId, mPatientMRN;
	private TextView mPatientAge, mPatientGender;
	private ImageView mGendarIcon;
	private TextView mAddNotes;
	private LinearLayout patientCommunicationlayout;
	private RelativeLayout mListHeaderView;
	private LayoutInflater mInflater;
	private Activity actContext;
	private LinearLayout videoCallLayout, audioCallLayout, messageLayout;
	/**
	 * Rebuilt on each tablet row tap with the tapped report's procedure name.
	 */
	private EChartReportAttachment mReportAttachment;
	private static final String TAG = "PatientImagingReportFra";
	private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;
	private boolean hideClinician;
	/**
	 * Kept in a field so onDetach can reach the task's progress dialog.
	 */
	private PopulatePatientRadiologyReportAsyncTask mReportTask;

	/**
	 * Only inflates the layout. The views are looked up later in initViews, since getView()
	 * returns this layout only after onCreateView has run.
	 */
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogAdapter.debug(TAG, "In PatientImagingReportFragment");
		return inflater.inflate(R.layout.patient_radiology_detail, container,
				false);
	}

	/**
	 * Each interface is cast in its own try block, so a host that implements only some interfaces
	 * still fills those fields, and a missing one leaves its field null without any report.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.actContext = activity;
		try {
			mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) activity;
		} catch (ClassCastException e) {
		}
		try {
			mAttachmentSelectCallBack = (PatientHomeFragment.OnAttachmentSelectedListener) activity;
		} catch (ClassCastException e) {
		}
		try {
			mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) activity;
		} catch (ClassCastException e) {
		}
	}

	/**
	 * Dismisses a still-showing fetch dialog. The task itself is not cancelled, so onPostExecute
	 * may still run later, and it returns early when getActivity() is null.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (mReportTask != null && mReportTask.mPopulatePatientReportDialog != null
				&& mReportTask.mPopulatePatientReportDialog.isShowing()) {
			mReportTask.mPopulatePatientReportDialog.dismiss();
		}
	}

	/**
	 * Runs every time the fragment becomes visible, so the arguments are re-read and a new fetch
	 * is started each time.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Bundle extras = getArguments();
		if (extras != null) {
			extractDataFromBundle(extras);
		}
		// initViews runs only while the list field is null, so the header view is added to the
		// list only once.
		if (mPatientImageReportList == null) {
			initViews();
		}
		// THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of queueing
		// behind them on the default serial executor.
		mReportTask = new PopulatePatientRadiologyReportAsyncTask();
		mReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , new Void[] {});

		// Later blocks override earlier ones. For example, with isAttachment true and
		// hideClinician false, the right title is set INVISIBLE and then VISIBLE again by the
		// final else.
		if (isAttachment) {
			mTitleRight.setVisibility(View.INVISIBLE);
		}
		if (isMsgAttachment) {
			// Background resource 0 removes the button background, so only the attach text shows.
			mTitleRight.setText(R.string.lbl_attach);
			mTitleRight.setBackgroundResource(0);
			mTitleRight.setVisibility(View.VISIBLE);
		}
		if (getActivity() instanceof MCTStaffAssignment||hideClinician) {
			mTitleRight.setVisibility(View.GONE);
		} else {
			mTitleRight.setVisibility(View.VISIBLE);
		}

	};

	@Override
	public void onResume() {
		super.onResume();
	};

	/**
	 * A key missing from the Bundle yields null for the two strings and false for the three flags.
	 */
	public void extractDataFromBundle(Bundle extras) {
		mPatientId = extras.getString("patient_id");
		mPatientMRNStr = extras.getString("patient_mrn");

		isAttachment = extras.getBoolean("call_attachment");
		isMsgAttachment = extras
				.getBoolean("pat_rec_att");
		hideClinician = extras.getBoolean("KEY_HIDE_CLINICIAN");
	}

	/**
	 * Needs getView() to be non-null and actContext to be set, so it runs from onStart, after
	 * onCreateView and onAttach.
	 */
	private void initViews() {
		mTitleLeft = (TextView) getView().findViewById(
				R.id.patient_header_left);
		Drawable drawable = getResources().getDrawable(
				R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);
		mTitleLeft.setOnClickListener(this);

		mTitleCentre = (TextView) getView().findViewById(
				R.id.patient_header_centre);
		mTitleCentre.setText(getString(R.string.radiology_report));

		mTitleRight = (TextView) getView().findViewById(
				R.id.patient_header_right_most);
		mTitleRight.setText(R.string.clinicians);
		mTitleRight.setOnClickListener(this);
		// ListFragment's getListView needs a ListView with id android.R.id.list in the inflated
		// layout.
		mPatientImageReportList = getListView();
		mInflater = actContext.getLayoutInflater();
		// Adding this header shifts every report row down by one position, which is why row
		// handlers subtract one.
		mListHeaderView = (RelativeLayout) mInflater.inflate(
				R.layout.patient_info_header, null);
		mPatientImageReportList.addHeaderView(mListHeaderView);
		mListHeaderView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				// On tablets every branch calls the same header callback with both flags, and the
				// host decides what to do. On phones each mode opens its own variant of the
				// patient home screen.
				if (isMsgAttachment) {
					if (MobileCare.sIsTablet) {
						mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
								mPatientMRNStr, isAttachment, isMsgAttachment);
					} else {
						MCUtil.visitPatientHomeScreen(actContext, mPatientId, mPatientMRNStr);
					}
				} else if (isAttachment) {
					if (MobileCare.sIsTablet) {
						mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
								mPatientMRNStr, isAttachment, isMsgAttachment);
					} else {
						MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(actContext, getClass().getName(), mPatientId, mPatientMRNStr, isAttachment,hideClinician);
					}
				} else {
					if (MobileCare.sIsTablet) {
						mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
								mPatientMRNStr, isAttachment, isMsgAttachment);
					} else {
						MCPatientHomeScreen.actionMCPatientHomeScreen(
								actContext, getClass().getName(), mPatientId,
								mPatientMRNStr, false);
					}
				}
				// On phones this activity finishes after the home screen starts, so Back does not
				// return here. On tablets the host activity stays.
				if (!MobileCare.sIsTablet)
					actContext.finish();
			}
		});

		patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
		patientAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));

		MCFHelper.getInstance(actContext).refreshDateFormats(actContext);

		patientCommunicationlayout = (LinearLayout) getView().findViewById(
				R.id.patientCommunicationlayout);
		videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
		audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
		messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);
		videoCallLayout.setOnClickListener(this);
		audioCallLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);
		/*
		 * Check if the license is valid then only this option is visible
		 */
		if((MCLicenseManager.isMonitorFeatureEnabled()
				&& !MCLicenseManager.isPatientMonitorFeatureExpired())){
			patientCommunicationlayout.setVisibility(View.VISIBLE);
		}else{
			patientCommunicationlayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called only from onPostExecute after a successful fetch, and it looks the views up on every
	 * call. The string getters must return non-null, because equalsIgnoreCase is called on them
	 * directly.
	 */
	private void updatePatientInfo(EChartPatient pt) {
		mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
		patientAvtarDownloader.downloadPatientAvatar(pt.getPatientId(),
				pt.getPatientAvatarLUT(), mImgAvtar, pt.getFullName());

		mPatientFullName = (TextView) getView().findViewById(
				R.id.patient_full_name);
		mPatientFullName.setText(pt.getFullName());

		mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
		mPatientAge.setText(pt.getAge() + " | ");

		mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
		mPatientGender.setText(pt.getGender());

		mPatientRoomLocationName = (TextView) getView().findViewById(
				R.id.patient_room_location_name);
		String roomLocation = pt.getRoomLocationName();
		// A separator is added only when the field is non-empty. For example, room name "North"
		// and room "12" show as "North " and "12, " before the bed text, and an empty field adds
		// no separator.
		if (!roomLocation.equalsIgnoreCase("")) {
			roomLocation += " ";
		}
		mPatientRoomLocationName.setText(roomLocation);

		mPatientRoomLocation = (TextView) getView().findViewById(
				R.id.patient_room_location);
		String roomId = pt.getRoomLocation();
		if (!roomId.equalsIgnoreCase("")) {
			roomId += ", ";
		}
		mPatientRoomLocation.setText(roomId);

		mPatientBedId = (TextView) getView().findViewById(
				R.id.patient_room_bed_id);
		mPatientBedId.setText(MCUtil.formatPatientBedLocation(pt.getRoomId(),
				pt.getBedId()));

		mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
		mPatientMRN.setText(getString(R.string.mrn) + " " + pt.getPatientMRN());

		mGendarIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);
		// Gender is matched case-insensitively against "M" and "F". Any other value keeps the
		// layout's own background on the icon.
		if(pt.getGender().equalsIgnoreCase("M")){
			mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
		}else if(pt.getGender().equalsIgnoreCase("F")){
			mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
		}

		mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
		// The confidential icon is shown for "Y" or "1". Otherwise its visibility stays as the
		// layout defines it.
		if(pt.getConfidential().equalsIgnoreCase("Y") || pt.getConfidential().equalsIgnoreCase("1")){
			mConfidential.setVisibility(View.VISIBLE);
		}

		mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
		// findViewById returns null when the layout has no addNotes view, so the null check covers
		// layouts without it.
		if(mAddNotes != null) {
			if((MCLicenseManager.isMonitorFeatureEnabled()
					&& !MCLicenseManager.isPatientMonitorFeatureExpired())) {
				mAddNotes.setVisibility(View.GONE);
			}else{
				mAddNotes.setVisibility(View.GONE);
			}
			mAddNotes.setOnClickListener(this);
		}
	}

	private void showPatientRadioilogyListReport(
			ArrayList<EChartImagingReport> reportList) {

		// A new adapter is built for each successful fetch. The header added in initViews stays on
		// the ListView.
		mPatientReportListAdapter = new MCPatientImageReportAdapter(actContext,reportList);
		mPatientImageReportList.setAdapter(mPatientReportListAdapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1111 is the request code that onListItemClick's phone message-attachment path passes to
		// startActivityForResult. On RESULT_OK the returned data is handed on as this activity's
		// own result, and the activity finishes, passing the selection back up the chain.
		if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
			actContext.setResult(Activity.RESULT_OK, data);
			actContext.finish();
		}

	}

	public void selDeviceBack() {
		// Tablets pop back through the host's onBackPressed, while phones finish this activity.
		if (MobileCare.sIsTablet) {
			actContext.onBackPressed();
		} else {
			actContext.finish();
		}
	}

	@Override
	public void onClick(View view) {
		MCUtil.performClickVibrate();
		int id = view.getId();
		switch (id) {
			case R.id.patient_header_left:
				selDeviceBack();
				break;

			// Reads mPatientInfo, so it depends on a fetch having succeeded. In message-attachment
			// mode the whole radiology report is attached, with report id PATIENT_IMAGE_REPORT,
			// name "Radiology" and empty per-item fields. Otherwise a contact dialog on tablets,
			// or a clinician list on phones, opens with the same values.
			case R.id.patient_header_right_most:
				if (MobileCare.sIsTablet) {
					if (isMsgAttachment) {
						EChartReportAttachment attachment = new EChartReportAttachment(
								mPatientInfo.getPatientId(),
								mPatientInfo.getPatientMRN(),
								mPatientInfo.getFullName(),
								String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT),
								"Radiology", "", "", "", mPatientInfo.getDeviceFlag());
						mReportAttachedCallBack
								.onPatientReportAttached(attachment);
					} else {
						new ContactDialog(
								actContext,
								mPatientInfo.getPatientId(),
								mPatientInfo.getPatientMRN(),
								mPatientInfo.getFullName(),
								String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT),
								"Radiology", "", "", "").show();
					}
				} else {
					// On phones the attachment goes back as the activity result, using extras with
					// the same fields as the tablet attachment object, and then the activity
					// finishes.
					if(isMsgAttachment){
						Intent intent = new Intent();
						intent.putExtra("patient_id",
								mPatientInfo.getPatientId());
						intent.putExtra("patient_mrn",
								mPatientInfo.getPatientMRN());
						intent.putExtra("patient_name",
								mPatientInfo.getFullName());
						intent.putExtra("report_id", String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT));
						intent.putExtra("report_name", "Radiology");
						intent.putExtra("lab_result_id", "");
						intent.putExtra("imaging_report_type", "");
						intent.putExtra("imaging_report_no", "");
						actContext.setResult(Activity.RESULT_OK, intent);
						actContext.finish();
					}else{
						MCAllContact.actionClinicianList(
								actContext,
								getClass().getName(),
								3,
								mPatientInfo.getPatientId(),
								mPatientInfo.getPatientMRN(),
								mPatientInfo.getFullName(),
								String.valueOf(EChartReportAttachment.PATIENT_IMAGE_REPORT),
								"Radiology", "", "", "", mPatientInfo.getDeviceFlag());
					}
				}
				break;

			case R.id.addNotes:
				// Add-notes taps do nothing in message-attachment mode.
				if (!isMsgAttachment) {
					if (MobileCare.sIsTablet) {
						EChartReportAttachment attachment = new EChartReportAttachment(
								mPatientInfo.getPatientId(),
								mPatientInfo.getPatientMRN(), "", "", "", "", "",
								"", mPatientInfo.getDeviceFlag());
						PatientHomeFragment.OnAttachmentSelectedListener listener = (PatientHomeFragment.OnAttachmentSelectedListener) actContext;
						if (listener != null) {
							listener.onAttachmentSelectListener(attachment,
									isAttachment, isMsgAttachment,
									18,
									hideClinician);
						} else {
							PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
						}
					} else {
						PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext, mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
					}
				}
				break;
			// The three communication buttons differ only in the first PatientAsContactChecker
			// argument and the action called on presence. When the patient is not reachable as a
			// contact, each shows the error message as a short toast.
			case R.id.videoCallLayout :
				/*
				 * Call will make only when patient has the call extension.
				 */
				new PatientAsContactChecker(2, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
					@Override
					public void onContactPresence(Address patientAsContact) {
						PatientAsContactChecker.makeVideoCall(actContext, patientAsContact);
					}
					@Override
					public void onContactNotPresence(String errorMes) {
						Toast.makeText(actContext, errorMes, Toast.LENGTH_SHORT).show();
					}
				}).execute();
				break;
			case R.id.audioCallLayout :
				/*
				 * Call will make only when patient has the call extension.
				 */
				new PatientAsContactChecker(1, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
					@Override
					public void onContactPresence(Address patientAsContact) {
						PatientAsContactChecker.makeAudioCall(actContext, patientAsContact);
					}
					@Override
					public void onContactNotPresence(String errorMes) {
						Toast.makeText(actContext, errorMes, Toast.LENGTH_SHORT).show();
					}
				}).execute();
				break;
			case R.id.messageLayout :
				/*
				 * Chat request will send only when patient has the call extension.
				 */
				new PatientAsContactChecker(3, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
					@Override
					public void onContactPresence(Address patientAsContact) {
						PatientAsContactChecker.makeChatRequest(actContext, patientAsContact);
					}
					@Override
					public void onContactNotPresence(String errorMes) {
						Toast.makeText(actContext, errorMes, Toast.LENGTH_SHORT).show();
					}
				}).execute();
				break;
			default:
				break;
		}
	}

	/**
	 * This inner class reads mPatientId and mPatientMRNStr from the fragment. onPreExecute shows
	 * the dialog on the UI thread, doInBackground fetches, and onPostExecute fills the fragment's
	 * fields and views.
	 */
	public class PopulatePatientRadiologyReportAsyncTask extends
			AsyncTask<Void, Void, EChartImagingReportMain> {

		private MCCustomProgressDialog mPopulatePatientReportDialog;
		int errorCode = 0;
		String errorMessage = null;

		@Override
		protected EChartImagingReportMain doInBackground(
				Void... params) {
			// If any of the three caught exceptions occurs, imgRes stays null. onPostExecute shows
			// that case as no report plus the internet-down message. Unchecked exceptions are not
			// caught here.
			EChartImagingReportMain imgRes = null;
			try {
				imgRes = MCController.getInstance().fetchPatientImagingListReport(mPatientId,
						mPatientMRNStr);
			} catch (NetworkException e) {
				errorCode = e.getErrorCode();
				errorMessage = e.getMessage();
				e.printStackTrace();
			} catch (EChartException e) {
				errorCode = e.getErrorCode();
				errorMessage = e.getMessage();
				e.printStackTrace();
			} catch (IOException e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
			}
			return imgRes;
		}

		@Override
		protected void onPostExecute(EChartImagingReportMain patRadiologyArray) {
			super.onPostExecute(patRadiologyArray);
			// Returns before any UI work when the fragment is no longer attached. In that case the
			// dialog is not dismissed here; onDetach covers it.
			if (getActivity() == null) {
				return;
			}
			// Success needs a non-null result, patient info with an MRN that is non-blank after
			// trim, and at least one report. For example, MRN "  " with three reports takes the
			// else branch.
			if (patRadiologyArray != null
					&& (patRadiologyArray.getPatientInfo() != null
							&& patRadiologyArray.getPatientInfo()
									.getPatientMRN() != null && patRadiologyArray
							.getPatientInfo().getPatientMRN().trim().length() > 0)
					&& patRadiologyArray.getImagingReport().size() > 0) {
				// The report array is set before the adapter and mPatientInfo before the header,
				// so later row and button clicks read the new data.
				mImageResultArray = patRadiologyArray
						.getImagingReport();
				showPatientRadioilogyListReport(mImageResultArray);
				mPatientInfo = patRadiologyArray.getPatientInfo();
				updatePatientInfo(mPatientInfo);
				if (mPopulatePatientReportDialog != null
						&& mPopulatePatientReportDialog.isShowing()) {
					mPopulatePatientReportDialog.dismiss();
				}
			} else {
				if (mPopulatePatientReportDialog != null
						&& mPopulatePatientReportDialog.isShowing()) {
					mPopulatePatientReportDialog.dismiss();
				}
				// A non-null result that failed the checks shows only "no report found". A null
				// result adds the internet-down message. Either way the screen then closes.
				if(patRadiologyArray!=null){
					Toast.makeText(
							actContext,
							actContext.getString(R.string.no_report_found),
							Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(
							actContext,
							actContext.getString(R.string.no_report_found)+" "+ actContext.getString(R.string.internet_down_msg),
							Toast.LENGTH_LONG).show();
				}
				if (MobileCare.sIsTablet) {
					actContext.onBackPressed();
				} else {
					actContext.finish();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mPopulatePatientReportDialog != null
					&& mPopulatePatientReportDialog.isShowing())
				return;
			// The dialog is built on actContext and stays up until onPostExecute or onDetach
			// dismisses it.
			mPopulatePatientReportDialog = new MCCustomProgressDialog(actContext,
					false, R.string.radiology_fetch_progress);
			mPopulatePatientReportDialog.show();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MCUtil.performClickVibrate();
		super.onListItemClick(l, v, position, id);
		// position 0 is the patient info header
		if (position > 0) {
			if (isMsgAttachment) {
				if (MobileCare.sIsTablet) {
					mReportAttachment = new EChartReportAttachment(mPatientId,
							mPatientMRNStr, "", "", "",
							mImageResultArray.get(position - 1).getProcedure(),
							"", "", null);
					mAttachmentSelectCallBack.onAttachmentSelectListener(
							mReportAttachment, isAttachment, isMsgAttachment,
							13, hideClinician);
				} else {
					// Started for result with 1111 so onActivityResult can pass the chosen
					// attachment back to this activity's caller.
					Intent intent = new Intent(actContext,
							MCPatientImagingGroup.class);
					intent.putExtra("pat_rec_att", true);
					intent.putExtra("patient_id", mPatientId);
					intent.putExtra("patient_mrn",
							mPatientMRNStr);
					intent.putExtra(
							"report_name",
							mImageResultArray.get(position - 1).getProcedure());
					startActivityForResult(intent, 1111);
				}
			} else if (isAttachment) {
				if (MobileCare.sIsTablet) {
					mReportAttachment = new EChartReportAttachment(mPatientId,
							mPatientMRNStr, "", "", "",
							mImageResultArray.get(position - 1).getProcedure(),
							"", "", null);
					mAttachmentSelectCallBack.onAttachmentSelectListener(
							mReportAttachment, isAttachment, isMsgAttachment,
							13, hideClinician);
				} else {
					// Call-attachment mode on phones opens the attachment variant of the imaging
					// group, passing this class's name and the flags.
					MCPatientImagingGroup
							.actionMCPatientReportAttachmentGroup(
									actContext,
									getClass().getName(),
									mPatientId,
									mPatientMRNStr,
									mImageResultArray.get(position - 1)
											.getProcedure(), isAttachment,
									hideClinician);
				}
			} else {
				if (MobileCare.sIsTablet) {
					mReportAttachment = new EChartReportAttachment(mPatientId,
							mPatientMRNStr, "", "", "",
							mImageResultArray.get(position - 1).getProcedure(),
							"", "", null);
					mAttachmentSelectCallBack.onAttachmentSelectListener(
							mReportAttachment,
							isAttachment,
							isMsgAttachment,
							13,
							hideClinician);

				} else {
					// Plain browsing on phones opens the report group for the tapped procedure.
					MCPatientImagingGroup.actionMCPatientReportGroup(
							actContext,
							getClass().getName(),
							mPatientId,
							mPatientMRNStr,
							mImageResultArray.get(position - 1).getProcedure(),
							hideClinician);
				}
			}
		}
	}
}
