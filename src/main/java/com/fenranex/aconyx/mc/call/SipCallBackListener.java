/*
 * Holds one screen listener and relays call events to it. Each method checks that a listener is
 * set and otherwise does nothing, so events that arrive while no screen is registered are dropped.
 * OutgoingCallListener reaches these methods through the single shared instance.
 */
package com.fenranex.aconyx.mc.call;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.sip.SipCall;

public class SipCallBackListener {
	private static final String TAG = "SipCallBackListener";
	private UpdateCallStateListener mCallUpdateListener;

	
	/**
	 * The holder class creates the instance once, on first use of getInstance, and class loading
	 * makes that creation thread safe.
	 */
	private static class SingletonHolder {
		private static final SipCallBackListener instance = new SipCallBackListener();
	}

	public static synchronized SipCallBackListener getInstance() {
		return SingletonHolder.instance;
	}

	private SipCallBackListener() {

	}
	/**
	 * Only one listener is kept; setting another replaces the previous one, and
	 * removeUpdateCallScreenListener clears it whichever screen set it.
	 */
	public void setUpdateCallScreenListener(UpdateCallStateListener listener) {
		this.mCallUpdateListener= listener;
	}
	public void removeUpdateCallScreenListener(){
		mCallUpdateListener=null;
	}
	
	public void callTransferringCallBack() {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallTransferringScreen();
		}
	}

	public void callTransferReceivedCallBack(SipCall call, String transferredTo) {
		// The log shows the call's stored mTransferTo, while the listener receives the
		// transferredTo argument.
		LogAdapter.debug(TAG, "transfer the call to: " + call.mTransferTo);
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updatedCallTransferredRecieved(call, transferredTo);
		}
	}

	public void callTransferAcceptedCallBack(SipCall call) {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallTransferredScreen();
		}

	}

	public void callHoldByRemote(SipCall call) {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallHeldByRemoteScreen(call);
		}
	}

	public void callResume(SipCall call) {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallResumeScreen(call);
		}

	}

	public void callHoldBySelf(SipCall call) {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallHeldScreen(call);
		}

	}

	public void onCallRinging(SipCall call) {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallRingingState(call);
		}
	}

	public void onCallBeingForward(SipCall call) {
		// A forwarded call is reported to the listener as a timeout update; the call itself is not
		// passed.
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallTimeouts();
		}
	}

	public void onCallEnd(SipCall call) {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallEnd(call);
		}

	}

	public void onCallError(SipCall call, int errorCode) {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallError(call, errorCode);
		}

	}

	public void onRequestPending(SipCall call) {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallForPendingRequest(call);
		}
	}

	public void onSelfCallEnd() {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.endSelfCall();
		}
	}

	public void onCallWaiting(SipCall call) {
		if (mCallUpdateListener != null) {
			mCallUpdateListener.updateCallWaiting(call);
		}

	}

}
