package com.fenranex.aconyx.mc.controller;

import com.fenranex.aconyx.mcf.sip.SipCall;

/**
 * Registered by the screen that shows an ongoing call, to be told about a second incoming call
 * and about the end of a call while it is up.
 */
public interface CallWaitingListener {

	/**
	 * A new incoming call arrived while another call is up.
	 */
	void onNewCall(SipCall call);

	/**
	 * A call ended.
	 */
	void onCallEnd(SipCall call);
}
