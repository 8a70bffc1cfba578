/*
 * Shows a patient's lab results as a list under a patient info header, loaded on a background
 * thread each time the fragment starts. onStart reads the patient id, MRN and mode flags from the
 * arguments, builds the views once, and runs PopulatePatientLabResultAsyncTask. That task's
 * onPostExecute either fills the list and header, or closes the screen when nothing usable came
 * back. Taps on the header, title buttons, communication row and list rows branch on the tablet
 * flag and on the two attachment modes. On tablets they go to the host activity's callbacks; on
 * phones they start activities or return a result and finish.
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
import android.view.View.OnClickListener;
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
import com.fenranex.aconyx.mc.view.MCPatientLabResultDetail;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment.OnAttachmentSelectedListener;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.MCLabResultAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners.OnPatientHeaderTappedListener;
import com.fenranex.aconyx.mc.view.helper.PatientListeners.OnPatientReportAttachment;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartLabResult;
import com.fenranex.aconyx.mcf.echart.EChartLabResultMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker.PatientAsContactPresenceListener;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles every click itself through onClick, switching on view id; list rows go through
 * onListItemClick instead.
 */
public class PatientLabResultFragment extends ListFragment implements OnClickListener {

	private static final String TAG = "PatientLabResultFragmen";

	/**
	 * Set from the pat_rec_att argument. It turns the right title into an Attach button and makes
	 * taps return an attachment instead of opening screens.
	 */
	private boolean isMsgAttachment;
	/**
	 * Set from the call_attachment argument. It keeps the right title invisible and selects the
	 * attachment variants of the detail and home screens.
	 */
	private boolean isAttachment;
	private String mPatientId;
	private String mPatientMRNStr;
	/**
	 * Set from KEY_HIDE_CLINICIAN. When true the right title is removed, and the flag is passed on
	 * to the screens and callbacks reached from here.
	 */
	private boolean hideClinician;
	private ListView mLabResultList;
	/**
	 * Starts empty and is replaced by the fetched list; onListItemClick indexes it with the row
	 * position minus one.
	 */
	private ArrayList<EChartLabResult> mLabResultArray = new ArrayList<EChartLabResult>();
	private MCLabResultAdapter mLabResultAdaprer;
	/**
	 * Starts as an empty patient so the click handlers can read it before a fetch succeeds;
	 * onPostExecute replaces it with the fetched patient.
	 */
	private EChartPatient mPatientInfo = new EChartPatient();
	private RelativeLayout mListHeaderView;
	private TextView mTitleLeft;
	private TextView mTitleCentre;
	private TextView mTitleRight;
	private TextView mPatientFullName;
	private TextView mPatientAge;
	private TextView mPatientGender;
	private TextView mPatientRoomLocationName;
	private TextView mPatientRoomLocation;
	private TextView mPatientBedId;
	private TextView mPatientMRN;
	private ImageView mGendarIcon;
	private TextView mAddNotes;
	private ImageView mConfidential;
	/**
	 * Host activity captured in onAttach; used for toasts, dialogs, starting screens, setting
	 * results and finishing.
	 */
	private Activity actContext;
	private LayoutInflater mInflater;
	private EChartReportAttachment mReportAttachment;
	private OnAttachmentSelectedListener mAttachmentSelectCallBack;
	private OnPatientReportAttachment mReportAttachedCallBack;
	private OnPatientHeaderTappedListener mBackSelectCallBack;
	private ImageView mImgAvtar;
	private MCPatientAvatarDownloader patientAvtarDownloader;
	private LinearLayout messageLayout;
	private LinearLayout audioCallLayout;
	private LinearLayout videoCallLayout;
	private LinearLayout patientCommunicationlayout;
	/**
	 * Kept so onDetach can reach the running fetch's progress dialog.
	 */
	private PopulatePatientLabResultAsyncTask mLabResultTask;

	public PatientLabResultFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LogAdapter.debug(TAG, "In PatientLabResultFragment");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.patient_lab_result_screen, container, false);

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		actContext = activity;

		// Each callback is optional; the host activity may not implement it
		try {
			mAttachmentSelectCallBack = (OnAttachmentSelectedListener) activity;
		} catch (ClassCastException e) {
		}

		try {
			mBackSelectCallBack = (OnPatientHeaderTappedListener) activity;
		} catch (ClassCastException e) {
		}

		try {
			mReportAttachedCallBack = (OnPatientReportAttachment) activity;
		} catch (ClassCastException e) {
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A fetch still running keeps its progress dialog, which is closed before the activity goes.
		if (mLabResultTask != null && mLabResultTask.mPopulateLabResultDialog != null
				&& mLabResultTask.mPopulateLabResultDialog.isShowing()) {
			mLabResultTask.mPopulateLabResultDialog.dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Arguments are read again on every start, so the ids and flags come from the current
		// bundle before the fetch uses them.
		Bundle args = getArguments();
		if (args != null) {
			extractDataFromBundle(args);
		}

		// initViews assigns mListHeaderView, so views and listeners are built once even though
		// onStart runs again when the fragment returns to the foreground. The fetch below still
		// runs on every start.
		if (mListHeaderView == null) {
			initViews();
		}
		// Runs on the thread pool rather than the serial default executor. The params are the
		// patient id then the MRN, read back as params[0] and params[1] in doInBackground.
		mLabResultTask = new PopulatePatientLabResultAsyncTask();
		mLabResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);

		if (isMsgAttachment) {
			// Checks whether the activity is opened for attachment
			mTitleRight.setText(R.string.lbl_attach);
			mTitleRight.setBackgroundResource(0);
			mTitleRight.setVisibility(View.VISIBLE);
		}

		// The visibility set here and in the previous block is always overwritten below. Only the
		// Attach text and the cleared background from the previous block remain.
		if (isAttachment) {
			mTitleRight.setVisibility(View.INVISIBLE);
		}
		
		// This block runs last and sets the visibility; a call attachment keeps it hidden.
		if (!hideClinician && !(getActivity() instanceof MCTStaffAssignment)) {
			mTitleRight.setVisibility(isAttachment ? View.INVISIBLE : View.VISIBLE);
		} else
			mTitleRight.setVisibility(View.GONE);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// 1111 is the request code onListItemClick uses when a phone in message-attachment mode
		// opens a lab result detail. An OK result is handed straight to this activity's caller and
		// the screen closes; other results are ignored.
		if (requestCode == 1111) {
			if (resultCode == Activity.RESULT_OK) {
				actContext.setResult(Activity.RESULT_OK,intent);
				actContext.finish();
			}
		}
	}

	/**
	 * Missing keys give null ids and false flags.
	 */
	public void extractDataFromBundle(Bundle args) {
		mPatientId = args.getString("patient_id");
		mPatientMRNStr = args.getString("patient_mrn");
		isAttachment = args.getBoolean("call_attachment");
		isMsgAttachment = args.getBoolean("pat_rec_att");
		hideClinician = args.getBoolean("KEY_HIDE_CLINICIAN");
	}
	
	

	/**
	 * Needs getView(), so it runs from onStart after onCreateView. It wires the title bar, list
	 * header and communication row; all of these clicks go to onClick except the header's.
	 */
	private void initViews() {
		mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
		Drawable leftIcon = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);
		mTitleLeft.setOnClickListener(this);

		mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);
		mTitleCentre.setText("Lab Results");

		mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
		mTitleRight.setText(R.string.clinicians);
		mTitleRight.setOnClickListener(this);

		// getListView finds the list in the inflated layout by ListFragment's standard id. Single
		// choice mode keeps one row highlighted.
		mLabResultList = getListView();
		mLabResultList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mInflater = actContext.getLayoutInflater();

		// Inflated without a parent and added before showLabResultList sets the adapter, so it
		// sits at position 0 and every lab result is shifted down by one.
		mListHeaderView = (RelativeLayout) mInflater.inflate(R.layout.patient_info_header, null);
		mLabResultList.addHeaderView(mListHeaderView);

		mListHeaderView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Perform action on click
				MCUtil.performClickVibrate();

				// In every mode a tablet calls the host's header callback with both flags. On a
				// phone, message mode opens the plain home screen, call mode opens the attachment
				// home screen with hideClinician, and the default opens the normal home screen.
				if (isMsgAttachment) {
					if (MobileCare.sIsTablet) {
						mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment,
								isMsgAttachment);
					} else {
						MCUtil.visitPatientHomeScreen(actContext, mPatientId, mPatientMRNStr);
					}
				} else if (isAttachment) {
					if (MobileCare.sIsTablet) {
						mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment,
								isMsgAttachment);
					} else {
						MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(actContext, getClass().getName(),
								mPatientId, mPatientMRNStr, isAttachment, hideClinician);
					}
				} else {
					if (MobileCare.sIsTablet) {
						mBackSelectCallBack.onPatientHeaderTapped(mPatientId, mPatientMRNStr, isAttachment,
								isMsgAttachment);
					} else {
						MCPatientHomeScreen.actionMCPatientHomeScreen(actContext, getClass().getName(), mPatientId,
								mPatientMRNStr, false);
					}
				}
				// On a phone the new screen replaces this one; a tablet keeps the activity and
				// leaves navigation to the callback.
				if (!MobileCare.sIsTablet) {
					actContext.finish();
				}
			}
		});

		// Shared downloader singleton; its placeholder bitmap is decoded from the avatar drawable
		// with the application's resources.
		patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
		patientAvtarDownloader
				.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));

		patientCommunicationlayout = (LinearLayout) getView().findViewById(R.id.patientCommunicationlayout);
		videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
		audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
		messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);

		videoCallLayout.setOnClickListener(this);
		audioCallLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);

		// The call and message row is shown only while the monitor feature is licensed and not
		// expired.
		if (!MCLicenseManager.isMonitorFeatureEnabled()
				|| MCLicenseManager.isPatientMonitorFeatureExpired()) {
			patientCommunicationlayout.setVisibility(View.GONE);
		} else {
			patientCommunicationlayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fetches the patient and lab result list for an id and MRN off the main thread. onPreExecute
	 * shows a progress dialog, which onPostExecute or the fragment's onDetach dismisses.
	 */
	public class PopulatePatientLabResultAsyncTask extends AsyncTask<String, Void, EChartLabResultMain> {
		EChartLabResultMain labResultMain;
		int errorCode = 0;
		String errorMessage = null;
		private MCCustomProgressDialog mPopulateLabResultDialog;

		@Override
		protected EChartLabResultMain doInBackground(String... params) {

			try {
				labResultMain = MCController.getInstance().fetchPatientLabResult(params[0], params[1]);

			} catch (NetworkException e) {
				errorCode = e.getErrorCode();
				errorMessage = e.getMessage();
				e.printStackTrace();
				e.printStackTrace();
			} catch (IOException e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
			}
			// Returns null after either caught exception, since labResultMain is then never
			// assigned.
			return labResultMain;
		}

		@Override
		protected void onPostExecute(EChartLabResultMain result) {
			super.onPostExecute(result);

			// The fragment may have been detached while the fetch ran; without an activity there
			// is no context or view to update, so the result is dropped.
			if (getActivity() == null) {
				return;
			}

			// A result is unusable when it is null, has no patient, has a null or blank MRN, or
			// has an empty lab list. The checks are ordered so each getter runs only on a non-null
			// object. For example, an MRN of three spaces trims to length 0 and fails.
			if (result == null || result.getPatientInfo() == null || result.getPatientInfo().getPatientMRN() == null
					|| result.getPatientInfo().getPatientMRN().trim().length() <= 0
					|| result.getLabresultList().size() <= 0) {

				if (mPopulateLabResultDialog != null && mPopulateLabResultDialog.isShowing()) {
					mPopulateLabResultDialog.dismiss();
				}

				// A non-null result with an empty list gets the plain no-results message. A null
				// result, or a blank MRN with results present, adds the network message.
				if (result != null && result.getLabresultList().size() == 0) {

					Toast.makeText(actContext, actContext.getString(R.string.msg_no_lab_result_found), Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(actContext,
							actContext.getString(R.string.msg_no_lab_result_found) + " "
									+ actContext.getString(R.string.internet_down_msg),
							Toast.LENGTH_LONG).show();
				}
				// Either way the screen closes: a tablet goes through the activity's back handling
				// and a phone finishes the activity, the same split as selDeviceBack.
				if (MobileCare.sIsTablet) {
					actContext.onBackPressed();
				} else {
					actContext.finish();
				}
			} else {
				// The list is filled first, then the header; the dialog is dismissed only after
				// both are done.
				mLabResultArray = result.getLabresultList();
				showLabResultList(mLabResultArray);

				mPatientInfo = result.getPatientInfo();
				updatePatientInfo(mPatientInfo);

				if (mPopulateLabResultDialog != null && mPopulateLabResultDialog.isShowing()) {
					mPopulateLabResultDialog.dismiss();
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Prevents a second dialog while this task's own dialog is already showing.
			if (mPopulateLabResultDialog != null && mPopulateLabResultDialog.isShowing()) {
				return;
			}

			mPopulateLabResultDialog = new MCCustomProgressDialog(actContext, false,
					R.string.msg_lab_result_history);

			mPopulateLabResultDialog.show();

		}
	}

	/**
	 * Looks up each header view from the fragment root and fills it from the fetched patient. It
	 * is called only from onPostExecute after the checks there passed, so the MRN shown is
	 * non-blank.
	 */
	private void updatePatientInfo(EChartPatient patientInfo) {
		mImgAvtar = (ImageView)getView().findViewById(R.id.patient_avtar);
		// Keys the avatar by mPatientId from the arguments, not by the fetched patient's id.
		patientAvtarDownloader.downloadPatientAvatar(mPatientId, patientInfo.getPatientAvatarLUT(),mImgAvtar,patientInfo.getFullName());

		mPatientFullName = (TextView) getView().findViewById(R.id.patient_full_name);
		mPatientFullName.setText(patientInfo.getFullName());
		mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
		// Example: age 45 shows as "45 | ", with the gender following in its own view.
		mPatientAge.setText(patientInfo.getAge() + " | ");
		mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
		mPatientGender.setText(patientInfo.getGender());
		mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
		String roomLocationName = patientInfo.getRoomLocationName();
		// A non-empty name gets a trailing space as a separator, so "ICU" becomes "ICU ", while an
		// empty name stays empty and leaves no stray space.
		if (roomLocationName.equalsIgnoreCase("")) {

		} else {
			roomLocationName += " ";
		}

		mPatientRoomLocationName.setText(roomLocationName);
		mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
		String roomLocation = patientInfo.getRoomLocation();
		// Same rule with a comma: "3" becomes "3, ", and an empty location stays empty.
		if (roomLocation.equalsIgnoreCase("")) {
		} else {
			roomLocation += ", ";
		}

		mPatientRoomLocation.setText(roomLocation);

		mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
		mPatientBedId.setText(MCUtil.formatPatientBedLocation(patientInfo.getRoomId(), patientInfo.getBedId()));
		mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
		mPatientMRN.setText(getString(R.string.mrn) + " " + patientInfo.getPatientMRN());
		mGendarIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);
		// Only M or F, in either case, sets an icon; any other value leaves the icon's background
		// as it was.
		if (patientInfo.getGender().equalsIgnoreCase("M")) {
			mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);

		} else if (patientInfo.getGender().equalsIgnoreCase("F")) {
			mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);

		}

		mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
		// Either Y or 1 marks the patient confidential; the icon is only made visible here, never
		// hidden again.
		if (patientInfo.getConfidential().equalsIgnoreCase("Y") || patientInfo.getConfidential().equalsIgnoreCase("1")) {
			mConfidential.setVisibility(View.VISIBLE);
		}

		mAddNotes = (TextView) getView().findViewById(R.id.addNotes);

		// The null check tolerates a layout without the notes view; its click goes to onClick's
		// addNotes case.
		if (mAddNotes != null) {
			if (!MCLicenseManager.isMonitorFeatureEnabled()
					|| MCLicenseManager.isPatientMonitorFeatureExpired()) {
				mAddNotes.setVisibility(View.GONE);
			} else {
				mAddNotes.setVisibility(View.GONE);
			}
			mAddNotes.setOnClickListener(this);
		}

	}

	/**
	 * A new adapter is built on every successful fetch, replacing any earlier one.
	 */
	private void showLabResultList(ArrayList<EChartLabResult> labResultArray) {
		mLabResultAdaprer = new MCLabResultAdapter(actContext, labResultArray);
		mLabResultList.setAdapter(mLabResultAdaprer);
		mLabResultAdaprer.notifyDataSetChanged();

	}

	/** Handle hardware back press **/
	public void selDeviceBack() {
		// Also reached from the left title arrow through onClick.
		if (MobileCare.sIsTablet) {
			actContext.onBackPressed();

		} else {
			actContext.finish();

		}
	}

	@Override
	public void onClick(View v) {
		// Perform action on click
		MCUtil.performClickVibrate();
		// Each id below was registered as a click target in initViews or updatePatientInfo; any
		// other id falls to default and does nothing.
		switch (v.getId()) {
		case R.id.patient_header_left:
			selDeviceBack();
			break;
		case R.id.patient_header_right_most:
			// The right title covers the whole lab result set. In message mode it returns a
			// PATIENT_LAB_RESULT attachment. Otherwise a tablet shows a contact dialog and a phone
			// opens the clinician list with the same report fields.
			if (MobileCare.sIsTablet) {
				if (isMsgAttachment) {
					EChartReportAttachment reportAtt = new EChartReportAttachment(mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT),
							"Lab results", "", "", "", mPatientInfo.getDeviceFlag());
					mReportAttachedCallBack.onPatientReportAttached(reportAtt);
				} else {
					ContactDialog dialog = new ContactDialog(actContext, mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT),
							"Lab results", "", "", "");
					dialog.show();
				}
			} else {
				if (isMsgAttachment) {
					// The lab result id and imaging fields are empty strings, so no single result
					// is named; the caller receives this intent through setResult.
					Intent reportAttachedIntent = new Intent();
					reportAttachedIntent.putExtra("patient_id", mPatientInfo.getPatientId());
					reportAttachedIntent.putExtra("patient_mrn", mPatientInfo.getPatientMRN());
					reportAttachedIntent.putExtra("patient_name", mPatientInfo.getFullName());
					reportAttachedIntent.putExtra("report_id", String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT));
					reportAttachedIntent.putExtra("report_name", "Lab results");
					reportAttachedIntent.putExtra("lab_result_id", "");
					reportAttachedIntent.putExtra("imaging_report_type", "");
					reportAttachedIntent.putExtra("imaging_report_no", "");

					actContext.setResult(Activity.RESULT_OK, reportAttachedIntent);
					actContext.finish();

				} else {
					MCAllContact.actionClinicianList(actContext, getClass().getName(), 3,
							mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(),
							String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT),
							"Lab results", "", "", "", mPatientInfo.getDeviceFlag());
				}
			}

			break;
		case R.id.addNotes:

			// Notes are not offered in message-attachment mode. Otherwise a tablet passes the
			// patient to the host's attachment callback with 18 and hideClinician, and a phone
			// opens the notes activity directly.
			if (!isMsgAttachment) {

				if (MobileCare.sIsTablet) {

					EChartReportAttachment patientInformation = new EChartReportAttachment(
							mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), "", "", "", "", "", "",
							mPatientInfo.getDeviceFlag());
					Activity activity = actContext;
					OnAttachmentSelectedListener onAttachmentSelectedListener = (OnAttachmentSelectedListener) activity;

					if (onAttachmentSelectedListener != null) {

						onAttachmentSelectedListener.onAttachmentSelectListener(patientInformation, isAttachment,
								isMsgAttachment, 18, hideClinician);
					}

					else {
						PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(activity,
								mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
					}
				} else {

					PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext,
							mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
				}
			}
			break;

		case R.id.videoCallLayout:

			// Each communication button runs a PatientAsContactChecker with its own mode value and
			// the current patient. If the patient is found as a contact, the matching video call,
			// audio call or chat request starts; if not, the checker's text is shown as a toast.
			new PatientAsContactChecker(2, actContext, mPatientInfo, new PatientAsContactPresenceListener() {
				@Override
				public void onContactPresence(Address contact) {
					PatientAsContactChecker.makeVideoCall(actContext, contact);
				}

				@Override
				public void onContactNotPresence(String displayText) {
					Toast.makeText(actContext, displayText, Toast.LENGTH_SHORT).show();

				}
			}).execute();

			break;

		case R.id.audioCallLayout:

			new PatientAsContactChecker(1, actContext, mPatientInfo, new PatientAsContactPresenceListener() {
				@Override
				public void onContactPresence(Address contact) {
					PatientAsContactChecker.makeAudioCall(actContext, contact);

				}

				@Override
				public void onContactNotPresence(String displayText) {
					Toast.makeText(actContext, displayText, Toast.LENGTH_SHORT).show();

				}
			}).execute();


			break;
		case R.id.messageLayout:
			new PatientAsContactChecker(3, actContext, mPatientInfo, new PatientAsContactPresenceListener() {
				@Override
				public void onContactPresence(Address contact) {
					PatientAsContactChecker.makeChatRequest(actContext, contact);

				}

				@Override
				public void onContactNotPresence(String displayText) {
					Toast.makeText(actContext, displayText, Toast.LENGTH_SHORT).show();

				}
			}).execute();


			break;

		default:
			break;
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Perform action on click
		MCUtil.performClickVibrate();
		super.onListItemClick(l, v, position, id);

		// Position 0 is the patient info header
		if (position > 0) {
			// Rows map to mLabResultArray at position minus one; for example, position 3 is index
			// 2. Each result is passed on by its description.
			if (isMsgAttachment) {
				// On tablets all three modes send an attachment built from the row to the host
				// callback with 6 and both flags. On phones each mode opens the detail screen in
				// its own way.
				if (MobileCare.sIsTablet) {
					mReportAttachment = new EChartReportAttachment(mPatientId, mPatientMRNStr, "", "", "",
							mLabResultArray.get(position - 1).getDescription(), "", "", mPatientInfo.getDeviceFlag());
					mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment,
							isMsgAttachment, 6, hideClinician);
				} else {
					// Started for a result with 1111, so onActivityResult can pass the chosen
					// report back up and close this screen.
					Intent labResult = new Intent(actContext, MCPatientLabResultDetail.class);
					labResult.putExtra("pat_rec_att", true);
					labResult.putExtra("patient_id", mPatientId);
					labResult.putExtra("patient_mrn", mPatientMRNStr);
					labResult.putExtra("lab_result_id", mLabResultArray.get(position - 1).getDescription());
					startActivityForResult(labResult, 1111);
				}

			} else if (isAttachment) {
				if (MobileCare.sIsTablet) {
					mReportAttachment = new EChartReportAttachment(mPatientId, mPatientMRNStr, "", "", "",
							mLabResultArray.get(position - 1).getDescription(), "", "", mPatientInfo.getDeviceFlag());

					mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment,
							isMsgAttachment, 6, hideClinician);
				} else {
					// Call mode opens the attachment variant of the detail screen with both flags;
					// the final branch opens the normal detail screen with hideClinician.
					MCPatientLabResultDetail.actionPatientLabResultDetailAttachment(actContext, getClass().getName(),
							mPatientId, mPatientMRNStr, mLabResultArray.get(position - 1).getDescription(), isAttachment,
							hideClinician);
				}

			} else {
				if (MobileCare.sIsTablet) {
					mReportAttachment = new EChartReportAttachment(mPatientId, mPatientMRNStr, "", "", "",
							mLabResultArray.get(position - 1).getDescription(), "", "", mPatientInfo.getDeviceFlag());

					mAttachmentSelectCallBack.onAttachmentSelectListener(mReportAttachment, isAttachment,
							isMsgAttachment, 6, hideClinician);
				} else {
					MCPatientLabResultDetail.actionPatientLabResultDetail(actContext, getClass().getName(), mPatientId,
							mPatientMRNStr, mLabResultArray.get(position - 1).getDescription(), hideClinician);
				}

			}
		}

	}

}
