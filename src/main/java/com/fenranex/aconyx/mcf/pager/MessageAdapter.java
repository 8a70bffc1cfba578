package com.fenranex.aconyx.mcf.pager;

import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.file.FileAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pager message adapter which interacts with server using MC Protocol and
 * exposes the application level interface for making pager requests like
 * getting messages, sending messages etc.
 */

public class MessageAdapter {

    /**
     * Connection timeout in ms.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    
    /**
     * Request timeout in ms.
     */
    private static final int REQUEST_TIMEOUT = 50000;
    
    /**
     * The msc domain name
     */
    private String mServer;
    
    /**
     * The account number.
     */
    private final String mAccountNo;

    /**
     * The sender id.
     */
    private final String mSender;

    /**
     * The session id.
     */
    private final String mSessionId;

    /**
     * The network adapter.
     */
    private final NetworkAdapter mNetworkAdapter;

    /**
     * These paths are appended directly after mServer, so each keeps a leading "/"; the
     * constructor and setters enforce this.
     */
    private String mUploadMessagePath ;
    
    private String mDownloadMessagePath;
    
    private String mUploadMessageAttachmentPath;
    
    private static final String TAG = "MessageAdapter"; //$NON-NLS-1$

    public static final String MESSAGE_PRIORITY_NORMAL = "NORMAL";
    public static final String MESSAGE_PRIORITY_URGENT = "URGENT";
    public static final String MESSAGE_PRIORITY_CRITICAL = "CRITICAL";
    /**
     * These strings are sent as fetch filters and compared against "readFlag"; the comparisons
     * ignore case.
     */
    public static final String MESSAGE_TO_BE_DELIVERED = "TO_BE_DELIVERED";
    public static final String MESSAGE_CANNOT_DELIVERED = "CANNOT_BE_DELIVERED";
    public static final String MESSAGE_DELIVERED = "DELIVERED";
    public static final String MESSAGE_NOT_IN_QUEUE = "NOT_IN_QUEUE";
    public static final int MESSAGE_READ = 1;
    public static final String MESSAGE_ACCEPTED = "ACCEPTED";
    public static final String MESSAGE_DECLINED = "DECLINED";
    public static final int MESSAGE_INBOX = 1;
    public static final int MESSAGE_OUTBOX = 3;
    public static final int MESSAGE_SENTBOX = 2;
    public static final int MESSAGE_TRASH = 4;
    public static final int MESSAGE_UNREAD = 0;
    public static final int MESSAGE_FAILED = 5;
    public static final int COLD_FEED = 6;
    public static final String BROADCAST_USER_NAME = "BROADCAST";
    public static final String BROADCAST_USER_ID = "noreply";
    public static final String VOICE_ATTACHMENT_NAME_PREFIX = "VoicePage";
    public static final String IMAGE_ATTACHMENT_NAME_PREFIX = "Image";
    public static final String MESSAGE_READ_STR = "READ";
    
    /**
     * MESSAGE_NO_RESPONSE shares the value 5 with MESSAGE_FAILED. The parsers store MESSAGE_FAILED
     * as the response status whenever a message has neither an accept nor a decline.
     */
    public static final int MESSAGE_NO_RESPONSE = 5;
    public static final int MESSAGE_RESPONSE_ACCEPTED = 6;
    public static final int MESSAGE_RESPONSE_DECLINED = 7;

    /**
     * Created a message adapter for given server and account number.
     * 
     * @param server
     *            The server url.
     * @param accNo
     *            The account number of logged in user.
     * @param sender
     *            The sender id of the logged in device.
     * @param sessionId
     *            The session id.
     */
    public MessageAdapter(String server, String accNo, String sender,
            String sessionId) {

        // A single trailing "/" is dropped so that paths beginning with "/" join with exactly one
        // slash: "srv/" plus "/DownloadVoicePage" gives "srv/DownloadVoicePage". Only one slash is
        // removed, so "srv//" keeps one. server must not be null.
        if (server.endsWith("/")) {
            mServer = server.substring(0, server.length() - 1);
        } else {
            mServer = server;
        }
        mAccountNo = accNo;
        mSender = sender;
        mSessionId = sessionId;
        mUploadMessagePath = "/uploadAndroidVoicePage";
        mDownloadMessagePath = "/DownloadVoicePage";
        mUploadMessageAttachmentPath = "/UploadImagePage";
        // Only the connect timeout (5 s) is fixed on the adapter. Every call passes
        // REQUEST_TIMEOUT (50 s) separately.
        mNetworkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
    }

    
	public String getUploadMessagePath() {
		return mUploadMessagePath;
	}
	
	public String getUploadMessageAttachmentPath() {
		return mUploadMessageAttachmentPath;
	}
	
	public String getDownloadMessagePath() {
		return mDownloadMessagePath;
	}
	
	/**
	 * Adds one leading "/" so the path joins correctly to the trimmed server URL:
	 * "UploadImagePage" becomes "/UploadImagePage" and "" becomes "/". A null path throws
	 * NullPointerException.
	 */
	public void setUploadMessagePath(String path) {
		if(path.startsWith("/")) {
			mUploadMessagePath = path;
		} else {
			mUploadMessagePath = "/" + path;
		}
	}

	/**
	 * Follows the same leading "/" rule as setUploadMessagePath.
	 */
	public void setUploadMessageAttachmentPath(String path) {
		if(path.startsWith("/")) {
			mUploadMessageAttachmentPath = path;
		} else {
			mUploadMessageAttachmentPath = "/" + path;
		}
	}
	
	/**
	 * Follows the same leading "/" rule as setUploadMessagePath.
	 */
	public void setDownloadMessagePath(String path) {
		if(path.startsWith("/")) {
			mDownloadMessagePath = path;
		} else {
			mDownloadMessagePath = "/" + path;
		}
	}
	
    /**
     * Sends message to MSC server. If voiceFilePath is not null it uploads the
     * voice file to server followed by a message which has voiceMessageId field
     * populated if voice file upload operation is successful.
     * 
     * @param message
     *            The message to be sent.
     * @param messageId
     *            The message id for message to be sent.
     * @param threadId
     *            The thread id for message to be sent.
     * @param recipients
     *            The recipients id array.
     * @param messageText
     *            The message text.
     * @param priority
     *            The message priority can be one of the following : <li>
     *            MessageAdapter.MESSAGE_PRIORITY_NORMAL</li> <li>
     *            MessageAdapter.MESSAGE_PRIORITY_URGENT</li> <li>
     *            MessageAdapter.MESSAGE_PRIORITY_CRITICAL</li>
     * @param voiceFilePath
     *            The voice attachment file path if any.
     * @param imageFilePath
     *            The image attachment file path if any.
     * @param isSecure
     *            indicates if message is secured or not.
     * @param patientData
     *            The patient data from click to chart.
     * @param tags
     *            The message tags.
     * @param meeting
     *            The meeting attachment if any.
     * @param encryptUploads
     *            if true then the local files are encrypted after upload.
     * @param isBroadcast
     *            indicates if message is a broadcast.
     * @return Message object if the operation succeeds else null.
     * @throws NetworkException
     *             If communication with server does not succeed.
     */
    public Message sendMessage(Message message, String messageId, String threadId,
            String[] recipients, String messageText, String priority,
            String voiceFilePath, String imageFilePath, boolean isSecure,
            EChartReportAttachment patientData, ArrayList<String> tags,MyMeeting meeting,
            boolean encryptUploads, boolean isBroadcast) throws NetworkException {

        // An IOException from an upload or from the send is logged and swallowed, so the method
        // returns null instead of throwing. A NetworkException still propagates. If an upload
        // fails, no send request is made at all.
        JSONObject fileObj = null;
        String voiceMsgId = null;
        String imageAttId= null;

        long serverTime = 0;

        try {
            // An empty path counts as no attachment, the same as null.
            if (voiceFilePath != null && !voiceFilePath.equals("")) {

                fileObj = new JSONObject();
                voiceMsgId = uploadVoiceFile(fileObj, voiceFilePath, encryptUploads);
            }
            if(imageFilePath != null && !imageFilePath.equals("")){
            	if(fileObj == null) {
                    fileObj = new JSONObject();
            	}
                imageAttId = uploadImageFile(fileObj, imageFilePath, encryptUploads);
            }

            if(patientData != null) {
                if(fileObj == null) {
                    fileObj = new JSONObject();
            	}
                JSONArray dataArray = new JSONArray();
                // The fields are joined with "|" in a fixed order: patient id, patient name,
                // report id, report name, lab result id, order type, order number, MRN, an empty
                // slot, and then the device value. That makes ten fields. getEchartAttachment
                // reads them back by position: index 7 goes in as its second constructor argument
                // and index 9 as its last. The order here and there must therefore change
                // together. Every getter except the last one is trimmed, so those values must not
                // be null.
                dataArray.put(patientData.getPatientId().trim() +
                          "|" + patientData.getPatientName().trim() +
                          "|" + patientData.getReportId().trim() +
                          "|" + patientData.getReportName().trim() +
                          "|" + patientData.getLabResultId().trim() +
                          "|" + patientData.getReportOrderType().trim() +
                          "|" + patientData.getReportOrderNumber().trim() +
                          "|" + patientData.getPatientMRN().trim() +
                          "|" + "" +
                          "|" + patientData.getmVisiDevice()
                          );
                // A failure here is only logged. The message is still sent, just without the
                // patient attachment.
                try {
                    fileObj.put("patient-attachment", dataArray);
                    
                } catch (JSONException e) {
                	LogAdapter.trace("patientAttachment",e);
                }
            }
            
            // A meeting without a conference id is not attached.
            if(meeting != null && meeting.getConferenceId() != null) {
                if(fileObj == null) {
                    fileObj = new JSONObject();
            	}
                JSONArray dataArray = new JSONArray();
                dataArray.put(meeting.getMeetingType() +
                		"|" +meeting.getAccessNumber()+
                		"|" +meeting.getConferenceId()+
                		"|" +meeting.getAdminPin()+
                		"|" +meeting.getPartyPin()+
                		"|" +meeting.getStartTime()+
                		"|" +meeting.getEndTime()+
                		"|" +meeting.getConferenceType()
                        );
                try {
                    fileObj.put("meeting-attachment", dataArray);
                    
                } catch (JSONException e) {
                	LogAdapter.trace("Meeting Attachment",e);
                }
            }
            
            // Attachments are uploaded before this request because their ids must be in fileObj.
            // fileObj is null when there is no voice, image, patient or meeting attachment.
            JSONObject sendReq = MessageRequests.getSendMessageJSONRequest(
                    mAccountNo, mSender, mSessionId, message, messageId,
                    threadId, recipients, messageText, priority, fileObj,
                    isSecure, tags,isBroadcast);
            JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
                    sendReq, REQUEST_TIMEOUT);

            // The message text is removed only after executeJSONRequest has already sent the
            // request, so the debug log below leaves it out while the server still gets it. Moving
            // this removal above the request would send a message with no text.
            try{
            	sendReq.getJSONObject("message-body").remove("message");
            } catch (JSONException e) {
            	LogAdapter.trace("Not able to remove message from request",e);
            }
            
            LogAdapter.debug(TAG, "Send message request: " + sendReq.toString());

            
            if (resp != null) {
                LogAdapter.debug(TAG, "Send message response: " + resp.toString());
                try {
                    serverTime = processSendMessageJSONResonse(resp);
                } catch (JSONException e) {
                    LogAdapter.trace("sendMessage", e);
                }
            }
        } catch (IOException e1) {
            LogAdapter.trace("Could not send messgae.", e1);
        }
        

        Message msg = null;
        // A serverTime of 0 is the failure marker. It stays 0 when the response is null, cannot be
        // parsed, or is not the expected success. So a null result means the server did not
        // confirm the message.
        if (serverTime != 0) {
        	msg = new Message();
            msg.setId(messageId);
            msg.setThreadId(threadId);
            msg.setServerTime(serverTime);
            msg.setVoiceMessageId(voiceMsgId);
            msg.setImageAttId(imageAttId);
        }
        
        return msg;
    }

    /**
     * A value containing "/" or "\" is treated as a local file path. Any other value is treated as
     * an existing voice id and used unchanged. A file whose name starts with
     * VOICE_ATTACHMENT_NAME_PREFIX is not uploaded again; its file name becomes the id. For
     * example, "/d/VoicePage12.amr" gives the id "VoicePage12.amr", while "/d/rec.amr" is uploaded
     * and the value returned by uploadFile becomes the id. If that value is null, "voiceFile" is
     * not added and the method returns null.
     */
    private String uploadVoiceFile(JSONObject fileObj, String voiceFilePath, boolean encryptUploads)
        throws IOException, NetworkException {
    	String voiceMsgId = null;
    	
        if (voiceFilePath.contains("/") || voiceFilePath.contains("\\")) {
            File file = new File(voiceFilePath);
            String name = file.getName();
            if(name.startsWith(VOICE_ATTACHMENT_NAME_PREFIX)) {
            	// Already uploaded voice page, no encryption needed.
            	voiceMsgId = name;
            	encryptUploads = false;
            } else {
	            voiceMsgId = mNetworkAdapter.uploadFile(mServer + this.getUploadMessagePath()
	                                                    + "?accountNo=" + mAccountNo,
	                voiceFilePath, REQUEST_TIMEOUT);
            }
        } else {
            voiceMsgId = voiceFilePath;
        }

        if (voiceMsgId != null) {
            try {
                JSONArray valueArr = new JSONArray();
                valueArr.put(voiceMsgId);
                fileObj.put("voiceFile", valueArr);
            } catch (JSONException e) {
            	LogAdapter.trace("uploadVoiceFile", e);
            }

            // Encryption runs only after the id has been recorded, and it rewrites the local file
            // in place. A bare id with no separator is passed as a path, and encryptFile does
            // nothing unless a file with that name exists.
            if(encryptUploads){
            	encryptFile(voiceFilePath);
            }
        }
        
        return voiceMsgId;
    }
    
    /**
     * Writes an encrypted copy to "tempFile" in the same directory, deletes the original, then
     * renames the copy to the original path. The delete must come before the rename so the target
     * name is free. If writing the copy fails, the IOException is printed and the original file is
     * left as it was.
     */
    private void encryptFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            FileAdapter adapter = new FileAdapter(file.getParentFile()
                    .getAbsolutePath(), "tempFile");
            try {
                adapter.writeToSecureFile(new FileInputStream(file));
                file.delete();
                adapter.renameTo(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    	
    /**
     * Follows the same rules as uploadVoiceFile. It differs only in using
     * IMAGE_ATTACHMENT_NAME_PREFIX, the attachment upload path, and the "attachmentFile" key.
     */
    private String uploadImageFile(JSONObject fileObj, String imageFilePath, boolean encryptUploads)
            throws IOException, NetworkException {
        	String attId = null;
        	
            if (imageFilePath.contains("/") || imageFilePath.contains("\\")) {
                File file = new File(imageFilePath);
                String name = file.getName();
                if(name.startsWith(IMAGE_ATTACHMENT_NAME_PREFIX)) {
                	// Already uploaded image, no encryption needed.
                	attId = name;
                	encryptUploads = false;
                } else {
	                attId = mNetworkAdapter.uploadFile(mServer + this.getUploadMessageAttachmentPath()
	                                                        + "?accountNo=" + mAccountNo,imageFilePath, REQUEST_TIMEOUT);
	            }
            } else {
                attId = imageFilePath;
            }

            if (attId != null) {
                try {
                    JSONArray valueArr = new JSONArray();
                    valueArr.put(attId);
                    fileObj.put("attachmentFile", valueArr);
                } catch (JSONException e) {
                	LogAdapter.trace("uploadImageFile", e);
                }

            	if(encryptUploads){
                	encryptFile(imageFilePath);
                }
            }
            
            return attId;
        }
  

    /**
     * Success needs all three of these: message-type "Send-Pager-Response", response-code "200",
     * and description exactly "Message Received". Only then is message-timestamp returned. Any
     * other combination returns 0, which sendMessage treats as a failure. A missing key throws
     * JSONException, which the caller logs, and the result is also 0.
     */
    private long processSendMessageJSONResonse(JSONObject responseObj)
            throws JSONException {
        long serverTime = 0;
        
        String mesgType = responseObj.getString("message-type");
        
        if (mesgType != null && mesgType.equals("Send-Pager-Response")) {
            JSONObject mesgBodyObj = responseObj
                    .getJSONObject("message-body");
            String status = mesgBodyObj.getString("description");
            String code = mesgBodyObj.getString("response-code");

            if (code.equals("200") && status.equals("Message Received")) {
                serverTime = responseObj
                        .getLong("message-timestamp");
            }

        }

        return serverTime;
    }

    /**
     * Fetches pending messages in "to be delivered" state from MSC server. The
     * messages are returned which are belonged to the logged device.
     * 
     * @return the pending messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchPendingMessages() throws NetworkException, IOException {

        // There is no time window, no id filter and no paging (all zeros), and only the
        // TO_BE_DELIVERED state is requested.
        String[] status = new String[] { MESSAGE_TO_BE_DELIVERED };

        return fetchMessages(0, 0, 0, status, null,0,0);
    }
    
	/**
     * Fetches delivered messages from server.
     * 
     * @param startTime
     *            The start time in UTC time stamp grater then which the
     *            delivered messages should be fetched.
     * @param endTime
     *            The end time in UTC time stamp less then which the delivered
     *            messages should be fetched. if endTime is zero then with
     *            response server send pullStatus field which should be used to
     *            indicate whether to send request again for fetching delivered
     *            messages which are left due to pull limit constraint.
     * 
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchDeliveredMessages(long startTime, long endTime)
            throws NetworkException, IOException {

        String[] status = new String[] { MESSAGE_DELIVERED, MESSAGE_READ_STR,
                MESSAGE_ACCEPTED, MESSAGE_DECLINED };

        // Requests delivered, read, accepted and declined messages. The zero start and count mean
        // no paging is requested.
        return fetchMessages(0, startTime, endTime, status, null ,0 , 0);
    }

    /**
     * Fetches messages for particular message Ids from server.
     * @param messageIds
     *            The ids of the messages to be fetched.
     *            
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchMessagesWithId(String[] messageIds)
            throws NetworkException, IOException {

        String[] status = new String[] { MESSAGE_TO_BE_DELIVERED };

        // Limited to TO_BE_DELIVERED, so ids in any other state are not returned.
        // fetchRepliedMessagesWithId asks for all seven states.
        return fetchMessages(0, 0, 0, status, messageIds,0,0);
    }
    
    

	/**
     * Fetches delivered messages from server.
     * 
     * @param endTime
     *            The end time in UTC time stamp less then which the delivered
     *            messages should be fetched. if endTime is zero then with
     *            response server send pullStatus field which should be used to
     *            indicate whether to send request again for fetching delivered
     *            messages which are left due to pull limit constraint.
     * 
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchDeliveredMessagesByRange(long endTime , int messageStart, int messageCount)
            throws NetworkException, IOException {

        String[] status = new String[] { MESSAGE_DELIVERED, MESSAGE_READ_STR,
                MESSAGE_ACCEPTED, MESSAGE_DECLINED };

        // The start time is fixed at 0. messageStart and messageCount page through results up to
        // endTime.
        return fetchMessages(0, 0, endTime, status, null , messageStart, messageCount);
    }
    

    /**
     * Fetches deleted messages from server.
     * 
     * @param startTime
     *            The start time in UTC time stamp grater then which the deleted
     *            messages should be fetched.
     * @param endTime
     *            The end time in UTC time stamp less then which the deleted
     *            messages should be fetched. if endTime is zero then with
     *            response server send pullStatus field which should be used to
     *            indicate whether to send request again for fetching deleted
     *            messages which are left due to pull limit constraint.
     * 
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchDeletedMessages(long startTime, long endTime)
            throws NetworkException, IOException {

        String[] status = new String[] { MESSAGE_DELIVERED, MESSAGE_READ_STR };

        // A deleteStatus of 1 requests trashed messages. Only DELIVERED and READ states are asked
        // for, so accepted or declined messages are not among them.
        return fetchMessages(1, startTime, endTime, status, null,0,0);
    }

    /**
     * Fetches messages from server.
     * 
     * @param deleteStatus
     *            The deletion status used together with startTime and endTime to
     *            indicate whether to fetch messages in trash as well.
     * @param startTime
     *            The start time in UTC time stamp grater then which the
     *            messages should be fetched.
     * @param endTime
     *            The end time in UTC time stamp less then which the messages
     *            should be fetched. if endTime is zero then with response server
     *            send pullStatus field which should be used to indicate whether
     *            to send request again for fetching messages which are left due
     *            to pull limit constraint.
     * @param desiredStatus
     *            It indicates the desired message status which can be one of
     *            the following: <li> MESSAGE_DELIVERED</li>
     *            <li> MESSAGE_NOT_IN_QUEUE</li> <li> MESSAGE_READ_STR</li> <li>
     *            MESSAGE_TO_BE_DELIVERED</li>
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchMessages(int deleteStatus, long startTime,
            long endTime, String[] desiredStatus, String[] messageIds, int messageStart, int messageCount)
            throws NetworkException, IOException {

        JSONObject fetchReq = MessageRequests.getFetchMessageJSONRequest(
                mAccountNo, mSender, mSessionId, deleteStatus, startTime,
                endTime, desiredStatus, messageIds, messageStart, messageCount);
        
        LogAdapter.debug(TAG, "fetch message request: " + fetchReq.toString());
        ArrayList<Message> msgs = null;
        JSONObject resp = null;
        try{
        	resp = mNetworkAdapter.executeJSONRequest(mServer,
                    fetchReq, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
        	// Error code 103 becomes an empty list instead of an exception. Because resp stays
        	// null in that case, no acknowledgement is sent. Every other NetworkException is
        	// rethrown.
        	if(e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
        		msgs = new ArrayList<Message>();
        	}  else {
        		throw e;
        	}
        }

        if (resp != null) {
            LogAdapter.debug(TAG, "fetch message response received from server ");
            msgs = processFetchMessagesJSONResponse(resp);
            // The response is acknowledged after parsing, even when parsing produced no list. The
            // server hears that the response arrived whatever the parse outcome.
            mNetworkAdapter.acknowledgeJSONResponse(mServer, mSessionId, resp,
                    REQUEST_TIMEOUT);

        } 
        
        // fetchMessages never returns null. A wrong message-type, a parse failure, or code 103 all
        // end up as an empty list.
        if(msgs == null) {
        	msgs = new ArrayList<Message>();
        }
        
        return msgs;
    }
    
    /**
     * Fetches all message threads
     * 
     * @param archiveFlag
     *            Archive flag is used to indicate whether to fetch archived
     *            threads or un-archived threads.
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchMessageThreads(String archiveFlag)
            throws NetworkException, IOException {
        return fetchMessageThreads(archiveFlag, null);
    }

    /**
     * Fetches the message threads as above; a search text, when given, asks for each thread's
     * latest message that matches it, and for the threads that have one.
     */
    public ArrayList<Message> fetchMessageThreads(String archiveFlag, String searchText)
            throws NetworkException, IOException {

        JSONObject fetchReq = MessageRequests.getMessageThreadJSONRequest(
                mAccountNo, mSender, mSessionId, archiveFlag, searchText);
        
        LogAdapter.debug(TAG, "fetch all message threads request: " + fetchReq.toString());
        // Unlike fetchMessages, this returns null when the response is missing, has the wrong
        // type, or fails to parse. Code 103 gives an empty list.
        ArrayList<Message> msgs = null;
        JSONObject resp = null;
        try{
        	resp = mNetworkAdapter.executeJSONRequest(mServer,
                    fetchReq, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
        	if(e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
        		msgs = new ArrayList<Message>();
        	}  else {
        		throw e;
        	}
        }

        if (resp != null) {
            LogAdapter.debug(TAG, "fetch all message threads response received from server");
            msgs = processGetThreadsJSONResponse(resp);
            mNetworkAdapter.acknowledgeJSONResponse(mServer, mSessionId, resp,
                    REQUEST_TIMEOUT);

        } 
        return msgs;
    }
    
    /**
     * Fetches all message tags
     * 
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchMessageTags()
            throws NetworkException, IOException {

        JSONObject fetchReq = MessageRequests.getMessageTagsJSONRequest(
                mAccountNo, mSender, mSessionId);
        
        LogAdapter.debug(TAG, "fetch all message tags request: " + fetchReq.toString());
        // This returns null when the response is missing, has the wrong type, or fails to parse,
        // and an empty list for code 103. No acknowledgement is sent for this response.
        ArrayList<Message> msgs = null;
        JSONObject resp = null;
        try{
        	resp = mNetworkAdapter.executeJSONRequest(mServer,
                    fetchReq, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
        	if(e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
        		msgs = new ArrayList<Message>();
        	}  else {
        		throw e;
        	}
        }

        if (resp != null) {
            LogAdapter.debug(TAG, "fetch all message tags response received from server ");
            msgs = processGetTagsJSONResponse(resp);
        } 
        return msgs;
    }
    
    /**
     * Fetches all tag conversations based on tags
     * 
     * @param tags
     *            Tags to fetch the conversations
     * @param messageRangeStart
     *            The start range of messages to be fetched.
     * @param messageRangeEnd
     *            The end range of messages to be fetched.
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchTagConversations(ArrayList<String> tags, int messageRangeStart,
            int messageRangeEnd) throws NetworkException, IOException {

        JSONObject fetchReq = MessageRequests.getTagConversationsJSONRequest(
                mAccountNo, mSender, mSessionId, tags, messageRangeStart,messageRangeEnd);
        
        LogAdapter.debug(TAG, "fetch tag conversations request: " + fetchReq.toString());
        // This returns null when the response is missing, has the wrong type, or fails to parse,
        // and an empty list for code 103. No acknowledgement is sent.
        ArrayList<Message> msgs = null;
        JSONObject resp = null;
        try{
        	resp = mNetworkAdapter.executeJSONRequest(mServer,
                    fetchReq, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
        	if(e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
        		msgs = new ArrayList<Message>();
        	}  else {
        		throw e;
        	}
        }

        if (resp != null) {
            LogAdapter.debug(TAG, "fetch tag conversations response received from server ");
            msgs = processGetTagConversationsJSONResponse(resp);
        } 
        return msgs;
    }
    
    /**
     * Fetches all thread conversations based on thread
     * 
     * @param threadId
     *            The thread to fetch the conversations of
     * @param pagerId
     *            The pagerid to indicate whether to fetch conversations from this pagerId.            
     * @param messageRangeStart
     *            The start range of messages to be fetched.
     * @param messageRangeEnd
     *            The end range of messages to be fetched.
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchThreadConversations(String threadId, String pagerId,
    		int messageRangeStart, int messageRangeEnd) throws NetworkException, IOException {

        JSONObject fetchReq = MessageRequests.getThreadConversationsJSONRequest(
                mAccountNo, mSender, mSessionId, threadId, pagerId, messageRangeStart, messageRangeEnd);
        
        LogAdapter.debug(TAG, "fetch thread conversations request: " + fetchReq.toString());
        // This returns null when the response is missing, has the wrong type, or fails to parse,
        // and an empty list for code 103. No acknowledgement is sent.
        ArrayList<Message> msgs = null;
        JSONObject resp = null;
        try{
        	resp = mNetworkAdapter.executeJSONRequest(mServer,
                    fetchReq, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
        	if(e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
        		msgs = new ArrayList<Message>();
        	}  else {
        		throw e;
        	}
        }

        if (resp != null) {
            LogAdapter.debug(TAG, "fetch thread conversations response received from server ");
            msgs = processGetThreadConversationsJSONResponse(resp);
        } 
        return msgs;
    }
    
   
    /**
     * Get all thread conversations based on thread.
     * @param threadId
     * @param messageRangeStart The start range of messages to be fetched
     * @param messageRangeEnd The end range of messages to be fetched
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> getThreadConversation(String threadId, int messageRangeStart,
    		int messageRangeEnd) throws NetworkException, IOException {

        JSONObject fetchReq = MessageRequests.getThreadConversationsJSONRequest(
                mAccountNo, mSender, mSessionId, threadId, messageRangeStart , messageRangeEnd );
        
        LogAdapter.debug(TAG, "Get thread conversations request: " + fetchReq.toString());
        // This builds the same request as fetchThreadConversations but without a pagerId. Its
        // null, empty-list and no-acknowledgement rules are the same.
        ArrayList<Message> msgs = null;
        JSONObject resp = null;
        try{
        	resp = mNetworkAdapter.executeJSONRequest(mServer,
                    fetchReq, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
        	if(e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
        		msgs = new ArrayList<Message>();
        	}  else {
        		throw e;
        	}
        }

        if (resp != null) {
            LogAdapter.debug(TAG, "fetch thread conversations response received from server ");
            msgs = processGetThreadConversationsJSONResponse(resp);
        } 
        return msgs;
    }
    
    /**
     * Fetches delivery reports of already sent messages from server.
     * @param messageIds            the message Ids of sent messages.
     * 
     * @return the corresponding messages status reports which are present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<MessageStatusReport> fetchMessageDeliveryReports(String[] messageIds)
            throws NetworkException, IOException {

        // Start and end are 0, leaving messageIds as the only filter passed. The report-type
        // string selects the kind of report.
        return fetchMessageStatusReports("DELIVERY_REPORT", 0, 0, messageIds);
    }

    /**
     * Fetches read reports of already sent messages from server.
     * @param messageIds            the message Ids of sent messages.
     * 
     * @return the corresponding messages status reports which are present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<MessageStatusReport> fetchMessageReadReports(String[] messageIds)
            throws NetworkException, IOException {

        return fetchMessageStatusReports("MESSAGE_READ_REPORT", 0, 0, messageIds);
    }
    
    /**
     * Fetches response reports of already sent messages from server.
     * @param messageIds            the message Ids of sent messages.
     * 
     * @return the corresponding messages status reports which are present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<MessageStatusReport> fetchMessageResponseReports(String[] messageIds)
            throws NetworkException, IOException {

        return fetchMessageStatusReports("MESSAGE_RESPONSE_REPORT", 0, 0, messageIds);
    }
    
    /**
     * Fetches status reports of already sent messages from server.
     * @param messageIds            the message Ids of messages. 
     * @param startTime
     *            The start time in UTC time stamp grater then which the sent
     *            messages should be fetched.
     * @param endTime
     *            The end time in UTC time stamp less then which the delivery
     *            should be fetched. if endTime is zero then with response server
     *            send pullStatus field which should be used to indicate whether
     *            to send request again for fetching delivery reports which are
     *            left due to pull limit constraint.
     * @param responseType
     *             The status type can be delivery or message read.
     * 
     * @return the corresponding messages status reports which are present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<MessageStatusReport> fetchMessageStatusReports(String responseType,long startTime,
            long endTime,String[] messageIds)
            throws NetworkException, IOException {

        JSONObject fetchReq = MessageRequests.getFetchReportJSONRequest(
                mAccountNo, mSender, mSessionId, responseType, startTime, endTime, messageIds);
        
        LogAdapter.debug(TAG, "delivery report request: " + fetchReq.toString());
        ArrayList<MessageStatusReport> msgStatusReport = null;
        JSONObject resp = null;
        try{
        	resp = mNetworkAdapter.executeJSONRequest(mServer,
                    fetchReq, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
        	if(e.getErrorCode() == NetworkAdapter.BLANK_RESPONSE_ERROR) {
        		msgStatusReport = new ArrayList<MessageStatusReport>();
        	}  else {
        		throw e;
        	}
        }

        if (resp != null) {
            LogAdapter.debug(TAG, "delivery report response received from server ");
            msgStatusReport = processMessageStatusReportJSONResponse(resp);
            
            // Acknowledged after parsing, as in fetchMessages. The result is never null.
            mNetworkAdapter.acknowledgeJSONResponse(mServer, mSessionId, resp,
                    REQUEST_TIMEOUT);
        } 
        
        if(msgStatusReport == null) {
        	msgStatusReport = new ArrayList<MessageStatusReport>();
        }
        
        return msgStatusReport;
    }


    /**
     * Request the recall of the particular message.
     * 
     * @param messageId The message Id for recalling.
     * @return true if request is successful else false.
     * 
     * @throws NetworkException
     *             If communication with server fails or unexpected response is
     *             received.
     * @throws IOException
     */
    public boolean recallMessage(String messageId) throws NetworkException,
            IOException {

        JSONObject recallReq = MessageRequests.getMessageRecallJSONRequest(
                mAccountNo, mSender, mSessionId, messageId);

        LogAdapter.debug(TAG, "Recall message request: " + recallReq.toString());
        boolean flag = false;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
                recallReq, REQUEST_TIMEOUT);

        // Any non-empty response counts as success, and its content is not checked. A null or
        // empty response gives false; network failures throw.
        if (resp != null && resp.length() > 0) {
            LogAdapter.debug(TAG, "Recall message response: " + resp.toString());
            flag = true;
        }

        return flag;
    }

    /**
     * Remove recalled message from user's inbox.
     * 
     * @param messageId The message Id for removing.
     * @return true if request is successful else false.
     * 
     * @throws NetworkException
     *             If communication with server fails or unexpected response is
     *             received.
     * @throws IOException
     */
    public boolean removeRecalledMessage(String messageId)
            throws NetworkException, IOException {

        // Sends the recall-ack request. Success is decided as in recallMessage.
        JSONObject recallReq = MessageRequests.getMessageRecallAckJSONRequest(
                mAccountNo, mSender, mSessionId, messageId);

        LogAdapter.debug(TAG, "Recall message ack request: " + recallReq.toString());

        boolean flag = false;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
                recallReq, REQUEST_TIMEOUT);

        if (resp != null && resp.length() > 0) {
            LogAdapter.debug(TAG, "Recall message ack response: " + resp.toString());
            flag = true;
        }

        return flag;
    }
   
    
    /**
     * Fetches sent message and delivery reports from server.
     * 
     * @param startTime
     *            The start time in UTC time stamp grater then which the sent
     *            messages should be fetched.
     * @param endTime
     *            The end time in UTC time stamp less then which the sent
     *            messages should be fetched. if endTime is zero then with
     *            response server send pullStatus field which should be used to
     *            indicate whether to send request again for fetching sent
     *            messages which are left due to pull limit constraint.
     * @param messages
     *            It is filled with messages that are sent by user.
     * @param messageStatusReports
     *            It is filled with delivery reports for sent messages.          
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public void fetchSentMessagesByTimePeriod(long startTime, long endTime, ArrayList<Message> messages,
            ArrayList<MessageStatusReport> messageStatusReports)
            throws NetworkException, IOException {

    	fetchSentMessages(startTime, endTime,null, 0 , 0, messages, messageStatusReports);
    }

    
    /**
     * Fetches sent messages and delivery reports from server.
     * 
     * @param messageIds
     *            The message ids of sent messages.
     * @param messages
     *            It is filled with messages that are sent by user.
     * @param messageStatusReports
     *            It is filled with delivery reports for sent messages.          
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public void fetchSentMessagesById(String[] messageIds,ArrayList<Message> messages,
            ArrayList<MessageStatusReport> messageStatusReports)
            throws NetworkException, IOException {

    	fetchSentMessages(0, 0, messageIds, 0 , 0, messages, messageStatusReports);
    }
    
    /**
     * Fetches sent messages and delivery reports from server.
     * @param messageIds
     * 			  The message ids of sent messages.
     * @param startTime
     *            The start time in UTC time stamp grater then which the sent
     *            messages should be fetched.
     * @param endTime
     *            The end time in UTC time stamp less then which the sent
     *            messages should be fetched. if endTime is zero then with
     *            response server send pullStatus field which should be used to
     *            indicate whether to send request again for fetching sent
     *            messages which are left due to pull limit constraint.
     * @param messages
     *            It is filled with messages that are sent by user.
     * @param messageStatusReports
     *            It is filled with delivery reports for sentmessages.          
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public void fetchSentMessages(long startTime,
            long endTime,String[] messageIds,int messageStart, int messageCount, ArrayList<Message> messages, 
            ArrayList<MessageStatusReport> messageStatusReports)
            throws NetworkException, IOException {
        
        // The report type is fixed to "DELIVERY_REPORT" for every sent-message fetch.
        JSONObject fetchSentMessageReq = MessageRequests.getFetchSentMessageJSONRequest(
                mAccountNo, mSender, mSessionId, "DELIVERY_REPORT",startTime, 
                endTime, messageIds, messageStart , messageCount );

        LogAdapter.debug(TAG, "fetch sent message request: " + fetchSentMessageReq.toString());
        JSONObject resp = null;
        
        try{
        	resp = mNetworkAdapter.executeJSONRequest(mServer,
        			fetchSentMessageReq, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
        	// Only code 103 is tolerated, and it leaves both lists as they were. The lists are
        	// only appended to, never cleared, so callers must pass empty lists to get a fresh
        	// result.
        	if(e.getErrorCode() != NetworkAdapter.BLANK_RESPONSE_ERROR) {
        		throw e;
        	}
        }

        if (resp != null) {
            LogAdapter.debug(TAG, "fetch sent message response received from server ");
            processSentMessageJSONResponse(resp,messages, messageStatusReports);

        }
    }

    /**
     * Private utility function to convert the fetch message response into
     * collection of Message objects.
     * 
     * @param responseObj
     *            The response object.
     * @return collection of Message objects.
     */
    private ArrayList<Message> processFetchMessagesJSONResponse(
            JSONObject responseObj) {
        // Returns null if the message-type differs or the body or "pager" array is missing. A
        // JSONException on one entry ends the loop, so the list holds only the entries before it.
        // Entries with an empty to-user-list come back null and are dropped.
        ArrayList<Message> messageList = null;
        try {

            String mesgType = responseObj.getString("message-type");
            if (mesgType != null && mesgType.equals("receive-pager")) {

                JSONObject bodyObj = responseObj
                        .getJSONObject("message-body");
                JSONArray pagerArr = bodyObj.getJSONArray("pager");

                messageList = new ArrayList<Message>(pagerArr.length());

                for (int i = 0; i < pagerArr.length(); i++) {
                    JSONObject messageObj = pagerArr.getJSONObject(i);
                    Message msg = populateMessageFromJSONObject(messageObj);

                    if (msg != null) {
                        messageList.add(msg);
                    }
                }
            }

        } catch (JSONException e) {
            LogAdapter.trace("processFetchMessagesJSONResponse", e);
        }

        return messageList;
    }
    
    
    /**
     * Returns null if the message-type differs. A JSONException keeps the entries parsed before
     * it, and entries without recipients are dropped.
     */
    private ArrayList<Message> processGetThreadConversationsJSONResponse(
        JSONObject responseObj) {
        ArrayList<Message> messageList = null;
        try {

        	String mesgType = responseObj.getString("message-type");
            if (mesgType != null && mesgType.equals("get-thread-messages-response")) {

                JSONObject bodyObj = responseObj
                        .getJSONObject("message-body");
                JSONArray pagerArr = bodyObj.getJSONArray("pager");

                messageList = new ArrayList<Message>(pagerArr.length());

                for (int i = 0; i < pagerArr.length(); i++) {
                    JSONObject messageObj = pagerArr.getJSONObject(i);
                    Message msg = populateThreadConversationFromJSONObject(messageObj);

                    if (msg != null) {
                        messageList.add(msg);
                    }
                }
            }

        } catch (JSONException e) {
            LogAdapter.trace("processGetThreadConversationsJSONResponse", e);
        }

        return messageList;
    }
    
    /**
     * Tag conversations use the same "pager" array and the thread-conversation parser. Only the
     * expected message-type differs.
     */
    private ArrayList<Message> processGetTagConversationsJSONResponse(JSONObject responseObj){
    	ArrayList<Message> messageList = null;
        try {

        	String mesgType = responseObj.getString("message-type");
            if (mesgType != null && mesgType.equals("get-tag-messages-response")) {

                JSONObject bodyObj = responseObj
                        .getJSONObject("message-body");
                JSONArray pagerArr = bodyObj.getJSONArray("pager");

                messageList = new ArrayList<Message>(pagerArr.length());

                for (int i = 0; i < pagerArr.length(); i++) {
                    JSONObject messageObj = pagerArr.getJSONObject(i);
                    Message msg = populateThreadConversationFromJSONObject(messageObj);

                    if (msg != null) {
                        messageList.add(msg);
                    }
                }
            }

        } catch (JSONException e) {
            LogAdapter.trace("processGetTagConversationsJSONResponse", e);
        }

        return messageList;
    }
    
    /**
     * Produces one Message per thread, built from the thread fields plus that thread's
     * "latest-pager".
     */
    private ArrayList<Message> processGetThreadsJSONResponse(JSONObject responseObj) {
        ArrayList<Message> messageList = null;
        try {

        	String mesgType = responseObj.getString("message-type");
            if (mesgType != null && mesgType.equals("get-message-thread-response")) {

                JSONObject bodyObj = responseObj
                        .getJSONObject("message-body");
                JSONArray pagerArr = bodyObj.getJSONArray("message-thread");

                messageList = new ArrayList<Message>(pagerArr.length());

                for (int i = 0; i < pagerArr.length(); i++) {
                    JSONObject messageObj = pagerArr.getJSONObject(i);
                    Message msg = populateMessageThreadFromJSONObject(messageObj);

                    if (msg != null) {
                        messageList.add(msg);
                    }
                }
            }

        } catch (JSONException e) {
            LogAdapter.trace("processGetThreadsJSONResponse", e);
        }

        return messageList;
    }
    
    /**
     * Tags arrive in a "message-thread" array and go through the thread parser, so each entry is
     * filled from its "latest-pager".
     */
    private ArrayList<Message> processGetTagsJSONResponse(JSONObject responseObj) {
        ArrayList<Message> messageList = null;
        try {

        	String mesgType = responseObj.getString("message-type");
            if (mesgType != null && mesgType.equals("get-message-tags-response")) {

                JSONObject bodyObj = responseObj
                        .getJSONObject("message-body");
                JSONArray pagerArr = bodyObj.getJSONArray("message-thread");

                messageList = new ArrayList<Message>(pagerArr.length());

                for (int i = 0; i < pagerArr.length(); i++) {
                    JSONObject messageObj = pagerArr.getJSONObject(i);
                    Message msg = populateMessageThreadFromJSONObject(messageObj);

                    if (msg != null) {
                        messageList.add(msg);
                    }
                }
            }

        } catch (JSONException e) {
            LogAdapter.trace("processGetTagsJSONResponse", e);
        }

        return messageList;
    }
    
    /**
     * Fill the Message object from the JSON representation.
     * 
     * @param messageObj the json representation of the message
     * @return Returns the filled Message object. 
     * @throws JSONException If json data is not valid
     */
    private Message populateMessageFromJSONObject(JSONObject messageObj) throws JSONException {

    	// optString, optInt and optLong give "", 0 and 0 for missing keys, so absent scalar fields
    	// never throw. "optional-value" and "to-user-list" are read with getJSONObject and
    	// getJSONArray, so they must exist or the whole message fails with JSONException.
    	Message message = new Message();
        message.setId(messageObj.optString("pager-id"));
        message.setThreadId(messageObj.optString("thread-id"));
        message.setEscalationFlag(messageObj.optInt("escalation-flag"));
        message.setSenderId(messageObj.optString("pager-sender"));
        message.setSenderFirstName(messageObj.optString("first-name"));
        message.setSenderLastName(messageObj.optString("last-name"));
        message.setSenderHospital(messageObj.optString("hospital-name"));
        message.setSenderDepartment(messageObj
        			.optString("department"));
        message.setSenderLocation(messageObj
                .optString("location"));
        message.setSenderRole(messageObj.optString("role"));
        message.setSenderPractice(messageObj.optString("practice"));
        message.setSenderTitle(messageObj.optString("title"));
        message.setMessage(messageObj
                    .optString("message"));
        message.setPriority(messageObj
                .optString("pager-priority"));
        message.setDeleteStatus(messageObj
                .optInt("isDeleted"));
        message.setExpiryDate(messageObj
                .optLong("expiry-date"));
        message.setServerTime(messageObj.optLong("message-time"));
        message.setSenderPhoneNumber(messageObj.optString("phone-number"));
        String readFlag = messageObj.optString("readFlag");
        message.setGroupDetails(messageObj.optString("group-details"));
        message.setReplyPolicyPagerId(messageObj.optString("reply-policy-group-pagerId"));
        message.setPagerType(messageObj.optInt("pager-type"));
                    
        // Comparisons ignore case. ACCEPTED and DECLINED mark the message read and store the
        // matching response status. READ marks it read with MESSAGE_FAILED. Anything else,
        // including a missing flag (optString gives ""), leaves it unread. MESSAGE_FAILED is
        // stored whenever there is no accept or decline.
        if (readFlag.equalsIgnoreCase(MESSAGE_ACCEPTED)) {
            message.setLocalReadFlag(MESSAGE_READ);
            message.setResponseStatus(MESSAGE_RESPONSE_ACCEPTED);
        } else if (readFlag.equalsIgnoreCase(MESSAGE_DECLINED)) {
            message.setLocalReadFlag(MESSAGE_READ);
            message.setResponseStatus(MESSAGE_RESPONSE_DECLINED);
        } else if (readFlag.equalsIgnoreCase(MESSAGE_READ_STR)) {
            message.setLocalReadFlag(MESSAGE_READ);
            message.setResponseStatus(MESSAGE_FAILED);
        } else {
            message.setLocalReadFlag(MESSAGE_UNREAD);
            message.setResponseStatus(MESSAGE_FAILED);
        }
        
        try {
	        // A missing "label-list" throws and is caught here, giving an empty list. Only the
	        // label ids are kept; "" and 0 fill the other ContactLabel arguments.
	        JSONArray labelArr = messageObj.getJSONArray("label-list");
	        ArrayList<ContactLabel> labelList = new ArrayList<ContactLabel>(labelArr.length());
	        for (int j = 0; j < labelArr.length(); j++) {
	            int labelId = labelArr.optInt(j);
	            labelList.add(new ContactLabel("", labelId, 0));
	        }
	        message.setLabelList(labelList);
        } catch (JSONException e) {
            LogAdapter.debug(TAG, "Label list is null");
            message.setLabelList(new ArrayList<ContactLabel>());
        }
        
        JSONObject optionalMsgObj = messageObj.getJSONObject("optional-value");

        // An empty or present-but-blank optional-value gives "" for the voice and image ids and a
        // null patient attachment.
        if (optionalMsgObj != null && optionalMsgObj.length() > 0) {

            JSONArray voiceFileArr = optionalMsgObj.optJSONArray("voiceFile");

            // Only the first entry of each attachment array is used.
            if(voiceFileArr != null && voiceFileArr.length() > 0) {
            	message.setVoiceMessageId(voiceFileArr.optString(0));
            } else {
            	message.setVoiceMessageId("");
            }
            
            JSONArray attachmentFileArr = optionalMsgObj.optJSONArray("attachmentFile");

            if(attachmentFileArr != null && attachmentFileArr.length() > 0) {
            	message.setImageAttId(attachmentFileArr.optString(0));
            } else {
            	message.setImageAttId("");
            }
            
            JSONArray patientAttachmentArr = optionalMsgObj.optJSONArray("patient-attachment");

            if(patientAttachmentArr != null && patientAttachmentArr.length() > 0){
                String patient = patientAttachmentArr.optString(0);
                // String.split drops trailing empty strings, so the field count varies with the
                // data. For example, "P|N|R|RN|L|T|O|M||" gives 8 entries, not 10, and
                // getEchartAttachment chooses the constructor from that count.
                String[] patientData = patient.split("\\|");
                EChartReportAttachment patientReportAttachment = getEchartAttachment(patientData);
                message.setPatientReportAttachment(patientReportAttachment);
                
            } else{
                message.setPatientReportAttachment(null);
            }
            
            JSONArray meetingAttachmentArr = optionalMsgObj.optJSONArray("meeting-attachment");

            if(meetingAttachmentArr != null && meetingAttachmentArr.length() > 0){
            	
                String meetingDetails = meetingAttachmentArr.optString(0);
                String[] details = meetingDetails.split("\\|");
                // Meeting details need more than 7 "|" fields, in the order sendMessage writes
                // them: type, access number, conference id, admin pin, party pin, start, end,
                // conference type. Index 0 must be an integer and indices 5 and 6 must be longs.
                // With 7 or fewer fields the meeting is left unset. For example,
                // "1|acc|conf|ap|pp|1000|2000|t" has 8 fields and is accepted.
                if(details.length > 7) {
                    message.setMeetingDetails(new MyMeeting(
    						Integer.valueOf(details[0]).intValue(),
    						details[1],
    						details[2],
    						details[3],
    						details[4],
    						Long.parseLong(details[5]),
    						Long.parseLong(details[6]),
    						details[7]));
                }                
            } else{
                message.setMeetingDetails(null);
            }
            
        } else {
        	message.setVoiceMessageId("");
        	message.setImageAttId("");
        	message.setPatientReportAttachment(null);
        }
        
        // A missing or empty "message_tag_list" gives an empty list, never null.
        JSONArray sentSMSMsgArr = messageObj.optJSONArray("message_tag_list");
        ArrayList<String> listTag = null;
        if(sentSMSMsgArr != null && sentSMSMsgArr.length() != 0) {
	        listTag = new ArrayList<String>(sentSMSMsgArr.length());
	        for(int j = 0; j < sentSMSMsgArr.length(); j++) {
	        	listTag.add(sentSMSMsgArr.optString(j));
	        }
        } else {
        	listTag = new ArrayList<String>(0);
        }
        message.setTagList(listTag);

        ArrayList<MessageAddress> toUserList = new ArrayList<MessageAddress>();
        JSONArray toUserArr = messageObj
                                .getJSONArray("to-user-list");

        // A message with no recipients is discarded: null is returned and the callers skip it.
        if(toUserArr.length() == 0) {
        	return null;
        }
        
        for (int j = 0; j < toUserArr.length(); j++) {
            JSONObject toUserObj = toUserArr.getJSONObject(j);
            toUserList.add(new MessageAddress(toUserObj
                    .optString("to-user-id"), toUserObj
                    .optString("title"), toUserObj
                    .optString("first-name"), toUserObj
                    .optString("last-name"), toUserObj
                    .optString("practice") , toUserObj
                    .optString("role"), toUserObj
                    .optString("department") , toUserObj
                    .optString("location"), toUserObj
                    .optString("hospital-name"), toUserObj
                    .optLong("avatar-last-updated-time"), toUserObj
                    .optString("status"), toUserObj
                    .optLong("lastModifiedTime")));
        }
        message.setToUserList(toUserList);
        
        // Sender ids that start with BROADCAST_USER_ID (so "noreply-x" matches as well) are shown
        // under BROADCAST_USER_NAME, with the other sender fields blanked.
        if(message.getSenderId().startsWith(MessageAdapter.BROADCAST_USER_ID)) {
        	message.setSenderFirstName("");
        	message.setSenderLastName(MessageAdapter.BROADCAST_USER_NAME);
        	message.setSenderHospital("");
        	message.setSenderDepartment("");
        	message.setSenderLocation("");
        	message.setBroadcastMsgStatus(true);
        	}
        return message;
    }

    /**
     * Builds the patient report attachment from the "|" separated fields;
     * the field count decides which fields are present.
     */
    private EChartReportAttachment getEchartAttachment(String[] details) {
        EChartReportAttachment patientReportAttachment = null;
        // Fewer than 4 fields return null. With 4 to 7 fields, index 0 comes first, then "", then
        // indices 1 onward, with "" for whatever is missing. With 8 or 9 fields the result is the
        // same, because index 8 (the slot sendMessage leaves empty) is never read. From 10 fields
        // up, index 9 is used and anything after it is ignored.
        if (details.length == 4) {
            patientReportAttachment = new EChartReportAttachment(details[0], "", details[1], details[2], details[3], "", "", "", "");
        } else if(details.length == 5) {
            patientReportAttachment = new EChartReportAttachment(details[0], "", details[1], details[2], details[3], details[4], "", "", "");
        } else if(details.length == 6) {
            patientReportAttachment = new EChartReportAttachment(details[0], "", details[1], details[2], details[3], details[4], details[5], "", "");
        } else if(details.length == 7) {
            patientReportAttachment = new EChartReportAttachment(details[0], "", details[1], details[2], details[3], details[4], details[5], details[6], "");
        } else if(details.length == 8) {
            patientReportAttachment = new EChartReportAttachment(details[0], details[7], details[1], details[2], details[3], details[4], 
            		details[5], details[6], "");
        } else if(details.length == 9) {
        	patientReportAttachment = new EChartReportAttachment(details[0], details[7], details[1], details[2], details[3], details[4], 
            		details[5], details[6], "");        	
        } else if(details.length >= 10) {      // Includes the VisiDevice field.
        	patientReportAttachment = new EChartReportAttachment(details[0], details[7], details[1], details[2], details[3], details[4], 
            		details[5], details[6], details[9]);
        }
		return patientReportAttachment;
	}

	/**
     * Fill the Message object from the JSON representation.
     * 
     * @param messageObj the json representation of the message
     * @return Returns the filled Message object. 
     * @throws JSONException If json data is not valid
     * 
     */
    private Message populateMessageThreadFromJSONObject(JSONObject messageObj) throws JSONException {

    	Message message = new Message();
        
    	// Thread-level fields are read first. The "latest-pager" fallbacks further down only
    	// replace a value that came back null, or a pager-type of 0, which is what optInt gives
    	// for a missing key.
    	message.setThreadId(messageObj.optString("thread-id"));
    	message.setEscalationFlag(messageObj.optInt("escalation-flag"));
        message.setGroupDetails(messageObj.optString("group-details"));
        message.setReplyPolicyPagerId(messageObj.optString("reply-policy-group-pagerId"));
        message.setPagerType(messageObj.optInt("pager-type"));
        
        // "latest-pager" must exist, or JSONException is thrown. If it is empty, the Message
        // carries only the thread-level fields, and in that case it is never null.
        JSONObject messageBodyObj = messageObj.getJSONObject("latest-pager");
        	
        if (messageBodyObj != null && messageBodyObj.length() > 0) {
        	    	
        	message.setSenderDepartment(messageBodyObj
        			.optString("department"));
        	
        	message.setExpiryDate(messageBodyObj
                    .optLong("expiry-date"));
        	message.setSenderFirstName(messageBodyObj.optString("first-name"));
        	message.setSenderHospital(messageBodyObj.optString("hospital-name"));
        	message.setDeleteStatus(messageBodyObj
                    .optInt("isDeleted"));
        	message.setArchivedThread(messageBodyObj.optInt("archived") == 1);
        	message.setSenderLastName(messageBodyObj.optString("last-name"));
        	message.setSenderLocation(messageBodyObj
                    .optString("location"));
        	message.setMessage(messageBodyObj
                    .optString("message"));
        	message.setServerTime(messageBodyObj.optLong("message-time"));
        	
        	if(message.getReplyPolicyPagerId() == null){
                message.setReplyPolicyPagerId(messageBodyObj.optString("reply-policy-group-pagerId"));
            }
            
            if(message.getGroupMessageDetails() == null){
                message.setGroupDetails(messageBodyObj.optString("group-details"));
            }

            if(message.getPagerType() ==0){
                message.setPagerType(messageBodyObj.optInt("pager-type"));
            }
        	
        	 JSONObject optionalMsgObj = messageBodyObj.getJSONObject("optional-value");
 	 
        	 if (optionalMsgObj != null && optionalMsgObj.length() > 0) {
        		 
 	             JSONArray voiceFileArr = optionalMsgObj.optJSONArray("voiceFile");

 	             if(voiceFileArr != null && voiceFileArr.length() > 0) {
	            	message.setVoiceMessageId(voiceFileArr.optString(0));
	              } else {
	              message.setVoiceMessageId("");
	              }
	              
	              JSONArray attachmentFileArr = optionalMsgObj.optJSONArray("attachmentFile");

	              if(attachmentFileArr != null && attachmentFileArr.length() > 0) {
	            	message.setImageAttId(attachmentFileArr.optString(0));
	              } else {
	            	message.setImageAttId("");
	              }
	              
	              JSONArray patientAttachmentArr = optionalMsgObj.optJSONArray("patient-attachment");
	              if(patientAttachmentArr != null && patientAttachmentArr.length() > 0){
	                String patient = patientAttachmentArr.optString(0);

                    String[] patientData = patient.split("\\|");
                    EChartReportAttachment patientReportAttachment = getEchartAttachment(patientData);
	                  message.setPatientReportAttachment(patientReportAttachment);
	                  
	              } else{
	                  message.setPatientReportAttachment(null);
	              }
	              
	              JSONArray meetingAttachmentArr = optionalMsgObj.optJSONArray("meeting-attachment");
	              
	              if(meetingAttachmentArr != null && meetingAttachmentArr.length() > 0){
	              	
	                  String meetingDetails = meetingAttachmentArr.optString(0);
	                  String[] details = meetingDetails.split("\\|");
	                  // Here, a type or time that is not a number is logged and the meeting is
	                  // left unset, instead of NumberFormatException leaving the method.
	                  try{    
	                      if(details.length > 7) {
	                      	message.setMeetingDetails(new MyMeeting(
	      						Integer.valueOf(details[0]).intValue(),
	      						details[1],
	      						details[2],
	      						details[3],
	      						details[4],
	      						Long.parseLong(details[5]),
	      						Long.parseLong(details[6]),
	      						details[7]));
	      				  }
	                  }catch(NumberFormatException e){
	                  	LogAdapter.trace("Could not parse Meeting attachment", e);
	                  }                
	              } else{
	                  message.setMeetingDetails(null);
	              }
	              
             } else {
            	message.setVoiceMessageId("");
            	message.setImageAttId("");
            	message.setPatientReportAttachment(null);
             }
        	
        	
        	message.setId(messageBodyObj
                    .optString("pager-id"));
             message.setPriority(messageBodyObj
                    .optString("pager-priority"));
             message.setSenderId(messageBodyObj
                    .optString("pager-sender"));
             message.setSenderPhoneNumber(messageBodyObj
                     .optString("phone-number"));
             
             // Messages sent by this device (sender equal to mSender, ignoring case) are always
             // marked read, and their response status is not set.
             if(message.getSenderId().equalsIgnoreCase(mSender)){
                 message.setLocalReadFlag(MESSAGE_READ);
             }else{
	             String readFlag = messageBodyObj.optString("readFlag");
	 	                    
	             if (readFlag.equalsIgnoreCase(MESSAGE_ACCEPTED)) {
	                 message.setLocalReadFlag(MESSAGE_READ);
	                 message.setResponseStatus(MESSAGE_RESPONSE_ACCEPTED);
	             } else if (readFlag.equalsIgnoreCase(MESSAGE_DECLINED)) {
	                 message.setLocalReadFlag(MESSAGE_READ);
	                 message.setResponseStatus(MESSAGE_RESPONSE_DECLINED);
	             } else if (readFlag.equalsIgnoreCase(MESSAGE_READ_STR)) {
	                 message.setLocalReadFlag(MESSAGE_READ);
	                 message.setResponseStatus(MESSAGE_FAILED); 
	             } else if (readFlag.equalsIgnoreCase(MESSAGE_CANNOT_DELIVERED)) {
	                 message.setLocalReadFlag(MESSAGE_UNREAD);
	                 message.setResponseStatus(MESSAGE_FAILED); 
	             } else if (readFlag.equalsIgnoreCase(MESSAGE_TO_BE_DELIVERED) || readFlag.equalsIgnoreCase("To Be Delivered")) {
	                 message.setToBeDelivered(true);
	                 message.setLocalReadFlag(MESSAGE_UNREAD);
	                 message.setResponseStatus(MESSAGE_FAILED);
	             } else {
	                 message.setLocalReadFlag(MESSAGE_UNREAD);
	                 message.setResponseStatus(MESSAGE_FAILED);
	             }
	             
             }
             
             
             message.setSenderRole(messageBodyObj.optString("role"));
             message.setSenderPractice(messageBodyObj.optString("practice"));
             message.setSenderTitle(messageBodyObj.optString("title"));
             try {
	             JSONArray labelArr = messageBodyObj.getJSONArray("label-list");
	             ArrayList<ContactLabel> labelList = new ArrayList<ContactLabel>(labelArr.length());
	 	            for (int j = 0; j < labelArr.length(); j++) {
	                    int labelId = labelArr.optInt(j);
	                    labelList.add(new ContactLabel("", labelId, 0));
	                }
	                message.setLabelList(labelList);
             } catch (JSONException e) {
                 LogAdapter.debug(TAG, "Label list is null");
                 message.setLabelList(new ArrayList<ContactLabel>());
             }
             
             JSONArray sentSMSMsgArr = messageBodyObj.optJSONArray("message_tag_list");
             ArrayList<String> listTag = null;
             if(sentSMSMsgArr != null && sentSMSMsgArr.length() != 0) {
 	            listTag = new ArrayList<String>(sentSMSMsgArr.length());
 	            for(int j = 0; j < sentSMSMsgArr.length(); j++) {
 	            	listTag.add(sentSMSMsgArr.optString(j));
 	            }
             } else {
             	listTag = new ArrayList<String>(0);
             }
             message.setTagList(listTag);
 	    
 	        ArrayList<MessageAddress> toUserList = new ArrayList<MessageAddress>();
 	        JSONArray toUserArr = messageBodyObj
 	                                .getJSONArray("to-user-list");

 	         if(toUserArr.length() == 0) {
 	        	return null;
 	        }
 	        
 	        for (int j = 0; j < toUserArr.length(); j++) {
 	            JSONObject toUserObj = toUserArr.getJSONObject(j);
 	            toUserList.add(new MessageAddress(toUserObj
 	                    .optString("to-user-id"), toUserObj
 	                    .optString("title"), toUserObj
 	                    .optString("first-name"), toUserObj
 	                    .optString("last-name"), toUserObj
 	                    .optString("practice") , toUserObj
 	                    .optString("role"), toUserObj
 	                    .optString("department") , toUserObj
 	                    .optString("location"), toUserObj
 	                    .optString("hospital-name"), toUserObj
 	                    .optLong("avatar-last-updated-time"), toUserObj
 	                    .optString("status"), toUserObj
 	                    .optLong("lastModifiedTime")));
 	            
 	            // Status and response time are overwritten for each recipient. With recipients A,
 	            // B and C, the message keeps C's values.
 	            message.setMessageStatus(toUserObj.optString("status"));
 	            message.setResponseTime(toUserObj.optLong("lastModifiedTime"));
 	        }
 	        message.setToUserList(toUserList);
	        
	        if(message.getSenderId().startsWith(MessageAdapter.BROADCAST_USER_ID)) {
	        	message.setSenderTitle("");
	        	message.setSenderFirstName("");
	        	message.setSenderLastName(MessageAdapter.BROADCAST_USER_NAME);
	        	message.setSenderHospital("");
	        	message.setSenderRole(""); 
	        	message.setSenderPractice("");
	        	message.setSenderDepartment("");
	        	message.setSenderLocation("");
	        	message.setBroadcastMsgStatus(true);
	        }
        }
        return message;
    }
    
    /**
     * Fill the Message object of a thread conversation from the JSON representation.
     * 
     * @param messageObj the json representation of the message
     * @return the filled Message object, or null if it has no recipients.
     * @throws JSONException If json data is not valid
     */
    private Message populateThreadConversationFromJSONObject(JSONObject messageObj) throws JSONException {
    	// Uses the same field rules as populateMessageFromJSONObject. In addition, messages from
    	// this device count as read, and the last recipient's status and time are copied onto the
    	// message. Returns null when to-user-list is empty.
    	Message message = new Message();
        
    	message.setThreadId(messageObj.optString("thread-id"));
    	message.setEscalationFlag(messageObj.optInt("escalation-flag"));
        message.setSenderDepartment(messageObj.optString("department"));
        message.setExpiryDate(messageObj.optLong("expiry-date"));
        message.setSenderFirstName(messageObj.optString("first-name"));
        message.setSenderHospital(messageObj.optString("hospital-name"));
        message.setDeleteStatus(messageObj.optInt("isDeleted"));
        message.setSenderLastName(messageObj.optString("last-name"));
        message.setSenderLocation(messageObj.optString("location"));
        
    	message.setMessage(messageObj.optString("message"));
    	message.setServerTime(messageObj.optLong("message-time"));
    	
    	JSONObject optionalMsgObj = messageObj.getJSONObject("optional-value");
	 	 
   	 if (optionalMsgObj != null && optionalMsgObj.length() > 0) {
   		 
	             JSONArray voiceFileArr = optionalMsgObj.optJSONArray("voiceFile");

	             if(voiceFileArr != null && voiceFileArr.length() > 0) {
           	message.setVoiceMessageId(voiceFileArr.optString(0));
             } else {
             message.setVoiceMessageId("");
             }
             
             JSONArray attachmentFileArr = optionalMsgObj.optJSONArray("attachmentFile");

             if(attachmentFileArr != null && attachmentFileArr.length() > 0) {
           	message.setImageAttId(attachmentFileArr.optString(0));
             } else {
           	message.setImageAttId("");
             }
             
             JSONArray patientAttachmentArr = optionalMsgObj.optJSONArray("patient-attachment");
             if(patientAttachmentArr != null && patientAttachmentArr.length() > 0){
               String patient = patientAttachmentArr.optString(0);
               String[] patientData = patient.split("\\|");
               EChartReportAttachment patientReportAttachment = getEchartAttachment(patientData);
               message.setPatientReportAttachment(patientReportAttachment);
               
             } else{
                 message.setPatientReportAttachment(null);
             }
             
             JSONArray meetingAttachmentArr = optionalMsgObj.optJSONArray("meeting-attachment");

             if(meetingAttachmentArr != null && meetingAttachmentArr.length() > 0){
             	
                 String meetingDetails = meetingAttachmentArr.optString(0);
                 String[] details = meetingDetails.split("\\|");
                 if(details.length > 7) {
           				message.setMeetingDetails(new MyMeeting(
       						Integer.valueOf(details[0]).intValue(),
       						details[1],
       						details[2],
       						details[3],
       						details[4],
       						Long.parseLong(details[5]),
       						Long.parseLong(details[6]),
       						details[7]));
   				 }
             } else{
                 message.setMeetingDetails(null);
             }
             
        } else {
        	message.setVoiceMessageId("");
        	message.setImageAttId("");
        	message.setPatientReportAttachment(null);
        }
         
         message.setId(messageObj.optString("pager-id"));
         message.setPriority(messageObj.optString("pager-priority"));
         message.setSenderId(messageObj.optString("pager-sender"));
         message.setSenderPhoneNumber(messageObj.optString("phone-number"));
         
         if(message.getSenderId().equalsIgnoreCase(mSender)){
             message.setLocalReadFlag(MESSAGE_READ);
         }else{
        	 // There is no CANNOT_BE_DELIVERED or TO_BE_DELIVERED branch here, so those flags fall
        	 // through to unread.
        	 String readFlag = messageObj.optString("readFlag");
        	 if (readFlag.equalsIgnoreCase(MESSAGE_ACCEPTED)) {
                 message.setLocalReadFlag(MESSAGE_READ);
                 message.setResponseStatus(MESSAGE_RESPONSE_ACCEPTED);
             } else if (readFlag.equalsIgnoreCase(MESSAGE_DECLINED)) {
                 message.setLocalReadFlag(MESSAGE_READ);
                 message.setResponseStatus(MESSAGE_RESPONSE_DECLINED);
             } else if (readFlag.equalsIgnoreCase(MESSAGE_READ_STR)) {
                 message.setLocalReadFlag(MESSAGE_READ);
                 message.setResponseStatus(MESSAGE_FAILED); 
             }  else {
                 message.setLocalReadFlag(MESSAGE_UNREAD);
                 message.setResponseStatus(MESSAGE_FAILED);
             }
	         
         }
                       
         message.setSenderRole(messageObj.optString("role"));
         message.setSenderPractice(messageObj.optString("practice"));
         message.setSenderTitle(messageObj.optString("title"));
         try {
             JSONArray labelArr = messageObj.getJSONArray("label-list");
             ArrayList<ContactLabel> labelList = new ArrayList<ContactLabel>(labelArr.length());
 	            for (int j = 0; j < labelArr.length(); j++) {
                    int labelId = labelArr.optInt(j);
                    labelList.add(new ContactLabel("", labelId, 0));
                }
                message.setLabelList(labelList);
         } catch (JSONException e) {
             LogAdapter.debug(TAG, "Label list is null");
             message.setLabelList(new ArrayList<ContactLabel>());
         }
         
         JSONArray sentSMSMsgArr = messageObj.optJSONArray("message_tag_list");
         ArrayList<String> listTag = null;
         if(sentSMSMsgArr != null && sentSMSMsgArr.length() != 0) {
	            listTag = new ArrayList<String>(sentSMSMsgArr.length());
	            for(int j = 0; j < sentSMSMsgArr.length(); j++) {
	            	listTag.add(sentSMSMsgArr.optString(j));
	            }
         } else {
         	listTag = new ArrayList<String>(0);
         }
         message.setTagList(listTag);
 
        ArrayList<MessageAddress> toUserList = new ArrayList<MessageAddress>();
        JSONArray toUserArr = messageObj
                                .getJSONArray("to-user-list");

         if(toUserArr.length() == 0) {
        	return null;
        }
        
        for (int j = 0; j < toUserArr.length(); j++) {
            JSONObject toUserObj = toUserArr.getJSONObject(j);
            toUserList.add(new MessageAddress(toUserObj
                    .optString("to-user-id"), toUserObj
                    .optString("title"), toUserObj
                    .optString("first-name"), toUserObj
                    .optString("last-name"), toUserObj
                    .optString("practice") , toUserObj
                    .optString("role"), toUserObj
                    .optString("department") , toUserObj
                    .optString("location"), toUserObj
                    .optString("hospital-name"), toUserObj
                    .optLong("avatar-last-updated-time"), toUserObj
                    .optString("status"), toUserObj
                    .optLong("lastModifiedTime")));
            
            message.setMessageStatus(toUserObj.optString("status"));
            message.setResponseTime(toUserObj.optLong("lastModifiedTime"));
        }
        message.setToUserList(toUserList);
        
        if(message.getSenderId().startsWith(MessageAdapter.BROADCAST_USER_ID)) {
        	message.setSenderTitle("");
        	message.setSenderFirstName("");
        	message.setSenderLastName(MessageAdapter.BROADCAST_USER_NAME);
        	message.setSenderHospital("");
        	message.setSenderRole(""); 
        	message.setSenderPractice("");
        	message.setSenderDepartment("");
        	message.setSenderLocation("");
        	message.setBroadcastMsgStatus(true);
        }
        return message;
    }
    
    
    /**
     * Private utility function to convert the received message status report
     * response into collection of MessageStatusReport objects.
     * 
     * @param responseObj
     *            The MCS server response.
     * 
     * @return collection of MessageStatusReport objects.
     */
    private ArrayList<MessageStatusReport> processMessageStatusReportJSONResponse(
            JSONObject responseObj) {
        // One report is created per recipient, not per message: two messages with three recipients
        // each give six reports. Status, read and response report types are accepted. A different
        // type returns null, and a JSONException keeps the reports added so far.
        ArrayList<MessageStatusReport> reports = null;
        try {

            String mesgType = responseObj.getString("message-type");
            if (mesgType != null
                    && (mesgType.equals("pager-status-report")
                            || mesgType.equals("pager-read-report") 
                            || mesgType.equals("pager-response-report"))) {

                JSONObject bodyObj = responseObj
                        .getJSONObject("message-body");
                JSONArray detailArr = bodyObj.getJSONArray("message-detail");
                reports = new ArrayList<MessageStatusReport>(detailArr.length());

                for (int i = 0; i < detailArr.length(); i++) {
                    JSONObject detailObj = detailArr.getJSONObject(i);
                    // Report entries use "pagerPriority", not the "pager-priority" key read by the
                    // message parsers.
                    String id = detailObj.optString("pager-id");
                    String threadId= detailObj.optString("thread-id");
                    String priority = detailObj.optString("pagerPriority");
                    JSONArray recipientArr = detailObj
                            .getJSONArray("recipient-detail");

                    for (int j = 0; j < recipientArr.length(); j++) {
                        JSONObject recipientObj = recipientArr.getJSONObject(j);
                        
                        MessageStatusReport report = new MessageStatusReport(
                                id,
                                threadId,
                                priority,
                                recipientObj.optString("recipient-address"),
                                recipientObj.optString("title"),
                                recipientObj.optString("first-name"),
                                recipientObj.optString("last-name"),
                                recipientObj
                                        .optString("department"),
                                recipientObj.optString("practice"),
                                recipientObj.optString("role"),                                              
                                recipientObj.optString("location"),
                                recipientObj.optString("status"),
                                recipientObj.optLong("lastModifiedTime"),                               
                                recipientObj.optString("phone-number"),
                                 recipientObj.optString("hospital-name"));
                        reports.add(report);
                    }
                }
            }

        } catch (JSONException e) {
            LogAdapter.trace("processMessageStatusReportJSONResponse", e);
        }

        return reports;
    }

    
    /**
     * Private utility function to convert the received sent message response
     * into collections of Message and MessageStatusReport objects.
     * 
     * @param responseObj
     *            The MCS server response.
     *            @param messages
     *            		the collection of messages.
     * @param messageStatusReports
     *             the collection of message status reports.
     *            
     */
    private void processSentMessageJSONResponse(JSONObject responseObj,
    		ArrayList<Message> messages,
    		ArrayList<MessageStatusReport> messageStatusReports) {
        // Only status and read report types are handled; any other type leaves both lists
        // unchanged. Each detail entry adds one Message plus one report per recipient. A
        // JSONException stops partway through and keeps whatever was already added.
        try {
            String mesgType = responseObj.getString("message-type");
            if (mesgType != null
                    && (mesgType.equals("pager-status-report")
                            || mesgType.equals("pager-read-report"))) {

                JSONObject bodyObj = responseObj
                        .getJSONObject("message-body");
                JSONArray detailArr = bodyObj.getJSONArray("message-detail");
                
                for (int i = 0; i < detailArr.length(); i++) {
                    JSONObject messageObj = detailArr.getJSONObject(i);
                    
                    Message message =	populateSentMessageFromJSONObject(messageObj);
                    messages.add(message);
                    
                    String id = messageObj.optString("pager-id");
                    String threadId= messageObj.optString("thread-id");
                    String priority = messageObj.optString("pagerPriority");
                    JSONArray recipientArr = messageObj.getJSONArray("recipient-detail");

                    for (int j = 0; j < recipientArr.length(); j++) {
                        JSONObject recipientObj = recipientArr.getJSONObject(j);
                        
                        MessageStatusReport report = new MessageStatusReport(
                                id,
                                threadId,
                                priority,
                                recipientObj.optString("recipient-address"),
                                recipientObj.optString("title"),
                                recipientObj.optString("first-name"),
                                recipientObj.optString("last-name"),
                                recipientObj
                                        .optString("department"),
                                recipientObj.optString("practice"),
                                recipientObj.optString("role"),
                                recipientObj.optString("location"),                                              
                                recipientObj.optString("status"),
                                recipientObj.optLong("lastModifiedTime"),                               
                                recipientObj.optString("phone-number"),
                                 recipientObj.optString("hospital-name"));
                        
                        messageStatusReports.add(report);
                    }
                }
            }

        } catch (JSONException e) {
            LogAdapter.trace("processSentMessageJSONResponse", e);
        } 
        
    }

    /**
     * Populate the Message object which is fetched by sent message request.
     * 
     * @param messageObj
     * @return filled message object
     * @throws JSONException
     */
   private Message populateSentMessageFromJSONObject(JSONObject messageObj) throws JSONException {
	     // Sent messages use different keys: "sender", "messageText", "pagerPriority",
	     // "messageTime" and "optionalMessageValue", and the last of these must be present. This
	     // method never returns null, even when there are no recipients.
	     Message message = new Message();
	     message.setId(messageObj.optString("pager-id"));
	     message.setThreadId(messageObj.optString("thread-id"));
	     message.setSenderId(messageObj.optString("sender"));
	     message.setSenderFirstName(messageObj.optString("first-name"));
	     message.setSenderLastName(messageObj.optString("last-name"));
	     message.setSenderHospital(messageObj.optString("hospital-name"));
	     message.setSenderDepartment(messageObj
	    		 .optString("department"));
	     message.setSenderLocation(messageObj
	    		 .optString("location"));
	     message.setSenderRole(messageObj.optString("role"));
	     message.setMessage(messageObj.optString("messageText"));
	     message.setPriority(messageObj.optString("pagerPriority"));
	     message.setServerTime(messageObj.optLong("messageTime"));
	     message.setSenderPhoneNumber(messageObj.optString("phone-number"));
	     message.setGroupDetails(messageObj.optString("group-details"));
	     message.setReplyPolicyPagerId(messageObj.optString("reply-policy-group-pagerId"));
	     message.setPagerType(messageObj.optInt("pager-type"));
	     
	     JSONObject optionalMsgObj = messageObj.getJSONObject("optionalMessageValue");
	     if(message.getReplyPolicyPagerId() == null){
	         message.setReplyPolicyPagerId(messageObj.optString("reply-policy-group-pagerId"));
	     }
	     
	     if(message.getGroupMessageDetails() == null){
	         message.setGroupDetails(messageObj.optString("group-details"));
	     }

	     if(message.getPagerType() ==0){
	         message.setPagerType(messageObj.optInt("pager-type"));
	     }
	     
	     if (optionalMsgObj != null && optionalMsgObj.length() > 0) {

	         JSONArray voiceFileArr = optionalMsgObj.optJSONArray("voiceFile");

	         if(voiceFileArr != null && voiceFileArr.length() > 0) {
	         	message.setVoiceMessageId(voiceFileArr.optString(0));
	         } else {
	         	message.setVoiceMessageId("");
	         }
	         
	         JSONArray attachmentFileArr = optionalMsgObj.optJSONArray("attachmentFile");

	         if(attachmentFileArr != null && attachmentFileArr.length() > 0) {
	         	message.setImageAttId(attachmentFileArr.optString(0));
	         } else {
	         	message.setImageAttId("");
	         }
	         
	         JSONArray patientAttachmentArr = optionalMsgObj.optJSONArray("patient-attachment");

	         if(patientAttachmentArr != null && patientAttachmentArr.length() > 0){
	         	
	             String patient = patientAttachmentArr.optString(0);
	             
	             String[] details = patient.split("\\|");

                 EChartReportAttachment patientReportAttachment = getEchartAttachment(details);
				message.setPatientReportAttachment(patientReportAttachment);
	             
	         } else{
	             message.setPatientReportAttachment(null);
	         }
	         
	         JSONArray meetingAttachmentArr = optionalMsgObj.optJSONArray("meeting-attachment");

	         if(meetingAttachmentArr != null && meetingAttachmentArr.length() > 0){
	             String meetingDetails = meetingAttachmentArr.optString(0);
	             String[] details = meetingDetails.split("\\|");
	                 if(details.length > 7) {
	                 	message.setMeetingDetails(new MyMeeting(
								Integer.valueOf(details[0]).intValue(),
								details[1],
								details[2],
								details[3],
								details[4],
								Long.parseLong(details[5]),
								Long.parseLong(details[6]),
								details[7]));
	                 }              
	         } else{
	             message.setMeetingDetails(null);
	         }
	         
	    } else {
	    	message.setVoiceMessageId("");
	    	message.setImageAttId("");
	    	message.setPatientReportAttachment(null);
	    }
	    
	    JSONArray sentSMSMsgArr = messageObj.optJSONArray("message_tag_list");
    	ArrayList<String> listTag = null;
        if(sentSMSMsgArr != null && sentSMSMsgArr.length() != 0) {
	            listTag = new ArrayList<String>(sentSMSMsgArr.length());
	            for(int j = 0; j < sentSMSMsgArr.length(); j++) {
	            	listTag.add(sentSMSMsgArr.optString(j));
	            }
        } else {
        	listTag = new ArrayList<String>(0);
        }
        message.setTagList(listTag);
		
		return message;
	    
    }
    
    /**
     * Fetch encoded audio data for particular message from server.
     * 
     * @param attachmentName The attachment file name.
     * @param destinationFilePath The path to save to the file.
     * @param fileEncrypted Indicates whether destination file should be encrypted or not.
     * @throws IOException
     * @throws NetworkException
     */    
    public void downloadAudio(String attachmentName,
            String destinationFilePath,boolean fileEncrypted) throws NetworkException, IOException {

    	// A NetworkException from downloadFile propagates before any file is written. A write
    	// failure is logged, the destination file is deleted, and the IOException is rethrown.
    	String downloadUrl = mServer + this.getDownloadMessagePath() + "?fileName="
        + attachmentName + "&accountNo=" + mAccountNo;
        
        LogAdapter.debug(TAG, "download path: " + downloadUrl);
        
     	InputStream inStream = mNetworkAdapter.downloadFile(downloadUrl,
     				REQUEST_TIMEOUT);

        FileAdapter fAdapter = new FileAdapter(destinationFilePath);
        try {
        	if(fileEncrypted) {
        		fAdapter.writeToSecureFile(inStream);
        	} else {
        		fAdapter.writeToFile(inStream);
        	}
		} catch (IOException e) {
			LogAdapter.trace("Download attachment failed.",e);
			fAdapter.deleteFile();
			throw e;
		}
        
    }
    
    /**
     * Fetch encoded picture data for particular message attachment from server.
     * 
     * @param attachmentName The attachment file name.
     * @param destinationFilePath The path to save to the file.
     * @param compressFlag Whether compressed picture or not
     * @param fileEncrypted Indicates whether destination file should be encrypted or not.
     * @throws IOException
     * @throws NetworkException
     */    
    public void downloadPicture(String attachmentName,
            String destinationFilePath, boolean compressFlag, boolean fileEncrypted) throws NetworkException,
            IOException {

        // compressFlag is sent as 1 or 0. A failed write is handled the same way as in
        // downloadAudio.
        String downloadUrl = mServer + this.getDownloadMessagePath() + "?fileName="
                + attachmentName + "&accountNo=" + mAccountNo + "&compressFlag=" + (compressFlag? 1: 0);

        LogAdapter.debug(TAG,"attachment download path: " + downloadUrl);

        InputStream inStream = mNetworkAdapter.downloadFile(downloadUrl,
                REQUEST_TIMEOUT);

        FileAdapter fAdapter = new FileAdapter(destinationFilePath);
        try {
            if (fileEncrypted) {
                fAdapter.writeToSecureFile(inStream);
            } else {
                fAdapter.writeToFile(inStream);
            }
        } catch (IOException e) {
            LogAdapter.trace("Download attachment failed.", e);
            fAdapter.deleteFile();
            throw e;
        }

    }
    
    
    public void downloadPicture(String attachmentName,
            String destinationFilePath,boolean fileEncrypted) throws NetworkException,
            IOException {

        // The cold-feed image uses a fixed path and a lowercase "filename" parameter, with no
        // account number. A failed write is handled the same way as in downloadAudio.
        String downloadUrl = mServer + MCConstants.DOWNLOAD_COLD_FEED_IMAGE_PATH + "?filename="+attachmentName;
        LogAdapter.debug(TAG, "attachment download path: " + downloadUrl);

        InputStream inStream = mNetworkAdapter.downloadFile(downloadUrl,
                REQUEST_TIMEOUT);

        FileAdapter fAdapter = new FileAdapter(destinationFilePath);
        try {
            if (fileEncrypted) {
                fAdapter.writeToSecureFile(inStream);
            } else {
                fAdapter.writeToFile(inStream);
            }
        } catch (IOException e) {
            LogAdapter.trace("Download attachment failed.", e);
            fAdapter.deleteFile();
            throw e;
        }

    }
    
    /**
     * Acknowledge the message read by the user.
     * 
     * @param messageId The if of the message read by user.
     * @return true if it succeeds else false.
     * 
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException 
     */
    public boolean acknowledgeMessageRead(String messageId)
            throws NetworkException, IOException {

        JSONObject readAckReq = MessageRequests.getMessageReadAckJSONRequest(
                mAccountNo, mSender, mSessionId, messageId);

        LogAdapter.debug(TAG, "Read Ack Request: " + readAckReq.toString());

        boolean flag = false;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
                readAckReq, REQUEST_TIMEOUT);

        // Success is decided as in recallMessage: any non-empty response returns true.
        if (resp != null && resp.length() > 0) {
            LogAdapter.debug(TAG, "Read Ack Response: " + resp.toString());
            flag = true;
        }

        return flag;
    }
    
    /**
     * Acknowledge the thread read by the user.
     * 
     * @param threadList The ids of the threads read by user.
     * @return true if it succeeds else false.
     * 
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException 
     */
    public boolean acknowledgeThreadRead(ArrayList<String> threadList)
            throws NetworkException, IOException {

        JSONObject readAckReq = MessageRequests.getThreadReadAckJSONRequest(
                mAccountNo, mSender, mSessionId, threadList);

        LogAdapter.debug(TAG, "Thread Read Ack Request: " + readAckReq.toString());

        boolean flag = false;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
                readAckReq, REQUEST_TIMEOUT);

        // Success is decided as in recallMessage: any non-empty response returns true.
        if (resp != null && resp.length() > 0) {
            LogAdapter.debug(TAG, "Thread Read Ack Response: " + resp.toString());
            flag = true;
        }

        return flag;
    }


    
    /**
     * Acknowledge the response for the message.
     * 
     * @param messageId The if of the message read by user.
     * @param response The response for message
     * @return true if it succeeds else false.
     * 
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException 
     */
    public boolean acknowledgeMessageResponse(String messageId,String response)
            throws NetworkException, IOException {

        JSONObject responseAckReq = MessageRequests.getMessageResponseAckJSONRequest(
                mAccountNo, mSender, mSessionId, messageId, response);

        LogAdapter.debug(TAG, "Message Response Ack Request: " + responseAckReq.toString());

        boolean flag = false;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
                responseAckReq, REQUEST_TIMEOUT);

        // Success is decided as in recallMessage: any non-empty response returns true.
        if (resp != null && resp.length() > 0) {
            LogAdapter.debug(TAG, "Message Response Ack Response: " + resp.toString());
            flag = true;
        }

        return flag;
    }
    
   

    /**
     * Request server to delete the particular messages for the logged in user.
     * 
     * @param messageIds The ids of the messages.
     * @return true if it succeeds else false.
     * @throws NetworkException If communication with server fails.
     * @throws IOException 
     */
    public boolean deleteMessage(String[] messageIds)
    throws NetworkException, IOException {
    	
    	// Same request and result as deleteMessages.
    	return deleteMessages(messageIds);
    }
    
    /**
     * Request server to delete the list of messages for the logged in user.
     * 
     * @param messageIds The ids of the messages.
     * @return true if it succeeds else false.
     * @throws NetworkException If communication with server fails.
     * @throws IOException 
     */
    public boolean deleteMessages(String[] messageIds)
    throws NetworkException, IOException {
    	
        JSONObject deleteMsgReq = MessageRequests.getDeleteMessagesJSONRequest(
                mAccountNo, mSender, mSessionId, messageIds);

        LogAdapter.debug(TAG, "delete message Request: " + deleteMsgReq.toString());
        
        boolean flag = false;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
                deleteMsgReq, REQUEST_TIMEOUT);

        // Success is decided as in recallMessage: any non-empty response returns true.
        if (resp != null && resp.length() > 0) {
            LogAdapter.debug(TAG, "delete message Response: " + resp.toString());
            flag = true;
        }

        return flag;
    }

    /**
     * Request server to restore list of messages for the logged in user.
     * 
     * @param messageIds The ids of the messages.
     * @return true if it succeeds else false.
     * @throws NetworkException If communication with server fails.
     */
    public boolean restoreMessages(String[] messageIds)
            throws NetworkException, IOException {

        JSONObject restoreMsgReq = MessageRequests
                .getRestoreMessageJSONRequest(mAccountNo, mSender, mSessionId,
                        messageIds);

        LogAdapter.debug(TAG, "restore message Request: " + restoreMsgReq.toString());

        boolean flag = false;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
                restoreMsgReq, REQUEST_TIMEOUT);

        // Success is decided as in recallMessage: any non-empty response returns true.
        if (resp != null && resp.length() > 0) {
            LogAdapter.debug(TAG, "restore messsage Response: " + resp.toString());
            flag = true;
        }

        return flag;
    }
    
    /**
     * Request server to archive or unarchive a particular message thread.
     * 
     * @param msgIdToArchive
     *            The id of the message thread to archive.
     * @param isArchive
     *            The archive flag.
     * @return true if it succeeds else false.
     * @throws NetworkException
     *             If communication fails.
     */
    public boolean archiveMessageThread(String msgIdToArchive, boolean isArchive)
            throws NetworkException, IOException {

        JSONObject archiveMsgReq = MessageRequests
                .getArchiveMessagesJSONRequest(mAccountNo, mSender, mSessionId,
                        msgIdToArchive, isArchive);

        LogAdapter.debug(TAG, "Archive message Request: " + archiveMsgReq.toString());

        boolean flag = false;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
                archiveMsgReq, REQUEST_TIMEOUT);

        // Success is decided as in recallMessage: any non-empty response returns true.
        if (resp != null && resp.length() > 0) {
            LogAdapter.debug(TAG, "archive message Response: " + resp.toString());
            flag = true;
        }
        return flag;
    }
    
    /**
     * Fetch the all the templates from the server .
     * 
     * @return the templates, or null if the server gave no response.
     * @throws NetworkException If communication with server fails.
     * @throws IOException If there is I/O exception.
     */
    public ArrayList<MessageTemplate> fetchTemplates()
            throws NetworkException, IOException {

        JSONObject req = MessageRequests
                .getFetchTemplatesJSONRequest(mAccountNo, mSender, mSessionId);

        LogAdapter.debug(TAG, "get template Request: " + req.toString());

        ArrayList<MessageTemplate> templates = null;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer,
        		req, REQUEST_TIMEOUT);

        if (resp != null) {
            LogAdapter.debug(TAG, "get template response: " + resp.toString());
            templates = processFetchTemplatesJSONResponse(resp);
        }
        // Returns null only when no response object arrives.
        return templates;
    }

    /**
     * Private utility function to convert the received templates response
     * into collection of MessageTemplate objects.
     * 
     * @param responseObj
     *            The MCS server response.
     * 
     * @return collection of MessageTemplate objects.
     */
    private ArrayList<MessageTemplate> processFetchTemplatesJSONResponse(
            JSONObject responseObj) {
        // Never null. A wrong type or a missing "templates-list" gives an empty list, and a
        // JSONException midway keeps the templates read so far.
        ArrayList<MessageTemplate> tempaltes = new ArrayList<MessageTemplate>();
        try {

            String mesgType = responseObj.getString("message-type");
            if (mesgType != null && mesgType.equals("get_templates_response")) {
                JSONObject bodyObj = responseObj
                        .getJSONObject("message-body");
                
                JSONArray tempaltesArr = bodyObj.optJSONArray("templates-list");
                if(tempaltesArr!= null){
	                for (int i = 0; i < tempaltesArr.length(); i++) {
	                    JSONObject templateObj = tempaltesArr.getJSONObject(i);
	                    tempaltes.add(new MessageTemplate(templateObj
	                            .optString("template-id"),
	                            templateObj
	                                    .optString("template-text")));
	                }
                }
            }

        } catch (JSONException e) {
            LogAdapter.trace("processFetchTemplatesJSONResponse", e);
        }

        return tempaltes;
    }

    /**
     * This api is used for add template on the server .
     * 
     * @return String This will return the status of the add template request either success or failure.
     * @throws NetworkException If communication with server fails.
     * @throws IOException If there is I/O exception.
     */
    public String addTemplate(String templateId,String templateText)
            throws NetworkException, IOException {

        JSONObject req = MessageRequests.getAddTemplateJSONRequest(mAccountNo,
                mSender, mSessionId, templateId, templateText);

        LogAdapter.debug(TAG, "add templater request: " + req.toString());
        String status = null;
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer, req,
                REQUEST_TIMEOUT);

        if (resp != null) {
            LogAdapter.debug(TAG, "add templater response: " + resp.toString());
            // Null means no response, or a response that was not a Common-Response. Otherwise the
            // value is "success" or the server's reason.
            status = processCommonJSONResponse(resp);
        }

        return status;
    }

    /**
     * This api is used for delete template on the server .
     * 
     * @return String This will return the status of the delete template request either success or failure.
     * @throws NetworkException If communication with server fails.
     * @throws IOException If there is I/O exception.
     */
    public String deleteTemplate(String templateId) 
            throws NetworkException, IOException {

        JSONObject req = MessageRequests.getDeleteTemplateJSONRequest(
                mAccountNo, mSender, mSessionId, templateId);

        LogAdapter.debug(TAG, "delete template request: " + req.toString());
        String status = null;        
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer, req,
                REQUEST_TIMEOUT);

        if (resp != null) {
            LogAdapter.debug(TAG, "delete template response: " + resp.toString());
            status = processCommonJSONResponse(resp);
        }

        return status;
    }
    
    /**
     * This api is used to update the last-updated time stamp on the server .
     * 
     * @return String This will return the status of the TempletLUT request either success or failure.
     * @throws NetworkException If communication with server fails.
     * @throws IOException If there is I/O exception.
     */
    public String updateTemplateLUT(String templateId)
    		throws NetworkException, IOException {
    	
        JSONObject req = MessageRequests.getTempletLTURequest(
                mAccountNo, mSender, mSessionId, templateId);

        LogAdapter.debug(TAG, "templetLUT template request: " + req.toString());
        String status = null;        
        JSONObject resp = mNetworkAdapter.executeJSONRequest(mServer, req,
                REQUEST_TIMEOUT);

        if (resp != null) {
            LogAdapter.debug(TAG, "templetLUT template response: " + resp.toString());
            status = processCommonJSONResponse(resp);
        }

        return status;

    }

    
    /**
     * Private utility function to read the status from a common response.
     * 
     * @param responseObj
     *            The MCS server response.
     * 
     * @return "success", the status reason otherwise, or null for an
     *         unexpected response.
     */
    private String processCommonJSONResponse(JSONObject responseObj) {
    	// Returns "success" only for a Common-Response whose status is exactly "success". Any
    	// other status returns "status-reason", or "" if that key is missing. A different
    	// message-type or a missing status returns null.
    	String status = null;
        try {
            String mesgType = responseObj.getString("message-type");
            if (mesgType != null && mesgType.equals("Common-Response")) {
                JSONObject bodyObj = responseObj
                        .getJSONObject("message-body");
                String statusRes = bodyObj.getString("status");
                if(statusRes != null && statusRes.equals("success")) {
                	status = statusRes;
                } else {
                	status = bodyObj.optString("status-reason");
                }
            }
        } catch (JSONException e) {
            LogAdapter.trace("MessageAdapter: processCommonJSONResponse", e);
        }
        return status;
    }
    
    /**
     * Format the tag as per the server schema
     * 
     * @param tags
     *            List of tags
     * @return the formatted tags
     */
    protected static List<String> formatTags(ArrayList<String> tags) {
    	// A leading "#" becomes "type::" and a leading "*" becomes "mrn::"; other tags pass
    	// through unchanged. For example, "#lab" becomes "type::lab" and "*12345" becomes
    	// "mrn::12345". replaceFirst takes a regex, so "*" must be escaped while "#" needs no
    	// escape. The first match is always the leading character. A null list throws
    	// NullPointerException.
    	List<String> tagList = new ArrayList<String>();
    	for (String tag : tags) {
    		if(tag.startsWith("#")) {
    			tag="type::"+tag.replaceFirst("#", "");
    		}else if(tag.startsWith("*")) {
    			tag="mrn::"+tag.replaceFirst("\\*", "");
    		}
    		tagList.add(tag);
    	}
		return tagList;
	}
    

    /**
     * Fetches messages with the given ids in any delivery state from MSC server.
     * 
     * @return the corresponding messages present on server.
     * @throws NetworkException
     *             If communication with server does not succeed.
     * @throws IOException
     */
    public ArrayList<Message> fetchRepliedMessagesWithId(String[] messageIds) throws NetworkException, IOException {

        String[] status = new String[] { MESSAGE_TO_BE_DELIVERED,MESSAGE_DELIVERED,
        		MESSAGE_CANNOT_DELIVERED, MESSAGE_READ_STR,
                MESSAGE_ACCEPTED, MESSAGE_DECLINED, MESSAGE_NOT_IN_QUEUE };

        // Passes every state string so that each id comes back whatever its delivery state.
        return fetchMessages(0, 0, 0, status, messageIds,0,0);
    }
    
    
}
