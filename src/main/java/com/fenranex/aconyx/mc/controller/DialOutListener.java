package com.fenranex.aconyx.mc.controller;

/**
 * Told whether a dial-out call placed from an ongoing call was answered or failed.
 */
public interface DialOutListener {

	void onDialOutSuccess();

	void onDialOutFailure();
}
