/*
 * Shows a feedback screen. actionFeedbackPage launches the activity, and onCreate inflates the
 * shared settings-details container and places a new FeedbackFragment in its slot.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.FeedbackFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCFeedbackPage extends BaseActivity {

   
    /**
     * Start the MCFeedback activity
     */
    public static void actionFeedbackPage(Context fromActivity,
            String callerActivity) {
        Intent intent = new Intent(fromActivity, MCFeedbackPage.class);
        fromActivity.startActivity(intent);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_details_container);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        FeedbackFragment settingFragment = new FeedbackFragment();
        // replace swaps out whatever fragment already sits in frag_setting_details, so after the
        // activity is recreated the slot still holds one feedback fragment, not a stack of them.
        ft.replace(R.id.frag_setting_details, settingFragment);
        ft.commit();
    }

}
