/*
 * Sends call-related events to Firebase Analytics through one shared static instance.
 * startAnalytics must run before any log method, because every log method uses that field without
 * a null check. Most events carry no parameters. The error event sends its code as a string value,
 * and the end event sends the call duration in whole seconds.
 */
package com.fenranex.aconyx.mc.util;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.fenranex.aconyx.mcf.sip.SipCall;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsWrapper {
	
	private static final String TAG = "FirebaseAnalyticsWrappe";
	
	// Events
	
	private static final String CALL_OUTGOING = "CALL_OUTGOING";
    private static final String CALL_INCOMING = "CALL_INCOMING";
    private static final String CALL_ERROR = "CALL_ERROR";
    private static final String CALL_ENDED = "CALL_ENDED";
    private static final String CALL_ADD_OUTGOING = "CALL_ADD_OUTGOING";
    private static final String CALL_ADD_INCOMING = "CALL_ADD_INCOMING";
    private static final String CALL_TRANSFERED = "CALL_TRANSFERED";
    private static final String CALL_CONSULTATIVE = "CALL_CONSULTATIVE";
    private static final String CALL_IPBX = "CALL_IPBX";
    
    // Events parameters
    
    private static final String CALL_TIME = "CALL_TIME";
	
	
	private static FirebaseAnalytics analytics;
	
	
	public static void startAnalytics(Context context){
		// Only the first call creates the instance; later calls keep it, even when given another
		// context.
		if(analytics != null){
			return;
		}
		analytics = FirebaseAnalytics.getInstance(context);
	}
	
	
	public static void logCallOutgoing() {
        Bundle params = null;
        analytics.logEvent(CALL_OUTGOING, params);
    }
	
	public static void logCallIncoming() {
        Bundle params = null;
        analytics.logEvent(CALL_INCOMING, params);
    }
	
	public static void logCallError(int errorCode) {
        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.VALUE, "" + errorCode);
        analytics.logEvent(CALL_ERROR, params);
    }
	
	public static void logCallIPBX() {
        Bundle params = null;
        analytics.logEvent(CALL_IPBX, params);
    }
	
	public static void logCallAddOutgoing() {
        final Bundle params = null;
        analytics.logEvent(CALL_ADD_OUTGOING, params);
    }
	
	public static void logCallAddIncoming() {
        final Bundle params = null;
        analytics.logEvent(CALL_ADD_INCOMING, params);
    }
	
	public static void logCallTransfered() {
        final Bundle params = null;
        analytics.logEvent(CALL_TRANSFERED, params);
    }
	
	public static void logCallConsultative() {
        final Bundle params = null;
        analytics.logEvent(CALL_CONSULTATIVE, params);
    }
	
	public static void logUserId(String userId){
		analytics.setUserId(userId);
	}
	
	
	public static void logCallEnd(SipCall call) {
		// A null call or a zero start time leaves the duration at 0.
		long diff = 0;
		long startTime = 0;
		if (call != null) {
			startTime = call.getStartTime();
		}

		if (startTime != 0) {
			// The difference is only meaningful if getStartTime uses the elapsedRealtime clock in
			// milliseconds.
			diff = SystemClock.elapsedRealtime() - startTime;
		}

		Bundle params = new Bundle();
		// Integer division truncates, so for example 65,900 ms is logged as 65 seconds.
		params.putInt(FirebaseAnalytics.Param.VALUE, (int) (diff / 1000));

		analytics.logEvent(CALL_ENDED, params);

	}

}
