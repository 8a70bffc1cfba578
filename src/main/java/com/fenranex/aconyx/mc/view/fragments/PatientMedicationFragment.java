/*
 * Shows one patient's medication report in a list, with a patient details row and an allergy row
 * added as list headers. Each start re-reads the arguments bundle, builds the views only while the
 * list field is still null, and each resume starts a background fetch keyed by patient id and MRN.
 * On the main thread, a result with a non-blank MRN fills the allergy row, adapter and details
 * row; any other result shows a toast and leaves the screen. Taps on the header, title buttons and
 * communication row branch on tablet versus phone and on the two attachment flags. Several tap
 * branches read mPatientInfo, which is set only after a successful fetch.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorAddNotesActivity;
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.MCPatientMedicationAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartMedicationReportMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

public class PatientMedicationFragment extends Fragment implements
		View.OnClickListener {
	
	/**
	 * Kept to 23 characters, the longest tag that older Android Log versions accept.
	 */
	private static final String TAG = "PatientMedicationFragme";

	private MCPatientMedicationAdapter mPatientMedicationAdapter;
	private ListView mMedicationReportList;
	/**
	 * Both the id and the MRN come from the arguments bundle. They are passed to the fetch task as
	 * params[0] and params[1], in that order, and to the home-screen navigation.
	 */
	private String mPatientMRNStr;
	private String mPatientId;
	private LayoutInflater mInflater;
	private RelativeLayout mListHeaderView;
	private TextView mTitleLeft;
	private TextView mTitleCentre;
	private TextView mTitleRight;
	private RelativeLayout mPatientInfoHeader;

	private TextView mPatientFullName;
	private TextView mPatientAge;
	private TextView mPatientGender;
	private TextView mPatientRoomLocationName;
	private TextView mPatientRoomLocation;
	private TextView mPatientBedId;
	private TextView mPatientMRN;
	private ImageView mImgAvtar;
	private ImageView mGendarIcon;
	private TextView mPatientallergy;
	private ImageView mConfidential;
	/**
	 * The activity saved in onAttach is used for inflation, dialogs, toasts, navigation and
	 * finishing the screen.
	 */
	private Activity actContext;
	private LinearLayout patientCommunicationlayout;
	private LinearLayout videoCallLayout, audioCallLayout, messageLayout;
	/**
	 * This stays null until onPostExecute accepts a result; the notes, clinician and call branches
	 * of onClick dereference it.
	 */
	private EChartPatient mPatientInfo;

	/**
	 * Both callbacks are set only when the host activity implements the interface; otherwise they
	 * stay null.
	 */
	private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;

	private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;

	private Intent mDataIntent;

	/**
	 * isAttachment comes from "call_attachment" and isMsgAttachment from "pat_rec_att"; both
	 * default to false.
	 */
	private boolean isAttachment;
	private boolean isMsgAttachment;
	private TextView mAddNotes;
	/**
	 * The allergy list is filled by DisplayMedicationReport and read by getCollapsedAllergiesText
	 * and by the allergy-row tap.
	 */
	ArrayList<String> allergiArray;
	private boolean hideClinician;
	private MCPatientAvatarDownloader patientAvtarDownloader;
	/**
	 * The latest fetch task is kept so onPause can reach its progress dialog.
	 */
	private PopulatePatientMedicationReportAsyncTask mMedicationReportTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogAdapter.debug(TAG, "In PatientMedicationFragment");
		View view = inflater.inflate(R.layout.patient_medication_screen,
				container, false);
		return view;

	}

	/**
	 * Each cast is tried on its own, so a host may implement either interface, both or neither. A
	 * failed cast leaves that callback null instead of throwing.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;

		try {
			mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) activity;
		} catch (ClassCastException ex) {

		}

		try {
			mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) activity;
		} catch (ClassCastException ex) {

		}

	}

	/**
	 * The arguments are re-read on every start, so the flags always follow the current bundle
	 * before the title is adjusted.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Bundle bundle = getArguments();
		if (bundle != null) {
			extractDataFromBundle(bundle);
		}

		// initViews adds two header views to the list, so it runs only once; a second run would
		// add the headers again.
		if (mMedicationReportList == null) {
			initViews();
		}

		if (isAttachment) {
			mTitleRight.setVisibility(View.INVISIBLE);
		}
		// A message attachment turns the right title into an attach button and makes it visible
		// again, even when isAttachment hid it just above.
		if (isMsgAttachment) {
			mTitleRight.setText(R.string.lbl_attach);
			mTitleRight.setBackgroundResource(0);
			mTitleRight.setVisibility(View.VISIBLE);
		}

		// This block sets the right title's visibility last; a call attachment keeps it hidden.
		if (!(getActivity() instanceof MCTStaffAssignment) && !hideClinician) {
			mTitleRight.setVisibility(isAttachment && !isMsgAttachment ? View.INVISIBLE : View.VISIBLE);
		} else {
			mTitleRight.setVisibility(View.GONE);
		}

	}

	/**
	 * Every resume builds a new task, so returning to the screen re-fetches the report and
	 * recreates the adapter.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Populate the medication report
		MCFHelper.getInstance(actContext).refreshDateFormats(actContext);
		PopulatePatientMedicationReportAsyncTask patientMedicationReportAsyncTask = new PopulatePatientMedicationReportAsyncTask();

		// THREAD_POOL_EXECUTOR lets the fetch run alongside other AsyncTasks instead of queueing
		// on the default serial executor.
		mMedicationReportTask = patientMedicationReportAsyncTask;
		patientMedicationReportAsyncTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);

	}

	@Override
	public void onPause() {
		// The progress dialog of the current fetch is closed here; the next resume starts a new
		// fetch with its own dialog.
		if (mMedicationReportTask != null
				&& mMedicationReportTask.mPopulateMedicationsDialog != null
				&& mMedicationReportTask.mPopulateMedicationsDialog.isShowing()) {
			mMedicationReportTask.mPopulateMedicationsDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Missing keys give null for the id and MRN and false for each flag.
	 */
	public void extractDataFromBundle(Bundle bundle) {
		mPatientId = bundle.getString("patient_id");
		mPatientMRNStr = bundle.getString("patient_mrn");
		isAttachment = bundle.getBoolean("call_attachment", false);
		isMsgAttachment = bundle.getBoolean("pat_rec_att",
				false);
		hideClinician = bundle.getBoolean("KEY_HIDE_CLINICIAN", false);
	}

	/**
	 * This needs getView() to be non-null, so it can only run after onCreateView; onStart
	 * satisfies that. It wires the three title views, adds the details header and then the allergy
	 * header to the list, and sets up the communication row.
	 */
	private void initViews() {
		/* Back Button */
		mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
		Drawable leftDrawable = getResources().getDrawable(
				R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
				null, null);
		// setCompoundDrawablePadding takes pixels, so the gap between arrow and text is 10 px at
		// every screen density.
		mTitleLeft.setCompoundDrawablePadding(10);

		mTitleLeft.setOnClickListener(this);

		mTitleCentre = (TextView) getView().findViewById(
				R.id.patient_header_centre);
		mTitleCentre.setText(R.string.medication);

		mTitleRight = (TextView) getView().findViewById(
				R.id.patient_header_right_most);
		mTitleRight.setText(R.string.clinicians);
		mTitleRight.setOnClickListener(this);

		mMedicationReportList = (ListView) getView().findViewById(
				R.id.patient_medication_report_list);

		// The patient information header view

		mInflater = actContext.getLayoutInflater();

		// The header layout is inflated with no parent, as ListView headers require; its root
		// layout params are therefore not applied from a parent.
		mPatientInfoHeader = (RelativeLayout) mInflater.inflate(
				R.layout.patient_info_header, null);

		// The details header is added before the allergy header, so it appears first. Both are
		// added before DisplayMedicationReport calls setAdapter, which older ListView versions
		// require.
		mMedicationReportList.addHeaderView(mPatientInfoHeader);
		// On a tablet all three branches hand the tap to mBackSelectCallBack with both flags. On a
		// phone, a message attachment opens the plain home screen. A call attachment opens the
		// attachment variant with hideClinician, and otherwise the home screen opens with the
		// monitor flag false.
		mPatientInfoHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();

				if (isMsgAttachment) {
					if (MobileCare.sIsTablet) {
						mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
								mPatientMRNStr, isAttachment, isMsgAttachment);

					} else {
						MCUtil.visitPatientHomeScreen(actContext, mPatientId,
								mPatientMRNStr);
					}
				} else if (isAttachment) {
					if (MobileCare.sIsTablet) {
						mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
								mPatientMRNStr, isAttachment, isMsgAttachment);

					} else {

						MCPatientHomeScreen
								.actionMCPatientHomeScreenAttachment(
										actContext, this.getClass().getName(),
										mPatientId, mPatientMRNStr,
										isAttachment, hideClinician);

					}
				} else {
					if (MobileCare.sIsTablet) {
						mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
								mPatientMRNStr, isAttachment, isMsgAttachment);

					} else {

						boolean isFromPatientMonitorFeature = false;
						MCPatientHomeScreen.actionMCPatientHomeScreen(
								actContext, this.getClass().getName(),
								mPatientId, mPatientMRNStr,
								isFromPatientMonitorFeature);

					}
				}

				// On a phone the current activity is closed after the home screen is launched, so
				// Back does not return to this report.
				if (!MobileCare.sIsTablet) {
					actContext.finish();
				}

			}
		});

		mListHeaderView = (RelativeLayout) mInflater.inflate(
				R.layout.patient_med_allergy_screen, null);

		// The allergy header sits second, directly above the medication rows.
		mMedicationReportList.addHeaderView(mListHeaderView);
		
		// The downloader is a shared instance, and the placeholder bitmap is set on it before
		// updatePatientInfo asks it for this patient's avatar.
		patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
        Bitmap placeholder = BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar);
        patientAvtarDownloader.setPlaceholder(placeholder);

		patientCommunicationlayout = (LinearLayout) this.getView()
				.findViewById(R.id.patientCommunicationlayout);
		videoCallLayout = (LinearLayout) this.getView().findViewById(
				R.id.videoCallLayout);
		audioCallLayout = (LinearLayout) this.getView().findViewById(
				R.id.audioCallLayout);
		messageLayout = (LinearLayout) this.getView().findViewById(
				R.id.messageLayout);
		videoCallLayout.setOnClickListener(this);
		audioCallLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);
		// The call and message row is shown only when the monitor feature is licensed and not
		// expired; otherwise it is GONE and takes no space.
		patientCommunicationlayout
				.setVisibility(MCLicenseManager.isMonitorFeatureEnabled()
						&& !MCLicenseManager.isPatientMonitorFeatureExpired() ? View.VISIBLE
						: View.GONE);

	}

	/* Updating Patient Information within Patient Header */

	private void updatePatientInfo(EChartPatient patientInfo) {

		// This is called only from onPostExecute after a valid result. The header views are found
		// through getView() because the header rows live inside the list. The room name, room
		// code, gender and confidential values are assumed non-null because equalsIgnoreCase is
		// called on them.
		mImgAvtar = (ImageView) getView()
				.findViewById(R.id.patient_avtar);
		
		patientAvtarDownloader.downloadPatientAvatar(mPatientId, patientInfo.getPatientAvatarLUT(),
                mImgAvtar, patientInfo.getFullName());

		mPatientFullName = (TextView) getView().findViewById(
				R.id.patient_full_name);
		mPatientFullName.setText(patientInfo.getFullName());

		mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
		mPatientAge.setText(patientInfo.getAge() + " | ");

		mPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
		mPatientGender.setText(patientInfo.getGender());

		mPatientRoomLocationName = (TextView) getView().findViewById(
				R.id.patient_room_location_name);

		String patRoomLocName = patientInfo.getRoomLocationName();
		// A separator is added only to non-empty parts. A room name "North" and code "12" become
		// "North " and "12, " before the bed text, while empty values stay empty and add no stray
		// spaces or commas.
		mPatientRoomLocationName.setText((!patRoomLocName
				.equalsIgnoreCase("")) ? patRoomLocName + " " : patRoomLocName);

		mPatientRoomLocation = (TextView) getView().findViewById(
				R.id.patient_room_location);

		String patRoomLocCode = patientInfo.getRoomLocation();
		mPatientRoomLocation.setText((!patRoomLocCode.equalsIgnoreCase("")) ? patRoomLocCode
				+ ", "
				: patRoomLocCode);

		mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
		mPatientBedId.setText(MCUtil.formatPatientBedLocation(patientInfo.getRoomId(),patientInfo.getBedId()));

		mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
		mPatientMRN.setText(getString(R.string.mrn) + " "
				+ patientInfo.getPatientMRN());

		mGendarIcon = (ImageView) getView().findViewById(R.id.patient_gender_icon);

		// Only "M" or "F" (any case) sets a gender icon; any other value leaves the layout's
		// default background.
		if (patientInfo.getGender().equalsIgnoreCase("M")) {
			mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);

		} else if (patientInfo.getGender().equalsIgnoreCase("F")) {

			mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);

		}

		mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
		// The confidential icon is shown for "Y" or "1" in any case; this code never hides it, so
		// it keeps the layout's initial visibility otherwise.
		if (patientInfo.getConfidential().equalsIgnoreCase("Y") || patientInfo.getConfidential().equalsIgnoreCase("1")){
			mConfidential.setVisibility(View.VISIBLE);
		}

		mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
		// The null check covers layouts that have no notes view.
		if (mAddNotes != null) {
			if (MCLicenseManager.isMonitorFeatureEnabled()
					&& !MCLicenseManager.isPatientMonitorFeatureExpired()) {
				mAddNotes.setVisibility(View.GONE);
			} else {
				mAddNotes.setVisibility(View.GONE);
			}
			mAddNotes.setOnClickListener(this);
		}

	}

	/**
	 * The allergy row is filled with the collapsed text, and the row becomes tappable so onClick
	 * can toggle it.
	 */
	private void DisplayMedicationReport(EChartMedicationReportMain patientMedicationReport) {

		allergiArray = patientMedicationReport.getAllergies();
		mPatientallergy = (TextView) getView().findViewById(
				R.id.allergy_info_field);
		mPatientallergy.setText(getCollapsedAllergiesText());
		mPatientallergy.setOnClickListener(this);

		// A new adapter is built on every successful fetch, replacing the one from any earlier
		// resume.
		mPatientMedicationAdapter = new MCPatientMedicationAdapter(actContext, patientMedicationReport.getMedicationReport());
		mMedicationReportList.setAdapter(mPatientMedicationAdapter);

		mPatientMedicationAdapter.notifyDataSetChanged();

	}

	/**
	 * An empty list gives an empty text. Up to three allergies are each followed by a newline.
	 * With more than three, only the first three are shown and a "+ N" suffix is added.
	 */
	private Spannable getCollapsedAllergiesText(){
		StringBuilder allergyBuilder= new StringBuilder();
		if(allergiArray.isEmpty()){
			allergyBuilder.append("");
		}else if(allergiArray.size()>3){
			int index=0;
			for (String allergy : allergiArray) {
				if(index!=2){
				allergyBuilder.append((allergy)+"\n");
				}else {
					allergyBuilder.append(allergy);
					break;
				}
				index++;
			}
			// The count is size minus 3 because exactly three allergies were written above.
			allergyBuilder.append(" + " + (allergiArray.size() - 3) + actContext.getString(R.string.more_dot));
		}else{
			for (String allergy : allergiArray) {
				allergyBuilder.append((allergy)+"\n");
			}
		}

		String textToBeSpan = allergyBuilder.toString();
		final Spannable spannable = new SpannableString(textToBeSpan);
		// The span starts at the last '+' in the text, so the blue bold style covers only the "+
		// N" suffix and whatever follows it.
		if(textToBeSpan.contains("+")){
		final ForegroundColorSpan purpleSpan = new ForegroundColorSpan(Color.BLUE);
		spannable.setSpan(purpleSpan, textToBeSpan.lastIndexOf("+") , textToBeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		spannable.setSpan(boldSpan, textToBeSpan.lastIndexOf("+") , textToBeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	// Fetches the patient info as well as the medication report
	public class PopulatePatientMedicationReportAsyncTask extends
			AsyncTask<String, Void, EChartMedicationReportMain> {

		/**
		 * The report and dialog are fields so that onPostExecute, and the fragment's onPause, can
		 * reach them after doInBackground returns.
		 */
		private EChartMedicationReportMain mPatientMedicationReport;
		private MCCustomProgressDialog mPopulateMedicationsDialog;
		int errorCode = 0;
		String errorMessage = null;

		public PopulatePatientMedicationReportAsyncTask() {

		}

		/**
		 * This runs off the main thread, so it touches no views. A NetworkException or IOException
		 * leaves the report null; other exceptions are not caught here.
		 */
		@Override
		protected EChartMedicationReportMain doInBackground(
				String... params) {

			try {

				mPatientMedicationReport = MCController.getInstance()
						.fetchPatientMedicationReports(params[0], params[1]);

			} catch (NetworkException e) {

				errorCode = e.getErrorCode();
				errorMessage = e.getMessage();
				e.printStackTrace();
				 e.printStackTrace();
			} catch (IOException e) {

				errorMessage = e.getMessage();
				e.printStackTrace();
			}

			// A failed fetch returns null, which onPostExecute reports as a connectivity problem.
			return mPatientMedicationReport;

		}

		/**
		 * If the fragment is no longer attached, getActivity() is null and the result is dropped
		 * before any view or context is used.
		 */
		@Override
		protected void onPostExecute(EChartMedicationReportMain result) {
			super.onPostExecute(result);
			if (getActivity() == null)
				return;

			// Success needs a non-null result, patient info and an MRN that is not blank after
			// trimming. Only then is the report shown, with the allergy row and adapter set before
			// the details header.
			if (result != null && result.getPatientInfo() != null && result.getPatientInfo().getPatientMRN() != null && result.getPatientInfo().getPatientMRN().trim().length() > 0) {
				DisplayMedicationReport(result);

				/* Populate Patient Information */
				mPatientInfo = result.getPatientInfo();
				updatePatientInfo(mPatientInfo);

				if (mPopulateMedicationsDialog != null
						&& mPopulateMedicationsDialog.isShowing()) {
					mPopulateMedicationsDialog.dismiss();
				}

			} else {

				if (mPopulateMedicationsDialog != null
						&& mPopulateMedicationsDialog.isShowing()) {
					mPopulateMedicationsDialog.dismiss();
				}

				// A non-null result with no usable MRN gets only the no-medication text; a null
				// result, from a caught fetch error, also gets the connectivity text.
				if (result != null) {
					Toast.makeText(
							actContext,
							actContext
									.getString(R.string.no_medication),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							actContext,
							actContext
									.getString(R.string.no_medication)
									+ " "
									+ actContext
											.getString(R.string.internet_down_msg),
							Toast.LENGTH_LONG).show();
				}

				// On a failed fetch the screen is left: a tablet goes back through the host
				// activity, and a phone finishes it.
				if (MobileCare.sIsTablet) {
					actContext.onBackPressed();
				} else {
					actContext.finish();
				}

			}

		}

		/**
		 * Each resume creates a new task whose dialog field starts null, so this normally shows a
		 * new progress dialog before the fetch begins.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mPopulateMedicationsDialog != null
					&& mPopulateMedicationsDialog.isShowing()) {
				return;

			} else {
				mPopulateMedicationsDialog = new MCCustomProgressDialog(
						actContext, false, R.string.msg_fetch_patient_medication);
				mPopulateMedicationsDialog.show();
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

	}

	/**
	 * Only request code 1111 with RESULT_OK is handled. The returned data is passed on as this
	 * activity's own result, and the activity then finishes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
			actContext.setResult(Activity.RESULT_OK, data);
			actContext.finish();
		}
	}

	/**
	 * A tablet routes the back arrow through the host's onBackPressed, while a phone finishes the
	 * activity.
	 */
	public void selDeviceBack() {
		if (MobileCare.sIsTablet) {
			actContext.onBackPressed();
		} else {
			actContext.finish();
		}
	}

	/**
	 * The handler dispatches on the tapped view's id. Every branch except the back arrow and the
	 * allergy row reads mPatientInfo, so those branches assume a fetch has already succeeded.
	 */
	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		int id = v.getId();
		if (R.id.addNotes == id) {
			// Notes are handled only when this screen is not a message attachment.
			if (!isMsgAttachment) {
				if (MobileCare.sIsTablet) {
					EChartReportAttachment echartreportAttachment = new EChartReportAttachment(
							mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(), "", "", "", "", "",
							"", mPatientInfo.getDeviceFlag());

					// The host activity is cast to PatientHomeFragment's listener interface and
					// given the attachment with code 18 and the current flags.
					final PatientHomeFragment.OnAttachmentSelectedListener listener = (PatientHomeFragment.OnAttachmentSelectedListener) actContext;

					if (listener != null) {
						listener.onAttachmentSelectListener(
								echartreportAttachment, isAttachment,
								isMsgAttachment, 18, hideClinician);
					} else {
						PatientMonitorAddNotesActivity
								.openPatientMonitorAddNotesActivity(
										actContext,
										mPatientInfo.getPatientId(),
										mPatientInfo.getPatientMRN(),
										mPatientInfo.getDeviceFlag());
					}

				} else {
					PatientMonitorAddNotesActivity
							.openPatientMonitorAddNotesActivity(
									actContext, mPatientInfo.getPatientId(),
									mPatientInfo.getPatientMRN(),
									mPatientInfo.getDeviceFlag());
				}
			}
		}

		else if (R.id.patient_header_left == id) {
			selDeviceBack();
		} else if (R.id.patient_header_right_most == id) {
			// On a tablet, a message attachment passes a Medications report attachment to the host
			// callback; otherwise a contact dialog with the same report fields is shown.
			if (MobileCare.sIsTablet) {
				if (isMsgAttachment) {
					EChartReportAttachment echartreportAttachment = new EChartReportAttachment(
							mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(),
							mPatientInfo.getFullName(),
							String.valueOf(EChartReportAttachment.PATIENT_MEDICATION),
							"Medications", "", "", "",
							mPatientInfo.getDeviceFlag());

					mReportAttachedCallBack
							.onPatientReportAttached(echartreportAttachment);

				} else {
					ContactDialog contactDialog = new ContactDialog(
							actContext, mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(),
							mPatientInfo.getFullName(),
							String.valueOf(EChartReportAttachment.PATIENT_MEDICATION),
							"Medications", "", "", "");
					contactDialog.show();

				}
			} else {
				if (isMsgAttachment) {
					// The extras carry the same fields as the tablet attachment, with empty
					// strings for the lab and imaging fields. They are returned as this activity's
					// result before it finishes.
					Intent intent = new Intent();

					intent.putExtra("patient_id",
							mPatientInfo.getPatientId());
					intent.putExtra("patient_mrn",
							mPatientInfo.getPatientMRN());
					intent.putExtra("patient_name",
							mPatientInfo.getFullName());
					intent.putExtra("report_id",
							String.valueOf(EChartReportAttachment.PATIENT_MEDICATION));
					intent.putExtra("report_name", "Medications");
					intent.putExtra("lab_result_id", "");
					intent.putExtra("imaging_report_type", "");
					intent.putExtra("imaging_report_no", "");
					actContext.setResult(Activity.RESULT_OK, intent);
					actContext.finish();

				} else {
					// On a phone without a message attachment, the clinician list opens in mode 3
					// with the Medications report details.
					MCAllContact.actionClinicianList(actContext, this
									.getClass().getName(),
							3,
							mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(),
							mPatientInfo.getFullName(),
							String.valueOf(EChartReportAttachment.PATIENT_MEDICATION),
							"Medications", "", "", "",
							mPatientInfo.getDeviceFlag());
				}
			}

		} else if (R.id.allergy_info_field == id) {
			// The toggle runs only for three or more allergies and when the text is not "No
			// Allergies".
			if (!mPatientallergy.getText().toString().equalsIgnoreCase("No Allergies")) {
				if (allergiArray.size() >= 3){
					int lineCount = mPatientallergy.getLineCount();
					StringBuilder allergyString = new StringBuilder();
					// getLineCount counts displayed lines, including wrapped ones. With five
					// allergies, the collapsed text takes three lines, so a tap expands it to the
					// full list; the next tap sees more than three lines and collapses it again.
					if (lineCount <= 3) {
						for (String allergy : allergiArray) {
							allergyString.append((allergy) + "\n");
						}
						mPatientallergy.setText(allergyString.toString());
					} else {
						mPatientallergy.setText(getCollapsedAllergiesText());
					}
				}
			}
			}


		else if (R.id.videoCallLayout == id) {
				// The checker's first argument is 2 for video, 1 for audio and 3 for message.
				// execute() starts the check, and the listener then either places the call or chat
				// with the found contact or shows the error message as a toast.
				PatientAsContactChecker patientContactChecker = new PatientAsContactChecker(
						2, actContext,
						mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {

					@Override
					public void onContactPresence(Address patientAsAccountContact) {
						PatientAsContactChecker
								.makeVideoCall(actContext,
										patientAsAccountContact);
					}

					@Override
					public void onContactNotPresence(String errorMsg) {
						Toast.makeText(actContext, errorMsg, Toast.LENGTH_SHORT)
								.show();
					}

				});
				patientContactChecker.execute();

		} else if (R.id.audioCallLayout == id) {
				// This is the same flow as the video branch, with type 1 and an audio call on
				// success.
				PatientAsContactChecker patientContactChecker = new PatientAsContactChecker(
						1, actContext,
						mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {

					@Override
					public void onContactPresence(Address patientAsAccountContact) {
						PatientAsContactChecker
								.makeAudioCall(actContext,
										patientAsAccountContact);
					}

					@Override
					public void onContactNotPresence(String errorMsg) {
						Toast.makeText(actContext, errorMsg, Toast.LENGTH_SHORT)
								.show();
					}

				});
				patientContactChecker.execute();

		} else if (R.id.messageLayout == id) {
				// This is the same flow with type 3, and a chat request is sent on success.
				PatientAsContactChecker patientContactChecker = new PatientAsContactChecker(
						3, actContext,
						mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {

					@Override
					public void onContactPresence(Address patientAsAccountContact) {
						PatientAsContactChecker.makeChatRequest(
								actContext, patientAsAccountContact);
					}

					@Override
					public void onContactNotPresence(String errorMsg) {
						Toast.makeText(actContext, errorMsg, Toast.LENGTH_SHORT)
								.show();
					}

				});
				patientContactChecker.execute();
		}
	}
}
