/*
 * Shows one patient's clinical notes under a patient header and a search bar. onAttach stores the
 * activity and its optional callbacks; onStart reads the arguments and builds the views once; each
 * onResume starts a background fetch through MCController using the patient id and MRN. On success
 * the notes are sorted, put in the list and the header is filled; on failure or an empty list a
 * toast is shown and the screen is left. The fetched notes are kept in a field that the search
 * handlers filter by observer doctor name. The title buttons, the header row and the call and
 * message rows navigate, attach the report or contact the patient.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.fenranex.aconyx.mc.view.helper.ContactDialog;
import com.fenranex.aconyx.mc.view.helper.MCClinicalNotesAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartClinicalNotes;
import com.fenranex.aconyx.mcf.echart.EChartClinicalNotesMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The Fragment for displaying the Patient Clinical Notes List where
 * {@link View}s like list, search.
 */
public class PatientClinicalNotesFragment extends Fragment implements View.OnClickListener {
	
	// Variable used for logging
	private static final String TAG = "PatientClinicalNotesFra";
	
	//message atachment
	private boolean isAttachment;
	
	/**
	 * Read from "pat_rec_att"; when true the right title becomes an attach action that hands the
	 * clinical notes report back instead of opening the clinician list.
	 */
	private boolean isMsgAttachment;
	
	/**
	 * List of pupulated clinical Notes
	 */
	private EChartClinicalNotesMain fullClinicalNotes = null;
	
	/**
	 * The Patient Info Object Used to Populate Clinical Header
	 */
	private EChartPatient mPatientInfo;
	
	/**
	 * Patient ID Might be available from Bundle.
	 */
	private String mPatientId;
	/**
	 * Read from "patient_mrn"; passed with mPatientId as the two parameters of the fetch task.
	 */
	private String mPatientMRNStr;
	
	/*
	 * Reads the patient and attachment options from the bundle.
	 */
	public void extractDataFromBundle(Bundle data) {
		// A missing key gives null for the strings and false for the booleans, so a fragment with
		// no arguments fetches with null id and MRN.
		mPatientId = data.getString("patient_id");
		mPatientMRNStr = data.getString("patient_mrn");
		isAttachment = data.getBoolean("call_attachment");
		isMsgAttachment = data.getBoolean("pat_rec_att");
		hideClinician = data.getBoolean("KEY_HIDE_CLINICIAN");
	}

	/** The Standard inflater to inflate Header View */
	private LayoutInflater mInflater;

	/**
	 * When true, the right title is hidden in onStart whatever the attachment flags say.
	 */
	private boolean hideClinician;

	/**
	 * The Header Layouts
	 */
	private EditText mSearchBox;
	/**
	 * Both are added to the ListView as header rows, so they scroll with the notes and sit ahead
	 * of them in the list positions.
	 */
	private RelativeLayout mListHeaderView, mListSearchView;
	private RelativeLayout clearSearchTextLayout;
	private ImageView btnClearSearchText;
	
	/**
	 * mTitleRight is the clinicians or attach action; its text is set in initViews and onStart,
	 * and its visibility only in onStart.
	 */
	private TextView mTitleLeft, mTitleCentre, mTitleRight;

	/**
	 * The Header Layouts TextView and ImageViews
	 */
	private ImageView mImgAvtar, mGendarIcon, mConfidential;
	private TextView mPatientFullName, mPatientAge, mPatientGender,
			mPatientMRN, mPatientRoomLocationName, mPatientRoomLocation, mPatientBedId;

	/**
	 * List And the Adapter to show Clinical Notes
	 */
	private MCClinicalNotesAdapter mClinicalNoteAdaprer;
	/**
	 * Also serves as the marker that initViews has already run for this fragment instance.
	 */
	private ListView mClinicalReportList;

	/**
	 * Set in onAttach; every toast, dialog, launch and finish in this class goes through it.
	 */
	private Activity actContext;

	private MCPatientAvatarDownloader patientAvtarDownloader;

	/* Communication Buttons */
	private LinearLayout patientCommunicationlayout, videoCallLayout, audioCallLayout, messageLayout;
	
	/**
	 * Only inflates the layout; lookups with getView() wait until onStart because getView()
	 * returns null until this method has returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogAdapter.debug(TAG, "In PatientClinicalNotesFragment");
		View viewReturn = inflater.inflate(R.layout.patient_clinical_notes_screen,
				container, false);
		return viewReturn;
	}

	
	@Override
	public void onStart() {
		super.onStart();

		// checking if Patient Information is passed as an intent
		Bundle incomingIntentData = getArguments();
		if (incomingIntentData != null) {
			extractDataFromBundle(incomingIntentData);
		}

		// onStart runs again after every stop, and running initViews twice would add the two
		// header rows to the list a second time.
		if (mClinicalReportList == null) {
			initViews();
		}
		// The first two checks set the label, but the hideClinician block below sets visibility
		// again in every case, so only the attach text from the second check lasts.
		if (isAttachment) {
			mTitleRight.setVisibility(View.INVISIBLE);
		}
        if (isMsgAttachment) {
        	mTitleRight.setText(R.string.lbl_attach);
        	mTitleRight.setVisibility(View.VISIBLE);
        }
        if(hideClinician) {
        	mTitleRight.setVisibility(View.GONE);
		} else {
			if(getActivity() instanceof MCTStaffAssignment) {
				mTitleRight.setVisibility(View.GONE);
			} else {
				// Example: call attachment only (isAttachment true, isMsgAttachment false) keeps
				// the space but hides the button; message attachment shows it as "attach"; neither
				// flag shows the clinicians button.
				mTitleRight.setVisibility(isAttachment && !isMsgAttachment ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
		// An activity that does not implement a listener leaves that callback null; the tablet
		// header tap and tablet attach paths call them without a null check.
		try {
			mPatHeaderTapCallback = (PatientListeners.OnPatientHeaderTappedListener) activity;
		} catch (ClassCastException e) { }
		try {
			mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) activity;
		} catch (ClassCastException e) { }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A fetch still running keeps its progress dialog, which is closed before the activity goes.
		if (mNotesTask != null && mNotesTask.mPopulateClinicalNoteDialog != null
				&& mNotesTask.mPopulateClinicalNoteDialog.isShowing()) {
			mNotesTask.mPopulateClinicalNoteDialog.dismiss();
		}
	}

	private PatientListeners.OnPatientHeaderTappedListener mPatHeaderTapCallback;
	private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;
	/**
	 * Holds the most recent fetch so onDetach can reach its progress dialog.
	 */
	private PopulatePatientClinicalNotesAsyncTask mNotesTask;

	@Override
	public void onResume() {
		super.onResume();
		// Setup the Services..
		MCFHelper.getInstance(actContext).refreshDateFormats(actContext);
		// Trigger Data Population..
		mNotesTask = new PopulatePatientClinicalNotesAsyncTask();
		// A new task starts on every resume, so coming back to this screen refetches; the thread
		// pool executor runs it beside other AsyncTasks rather than behind them in the default
		// serial queue.
		mNotesTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, mPatientId, mPatientMRNStr);
	}

	/**
	 * The Async Task to populate the
	 * <ul>
	 * <li>Patient Clinical Notes
	 * </ul>
	 */
	public class PopulatePatientClinicalNotesAsyncTask extends
			AsyncTask<String, Void, EChartClinicalNotesMain> {

		/**
		 * Each task instance owns its dialog; a new task therefore starts with none and creates
		 * one in onPreExecute.
		 */
		private MCCustomProgressDialog mPopulateClinicalNoteDialog;
		/**
		 * Filled from a NetworkException or IOException; onPostExecute decides only from the
		 * returned object.
		 */
		int errorCode = 0;
		String errorMessage = null;

		@Override
		protected EChartClinicalNotesMain doInBackground(String... params) {
			try {
				// Written to the shared field as well as returned, because the search handlers
				// read the notes through fullClinicalNotes.
				fullClinicalNotes = MCController.getInstance()
						.fetchPatientClinicalNotes(params[0], params[1]);
			} catch (NetworkException e) {
				this.errorCode = e.getErrorCode();
				this.errorMessage = e.getMessage();
				e.printStackTrace();
				e.printStackTrace();
			} catch (IOException e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
			}
			// After a caught exception this returns whatever the field already held, which is null
			// on the first fetch and the earlier notes on later resumes.
			return fullClinicalNotes;
		}

		@Override
		protected void onPostExecute(EChartClinicalNotesMain result) {

			super.onPostExecute(result);
			// The fragment may have been detached while the fetch ran; then there is no screen to
			// update.
			if (getActivity() == null) {
				return;
			}
			// A null result, missing patient info or blank MRN counts as failure; the toast adds
			// the internet-down text only when the result itself is null.
			if (result == null || result.getPatientInfo() == null
					|| result.getPatientInfo().getPatientMRN() == null
					|| result.getPatientInfo().getPatientMRN().trim().length() <= 0
					|| !(result.getClinicalNotesList().size() >= 0)) {
				if (mPopulateClinicalNoteDialog != null) {
					if (mPopulateClinicalNoteDialog.isShowing()) {
						mPopulateClinicalNoteDialog.dismiss();
					}
				}
				if (result != null) {
					Toast.makeText(actContext, actContext.getString(R.string.no_clinical_notes), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(actContext, actContext.getString(R.string.no_clinical_notes) + " " + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
				}
	
				// Leaving matches selDeviceBack: tablets pop back through the activity, phones
				// finish it.
				if (MobileCare.sIsTablet) {
					actContext.onBackPressed();
				} else {
					actContext.finish();
				}
				return;
			}
	
			// A valid patient with no notes gets its own message and leaves the screen the same
			// way.
			if (result.getClinicalNotesList().size() == 0) {
				if (mPopulateClinicalNoteDialog != null) {
					if (mPopulateClinicalNoteDialog.isShowing()) {
						mPopulateClinicalNoteDialog.dismiss();
					}
				}
				Toast.makeText(actContext, R.string.msg_no_clinical_notes,
						Toast.LENGTH_LONG).show();
				if (MobileCare.sIsTablet) {
					actContext.onBackPressed();
				} else {
					actContext.finish();
				}
				return;
			}
	
			// Uses the notes' natural ordering and sorts in place; since result is the same object
			// as fullClinicalNotes, later search results keep this order.
			Collections.sort(result.getClinicalNotesList());
			
			showClinicalNoteList(result.getClinicalNotesList());
			// mPatientInfo is set only here, so the right title and the call and message rows act
			// on the patient from the last successful fetch.
			mPatientInfo = result.getPatientInfo();
			updatePatientInfo(mPatientInfo);
			
			if (mPopulateClinicalNoteDialog != null) {
				if (mPopulateClinicalNoteDialog.isShowing()) {
					mPopulateClinicalNoteDialog.dismiss();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A fresh task has no dialog yet, so this guard only skips a second dialog while one
			// from this same task is still showing.
			if (mPopulateClinicalNoteDialog != null) {
				if (mPopulateClinicalNoteDialog.isShowing()) {
					return;
				}
			}
			mPopulateClinicalNoteDialog = new MCCustomProgressDialog(
					actContext, false, R.string.msg_fetch_patient_clinical_note);
			mPopulateClinicalNoteDialog.show();
		}
	}

	/**
	 * Initialize the page header
	 */
	private void initViews() {
		// Needs the fragment's view to exist, which is why onStart calls this method and not
		// onAttach.
		mTitleLeft = (TextView) getView().findViewById(
				R.id.patient_header_left);
		Drawable mLeft = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(mLeft, null, null, null);
		mTitleLeft.setCompoundDrawablePadding(10);
		mTitleLeft.setOnClickListener(this);
		mTitleCentre = (TextView) getView().findViewById(
				R.id.patient_header_centre);
		mTitleCentre.setText(R.string.clinical_notes);
		mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
		mTitleRight.setText(R.string.clinicians);
		mTitleRight.setOnClickListener(this);
		
		mClinicalReportList = (ListView) getView().findViewById(
				R.id.patient_clinical_notes_list);
		mInflater = actContext.getLayoutInflater();
		mListHeaderView = (RelativeLayout) mInflater.inflate(
				R.layout.patient_info_header, null);
		mListSearchView = (RelativeLayout) mInflater.inflate(
				R.layout.clinical_search_layout, null);
		// Added in this order, the patient header shows above the search bar.
		mClinicalReportList.addHeaderView(mListHeaderView);
		mClinicalReportList.addHeaderView(mListSearchView);
		clearSearchTextLayout = (RelativeLayout) getView().findViewById(R.id.layout_clear_search_text);
		clearSearchTextLayout.setOnClickListener(this);
		btnClearSearchText = (ImageView) getView().findViewById(R.id.btn_clear_search_text);
		btnClearSearchText.setOnClickListener(this);
		// On tablets every branch reports the tap and both flags to the activity callback; on
		// phones a message attachment opens the plain home screen, a call attachment opens the
		// attachment variant with hideClinician, and otherwise the normal home screen opens.
		// Phones then finish this activity.
		mListHeaderView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				if (isMsgAttachment) {
					if (MobileCare.sIsTablet) {
						mPatHeaderTapCallback.onPatientHeaderTapped(mPatientId,
								mPatientMRNStr, isAttachment, isMsgAttachment);
					} else {
						MCUtil.visitPatientHomeScreen(actContext, mPatientId,
								mPatientMRNStr);
					}
				} else if (isAttachment) {
					if (MobileCare.sIsTablet) {
						mPatHeaderTapCallback.onPatientHeaderTapped(mPatientId,
								mPatientMRNStr, isAttachment, isMsgAttachment);
					} else {
						MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(
								actContext, getClass().getName(), mPatientId,
								mPatientMRNStr, isAttachment,hideClinician);
					}
				} else {
					if (MobileCare.sIsTablet) {
						mPatHeaderTapCallback.onPatientHeaderTapped(mPatientId,
								mPatientMRNStr, isAttachment, isMsgAttachment);
					} else {
						MCPatientHomeScreen.actionMCPatientHomeScreen(actContext,getClass().getName(),
								mPatientId, mPatientMRNStr, false);
					}
				}
				if (!MobileCare.sIsTablet) {
					actContext.finish();
				}
			}
		});
		
		mSearchBox = (EditText) getView().findViewById(
				R.id.search_box_clinical_header);
		// Enter searches on the raw text with no length minimum and consumes the key; an empty box
		// only shows a hint toast.
		mSearchBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // If the event is a key-up event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_UP) &&
	            		(keyCode == KeyEvent.KEYCODE_ENTER)) {
	              // Perform action on key press
	              String search = mSearchBox.getText().toString();
	              if(search.length() > 0) {
		              	MCUtil.hideKeyboard(actContext, mSearchBox);
		              	searchByDrName(search, fullClinicalNotes.getClinicalNotesList());
		              	mSearchBox.requestFocus();
	              } else {
	            	  Toast.makeText(actContext, R.string.enter_txt_to_search, Toast.LENGTH_SHORT).show();
	              }
	              return true;
	            }
	            return false;
	        }
		});
		
		// Typing filters live once the trimmed text has three characters; "Sm" leaves the current
		// list as it is, while "Smi" filters it. Emptying the box restores the full list and hides
		// the clear button.
		mSearchBox.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	String txt = s.toString().trim();
	        	if (txt.length() >= 3) {
	        		searchByDrName(txt, fullClinicalNotes.getClinicalNotesList());
	        		mSearchBox.requestFocus();
	        	}
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {
	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	        	String txt = s.toString().trim();
	        	if(txt.length() == 0) {
	        		showClinicalNoteList(fullClinicalNotes.getClinicalNotesList());
	        		mSearchBox.requestFocus();
	        		btnClearSearchText.setVisibility(View.GONE);
	        	}else{
	        		btnClearSearchText.setVisibility(View.VISIBLE);
	        	}
	        }
	    });
		
		// Uses a shared downloader instance; the placeholder bitmap is shown until an avatar
		// arrives.
		patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
		patientAvtarDownloader.setPlaceholder(
				BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
		
		patientCommunicationlayout = (LinearLayout)getView().findViewById(R.id.patientCommunicationlayout);
		videoCallLayout = (LinearLayout)getView().findViewById(R.id.videoCallLayout);
		audioCallLayout = (LinearLayout)getView().findViewById(R.id.audioCallLayout);
		messageLayout = (LinearLayout)getView().findViewById(R.id.messageLayout);

		videoCallLayout.setOnClickListener(this);
		audioCallLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);

		// The call and message row shows only while the monitor feature is licensed and not
		// expired.
		if (MCLicenseManager.isMonitorFeatureEnabled()
				&& !MCLicenseManager.isPatientMonitorFeatureExpired()) {
			patientCommunicationlayout.setVisibility(View.VISIBLE);
		} else {
			patientCommunicationlayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Filters the clinical notes by observing doctor name and shows the matches.
	 * 
	 * @param nameSearch
	 *            text to look for in the doctor name
	 * @param fullClinicalNoteList
	 *            notes to filter
	 */
	protected void searchByDrName(String nameSearch,ArrayList<EChartClinicalNotes> fullClinicalNoteList) {
		// Matching is a case-insensitive substring test, so "smi" matches "Dr. Smith". With no
		// match, one blank note whose text is the no-matching message is shown so the list is not
		// empty. If no notes have been fetched or the list is empty, the shown list stays
		// unchanged.
		ArrayList<EChartClinicalNotes> clinicalNotesList = new ArrayList<EChartClinicalNotes>();
		if (fullClinicalNotes != null
				&& fullClinicalNotes.getClinicalNotesList().size() > 0) {
			for (EChartClinicalNotes aClinicalNoteItem : fullClinicalNoteList) {
				if (aClinicalNoteItem.getObserverDoctor().toUpperCase().contains(nameSearch.toUpperCase())) {
					clinicalNotesList.add(aClinicalNoteItem);
				}
			}
			if (clinicalNotesList.size() > 0) {
				showClinicalNoteList(clinicalNotesList);
			} else {
				EChartClinicalNotes mClinicalNoteItem = new EChartClinicalNotes();
				mClinicalNoteItem.setClinicalNotes(actContext.getString(R.string.no_matching_records));
				clinicalNotesList.add(mClinicalNoteItem);
				showClinicalNoteList(clinicalNotesList);
			}
		}

	}

	/**
	 * Update Patient Information for Navigation.
	 * 
	 * @param patInfoTemp
	 *            Newly FETCHED.
	 */
	private void updatePatientInfo(EChartPatient patInfoTemp) {
		// Avtar
		mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
		
		// Uses the id from the arguments, not the fetched one, together with the avatar LUT value
		// and the full name.
		patientAvtarDownloader.downloadPatientAvatar(mPatientId, 
				patInfoTemp.getPatientAvatarLUT(), mImgAvtar, patInfoTemp.getFullName());

		// Full Name
		mPatientFullName = (TextView) getView().findViewById(
				R.id.patient_full_name);
		mPatientFullName.setText(patInfoTemp.getFullName());

		// Patient Age
		mPatientAge = (TextView) getView().findViewById(R.id.patient_age);
		// The " | " suffix separates the age from the gender text shown next to it.
		mPatientAge.setText(patInfoTemp.getAge()+" | ");

		// Patient Gender
		mPatientGender = (TextView) getView().findViewById(
				R.id.patient_gender);
		mPatientGender.setText(patInfoTemp.getGender());

		// Patient Room Location Name
		mPatientRoomLocationName = (TextView) getView().findViewById(
				R.id.patient_room_location_name);
		String patientRoomLocationName = patInfoTemp.getRoomLocationName();
		// Separators are added only to non-empty parts, so "Ward A" and room "12" read "Ward A 12,
		// " followed by the bed text; empty parts add nothing.
		if (!patientRoomLocationName.equalsIgnoreCase("")) {
			patientRoomLocationName += " ";
		}
		mPatientRoomLocationName.setText(patientRoomLocationName);
		
		// Patient Room Location
		mPatientRoomLocation = (TextView) getView().findViewById(
				R.id.patient_room_location);
		String patientRoomLocation = patInfoTemp.getRoomLocation();
		if (!patientRoomLocation.equalsIgnoreCase("")) {
			patientRoomLocation += ", ";
		}
		mPatientRoomLocation.setText(patientRoomLocation);
		
		// Patient Bed ID
		mPatientBedId = (TextView) getView().findViewById(
				R.id.patient_room_bed_id);
		mPatientBedId.setText(MCUtil.formatPatientBedLocation(patInfoTemp.getRoomId(), patInfoTemp.getBedId()));

		// Patient MRN
		mPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
		mPatientMRN.setText(actContext.getString(R.string.mrn) + " " + patInfoTemp.getPatientMRN());

		// Gendar Icon
		mGendarIcon = (ImageView) getView().findViewById(
				R.id.patient_gender_icon);
		// Only "M" and "F", in any case, set an icon; any other value keeps the layout's default.
		if(patInfoTemp.getGender().equalsIgnoreCase("M")) {
			mGendarIcon.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
		} else if(patInfoTemp.getGender().equalsIgnoreCase("F")) {
			mGendarIcon.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
		}

		// Conf Status
		mConfidential = (ImageView) getView().findViewById(
				R.id.patient_conf_icon);
		// "Y" or "1" shows the confidential icon; this method never hides it again.
		if (patInfoTemp.getConfidential().equalsIgnoreCase("Y")
				|| patInfoTemp.getConfidential().equalsIgnoreCase("1")) {
			mConfidential.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * show Clinical Notes List in UI view
	 * 
	 * @param clinicalNotesList
	 *            notes to show
	 */
	private void showClinicalNoteList(
			ArrayList<EChartClinicalNotes> clinicalNotesList) {
		// A new adapter is built on every call, so switching between the full list and search
		// results replaces the adapter rather than changing its data.
		mClinicalNoteAdaprer = new MCClinicalNotesAdapter(actContext,
				clinicalNotesList);
		mClinicalReportList.setAdapter(mClinicalNoteAdaprer);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When a screen launched with request code 1111 returns OK, its data is passed on as this
		// activity's result and the activity closes.
		if (requestCode == 1111
				&& resultCode == Activity.RESULT_OK) {
			actContext.setResult(Activity.RESULT_OK, data);
			actContext.finish();
		}
	}

	/**
	 * Tablets hand back navigation to the activity, which can pop this fragment; phones close the
	 * whole activity.
	 */
	public void selDeviceBack() {
		if (MobileCare.sIsTablet) {
			actContext.onBackPressed();
		} else {
			actContext.finish();
		}
	}
	
	@Override
	public void onClick(View v) {

		MCUtil.performClickVibrate();
		if (v.getId() == R.id.patient_header_left) {
			selDeviceBack();
		} else if (v.getId() == R.id.layout_clear_search_text || v.getId() == R.id.btn_clear_search_text) {
			// Clearing the text fires afterTextChanged, which puts the full list back and hides
			// the clear button.
			mSearchBox.setText("");
		} else if (v.getId() == R.id.patient_header_right_most) {
			// Tablets with a message attachment send a clinical notes report object to the
			// activity callback, and other tablets open a contact dialog. Phones with a message
			// attachment return the same fields as an intent result, and other phones open the
			// clinician list.
			if (MobileCare.sIsTablet) {
				if (isMsgAttachment) {
					EChartReportAttachment reportInfo = new EChartReportAttachment(
							mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
							mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_CLINICAL_NOTES), "Clinical notes", "",
							"", "", mPatientInfo.getDeviceFlag());
					mReportAttachedCallBack
							.onPatientReportAttached(reportInfo);
				} else {
					ContactDialog dialog = new ContactDialog(actContext,
							mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(),
							mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_CLINICAL_NOTES),
							"Clinical notes", "", "", "");
					dialog.show();
				}
			} else {

				if (isMsgAttachment) {
					// The extras hold the same fields as the tablet report object; the lab and
					// imaging fields are empty because the report is the clinical notes list.
					Intent je = new Intent();
					je.putExtra("patient_id",
							mPatientInfo.getPatientId());
					je.putExtra("patient_mrn",
							mPatientInfo.getPatientMRN());
					je.putExtra("patient_name",
							mPatientInfo.getFullName());
					je.putExtra("report_id",
							String.valueOf(EChartReportAttachment.PATIENT_CLINICAL_NOTES));
					je.putExtra("report_name",
							"Clinical notes");
					je.putExtra("lab_result_id",
							"");
					je.putExtra("imaging_report_type",
							"");
					je.putExtra("imaging_report_no",
							"");
					actContext.setResult(Activity.RESULT_OK, je);
					actContext.finish();
				} else {
					MCAllContact.actionClinicianList(actContext,
							getClass().getName(), 3, mPatientInfo.getPatientId(),
							mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(),
							String.valueOf(EChartReportAttachment.PATIENT_CLINICAL_NOTES), "Clinical notes", "", "", "",
							mPatientInfo.getDeviceFlag());
				}
			}
		
        } else if (v.getId() == R.id.videoCallLayout) {
			// The checker looks the patient up as a contact; if found it starts the matching video
			// call, otherwise it shows the returned message.
			new PatientAsContactChecker(2, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
				@Override
				public void onContactPresence(Address contactAddress) {
					PatientAsContactChecker.makeVideoCall(actContext, contactAddress);
				}

				@Override
				public void onContactNotPresence(String errorMessage) {
					Toast.makeText(actContext, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}).execute();
		} else if (v.getId() == R.id.audioCallLayout) {
			// Same lookup with 1 as the first argument, ending in an audio call when the contact
			// is found.
			new PatientAsContactChecker(1, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
				@Override
				public void onContactPresence(Address contactAddress) {
					PatientAsContactChecker.makeAudioCall(actContext, contactAddress);
				}

				@Override
				public void onContactNotPresence(String errorMessage) {
					Toast.makeText(actContext, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}).execute();
		} else if (v.getId() == R.id.messageLayout) {
			// Same lookup with 3 as the first argument, ending in a chat request when the contact
			// is found.
			new PatientAsContactChecker(3, actContext, mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
				@Override
				public void onContactPresence(Address contactAddress) {
					PatientAsContactChecker.makeChatRequest(actContext, contactAddress);
				}

				@Override
				public void onContactNotPresence(String errorMessage) {
					Toast.makeText(actContext, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}).execute();	}
	}
}
