/*
 * Phone-side host for the add or edit meeting form. The launchers pick the tablet container or
 * this activity and pass the meeting id, the search flag and an optional time as extras, which
 * onCreate forwards to AddEventFragment as arguments. The activity also hosts the calendar: it
 * shows MeetingsCalenderFragment as a dialog on request and routes the chosen date back to the
 * form fragment, which it finds by container id.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.custom.view.MeetingsCalenderFragment;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.fragments.AddEventFragment;
import com.fenranex.aconyx.mc.view.fragments.MeetingsDashboardFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTAddEventContainer;
import com.fenranex.aconyx.mcf.addressbook.Contact;

import java.util.Calendar;

/**
 * This class is used for creating new event or updating pending event.
 */
public class MCAddEventScreen extends BaseActivity implements MeetingsCalenderFragment.OnDateSelected, MeetingsDashboardFragment.ShowCalender {

    /**
     * Meeting ID for pending meeting.
     */
    private String conferenceId;

    /**
     * Flag to define search mode.
     */
    private boolean isSearchMode;

    /**
     * Instance of Fragment.
     */
    private AddEventFragment addEventFragment;

    /**
     * It is used to define the start time of meeting in miliseconds.
     */
    private long startTime;

    /**
     * This activity is used to call AddMeeting EventActivity.
     */

    public static void actionAddMeetings(Context context, String conferenceId, boolean isSearchMode) {

        Intent intent = new Intent();
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAddEventContainer.class);
        } else {
            intent.setClass(context, MCAddEventScreen.class);
        }
        // NEW_TASK lets this launcher work from a non-activity context such as the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("conference_id", conferenceId);
        intent.putExtra("search_mode", isSearchMode);
        context.startActivity(intent);
    }

    /**
     * This activity is used to call AddMeeting EventActivity with a meeting status and time.
     */

    public static void actionAddMeetings(Context context, String conferenceId, boolean isSearchMode, int meetingStatus, long time) {

        Intent intent = new Intent();
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTAddEventContainer.class);
        } else {
            intent.setClass(context, MCAddEventScreen.class);
        }
        // With SINGLE_TOP, an instance already at the top is reused; onCreate does not run then,
        // so these extras are not read there.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("conference_id", conferenceId);
        intent.putExtra("search_mode", isSearchMode);
        intent.putExtra("meeting_status", meetingStatus);
        intent.putExtra("meeting_time", time);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title request is made before super.onCreate and before any content is set, which
        // Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event_container);

        Intent intent = getIntent();
        // Missing extras leave the field defaults: a null id, search mode false and a start time
        // of 0.
        if (intent.hasExtra("conference_id")) {
            conferenceId = intent.getStringExtra("conference_id");

        }
        if (intent.hasExtra("search_mode")) {
            isSearchMode = intent.getBooleanExtra("search_mode", false);

        }
        if (intent.hasExtra("meeting_time")) {
            startTime = intent.getLongExtra("meeting_time", 0);

        }
        // All three keys always go into the arguments, so the fragment sees those defaults rather
        // than absent keys.
        Bundle bundle = new Bundle();
        bundle.putString("conference_id", conferenceId);
        bundle.putBoolean("search_mode", isSearchMode);
        bundle.putLong("meeting_time", startTime);

        // The fragment is created only on a fresh start. After recreation the FragmentManager
        // restores it, and the addEventFragment field stays null until onDateSelected looks it up.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            addEventFragment = new AddEventFragment();
            addEventFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.frag_add_event, addEventFragment);
            fragmentTransaction.commit();
        }

    }

    @Override
    public void onDateSelected(Calendar selectedDate) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.frag_add_event);

        // Looking the fragment up again by container id covers the restored-fragment case, in
        // which the field was never assigned here.
        if (fragment instanceof AddEventFragment) {
            addEventFragment = (AddEventFragment) fragment;
        }
        // The calendar dialog, if it is still showing, is closed before the date reaches the form.
        if (meetingCalenderFragment != null && meetingCalenderFragment.isVisible())
            meetingCalenderFragment.dismiss();
        addEventFragment.onDateSelect(selectedDate);
    }

    /**
     * call back instance for participants add event screen.
     */
    public interface SetParticipantsLayout {
        /**
         * Callback contract for handing the selected contacts, keyed in a ParcelableMap, to a
         * participants layout.
         */
        void setParticipants(ParcelableMap<Contact> selectedContacts);
    }

    @Override
    public void headerButtonClickListener(int resId) {

    }

    private MeetingsCalenderFragment meetingCalenderFragment;

    @Override
    public void showCalender(int index) {
        FragmentManager ft = getSupportFragmentManager();


        // Each call replaces the field with a new dialog fragment, so the one dismissed in
        // onDateSelected is the most recently shown.
        meetingCalenderFragment = new MeetingsCalenderFragment();
        Bundle bundle = new Bundle();
        Calendar cal = Calendar.getInstance();
        bundle.putInt("width", -1);
        // Calendar.MONTH is zero-based, so one is added: in March get returns 2 and the argument
        // becomes 3.
        bundle.putInt("month", cal.get(Calendar.MONTH) + 1);
        bundle.putInt("year", cal.get(Calendar.YEAR));
        meetingCalenderFragment.setArguments(bundle);
        meetingCalenderFragment.show(ft, "tag");
    }
}
