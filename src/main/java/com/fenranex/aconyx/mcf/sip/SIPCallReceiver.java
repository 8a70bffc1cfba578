package com.fenranex.aconyx.mcf.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mc.controller.CallWaitingListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * Receives the incoming call intent that the SIP service fills in for each new INVITE. The call
 * is taken from the service with the adapter's incoming call listener, then shown on the call
 * screen, handed to the call waiting listener while another call is up, or left to the listener
 * when it replaces a call (attended transfer).
 */
public class SIPCallReceiver extends BroadcastReceiver {

	private static final String TAG = "SIPCallReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A call the service rejected because too many calls were up carries no call id.
		if (intent.getBooleanExtra(SipManager.EXTRA_IS_MISSED_CALL, false)) {
			LogAdapter.info(TAG, "Incoming call rejected by the SIP service.");
			return;
		}
		if (!SipManager.isIncomingCallIntent(intent)) {
			return;
		}
		SIPAdapter sipAdapter = SIPAdapter.getInstance(context);
		SipCall call = sipAdapter.receiveIncomingCall(intent, sipAdapter.getIncomingCallListener());
		// Null for a diagnostic caller; a missed call was answered busy by the adapter.
		if (call == null || call.mMissedCall) {
			return;
		}
		LogAdapter.debug(TAG, "Incoming call :: " + call);
		if (SipManager.isCallTransferAttendedIntent(intent)) {
			// Already answered by the service; the listener opens the screen once it is established.
			return;
		}
		CallWaitingListener callWaitingListener = MCController.getInstance().getCallWaitingListener();
		if (SipManager.isCallWaitingIntent(intent) && callWaitingListener != null) {
			callWaitingListener.onNewCall(call);
		} else {
			MCCallScreen.actionIncomingCall(context, SipManager.isVideoCallIntent(intent), call);
		}
	}
}
