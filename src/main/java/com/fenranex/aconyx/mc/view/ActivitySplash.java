package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenranex.aconyx.mc.MCActivitySelector;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * ActivitySplash shows the splash screen and then opens the main selector activity.
 */

public class ActivitySplash extends AppCompatActivity
{

	private static final String TAG = "ActivitySplash";
	/**
	 * Passed to Thread.sleep, so the unit is milliseconds: 1 means a 1 ms pause before leaving the
	 * splash.
	 */
	final private int SPLASH_TIMEOUT = 1;
	Thread mThread;
	Context context=this;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		MCController.getInstance().setSecureScreenShots(this);
		setContentView(R.layout.activity_splash);
		LogAdapter.debug(TAG, "Splash Screen open");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		openMainSelectorActivity();
	}

	/*
	opens the main selector activity after the splash timeout
 	 */

	private void openMainSelectorActivity()
	{
		// onResume runs every time the screen returns to the foreground, so this check keeps it to
		// one launch thread per activity instance.
		if (mThread == null)
		{
			mThread = new Thread(new Runnable() {

				@Override
				public void run()
				{
					try
					{
						Thread.sleep(SPLASH_TIMEOUT);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					/*
					All request on Google Play Services require that the Google Play services APK is installed and enabled on the device.
					 */
					if(!MCUtil.isFCMEnabledForDevice(context))
					{
						LogAdapter.debug(TAG, "Play Services Not Available");
					}
					else
					{
						LogAdapter.debug(TAG, "Play Services Available");
					}
					// Start an Intent to launch the Activity
					Intent intent = new Intent(context,
                            MCActivitySelector.class);
					context.startActivity(intent);
					// Finishing the splash keeps Back on the selector from returning to it.
					finish();
				}
			});
			mThread.start();
		}

	}
}
