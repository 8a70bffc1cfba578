/*
 * Builds the JSON request objects for a pager messaging protocol: sending pages, fetching messages
 * and delivery reports, acknowledging reads and responses, deleting and restoring messages,
 * managing templates, and listing threads and tags. Each public builder fills a body JSONObject
 * and hands it to getFullJSONRequest, which wraps it in a common header and picks the body key
 * from the request type. Some builders then overwrite the header's message-id with the pager id.
 * No state is kept between calls. Every public builder catches JSONException and logs it through
 * LogAdapter.trace, so callers must be ready for a null result.
 */
package com.fenranex.aconyx.mcf.pager;

import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static builders and no fields, so calls need no particular order.
 */
public class PagerRequests {

	/**
	 * Adds the shared header fields to a new object and attaches the body, throwing JSONException
	 * to the public builder that called it. request must not be null, since equals is called on
	 * it.
	 */
	private static JSONObject getFullJSONRequest(String request,String accountNo,String user,String sessionId,JSONObject jsonMsgBody) throws JSONException{
		JSONObject jsonRequest = new JSONObject();

		jsonRequest.put("message-type",request);
		jsonRequest.put("message-ver","1.0");
		jsonRequest.put("message-priority","P1");
		jsonRequest.put("message-from",user);
		jsonRequest.put("session-id",sessionId);
		// message-id, expiry and timestamp each come from a separate currentTimeMillis call, so
		// they can differ by a millisecond. Two requests built in the same millisecond get the
		// same message-id unless the caller replaces it.
		jsonRequest.put("message-id",""+ System.currentTimeMillis());
		jsonRequest.put("message-expiry-date",""+ System.currentTimeMillis());
		jsonRequest.put("message-timestamp",""+ System.currentTimeMillis());
		jsonRequest.put("account-no",accountNo);

		// these request types carry their body under "message-body", the rest under "messageBody"
		if(request.equals("Send-Pager")|| request.equals("acknowledge-message")
				||request.equals("get_templates")||request.equals("add_template_request")
				||request.equals("delete_template_request")||request.equals("get-message-thread-request")
				||request.equals("get-thread-messages-request")
				||request.equals("get-message-tags-request") || request.equals("get-tag-messages-request")
				|| request.equals("latest_template_used")){
			jsonRequest.put("message-body",jsonMsgBody);
		}else{
			// Request types not in the list above land here, for example "get_pager_messages",
			// "delete-messages" and "restore-messages", whose bodies go under "messageBody".
			jsonRequest.put("messageBody",jsonMsgBody);
		}
		return jsonRequest;

	}
	/**
	 * receivers must be non-null and hold no null entries, because trimming them throws a
	 * NullPointerException that is not caught. messageTags is passed straight to
	 * MCUtil.formatTags.
	 */
	public static JSONObject getSendPagerJSONRequest(String accountNo,String sender,String sessionId,String pagerId, String threadId, String[] receivers,String priority,String message,
			JSONObject optionalValue,boolean needEscalation,ArrayList<String> messageTags) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();

		int length = receivers.length;
		for(int counter = 0; counter <length; counter++){
			// Trims in place, so the caller's array is changed as well as the list that gets sent.
			receivers[counter] = receivers[counter].trim();
		}
		try {
			jsonMsgBody.put("pager-id",pagerId);
			jsonMsgBody.put("thread-id",threadId);
			jsonMsgBody.put("receiver-no",new JSONArray(Arrays.asList(receivers)));
			jsonMsgBody.put("pager-priority",priority);
			jsonMsgBody.put("message",message);
			jsonMsgBody.put("message_tag_list",new JSONArray(MCUtil.formatTags(messageTags)));
			// The escalate-message key is added with value 0 only when escalation is not wanted.
			// When it is wanted, the key is left out.
			if(!needEscalation)
				jsonMsgBody.put("escalate-message", 0);
			if(optionalValue != null){
				jsonMsgBody.put("optional-value",optionalValue);
			}				
			jsonRequest = getFullJSONRequest("Send-Pager",accountNo,sender,sessionId, jsonMsgBody);
			// Replaces the timestamp-based message-id with pagerId. If this put fails, the method
			// still returns the envelope, keeping the timestamp id.
			jsonRequest.put("message-id",pagerId);

		} catch (JSONException e) {
			LogAdapter.trace("getSendPagerJSONRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * deliveryStatus must be non-null. A date of zero or less is sent as JSON null rather than as
	 * a number, and a null pagerIds is sent as JSON null. deliveryType is always "MESSAGE" here.
	 */
	public static JSONObject getFetchPagerJSONRequest(String accountNo,String user,String sessionId,int deleteStatus,
			long beforeThisDate,long afterThisDate, String[] deliveryStatus, String[] pagerIds,
			int rangeStart, int rangeEnd) {
		String deliveryType = "MESSAGE";			
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			if(beforeThisDate>0){
				jsonMsgBody.put("beforeThisDate", beforeThisDate);
			}
			else{
				jsonMsgBody.put("beforeThisDate", JSONObject.NULL);
			}
			if(afterThisDate>0){
				jsonMsgBody.put("afterThisDate", afterThisDate);
			}
			else{
				jsonMsgBody.put("afterThisDate", JSONObject.NULL);	
			}
			jsonMsgBody.put("username",user);
			jsonMsgBody.put("deliveryType",deliveryType);
			jsonMsgBody.put("ackStatus",new JSONArray(Arrays.asList(deliveryStatus)));
			if(pagerIds != null){
				jsonMsgBody.put("pagerIds", new JSONArray(Arrays.asList(pagerIds)));
			}
			else{
				jsonMsgBody.put("pagerIds", JSONObject.NULL);
			}
			// The range is sent only when either end is positive. For example, 0 and 0 leave out
			// both keys, while 0 and 20 send rangeStart 0 and rangeEnd 20.
			if(rangeStart>0 || rangeEnd>0){
				jsonMsgBody.put("rangeStart", rangeStart);
				jsonMsgBody.put("rangeEnd", rangeEnd);
			}
			// deleteStatus is passed through unchanged as the isDeleted value.
			jsonMsgBody.put("isDeleted", deleteStatus);
			jsonRequest = getFullJSONRequest("get_pager_messages",accountNo, user, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getFetchPagerJSONRequest", e);
		}

		return jsonRequest;
	}
	
	/**
	 * The body holds only user-name, which is the same user that goes into the header's
	 * message-from.
	 */
	public static JSONObject getMessageThreadJSONRequest(String accountNo,String user,String sessionId) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonMsgBody.put("user-name",user);
			jsonRequest = getFullJSONRequest("get-message-thread-request",accountNo, user, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getMessageThreadJSONRequest", e);
		}
		return jsonRequest;
	}
	
	/**
	 * Request to get message tags related to messages
	 */
	public static JSONObject getMessageTagsJSONRequest(String accountNo,String user,String sessionId) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonMsgBody.put("user-name",user);
			jsonRequest = getFullJSONRequest("get-message-tags-request",accountNo, user, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getMessageTagThreadJSONRequest", e);
		}
		return jsonRequest;
	}
	
	/**
	 * Request to get all the conversations within a tag
	 */
	public static JSONObject getTagConversationsJSONRequest(String accountNo,String user,String sessionId,
			ArrayList<String> messageTags,int rangeStart, int rangeEnd) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			// The tag list goes through the same MCUtil.formatTags step used when sending, under
			// the same key. The range rule below matches the fetch builders.
			jsonMsgBody.put("message_tag_list",new JSONArray(MCUtil.formatTags(messageTags)));
			
			if(rangeStart>0 || rangeEnd>0){
				jsonMsgBody.put("rangeStart", rangeStart);
				jsonMsgBody.put("rangeEnd", rangeEnd);
			}
			
			jsonRequest = getFullJSONRequest("get-tag-messages-request",accountNo, user, sessionId, jsonMsgBody);
		} catch (JSONException e) {
			LogAdapter.trace("getTagConversationsJSONRequest", e);
		}
		return jsonRequest;
	}
	
	/**
	 * Request to get all the conversations in a thread
	 */
	public static JSONObject getThreadConversationsJSONRequest(String accountNo,String user,String sessionId,
			String threadId,int rangeStart, int rangeEnd) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			// Filters on a single threadId, and uses the same optional rangeStart and rangeEnd
			// rule as the other builders.
			jsonMsgBody.put("thread-id",threadId);
			
			if(rangeStart>0 || rangeEnd>0){
				jsonMsgBody.put("rangeStart", rangeStart);
				jsonMsgBody.put("rangeEnd", rangeEnd);
			}
			
			jsonRequest = getFullJSONRequest("get-thread-messages-request",accountNo, user, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getThreadConversationsJSONRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * reportType must be non-null. It picks the ack statuses: "MESSAGE_READ_REPORT" gives
	 * ["READ"], "MESSAGE_RESPONSE_REPORT" gives ["ACCEPTED","DECLINED"], and any other value gives
	 * ["DELIVERED","CANNOT_BE_DELIVERED"].
	 */
	public static JSONObject getFetchReportJSONRequest(String accountNo,String user,String sessionId,
			String reportType, long beforeThisDate,long afterThisDate, String[] pagerIds) {
		String [] deliveryStatus;
		if(reportType.equals("MESSAGE_READ_REPORT")){
			deliveryStatus = new String[]{"READ"};
		}else if(reportType.equals("MESSAGE_RESPONSE_REPORT")){
			deliveryStatus = new String[]{"ACCEPTED","DECLINED"};
		}else{
			deliveryStatus = new String[]{"DELIVERED","CANNOT_BE_DELIVERED"};
		}

		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonMsgBody.put("username",user);
			// Unlike the message fetch, deliveryType here is the report type itself rather than
			// "MESSAGE". No range keys are ever sent.
			jsonMsgBody.put("deliveryType",reportType);
			jsonMsgBody.put("ackStatus",new JSONArray(Arrays.asList(deliveryStatus)));
			if(beforeThisDate>0){
				jsonMsgBody.put("beforeThisDate", beforeThisDate);
			}
			else{
				jsonMsgBody.put("beforeThisDate", JSONObject.NULL);
			}
			if(afterThisDate>0){
				jsonMsgBody.put("afterThisDate", afterThisDate);
			}
			else{
				jsonMsgBody.put("afterThisDate", JSONObject.NULL);	
			}
			if(pagerIds != null){
				jsonMsgBody.put("pagerIds", new JSONArray(Arrays.asList(pagerIds)));
			}
			else{
				jsonMsgBody.put("pagerIds", JSONObject.NULL);
			}
			// Uses the same request type as the message fetch. The two are told apart only by the
			// body's deliveryType and ackStatus.
			jsonRequest = getFullJSONRequest("get_pager_messages",accountNo, user, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getFetchReportJSONRequest", e);
		}
		return jsonRequest;
	}

	public static JSONObject getFetchSentPagerJSONRequest(String accountNo, String user, String sessionId,
			String reportType, long beforeThisDate,long afterThisDate, String[] pagerIds,
			int rangeStart, int rangeEnd) {
		// Lists all seven statuses so that the fetch matches sent messages in every delivery
		// state.
		String [] deliveryStatus = {"NOT_IN_QUEUE", "TO_BE_DELIVERED", "DELIVERED", "CANNOT_BE_DELIVERED", "READ", "ACCEPTED", "DECLINED"};

		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonMsgBody.put("username",user);
			jsonMsgBody.put("deliveryType",reportType);
			jsonMsgBody.put("ackStatus",new JSONArray(Arrays.asList(deliveryStatus)));
			if(beforeThisDate>0){
				jsonMsgBody.put("beforeThisDate", beforeThisDate);
			}
			else{
				jsonMsgBody.put("beforeThisDate", JSONObject.NULL);
			}
			if(afterThisDate>0){
				jsonMsgBody.put("afterThisDate", afterThisDate);
			}
			else{
				jsonMsgBody.put("afterThisDate", JSONObject.NULL);	
			}
			if(pagerIds != null){
				jsonMsgBody.put("pagerIds", new JSONArray(Arrays.asList(pagerIds)));
			}
			else{
				jsonMsgBody.put("pagerIds", JSONObject.NULL);
			}
			if(rangeStart>0 || rangeEnd>0){
				jsonMsgBody.put("rangeStart", rangeStart);
				jsonMsgBody.put("rangeEnd", rangeEnd);
			}
			jsonRequest = getFullJSONRequest("get_pager_messages",accountNo, user, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getFetchSentPagerJSONRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * Each field of acknowledge_Data is a one-element array. The sender is given as
	 * recipient_Address, and status is always the string "200".
	 */
	public static JSONObject getPagerReadAckJSONRequest(String accountNo,String sender, String sessionId, String pagerId) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		JSONObject jsonAckData = new JSONObject();
		try {
			jsonAckData.put("deliveryType", new JSONArray(Arrays.asList(new String[]{"MESSAGE"})));
			jsonAckData.put("pager_Id",new JSONArray(Arrays.asList(new String[]{pagerId})));
			jsonAckData.put("recipient_Address",new JSONArray(Arrays.asList(new String[]{sender})));
			jsonMsgBody.put("acknowledge_Data",jsonAckData);
			jsonMsgBody.put("acknowledge_type", "pager_read_acknowledge");
			jsonMsgBody.put("messageIdToAcknowledge", pagerId);
			jsonMsgBody.put("status", "200");

			jsonRequest = getFullJSONRequest("acknowledge-message",accountNo, sender, sessionId, jsonMsgBody);
			// Matches the envelope id to the acknowledged pager, as the send builder does.
			jsonRequest.put("message-id",pagerId);
		} catch (JSONException e) {
			LogAdapter.trace("getPagerReadAckJSONRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * All ids in messageIdList go into a single pager_Id array, so one request acknowledges a
	 * whole batch. The body has no messageIdToAcknowledge, and message-id keeps its timestamp
	 * value.
	 */
	public static JSONObject getThreadReadAckJSONRequest(String accountNo,String sender, String sessionId, ArrayList<String> messageIdList) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		JSONObject jsonAckData = new JSONObject();
		try {
			jsonAckData.put("deliveryType", new JSONArray(Arrays.asList(new String[]{"MESSAGE"})));
			jsonAckData.put("recipient_Address",new JSONArray(Arrays.asList(new String[]{sender})));

			// add all the message id to list.
			jsonAckData.put("pager_Id",new JSONArray(messageIdList));

			// put acknowledge_data into the message body.
			jsonMsgBody.put("acknowledge_Data",jsonAckData);
			jsonMsgBody.put("acknowledge_type", "pager_read_acknowledge");

			jsonMsgBody.put("status", "200");

			jsonRequest = getFullJSONRequest("acknowledge-message",accountNo, sender, sessionId, jsonMsgBody);
		} catch (JSONException e) {
			LogAdapter.trace("getThreadReadAckJSONRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * pagerIds must be non-null. "delete-messages" is not in the list in getFullJSONRequest, so
	 * its body is placed under "messageBody".
	 */
	public static JSONObject getDeletePagerJSONRequest(String accountNo,String sender, String sessionId, String[] pagerIds) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonMsgBody.put("pagerIds",new JSONArray(Arrays.asList(pagerIds)));
			jsonRequest = getFullJSONRequest("delete-messages",accountNo, sender, sessionId, jsonMsgBody);
		} catch (JSONException e) {
			LogAdapter.trace("getDeletePagerJSONRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * Same body shape as delete, differing only in the request type "restore-messages", which also
	 * goes under "messageBody".
	 */
	public static JSONObject getRestorePagerJSONRequest(String accountNo,String sender, String sessionId, String[] pagerIds) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonMsgBody.put("pagerIds",new JSONArray(Arrays.asList(pagerIds)));
			jsonRequest = getFullJSONRequest("restore-messages",accountNo, sender, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getRestorePagerJSONRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * Sends an empty body, so only the header identifies the user.
	 */
	public static JSONObject getFetchTemplatesJSONRequest(String accountNo,String sender, String sessionId) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonRequest = getFullJSONRequest("get_templates",accountNo, sender, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getFetchTemplatesJSONRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * templateId and templateText are passed through as given, with the sender repeated as
	 * user-name in the body.
	 */
	public static JSONObject getAddTemplateJSONRequest(String accountNo,String sender, String sessionId, String templateId, String templateText) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonMsgBody.put("user-name",sender);
			jsonMsgBody.put("template-id",templateId);
			jsonMsgBody.put("template-text",templateText);
			jsonRequest = getFullJSONRequest("add_template_request",accountNo, sender, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getAddTemplateJSONRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * Identifies the template to remove by templateId alone.
	 */
	public static JSONObject getDeleteTemplateJSONRequest(String accountNo,String sender, String sessionId, String templateId) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonMsgBody.put("user-name",sender);
			jsonMsgBody.put("template-id",templateId);
			jsonRequest = getFullJSONRequest("delete_template_request",accountNo, sender, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getDeleteTemplateJSONRequest", e);
		}
		return jsonRequest;
	}
	
	// reports the template that was used most recently
	public static JSONObject getTempletLTURequest(String accountNo,String sender, String sessionId, String templateId) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		try {
			jsonMsgBody.put("user-name",sender);
			jsonMsgBody.put("template-id",templateId);
			jsonRequest = getFullJSONRequest("latest_template_used",accountNo, sender, sessionId, jsonMsgBody);

		} catch (JSONException e) {
			LogAdapter.trace("getTempletLUTRequest", e);
		}
		return jsonRequest;
	}

	/**
	 * Same shape as the read acknowledgement, except acknowledge_type is
	 * "pager_response_acknowledge" and status carries the caller's response string instead of
	 * "200".
	 */
	public static JSONObject getPagerResponseAckJSONRequest(String accountNo,String sender, String sessionId,
			String pagerId, String response) {
		JSONObject jsonRequest = null;
		JSONObject jsonMsgBody = new JSONObject();
		JSONObject jsonAckData = new JSONObject();
		try {
			jsonAckData.put("deliveryType", new JSONArray(Arrays.asList(new String[]{"MESSAGE"})));
			jsonAckData.put("pager_Id",new JSONArray(Arrays.asList(new String[]{pagerId})));
			jsonAckData.put("recipient_Address",new JSONArray(Arrays.asList(new String[]{sender})));
			jsonMsgBody.put("acknowledge_Data",jsonAckData);
			jsonMsgBody.put("acknowledge_type", "pager_response_acknowledge");
			jsonMsgBody.put("messageIdToAcknowledge", pagerId);
			jsonMsgBody.put("status", response);

			jsonRequest = getFullJSONRequest("acknowledge-message",accountNo, sender, sessionId, jsonMsgBody);
			jsonRequest.put("message-id",pagerId);
		} catch (JSONException e) {
			LogAdapter.trace("getPagerResponseAckJSONRequest", e);
		}
		return jsonRequest;
	}
	
}
