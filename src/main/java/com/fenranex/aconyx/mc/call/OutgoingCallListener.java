/*
 * Receives SIP events for outgoing calls and turns them into UI work. Most events go unchanged to
 * the SipCallBackListener singleton, which passes them to whichever screen listener is registered.
 * Establishment, end, error and busy instead choose among conference, dial-out and ordinary call
 * paths, using the SipCall flags mConfHost, mConfParticipant, mConfId and mTransferTo and whether
 * the remote URI contains "Conference". Dial-out calls also report success or failure to the
 * DialOutListener held by MCController, when one is set.
 */
package com.fenranex.aconyx.mc.call;

import android.net.sip.SipProfile;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.controller.DialOutListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCVideoCallActivity;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.sip.SipCall;
import com.fenranex.aconyx.mcf.sip.SipCallListener;
import com.fenranex.aconyx.mcf.sip.SipException;

import java.text.ParseException;

public class OutgoingCallListener extends SipCallListener {

	private static final String TAG = "MCOutgoingCallListener";

	private void logInfoMessage(String message) {
		LogAdapter.info(message);
	}

	@Override
	public void onRinging(SipCall call) {
		logInfoMessage("Ringing at " + call.mRemoteUri);
		SipCallBackListener.getInstance().onCallRinging(call);
	}

	@Override
	public void onCallProgress(SipCall call) {
		// The base handling runs first; progress is then shown on screen the same way as ringing.
		super.onCallProgress(call);
		SipCallBackListener.getInstance().onCallRinging(call);
	}

	@Override
	public void onCallEstablished(SipCall call) {
		logInfoMessage("Call connected with " + call.mRemoteUri);

		// Outgoing call to conference server.
		if (call.mRemoteUri.contains("Conference") && call.mConfHost) {
			// Only a host call whose remote URI names the conference server opens the
			// add-participants screen; a host call to any other URI falls through to the checks
			// below.
			LogAdapter.debug("VideoConf", "Host conf call established.");
			MCCallScreen.actionAddParticipantsToConference(MobileCare.app);
		} else if (call.mConfParticipant && !call.mRemoteUri.contains("Conference")) {

			try {
				LogAdapter.debug("VideoConf", "add new participant with confID " + call.mConfId);
				logInfoMessage("add new participant with confID " + call.mConfId);
				// Attach before showing the established screen; a SipException ends the call
				// instead.
				SIPAdapter.getInstance(MobileCare.app).attachCallToConference(call, call.mConfId);
				MCCallScreen.actionEstablishedCall(MobileCare.app);
			} catch (SipException e) {
				e.printStackTrace();
				call.endCall();
			}
		} else if (call.isDialOutCall) {
			// A dial-out call only reports success to the dial-out listener; no established-call
			// screen is shown for it here.
			DialOutListener mDialOutListener = MCController.getInstance().getDialOutListener();
			if (mDialOutListener != null) {
				mDialOutListener.onDialOutSuccess();
			}
		} else {
			LogAdapter.debug("VideoConf", "onCallEstablished: show established call");
			// Outgoing call to remote user.
			MCCallScreen.actionEstablishedCall(MobileCare.app);
		}

	}

	@Override
	public void onCallEnd(SipCall call) {
		// A call counts as a conference call if this device hosts it or joins it as a participant.
		boolean callInConference = false;
		if (call.mConfHost || call.mConfParticipant) {
			callInConference = true;
		}
		LogAdapter.debug(TAG, "Recieved call end for :: "+call);
		// End video and move to audio call
		
		if (call.mTransferTo != null && callInConference) {
			// A conference call with a transfer target closes the video screen before the call
			// screen switches to the transfer target.
			MCVideoCallActivity.actionEndVideo();
			logInfoMessage("transfer the call to: " + call.mTransferTo);
			MCCallScreen.actionTransferCall(MobileCare.app, call.mTransferTo);
		} else if (!callInConference && call.mTransferTo != null) {
			// A non-conference call with a transfer target only logs here; the screen listener is
			// not told that the call ended.
			LogAdapter.debug(TAG, "TODO : Add call back to screen to remove call but to keep screen active.");
		} else {
			LogAdapter.debug(TAG, "Ending call on screen");
			SipCallBackListener.getInstance().onCallEnd(call);
		}
	}

	@Override
	public void onError(SipCall call, int errorCode, String errorMsg) {

		// Example: code 404 with message "Not Found" gives "Could not make call. 404: Not Found";
		// codes 603 and 486 get fixed texts, and -10 shows errorMsg alone.
		String errorMessage = "Could not make call. " + errorCode + ": " + errorMsg;
		if (errorCode == 603) {
			errorMessage = "User has declined the call.";
		} else if (errorCode == 486) { // busy here
			errorMessage = "User is busy on another call.";
		} else if (errorCode == -10) {// ice tags failed
			errorMessage = errorMsg;
		}
		logInfoMessage(errorMessage);
		// The error goes to the dial-out listener first and then to the screen listener.
		if (call.isDialOutCall) {
			DialOutListener mDialOutListener = MCController.getInstance().getDialOutListener();
			if (mDialOutListener != null) {
				mDialOutListener.onDialOutFailure();
			}
		}
		SipCallBackListener.getInstance().onCallError(call, errorCode);
	}

	@Override
	public void onCallBusy(SipCall call) {
		logInfoMessage("User is busy.");
		// Busy goes straight to the call screen with code 486 instead of through
		// SipCallBackListener.
		MCCallScreen.actionErrorInCall(MobileCare.app, 486, "User is busy.", call);
	}

	/**
	 * Returns the user part of a SIP URI, or an empty string when parsing fails; a ParseException
	 * is printed, not thrown.
	 */
	private String getUserFromSipUri(String uri) {
		SipProfile profile = null;
		try {
			profile = SIPAdapter.parseSipContact(uri);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String sipuser = "";
		if (profile != null) {
			sipuser = profile.getUserName();
			String contactName = profile.getDisplayName();
			if (contactName == null || contactName.equals("null") || contactName.equals("")) {
				contactName = profile.getUserName();
			}
		}

		return sipuser;
	}

	@Override
	public void onCallTransfer(SipCall call) {
		super.onCallTransfer(call);
		LogAdapter.debug("VideoConf", "Outgoingcall: onCallTransfer");
		// After the base handling, the call is ended once a transfer is reported.
		call.endCall();
	}

	@Override
	public void onCallHeld(SipCall call) {
		SipCallBackListener.getInstance().callHoldBySelf(call);
	}

	@Override
	public void onCallResume(SipCall call) {
		SipCallBackListener.getInstance().callResume(call);
	}

	@Override
	public void onCallHeldByRemote(SipCall call) {
		SipCallBackListener.getInstance().callHoldByRemote(call);
	}

	@Override
	public void onCallTransferAccepted(SipCall call) {
		SipCallBackListener.getInstance().callTransferAcceptedCallBack(call);
	}

	@Override
	public void onCallTransferReceived(SipCall call, String refTo, String refBy) {
		// Only the refer target is passed on; refBy is dropped.
		SipCallBackListener.getInstance().callTransferReceivedCallBack(call, refTo);
	}

	@Override
	public void onCallBeingForward(SipCall call) {
		SipCallBackListener.getInstance().onCallBeingForward(call);
	}

	@Override
	public void onRequestPending(SipCall call) {
		SipCallBackListener.getInstance().onRequestPending(call);
	}

	@Override
	public void onCallWaiting(SipCall call) {
		SipCallBackListener.getInstance().onCallWaiting(call);
	}

}
