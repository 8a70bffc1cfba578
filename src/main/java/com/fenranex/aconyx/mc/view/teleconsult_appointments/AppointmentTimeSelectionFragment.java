/*
 * Shows a doctor's header and a three-column grid of bookable 15-minute slots for one day, then
 * opens the appointment-type screen for a tapped free slot. onCreateView inflates once, reads the
 * Address from its arguments and fills the header. onResume fetches the doctor's occupied slot
 * times in the background, stores them and rebuilds today's slots through setCurruntdateTimeSlot.
 * The host activity's date callback calls setDateTimeSlots or setCurruntdateTimeSlot, and both end
 * in checkIfTimeSlotAvailable, which marks slots that hold an occupied time. timeSlotArrayList is
 * shared with the adapter, so each change to it is followed by notifyDataSetChanged.
 */
package com.fenranex.aconyx.mc.view.teleconsult_appointments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.custom.view.MeetingsCalenderFragment;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.User007;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppointmentTimeSelectionFragment extends Fragment implements View.OnClickListener {
    /**
     * Pattern for slot labels and for parsing them back; parsing keeps only the time of day, so
     * the range comparisons below ignore the date.
     */
    public static String TIME_FORMAT_AM_PM = "hh:mm a";
    /**
     * Earliest bookable label; slots whose time of day falls before it are skipped.
     */
    public static String START_TIME_APPOINTMENT = "06:00 am";
    /**
     * Latest bookable label and the last slot of any day; labels are compared with
     * equalsIgnoreCase, so "11:45 PM" also matches.
     */
    public static String END_TIME_APPOINTMENT = "11:45 pm";
    Address mAddress;
    View view;
    Context context;
    RecyclerView mTimeSlotsList;

    public MeetingsCalenderFragment meetingCalenderFragment;
    TimeSlotViewAdapter mTimeSlotViewAdapter;
    /**
     * Backing list of the adapter, cleared and refilled in place so the adapter keeps the same
     * list reference.
     */
    List<TimeSlot> timeSlotArrayList = new ArrayList<>();
    /**
     * Occupied slot start times in epoch milliseconds, replaced wholesale by each successful fetch
     * in onResume.
     */
    List<Long> unAvailableTimeSlotList = new ArrayList<>();
    private Toolbar mToolbar;
    private ImageView mDoneIcon;
    private ImageView mBackArrow;
    private ImageView mDoctorAvtar;
    private UserAvtarDownloader userAvtarDownloader;
    private TextView mDoctorFullName;
    private TextView mDepartment;
    /**
     * Last free slot the user tapped; reset to null whenever the slot list is rebuilt or emptied.
     */
    TimeSlot userSelectedTimeSlot;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // The view is kept across onCreateView calls, so a later call reuses it and skips
            // re-reading arguments and re-initialising views.
            view = inflater.inflate(R.layout.fragment_appointment_time_selection_patient, container, false);

            Bundle bundle = getArguments();
            // Arguments come from the host activity's intent extras; without them or without the
            // key, mAddress stays null and the doctor header is not filled.
            if(bundle!=null) {
                if(bundle.containsKey(ActivityAppointmentTimeSelection.KEY_ADDRESS)) {
                    mAddress = bundle.getParcelable(ActivityAppointmentTimeSelection.KEY_ADDRESS);
                }
            }
            // context must be set before the two init calls, which use it for strings, the adapter
            // and image loading.
            context=view.getContext();
            initialiseViews();
            setDataOnViews();
        }
        return view;
    }

    private void setDataOnViews() {

        userAvtarDownloader = UserAvtarDownloader.getInstance();
        // The bundled avatar drawable is the placeholder shown while a doctor's avatar downloads.
        userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));

        if (mAddress != null) {

            if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
                // In MC app mode the department line shows for every contact type except "1",
                // where it is hidden.
                if (!mAddress.getContactType().equalsIgnoreCase("1")) {
                    mDepartment.setText(mAddress.getDepartment());
                } else {
                    mDepartment.setVisibility(View.GONE);
                }
            }

            String doctorFullName=null;

            // A covering 007 entry shows the User007's first and last name with no title, and the
            // stock avatar instead of a downloaded one.
            if (mAddress.isCovering007()) {

                User007 user007 = mAddress.getUser007();
                mDoctorAvtar.setImageResource(R.drawable.avatar);
                doctorFullName=MCUtil.formatName("", user007.getFirstName(), user007.getLastName());
                mDoctorFullName.setText(doctorFullName);

            } else {

                doctorFullName = MCUtil.formatName(mAddress.getTitle(),
                        mAddress.getFirstName(), mAddress.getLastName());
                mDoctorFullName.setText(doctorFullName);

                if (mAddress.getLastName() != null) {
                    // A last name containing either the no-favourite or the no-user-found message
                    // marks a placeholder row, so avatar and department are hidden; otherwise the
                    // name is kept to one line.
                    if (mAddress.getLastName().contains(context.getString(R.string.err_msg_no_favorite_user)) ||
                            mAddress.getLastName().contains(context.getString(R.string.no_user_found))) {
                        mDoctorAvtar.setVisibility(View.GONE);
                        mDepartment.setVisibility(View.GONE);
                    } else {
                        mDoctorFullName.setMaxLines(1);
                    }
                }

                // Address type 6 loads its picture through MCPBController from the phone-book type
                // and photo URI and hides the department. Every other type downloads the avatar by
                // user id, passing the last-updated time with it.
                if (mAddress.getAddressType() == 6) {

                    MCPBController.getInstance().loadContactPhoto(context, mAddress.getPhnBookType(),
                            mAddress.getPhoneContactPhotoUri(), mDoctorAvtar, doctorFullName);
                    mDepartment.setVisibility(View.GONE);
                } else {

                    userAvtarDownloader.downloadUserAvtar(mAddress.getUserId(),
                            mAddress.getAvtarLastUpdatedTime(), mDoctorAvtar,
                            doctorFullName);
                }

            }

        }


        mTimeSlotViewAdapter = new TimeSlotViewAdapter(context, timeSlotArrayList, new TimeSlotViewAdapter.TimeSlotClickListener() {
            @Override
            public void onTimeSlotClickListener(TimeSlot timeSlot) {

                // Only a free slot becomes selected and stored. Tapping an occupied one still
                // clears the highlight on every other slot, but it keeps userSelectedTimeSlot and
                // opens nothing.
                if(timeSlot.isTimeSlotAvailable()) {
                    timeSlot.setTimeSlotSelected(true);
                    userSelectedTimeSlot = timeSlot;
                }

                for (TimeSlot timeSlots: timeSlotArrayList){
                    if (!timeSlots.equals(timeSlot)) {
                        timeSlots.setTimeSlotSelected(false);
                    }
                }

                mTimeSlotViewAdapter.notifyDataSetChanged();

                // Choosing a free slot moves straight on to the type screen, passing that slot and
                // the same Address.
                if(timeSlot.isTimeSlotAvailable()) {
                    ActivityAppointmentTypeSelection.openAppointmentTypeActivity(context, userSelectedTimeSlot, mAddress);
                }
            }
        });
        // Three slots per row.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(context, 3);
        mTimeSlotsList.setLayoutManager(linearLayoutManager);
        mTimeSlotsList.setAdapter(mTimeSlotViewAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume refetches occupied times and, on success, rebuilds today's slots, so a date
        // picked before leaving the screen is not kept.
        getOccupiedTimeSlots();
    }

    private void initialiseViews() {
        mToolbar = (Toolbar)view.findViewById(R.id.toolbar);
        mDoneIcon = (ImageView)view.findViewById(R.id.doneIcon);
        mBackArrow = (ImageView)view.findViewById(R.id.backArrow);
        mDoctorAvtar = (ImageView)view.findViewById(R.id.doctorAvtar);
        mDoctorFullName = (TextView)view.findViewById(R.id.doctor_full_name);
        mDepartment =(TextView)view.findViewById(R.id.department);
        mTimeSlotsList = (RecyclerView)view.findViewById(R.id.timeSlotsRecyclerView);

        mBackArrow.setOnClickListener(this);
        mDoneIcon.setOnClickListener(this);
        // The done icon is hidden, so choosing a slot proceeds by tapping it.
        mDoneIcon.setVisibility(View.GONE);

        // The calendar sits in this fragment's child manager under frag_calender; the host
        // activities' onCurrentMonthSelected replaces it there.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        meetingCalenderFragment = new MeetingsCalenderFragment();
        transaction.replace(R.id.frag_calender, meetingCalenderFragment);
        transaction.commit();

    }


    // Builds the 15-minute time slots from the given time until the end of that day
    public void setDateTimeSlots(long dateMilliSeconds, Calendar calendar) {

        // Any earlier choice is dropped and the grid is emptied at once, before the new list is
        // built.
        userSelectedTimeSlot = null;

        timeSlotArrayList.clear();
        mTimeSlotViewAdapter.notifyDataSetChanged();

        // A zero or negative time builds nothing and only reruns the availability pass on the
        // empty list.
        if (dateMilliSeconds > 0) {

            // 900000 ms is 15 minutes, so subtracting the remainder rounds down to a quarter hour
            // and also drops seconds; for example, 10:07:00 leaves 420000 and becomes 10:00.
            long remainder = dateMilliSeconds % 900000;

            calendar.setTimeInMillis(dateMilliSeconds-remainder);
            String timeSlot = MCUtil.getStringDate(calendar.getTimeInMillis(),TIME_FORMAT_AM_PM);

            // When the rounded time is already 11:45 pm, a single slot with that label is listed,
            // stamped with that same time.
            if(timeSlot.equalsIgnoreCase(END_TIME_APPOINTMENT)){

                TimeSlot timeSlotObj = new TimeSlot();
                timeSlotObj.setTimeSlot(timeSlot);
                timeSlotObj.setTimeSlotInMilliSeconds(calendar.getTimeInMillis());
                timeSlotArrayList.add(timeSlotObj);

                //This check is to disable the occupied time slot
                checkIfTimeSlotAvailable();
                return;
            }

            // Start from the next 15-minute slot
            calendar.add(Calendar.MINUTE, 15);

            //Add time to time slot array list, for a given date till the end of that day
            int startDate =calendar.get(Calendar.DAY_OF_MONTH);

            // Continuing the example, slots start at 10:15 and step by 15 minutes until the day of
            // month changes or the 11:45 pm slot is reached.
            while (calendar.get(Calendar.DAY_OF_MONTH) == startDate) {
                String timeSlot1 = MCUtil.getStringDate(calendar.getTimeInMillis(),TIME_FORMAT_AM_PM);

                TimeSlot timeSlotObj = new TimeSlot();
                timeSlotObj.setTimeSlot(timeSlot1);
                timeSlotObj.setTimeSlotInMilliSeconds(calendar.getTimeInMillis());

                // The calendar advances before the range checks, so the continue below still moves
                // on to the next time instead of looping on the same one.
                calendar.add(Calendar.MINUTE, 15);


                // The 11:45 pm slot is added without the range check and ends the day.
                if(timeSlot1.equalsIgnoreCase(END_TIME_APPOINTMENT))
                {
                    timeSlotArrayList.add(timeSlotObj);
                    break;
                }

                // Each label is reparsed into a time of day on a fixed date, so before and after
                // compare only hours and minutes against 6:00 am and 11:45 pm.
                SimpleDateFormat fmt = new SimpleDateFormat(TIME_FORMAT_AM_PM, Locale.ENGLISH);
                try {

                    Date min = fmt.parse(START_TIME_APPOINTMENT);
                    Date max = fmt.parse(END_TIME_APPOINTMENT);
                    Date current = fmt.parse(fmt.format(new Date(timeSlotObj.getTimeSlotInMilliSeconds())));

                    // Early-morning slots such as 05:45 am are dropped while the loop keeps going
                    // toward 6:00 am.
                    if(current.before(min)){
                        continue;  // skip it, before 6:00 am
                    }
                    if(current.after(max)) {
                        break;  // stop, we're past the end time
                    }

                } catch (ParseException e) {
                    // On a parse failure the slot is still added below, with no range check.
                    e.printStackTrace();
                }

                timeSlotArrayList.add(timeSlotObj);

            }



        }
        // Also runs when no slots were built, so the grid is refreshed either way.
        checkIfTimeSlotAvailable();
    }

    private void checkIfTimeSlotAvailable() {

        // Nothing is marked when either list is empty; the adapter is still notified.
        if(timeSlotArrayList.size()>0) {
            if (unAvailableTimeSlotList != null && unAvailableTimeSlotList.size() > 0) {

                // A slot is marked taken when an occupied time equals its start or falls strictly
                // between its start and the next slot's start. For example, slots at 10:15 and
                // 10:30 with an occupied 10:20 mark 10:15. The last slot's next value stays 0, so
                // only an exact match marks it.
                for (Long occupiedTimeSlot : unAvailableTimeSlotList) {

                    for (int i = 0; i < timeSlotArrayList.size(); i++) {
                        TimeSlot timeSlot = timeSlotArrayList.get(i);
                        long incomingTimeSlotMilliSeconds = timeSlot.getTimeSlotInMilliSeconds();

                        long nextMilSeconds = 0l;
                        if ((i + 1) < timeSlotArrayList.size()) {
                            nextMilSeconds = timeSlotArrayList.get(i + 1).getTimeSlotInMilliSeconds();
                        }

                        if (occupiedTimeSlot == incomingTimeSlotMilliSeconds) {
                            // Slots are only marked unavailable here, never made available again.
                            timeSlot.setTimeSlotAvailable(false);
                        } else if (occupiedTimeSlot > incomingTimeSlotMilliSeconds && occupiedTimeSlot < nextMilSeconds) {
                            timeSlot.setTimeSlotAvailable(false);
                        }
                    }

                }

            }
        }
        mTimeSlotViewAdapter.notifyDataSetChanged();
    }

    public void setCurruntdateTimeSlot(){

        // Seconds are zeroed only for the end-of-day check; the slots below come from a fresh
        // Calendar, and the 15-minute rounding drops its seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);

        String maxTime = MCUtil.getStringDate(calendar.getTimeInMillis(),TIME_FORMAT_AM_PM);

        SimpleDateFormat fmt = new SimpleDateFormat(TIME_FORMAT_AM_PM, Locale.ENGLISH);
        try {

            Date max = fmt.parse(END_TIME_APPOINTMENT);
            // Formatting then parsing keeps only the time of day, so after 11:45 pm the list is
            // emptied and today has no slots.
            Date current = fmt.parse(fmt.format(calendar.getTime()));
            if (current.after(max)) {
                // No slots left for today
                userSelectedTimeSlot = null;
                timeSlotArrayList.clear();
                mTimeSlotViewAdapter.notifyDataSetChanged();
                return;
            }

        } catch (ParseException e) {
            // A parse failure leaves the current list untouched.
            e.printStackTrace();
            return;
        }

        // Builds slots from the current time; for example, 14:52 rounds to 14:45 and the first
        // slot is 15:00.
        setDateTimeSlots(Calendar.getInstance().getTimeInMillis(), Calendar.getInstance());

    }





    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.backArrow:
                // The instanceof checks let either host activity, phone or tablet, be closed.
                if(context instanceof ActivityAppointmentTimeSelection) {
                    ((ActivityAppointmentTimeSelection)context).finish();
                }else if(context instanceof MCTActivityAppointmentTimeSelection) {
                    ((MCTActivityAppointmentTimeSelection)context).finish();
                }
                break;
            case R.id.doneIcon:
                // Without a prior free-slot tap the user gets a toast instead of the type screen.
                if(userSelectedTimeSlot!=null){
                    ActivityAppointmentTypeSelection.openAppointmentTypeActivity(context, userSelectedTimeSlot, mAddress);
                }else{
                    Toast.makeText(context, "Please Select appointment time slot", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void getOccupiedTimeSlots() {

        // A new progress dialog is created on each call and stays up while the fetch runs.
        final MCCustomProgressDialog alertDialog = getAlertDialogBuilder();

        new AsyncTask<Void, Void, List<Long>>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                alertDialog.show();
            }

            @Override
            protected List<Long> doInBackground(Void... params) {
                try {
                   // Runs off the main thread; a NetworkException is logged and turns into a null
                   // result.
                   return MCController.getInstance().getOccupiedTimeSlot(mAddress.getUserId());
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Long> occupiedTimedSlots) {
                super.onPostExecute(occupiedTimedSlots);
                alertDialog.dismiss();

                // A null result shows a server-connection error toast and closes whichever host
                // activity this fragment sits in.
                if(occupiedTimedSlots==null){

                    if(context instanceof ActivityAppointmentTimeSelection) {
                        Toast.makeText(context, context.getString(R.string.server_connection_error) + ". " +
                                context.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                        ((ActivityAppointmentTimeSelection)context).finish();
                    }else if(context instanceof MCTActivityAppointmentTimeSelection) {
                        Toast.makeText(context, context.getString(R.string.server_connection_error) + ". " +
                                context.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
                        ((MCTActivityAppointmentTimeSelection)context).finish();
                    }

                }else {
                    // The occupied list is replaced, not merged, before today's slots are rebuilt
                    // and marked against it.
                    unAvailableTimeSlotList.clear();
                    unAvailableTimeSlotList.addAll(occupiedTimedSlots);

                    setCurruntdateTimeSlot();
                }
            }
        }.execute();
    }

    /**
     * Builds the progress dialog against the fragment's context with a fixed wait message.
     */
    private MCCustomProgressDialog getAlertDialogBuilder() {
        String message = "Please Wait..";

        MCCustomProgressDialog alertDialog;

            alertDialog = new MCCustomProgressDialog(context, false,
                    message);


        return alertDialog;
    }


}
