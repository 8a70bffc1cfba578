/*
 * Base activity that tracks whether the app is in the background, applies the controller's
 * screenshot setting on creation, and records the last user interaction time. On resume it may
 * force the app lock, checks tracker processes, and on a Samsung Galaxy Fold clears the tablet
 * flag.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;

public class BaseActivity extends AppCompatActivity {

	

	

	@Override
    protected void onPause() {
        super.onPause();
        // The flag is shared app-wide through MCConstants; onResume clears it again.
        MCConstants.mIsAppInBackground = true;
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        MCConstants.mIsAppInBackground = false;
        // The app is only relocked when the lock was flagged while in the background, no PIN
        // override is active and no call is in progress.
        if(MCConstants.mIsAppLockedInBackground) {
            if(!PINSecurityAdapter.getInstance(MobileCare.app).isOverrideLock() && !MCController.getInstance().isCallMode()) {
                MCController.getInstance().forcedLockApp();
            }

        }
        MCController.getInstance().checkTrackerRunningProcesses(BaseActivity.this);

        // A Fold device is never treated as a tablet, whatever earlier detection set.
        if(MCUtil.isSamsungGalaxyFold(BaseActivity.this)) {
            String deviceInformation = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT + " " + Build.BRAND;
            LogAdapter.info("Device is Fold device: " + deviceInformation);
            MobileCare.sIsTablet = false;
        }
    }
	
	@Override	
 	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        MCController.getInstance().setSecureScreenShots(BaseActivity.this);

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // User interaction has occurred, record the time
        PINSecurityAdapter.setAppLastUsedTime();
    }
}
