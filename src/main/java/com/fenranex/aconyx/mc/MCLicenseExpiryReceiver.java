package com.fenranex.aconyx.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mcf.configuration.ConfigurationAdapter;
import com.fenranex.aconyx.mcf.configuration.ConfigurationParameter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * Fires when a licensed feature reaches the expiry time that MCLicenseManager armed for it. The
 * stored licence key is applied again at the current time, so the feature's expired flag is set
 * and the screens that check it refuse it from now on.
 */
public class MCLicenseExpiryReceiver extends BroadcastReceiver {

	private static final String TAG = "MCLicenseExpiryReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		int featureId = intent.getIntExtra("licenseFeatureId", -1);
		LogAdapter.info("License expired for feature " + featureId);

		ConfigurationParameter license = ConfigurationAdapter
				.getInstance(context, MCConstants.CONFIG_SERVER_URL)
				.loadConfigurationsParamsFromDB().get("license-value");
		String licenseKey = (license != null) ? license.getValue() : null;
		MCLicenseManager.initialize(context, System.currentTimeMillis(), licenseKey);
		LogAdapter.debug(TAG, "License expiry status recalculated");
	}
}
