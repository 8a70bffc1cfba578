/*
 * Receives SIP call events and routes them to call screens, the ringtone and listeners. Most
 * events are passed on to the SipCallBackListener singleton. End, establish and error events also
 * stop the ringtone. End and establish choose their target from conference flags, the transfer
 * target, the replaces flag and any call waiting listener held by MCController. Overrides that
 * call super do so after their own work, except onCallTransfer.
 */
package com.fenranex.aconyx.mc.call;

import android.net.sip.SipProfile;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.CallWaitingEstablishedListener;
import com.fenranex.aconyx.mc.controller.CallWaitingListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCVideoCallActivity;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.sip.SipCall;
import com.fenranex.aconyx.mcf.sip.SipCallListener;

import java.text.ParseException;

public class IncomingCallListener extends SipCallListener {
	private static final String TAG = "MCIncomingCallListener";

	/**
	 * Only logs the message at info level.
	 */
	private void showToast(String msg) {
		LogAdapter.info(msg);
	}

	@Override
	public void onRinging(SipCall sipcall) {
		try {
			showToast("Received call RINGING. ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onRinging(sipcall);
	}

	@Override
	public void onCallEnd(SipCall sipcall) {
		LogAdapter.debug(TAG, "Recieved call end for :: "+sipcall);
		boolean activeConference = false;
		// A call counts as a conference when this side is either host or participant.
		if (sipcall.mConfHost || sipcall.mConfParticipant) {
			activeConference = true;
		}

		// A conference call with a transfer target closes the video screen and opens the transfer
		// screen, and the call itself is not ended here.
		if (sipcall.mTransferTo != null && activeConference) {
			MCVideoCallActivity.actionEndVideo();
			showToast("transfer the call to: " + sipcall.mTransferTo);
			MCCallScreen.actionTransferCall(MobileCare.app, sipcall.mTransferTo);
		} else {
			SIPAdapter.getInstance(MobileCare.app).stopRingtone();
			sipcall.endCall();
			// Inside this branch the transfer target is null or the call is not a conference. The
			// inner else therefore covers a non-conference call with a transfer target, which is
			// only logged.
			if (activeConference || sipcall.mTransferTo == null) {
				LogAdapter.debug(TAG, "Ending call on screen");
				// The optional call waiting listener is told first, and then the
				// SipCallBackListener singleton.
				CallWaitingListener callWaitingListener = MCController.getInstance().getCallWaitingListener();
				if (callWaitingListener != null) {
					callWaitingListener.onCallEnd(sipcall);
				}
				SipCallBackListener.getInstance().onCallEnd(sipcall);
			} else {
				LogAdapter.debug(TAG, "TODO : Add call back to screen to remove call but to keep screen active.");
			}
		}

		super.onCallEnd(sipcall);
	}

	@Override
	public void onCallBusy(SipCall sipcall) {
		showToast("Received call BUSY.");
		super.onCallBusy(sipcall);
	}

	@Override
	public void onCallEstablished(SipCall sipcall) {
		showToast("Received call ESTABLILSHED.");
		SIPAdapter.getInstance(MobileCare.app).stopRingtone();
		CallWaitingEstablishedListener listener = MCController.getInstance().getCallWaitingEstablishedListener();

		// A call that replaces another one opens the incoming call screen with its video state.
		// Otherwise a registered call waiting listener takes the event, or the established call
		// screen opens when there is none.
		if (sipcall.withReplaces) {
			// Is on the call after warm transfer
			MCCallScreen.actionIncomingCall(MobileCare.app, sipcall.mVideoStarted, sipcall);
		} else if (listener == null) {
			MCCallScreen.actionEstablishedCall(MobileCare.app);
		} else {
			listener.onNewCallEstablished(sipcall);
		}
		super.onCallEstablished(sipcall);
	}

	@Override
	public void onError(SipCall sipcall, int error, String message) {

		showToast("Received call ERROR: " + error + ": " + message);
		SIPAdapter.getInstance(MobileCare.app).stopRingtone();
		SipCallBackListener.getInstance().onCallError(sipcall, error);
		super.onError(sipcall, error, message);
	}

	@Override
	public void onCallTransfer(SipCall sipcall) {
		super.onCallTransfer(sipcall);
		// Ends the call only after the superclass has handled the transfer.
		sipcall.endCall();
	}

	@Override
	public void onCallHeld(SipCall sipcall) {
		// Held, resumed and held-by-remote events go only to SipCallBackListener, without calling
		// super.
		SipCallBackListener.getInstance().callHoldBySelf(sipcall);
	}

	@Override
	public void onCallResume(SipCall sipcall) {
		SipCallBackListener.getInstance().callResume(sipcall);
	}

	@Override
	public void onCallHeldByRemote(SipCall sipcall) {
		SipCallBackListener.getInstance().callHoldByRemote(sipcall);
	}

	/**
	 * Returns the user name of the parsed SIP address, or an empty string when parsing fails or
	 * yields no profile; the display name does not change the result.
	 */
	private String getUserFromSipUri(String sipAddr) {
		SipProfile mSipProfile = null;
		try {
			mSipProfile = SIPAdapter.parseSipContact(sipAddr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String user = "";

		if (mSipProfile != null) {
			user = mSipProfile.getUserName();
			String displayName = mSipProfile.getDisplayName();
			if (displayName == null || displayName.equals("null") || displayName.equals("")) {
				mSipProfile.getUserName();
			}

		}

		return user;
	}

	@Override
	public void onCallTransferAccepted(SipCall sipcall) {
		SipCallBackListener.getInstance().callTransferAcceptedCallBack(sipcall);
	}

	@Override
	public void onCallTransferReceived(SipCall sipcall, String referTo, String refertoName) {
		// Only the refer-to address is passed on; refertoName is not used.
		SipCallBackListener.getInstance().callTransferReceivedCallBack(sipcall, referTo);
	}
	
	@Override
	public void onRequestPending(SipCall sipcall) {
		SipCallBackListener.getInstance().onRequestPending(sipcall);
	}
}
