/*
 * Fetches a patient's vital sign history off the main thread and shows it as a table, with one
 * selectable label per vital above a ListView of that vital's readings. onStart reads patient id,
 * MRN and mode flags from the arguments and builds the views once. onResume then starts
 * PatientVitalGraphsTask, whose onPostExecute either leaves the screen on missing data or builds
 * the labels, draws the first vital, fills the patient header and reveals the root layout.
 * mPatientInfo is set only by that successful path, and the click handlers read it to attach the
 * report, open contacts or notes, or start a call or chat. The attachment flags change what the
 * right header label shows and where header taps lead.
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
import android.view.Gravity;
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
import com.fenranex.aconyx.mc.view.helper.MCVitalTableAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.EChartVitalHistory;
import com.fenranex.aconyx.mcf.echart.EChartVitalHistoryMain;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A single onClick serves the header, back label, right label, notes link and the three
 * communication layouts, dispatching on view id.
 */
public class VitalSignTableFragment extends Fragment implements
        View.OnClickListener {

	private static final String TAG = "VitalSignTableFragment";

	/**
	 * Filled from the "patient_id" and "patient_mrn" arguments; they become the two fetch
	 * parameters and are reused for navigation from the header.
	 */
	private String mPatientId;
	private String mPatientMRNStr;
	private ListView mVitalTableList;
	private MCVitalTableAdapter mMessageListAdapter;
	private TextView mTitleLeft;
	private TextView mTitleCentre;
	private TextView mTitleRight;
	private RelativeLayout mParentView;
	private RelativeLayout mHeader;

	private ImageView mImgAvtar, imgPatientGender;
	private TextView mPatientRoomLocationName;
	private TextView mPatientRoomLocation;
	private TextView mPatientBedId;
	private ImageView mConfidential;
	private TextView txtPatientAge;
	private TextView txtPatientGender;
	private TextView txtPatientMRN;
	private TextView txtPatientFullName;
	/**
	 * Stays null until a fetch returns a patient with a non-blank MRN and at least one vital
	 * history; the right-label, notes and call handlers all dereference it.
	 */
	private EChartPatient mPatientInfo;
	private MCPatientAvatarDownloader patientAvtarDownloader;
	/**
	 * Each callback is set only when the host activity implements its interface; otherwise it
	 * stays null.
	 */
	private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;
	private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
	/**
	 * isAttachment comes from "call_attachment" and isMsgAttachment from "pat_rec_att"; both
	 * default to false.
	 */
	private boolean isAttachment;
	private boolean isMsgAttachment;
	private LinearLayout patientCommunicationlayout;
	private LinearLayout videoCallLayout;
	private LinearLayout audioCallLayout;
	private LinearLayout messageLayout;
	private Activity actContext;
	private TextView mAddNotes;
	private boolean hideClinician;
	/**
	 * Null, empty or "0" lets the patient header take taps; the flag is also forwarded with every
	 * report attachment built here.
	 */
	private String visiDeviceFlag;
	/**
	 * Replaced by a new task on every onResume, and read by onDetach to close that task's dialog.
	 */
	private PatientVitalGraphsTask mVitalTableTask;


	/**
	 * Only inflates the layout; view lookups wait for initViews in onStart, when getView() returns
	 * this inflated tree.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogAdapter.debug(TAG, "In VitalSignTableFragment");
		return inflater.inflate(R.layout.patient_vital_sign_table, container,
				false);
	}

	/**
	 * The activity is kept as the Context for toasts, dialogs and navigation. Each callback cast
	 * sits in its own try, so a host implementing only one interface still gets that one.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
		try {
			mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) actContext;
		} catch (ClassCastException cce) {

		}

		try {
			mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) actContext;
		} catch (ClassCastException cce) {

		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A fetch still running keeps its progress dialog, which is closed before the activity goes.
		if (mVitalTableTask != null && mVitalTableTask.vitalTableDialog != null
				&& mVitalTableTask.vitalTableDialog.isShowing()) {
			mVitalTableTask.vitalTableDialog.dismiss();
		}
	}

	/**
	 * Arguments are re-read on every start, but initViews runs only the first time, because it is
	 * what sets mParentView.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Bundle arguments = getArguments();
		if (arguments != null)
			extractDataFromBundle(arguments);
		if (mParentView == null) {
			initViews();
		}
		if (isAttachment)
			mTitleRight.setVisibility(View.INVISIBLE);
		// With both pat_rec_att and call_attachment true, the label reads the attach text and the
		// branch below shows it; with call_attachment alone it keeps the clinicians text and ends
		// invisible.
		if (isMsgAttachment) {
			mTitleRight.setText(R.string.lbl_attach);
			mTitleRight.setBackgroundResource(0);
			mTitleRight.setVisibility(View.VISIBLE);
		}
		// Text and background set above still apply, but visibility is decided here in every case:
		// hidden for staff assignment or when clinicians are hidden, else hidden for a call
		// attachment and shown otherwise.
		if (getActivity() instanceof MCTStaffAssignment || hideClinician) {
			mTitleRight.setVisibility(View.GONE);
		} else {
			mTitleRight.setVisibility(isAttachment && !isMsgAttachment ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Date formats are refreshed before the fetch so the adapter formats readings with current
	 * settings. Running on THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of waiting
	 * on AsyncTask's default serial executor. The order (id, MRN) matches params[0] and params[1]
	 * in doInBackground.
	 */
	@Override
	public void onResume(){
		super.onResume();
		MCFHelper.getInstance(actContext).refreshDateFormats(actContext);

		mVitalTableTask = new PatientVitalGraphsTask();
		mVitalTableTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				mPatientId, mPatientMRNStr);
	}

	/**
	 * Missing string keys leave the fields null, and missing boolean keys leave them false.
	 */
	public void extractDataFromBundle(Bundle bundle) {
		mPatientId = bundle
				.getString("patient_id");
		mPatientMRNStr = bundle
				.getString("patient_mrn");
		isAttachment = bundle.getBoolean(
				"call_attachment", false);
		isMsgAttachment = bundle.getBoolean(
				"pat_rec_att", false);

		hideClinician = bundle.getBoolean(
				"KEY_HIDE_CLINICIAN", false);

		visiDeviceFlag = bundle.getString(
				"device_flag");
	}

	/**
	 * The root layout starts invisible and is shown only after a successful fetch, so an empty
	 * screen is never revealed. The patient call and message row appears only when the monitor
	 * feature is enabled and not expired.
	 */
	private void initViews() {
		mTitleLeft = (TextView) getView().findViewById(
				R.id.patient_header_left);
		Drawable img = getResources().getDrawable(
				R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(img, null, null,
				null);
		// setCompoundDrawablePadding takes pixels, so this gap is 10 pixels on any screen density.
		mTitleLeft.setCompoundDrawablePadding(10);
		mTitleLeft.setOnClickListener(this);
		mTitleCentre = (TextView) getView().findViewById(
				R.id.patient_header_centre);
		mTitleCentre.setText(R.string.lbl_vital_sign_table);
		mTitleRight = (TextView) getView().findViewById(
				R.id.patient_header_right_most);
		mTitleRight.setText(R.string.clinicians);
		mTitleRight.setOnClickListener(this);
		mVitalTableList = (ListView) getView().findViewById(R.id.layout_charts);
		mParentView = (RelativeLayout) getView()
				.findViewById(R.id.root_layout);
		mParentView.setVisibility(View.INVISIBLE);
		// The placeholder is set here, before updatePatientInfo requests the avatar, so the view
		// has an image while the download runs.
		patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
		Bitmap placeholderBitmap = BitmapFactory.decodeResource(
				MobileCare.app.getResources(), R.drawable.avatar);
		patientAvtarDownloader.setPlaceholder(placeholderBitmap);

		patientCommunicationlayout = (LinearLayout) getView().findViewById(
				R.id.patientCommunicationlayout);
		videoCallLayout = (LinearLayout) getView().findViewById(
				R.id.videoCallLayout);
		audioCallLayout = (LinearLayout) getView().findViewById(
				R.id.audioCallLayout);
		messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);

		videoCallLayout.setOnClickListener(this);
		audioCallLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);

		if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
			patientCommunicationlayout.setVisibility(View.VISIBLE);
		} else {
			patientCommunicationlayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Runs only after a successful fetch, looking views up on each call. Text is built with
	 * separators, e.g. age "45" shows as "45 | " before the gender, and room name "ICU" and
	 * location "North" show as "ICU " and "North, " ahead of the formatted bed string.
	 */
	private void updatePatientInfo(EChartPatient patient) {
		mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
		patientAvtarDownloader.downloadPatientAvatar(mPatientId, patient.getPatientAvatarLUT(), mImgAvtar, patient.getFullName());

		mHeader = (RelativeLayout) getView().findViewById(R.id.patient_header);
		// A flag such as "1" leaves the header without a listener, so tapping it does nothing.
		if(visiDeviceFlag == null || visiDeviceFlag.isEmpty() || visiDeviceFlag.equals("0") ){
			mHeader.setOnClickListener(this);
		}

		txtPatientFullName = (TextView) getView().findViewById(
				R.id.patient_full_name);
		txtPatientFullName.setText(patient.getFullName());
		txtPatientAge = (TextView) getView().findViewById(R.id.patient_age);
		txtPatientGender = (TextView) getView().findViewById(
				R.id.patient_gender);
		// An empty age hides both the age and the gender text, though the gender text is still set
		// just below.
		if(patient.getAge() == null || patient.getAge().isEmpty()){
			txtPatientAge.setVisibility(View.GONE);
			txtPatientGender.setVisibility(View.GONE);

		}else {
			txtPatientAge.setText(patient.getAge() + " | ");
		}
		txtPatientGender.setText(patient.getGender());
		txtPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
		txtPatientMRN
				.setText(getString(R.string.mrn) + " " + patient.getPatientMRN());

		mPatientRoomLocationName = (TextView) getView().findViewById(
				R.id.patient_room_location_name);
		String roomLoc = patient.getRoomLocationName();
		if (!roomLoc.equalsIgnoreCase(""))
			roomLoc = roomLoc + " ";
		mPatientRoomLocationName.setText(roomLoc);

		mPatientRoomLocation = (TextView) getView().findViewById(
				R.id.patient_room_location);
		String roomBed = patient.getRoomLocation();
		if (!roomBed.equalsIgnoreCase(""))
			roomBed = roomBed + ", ";
		mPatientRoomLocation.setText(roomBed);
		mPatientBedId = (TextView) getView().findViewById(
				R.id.patient_room_bed_id);
		String bedLocation = MCUtil.formatPatientBedLocation(
				patient.getRoomId(), patient.getBedId());
		mPatientBedId.setText(bedLocation);

		imgPatientGender = (ImageView) getView().findViewById(
				R.id.patient_gender_icon);
		// Matching is case-insensitive and covers only "M" and "F"; any other value leaves the
		// icon's background as laid out.
		if (patient.getGender().equalsIgnoreCase("M")) {
			imgPatientGender
					.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
		} else if (patient.getGender().equalsIgnoreCase("F")) {
			imgPatientGender
					.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
		}
		mConfidential = (ImageView) getView().findViewById(
				R.id.patient_conf_icon);
		// Only "Y" or "1" shows the icon; this code never hides it, so other values keep the
		// layout's default visibility.
		if (patient.getConfidential().equalsIgnoreCase("Y")
				|| patient.getConfidential().equalsIgnoreCase("1"))
			mConfidential.setVisibility(View.VISIBLE);

		mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
		// Either license branch hides the notes link; the click listener is still attached.
		if (mAddNotes != null) {
			if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
				mAddNotes.setVisibility(View.GONE);
			} else {
				mAddNotes.setVisibility(View.GONE);
			}
			mAddNotes.setOnClickListener(this);
		}
	}

	/**
	 * Clears and rebuilds the label row on each call, one TextView per vital in list order. On
	 * tablets each label gets width 0 with weight 1, so the labels share the row equally; on
	 * phones each gets a fixed width from vital_label_width. The first label starts selected and
	 * its table is drawn right away; e.g. with three vitals the first one's readings show until
	 * another label is tapped.
	 */
	private void setUpTableViews(List<EChartVitalHistory> vitalHistories) {
		final LinearLayout chartHeaderLayout = (LinearLayout) getView()
				.findViewById(R.id.layout_chart_header);
		chartHeaderLayout.removeAllViews();
		int count = vitalHistories.size();
		for (int i = 0; i < count; i++) {
			final EChartVitalHistory vitalHistory = vitalHistories.get(i);
			// Creating a new TextView and programatically adding to its
			// LinearLayout
			final TextView txtVitalLabel = new TextView(actContext);
			if (MobileCare.sIsTablet)
				txtVitalLabel
						.setLayoutParams(new LinearLayout.LayoutParams(0,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			else
				txtVitalLabel
						.setLayoutParams(new LinearLayout.LayoutParams(
								actContext.getResources()
										.getDimensionPixelSize(
												R.dimen.vital_label_width),
								LinearLayout.LayoutParams.WRAP_CONTENT));
			txtVitalLabel.setText(vitalHistory.getVitalName());
			txtVitalLabel.setTextAppearance(
					actContext, android.R.style.TextAppearance_Medium);
			txtVitalLabel.setGravity(Gravity.CENTER);
			txtVitalLabel.setTextColor(Color.DKGRAY);
			if (i == 0) {
				// The later BOLD_ITALIC call is the one that takes effect, and the border marks
				// the selected label.
				txtVitalLabel.setTypeface(null, Typeface.BOLD);
				txtVitalLabel.setTypeface(null, Typeface.BOLD_ITALIC);
				txtVitalLabel.setBackgroundResource(R.drawable.border);
				drawVitalHistoryTable(vitalHistory);
			} else {
				txtVitalLabel.setTypeface(null, Typeface.NORMAL);
				txtVitalLabel.setBackgroundColor(Color.WHITE);
				// Resource 0 clears the background, so unselected labels end with none instead of
				// the white just set.
				txtVitalLabel.setBackgroundResource(0);
			}
			txtVitalLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					// Every label is reset to the unselected style, and the tapped label is
					// restyled in the same pass. It therefore ends selected even though it is one
					// of the children reset.
					for (int i = 0; i < chartHeaderLayout.getChildCount(); i++) {
						TextView textLabel = (TextView) chartHeaderLayout
								.getChildAt(i);
						textLabel.setTypeface(null, Typeface.NORMAL);
						textLabel.setBackgroundColor(Color.WHITE);
						textLabel.setBackgroundResource(0);
						txtVitalLabel.setTypeface(null, Typeface.BOLD);
						txtVitalLabel.setTypeface(null, Typeface.BOLD_ITALIC);
						txtVitalLabel.setBackgroundResource(R.drawable.border);
					}
					drawVitalHistoryTable(vitalHistory);
				}
			});
			chartHeaderLayout.addView(txtVitalLabel);
		}
	}

	// Draw Vital History Data
	private void drawVitalHistoryTable(EChartVitalHistory vitalHistory) {
		// Sorts the vital's own data list in place by its natural order, so later taps re-sort an
		// already sorted list. A new adapter replaces the old one each time a vital is chosen.
		Collections.sort(vitalHistory.getVitalData());
		mMessageListAdapter = new MCVitalTableAdapter(actContext,
				vitalHistory.getVitalData(), vitalHistory.getVitalUnit());
		mVitalTableList.setAdapter(mMessageListAdapter);
	}

	/**
	 * On tablets the host's back handling runs; on phones the whole activity is closed.
	 */
	public void selDeviceBack() {
		if (MobileCare.sIsTablet)
			actContext.onBackPressed();
		else
			actContext.finish();
	}

	/**
	 * Every tap vibrates first, whichever view it came from.
	 */
	@Override
	public void onClick(View view) {

		MCUtil.performClickVibrate();
		int id = view.getId();
		// On tablets all three cases hand the current flags to the host callback. On phones a
		// message attachment opens the plain home screen, a call attachment opens the attachment
		// variant with hideClinician, and otherwise the home screen opens with false. The phone
		// activity then finishes.
		if (id == R.id.patient_header) {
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
					MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(
							actContext, this.getClass().getName(), mPatientId,
							mPatientMRNStr, isAttachment, hideClinician);
				}
			} else if (MobileCare.sIsTablet) {
				mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
						mPatientMRNStr, isAttachment, isMsgAttachment);
			} else {
				MCPatientHomeScreen.actionMCPatientHomeScreen(actContext,
						this.getClass().getName(), mPatientId, mPatientMRNStr, false);
			}
			if (!MobileCare.sIsTablet)
				actContext.finish();
		} else if (id == R.id.patient_header_left) {
			selDeviceBack();
		} else if (id == R.id.patient_header_right_most) {
			if (MobileCare.sIsTablet) {
				if (isMsgAttachment) {
					EChartReportAttachment reportAttachment = new EChartReportAttachment(
							mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(),
							mPatientInfo.getFullName(),
							String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN_TABLE),
							"Vital signs - Tabular trending",
							"", "", "", visiDeviceFlag);
					mReportAttachedCallBack
							.onPatientReportAttached(reportAttachment);
				} else {
					ContactDialog contactDialog = new ContactDialog(
							actContext, mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(),
							mPatientInfo.getFullName(),
							String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN_TABLE),
							"Vital signs - Tabular trending",
							"", "", "");
					contactDialog.show();
				}
			} else {
				if (isMsgAttachment) {
					// The extras mirror the EChartReportAttachment fields; the lab result and
					// imaging fields are empty because this report has none.
					Intent i = new Intent();
					i.putExtra("patient_id",
							mPatientInfo.getPatientId());
					i.putExtra("patient_mrn",
							mPatientInfo.getPatientMRN());
					i.putExtra("patient_name",
							mPatientInfo.getFullName());
					i.putExtra("report_id",
							String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN_TABLE));
					i.putExtra("report_name",
							"Vital signs - Tabular trending");
					i.putExtra("lab_result_id", "");
					i.putExtra(
							"imaging_report_type",
							"");
					i.putExtra(
							"imaging_report_no",
							"");
					i.putExtra("device_flag", visiDeviceFlag);


					// RESULT_OK with these extras goes back to whichever activity started this one
					// for a result, and finishing delivers it.
					actContext.setResult(Activity.RESULT_OK, i);
					actContext.finish();

				}else{
					// opening clinicianList screen
					MCAllContact.actionClinicianList(actContext,
							this.getClass().getName(), 3,
							mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(),
							mPatientInfo.getFullName(),
							String.valueOf(EChartReportAttachment.PATIENT_VITAL_SIGN_TABLE),
							"Vital signs - Tabular trending",
							"", "", "", visiDeviceFlag);
				}

			}

		} else if (id == R.id.addNotes) {
			// Notes are offered only outside message-attachment mode. On tablets the host is cast
			// to the attachment listener and given the patient ids, both flags, code 18 and
			// hideClinician.
			if (!isMsgAttachment) {
				if (MobileCare.sIsTablet) {
					EChartReportAttachment reportAttachment = new EChartReportAttachment(
							mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(), "", "", "", "", "", "", visiDeviceFlag);
					PatientHomeFragment.OnAttachmentSelectedListener listener = (PatientHomeFragment.OnAttachmentSelectedListener) actContext;
					if (listener != null) {
						listener.onAttachmentSelectListener(reportAttachment,
								isAttachment, isMsgAttachment,
								18, hideClinician);
					} else {
						PatientMonitorAddNotesActivity
								.openPatientMonitorAddNotesActivity(
										actContext, mPatientInfo.getPatientId(),
										mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
					}
				} else {
					PatientMonitorAddNotesActivity
							.openPatientMonitorAddNotesActivity(actContext,
									mPatientInfo.getPatientId(),
									mPatientInfo.getPatientMRN(), mPatientInfo.getDeviceFlag());
				}
			}

		} else if (id == R.id.videoCallLayout) {
			// The checker's first argument differs per action (2 video, 1 audio, 3 message). On
			// presence it starts the matching call or chat with the returned Address; otherwise
			// its message appears as a short toast.
			PatientAsContactChecker patientasContact = new PatientAsContactChecker(
					2, actContext, mPatientInfo,
					new PatientAsContactChecker.PatientAsContactPresenceListener() {

						@Override
						public void onContactPresence(Address address) {
							PatientAsContactChecker.makeVideoCall(actContext,
									address);
						}

						@Override
						public void onContactNotPresence(String callMsg) {
							Toast.makeText(actContext, callMsg,
									Toast.LENGTH_SHORT).show();

						}
					});
			patientasContact.execute();

		} else if (id == R.id.audioCallLayout) {
			PatientAsContactChecker patientContact = new PatientAsContactChecker(
					1, actContext, mPatientInfo,
					new PatientAsContactChecker.PatientAsContactPresenceListener() {

						@Override
						public void onContactPresence(Address address) {
							PatientAsContactChecker.makeAudioCall(actContext,
									address);
						}

						@Override
						public void onContactNotPresence(String callMsg) {
							Toast.makeText(actContext, callMsg,
									Toast.LENGTH_SHORT).show();

						}
					});
			patientContact.execute();
		} else if (id == R.id.messageLayout) {
			PatientAsContactChecker patientContactChecker = new PatientAsContactChecker(
					3, actContext, mPatientInfo,
					new PatientAsContactChecker.PatientAsContactPresenceListener() {

						@Override
						public void onContactPresence(Address address) {
							PatientAsContactChecker.makeChatRequest(actContext,
									address);
						}

						@Override
						public void onContactNotPresence(String callMsg) {

							Toast.makeText(actContext, callMsg,
									Toast.LENGTH_SHORT).show();
						}
					});
			patientContactChecker.execute();
		}
	}

	/**
	 * Only request code 1111 with RESULT_OK is handled; the returned data is passed on as this
	 * activity's own result before it finishes, and other results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1111
				&& resultCode == Activity.RESULT_OK) {
			actContext.setResult(Activity.RESULT_OK, data);
			actContext.finish();
		}
	}

	/**
	 * Shows a progress dialog before the fetch, loads the vital history through MCController on a
	 * worker thread, and returns null on any caught failure. onPostExecute then decides between
	 * showing the data and leaving the screen.
	 */
	public class PatientVitalGraphsTask extends
	AsyncTask<String, Void, EChartVitalHistoryMain> {

		private MCCustomProgressDialog vitalTableDialog;
		/**
		 * An IOException sets only the message, so errorCode stays 0 in that case.
		 */
		private int errorCode = 0;
		private String errorMessage = null;

		@Override
		protected EChartVitalHistoryMain doInBackground(String... params) {
			EChartVitalHistoryMain vitalHistoryMain = null;
			try {
				vitalHistoryMain = MCController.getInstance()
						.fetchPatientVitalHistory(params[0], params[1]);
			} catch (NetworkException ne) {
				errorCode = ne.getErrorCode();
				errorMessage = ne.getMessage();
				LogAdapter.trace("PatientVitalTablesTask", ne);
			} catch (EChartException eche) {
				errorCode = eche.getErrorCode();
				errorMessage = eche.getMessage();
				LogAdapter.trace("PatientVitalTablesTask", eche);
			} catch (IOException e) {
				errorMessage = e.getMessage();
				LogAdapter.trace("PatientVitalTablesTask", e);
			}

			return vitalHistoryMain;
		}

		@Override
		protected void onPostExecute(EChartVitalHistoryMain result) {
			super.onPostExecute(result);

			// A detached fragment returns before touching the dialog or views; onDetach has
			// already dismissed a dialog still showing.
			if(getActivity() == null)
				return;
			if (vitalTableDialog != null && vitalTableDialog.isShowing())
				vitalTableDialog.dismiss();

			// A result is rejected when it is null, lacks a patient, or has a null or blank MRN,
			// e.g. "  " trims to length 0. The toast then joins the no-history and internet-down
			// messages, and the screen is left as in selDeviceBack.
			if (result == null
					|| result.getPatientInfo() == null
					|| result.getPatientInfo().getPatientMRN() == null
					|| result.getPatientInfo().getPatientMRN().trim().length() == 0) {
				Toast.makeText(
						actContext,
						actContext
								.getString(R.string.msg_no_vital_history_found)
								+ " " + actContext.getString(
								R.string.internet_down_msg),
						Toast.LENGTH_LONG).show();
				if (MobileCare.sIsTablet)
					actContext.onBackPressed();
				else
					actContext.finish();
			} else {

				ArrayList<EChartVitalHistory> vitalHistories = result
						.getVitalHistoryList();
				// The table is built before mPatientInfo is set and the header filled, and the
				// root is revealed last. An empty or null list shows only the no-history message
				// and leaves the screen.
				if (vitalHistories != null && vitalHistories.isEmpty() == false) {
					setUpTableViews(vitalHistories);
					mPatientInfo = result.getPatientInfo();
					updatePatientInfo(mPatientInfo);
					mParentView.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(
							actContext,
							getString(R.string.msg_no_vital_history_found),
							Toast.LENGTH_LONG).show();
					if (MobileCare.sIsTablet)
						actContext.onBackPressed();
					else
						actContext.finish();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each onResume makes a new task whose dialog starts null, so every fetch creates and
			// shows its own dialog.
			if (vitalTableDialog != null && vitalTableDialog.isShowing())
				return;
			vitalTableDialog = new MCCustomProgressDialog(actContext, false,
										R.string.msg_fetch_vital_history);
			vitalTableDialog.show();
		}

	}

}
