/*
 * Phone-size host screen for picking an appointment time. The static opener starts either this
 * activity or its tablet twin with the chosen Address as an extra. onCreate places an
 * AppointmentTimeSelectionFragment, built from those extras, in the container. The calendar
 * callbacks then forward the picked date to that fragment so it rebuilds its 15-minute slot list.
 */
package com.fenranex.aconyx.mc.view.teleconsult_appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MeetingsCalenderFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;

import java.util.Calendar;

public class ActivityAppointmentTimeSelection extends BaseActivity implements MeetingsCalenderFragment.OnCurrentMonthSelected, MeetingsCalenderFragment.OnDateSelected {

    /**
     * Extra key under which the Address travels; the fragment reads it with this same constant, so
     * the tablet activity relies on it too.
     */
    public static String KEY_ADDRESS = "KEY_ADDRESS";
    AppointmentTimeSelectionFragment appointmentTimeSelectionFragment;

    public static void openActivityAppointmentTimeSelection(Context context, Address address) {
        Intent intent;
        // Tablet builds get MCTActivityAppointmentTimeSelection, which hosts the same fragment in
        // the same layout.
        if (MobileCare.sIsTablet) {
            intent = new Intent(context, MCTActivityAppointmentTimeSelection.class);
        } else {
            intent = new Intent(context, ActivityAppointmentTimeSelection.class);
        }
        intent.putExtra(KEY_ADDRESS, address);
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        MCController.getInstance().setSecureScreenShots(this);

        setContentView(R.layout.activity_patient_appointment_time_selection);

        inflateCurruntMonth();

    }

    private void inflateCurruntMonth() {

        Bundle bundle = getIntent().getExtras();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        appointmentTimeSelectionFragment = new AppointmentTimeSelectionFragment();
        // The whole intent extras bundle becomes the fragment's arguments, so KEY_ADDRESS reaches
        // it unchanged.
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
        // Swaps in a fresh calendar inside the fragment's own child manager, in the frag_calender
        // slot that the fragment filled when it started.
        FragmentTransaction transaction = appointmentTimeSelectionFragment.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.frag_calender, new MeetingsCalenderFragment());
        transaction.commit();
    }

    @Override
    public void onDateSelected(Calendar calendar) {

        Calendar c = Calendar.getInstance();

        // A date later than now builds slots from the calendar's own time. Today or an earlier
        // date falls back to slots starting after the current time, so past times never show.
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
