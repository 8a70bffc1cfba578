/*
 * Represents one SIP call and controls it through the AmsipTask reached via
 * AmsipService.getService(). Each control method first fetches the service and its task, returning
 * an error code or doing nothing if either is null. It then calls a native session function keyed
 * by the call's ids and updates local flags only when that call returns a non-negative code. The
 * listener, hold state and call-state holder are stored here for other code to read.
 */
package com.fenranex.aconyx.mcf.sip;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.ISipService;

import java.io.Serializable;
import java.util.HashMap;

public class SipCall implements Serializable {

	private static final String TAG = "SipCall";
	private static final long serialVersionUID = 1L;
	/**
	 * Native session ids: answer uses tid and did, endCall uses cid and did, and hold, mute, video
	 * and DTMF use did alone.
	 */
	public int tid;
	public int did;
	public int cid;
	public boolean mIncomingCall;
	public boolean mMuted;
	public boolean mOnHold;
	public boolean mVideoStarted;
	/**
	 * Set when an incoming call is rejected or ended before mState reached 2.
	 */
	public boolean mMissedCall;
	public boolean holdByNative;
	public String mRemoteUri;
	/**
	 * Progress as set in this class: 1 after a provisional answer, 2 after a 2xx answer, 3 after a
	 * rejection or endCall; DTMF is sent only in state 2.
	 */
	public int mState;
	public String mDisplayName;
	public String mToTag;
	public String mFromTag;
	public String mDialogCallId;
	private long startTime;
	public String mTransferTo;
	public String mTransferBy;
	public boolean isDialOutCall;
	public boolean isIPBXCall;
	public boolean withReplaces;
	public String mConfId;
	public boolean mConfParticipant;
	public boolean mForcedVideoCall;
	public boolean mConfHost;
	public boolean mCallActive;
	public HashMap<String, String> mCustomHeaders = new HashMap<String, String>();

	public String userID;
	private CallState state = new CallState();
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	
	public CallState getState() {
		return state;
	}
		
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String mDisplayName) {
		this.mDisplayName = mDisplayName;
	}

	private SipCallListener mListener;
	/**
	 * Starts as CALL_RESUMED and changes only through setCallHoldState, independently of mOnHold,
	 * which hold and offhold maintain.
	 */
	private CallHoldState callHoldState = CallHoldState.CALL_RESUMED;

	public void setListener(SipCallListener listener) {
		mListener = listener;
	}

	public SipCallListener getSipCallListener() {
		return mListener;
	}

	/**
	 * Returns -999 with no service, -998 with no task, otherwise the native result. Status below
	 * 200 is provisional, 200 to 299 accepts and anything else rejects; for example 180 sets
	 * mState 1, 200 sets 2 and 486 sets 3. The last amsessionanswer argument is 1 only when
	 * accepting.
	 */
	public int answer(int status) {
		int returnValue = -999;
		
		ISipService service=AmsipService.getService();
		if(service==null)return returnValue;
		AmsipTask amsiptask=service.getAmsipTask();
		if(amsiptask==null)return -998;	
		
		
		if (status < 200) {

			returnValue = amsiptask.amsessionanswer(tid,did, status, 0);
	
			if (returnValue >= 0) {
				mState = 1;
			}
		} else if (status < 300) {

			// Forced video calls are accepted through the conference-with-video function, which
			// also takes cid.
			if (mForcedVideoCall) {
				returnValue = amsiptask.amsessionconferenceanswerwithvideo(cid,
						tid, did, status, 1, 1);
			} else {
				returnValue = amsiptask.amsessionanswer(tid, did, status, 1);
			}

			if (returnValue >= 0) {
				mState = 2;
			}
		} else {
			returnValue = amsiptask.amsessionanswer(tid, did, status, 0);
	


			// The missed check reads mState before it is overwritten with 3, so only incoming
			// calls rejected before acceptance count as missed.
			if (returnValue >= 0 && mState < 2 && isIncomingCall()) {
				mMissedCall = true;
			}
			if (returnValue >= 0) {
				mState = 3;
			}
		}

		
		return returnValue;
	}

	public boolean isIncomingCall() {
		return mIncomingCall;
	}

	/**
	 * Stops the service's player, then stops the session with status 487. mState becomes 3 even if
	 * the stop fails, while the missed flag needs a non-negative result.
	 */
	public int endCall() {

		LogAdapter.debug(TAG, "endCall: start");
		int returnValue=-999;
		ISipService service=AmsipService.getService();
		if(service==null)return returnValue;
		AmsipTask amsiptask=service.getAmsipTask();
		if(amsiptask==null)return -998;
		
		service.stopPlayer();
		

		returnValue = amsiptask.amsessionstop(cid, did, 487);
		
		
		if (returnValue >= 0 && mState < 2 && isIncomingCall()) {
			mMissedCall = true;
		}

		mState = 3;
		
		return returnValue;
	}

	/**
	 * Returns -1 if already on hold and -999 or -998 when the service or task is null. Otherwise
	 * it returns 0 whatever amsessionhold returned, so only isOnHold shows whether the hold took
	 * effect.
	 */
	public int hold(String music) {
		if (mOnHold) {
			return -1;
		}
		int returnValue = -999;

		ISipService service = AmsipService.getService();
		if (service == null)
			return returnValue;
		AmsipTask amsiptask = service.getAmsipTask();
		if (amsiptask == null)return -998;;

		returnValue = amsiptask.amsessionhold(did, music);

		if (returnValue >= 0) {
			
			mOnHold = true;
		}

		return 0;
	}

	/**
	 * Mirrors hold: returns -1 if not on hold, and otherwise 0 after the attempt; mOnHold clears
	 * only on a non-negative native result.
	 */
	public int offhold() {
		if (!mOnHold) {
			return -1;
		}
		int returnValue = -999;
		
		ISipService service = AmsipService.getService();
		if (service == null)
			return returnValue;
		AmsipTask amsiptask = service.getAmsipTask();
		if (amsiptask == null)return -998;;

		returnValue = amsiptask.amsessionoffhold(did);

		if (returnValue >= 0) {
			mOnHold = false;
		}

		return 0;
	}

	/**
	 * Returns 0 whenever the service and task exist; mMuted is set only when amsessionmute
	 * succeeds, and nothing blocks a repeated mute.
	 */
	public int mute() {
		int returnValue = -999;

		ISipService service = AmsipService.getService();
		if (service == null)
			return returnValue;
		AmsipTask amsiptask = service.getAmsipTask();
		if (amsiptask == null)return -998;;

		returnValue = amsiptask.amsessionmute(did);

		if (returnValue >= 0) {
			
			mMuted = true;
		}

		return 0;
	}

	/**
	 * Same pattern as mute: mMuted clears only on a non-negative result from amsessionunmute.
	 */
	public int unmute() {
		int returnValue = -999;

		ISipService service = AmsipService.getService();
		if (service == null)
			return returnValue;
		AmsipTask amsiptask = service.getAmsipTask();
		if (amsiptask == null)return -998;;

		returnValue = amsiptask.amsessionunmute(did);

		if (returnValue >= 0) {
			mMuted = false;
		}

		return 0;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public boolean isOnHold() {
		return mOnHold;
	}

	
	/**
	 * Reports failure directly: -1 when the service or task is null or amsessionaddvideo fails,
	 * and 0 with mVideoStarted set on success.
	 */
	public int startvideo() {
		int returnValue = -1;

		ISipService service = AmsipService.getService();
		if (service == null)
			return returnValue;
		AmsipTask amsiptask = service.getAmsipTask();
		if (amsiptask == null)return -1;;

		returnValue = amsiptask.amsessionaddvideo(did);

		if (returnValue >= 0) {
			mVideoStarted = true;
			return 0;
		}

		return -1;
	}


	/**
	 * Sends the digit in the RTP stream only when cid is positive and mState is 2; otherwise, or
	 * with a null service or task, nothing happens and the native code is only logged.
	 */
	public void sendrtprtmf(String key) {
		if (cid > 0 && mState == 2) {
			int returnCode = -1;
			ISipService service = AmsipService.getService();
			if (service == null)
				return;
			AmsipTask amsiptask = service.getAmsipTask();
			if (amsiptask == null)
				return;

			returnCode = amsiptask.amsessionsendrtpdtmf(did, key);

			LogAdapter.info("dtmf: " + key + " response: " + returnCode);

		}

	}

	/**
	 * Same guard as the RTP variant, but sends the digit with a fixed duration of 480 and ignores
	 * the result.
	 */
	public void sendinfortmf(String key) {
		if (cid > 0 && mState == 2) {
			ISipService service = AmsipService.getService();
			if (service == null)
				return;
			AmsipTask amsiptask = service.getAmsipTask();
			if (amsiptask == null)
				return;

			amsiptask.amsessionsenddtmfwithduration(did, key, 480);


		}
	}


	/**
	 * Calls with a remote URI compare by URI alone; without one, both must lack a URI and match on
	 * cid and did. Example: two calls to the same URI with cid 3 and cid 7 are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SipCall other = (SipCall) obj;
		if (mRemoteUri == null) {
			if (other.mRemoteUri != null)
				return false;
			if (cid != other.cid)
				return false;
			return did == other.did;
		}
		return mRemoteUri.equals(other.mRemoteUri);
	}

	@Override
	public String toString() {
		return "SipCall [mRemoteUri=" + mRemoteUri + ", mIncomingCall="
				+ mIncomingCall + ", mOnHold=" + mOnHold + ", mState=" + mState
				+ ", mDisplayName=" + mDisplayName + ", mConfHost=" + mConfHost
				+ ", mConfParticipant=" + mConfParticipant + "]";
	}
	

	public CallHoldState getCallHoldState() {
		return callHoldState;
	}

	public void setCallHoldState(CallHoldState callHoldState) {
		this.callHoldState = callHoldState;
	}

	public static enum CallHoldState {
		HOLD_BY_SELF, HOLD_BY_REMOTE, CALL_RESUMED
	}

	private class CallState {

		public boolean isIncoming;
		public boolean isOutgoing;
		public boolean isBluetoothOn;
		public boolean isSpeakerOn;
		public boolean isWaiting;
		public boolean isMuteOn;
		public boolean isVideoOn;
		public boolean isScreenShareOn;
	}
}
