/*
 * Sends SIP-status protocol messages (an init register, a register acknowledgement and a
 * call-start notification) to one server for a fixed account, session and user. Each method fills
 * a request model with the session, account and a sender, stamps it with the current time, turns
 * it into a Gson tree and posts it through the shared NetworkAdapter. The JSON reply is then
 * parsed into a CommonResponse. A NetworkException is logged and produces a null result, while
 * other IOExceptions reach the caller.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus;

import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.fcm.sipStatus.commonResponse.CommonResponse;
import com.fenranex.aconyx.mcf.fcm.sipStatus.initSipRegister.request.InitSipRegister;
import com.fenranex.aconyx.mcf.fcm.sipStatus.initSipRegister.request.MessageBody;
import com.fenranex.aconyx.mcf.fcm.sipStatus.notifyCall.request.CallNotifyRequest;
import com.fenranex.aconyx.mcf.fcm.sipStatus.notifyCall.request.MessageBodyCallNotifyRequest;
import com.fenranex.aconyx.mcf.fcm.sipStatus.sendSipRegister.request.ReceiverInfo;
import com.fenranex.aconyx.mcf.fcm.sipStatus.sendSipRegister.request.SendSipRegister;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class SipStatusAdaptor {
    private static final String TAG = "SipStatusAdaptor";
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int REQUEST_TIMEOUT = 20000;
    private final String server;
    private final String accountNo;
    private final String sessionID;
    private final String username;
    /**
     * One adapter, created with the connection timeout, is reused for every request this instance
     * sends.
     */
    private final NetworkAdapter networkAdapter;

    public SipStatusAdaptor(String server, String accountNo, String username, String sessionID) {
        // Only one trailing slash is removed: host/api/ becomes host/api, and host/api// becomes
        // host/api/.
        if(server.endsWith("/")) {
            this.server = server.substring(0, server.length() - 1);
        } else {
            this.server = server;
        }
        this.accountNo = accountNo;
        this.username = username;
        this.sessionID = sessionID;
        this.networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);

    }

    /**
     * Returns null when the network layer throws NetworkException or returns no JSON. Other
     * IOExceptions propagate to the caller.
     */
    public CommonResponse sendInitSipRegister(String receiverId) throws IOException {
        InitSipRegister initSipRegisterRequest = new InitSipRegister();
        initSipRegisterRequest.setSessionId(sessionID);
        initSipRegisterRequest.setAccountNo(accountNo);
        initSipRegisterRequest.setMessageFrom(username);
        MessageBody messageBody = new MessageBody();
        // The body names the receiver, while messageFrom carries this adaptor's own username.
        messageBody.setUserName(receiverId);
        initSipRegisterRequest.setMessageBody(messageBody);
        // One clock reading is shared by the id, timestamp and expiry, so all three strings are
        // equal.
        long currentTimeMillis = System.currentTimeMillis();
        initSipRegisterRequest.setMessageId(currentTimeMillis + "");
        initSipRegisterRequest.setMessageTimestamp(currentTimeMillis + "");
        initSipRegisterRequest.setMessageExpiryDate(currentTimeMillis + "");
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>())
                .create();
        
        JsonObject asJsonObject = gson.toJsonTree(initSipRegisterRequest).getAsJsonObject();
        JSONObject responseJson=null;
        try {
            responseJson = networkAdapter.executeGSONRequest(server,asJsonObject, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
            LogAdapter.debug(TAG,"sendInitSipRegister: "+e);
        }
        CommonResponse commonResponse=null;
        if(null != responseJson){
            LogAdapter.debug(TAG,"sendInitSipRegister response: "+responseJson.toString());
            // The Gson instance built for the request, including its registered adapter factory,
            // also parses the reply.
            commonResponse = gson.fromJson(responseJson.toString(),CommonResponse.class);
        }
        return commonResponse;
    }

    public CommonResponse sendSipRegisterAck(String receiverId, String receiverMobilecarePresence, String receiverSipStatus, boolean isComplete) throws IOException {
        SendSipRegister sendSipRegisterRequest = new SendSipRegister();
        sendSipRegisterRequest.setSessionId(sessionID);
        sendSipRegisterRequest.setAccountNo(accountNo);
        sendSipRegisterRequest.setMessageFrom(username);
        com.fenranex.aconyx.mcf.fcm.sipStatus.sendSipRegister.request.MessageBody messageBody = new com.fenranex.aconyx.mcf.fcm.sipStatus.sendSipRegister.request.MessageBody();
        // The roles here are reversed from the init request: the caller-passed id goes in as
        // dialler, and this adaptor's username becomes receiverId in receiverInfo.
        messageBody.setDialler(receiverId);

        ReceiverInfo receiverInfo = new ReceiverInfo();
        receiverInfo.setReceiverId(username);
        receiverInfo.setReceiverMobilecarePresence(receiverMobilecarePresence);
        receiverInfo.setReceiverSipStatus(receiverSipStatus);
        messageBody.setReceiverInfo(receiverInfo);

        sendSipRegisterRequest.setMessageBody(messageBody);
        // No message-id is set on this request. The timestamp and expiry share one clock reading.
        long currentTimeMillis = System.currentTimeMillis();
        sendSipRegisterRequest.setMessageTimestamp(currentTimeMillis + "");
        sendSipRegisterRequest.setMessageExpiryDate(currentTimeMillis + "");
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>())
                .create();
        
        JsonObject asJsonObject = gson.toJsonTree(sendSipRegisterRequest).getAsJsonObject();
        LogAdapter.debug(TAG,"sendSipRegisterAck: "+asJsonObject.toString());
        JSONObject responseJson=null;
        try {
            responseJson = networkAdapter.executeGSONRequest(server,asJsonObject, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
            LogAdapter.debug(TAG,"sendSipRegisterAck: "+e);
        }
        CommonResponse commonResponse=null;
        if(null != responseJson){
            LogAdapter.debug(TAG,"sendSipRegisterAck: "+responseJson.toString());
            commonResponse = gson.fromJson(responseJson.toString(),CommonResponse.class);
        }
        return commonResponse;
    }
    /**
     * Sends actionOnBehalf both as the sender and as the body's on-behalf field, with userIds as
     * the recipient list. This adaptor's username is not used here.
     */
    public CommonResponse sendNotifyCallStartRequest(String actionOnBehalf, List<String> userIds) throws IOException {
        CallNotifyRequest callNotifyRequest=new CallNotifyRequest();
        callNotifyRequest.setSessionId(sessionID);
        callNotifyRequest.setAccountNo(accountNo);
        callNotifyRequest.setMessageFrom(actionOnBehalf);
        long currentTimeMillis = System.currentTimeMillis();
        callNotifyRequest.setMessageId(currentTimeMillis + "");
        callNotifyRequest.setMessageTimestamp(currentTimeMillis + "");
        callNotifyRequest.setMessageExpiryDate(currentTimeMillis + "");
        MessageBodyCallNotifyRequest messageBody=new MessageBodyCallNotifyRequest();
        messageBody.setActionOnBehalf(actionOnBehalf);
        messageBody.setRecipients(userIds);
        callNotifyRequest.setMessageBody(messageBody);
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>())
                .create();
        JsonObject asJsonObject = gson.toJsonTree(callNotifyRequest).getAsJsonObject();
        LogAdapter.debug(TAG,"sendNotifyCallStartRequest: "+asJsonObject);
        JSONObject responseJson=null;
        try {
            responseJson = networkAdapter.executeGSONRequest(server,asJsonObject, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
            LogAdapter.debug(TAG,"sendNotifyCallStartRequest: "+e);
        }
        CommonResponse commonResponse=null;
        // The response is logged before the null check, so a failed call logs the text null and
        // the method returns null.
        LogAdapter.debug(TAG,"sendNotifyCallStartRequest response: "+responseJson);
        if(null != responseJson){
            commonResponse = gson.fromJson(responseJson.toString(),CommonResponse.class);
        }
        return commonResponse;
    }
}
