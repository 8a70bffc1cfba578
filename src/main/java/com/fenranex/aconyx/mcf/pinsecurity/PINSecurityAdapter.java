/*
 * Locks the app behind a PIN: the passcode is stored encrypted in private preferences, entered
 * passcodes are checked against it, and the app locks once it has been unused longer than the
 * PINSettings idle timeout. The shared state is the singleton's lock and idle-lock flags plus a
 * static last-used time, which callers refresh through setAppLastUsedTime. setPIN and validatePIN
 * arm a wake-up alarm that sends LockAppReceiver its broadcast at the last-used time plus the
 * timeout. setPinSettings must run before any locking path, since those paths read the settings
 * directly.
 */
package com.fenranex.aconyx.mcf.pinsecurity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mcf.crypto.CryptoAdapter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

public class PINSecurityAdapter {

	private static final String TAG = "PINSecurityAdapter";
	private Context mContext;

	private boolean mAppLockStatus;
	private boolean mAppIdleLockOn;
	/**
	 * Static and set at class load; idle time is measured from it in wall-clock milliseconds.
	 */
	private static long mLastAppUsedTimeMs = System.currentTimeMillis();
	private PINSettings mPinSettings;
	private AlarmManager alarmManager = null;
	private boolean mOverrideLock = false;
	private static PINSecurityAdapter sPinSecurityInstance;

	private PINSecurityAdapter(Context context) {
		mContext = context;
		mAppLockStatus = false;
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Only the first caller's context is kept; later contexts are ignored.
	 */
	public static synchronized PINSecurityAdapter getInstance(Context context) {
		if (sPinSecurityInstance == null) {
			sPinSecurityInstance = new PINSecurityAdapter(context);
		}
		return sPinSecurityInstance;
	}

	public static void setAppLastUsedTime() {
		mLastAppUsedTimeMs = System.currentTimeMillis();
	}

	public void setPinSettings(PINSettings settings) {
		mPinSettings = settings;
	}

	public void setPIN(String passcode) {
		String encrptedPasscode = CryptoAdapter.encrypt(passcode);
		SharedPreferences prefs = mContext.getSharedPreferences("FenranexMC.pin",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pin", encrptedPasscode);
		edit.commit();

		scheduleLockApp();
	}

	public boolean validatePIN(String passcode) {
		boolean status = false;
		SharedPreferences prefs = mContext.getSharedPreferences("FenranexMC.pin",
				Context.MODE_PRIVATE);
		String encryptedPasscode = prefs.getString("pin", "");
		String pinStr = CryptoAdapter.decrypt(encryptedPasscode);

		// Any passcode passes when the decrypted stored value is empty.
		if (pinStr.equals("")) {
			status = true; // first time user entering passcode
		} else if (pinStr.equals(passcode)) {
			status = true;
		}

		if (status) {
			mAppLockStatus = false;
		}

		// Runs on every outcome: a success clears the lock and re-arms the alarm, while a failure
		// during a lock arms nothing because the lock flag is still set.
		scheduleLockApp();

		return status;
	}

	public void onApplicationIdleLock() {
		// Only sets the flag; scheduleLockApp arms the alarm on later calls.
		mAppIdleLockOn = true;
	}
	
	public void offApplicationIdleLock() {
	       mAppIdleLockOn = false;
	       mAppLockStatus = false;
	       // Cancels a pending alarm so it cannot lock the app after idle locking is turned off.
	       clearLockIntent();
  }

	public void lockApp() {
	  
	  UserProfile appUser = MobileCare.getAppUser();
	  // No lock while a passcode or password change is still required.
	  if((appUser != null)&&(appUser.isChangePasscodeRequired() || appUser.isChangePasswordRequired())) {
	    return;
	  }

	   if (MCController.getInstance() != null && MCController.getInstance().isCallMode()) {
	     LogAdapter.debug(TAG, TAG+": call in progress");
	     return;
	   }
	   
		// Example: with a 300 s timeout and last use at T, the alarm fires at T+300000 ms. If the
		// app was used at T+120000, the gap of 180000 is not above 300000, so the alarm is
		// re-armed for T+420000. With idle locking off, this branch arms nothing.
		if (mAppIdleLockOn
				&& (((System.currentTimeMillis() - mLastAppUsedTimeMs)) > mPinSettings
						.getIdleTimeOut() * 1000)) {
			// In the background only a flag is set, and the lock status stays false.
			if(MCConstants.mIsAppInBackground) {
			  MCConstants.mIsAppLockedInBackground = true;
			  LogAdapter.debug(TAG, "loackApp: backgroundLockApp");
			}else {
			  LogAdapter.debug(TAG, "loackApp: foregroundLockApp");
			  Intent pinIntent = new Intent(mContext,
	                mPinSettings.getPinActivityClass());
	        // NEW_TASK lets the activity start from a context that may not be an activity.
	        pinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mAppLockStatus = true;
	        mContext.startActivity(pinIntent);
			}
		} else {
		  LogAdapter.debug(TAG, "loackApp: scheduleLockApp");
			scheduleLockApp();
		}
	}
	
	public boolean isOverrideLock() {
		return mOverrideLock;
	}

	public void overrideLock(boolean overrideLock) {
		mOverrideLock = overrideLock;
	}

	public boolean isAppLocked() {
		return mAppLockStatus;
	}

	public void setAppLockStatus(boolean status) {
		mAppLockStatus = status;
	}

	/**
	 * Locks at once, skipping the idle-time check, under the same guards as lockApp; nothing
	 * happens if the app is already locked or idle locking is off.
	 */
	public void forcedLockApp() {
	  UserProfile appUser = MobileCare.getAppUser();
	  if((appUser != null)&&(appUser.isChangePasscodeRequired() || appUser.isChangePasswordRequired())) {
      return;
    }
	  
	 if (MCController.getInstance() != null && MCController.getInstance().isCallMode()) {
	     LogAdapter.debug(TAG, TAG+": call in progress");
	     return;
	   }
	  
		if (!mAppLockStatus && mAppIdleLockOn) {
		  if(MCConstants.mIsAppInBackground) {
        MCConstants.mIsAppLockedInBackground = true;
        LogAdapter.debug(TAG, "standbyLockApp: backgroundLockApp");
      }else {
        LogAdapter.debug(TAG, "standbyLockApp: foregroundLockApp");
        Intent pinIntent = new Intent(mContext,
            mPinSettings.getPinActivityClass());
        pinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mAppLockStatus = true;
        mContext.startActivity(pinIntent);
      }
		}
	}

	/**
	 * The alarm time is the last use plus the timeout in ms; for example, a last use of 1000000
	 * and a 60 s timeout gives 1060000. Nothing is armed while the app is locked or idle locking
	 * is off.
	 */
	private void scheduleLockApp() {
		if (!mAppLockStatus && mAppIdleLockOn) {
			Intent lockAppIntent = new Intent(mContext, LockAppReceiver.class);
			lockAppIntent.setAction(LockAppReceiver.LOCK_APP_INTENT);
			PendingIntent pendingIntent = MCController.getPendingIntentForBroadcast(
					mContext, 0, lockAppIntent,
					Intent.FLAG_ACTIVITY_NEW_TASK);

			// setAndAllowWhileIdle lets the alarm fire during Doze on API 23 and later.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			    // Marshmallow and later
			    alarmManager.setAndAllowWhileIdle(
			            AlarmManager.RTC_WAKEUP,
			            (mLastAppUsedTimeMs + mPinSettings.getIdleTimeOut()	* 1000),
			            pendingIntent);
			} else {
			    // Before Marshmallow
			    alarmManager.set(
			           AlarmManager.RTC_WAKEUP,
			           (mLastAppUsedTimeMs + mPinSettings.getIdleTimeOut()	* 1000),
							pendingIntent);
			}
		}
	}
	
	private void clearLockIntent() {
	  Intent lockAppIntent = new Intent(mContext, LockAppReceiver.class);
    lockAppIntent.setAction(LockAppReceiver.LOCK_APP_INTENT);
    // Uses the same component, action and request code 0 as scheduleLockApp, so the cancel targets
    // that alarm.
    PendingIntent pendingIntent = MCController.getPendingIntentForBroadcast(
        mContext, 0, lockAppIntent,
        Intent.FLAG_ACTIVITY_NEW_TASK);
    
    alarmManager.cancel(pendingIntent);
	}

	/**
	 * factory reset - wipe/clear the stored databases of the application
	 * 
	 * @return the result of deleting the last database
	 */
	public synchronized boolean wipe() {
		boolean result = false;
		try {
			String[] databaseList = mContext.databaseList();

			// An empty list leaves the result false; an exception ends the loop and keeps the last
			// result.
			for (String dbStr : databaseList) {
				result = mContext.deleteDatabase(dbStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getPasscode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("FenranexMC.pin",
				Context.MODE_PRIVATE);
		String encryptedPasscode = prefs.getString("pin", "");
		String passcode = CryptoAdapter.decrypt(encryptedPasscode);
		return passcode;
	}

}
