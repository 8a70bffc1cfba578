package com.fenranex.aconyx.mcf.sip;

import android.content.Intent;
import android.hardware.Camera;

import com.fenranex.aconyx.mcf.helper.MCF;
import com.beldanix.amsip.VideoOrientationCompatibility;
import com.beldanix.vbyantisip.VideoCodec;

import java.util.ArrayList;

/**
 * Static facade over the SIP stack. Almost every call goes through
 * SIPAdapter.getInstance(MCF.getContext()), so the MCF context has to be available before any
 * method here is used.
 */
public class MCFSip {
	
	/**
	 * SIP initialization
	 * @param sipInitListener
	 * @throws SipException
	 */
	public static synchronized void init(SipInitListener sipInitListener) throws SipException{
		// If the service is already running, the listener only gets onInitializedAlready and is
		// not handed to the adapter. It will receive no further init callbacks from this call.
		if(SIPAdapter.isServiceRunning()){
			sipInitListener.onInitializedAlready();
			return;
		}
		
		SIPAdapter.getInstance(MCF.getContext()).setInitListener(sipInitListener);
	}
	
	/**
	 * Method to register the sip user in with the server
	 * @param sipUser
	 * 				the details of the SIP user
	 * @param expires
	 * 				the registration validity w.r.t server
	 * @param auto_refresh
	 * 					boolean value to enable/disable the refresh mechanism
	 * @param headers
	 * 				a list of sipHeaders for the registration message
	 * @param listener
	 * 				the {@link SipRegistrationListener} associated with the registration process
	 * @return
	 * 			the result reported by the SIP adapter
	 * @throws SipRegistrationException
	 */
	public static synchronized boolean registerSipUser(SipUserProfile sipUser,int expires, boolean auto_refresh,ArrayList<SipHeader> headers, SipRegistrationListener listener) throws SipRegistrationException {
		// The static synchronized methods init, registerSipUser and unregisterSipUser share the
		// class lock, so registration never interleaves with init or unregistration.
		return SIPAdapter.getInstance(MCF.getContext()).registerSipUser(sipUser, expires, auto_refresh, headers, listener);
	}
	
	public static synchronized void unregisterSipUser(){
		SIPAdapter.getInstance(MCF.getContext()).unregisterSipUser(false);
	}	
	
	/**
	 * The intent helpers delegate to SipManager and never touch the adapter instance.
	 */
	public static boolean isIncomingCallIntent(Intent intent) {
		return SipManager.isIncomingCallIntent(intent);
	}

	public static boolean isVideoCallIntent(Intent intent) {
		return SipManager.isVideoCallIntent(intent);
	}

	public static String getCallId(Intent intent) {
		return SipManager.getCallId(intent);
	}

	public static SipCall getIncomingCall(Intent intent,SipCallListener listener) {
		return SIPAdapter.getInstance(MCF.getContext()).getIncomingCall(intent,listener);
	}

	/**
	 * 
	 * @param destinationUri
	 *            SIP Uri to call
	 * @param offerVideo
	 *            whether video is offered for the call
	 */
	public static SipCall initiateCall(String destinationUri, boolean offerVideo,ArrayList<SipHeader> headers, SipCallListener listener) {
		return SIPAdapter.getInstance(MCF.getContext()).initiateCall(destinationUri,offerVideo,headers,listener);
	}

	public static void setIncomingCallListener(SipCallListener listener) throws SipException {
		SIPAdapter.getInstance(MCF.getContext()).setIncomingCallListener(listener);
	}

	public static void endCall(SipCall call) {
		SIPAdapter.getInstance(MCF.getContext()).endCall(call);
	}

	public static void answerCall(SipCall call) {
		SIPAdapter.getInstance(MCF.getContext()).answerCall(call);
	}

	public static void startVideo(SipCall sipCall) {
		SIPAdapter.getInstance(MCF.getContext()).startVideo(sipCall);
	}

	public static void setVideoDisplay(Object object) {
		SIPAdapter.getInstance(MCF.getContext()).setVideoDisplay(object);
	}

	public static void muteCall(SipCall sipCall, boolean mute) {
		SIPAdapter.getInstance(MCF.getContext()).muteCall(sipCall,mute);
	}

	public static void setSpeakerMode(boolean b) {
		SIPAdapter.getInstance(MCF.getContext()).setSpeakerMode(b);
	}

	public static float[] getVideoBandwidthDetails(int sessionId) {
		return SIPAdapter.getInstance(MCF.getContext()).getVideoBandwidthDetails(sessionId);
	}
	
	public static int getNumberOfCamerasMethod() {
		return SipUtils.getNumberOfCamerasMethod();
	}

	public static int getFrontFacingCameraId(int previousCameraId) {
		return SipUtils.getFrontFacingCameraId(previousCameraId);
	}
	public static Camera findFrontFacingCamera(int previousCameraId,
			boolean video, int phoneOrientacion,
			VideoOrientationCompatibility orientationListener, int camera_id) {
		return SipUtils.findFrontFacingCamera(previousCameraId, video,phoneOrientacion, orientationListener, camera_id);
	}
	
	/**
	 * TMMBR also switches on RTCP_MUX. Both are static VideoCodec flags, so they apply
	 * process-wide to later calls and are never reset here.
	 */
	public static void enableTMMBR() {
		VideoCodec.TMMBR = true;
		VideoCodec.RTCP_MUX = true;
	}

	public static void enableSRTP() {
		// This is a process-wide static flag and nothing in this class turns it back off.
		VideoCodec.SRTP = true;
	}
}
