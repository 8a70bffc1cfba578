package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.PCRFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTPCRContainer;

/**
 * <code>MCPCRScreen</code> class.
 * <p>
 * Hosts the permanent conference room fragment.
 */
public class MCPCRScreen extends BaseActivity {
    /**
     * Starts the permanent conference room screen, using the tablet container on tablets.
     *
     * @param context context used to start the activity
     */
    public static void actionPermanentConference(Context context) {
        Intent intent = new Intent();
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTPCRContainer.class);
        } else {
            intent.setClass(context, MCPCRScreen.class);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event_container);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        PCRFragment pcrFragment = new PCRFragment();
        ft.replace(R.id.frag_add_event, pcrFragment);
        ft.commit();
    }
}
