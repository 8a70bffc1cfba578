/*
 * Opens the locate-doctors screen. actionMCLocate chooses the tablet container or this activity
 * from MobileCare.sIsTablet and passes the contact type as an int extra. onCreate reads it back
 * and hands it, under the same key, to a new LocateDoctorsFragment placed in
 * R.id.frag_locate_doctors.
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
import com.fenranex.aconyx.mc.view.fragments.LocateDoctorsFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTLocateDoctorsContainer;

public class MCLocateDoctors extends BaseActivity {

    private int mContactType;
    private Intent mDataIntent;
    private LocateDoctorsFragment locateDoctorsFragment;

    /**
     * Unlike several other starters here, no intent flags are set.
     */
    public static void actionMCLocate(Context context, int contactsType) {
        Intent intent = new Intent();

        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTLocateDoctorsContainer.class);
        } else {
            intent.setClass(context, MCLocateDoctors.class);
        }
        intent.putExtra("contact_type", contactsType);
        context.startActivity(intent);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features can't be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.locate_doctors_container);

        mDataIntent = getIntent();

        // A missing extra leaves mContactType at 0, the same value as the getIntExtra default.
        if (mDataIntent.hasExtra("contact_type")) {
            mContactType = mDataIntent.getIntExtra("contact_type",
                    0);
        }

        Bundle bundle = new Bundle();

        // Always written, so the fragment sees contact_type = 0 when no type was passed.
        bundle.putInt("contact_type", mContactType);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        locateDoctorsFragment = new LocateDoctorsFragment();

        locateDoctorsFragment.setArguments(bundle);

        ft.replace(R.id.frag_locate_doctors, locateDoctorsFragment);
        ft.commit();

    }
}
