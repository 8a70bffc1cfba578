/*
 * Books a call appointment with one contact at a time slot passed in through the fragment
 * arguments. onCreateView reads the contact and slot, then fills the header with the name, avatar
 * and a friendly date line. Two dialogs set the reminder and call type. The done icon starts a
 * chain of calls: prepareMeeting validates and gathers the values, getOccupiedTimeSlots checks the
 * slot on a worker thread, CreateConferenceTask schedules the conference, stores it and sets
 * alarms, and SendInviteTask stores and sends an invite message, then opens the meetings screen.
 * The fields shared along this chain are mAddress, mTimeSlot, mInviteesMap and the dialog
 * selections.
 */
package com.fenranex.aconyx.mc.view.teleconsult_appointments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.tablet.MCTMyMeetingsContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.User007;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.mmc.MyMeetingsAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Owns every click on the screen and holds the booking state that the async tasks below read when
 * their callbacks run, so these fields must stay valid until the last task finishes.
 */
public class AppointmentTypeSelectionFragment extends Fragment implements View.OnClickListener {
    View view;
    /**
     * Taken from the inflated view in onCreateView and used for every toast and dialog, including
     * those shown later from async callbacks.
     */
    Context context;
    EditText mTitleEt;
    TextView mCallTypeTv, mReminderTv;
    /**
     * Stays null when the arguments carry no address, and the header code skips the doctor details
     * in that case.
     */
    Address mAddress;
    TimeSlot mTimeSlot;
    LinearLayout mCallTypeSelectionLayout, mReminderTimeSelectionLayout;
    TextView mDoctorFullName, mDepartmentName, mSelectedDateTv;
    ImageView mBackArrow, mDoneIcon, mDoctorAvtar;
    Toolbar mToolbar;
    private String confType;
    /**
     * Keys are user ids and values are Contacts. Its keys become the participant list, and its
     * entries become the message recipients in SendInviteTask.
     */
    private HashMap<String, Contact> mInviteesMap;
    private UserAvtarDownloader userAvtarDownloader;

    /**
     * Indexes of the current choices in alertArray and confTypeArray. They start at 0, which
     * matches the labels that setDataOnViwes shows first, and they preselect the item when a
     * dialog is reopened.
     */
    private int alertPosition = 0, confTypePosition = 0;
    /**
     * Reminder labels read from app resources when the field is set. prepareMeeting later reads
     * the leading whitespace-separated token of the chosen label as a minute count, so each label
     * must start with a number.
     */
    private CharSequence[] alertArray = {
            MobileCare.app.getString(R.string.five_minutes),
            MobileCare.app.getString(R.string.ten_minutes),
            MobileCare.app.getString(R.string.fifteen_minutes),
            MobileCare.app.getString(R.string.thirty_minutes)
    };
    /**
     * Labels only. Index 0 maps to the "Audio Only" conference type and any other index maps to
     * "Audio/Video".
     */
    private CharSequence[] confTypeArray = {
            "Audio",
            "Video"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the framework attaches the returned
        // view.
        view = inflater.inflate(R.layout.fragment_appointment_type_selection_patient, container, false);
        context = view.getContext();

        //Check if activity passed data
        Bundle extras = getArguments();
        // Missing arguments leave mAddress, mTimeSlot and mInviteesMap null. prepareMeeting reads
        // all three without null checks, so a working booking needs both keys to be present.
        if (extras != null) {
            if (extras.containsKey(ActivityAppointmentTypeSelection.KEY_ADDRESS)) {
                mAddress = extras.getParcelable(ActivityAppointmentTypeSelection.KEY_ADDRESS);
                // The invitee map always holds exactly the single contact from the address, keyed
                // by its user id.
                mInviteesMap = new HashMap<>();
                mInviteesMap.put(mAddress.getUserId(), new Contact(mAddress.getUserId(), mAddress.getTitle(), mAddress.getFirstName(), mAddress.getLastName()));
            }

            if (extras.containsKey(ActivityAppointmentTypeSelection.KEY_TIME_SLOT)) {
                mTimeSlot = extras.getParcelable(ActivityAppointmentTypeSelection.KEY_TIME_SLOT);
            }
        }

        // Views must be looked up before setDataOnViwes writes text into them.
        initialiseViews();

        setDataOnViwes();

        return view;
    }

    /**
     * Looks up the header, title field, and selector views, then routes their clicks to onClick on
     * this fragment.
     */
    private void initialiseViews() {
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mDoneIcon = (ImageView) view.findViewById(R.id.doneIcon);
        mBackArrow = (ImageView) view.findViewById(R.id.backArrow);
        mDoctorAvtar = (ImageView) view.findViewById(R.id.doctorAvtar);
        mDoctorFullName = (TextView) view.findViewById(R.id.doctor_full_name);
        mDepartmentName = (TextView) view.findViewById(R.id.department);
        mSelectedDateTv = (TextView) view.findViewById(R.id.selectedDateTv);
        mTitleEt = (EditText) view.findViewById(R.id.titleEt);
        mCallTypeTv = (TextView) view.findViewById(R.id.callTypeTv);
        mReminderTv = (TextView) view.findViewById(R.id.reminderTv);
        mCallTypeSelectionLayout = (LinearLayout) view.findViewById(R.id.callTypeSelectionLayout);
        mReminderTimeSelectionLayout = (LinearLayout) view.findViewById(R.id.reminderTimeSelectionLayout);

        mBackArrow.setOnClickListener(this);
        mDoneIcon.setOnClickListener(this);
        mCallTypeSelectionLayout.setOnClickListener(this);
        mReminderTimeSelectionLayout.setOnClickListener(this);
    }

    /**
     * Fills the header and the default selections. The contact block runs only when mAddress is
     * set, and the date line runs only when mTimeSlot is set.
     */
    private void setDataOnViwes() {
        userAvtarDownloader = UserAvtarDownloader.getInstance();
        // Sets the placeholder bitmap on the downloader shared through getInstance.
        userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));

        if (mAddress != null) {

            // The department line is handled only in MC app mode, and it is hidden for contacts
            // whose contact type is "1".
            if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
                if (!mAddress.getContactType().equalsIgnoreCase("1")) {
                    mDepartmentName.setText(mAddress.getDepartment());
                } else {
                    mDepartmentName.setVisibility(View.GONE);
                }
            }

            // A covering contact shows the covering user's first and last name with no title, and
            // uses the default avatar instead of downloading one.
            if (mAddress.isCovering007()) {
                User007 user007Doctor = mAddress.getUser007();

                mDoctorAvtar.setImageResource(R.drawable.avatar);
                mDoctorFullName.setText(MCUtil.formatName("", user007Doctor.getFirstName(), user007Doctor.getLastName()));
            } else {
                String fullName = MCUtil.formatName(mAddress.getTitle(), mAddress.getFirstName(), mAddress.getLastName());
                mDoctorFullName.setText(fullName);

                if (mAddress.getLastName() != null) {
                    // A last name that contains either of these error strings marks a placeholder
                    // entry rather than a real person, so the avatar and department are hidden. A
                    // real name is kept to a single line.
                    if (mAddress.getLastName().contains(context.getString(R.string.err_msg_no_favorite_user)) ||
                            mAddress.getLastName().contains(context.getString(R.string.no_user_found))) {
                        mDoctorAvtar.setVisibility(View.GONE);
                        mDepartmentName.setVisibility(View.GONE);
                    } else {
                        mDoctorFullName.setMaxLines(1);
                    }
                }

                // Address type 6 loads its picture from the phone book by photo URI and has no
                // department. Every other type downloads the avatar by user id and the avatar's
                // last-updated time.
                if (mAddress.getAddressType() == 6) {
                    MCPBController.getInstance().loadContactPhoto(context,
                            mAddress.getPhnBookType(),
                            mAddress.getPhoneContactPhotoUri(),
                            mDoctorAvtar,
                            fullName
                    );
                    mDepartmentName.setVisibility(View.GONE);
                }
                else {
                    userAvtarDownloader.downloadUserAvtar(mAddress.getUserId(), mAddress.getAvtarLastUpdatedTime(), mDoctorAvtar, fullName);
                }
            }
        }

        if (mTimeSlot != null) {
            // The slot is formatted as day and month with no year, and the same form is used for
            // today and tomorrow below, so the comparisons look only at day and month.
            String cmpareDate = MCUtil.getStringDate(mTimeSlot.getTimeSlotInMilliSeconds(), "dd MMM");

            //Get Today's, Tommorow's and Selected Date
            Calendar calendar = Calendar.getInstance();
            String todayDate = MCUtil.getStringDate(calendar.getTimeInMillis(), "dd MMM");
            // Tomorrow is found by adding a flat 24 hours (86,400,000 ms) to the current time.
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
            String tommorow = MCUtil.getStringDate(calendar.getTimeInMillis(), "dd MMM");

            String dateStr;
            // The label is chosen in order: "today" if the slot's day-month equals today's, else
            // "tomorrow" if it equals tomorrow's, else the full weekday name from the "EEEE"
            // pattern.
            if (cmpareDate.equalsIgnoreCase(todayDate) ) {
                //Set Date
                dateStr = context.getResources().getString(R.string.today);
            }
            else if (tommorow.equalsIgnoreCase(cmpareDate)) {
                dateStr = context.getResources().getString(R.string.tommorow);
            }
            else {
                dateStr = MCUtil.getStringDate(mTimeSlot.getTimeSlotInMilliSeconds(), "EEEE");
            }

            //Set Time
            String timeStr = MCUtil.getStringDate(mTimeSlot.getTimeSlotInMilliSeconds(), "hh:mm a");
            // Builds text in the form "<label>,  <dd MMM> at <hh:mm a>". The time is upper-cased
            // so the AM/PM marker always shows in capitals.
            mSelectedDateTv.setText(dateStr + ",  " + cmpareDate + " at " + timeStr.toUpperCase());
        }

        // Shows index 0 of each list to match the initial alertPosition and confTypePosition.
        mReminderTv.setText(alertArray[0]);
        mCallTypeTv.setText(confTypeArray[0]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backArrow: {
                // The fragment can be hosted by either of two activity classes, so the back arrow
                // finishes whichever one the context is. getOccupiedTimeSlots also calls
                // performClick on this view to leave the screen when the slot is taken.
                if (context instanceof ActivityAppointmentTypeSelection) {
                    ((ActivityAppointmentTypeSelection)context).finish();
                }
                else if (context instanceof MCTActivityAppointmentTypeSelection) {
                    ((MCTActivityAppointmentTypeSelection)context).finish();
                }
            } break;

            case R.id.reminderTimeSelectionLayout: {
                showAlertTimeDialog();
            } break;

            case R.id.callTypeSelectionLayout: {
                showConfTypeDialog();
            } break;

            case R.id.doneIcon: {
                prepareMeeting();
            } break;
        }
    }

    /**
     * Gathers the booking values and hands them to getOccupiedTimeSlots. It runs from the done
     * icon, and runs again when the server answers with an invalid-key status.
     */
    private void prepareMeeting() {
        //Create inviteesList
        ArrayList<String> inivitees = new ArrayList<String>(mInviteesMap.size());
        for(String userName : mInviteesMap.keySet()){
            inivitees.add(userName);
        }

        //Create inviteesEmailArray
        String emails = "";
        String separator = "[;,]";
        String[] emailsArray = emails.split(separator);
        ArrayList<String> inviteesEmailsList = new ArrayList<String>(emailsArray.length);
        for (String email: emailsArray) {
            inviteesEmailsList.add(email);
        }

        String title = mTitleEt.getText().toString().trim();
        String agenda = "";
        // The start time is taken as the slot's own string. The end time is fixed at the slot time
        // plus 15 minutes (900,000 ms), formatted with the time-selection fragment's AM/PM
        // pattern.
        String startTime = mTimeSlot.getTimeSlot();
        String endTime = MCUtil.getStringDate(mTimeSlot.getTimeSlotInMilliSeconds() + 15 * 60 * 1000, AppointmentTimeSelectionFragment.TIME_FORMAT_AM_PM);
        // Splits the reminder label on whitespace. CreateConferenceTask later parses element 0
        // with Integer.valueOf, so a label such as "10 minutes" gives the value 10.
        String[] reminderTime = mReminderTv.getText().toString().split("\\s");
        String timezone = TimeZone.getDefault().getID();
        // Start and end date come from the same slot milliseconds, so the meeting always begins
        // and ends on the same day.
        String startDate = MCUtil.formateDate(mTimeSlot.getTimeSlotInMilliSeconds());
        String endDate = MCUtil.formateDate(mTimeSlot.getTimeSlotInMilliSeconds());
        String endTimeTonight = "Last Participant Disconnect";
        // Recomputes confType from confTypePosition, so the value sent matches the current
        // selection even if the dialog was never opened.
        if (confTypePosition == 0) {
            confType = "Audio Only";
        } else {
            confType = "Audio/Video";
        }

        // check if title is not empty
        if (title.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.err_msg_enter_appointment_title), Toast.LENGTH_LONG).show();
            return;
        }

        // With no connection, a generic error toast is shown and nothing is scheduled.
        if (MCUtil.isNetworkConnected()) {
            getOccupiedTimeSlots(title,
                    agenda,
                    startDate,
                    startTime,
                    endDate,
                    endTime,
                    timezone,
                    inivitees,
                    inviteesEmailsList,
                    reminderTime,
                    endTimeTonight
            );
        }
        else {
            Toast.makeText(context, context.getString(R.string.global_err), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Single-choice dialog for the reminder. A pick stores the index, updates the label that
     * prepareMeeting later parses, and closes the dialog. Cancel or a tap outside leaves the
     * choice unchanged.
     */
    private void showAlertTimeDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.alert_time_label)
                .setSingleChoiceItems(alertArray, alertPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertPosition = which;
                        mReminderTv.setText(alertArray[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Single-choice dialog for the call type. A pick updates confTypePosition, confType and the
     * label together, so all three stay in step.
     */
    private void showConfTypeDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.conf_type_label)
                .setSingleChoiceItems(confTypeArray, confTypePosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confTypePosition = which;
                        if (confTypePosition == 0) {
                            confType = "Audio Only";
                        } else {
                            confType = "Audio/Video";
                        }
                        mCallTypeTv.setText(confTypeArray[which]);
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Covers reminder times that are already past. For example, with a start at 10:00 and a
     * 15-minute reminder, the reminder falls at 9:45. If it is now 9:50, then 9:45 is earlier than
     * now, so an extra alarm is set 3,000 ms from now.
     */
    private void checkIfMeetingIsStarted(long startTimeMillis, int reminderTime, String confName, String meetingId) {
        long currentTimeMillis = System.currentTimeMillis();

        //If the reminder time has already passed, fire the alarm shortly
        if (startTimeMillis - reminderTime * 60 * 1000 < currentTimeMillis) {
            MCController.getInstance().setMeetingAlarm(currentTimeMillis + 3000, confName, startTimeMillis, meetingId);
        }
    }

    //This methid will use participants list and check if any thread already exists or not
    //If thread already exists return its thread id, if not create a new thread id
    private String checkForExistingThread(ArrayList<String> invitees) {
        String existingThradId = null;
        try {

            // A storage failure is only logged and leaves the id null, so a fresh thread id is
            // generated below.
            existingThradId = MobileCare.getMCStorage().fetchThreadId(invitees);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("checkForExistingThread", e);
        }
        String threadId = existingThradId;

        // create a new threadId or use existing
        if (existingThradId == null) {
            // Chooses how to build a new id: a group thread id when there are two or more
            // invitees, or a one-to-one id built from the app user and the only invitee. The
            // one-to-one branch reads element 0, so the list must not be empty.
            if (invitees.size() > 1) { //If more than one person are invited, generate a new thread id
                threadId = MCUtil.generateMessageThreadId(MobileCare.getAppUser().getUserId(), false);
            }
            else { //If only one person is taking part in conversation
                threadId = MCUtil.generateOneToOneMessageThreadId(MobileCare.getAppUser().getUserId(), invitees.get(0));
            }
        }

        return threadId;
    }

    /**
     * Builds an outgoing Message from the current app user's profile and the given fields, then
     * stores it. Escalation is fixed at 0 and the tag list starts empty. A storage failure is
     * logged and the message is dropped without any signal to the caller.
     */
    private void addMessage(String threadId, String pagerId, ArrayList<Contact> recipientList,
                            String priority, String message, String voiceMsgId, String imgId, boolean needEscalation,
                            EChartReportAttachment ereportAttachment, MyMeeting meeting) {

        UserProfile senderAddress = MobileCare.getAppUser();

        Message outgoingMessage = new Message();
        outgoingMessage.setThreadId(threadId);
        outgoingMessage.setId(pagerId);
        outgoingMessage.setEscalationFlag(0);
        outgoingMessage.setSenderId(senderAddress.getUserId());
        outgoingMessage.setSenderTitle(senderAddress.getTitle());
        outgoingMessage.setSenderFirstName(senderAddress.getFirstName());
        outgoingMessage.setSenderLastName(senderAddress.getLastName());
        outgoingMessage.setSenderDepartment(senderAddress.getDepartment());
        outgoingMessage.setSenderPractice(senderAddress.getPractice());
        outgoingMessage.setSenderLocation(senderAddress.getLocation());
        outgoingMessage.setSenderRole(senderAddress.getRole());
        outgoingMessage.setTagList(new ArrayList<String>());
        outgoingMessage.setRecipientList(recipientList);
        outgoingMessage.setMessage(message);
        outgoingMessage.setPriority(priority);
        outgoingMessage.setVoiceMessageId(voiceMsgId);
        outgoingMessage.setImageAttId(imgId);
        outgoingMessage.setNeedEscalation(needEscalation);
        outgoingMessage.setPatientReportAttachment(ereportAttachment);
        outgoingMessage.setMeetingDetails(meeting);

        try {
            MobileCare.getMCStorage().insertOutgoingMessage(outgoingMessage);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("insertOutgoingPager", e);
        }
    }

    /**
     * Checks on a worker thread whether the selected slot is already taken for the contact, and
     * starts CreateConferenceTask only if it is free. All parameters are final because the
     * anonymous task captures them.
     */
    private void getOccupiedTimeSlots(final String title, final String agenda,final String startDate, final String startTime,
                                      final String enddate, final String endTime, final String timezone,
                                      final ArrayList<String> participants,final ArrayList<String> email, final String[] reminderTime, final String endTimeTonight ) {

        // The progress dialog is created on the calling thread and is shown and dismissed in the
        // UI-thread callbacks around the background call.
        final MCCustomProgressDialog alertDialog = getAlertDialogBuilder();

        new AsyncTask<Void, Void, List<Long>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                alertDialog.show();
            }

            @Override
            protected List<Long> doInBackground(Void... params) {
                try {
                    // Asks the controller for the contact's occupied slot times. A
                    // NetworkException makes this return null, and onPostExecute shows that as a
                    // generic error toast.
                    return MCController.getInstance().getOccupiedTimeSlot(mAddress.getUserId());
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Long> occupiedTimeSlots) {
                super.onPostExecute(occupiedTimeSlots);

                alertDialog.dismiss();
                if (occupiedTimeSlots == null) {
                    Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                } else {
                    // A slot counts as taken only when an occupied time equals the selected time
                    // to the exact millisecond.
                    long selectedTimeInMilliSeconds = mTimeSlot.getTimeSlotInMilliSeconds();
                    boolean isTimeSlotOccupied = false;

                    if (occupiedTimeSlots != null && occupiedTimeSlots.size() > 0) {
                        for (Long occupiedTimeSlot : occupiedTimeSlots) {
                            //Check if any time slot passed is occupied or not
                            if (selectedTimeInMilliSeconds == occupiedTimeSlot) {
                                isTimeSlotOccupied = true;
                                break;
                            }
                        }
                    }

                    if (isTimeSlotOccupied) {
                        Toast.makeText(context, context.getString(R.string.selected_time_slot_not_available), Toast.LENGTH_LONG).show();
                        // A taken slot shows a toast and then leaves the screen through the back
                        // arrow's click handler.
                        mBackArrow.performClick();
                    } else {
                        // Runs on the thread pool executor, so the conference call does not wait
                        // behind other tasks on the default serial executor. Only the first
                        // reminder token is passed, and the recurrence fields are null with an
                        // occurrence count of 0, so the meeting is a single one.
                        new CreateConferenceTask(title, agenda, startDate, startTime, enddate, endTime, timezone, participants, email, reminderTime[0], confType, endTimeTonight, null, null, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }.execute();
    }

    /**
     * Creates a new progress dialog for each call with a fixed "Please Wait.." message and false
     * as its second argument.
     */
    private MCCustomProgressDialog getAlertDialogBuilder() {
        MCCustomProgressDialog alertDialog = new MCCustomProgressDialog(context, false, "Please Wait..");
        return alertDialog;
    }

    /**
     * Schedules the conference with the controller, then on the UI thread sets the alarms, stores
     * the meeting locally and starts SendInviteTask.
     */
    public class CreateConferenceTask extends AsyncTask<String, Void, MyMeeting> {

        /**
         * Prefix of the response status that makes onPostExecute restart the whole booking through
         * prepareMeeting.
         */
        private static final String INVALID_KEY = "Invalid key";
        private MCCustomProgressDialog conferenceProgressDialog;
        private String meetingTitle;
        private String meetingAgenda;
        private ArrayList<String> umcParticipants;
        private String timeZone;
        private String alertTime;
        private String startDate;
        private String endDate;
        private String startTime;
        private String endTime;
        private ArrayList<String> inviteesEmail;
        private String confType;
        private String accessNumber;
        private String adminPin;
        private String partyPin;
        private String endTimeTonight;
        private String recurrencePattern;
        private int ocurrence;
        private String recurrenceEndDate;
        private String conferenceId;

        public CreateConferenceTask(final String meetingTitle, final String meetingAgenda, final String startDate,
                                    final String startTime, final String endDate, final String endTime, final String timeZone,
                                    final ArrayList<String> umcParticipants, final ArrayList<String> inviteesEmail, final String alertTime,
                                    final String confType, final String endTimeTonight, final String recurrenceEndDate, final String recurrencePattern, final int ocurrence) {

            this.meetingTitle = meetingTitle;
            // The agenda stored and sent comes from MyMeetingsAdapter.getReversedStringOfAgenda,
            // not from the meetingAgenda argument.
            this.meetingAgenda = MyMeetingsAdapter.getReversedStringOfAgenda();
            this.umcParticipants = umcParticipants;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.timeZone = timeZone;
            this.inviteesEmail = inviteesEmail;
            this.alertTime = alertTime;
            this.confType = confType;
            this.endTimeTonight = endTimeTonight;
            this.recurrenceEndDate = recurrenceEndDate;
            this.recurrencePattern = recurrencePattern;
            this.ocurrence = ocurrence;
        }

        /**
         * A new progress dialog is created only when none is showing, so a second call cannot
         * stack another dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (conferenceProgressDialog == null || !conferenceProgressDialog.isShowing()) {
                conferenceProgressDialog = new MCCustomProgressDialog(context, false, R.string.msg_creating_meet_now);
                conferenceProgressDialog.show();
            }
        }

        @Override
        protected MyMeeting doInBackground(String... params) {
            MyMeeting meeting = null;
            try {
                // Integer.valueOf(alertTime) throws NumberFormatException for a non-numeric token,
                // and only NetworkException is caught here.
                meeting = MCController.getInstance().scheduleConference(meetingTitle, meetingAgenda, startDate, startTime, endDate, endTime, timeZone,
                        umcParticipants, inviteesEmail, Integer.valueOf(alertTime), confType, endTimeTonight, recurrencePattern, recurrenceEndDate, ocurrence);
            } catch (NetworkException e) {
                // A network failure becomes a MyMeeting whose response status holds the error
                // string and code, so onPostExecute can tell it apart from a null result and from
                // success.
                meeting = new MyMeeting();
                meeting.setResponseStatus(getString(R.string.error) + " " + e.getNwErrorCode().getValue());
                LogAdapter.error("CreateConferenceTask_Patient_Appoiintment", e.getNwErrorCode().getValue());
            }
            return meeting;
        }

        @Override
        protected void onPostExecute(final MyMeeting meeting) {
            super.onPostExecute(meeting);
            if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
                conferenceProgressDialog.dismiss();
            }

            // If received null response
            if (meeting == null) {
                Toast.makeText(context, context.getString(R.string.server_connection_error) + ". " + context.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
            } else if (meeting.getResponseStatus() != null) {
                if (meeting.getResponseStatus().startsWith(INVALID_KEY)) {
                    prepareMeeting();
                } else {
                    Toast.makeText(context, meeting.getResponseStatus(), Toast.LENGTH_LONG).show();
                }
            } else {
                String meetingId = meeting.getConferenceId();
                conferenceId = meeting.getConferenceId();
                accessNumber = meeting.getAccessNumber();
                adminPin = meeting.getAdminPin();
                partyPin = meeting.getPartyPin();
                String conferenceType = meeting.getConferenceType();
                // The reminder minutes come from alertTime, the first token of the reminder label.
                int reminderTime = Integer.valueOf(alertTime);

                //Set Alarm on setup Meeting
                TimeZone zone = TimeZone.getDefault();
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(mTimeSlot.getTimeSlotInMilliSeconds());

                long startTimeMillis = MCUtil.getMillisForTimezone(c, zone);

                // The alarm fires reminderTime minutes before the start. For example, 15 minutes
                // gives startTimeMillis minus 900,000 ms.
                MCController.getInstance().setMeetingAlarm(
                        startTimeMillis - (reminderTime * 60 * 1000),
                        meetingTitle,
                        startTimeMillis,
                        meetingId
                );

                //Check whether meeting is started or not
                checkIfMeetingIsStarted(startTimeMillis, reminderTime, meetingTitle, meetingId);

                // updating db with new meeting
                try {
                    meeting.setAdminMeeting(true);
                    meeting.setUmcParticipants(umcParticipants);
                    meeting.setAgenda(meetingAgenda);
                    meeting.setAlertTime(Integer.valueOf(alertTime));


                    // The end time is first read as epoch milliseconds. If that fails, it is
                    // parsed as an "hh:mm a" clock time. If both fail, the error is only printed
                    // and the end time is not set.
                    try {
                        meeting.setEndTime(Long.parseLong(endTime));
                    } catch (Exception e) {
                        try {
                            meeting.setEndTime(new SimpleDateFormat("hh:mm a").parse(endTime).getTime());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    meeting.setInvitees(inviteesEmail);
                    meeting.setOrganizerFirstName(MobileCare.getAppUser().getFirstName());
                    meeting.setOrganizerLastName(MobileCare.getAppUser().getLastName());
                    // The start time stored is the slot's millisecond value from the Calendar, not
                    // the timezone-adjusted value used for the alarm.
                    meeting.setStartTime(c.getTimeInMillis());
                    meeting.setTitle(meetingTitle);

                    MobileCare.getMCStorage().insertMeeting(meeting);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The invite is sent only while the invitee map holds at least one entry. The map
                // built in onCreateView always holds one.
                if (!mInviteesMap.isEmpty()) { //If any one is inivited
                    new SendInviteTask(meetingTitle, meetingAgenda, conferenceId, accessNumber, adminPin, partyPin, conferenceType).execute();
                }
            }
        }
    }

    /**
     * Stores an appointment message for the invitees with the conference details attached, asks
     * the controller to send it, and on success shows a confirmation that opens the meetings
     * screen.
     */
    public class SendInviteTask extends AsyncTask<Void, Void, Boolean> {

        private String meetingTitle;
        private String meetingAgenda;
        private String conferenceId;
        private MCCustomProgressDialog sendInviteProgressDialog;
        private String accessNumber;
        private String adminPin;
        private String partyPin;
        private String confType;

        public SendInviteTask(final String meetingTitle, final String meetingAgenda, final String conferenceId, final String accessNumber, final String adminPin, final String partyPin, final String confType) {
            this.meetingTitle = meetingTitle;
            this.meetingAgenda = meetingAgenda;
            this.conferenceId = conferenceId;
            this.accessNumber = accessNumber;
            this.adminPin = adminPin;
            this.partyPin = partyPin;
            this.confType = confType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (sendInviteProgressDialog == null || !sendInviteProgressDialog.isShowing()) {
                sendInviteProgressDialog = new MCCustomProgressDialog(context, false, R.string.msg_sending_invite);
                sendInviteProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //Create inviteesList
            ArrayList<String> inivitees = new ArrayList<String>(mInviteesMap.size());
            // Both lists are built from one pass over the entries, so the user ids and the
            // contacts line up by index.
            ArrayList<Contact> inviteesContactList = new ArrayList<>(mInviteesMap.size());
            for (Map.Entry<String, Contact> entry : mInviteesMap.entrySet()) {
                inivitees.add(entry.getKey());
                inviteesContactList.add(entry.getValue());
            }

            // Reuses an existing conversation thread with these invitees when storage finds one,
            // otherwise generates a new id.
            String threadId = checkForExistingThread(inivitees);
            String pagerId = MCUtil.generateMessageId();
            String messageToSend = getString(R.string.lbl_appointment) + "\n";
            // The message text is the appointment label, then a title heading, then the meeting
            // title.
            String messageText = messageToSend + context.getString(R.string.title) + ":\n" + meetingTitle + " \n\n";

            if (meetingAgenda != null) {
                meetingAgenda.length();
            }

            // The meeting start is the slot's raw millisecond value. The constants 5 and 0 are
            // passed to the constructor unchanged.
            MyMeeting myMeeting = new MyMeeting(
                    5,
                    accessNumber,
                    conferenceId,
                    adminPin,
                    partyPin,
                    mTimeSlot.getTimeSlotInMilliSeconds(),//Meeting_start_meeting_time
                    0,
                    confType
            );
            // The invite is stored as a NORMAL priority outgoing message with no voice or image
            // attachment and no escalation, before sendPager, which takes no arguments, is called.
            addMessage(threadId, pagerId, inviteesContactList, "NORMAL", messageText, "", "", false, null, myMeeting);

            boolean isSent = false;

            try {
                // A NetworkException or IOException from sendPager is logged and leaves isSent
                // false.
                isSent = MCController.getInstance().sendPager();
            } catch (NetworkException | IOException e) {
                LogAdapter.trace("SendInstantMeetingInvite", e);
            }

            return isSent;
        }

        @Override
        protected void onPostExecute(Boolean isSent) {
            super.onPostExecute(isSent);
            if (sendInviteProgressDialog != null && sendInviteProgressDialog.isShowing()) {
                sendInviteProgressDialog.dismiss();
            }

            // On success, a confirmation dialog that cannot be cancelled is shown. On failure,
            // only a toast appears, even though the conference and the stored message already
            // exist.
            if (isSent) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.mc_app_name);
                builder.setMessage(R.string.your_appointment_booked_successfully)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                // Tablets open the meetings container and phones open the meetings
                                // screen.
                                if (MobileCare.sIsTablet) {
                                    intent.setClass(context, MCTMyMeetingsContainer.class);
                                } else {
                                    intent.setClass(context, MCMyMeetingsScreen.class);
                                }
                                // NEW_TASK together with CLEAR_TASK replaces the whole task, so
                                // Back cannot return to the booking screens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                Toast.makeText(context, context.getString(R.string.server_connection_error) + ". " + context.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
            }
        }
    }
}
