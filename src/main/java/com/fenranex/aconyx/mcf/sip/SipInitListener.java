package com.fenranex.aconyx.mcf.sip;

/**
 * Told about the start of the SIP layer by MCFSip.init.
 */
public interface SipInitListener {

	/**
	 * The SIP service and its amsip task were already running when init was called.
	 */
	void onInitializedAlready();
}
