package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.CallLogDetailFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

/**
 * Activity to manage one to one call information screen.
 *
 */
public class MCCallLogDetail extends BaseActivity implements View.OnClickListener {

    private String mCallerId;
    private String contactType;

    /**
     * This method is used to start the detail screen view for call log entry.
     *
     * @param context       instance of the activity that calls.
     * @param className     activity class name.
     * @param strCallerId   id of call entry.
     * @param contactType   contact type.
     */
    public static void actionMCCallLogDetail(Context context,
                                             String className, String strCallerId, String contactType) {

        Intent intent = new Intent(context, MCCallLogDetail.class);
        intent.putExtra("caller_id", strCallerId);
        intent.putExtra("KEY_CONTACT_TYPE", contactType);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_detail_container);
        Bundle data = extractDataFromBundle(getIntent());
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        CallLogDetailFragment callLogFragment = new CallLogDetailFragment();
        callLogFragment.setArguments(data);
        // replace drops any fragment already in the container, including one restored after
        // recreation, so only one detail fragment is shown.
        transaction.replace(R.id.frag_call_log_detail, callLogFragment);
        transaction.commit();
    }


    /**
     * This method is used to extract data from extra bundle of intent.
     *
     * @param intent launching intent.
     * @return Bundle data.
     */
    private Bundle extractDataFromBundle(Intent intent) {
        Bundle data = new Bundle();
        if (intent.hasExtra("caller_id")) {

            mCallerId = intent.getStringExtra("caller_id");
            // The contact type is read only when caller_id is present.
            contactType = intent.getStringExtra("KEY_CONTACT_TYPE");
        }
        // When the intent has no caller_id extra, both fields keep their current values (null on a
        // fresh instance), and the fragment receives those under the same keys.
        data.putString("caller_id", mCallerId);
        data.putString("KEY_CONTACT_TYPE", contactType);

        return data;
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        if (v.getId() == R.id.title_left_view) {
            finish();
            // The detail screen is closed and a new call log screen is started, so the title
            // button always leads to the list, however this screen was reached.
            MCCallLogScreen.actionMCCallLog(this, this.getClass().getName());
        }
    }
}
