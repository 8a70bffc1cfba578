package com.fenranex.aconyx.mc;

import android.app.Activity;
import android.os.Bundle;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;

/**
 * Base for the app's plain (non-AppCompat) activities such as popups: applies the screenshot
 * setting and counts user interaction as use for the PIN lock timer.
 */
public class MCActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MCController.getInstance().setSecureScreenShots(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        PINSecurityAdapter.setAppLastUsedTime();
    }
}
