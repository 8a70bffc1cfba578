/*
 * Shows who received a broadcast. The starter passes the recipient ids as an intent extra, and
 * onCreate copies them into the arguments of BroadcastUserDetailsFragment, which shows them under
 * a custom title bar. The left arrow of that bar closes the screen, as does a back press that the
 * hosted content reports through onBackButtonPressed.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.BroadcastUserDetailsFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;

import java.util.ArrayList;

/**
 * Shows the recipients of a broadcast thread (phones; tablets show the list inside the message
 * container).
 */
public class MCBroadcastList extends BaseActivity implements View.OnClickListener,
        MessageListeners.OnBackButtonPressed {

    public static void actionBroadcasrRecipient(Context context, ArrayList<String> recipientIds) {
        Intent intent = new Intent(context, MCBroadcastList.class);
        intent.putExtra("broadcast_user_list", recipientIds);
        // NEW_TASK lets this starter be called from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_container_with_custom_title_both);

        TextView titleLeft = (TextView) findViewById(R.id.title_left_view);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
        titleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        titleLeft.setCompoundDrawablePadding(10);
        titleLeft.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_centre_view)).setText(R.string.broadcast_group);
        findViewById(R.id.title_right_view).setVisibility(View.INVISIBLE);

        // After a recreation the fragment manager restores the fragment with its saved arguments,
        // so a new one is added only on the first creation.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // The list is passed on as a Serializable under the same key; if the extra is absent,
            // the fragment gets null.
            bundle.putSerializable("broadcast_user_list", getIntent().getSerializableExtra("broadcast_user_list"));
            BroadcastUserDetailsFragment fragment = new BroadcastUserDetailsFragment();
            fragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frag, fragment);
            ft.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click vibrates before the id is checked.
        MCUtil.performClickVibrate();
        if (v.getId() == R.id.title_left_view) {
            finish();
        }
    }

    @Override
    public void onBackButtonPressed() {
        finish();
    }
}
