package com.beldanix.vbyantisip;

import android.app.PendingIntent;

import com.fenranex.aconyx.mcf.sip.SipCall;
import com.fenranex.aconyx.mcf.sip.SipCallListener;
import com.fenranex.aconyx.mcf.sip.SipRegistrationListener;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.SipAccount;

/**
 * What the SIP layer (SipManager, SipCall, SIPAdapter) asks of the running SIP service.
 */
public interface ISipService {

	AmsipTask getAmsipTask();

	SipAccount getRegisteredUser();

	void changeDisplayName(String newDisplayName);

	/**
	 * Stores the account and starts the stack; incoming calls are announced through callback.
	 */
	boolean register(SipAccount account, PendingIntent callback, SipRegistrationListener listener);

	boolean unregister(boolean clearAccountInfo);

	SipCall receiveCall(int callId, SipCallListener listener);

	SipCall makeCall(String to, SipCallListener listener, boolean isVideoCall);

	int transferCall(int callId, String target, String replaces);

	/**
	 * Sends a SIP MESSAGE and returns its transaction id, or a value of 0 or below on failure.
	 */
	int sendSipIm(String to, String message);

	void stopPlayer();

	void setSpeakerModeOn();

	void setSpeakerModeOff();

	void setMaxCallCount(int max);

	int getMaxCallCount();
}
