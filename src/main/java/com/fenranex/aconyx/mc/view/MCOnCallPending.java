package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.OnCallFragment;
import com.fenranex.aconyx.mc.view.fragments.OnCallPendingFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTOnCallContainer;

/**
 * Phone screen of on-call switch requests: type 0 the pending requests stored here, 3 the requests
 * received (fetched from the server first), 4 the requests sent.
 */
public class MCOnCallPending extends BaseActivity implements OnCallFragment.OnSwitchRequestListener {

    private static final String KEY_SCHEDULE_TYPE = "oc_schedule_type";

    /**
     * Opens the switch requests of the given type; tablets show them in MCTOnCallContainer.
     */
    public static void actionOCPending(Context context, String callerName, int scheduleType) {
        if (MobileCare.sIsTablet) {
            MCTOnCallContainer.actionMCTOCPending(context, callerName, scheduleType);
            return;
        }
        Intent intent = new Intent(context, MCOnCallPending.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_SCHEDULE_TYPE, scheduleType);
        context.startActivity(intent);
    }

    /**
     * The intent of a notification tap: brings a running screen forward with the new type.
     */
    public static Intent actionOCPendingFromNotification(Context context, int scheduleType) {
        Intent intent = new Intent(context, MCOnCallPending.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(KEY_SCHEDULE_TYPE, scheduleType);
        intent.putExtra("IS_FROM_NOTIFICATION", true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oncall_pending_container);
        if (savedInstanceState == null) {
            showSchedules(getIntent().getIntExtra(KEY_SCHEDULE_TYPE, 0));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showSchedules(intent.getIntExtra(KEY_SCHEDULE_TYPE, 0));
    }

    private void showSchedules(int scheduleType) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SCHEDULE_TYPE, scheduleType);
        OnCallPendingFragment fragment = new OnCallPendingFragment();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frag_oncall_pending, fragment);
        fragmentTransaction.commit();
    }

    /**
     * After an answer to a switch request the pending requests are shown again.
     */
    @Override
    public void onSwitchListener() {
        showSchedules(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            MCUtil.performClickVibrate();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification this screen is alone in its task, so the home screen comes
        // next.
        if (isTaskRoot()) {
            MCUtil.showHomeScreen(this, getClass().getName());
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
