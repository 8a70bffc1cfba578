package com.fenranex.aconyx.mc.controller;

import com.fenranex.aconyx.mcf.sip.SipCall;

/**
 * Registered by the screen that shows an ongoing call; told when an answered call is established
 * instead of opening the call screen again.
 */
public interface CallWaitingEstablishedListener {

	void onNewCallEstablished(SipCall call);
}
