/*
 * Hosts a LocateDoctorsFragment in a title-less screen and passes it the contact type taken from
 * the launching intent.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.view.fragments.LocateDoctorsFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTLocateDoctorsContainer extends BaseActivity {

    private Intent mDataIntent;
    private int mContactType;
    private LocateDoctorsFragment locateDoctorsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.locate_doctors_container);
        mDataIntent = getIntent();
        // Without the extra, mContactType keeps the int default of 0 rather than
        // MCConstants.All_CONTACT.
        if (mDataIntent.hasExtra("contact_type")) {
            mContactType = mDataIntent.getIntExtra("contact_type", MCConstants.All_CONTACT);

        }

        Bundle args = new Bundle();
        // The value reaches the fragment as an argument under the same "contact_type" key.
        args.putInt("contact_type", mContactType);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        locateDoctorsFragment = new LocateDoctorsFragment();
        locateDoctorsFragment.setArguments(args);
        fragmentTransaction.replace(R.id.frag_locate_doctors, locateDoctorsFragment);
        fragmentTransaction.commit();
    }
}
