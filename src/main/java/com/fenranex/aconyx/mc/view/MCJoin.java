package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.JoinFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTJoinContainer;

/**
 * <code>MCJoin</code> class.
 * <p>
 * Hosts the fragment used to join a meeting.
 */
public class MCJoin extends BaseActivity {
    /**
     * Starts the join screen, using the tablet container on tablets.
     *
     * @param context context used to start the activity
     */
    public static void actionMCJoin(Context context) {
        // NEW_TASK lets this be called from a context that is not an Activity. setClass below
        // leaves the flags unchanged.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTJoinContainer.class);
        } else {
            intent.setClass(context, MCJoin.class);
        }

        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event_container);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment gets no arguments. It reuses the add-event container layout and its frame
        // id.
        JoinFragment joinFragment = new JoinFragment();


        ft.replace(R.id.frag_add_event, joinFragment);
        ft.commit();
    }
}
