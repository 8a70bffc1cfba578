package com.beldanix.vbyantisip;

import android.os.Binder;

/**
 * Binder that AmsipService hands to the clients bound to it, giving them the service itself.
 */
public class SipServiceBinder extends Binder {

	private final AmsipService mService;

	public SipServiceBinder(AmsipService service) {
		mService = service;
	}

	public AmsipService getService() {
		return mService;
	}
}
