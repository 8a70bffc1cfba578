package com.fenranex.aconyx.mcf.pager;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static builders of the JSON requests that MessageAdapter sends. The envelopes and bodies are the
 * ones PagerRequests builds; this class adds what a Message carries beyond a pager (group policy,
 * reply, broadcast) and the recall and archive requests. A builder returns null when PagerRequests
 * did or when a JSONException was logged.
 */
public class MessageRequests {

    /** Adds one key to the body of a request PagerRequests built, or gives null. */
    private static JSONObject putInBody(JSONObject request, String bodyKey, String key, Object value) {
        if (request == null) {
            return null;
        }
        try {
            request.getJSONObject(bodyKey).put(key, value);
        } catch (JSONException e) {
            LogAdapter.trace("MessageRequests", e);
            return null;
        }
        return request;
    }

    /**
     * Send-Pager for a message: optionalValue carries the uploaded attachment ids and the patient
     * and meeting attachments. The group policy details, the replied-to message and the pager type
     * go along when the message has them.
     */
    public static JSONObject getSendMessageJSONRequest(String accountNo, String sender, String sessionId,
            Message message, String messageId, String threadId, String[] receivers, String messageText,
            String priority, JSONObject optionalValue, boolean isSecure, ArrayList<String> messageTags,
            boolean isBroadcast) {
        JSONObject request = PagerRequests.getSendPagerJSONRequest(accountNo, sender, sessionId, messageId,
                threadId, receivers, priority, messageText, optionalValue,
                message == null || message.isEscalationNeeded(),
                messageTags != null ? messageTags : new ArrayList<String>());
        if (request == null) {
            return null;
        }
        try {
            JSONObject body = request.getJSONObject("message-body");
            body.put("secure-message", isSecure ? 1 : 0);
            body.put("broadcast-message", isBroadcast ? 1 : 0);
            if (message != null) {
                if (message.getGroupDetails() != null && !message.getGroupDetails().isEmpty()) {
                    body.put("group-details", message.getGroupDetails());
                }
                if (message.getReplyPolicyPagerId() != null) {
                    body.put("reply-policy-group-pagerId", message.getReplyPolicyPagerId());
                }
                if (message.getPagerType() != 0) {
                    body.put("pager-type", message.getPagerType());
                }
            }
        } catch (JSONException e) {
            LogAdapter.trace("getSendMessageJSONRequest", e);
            return null;
        }
        return request;
    }

    public static JSONObject getFetchMessageJSONRequest(String accountNo, String user, String sessionId,
            int deleteStatus, long beforeThisDate, long afterThisDate, String[] deliveryStatus,
            String[] messageIds, int rangeStart, int rangeEnd) {
        return PagerRequests.getFetchPagerJSONRequest(accountNo, user, sessionId, deleteStatus, beforeThisDate,
                afterThisDate, deliveryStatus, messageIds, rangeStart, rangeEnd);
    }

    /**
     * Threads of the user, each with its latest message. archiveFlag "1" asks for the archived
     * threads and "0" for the others; null leaves the key out and asks for all of them.
     */
    public static JSONObject getMessageThreadJSONRequest(String accountNo, String user, String sessionId,
            String archiveFlag) {
        JSONObject request = PagerRequests.getMessageThreadJSONRequest(accountNo, user, sessionId);
        return archiveFlag == null ? request : putInBody(request, "message-body", "archived", archiveFlag);
    }

    /** The threads as above; a search text asks for each thread's latest message that matches it. */
    public static JSONObject getMessageThreadJSONRequest(String accountNo, String user, String sessionId,
            String archiveFlag, String searchText) {
        JSONObject request = getMessageThreadJSONRequest(accountNo, user, sessionId, archiveFlag);
        return searchText == null ? request : putInBody(request, "message-body", "search-text", searchText);
    }

    public static JSONObject getMessageTagsJSONRequest(String accountNo, String user, String sessionId) {
        return PagerRequests.getMessageTagsJSONRequest(accountNo, user, sessionId);
    }

    public static JSONObject getTagConversationsJSONRequest(String accountNo, String user, String sessionId,
            ArrayList<String> messageTags, int rangeStart, int rangeEnd) {
        return PagerRequests.getTagConversationsJSONRequest(accountNo, user, sessionId, messageTags, rangeStart,
                rangeEnd);
    }

    public static JSONObject getThreadConversationsJSONRequest(String accountNo, String user, String sessionId,
            String threadId, int rangeStart, int rangeEnd) {
        return PagerRequests.getThreadConversationsJSONRequest(accountNo, user, sessionId, threadId, rangeStart,
                rangeEnd);
    }

    /** Messages of a thread; a pager id, when given, asks for the messages from that one on. */
    public static JSONObject getThreadConversationsJSONRequest(String accountNo, String user, String sessionId,
            String threadId, String pagerId, int rangeStart, int rangeEnd) {
        JSONObject request = getThreadConversationsJSONRequest(accountNo, user, sessionId, threadId, rangeStart,
                rangeEnd);
        return pagerId == null ? request : putInBody(request, "message-body", "pager-id", pagerId);
    }

    public static JSONObject getFetchReportJSONRequest(String accountNo, String user, String sessionId,
            String reportType, long beforeThisDate, long afterThisDate, String[] messageIds) {
        return PagerRequests.getFetchReportJSONRequest(accountNo, user, sessionId, reportType, beforeThisDate,
                afterThisDate, messageIds);
    }

    public static JSONObject getFetchSentMessageJSONRequest(String accountNo, String user, String sessionId,
            String reportType, long beforeThisDate, long afterThisDate, String[] messageIds,
            int rangeStart, int rangeEnd) {
        return PagerRequests.getFetchSentPagerJSONRequest(accountNo, user, sessionId, reportType, beforeThisDate,
                afterThisDate, messageIds, rangeStart, rangeEnd);
    }

    public static JSONObject getMessageReadAckJSONRequest(String accountNo, String sender, String sessionId,
            String messageId) {
        return PagerRequests.getPagerReadAckJSONRequest(accountNo, sender, sessionId, messageId);
    }

    public static JSONObject getThreadReadAckJSONRequest(String accountNo, String sender, String sessionId,
            ArrayList<String> messageIdList) {
        return PagerRequests.getThreadReadAckJSONRequest(accountNo, sender, sessionId, messageIdList);
    }

    public static JSONObject getMessageResponseAckJSONRequest(String accountNo, String sender, String sessionId,
            String messageId, String response) {
        return PagerRequests.getPagerResponseAckJSONRequest(accountNo, sender, sessionId, messageId, response);
    }

    /**
     * The sender recalls a message from all its recipients: an acknowledge-message of type
     * "message_recall" (the push type the recipients get) for that message.
     */
    public static JSONObject getMessageRecallJSONRequest(String accountNo, String sender, String sessionId,
            String messageId) {
        return putInBody(PagerRequests.getPagerReadAckJSONRequest(accountNo, sender, sessionId, messageId),
                "message-body", "acknowledge_type", "message_recall");
    }

    /** A recipient confirms that a recalled message was removed from its inbox. */
    public static JSONObject getMessageRecallAckJSONRequest(String accountNo, String sender, String sessionId,
            String messageId) {
        return putInBody(PagerRequests.getPagerReadAckJSONRequest(accountNo, sender, sessionId, messageId),
                "message-body", "acknowledge_type", "message_recall_acknowledge");
    }

    public static JSONObject getDeleteMessagesJSONRequest(String accountNo, String sender, String sessionId,
            String[] messageIds) {
        return PagerRequests.getDeletePagerJSONRequest(accountNo, sender, sessionId, messageIds);
    }

    public static JSONObject getRestoreMessageJSONRequest(String accountNo, String sender, String sessionId,
            String[] messageIds) {
        return PagerRequests.getRestorePagerJSONRequest(accountNo, sender, sessionId, messageIds);
    }

    /**
     * Archives or unarchives a thread for the user: a "archive-message-thread-request" with the
     * thread id and archived "1" or "0".
     */
    public static JSONObject getArchiveMessagesJSONRequest(String accountNo, String sender, String sessionId,
            String threadId, boolean isArchive) {
        JSONObject request = getMessageThreadJSONRequest(accountNo, sender, sessionId, isArchive ? "1" : "0");
        request = putInBody(request, "message-body", "thread-id", threadId);
        if (request == null) {
            return null;
        }
        try {
            request.put("message-type", "archive-message-thread-request");
        } catch (JSONException e) {
            LogAdapter.trace("getArchiveMessagesJSONRequest", e);
            return null;
        }
        return request;
    }

    public static JSONObject getFetchTemplatesJSONRequest(String accountNo, String sender, String sessionId) {
        return PagerRequests.getFetchTemplatesJSONRequest(accountNo, sender, sessionId);
    }

    public static JSONObject getAddTemplateJSONRequest(String accountNo, String sender, String sessionId,
            String templateId, String templateText) {
        return PagerRequests.getAddTemplateJSONRequest(accountNo, sender, sessionId, templateId, templateText);
    }

    public static JSONObject getDeleteTemplateJSONRequest(String accountNo, String sender, String sessionId,
            String templateId) {
        return PagerRequests.getDeleteTemplateJSONRequest(accountNo, sender, sessionId, templateId);
    }

    public static JSONObject getTempletLTURequest(String accountNo, String sender, String sessionId,
            String templateId) {
        return PagerRequests.getTempletLTURequest(accountNo, sender, sessionId, templateId);
    }
}
