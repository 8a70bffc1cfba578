/*
 * Base class for call events whose methods each only log the event through LogAdapter under the
 * tag SipCallListener. Subclasses override the events they handle and keep this logging for the
 * rest.
 */
package com.fenranex.aconyx.mcf.sip;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class SipCallListener {

	private static final String TAG = "SipCallListener";
	
	public void onCallEnd(SipCall call) {
		LogAdapter.info(TAG, "onCallEnd");
	}
		
	public void onCallEstablished(SipCall call) {
		LogAdapter.info(TAG, "onCallEstablished");
	}

	public void onCalling(SipCall call) {
		LogAdapter.info(TAG, "onCalling");
	}
	
	public void onRinging(SipCall call) {
		LogAdapter.info(TAG, "onRinging");
	}
	
	public void onCallBeingForward(SipCall call) {
		LogAdapter.info(TAG, "onCallBeingForward");
	}

	public void onCallProgress(SipCall call) {
		LogAdapter.info(TAG, "onCallProgress");
	}

	public void onCallWaiting(SipCall call) {
		LogAdapter.info(TAG, "onCallWaiting");
	}

	/**
	 * CALL HELD EVENT: the call has been put on hold.
	 */
	public void onCallHeld(SipCall call) {
		LogAdapter.info(TAG, "onCallHeld");
	}

	public void onCallHeldByRemote(SipCall call) {
		LogAdapter.info(TAG, "onCallHeldByRemote");
	}

	public void onCallResume(SipCall call) {
		LogAdapter.info(TAG, "onCallResume");
	}

	/**
	 * CALL TRANSFER : the transfer has been accepted.
	 */
	public void onCallTransferAccepted(SipCall call) {
		LogAdapter.info(TAG, "onCallTransferAccepted");
	}

	public void onCallTransfer(SipCall call) {
		LogAdapter.info(TAG, "onCallTransfer");
	}

	/**
	 * transferTo reception of the transfer info
	 */

	public void onCallTransferReceived(SipCall call, String transferTo,
			String transferBy) {
		// Logs both transfer parties; a null party is printed as null by string concatenation.
		LogAdapter.info(TAG, "onCallTransferReceived. transferTo: "
				+ transferTo + " transferBy: " + transferBy);
	}

	/**
	 * CALL BUSY EVENT : The destination for the call is busy
	 * 
	 * 
	 */
	public void onCallBusy(SipCall call) {
		LogAdapter.info(TAG, "onCallBusy");
	}

	/**
	 * Logs the numeric code and message joined by " -- "; the call itself is not logged.
	 */
	public void onError(SipCall call, int code, String message) {
		LogAdapter.info(TAG, "onError: " + code + " -- " + message);
	}

	/**
	 * Logs the call through SipCall.toString, which shows remote URI, direction, hold flag, state,
	 * display name and conference roles.
	 */
	public void onRequestPending(SipCall call) {
		LogAdapter.info(TAG, "onRequestPending for call: " + call);
	}
	public void onMissCall(SipCall call) {
		LogAdapter.info(TAG, "onMissCall for call: " + call);
	}
	
	public void onNewCall(SipCall call, boolean createConference) {
		LogAdapter.info(TAG, "onNewCall for call: " + call);
	}
	
	

	
}
