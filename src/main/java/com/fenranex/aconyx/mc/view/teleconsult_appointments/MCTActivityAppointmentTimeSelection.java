/*
 * Tablet host for the time-selection screen, started by ActivityAppointmentTimeSelection's opener
 * on tablet builds. It uses the phone layout and the same fragment, and hands the fragment the
 * intent extras so the Address arrives under KEY_ADDRESS. It answers the calendar's month and date
 * callbacks the same way as the phone activity, forwarding picked dates to the fragment.
 */
package com.fenranex.aconyx.mc.view.teleconsult_appointments;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MeetingsCalenderFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

import java.util.Calendar;

public class MCTActivityAppointmentTimeSelection extends BaseActivity implements MeetingsCalenderFragment.OnCurrentMonthSelected, MeetingsCalenderFragment.OnDateSelected{

    AppointmentTimeSelectionFragment appointmentTimeSelectionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView for the window feature to apply.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        MCController.getInstance().setSecureScreenShots(this);

        setContentView(R.layout.activity_patient_appointment_time_selection);

        Bundle bundle = getIntent().getExtras();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        appointmentTimeSelectionFragment = new AppointmentTimeSelectionFragment();
        appointmentTimeSelectionFragment.setArguments(bundle);
        ft.replace(R.id.frameContainer_appontments, appointmentTimeSelectionFragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCurrentMonthSelected() {
        // The calendar lives in the fragment's child manager, so the fresh one replaces it there
        // under frag_calender.
        FragmentTransaction transaction = appointmentTimeSelectionFragment.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.frag_calender, new MeetingsCalenderFragment());
        transaction.commit();
    }

    @Override
    public void onDateSelected(Calendar calendar) {

        Calendar c = Calendar.getInstance();

        // Only a time after now drives setDateTimeSlots; any earlier pick rebuilds slots from the
        // current time instead.
        if(calendar.getTime().after(c.getTime())){
            calendar.set(Calendar.SECOND, 0);
            long mills = calendar.getTimeInMillis();
            calendar.setTimeInMillis(mills);

            appointmentTimeSelectionFragment.setDateTimeSlots(calendar.getTimeInMillis(), calendar);
        }else{
            appointmentTimeSelectionFragment.setCurruntdateTimeSlot();
        }

    }
}
