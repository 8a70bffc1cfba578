/*
 * Builds the JSON messages of the user profile protocol as org.json objects. Each public method
 * either fills a body itself and passes it to getFullJSONRequest, or delegates to
 * getUserJSONRequest, whose body carries only user-name. getFullJSONRequest wraps the body in the
 * shared envelope of type, version, priority, sender, session, ids, times and account. No state is
 * kept between calls. A JSONException raised while building is logged through LogAdapter.trace and
 * makes the result null, so callers must check for null before sending.
 */
package com.fenranex.aconyx.mcf.userprofile;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns JSON request objects for use by {@link UserProfileAdapter}. Each method returns null
 * when the request cannot be built.
 */
public class UserProfileRequests {

	/**
	 * Builds the shared envelope around a message body.
	 */
	private static JSONObject getFullJSONRequest(String messageType, String accountNo,
			String userId, String sessionId, JSONObject body) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("message-type", messageType);
		json.put("message-ver", "1.0");
		json.put("message-priority", "P1");
		// userId becomes message-from; sign-up callers pass the mobile number here and the
		// security question check passes an empty string.
		json.put("message-from", userId);
		json.put("session-id", sessionId);
		// Three separate reads of the clock fill message-id, message-expiry-date and
		// message-timestamp as decimal strings of epoch milliseconds. The three can therefore
		// differ by a millisecond if the clock ticks between reads, and two requests built in the
		// same millisecond get the same message-id.
		json.put("message-id", "" + System.currentTimeMillis());
		json.put("message-expiry-date", "" + System.currentTimeMillis());
		json.put("message-timestamp", "" + System.currentTimeMillis());
		json.put("account-no", accountNo);
		json.put("message-body", body);
		return json;
	}

	/** A request whose body names only the user. */
	private static JSONObject getUserJSONRequest(String messageType, String accountNo,
			String sessionId, String userId) {
		// Stays null unless every put succeeds. This helper takes (messageType, accountNo,
		// sessionId, userId), while getFullJSONRequest takes userId before sessionId, so the two
		// are swapped back on the call below.
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userId);
			json = getFullJSONRequest(messageType, accountNo, userId, sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace("getUserJSONRequest " + messageType, e);
		}
		return json;
	}

	/**
	 * The profile values the user can edit: phone (reach) number, name display order and whether
	 * others see when the user was last active.
	 */
	public static JSONObject getEditProfileJSONRequest(String accountNo, String sessionId,
			UserProfile userProfile) {
		// Stays null unless the whole request is built.
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			// A null userProfile throws NullPointerException here, which the JSONException catch
			// does not handle.
			body.put("user-name", userProfile.getUserId());
			// A getter returning null drops that key from the body, since org.json's put removes a
			// key mapped to null.
			body.put("phone-number", userProfile.getPhoneNumber());
			body.put("display-order", userProfile.getNameMode());
			body.put("last-active-time", userProfile.getLastSeenInfo());
			json = getFullJSONRequest("edit-profile-request", accountNo, userProfile.getUserId(), sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace("getEditProfileJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getChangePasswordJSONRequest(String accountNo, String sessionId,
			String userId, String oldPassword, String newPassword, String question, String answer) {
		// Stays null unless every put succeeds.
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userId);
			body.put("old-password", oldPassword);
			body.put("new-password", newPassword);
			body.put("security-question", question);
			body.put("security-answer", answer);
			// This type string is capitalised, unlike most others here, and goes out exactly as
			// written.
			json = getFullJSONRequest("Change-Password-Request", accountNo, userId, sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace("getChangePasswordJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getValidateSecQuesJSONRequest(String accountNo, String sessionId,
			String questionId, String question, String securityAnswer) {
		// Stays null unless every put succeeds.
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("security-question-id", questionId);
			body.put("security-question", question);
			body.put("security-answer", securityAnswer);
			// message-from is sent as the empty string, and the body carries no user-name, unlike
			// the other requests here.
			json = getFullJSONRequest("validate-security-question-request", accountNo, "", sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace("getValidateSecQuesJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getSecurityQuestionJSONRequest(String accountNo, String sessionId,
			String userId) {
		// The body holds only user-name; the same shape serves the custom status, avatar removal,
		// sound settings and OTP resend requests.
		return getUserJSONRequest("get-security-question-list-request", accountNo, sessionId, userId);
	}

	/**
	 * Capitalised type string, as with the password change, sent exactly as written.
	 */
	public static JSONObject getChangePasscodeJSONRequest(String accountNo, String sessionId,
			String userId, String passcode) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userId);
			body.put("new-passcode", passcode);
			json = getFullJSONRequest("Change-Passcode-Request", accountNo, userId, sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace("getChangePasscodeJSONRequest", e);
		}
		return json;
	}

	/**
	 * The presence status ("Available", "Busy", "Away") and whether the user takes video visits.
	 */
	public static JSONObject getChangeStatusJSONRequest(String accountNo, String sessionId,
			String userId, String statusMsg, boolean teleMedicineStatus) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userId);
			body.put("current-mc-status", statusMsg);
			// The boolean goes out as a number: true becomes 1, false becomes 0.
			body.put("telemedicine-status", teleMedicineStatus ? 1 : 0);
			json = getFullJSONRequest("change-status-request", accountNo, userId, sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace("getChangeStatusJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getCustomStatusJSONRequest(String accountNo, String sessionId,
			String userId) {
		return getUserJSONRequest("get-custom-status-request", accountNo, sessionId, userId);
	}

	/**
	 * Ties the uploaded file (the name the upload servlet returned) to the user as avatar.
	 */
	public static JSONObject getUploadUserPicJSONRequest(String accountNo, String sessionId,
			String userId, String fileName) {
		// This request only links a file name produced by an earlier upload; it uploads nothing
		// itself.
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userId);
			body.put("avatar-filename", fileName);
			json = getFullJSONRequest("upload-user-avatar-request", accountNo, userId, sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace("getUploadUserPicJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getRemoveUserPicJSONRequest(String accountNo, String sessionId,
			String userId) {
		// Removing the avatar needs only the user; no file name is sent.
		return getUserJSONRequest("remove-user-avatar-request", accountNo, sessionId, userId);
	}

	public static JSONObject getUserSoundProfileJSONRequest(String accountNo, String sessionId,
			String userId) {
		// Read counterpart of setUserSoundProfileJSONRequest below, with only user-name in the
		// body.
		return getUserJSONRequest("get-sound-settings-request", accountNo, sessionId, userId);
	}

	/**
	 * Uses the keys and encodings of get-sound-settings-response, so the values read back are the
	 * ones sent: the critical, non-critical and group tone flags and sms_alert are 0 when enabled,
	 * the conversation tone and read report flags 1 when enabled.
	 */
	public static JSONObject setUserSoundProfileJSONRequest(String accountNo, String sessionId,
			String userId, UserSoundProfile soundProfile) {
		// The integer settings are copied as they stand, without range checks; only the eight
		// boolean flags are converted, and in two opposite ways.
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userId);
			// isSound and isVibrate go out as the stored ints, not converted like the boolean
			// flags.
			body.put("sound", soundProfile.getIsSound());
			body.put("vibration", soundProfile.getIsVibrate());
			// Keys in this body mix underscores and hyphens; each must match the server's spelling
			// character for character.
			body.put("device_slient_mode_critical_msg_alert_tone", soundProfile.getSilentModeNotifactionSound());
			body.put("call-tone", soundProfile.getCallRingTone());
			body.put("alert-tone", soundProfile.getAlertRingTone());
			body.put("message-tone", soundProfile.getMessageRingTone());
			body.put("msg_alert_interval", soundProfile.getMessageAlertInterval());
			body.put("msg_conv_tone", soundProfile.isMsgConversationToneEnable() ? 1 : 0);
			// For a profile with every boolean false, the body gets msg_conv_tone 0,
			// msg_critical_tone 1, msg_non_critical_tone 1, both group tone keys 1, both read
			// report keys 0 and sms_alert 1.
			body.put("msg_critical_tone", soundProfile.isMsgCriticalToneEnable() ? 0 : 1);
			body.put("msg_non_critical_tone", soundProfile.isMsgNonCriticalToneEnable() ? 0 : 1);
			body.put("msg_grp_critical_tone", soundProfile.isMsgGrpCriticalToneEnable() ? 0 : 1);
			body.put("msg_grp_non_critical_tone", soundProfile.isMsgGrpNonCriticalToneEnable() ? 0 : 1);
			body.put("msg_critical_rr", soundProfile.isMsgCriticalReadReportEnable() ? 1 : 0);
			body.put("msg_non_critical_rr", soundProfile.isMsgNonCriticalReadReportEnable() ? 1 : 0);
			body.put("sms_alert", soundProfile.isOfflineSmsEnable() ? 0 : 1);
			body.put("video_stream_type", soundProfile.getVideoStream());
			json = getFullJSONRequest("set-sound-settings-request", accountNo, userId, sessionId, body);
		} catch (JSONException e) {
			LogAdapter.trace("setUserSoundProfileJSONRequest", e);
		}
		return json;
	}

	/**
	 * Sign-up of a new user, identified by the mobile number; sent without a session.
	 */
	public static JSONObject getUserSignupJSONRequest(String accountNo, String mobileNo,
			String password, String firstName, String lastName, String email, String phoneNo,
			String address, String city, String state, String country, String zipcode,
			String gender, String dob, String language, String timeZone, String securityQuestion,
			String securityAnswer, String deviceType, String deviceId, String referralCode) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			// mobileNo is both user-name in the body and message-from in the envelope; phoneNo is
			// a separate phone-number field.
			body.put("user-name", mobileNo);
			body.put("password", password);
			body.put("first-name", firstName);
			body.put("last-name", lastName);
			body.put("email", email);
			body.put("phone-number", phoneNo);
			body.put("address", address);
			body.put("city", city);
			body.put("state", state);
			body.put("country", country);
			body.put("zip-code", zipcode);
			body.put("gender", gender);
			body.put("dob", dob);
			body.put("language", language);
			body.put("time-zone", timeZone);
			body.put("security-question", securityQuestion);
			body.put("security-answer", securityAnswer);
			// Unlike the hyphenated keys around it, device_type uses an underscore.
			body.put("device_type", deviceType);
			body.put("device-id", deviceId);
			body.put("referral-code", referralCode);
			// The sender is the mobile number and session-id is sent as an empty string.
			json = getFullJSONRequest("user-sign-up-request", accountNo, mobileNo, "", body);
		} catch (JSONException e) {
			LogAdapter.trace("getUserSignupJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getUserSignupValidationOTPJSONRequest(String accountNo,
			String mobileNo, String otp) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", mobileNo);
			body.put("otp", otp);
			// Same envelope as sign-up: the mobile number as sender and an empty session-id.
			json = getFullJSONRequest("validate-sign-up-otp-request", accountNo, mobileNo, "", body);
		} catch (JSONException e) {
			LogAdapter.trace("getUserSignupValidationOTPJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getUserSignupResendOTPJSONRequest(String accountNo, String mobileNo) {
		// Passes an empty sessionId and mobileNo as userId, in getUserJSONRequest's argument
		// order, so the body's user-name is the mobile number.
		return getUserJSONRequest("resend-sign-up-otp-request", accountNo, "", mobileNo);
	}
}
