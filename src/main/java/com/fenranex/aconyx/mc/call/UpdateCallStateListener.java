package com.fenranex.aconyx.mc.call;

import com.fenranex.aconyx.mcf.sip.SipCall;

/**
 * Implemented by the call screen to follow the state of its calls; SipCallBackListener relays the
 * SIP events to the one that is set.
 */
public interface UpdateCallStateListener {

	void updateCallTransferringScreen();

	void updatedCallTransferredRecieved(SipCall call, String transferredTo);

	void updateCallTransferredScreen();

	void updateCallHeldByRemoteScreen(SipCall call);

	void updateCallResumeScreen(SipCall call);

	void updateCallHeldScreen(SipCall call);

	void updateCallRingingState(SipCall call);

	void updateCallTimeouts();

	void updateCallEnd(SipCall call);

	void updateCallError(SipCall call, int errorCode);

	void updateCallForPendingRequest(SipCall call);

	void endSelfCall();

	void updateCallWaiting(SipCall call);
}
