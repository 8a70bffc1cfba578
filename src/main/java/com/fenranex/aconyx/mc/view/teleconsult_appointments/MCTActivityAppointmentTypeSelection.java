/*
 * Tablet host for the appointment-type screen, started by ActivityAppointmentTypeSelection's
 * opener on tablet builds. onCreate passes the intent extras, holding the Address and the chosen
 * TimeSlot, to an AppointmentTypeSelectionFragment in the shared type-selection layout.
 */
package com.fenranex.aconyx.mc.view.teleconsult_appointments;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTActivityAppointmentTypeSelection extends BaseActivity {

    AppointmentTypeSelectionFragment fragmentAppointmentTypeSelection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // finish() runs first, so back always closes this screen whatever the default handling
        // does.
        finish();
        super.onBackPressed();
    }
}
