package com.beldanix.vbyantisip;

import com.fenranex.aconyx.mcf.sip.SipCall;

/**
 * Added to AmsipService to follow the calls it holds.
 */
public interface ISipServiceListener {

	/**
	 * A call was added to the service, or was already there when the listener was added. A null
	 * call means the service dropped all calls.
	 */
	void onNewSipCallEvent(SipCall call);

	/**
	 * The state of a call changed.
	 */
	void onStatusSipCallEvent(SipCall call);

	/**
	 * A call was released and removed from the service.
	 */
	void onRemoveSipCallEvent(SipCall call);

	void onRegistrationEvent(int status, String info, int sipMsgCode, String sipReason);
}
