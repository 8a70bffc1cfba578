/*
 * Shows the lab-result trend history for one patient and one lab result id. onStart reads the
 * arguments bundle and builds the views once, and each onResume starts a LabResultDetailsTask that
 * fetches the history through MCController. On success the task fills an always-expanded
 * ExpandableListView and a patient header, then reveals the screen. On failure it shows a toast
 * and leaves the screen. The patient record returned by the fetch is kept in mPatientInfo for the
 * click handlers, which navigate, share the report or attach it to a message, choosing by tablet
 * or phone and by attachment mode.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.fenranex.aconyx.mc.view.helper.MCLabResultHistoryAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartLabResultHistoryMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.MCLabResultDetailsHistory;
import com.fenranex.aconyx.mcf.echart.MCLabResultObservation;
import com.fenranex.aconyx.mcf.echart.PatientAsContactChecker;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PatientLabHistoryFragment extends Fragment implements View.OnClickListener
{
    /**
     * Kept to 23 characters, the log tag length limit on older Android releases.
     */
    private static final String TAG = "PatientLabHistoryFragme";
    /**
     * The activity from onAttach; every toast, dialog, navigation and finish call below goes
     * through it.
     */
    private Activity actContext;
    private TextView mTitleLeft;
    private TextView mTitleCentre;
    private TextView mTitleRight;

    private String mPatientId;
    private String mPatientMRNStr;
    private String mLabResultId;
    private ExpandableListView labResultDetailsList;
    private MCLabResultHistoryAdapter mLabResultDetailsAdapter;

    private MCPatientAvatarDownloader patientAvtarDownloader;
    private LayoutInflater mInflater;

    private RelativeLayout mPatientInfoHeader;
    private ImageView mImgAvtar;
    private TextView txtPatientFullName;
    private TextView txtPatientAge;
    private TextView txtPatientGender;
    private TextView txtPatientMRN;
    private TextView mPatientRoomLocationName;
    private TextView mPatientRoomLocation;
    private TextView mPatientBedId;
    private ImageView imgPatientGender;
    private ImageView mConfidential;

    /**
     * Attachment-mode flags and the clinician switch, filled from the arguments bundle on each
     * onStart.
     */
    private boolean isAttachment;
    private boolean isMsgAttachment;
    private boolean hideClinician;

  private TextView mAddNotes;
  private PatientListeners.OnPatientHeaderTappedListener mBackSelectCallBack;
  private PatientListeners.OnPatientReportAttachment mReportAttachedCallBack;

  private LinearLayout patientCommunicationlayout;
  private LinearLayout videoCallLayout;
  private LinearLayout audioCallLayout;
  private LinearLayout messageLayout;
  private RelativeLayout mParentView;
  /**
   * Set only by a successful fetch in LabResultDetailsTask.onPostExecute and read by the click
   * handlers to build attachments and contact checks.
   */
  private EChartPatient mPatientInfo;
  /**
   * The latest fetch task, replaced on every onResume so onDetach can reach its progress dialog.
   */
  private LabResultDetailsTask mDetailsTask;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    LogAdapter.debug(TAG, "In PatientLabHistoryFragment");
    View patientLabResultDetailsView = inflater.inflate(
        R.layout.patient_lab_result_details, container, false);
    return patientLabResultDetailsView;

  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Stored before the casts so the context is available even when the activity implements
    // neither listener.
    actContext = activity;

    try
    {
      // Optional tablet callback; if the activity does not implement the interface the catch
      // leaves the field null.
      mBackSelectCallBack = (PatientListeners.OnPatientHeaderTappedListener) activity;
    } catch (ClassCastException e) {

    }

    try
    {
      // Optional callback used on tablets to hand a built report attachment back to the host.
      mReportAttachedCallBack = (PatientListeners.OnPatientReportAttachment) activity;
    } catch (ClassCastException e) {

    }

  }

  @Override
  public void onDetach() {
    super.onDetach();
    // A fetch still running keeps its progress dialog, which is closed before the activity goes.
    if (mDetailsTask != null && mDetailsTask.labResultDetailsDialog != null
        && mDetailsTask.labResultDetailsDialog.isShowing()) {
      mDetailsTask.labResultDetailsDialog.dismiss();
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The bundle is re-read on every start, so the mode flags always match the current arguments
    // before the title is adjusted.
    Bundle bundle = getArguments();
    if (bundle != null) {
      extractDataFromBundle(bundle);
    }

    // mParentView is assigned inside initViews, so views and listeners are built only on the first
    // start of this view.
    if (mParentView == null)
      initViews();

    if (isAttachment) mTitleRight.setVisibility(View.INVISIBLE);

    if(isMsgAttachment){
      mTitleRight.setText(R.string.lbl_attach);
      mTitleRight.setBackgroundResource(0);
      mTitleRight.setVisibility(View.VISIBLE);
    }

    // This final check sets visibility in every case, after the message-attachment block has set
    // the Attach label and cleared the background; staff-assignment hosts and hideClinician hide
    // the button entirely.
    if ((getActivity() instanceof MCTStaffAssignment)
        || hideClinician) mTitleRight.setVisibility(View.GONE);
    else mTitleRight.setVisibility(View.VISIBLE);

  }

  @Override
  public void onResume() {
    super.onResume();
    // A new task per resume means the history is fetched again each time the fragment returns to
    // the foreground.
    mDetailsTask = new LabResultDetailsTask();
    mDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

  }

  /**
   * Missing keys give null for the strings and false for the flags, as Bundle does by default.
   */
  public void extractDataFromBundle(Bundle data)
  {
    mPatientId = data.getString("patient_id");
    mPatientMRNStr = data.getString("patient_mrn");
    mLabResultId = data.getString("lab_result_id");
    isAttachment = data.getBoolean("call_attachment");
    isMsgAttachment = data.getBoolean("pat_rec_att");
    hideClinician = data.getBoolean("KEY_HIDE_CLINICIAN");

  }

  private void initViews()
  {
    mTitleLeft = (TextView) getView().findViewById(R.id.patient_header_left);
    Drawable img = getResources().getDrawable( R.drawable.ic_arrow_back_white_black_24dp );
    mTitleLeft.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
    mTitleLeft.setCompoundDrawablePadding(10);
    mTitleLeft.setOnClickListener(this);
    mTitleCentre = (TextView) getView().findViewById(R.id.patient_header_centre);
    // An empty lab result id falls back to the generic details title; otherwise the id itself
    // becomes the centre title.
    if(!mLabResultId.equalsIgnoreCase("")) mTitleCentre.setText(mLabResultId);
      else {mLabResultId = "";
      mTitleCentre.setText(R.string.lbl_lab_result_details);}
    mTitleRight = (TextView) getView().findViewById(R.id.patient_header_right_most);
    mTitleRight.setText(R.string.clinicians);
    mTitleRight.setOnClickListener(this);

    mParentView = (RelativeLayout) getView().findViewById(R.id.parent_layout);
    // Hidden until the fetch succeeds, so no half-filled screen appears behind the progress
    // dialog.
    mParentView.setVisibility(View.INVISIBLE);

    labResultDetailsList = (ExpandableListView) getView().findViewById(R.id.patient_lab_result_details_list);
    mInflater = actContext.getLayoutInflater();
    mPatientInfoHeader = (RelativeLayout) mInflater.inflate(R.layout.patient_info_header, null);
    // The header is added here, before showLabResultDetailsList sets the adapter; older Android
    // versions reject header views added after an adapter.
    labResultDetailsList.addHeaderView(mPatientInfoHeader);
    mPatientInfoHeader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        MCUtil.performClickVibrate();
        // Tablets always report the tap to the host with both flags; phones open the patient home
        // screen in the variant matching the mode: plain visit for message attachments, attachment
        // mode for call attachments, normal otherwise.
        if (isMsgAttachment) {
          if (MobileCare.sIsTablet) {
            mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
                mPatientMRNStr, isAttachment, isMsgAttachment);
          } else {
            MCUtil.visitPatientHomeScreen(actContext,
                mPatientId,
                mPatientMRNStr);
          }

        } else if (isAttachment) {
          if (MobileCare.sIsTablet) {
            mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
                mPatientMRNStr, isAttachment, isMsgAttachment);
          } else {
            MCPatientHomeScreen
                .actionMCPatientHomeScreenAttachment(
                    actContext, getClass().getName(),
                    mPatientId, mPatientMRNStr, isAttachment,
                    hideClinician);
          }

        } else {
          if (MobileCare.sIsTablet) {
            mBackSelectCallBack.onPatientHeaderTapped(mPatientId,
                mPatientMRNStr, isAttachment, isMsgAttachment);
          } else {
            MCPatientHomeScreen.actionMCPatientHomeScreen(
                actContext, getClass().getName(),
                mPatientId, mPatientMRNStr, false);
          }

        }
        // On phones the destination replaces this activity, so the back stack does not return to
        // the lab history.
        if (!MobileCare.sIsTablet) actContext.finish();

      }
    });

    patientAvtarDownloader = MCPatientAvatarDownloader.getInstance();
    // The downloader is a shared instance, so this placeholder applies to every later avatar
    // request it serves.
    patientAvtarDownloader.setPlaceholder( BitmapFactory.decodeResource( MobileCare.app.getResources(),
        R.drawable.avatar ) );

    patientCommunicationlayout = (LinearLayout) getView().findViewById(R.id.patientCommunicationlayout);
    videoCallLayout = (LinearLayout) getView().findViewById(R.id.videoCallLayout);
    audioCallLayout = (LinearLayout) getView().findViewById(R.id.audioCallLayout);
    messageLayout = (LinearLayout) getView().findViewById(R.id.messageLayout);
    videoCallLayout.setOnClickListener(this);;
    audioCallLayout.setOnClickListener(this);;
    messageLayout.setOnClickListener(this);;

    // The call and message buttons appear only while the monitor feature is licensed and not
    // expired.
    if (MCLicenseManager.isMonitorFeatureEnabled()
        && !MCLicenseManager.isPatientMonitorFeatureExpired())
    {
      patientCommunicationlayout.setVisibility(View.VISIBLE);
    } else {
      patientCommunicationlayout.setVisibility(View.GONE);
    }

  }

  private void updatePatientInfo(EChartPatient patientInfo)
  {
    mImgAvtar = (ImageView) getView().findViewById(R.id.patient_avtar);
    // The avatar is loaded through the downloader with the avatar timestamp and full name, and the
    // placeholder set in initViews is its fallback image.
    patientAvtarDownloader.downloadPatientAvatar(mPatientId, patientInfo.getPatientAvatarLUT(), mImgAvtar,  patientInfo.getFullName());
    txtPatientFullName = (TextView) getView().findViewById(R.id.patient_full_name);
    txtPatientFullName.setText(patientInfo.getFullName());
    txtPatientAge = (TextView) getView().findViewById(R.id.patient_age);
    // The separator is part of the age text, for example age 42 shows "42 | " before the gender.
    txtPatientAge.setText(patientInfo.getAge() + " | ");
    txtPatientGender = (TextView) getView().findViewById(R.id.patient_gender);
    txtPatientGender.setText(patientInfo.getGender());
    txtPatientMRN = (TextView) getView().findViewById(R.id.patient_mr);
    txtPatientMRN.setText(getString(R.string.mrn) + " " + patientInfo.getPatientMRN());

    mPatientRoomLocationName = (TextView) getView().findViewById(R.id.patient_room_location_name);
    String roomLocationNameString = patientInfo.getRoomLocationName();
    // Separators are appended only to non-empty parts, so a name "Ward A" and location "12" read
    // "Ward A 12, " followed by the formatted bed, and empty parts add nothing.
    if (!roomLocationNameString.equalsIgnoreCase(""))
      roomLocationNameString = roomLocationNameString + " ";
    mPatientRoomLocationName.setText(roomLocationNameString);

    mPatientRoomLocation = (TextView) getView().findViewById(R.id.patient_room_location);
    String roomLocationString = patientInfo.getRoomLocation();
    if (!roomLocationString.equalsIgnoreCase(""))
      roomLocationString = roomLocationString + ", ";
    mPatientRoomLocation.setText(roomLocationString);

    mPatientBedId = (TextView) getView().findViewById(R.id.patient_room_bed_id);
    mPatientBedId.setText(MCUtil.formatPatientBedLocation(patientInfo.getRoomId(), patientInfo.getBedId()));

    imgPatientGender = (ImageView) getView().findViewById(R.id.patient_gender_icon);
    // Only "M", in any case, gives the male icon; any other value, including an empty one, shows
    // the female icon.
    if (patientInfo.getGender().equalsIgnoreCase("M"))
    {
      imgPatientGender.setBackgroundResource(R.drawable.ic_gender_male_blue_24dp);
    } else {
      imgPatientGender.setBackgroundResource(R.drawable.ic_gender_female_pink_24dp);
    }

    mConfidential = (ImageView) getView().findViewById(R.id.patient_conf_icon);
 // show the confidential icon
      if (patientInfo.getConfidential().equalsIgnoreCase("Y")
          || patientInfo.getConfidential().equalsIgnoreCase("1"))
        mConfidential.setVisibility(View.VISIBLE);

    // The lookup is null-checked because the layout may not contain this view.
    mAddNotes = (TextView) getView().findViewById(R.id.addNotes);
    if(mAddNotes != null) {
      if (MCLicenseManager.isMonitorFeatureEnabled()
          && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
        mAddNotes.setVisibility(View.GONE);
      } else {
        mAddNotes.setVisibility(View.GONE);
      }

      mAddNotes.setOnClickListener(this);
    }

  }

  private void showLabResultDetailsList(ArrayList<MCLabResultDetailsHistory> labResultDetailsHistory) {

    // Maps each component name to its observations; if two entries share a name the later one
    // overwrites, so for two "Sodium" entries only the second's data stays in the map.
    HashMap<String, List<MCLabResultObservation>> mLabResultObservation = new HashMap<String, List<MCLabResultObservation>>();
    for (MCLabResultDetailsHistory details : labResultDetailsHistory) {
      mLabResultObservation.put(details.getLabResultComponentName(),
          details.getLabResultData());

    }
    mLabResultDetailsAdapter = new MCLabResultHistoryAdapter(actContext,
        labResultDetailsHistory, mLabResultObservation);
    labResultDetailsList.setAdapter(mLabResultDetailsAdapter);
    // Expand the list by default & disable onGroupClick
    int groupCount = mLabResultDetailsAdapter.getGroupCount();
    // Every group starts expanded, and the listener below returns true to consume group clicks, so
    // groups cannot be collapsed.
    for (int i = 0; i < groupCount; i++) {
      labResultDetailsList.expandGroup(i);
    }
    labResultDetailsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

      @Override
      public boolean onGroupClick(ExpandableListView parent, View v,
                                  int groupPosition, long id) {
        // Disable onGroupClick by default
        return true;
      }
    });

    mLabResultDetailsAdapter.notifyDataSetChanged();
  }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1111 with RESULT_OK is handled: the returned intent is passed on
        // unchanged as this activity's result and the activity closes; all other results are
        // ignored.
        if (requestCode == 1111)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // attached a record id to message
                actContext.setResult(Activity.RESULT_OK, data);
                actContext.finish();
            }
        }
    }

    public void selDeviceBack()
    {
        // Tablets step back via onBackPressed, while phones close the whole activity.
        if (MobileCare.sIsTablet)
        {
           actContext.onBackPressed();
        } else
            {
            actContext.finish();
        }
    }

  @Override
  public void onClick(View view) {
    MCUtil.performClickVibrate();
    int id = view.getId();

    // Handled only outside message-attachment mode; tablets hand an attachment with patient id,
    // MRN and device flag to the host listener, phones open the add-notes activity directly.
    if(id == R.id.addNotes){
      if (!isMsgAttachment)
      {
        if (MobileCare.sIsTablet)
        {
          EChartReportAttachment obj = null;
          obj = new EChartReportAttachment(mPatientInfo.getPatientId(),
              mPatientInfo.getPatientMRN(), "", "", "", "", "", "",
              mPatientInfo.getDeviceFlag());
          Activity host = actContext;
          PatientHomeFragment.OnAttachmentSelectedListener cb = (PatientHomeFragment.OnAttachmentSelectedListener) host;
          if (cb != null) {
            cb.onAttachmentSelectListener(obj, isAttachment,
                isMsgAttachment, 18, hideClinician);
          } else {
            PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(host,
                mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
                mPatientInfo.getDeviceFlag());
          }
        }else{
          PatientMonitorAddNotesActivity.openPatientMonitorAddNotesActivity(actContext,
              mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
              mPatientInfo.getDeviceFlag());
        }
     }

    } else if (id == R.id.patient_header_left)
    {
        selDeviceBack();
    } else if (id == R.id.patient_header_right_most)
    {
         // The right title button shares the trend report: on tablets it is returned through
         // mReportAttachedCallBack in message-attachment mode or offered in a ContactDialog
         // otherwise.
         if (MobileCare.sIsTablet)
     {
        if (isMsgAttachment)
        {
          EChartReportAttachment obj = null;
          obj = new EChartReportAttachment(mPatientInfo.getPatientId(),
              mPatientInfo.getPatientMRN(),
              mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT_HISTORY),
              "Lab result - trending", mLabResultId
              , "","", mPatientInfo.getDeviceFlag());
          mReportAttachedCallBack.onPatientReportAttached(obj);
        } else {
          ContactDialog contactDialog = new ContactDialog(actContext,
              mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(),
              mPatientInfo.getFullName(), String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT_HISTORY),
              "Lab result - trending", mLabResultId
              , "","");
          contactDialog.show();
        }

     }else
    { if (isMsgAttachment)
      {
          // On phones in message-attachment mode the report fields go back as the activity result,
          // using the same keys and report id as the tablet attachment, and the screen closes.
          Intent data = new Intent();
          data.putExtra("patient_id", mPatientId);
          data.putExtra(
              "patient_mrn", mPatientMRNStr);
          data.putExtra(
              "patient_name", mPatientInfo.getFullName());
          data.putExtra("report_id",
              String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT_HISTORY));
          data.putExtra("report_name",
              "Lab result - trending");
          data.putExtra("lab_result_id",
              mLabResultId);
          data.putExtra(
              "imaging_report_type", "");
          data.putExtra(
              "imaging_report_no", "");
          actContext.setResult(Activity.RESULT_OK, data);
          actContext.finish();
        }else {
          // Open the clinician list to share the report
          MCAllContact.actionClinicianList(actContext, getClass().getName(), 3,
              mPatientInfo.getPatientId(), mPatientInfo.getPatientMRN(), mPatientInfo.getFullName(),
              String.valueOf(EChartReportAttachment.PATIENT_LAB_RESULT_HISTORY), "Lab result - trending",
              mLabResultId, "",
              "", mPatientInfo.getDeviceFlag());
      }
    }

    }else if (id == R.id.videoCallLayout) {
      // Each communication button builds a PatientAsContactChecker that differs only in its first
      // argument (2 here, 1 for audio, 3 for message) and the action taken; once the patient is
      // found as a contact the call or chat starts, otherwise the checker's message is shown as a
      // short toast.
      PatientAsContactChecker patientAsContactChecker = new PatientAsContactChecker(2, actContext,
          mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener()
        {
            @Override
            public void onContactPresence(Address patientAsContact) {
                PatientAsContactChecker.makeVideoCall(actContext, patientAsContact);

            }

            @Override
            public void onContactNotPresence(String msg) {
              Toast.makeText(actContext, msg, Toast.LENGTH_SHORT).show();

            }


      });

      patientAsContactChecker.execute();

    } else if (id == R.id.audioCallLayout) {
      PatientAsContactChecker patientAsContactChecker = new PatientAsContactChecker(1, actContext,
          mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
            @Override
            public void onContactPresence(Address patientAsContact) {
              PatientAsContactChecker.makeAudioCall(actContext, patientAsContact);
            }

            @Override
            public void onContactNotPresence(String msg) {
              Toast.makeText(actContext, msg, Toast.LENGTH_SHORT).show();
            }
          });

      patientAsContactChecker.execute();
    }
    else if (id == R.id.messageLayout) {
      PatientAsContactChecker patientAsContactChecker = new PatientAsContactChecker(3, actContext,
          mPatientInfo, new PatientAsContactChecker.PatientAsContactPresenceListener() {
            @Override
            public void onContactPresence(Address patientAsContact) {
              PatientAsContactChecker.makeChatRequest(actContext, patientAsContact);
            }

            @Override
            public void onContactNotPresence(String msg) {
              Toast.makeText(actContext, msg, Toast.LENGTH_SHORT).show();
            }
          });

      patientAsContactChecker.execute();
    }

  }

    /**
     * Runs the history fetch off the main thread, shows a progress dialog while it runs and routes
     * the outcome into the list, the header or an exit.
     */
    public class LabResultDetailsTask extends
            AsyncTask<Void, Void, EChartLabResultHistoryMain>
    {
        private MCCustomProgressDialog labResultDetailsDialog;
        /**
         * Filled by doInBackground when a fetch fails.
         */
        private int mErrorCode = 0;
        private String mErrorMsg = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A dialog already showing is reused rather than stacked with a second one.
            if (labResultDetailsDialog != null && labResultDetailsDialog.isShowing())
            {
                return;
            }

            labResultDetailsDialog = new MCCustomProgressDialog(actContext,
                    false, R.string.msg_lab_result_history);
            labResultDetailsDialog.show();
        }

        @Override
        protected EChartLabResultHistoryMain doInBackground(Void... params)
        {
            EChartLabResultHistoryMain labResultMain = null;
            try
            {
                // Any of the three caught exceptions leaves labResultMain null, which
                // onPostExecute treats as no history; an IOException records only its message,
                // keeping code 0.
                labResultMain = MCController.getInstance()
                        .fetchLabResultHistory(mPatientId, mPatientMRNStr, mLabResultId);
            } catch (NetworkException ne) {
                mErrorCode = ne.getErrorCode();
                mErrorMsg = ne.getMessage();
                LogAdapter.trace("LabResultDetailsTask", ne);
            } catch (EChartException ee) {
                mErrorCode = ee.getErrorCode();
                mErrorMsg = ee.getMessage();
                LogAdapter.trace("LabResultDetailsTask", ee);
            } catch (IOException ioe) {
                mErrorMsg = ioe.getMessage();
                LogAdapter.trace("LabResultDetailsTask", ioe);
            }
            return labResultMain;
        }

        @Override protected void onPostExecute(EChartLabResultHistoryMain labResultMain)
        {
            super.onPostExecute(labResultMain);

            // A detached fragment stops here before touching views; onDetach has already dismissed
            // the dialog.
            if (getActivity() == null) return;

            if (labResultDetailsDialog != null && labResultDetailsDialog.isShowing())
            {
                labResultDetailsDialog.dismiss();
            }

            // A missing result, missing patient, or null or blank MRN counts as a failed fetch:
            // the no-history message is joined with the connectivity message, and the screen is
            // left by back on tablets or finish on phones.
            if (labResultMain == null || labResultMain.getPatientInfo() == null
                    || labResultMain.getPatientInfo().getPatientMRN() == null
                    || labResultMain.getPatientInfo().getPatientMRN().trim().length() == 0)
            {
                String message = actContext.getString(R.string.msg_no_lab_result_history_found)
                        + " " + actContext.getString(R.string.internet_down_msg);
                Toast.makeText(actContext, message, Toast.LENGTH_LONG).show();

                if (MobileCare.sIsTablet) actContext.onBackPressed();
                else actContext.finish();
            } else
            {
              ArrayList<MCLabResultDetailsHistory> list = labResultMain.getLabResultHistoryList();
              // A valid patient but a null or empty history list exits the same way with only the
              // no-history message.
              if (list  == null || list.isEmpty())
              {
                Toast.makeText(actContext, getString(R.string.msg_no_lab_result_history_found), Toast.LENGTH_LONG).show();

                if (MobileCare.sIsTablet) actContext.onBackPressed();
                else actContext.finish();
              } else
              {
                showLabResultDetailsList(labResultMain.getLabResultHistoryList());
                // Stored before the header update so the header and the click handlers use the
                // same patient record.
                mPatientInfo = labResultMain.getPatientInfo();
                updatePatientInfo(mPatientInfo);
                mParentView.setVisibility(View.VISIBLE);
              }
            }
        }
    }

}
