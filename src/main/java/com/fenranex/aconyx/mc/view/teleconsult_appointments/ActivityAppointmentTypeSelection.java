/*
 * Phone-size screen that follows time selection. The static opener picks this activity or its
 * tablet twin and passes the Address and the chosen TimeSlot as extras. onCreate hands the whole
 * extras bundle to an AppointmentTypeSelectionFragment placed in the container.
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
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;

public class ActivityAppointmentTypeSelection extends BaseActivity{

    /**
     * Same key string as the time-selection screen's KEY_ADDRESS, so the address extra is read
     * back under one name across both screens.
     */
    public static String KEY_ADDRESS="KEY_ADDRESS";
    public static String KEY_TIME_SLOT="KEY_TIME_SLOT";
    AppointmentTypeSelectionFragment fragmentAppointmentTypeSelection;

    public static void openAppointmentTypeActivity(Context context, TimeSlot userSelectedTimeSlot, Address address) {
        Intent intent;
        // Tablet builds open MCTActivityAppointmentTypeSelection, which builds the same fragment
        // from the same extras.
        if(MobileCare.sIsTablet){
            intent = new Intent(context, MCTActivityAppointmentTypeSelection.class);
        } else {
            intent = new Intent(context, ActivityAppointmentTypeSelection.class);
        }
        intent.putExtra(KEY_ADDRESS, address);
        intent.putExtra(KEY_TIME_SLOT, userSelectedTimeSlot);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        MCController.getInstance().setSecureScreenShots(this);

        setContentView(R.layout.activity_patient_appointment_type_selection);

        Bundle bundle = getIntent().getExtras();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragmentAppointmentTypeSelection = new AppointmentTypeSelectionFragment();
        fragmentAppointmentTypeSelection.setArguments(bundle);
        ft.replace(R.id.frameContainer_appontments, fragmentAppointmentTypeSelection);
        ft.commit();

    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default back handling, so back always closes this screen.
        finish();
        super.onBackPressed();
    }




}
