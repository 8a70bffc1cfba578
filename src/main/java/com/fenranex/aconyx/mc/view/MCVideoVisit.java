/*
 * Lets staff enter a patient's details, complaint and vitals, register a video visit session with
 * the server, then start it by choosing a physician. The screen switches between an edit form and
 * a read-only summary. The Done button checks the form and runs CreateVideoVisitTask, which copies
 * the edits into the summary views and builds a VideoVisitSession on the UI thread, then sends it
 * through MCController on a background thread. On success the summary is shown, and the relabelled
 * button passes mVvSession to MCAllPhysician. A left sliding menu opens other screens after a
 * short delay.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicine;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineException;
import com.fenranex.aconyx.mcf.telemedicine.VideoVisitSession;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;

/**
 * This is class for creating and managing video visit session
 *
 */
public class MCVideoVisit extends BaseLeftMenuActivity implements View.OnClickListener, OnHomeMenuItemClickListener {
    
    private TextView mTitleLeft, mTitleCentre, mTitleRight;
    /**
     * Bound to the UI thread; onHomeMenuItemClick posts screen switches on it so they run after
     * the drawer has started closing, and clears it first so only the latest tap is handled.
     */
    private final Handler mDrawerHandler = new Handler();
    
    /**
     * Read-only summary rows, shown by displayCreatedVVSession and hidden by displayEditVVSession;
     * the *Edit layouts below are always toggled the opposite way.
     */
    private LinearLayout mNameLayout, mAgeLayout, mGenderLayout, mComplaintLayout;
    private LinearLayout mGenderEditLayout;
    private LinearLayout mVitalTemp, mVitalBP, mVitalHR, mVitalWeight, mVitalHeight;
    private LinearLayout mNameLayoutEdit, mAgeLayoutEdit, mComplaintLayoutEdit;
    private LinearLayout mVitalTempEdit, mVitalHREdit, mVitalBPEdit, mVitalHeightEdit, mVitalWeightEdit;
    
    private TextView mPatientName, mPatientAge, mPatientGender, mComplaint;
    private TextView mTempValue, mHRValue, mBPValue, mHeightValue, mWeightValue;
    private EditText mNameEdit, mAgeEdit, mComplaintEdit;
    private RadioButton mGenderEditMale, mGenderEditFemale;
    private EditText mTempEdit, mHREdit, mBPEditHigh, mBPEditLow, mHeightEditF, mWeightEdit;
    private TextView mDone, mEdit, mCancel;
    
    /**
     * Session shared between the create task, which builds it in onPreExecute, and the Start
     * Session branch, which hands it to the physician list; it is rebuilt on each successful Done.
     */
    private VideoVisitSession mVvSession;
    
    /*
     * A convenience function to create activity instance for calling class
     */
    public static void actionVideoVisit(final Context context, final String fromId) {
        // The fromId argument is not placed in the intent, so the new screen always starts with an
        // empty edit form.
        final Intent cv = new Intent(context, MCVideoVisit.class);
        context.startActivity(cv);
    }
    
    @Override
    public void onBackPressed() {
        // Back always leads to the home screen through MCUtil, passing this class name, instead of
        // finishing to the previous activity.
        MCUtil.showHomeScreen(this, getClass().getName());
    }
    
    public MCVideoVisit() {
        // Hands the home menu resource to the base activity, which builds the sliding left menu
        // from it.
        super(R.menu.menu_home);
    }
    
    /*
     * Called when the activity is starting. This is where most initialization should go
     * Initialise all the subviews for VideoVisit screen
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set all the view related content
        setContentView(R.layout.video_visit_screen);
        
        // set title of the screen
        mTitleLeft = (TextView)findViewById(R.id.title_left_view);
        // The left title view acts as the menu button; its clicks reach onClick, which opens the
        // home menu.
        mTitleLeft.setBackgroundResource(R.drawable.ic_menu_white_black_24dp);
        mTitleLeft.setOnClickListener(this);
        mTitleCentre = (TextView)findViewById(R.id.title_centre_view);
        mTitleCentre.setText(R.string.lbl_video_visit);
        
        mTitleRight = (TextView)findViewById(R.id.title_right_view);
        mTitleRight.setText(R.string.title);
        // Invisible, so the About branch in onClick is not reached through normal taps on this
        // screen.
        mTitleRight.setVisibility(View.INVISIBLE);
        
        mNameLayout = (LinearLayout)findViewById(R.id.patient_name_layout);
        mAgeLayout = (LinearLayout)findViewById(R.id.patient_age_layout);
        mGenderLayout = (LinearLayout)findViewById(R.id.patient_gender_layout);
        mComplaintLayout = (LinearLayout)findViewById(R.id.patient_complaint_layout);
        mGenderEditLayout = (LinearLayout)findViewById(R.id.patient_gender_radio_layout);
        
        mVitalTemp = (LinearLayout)findViewById(R.id.vital_temp_layout);
        mVitalBP = (LinearLayout)findViewById(R.id.vital_bp_layout);
        mVitalHR = (LinearLayout)findViewById(R.id.vital_hr_layout);
        mVitalWeight = (LinearLayout)findViewById(R.id.vital_wt_layout);
        mVitalHeight = (LinearLayout)findViewById(R.id.vital_ht_layout);
        
        mNameLayoutEdit = (LinearLayout)findViewById(R.id.patient_name_edit_layout);
        mAgeLayoutEdit = (LinearLayout)findViewById(R.id.patient_age_edit_layout);
        mGenderEditLayout = (LinearLayout)findViewById(R.id.patient_gender_radio_layout);
        mComplaintLayoutEdit = (LinearLayout)findViewById(R.id.patient_complaint_edit_layout);
        
        mVitalTempEdit = (LinearLayout)findViewById(R.id.vital_temp_edit_layout);
        mVitalBPEdit = (LinearLayout)findViewById(R.id.vital_bp_edit_layout);
        mVitalHREdit = (LinearLayout)findViewById(R.id.vital_hr_edit_layout);
        mVitalWeightEdit = (LinearLayout)findViewById(R.id.vital_wt_edit_layout);
        mVitalHeightEdit = (LinearLayout)findViewById(R.id.vital_ht_edit_layout);
        
        mPatientName = (TextView)findViewById(R.id.patient_name_value);
        mPatientAge = (TextView)findViewById(R.id.patient_age_value);
        mPatientGender = (TextView)findViewById(R.id.patient_gender_value);
        mComplaint = (TextView)findViewById(R.id.patient_complaint_value);
        
        mTempValue = (TextView)findViewById(R.id.vital_temp_value);
        mHRValue = (TextView)findViewById(R.id.vital_hr_value);
        mBPValue = (TextView)findViewById(R.id.vital_bp_value);
        mHeightValue = (TextView)findViewById(R.id.vital_ht_value);
        mWeightValue = (TextView)findViewById(R.id.vital_wt_value);
        
        mNameEdit = (EditText)findViewById(R.id.patient_name_edit);
        mAgeEdit = (EditText)findViewById(R.id.patient_age_edit);
        
        mGenderEditMale = (RadioButton)findViewById(R.id.patient_gender_edit_male);
        // The two gender buttons enforce mutual exclusion by hand: checking one unchecks the
        // other, while an uncheck event does nothing, so no loop of callbacks occurs. The female
        // field is set only after this listener is attached, but it is read when the listener
        // fires, by which time it is set.
        mGenderEditMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderEditFemale.setChecked(false);
                }
            }
        });
        
        mGenderEditFemale = (RadioButton)findViewById(R.id.patient_gender_edit_female);
        mGenderEditFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mGenderEditMale.setChecked(false);
                }
            }
        });
        
        mComplaintEdit = (EditText)findViewById(R.id.patient_complaint_edit);
        
        mTempEdit = (EditText)findViewById(R.id.vital_temp_edit);
        mHREdit = (EditText)findViewById(R.id.vital_hr_edit);
        mBPEditHigh = (EditText)findViewById(R.id.vital_bp_edit_high);
        mBPEditLow = (EditText)findViewById(R.id.vital_bp_edit_low);
        mHeightEditF = (EditText)findViewById(R.id.vital_ht_edit_feet);
        mWeightEdit = (EditText)findViewById(R.id.vital_wt_edit);
        
        mDone = (TextView)findViewById(R.id.vv_done);
        mDone.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // The branch is chosen by the button's current label, set to R.string.done by
                // displayEditVVSession and R.string.start_session by displayCreatedVVSession, so
                // those resources must match the literal strings compared here.
                if (mDone.getText().equals("Done")) {
                    // On a valid form the keyboard is hidden and creation runs on the thread pool
                    // executor, so it does not queue behind other AsyncTasks on the serial
                    // executor.
                    if (isMandatoryFieldsAvailable()) {
                        MCUtil.hideKeyboard(MCVideoVisit.this, mDone);
                        new CreateVideoVisitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(MCVideoVisit.this, getString(R.string.all_fields_required), Toast.LENGTH_SHORT).show();
                    }
                } else if (mDone.getText().equals("Start Session")) {
                    // Normally already set by the create task; this only builds a session from the
                    // current fields if none exists yet.
                    if (mVvSession == null) {
                        mVvSession = createVideoVisitSession();
                    }
                    MCAllPhysician.actionMCAllPhysician(MCVideoVisit.this, getClass().getName(), mVvSession);
                }
            }
        });
        
        mEdit = (TextView)findViewById(R.id.vv_edit);
        mEdit.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // Shows the edit form with its current contents, so a second Done sends a fresh
                // session built from the edited values.
                displayEditVVSession();
            }
        });
        
        mCancel = (TextView)findViewById(R.id.vv_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                cancelVVSession();
            }
        });
        
        // Menu setup comes last, after every view field is assigned, because the open listener
        // reads mAgeEdit.
        prepareMenu();
        
    }
    
    /**
     * Requires non-empty name, age and complaint, a checked gender, and at least one of the six
     * vital fields. For example, name "A", age "42", male, complaint "cough", and only heart rate
     * "80" passes; the same form with no vitals fails. Only length is checked, so whitespace-only
     * input counts as present.
     */
    private boolean isMandatoryFieldsAvailable() {
        if (mNameEdit.getText().length() > 0 && mAgeEdit.getText().length() > 0 && (mGenderEditFemale.isChecked() || mGenderEditMale.isChecked()) && mComplaintEdit.getText().length() > 0 && (mTempEdit.getText().length() > 0 || mHREdit.getText().length() > 0 || mBPEditHigh.getText().length() > 0 || mBPEditLow.getText().length() > 0 || mHeightEditF.getText().length() > 0 || mWeightEdit.getText().length() > 0)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Inner class so it can read and write the activity's views and mVvSession; onPreExecute
     * builds the session on the UI thread before doInBackground sends it, because view access must
     * stay on the main thread.
     */
    public class CreateVideoVisitTask extends AsyncTask<Void, Void, Boolean> {
        
        private MCCustomProgressDialog mProgressDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new task is created on each Done tap, so the dialog starts null and this branch
            // runs on the first and only onPreExecute call.
            if (mProgressDialog == null || (mProgressDialog != null && !mProgressDialog.isShowing())) {
                mProgressDialog = new MCCustomProgressDialog(MCVideoVisit.this, false, R.string.create_vv_session_progress);
                mProgressDialog.show();
                
                // Builds the session here rather than in doInBackground, because building it
                // writes the summary TextViews.
                mVvSession = createVideoVisitSession();
            }
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false if any of the three exceptions is thrown, so any network, telemedicine
            // or I/O failure ends in the error toast rather than a crash.
            boolean bCreateVV = false;
            try {
                bCreateVV = MCController.getInstance().createVVSession(mVvSession);
            } catch (NetworkException e) {
                e.printStackTrace();
            } catch (TeleMedicineException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return bCreateVV;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before either outcome toast, so it never outlives the task.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            
            // Only success switches to the summary; on failure the edit form stays as it was, so
            // the user can tap Done again.
            if (result) {
                Toast.makeText(MCVideoVisit.this, R.string.create_vv_session_success, Toast.LENGTH_SHORT).show();
                displayCreatedVVSession();
            } else {
                Toast.makeText(MCVideoVisit.this, R.string.create_vv_session_error, Toast.LENGTH_SHORT).show();
            }
        }
        
    }
    
    private VideoVisitSession createVideoVisitSession() {
        // Fills the summary views first, because most of the TeleMedicine arguments below are read
        // back from them and so carry unit suffixes, e.g. age "42" becomes "42 Years" and blood
        // pressure "120"/"80" becomes "120/80".
        prepareVVSessionInfo();
        
        TeleMedicine tv = new TeleMedicine(mPatientName.getText().toString().trim(), mPatientAge.getText().toString().trim(), mPatientGender.getText().toString().trim(), mComplaint.getText().toString().trim(), mTempEdit.getText().toString().trim(), mHRValue.getText().toString().trim(), mBPValue.getText()
                .toString().trim(), mHeightValue.getText().toString().trim(), mWeightValue.getText().toString().trim());
        // The session id is the current time in milliseconds as decimal text, so two sessions
        // created in the same millisecond get the same id; user id and location come from the
        // logged-in app user.
        VideoVisitSession vvSession = new VideoVisitSession("" + System.currentTimeMillis(), MobileCare.getAppUser().getUserId(), "", MobileCare.getAppUser().getTCCLocation(), tv);
        return vvSession;
    }
    
    private void prepareVVSessionInfo() {
        mPatientName.setText(mNameEdit.getText().toString());
        // Each vital gets its unit suffix even when its field is empty, e.g. an empty heart rate
        // shows " bpm" and an empty low pressure with high "120" shows "120/".
        mPatientAge.setText(mAgeEdit.getText().toString() + " Years");
        // When neither gender button is checked the previous gender text is left as is; validation
        // before the task prevents that case on the Done path.
        if (mGenderEditMale.isChecked()) {
            mPatientGender.setText(mGenderEditMale.getText().toString());
        } else if (mGenderEditFemale.isChecked()) {
            mPatientGender.setText(mGenderEditFemale.getText().toString());
        }
        
        mComplaint.setText(mComplaintEdit.getText().toString());
        // Appends the degrees Fahrenheit sign followed by a space to the entered temperature.
        mTempValue.setText(mTempEdit.getText().toString() + "\u2109 ");
        mHRValue.setText(mHREdit.getText().toString() + " bpm");
        mBPValue.setText(mBPEditHigh.getText().toString() + "/" + mBPEditLow.getText().toString());
        mHeightValue.setText(mHeightEditF.getText().toString() + getString(R.string.feet));
        mWeightValue.setText(mWeightEdit.getText().toString() + getString(R.string.kg));
    }
    
    private void displayCreatedVVSession() {
        mNameLayout.setVisibility(View.VISIBLE);
        mAgeLayout.setVisibility(View.VISIBLE);
        mGenderLayout.setVisibility(View.VISIBLE);
        mComplaintLayout.setVisibility(View.VISIBLE);
        
        mVitalTemp.setVisibility(View.VISIBLE);
        mVitalBP.setVisibility(View.VISIBLE);
        mVitalHR.setVisibility(View.VISIBLE);
        mVitalWeight.setVisibility(View.VISIBLE);
        mVitalHeight.setVisibility(View.VISIBLE);
        
        mNameLayoutEdit.setVisibility(View.GONE);
        mAgeLayoutEdit.setVisibility(View.GONE);
        mGenderEditLayout.setVisibility(View.GONE);
        mComplaintLayoutEdit.setVisibility(View.GONE);
        
        mVitalTempEdit.setVisibility(View.GONE);
        mVitalHREdit.setVisibility(View.GONE);
        mVitalBPEdit.setVisibility(View.GONE);
        mVitalHeightEdit.setVisibility(View.GONE);
        mVitalWeightEdit.setVisibility(View.GONE);
        
        // Relabelling the button switches its click handler to the Start Session branch; Edit and
        // Cancel appear only in this summary state.
        mDone.setText(R.string.start_session);
        mEdit.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.VISIBLE);
    }
    
    private void displayEditVVSession() {
        mNameLayout.setVisibility(View.GONE);
        mAgeLayout.setVisibility(View.GONE);
        mGenderLayout.setVisibility(View.GONE);
        mComplaintLayout.setVisibility(View.GONE);
        
        mVitalTemp.setVisibility(View.GONE);
        mVitalBP.setVisibility(View.GONE);
        mVitalHR.setVisibility(View.GONE);
        mVitalWeight.setVisibility(View.GONE);
        mVitalHeight.setVisibility(View.GONE);
        
        mNameLayoutEdit.setVisibility(View.VISIBLE);
        mAgeLayoutEdit.setVisibility(View.VISIBLE);
        mGenderEditLayout.setVisibility(View.VISIBLE);
        mComplaintLayoutEdit.setVisibility(View.VISIBLE);
        
        mVitalTempEdit.setVisibility(View.VISIBLE);
        mVitalHREdit.setVisibility(View.VISIBLE);
        mVitalBPEdit.setVisibility(View.VISIBLE);
        mVitalHeightEdit.setVisibility(View.VISIBLE);
        mVitalWeightEdit.setVisibility(View.VISIBLE);
        
        // Restores the Done label so the next tap validates and creates again.
        mDone.setText(R.string.done);
        mEdit.setVisibility(View.GONE);
        mCancel.setVisibility(View.GONE);
    }
    
    private void cancelVVSession() {
        // Shows the edit form, then empties it; mVvSession is left as it was, and the next Done
        // replaces it.
        displayEditVVSession();
        clearAllViews();
        
        mDone.setText(R.string.done);
        mEdit.setVisibility(View.GONE);
        mCancel.setVisibility(View.GONE);
    }
    
    private void clearAllViews() {
        mNameEdit.setText("");
        mAgeEdit.setText("");
        // Leaves male checked after a reset, which through its listener also clears female, so an
        // emptied form still meets the gender rule in isMandatoryFieldsAvailable.
        mGenderEditMale.setChecked(true);
        mGenderEditFemale.setChecked(false);
        mComplaintEdit.setText("");
        mTempEdit.setText("");
        mHREdit.setText("");
        mBPEditHigh.setText("");
        mBPEditLow.setText("");
        mHeightEditF.setText("");
        mWeightEdit.setText("");
    }
    
    private void prepareMenu() {
        // Sets the static selection index that the home menu adapter reads, so it must run before
        // the menu is built on open.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 8;
        setOnHomeMenuItemClickListener(this);
        final SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        // Full-screen touch mode lets a swipe anywhere on the screen open the menu, not just from
        // the edge.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            
            @Override
            public void onOpen() {
                // Hides the keyboard before showing the menu, whichever way the menu was opened by
                // swipe, so it does not cover the drawer.
                MCUtil.hideKeyboard(MCVideoVisit.this, mAgeEdit);
                displayHomeMenu();
            }
        });
    }
    
    /*
     * Displays the left home menu
     */
    private void displayHomeMenu() {
        // Rebuilds the menu contents each time before showing it, so the selected item reflects
        // MENU_SELECTED_ITEM.
        setUpHomeMenu();
        showMenu();
    }
    
    /*
     * Refreshes the app last used time kept for PIN security
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Records the time on every return to this screen, which the PIN security logic uses to
        // judge idle time.
        PINSecurityAdapter.setAppLastUsedTime();
    }
    
    /*
     * Handles clicks on the title bar views
     */
    @Override
    public void onClick(final View view) {
        MCUtil.performClickVibrate();
        // The base class sees the click first, then this class checks the id; ids matching neither
        // branch do nothing here.
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.title_right_view) {
            MCAbout.actionAbout(MCVideoVisit.this, getClass().getName());
        } else if (id == R.id.title_left_view) {
            MCUtil.hideKeyboard(MCVideoVisit.this, mNameEdit);
            displayHomeMenu();
        }
    }
    
    /*
     * Every home menu item can be handled in this override
     */
    @Override
    public void onHomeMenuItemClick(final int menuItemId) {
        // Dropping pending callbacks means fast repeated taps open only the last chosen screen.
        mDrawerHandler.removeCallbacksAndMessages(null);
        // The switch waits MCUtil.DRAWER_DELAY so the toggle call below can start closing the
        // drawer first; toggle runs right away after posting, the navigation later.
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menuItemId == R.id.menu_item_phone) {
                    MCCallDialScreen.actionMCCallDialScreen(MCVideoVisit.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_call_logs) {
                    MCCallLogScreen.actionMCCallLog(MCVideoVisit.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_my_meetings) {
                    MCMyMeetingsScreen.actionMyMeetings(MCVideoVisit.this);
                } else if (menuItemId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(MCVideoVisit.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_patients) {
                    MCPatientListScreen.actionPatientList(MCVideoVisit.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_alerts) {
                    MCAlertListScreen.actionMCAlert(MCVideoVisit.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_personal_reach) {
                    MCPersonalReach.actionMCPersonalReach(MCVideoVisit.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(MCVideoVisit.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_logout) {
                    MCUtil.logOut(MCVideoVisit.this);
                } else if (menuItemId == R.id.menu_item_home) {
                    MCHomeScreen.actionMCHomeScreen(MCVideoVisit.this, getClass().getName(), false);
                } else if (menuItemId == R.id.menu_item_contacts) {
                    // The trailing integers passed to the contacts screens are arguments of those
                    // screens' start methods; this class gives them no meaning.
                    MCAllContact.actionMCAllContact(MCVideoVisit.this,
                            getClass().getName(), 0);
                } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
                    MCAnyDocContact.actionMCAnyDocContact(MCVideoVisit.this,
                            getClass().getName(), 6);
                } else if (menuItemId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(MCVideoVisit.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(MCVideoVisit.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_video_visit) {
                    // Role decides the visit screen: a role equal to "TCC STAFF" ignoring case
                    // reopens this entry screen, while any other role, or a null role, opens the
                    // doctor's visit screen.
                    String role = MobileCare.getAppUser().getRole();
                    if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                        MCVideoVisit.actionVideoVisit(MCVideoVisit.this, getClass().getName());
                    } else {
                        MCVideoVisitDr.actionMCVideoVisitDr(MCVideoVisit.this, getClass().getName());
                    }
                } else if (menuItemId == R.id.menu_item_staff_assignment) {
                    MCStaffAssignment.actionMCStaffAssignment(MCVideoVisit.this);
                } else if (menuItemId == R.id.menu_item_workflow) {
                    PatientListWithWorkFlowActivity.openActivity(MCVideoVisit.this);
                }
            }
        }, MCUtil.DRAWER_DELAY);
        toggle();
    }
}
