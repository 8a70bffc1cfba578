/*
 * Fragment that shows the meeting view options (day, week, two weeks, month, agenda, search) and
 * reports taps to a listener. onCreateView inflates the options layout; onActivityCreated then
 * looks up each row and its label through the parent activity and registers this fragment as their
 * click listener. onClick vibrates and forwards the clicked view's resource id to the listener set
 * by setMeetingsOptionSetListener. That listener must be set before the user can tap, because
 * onClick calls it without a null check.
 */
package com.fenranex.aconyx.mc.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;

public class MCMeetingsMenu extends Fragment  implements View.OnClickListener {

    private Activity mParentActivity;
    private RelativeLayout relativeAddIcon, relativeDay,relativeWeek,relativeTwoWeek, relativeMonth,relativeAgenda,relativeSearch;
    private TextView join,search,meetByDay, meetByDayText,meetByweek,meetByweekText,meetTwoWeek, meetTwoWeekText,meetMonthlyText,meetMonthly,meetAgendaText,meetAgenda,searchText,meetingLabel;

    private OnMeetingsMenuSelectListener mMeetingsOptionsSelectListener;
    private FrameLayout joinParent;

    /**
     * Receives the raw view id, so an option arrives as either its row id or its label id and the
     * receiver has to accept both.
     */
    public interface OnMeetingsMenuSelectListener {
        public void onMeetingsMenuSelected(int menuId);
    }

    /**
     * Replaces any earlier listener; only one receives the callbacks.
     */
    public void setMeetingsOptionSetListener(
            OnMeetingsMenuSelectListener onMeetingsOptionsSelectListener) {
        mMeetingsOptionsSelectListener = onMeetingsOptionsSelectListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the fragment manager attaches the returned view and the
        // root's layout parameters are not resolved against container.
        View view = inflater.inflate(R.layout.meetings_options, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity, not this fragment's view; this works because
        // onActivityCreated runs after onCreateView has returned the inflated layout to the
        // activity's hierarchy.
        mParentActivity = getActivity();


        relativeDay = (RelativeLayout) mParentActivity.findViewById(R.id.relative_today);
        relativeDay.setOnClickListener(this);

        meetByDay = (TextView) mParentActivity.findViewById(R.id.today_meet);
        meetByDay.setOnClickListener(this);

        // The *_text views are only stored; they get no click listener, so taps on them don't
        // reach onClick.
        meetByDayText = (TextView) mParentActivity.findViewById(R.id.today_meet_text);



        relativeWeek = (RelativeLayout) mParentActivity.findViewById(R.id.relative_week);
        relativeWeek.setOnClickListener(this);

        meetByweek = (TextView) mParentActivity.findViewById(R.id.week_meet);
        meetByweek.setOnClickListener(this);

        meetByweekText = (TextView) mParentActivity.findViewById(R.id.week_meet_text);



        relativeTwoWeek = (RelativeLayout) mParentActivity.findViewById(R.id.relative_two_week);
        relativeTwoWeek.setOnClickListener(this);
        
        meetTwoWeek = (TextView) mParentActivity.findViewById(R.id.two_week_meet);
        meetTwoWeek.setOnClickListener(this);
        
        meetTwoWeekText = (TextView) mParentActivity.findViewById(R.id.two_week_meet_text);
        
        
        
        relativeMonth = (RelativeLayout) mParentActivity.findViewById(R.id.relative_month);
        relativeMonth.setOnClickListener(this);

        meetMonthly = (TextView) mParentActivity.findViewById(R.id.monthly_meet);
        meetMonthly.setOnClickListener(this);

        meetMonthlyText = (TextView) mParentActivity.findViewById(R.id.monthly_meet_text);


        // The agenda row and label are registered, but onClick has no branch for their ids, so
        // tapping them only vibrates.
        relativeAgenda = (RelativeLayout) mParentActivity.findViewById(R.id.relative_agenda);
        relativeAgenda.setOnClickListener(this);

        meetAgenda = (TextView) mParentActivity.findViewById(R.id.agenda);
        meetAgenda.setOnClickListener(this);

        meetAgendaText = (TextView) mParentActivity.findViewById(R.id.agenda_meet_text);


        // The search row has no stored text view, unlike the other options.
        relativeSearch = (RelativeLayout) mParentActivity.findViewById(R.id.relative_search);
        relativeSearch.setOnClickListener(this);

        search = (TextView) mParentActivity.findViewById(R.id.search);
        search.setOnClickListener(this);




    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        // Vibrates for every click, before the id is checked, so unmatched ids still vibrate.
        MCUtil.performClickVibrate();

        int id = v.getId();


        // Every branch makes the same call; the chain only decides which ids are forwarded. For
        // example, tapping the week label passes R.id.week_meet, while tapping around it in the
        // row passes R.id.relative_week.
        if (id == R.id.relative_today || id == R.id.today_meet) {
            mMeetingsOptionsSelectListener.onMeetingsMenuSelected(id);
        } else if (id == R.id.search || id == R.id.relative_search ) {
            mMeetingsOptionsSelectListener.onMeetingsMenuSelected(id);
        } else if (id == R.id.relative_week || id == R.id.week_meet ) {
            mMeetingsOptionsSelectListener.onMeetingsMenuSelected(id);
        }else if (id == R.id.relative_two_week || id == R.id.two_week_meet ) {
            mMeetingsOptionsSelectListener.onMeetingsMenuSelected(id);
        }
        else if (id == R.id.relative_month || id == R.id.monthly_meet ) {
            mMeetingsOptionsSelectListener.onMeetingsMenuSelected(id);
        }

        else if (id== R.id.join_meeting_layout || id== R.id.join_meeting) {
            mMeetingsOptionsSelectListener.onMeetingsMenuSelected(id);
        }


    }
}
