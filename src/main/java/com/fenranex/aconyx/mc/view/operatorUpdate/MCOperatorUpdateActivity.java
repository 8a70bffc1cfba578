/*
 * Hosts the operator update screen: openActivity starts it, and onCreate locks tablets to
 * landscape, applies the controller's screenshot setting, inflates the layout and puts a new
 * OperatorUpdateFragment in its container.
 */
package com.fenranex.aconyx.mc.view.operatorUpdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCOperatorUpdateActivity extends BaseActivity {

    public static void openActivity(Context context) {
        Intent intent = new Intent(context, MCOperatorUpdateActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MobileCare.sIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        MCController.getInstance().setSecureScreenShots(MCOperatorUpdateActivity.this);
        setContentView(R.layout.activity_operator_update);

        // The fragment is replaced on every onCreate, with no check of savedInstanceState, so a
        // fragment restored after recreation is swapped for a fresh one that reloads its data.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frag_operator_update_container, new OperatorUpdateFragment());
        ft.commit();
    }
}
