/*
 * Starts and hosts the instant meeting screen. The two static starters choose the tablet container
 * or this activity from MobileCare.sIsTablet and pack the conference id, the search mode and, in
 * one overload, the meeting time as intent extras. onCreate reads those extras back, copies them
 * under the same keys into a Bundle and installs a new MeetNowFragment into R.id.frag_meeting. The
 * starters, onCreate and the fragment's arguments must all use the same key strings for the values
 * to get through.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.MeetNowFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTInstantMeetingContainer;

/**
 * <code>MCInstantMeetingScreen</code> class
 * Hosts the instant meeting (meet now) fragment, passing on the conference id,
 * search mode and meeting time received in the launching intent.
 */
public class MCInstantMeetingScreen extends BaseActivity{

    /**
     * Copies of the launching extras, kept only long enough to build the fragment arguments.
     */
    private String conferenceId;
    private boolean isSearchMode;
    private long startTime;
    private MeetNowFragment meetNowFragment;

    /**
     * Sets only FLAG_ACTIVITY_SINGLE_TOP, so if this screen is already on top of the task, that
     * instance gets the intent instead of a new one being stacked.
     */
    public static void actionInstantMeeting(Context context,String conferenceId, boolean isSearchMode,long time)
    {
        Intent intent = new Intent();

        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTInstantMeetingContainer.class);
        } else {
            intent.setClass(context, MCInstantMeetingScreen.class);
        }
        intent.putExtra("conference_id", conferenceId);
        intent.putExtra("search_mode", isSearchMode);
        intent.putExtra("meeting_time", time);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * The parameter order differs from the other overload (search mode before id), and there is no
     * meeting time, so onCreate leaves startTime at 0.
     */
    public static void actionInstantMeeting(Context context,boolean isSearchMode,String conferenceId)
    {

        Intent intent = new Intent();
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTInstantMeetingContainer.class);
        } else {
            intent.setClass(context, MCInstantMeetingScreen.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("conference_id", conferenceId);
        intent.putExtra("search_mode",isSearchMode);
        context.startActivity(intent);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView adds content, which is why it
        // comes here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.meet_now_container);

        Intent intent = getIntent();
        // Each extra is read only if present; a missing one leaves the field default: a null id,
        // false, or 0.
        if (intent.hasExtra("conference_id")) {
            conferenceId = intent.getStringExtra("conference_id");

        }if (intent.hasExtra("search_mode")) {
            isSearchMode = intent.getBooleanExtra("search_mode", false);
        }
        if (intent.hasExtra("meeting_time")) {
            startTime = intent.getLongExtra("meeting_time", 0);
        }
        // All three keys are always written, so the fragment gets them even when the intent lacked
        // some.
        Bundle bundle = new Bundle();
        bundle.putString("conference_id", conferenceId);
        bundle.putBoolean("search_mode", isSearchMode);
        bundle.putLong("meeting_time", startTime);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        meetNowFragment = new MeetNowFragment();
        meetNowFragment.setArguments(bundle);
        // This runs on every onCreate, so a recreated activity swaps in a fresh fragment built
        // from the same intent extras.
        ft.replace(R.id.frag_meeting, meetNowFragment);
        ft.commit();
    }
}
