/*
 * Full-screen container that hosts CallDiagnosticsFragment in a single frame. Pressing back
 * deletes the stored call bitrate statistics.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MCCallAVBitrateStatsStorage;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.fragments.CallDiagnosticsFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTCallDiagnosticsContainer extends BaseActivity {

    private CallDiagnosticsFragment callDiagnosticsFragment;

    @Override
    public void onBackPressed() {

        // Back only deletes the stored audio and video bitrate statistics held by the shared
        // storage instance.
        MCCallAVBitrateStatsStorage.getInstance().deleteBitRateStats();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.call_diagonostics_container);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        callDiagnosticsFragment = new CallDiagnosticsFragment();
        fragmentTransaction.replace(R.id.frag_call_diagnostics, callDiagnosticsFragment);
        fragmentTransaction.commit();
    }
}
