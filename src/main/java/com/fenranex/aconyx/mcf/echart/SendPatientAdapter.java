/*
 * Sends two kinds of JSON requests to one server URL: a patient link message for a recipient, and
 * a clinician role self-assign status. Each method wraps the session id, account number and
 * username into a request object and serializes it with Gson using McfUtil's adapter factory. The
 * request is posted through NetworkAdapter and the reply is parsed into a response type. A
 * NetworkException is only logged and makes the method return null, while an IOException
 * propagates to the caller.
 */
package com.fenranex.aconyx.mcf.echart;

import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.echart.patientAttachment.request.MessageBody;
import com.fenranex.aconyx.mcf.echart.patientAttachment.request.PatientAttachmentFCM;
import com.fenranex.aconyx.mcf.echart.patientAttachment.request.PatientInfo;
import com.fenranex.aconyx.mcf.echart.selfAssignRequest.ResponseSelfAssign;
import com.fenranex.aconyx.mcf.echart.selfAssignRequest.SelfRoleRequest;
import com.fenranex.aconyx.mcf.fcm.sipStatus.commonResponse.CommonResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONObject;

public class SendPatientAdapter {

    private static final String TAG = "SipStatusAdaptor";
    /**
     * The 20 s limit is passed on each request, while the 5 s connection timeout goes to the
     * NetworkAdapter constructor.
     */
    private static final int REQUEST_TIMEOUT = 20 * 1000;
    private static final int CONNECTION_TIMEOUT = 5 * 1000;
    private final NetworkAdapter networkAdapter;
    private final String server;
    private final String accountNo;
    private final String username;
    private final String sessionID;

    public SendPatientAdapter(String server, String accountNo, String username, String sessionID) {
        // Strips a single trailing slash, so "host/api/" becomes "host/api" but "host/api//" keeps
        // one slash.
        if (server.endsWith("/")) {
            this.server = server.substring(0, server.length() - 1);
        } else {
            this.server = server;
        }
        this.accountNo = accountNo;
        this.username = username;
        this.sessionID = sessionID;
        networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
    }


    /**
     * Returns null when the request throws NetworkException or yields no response object.
     */
    public CommonResponse sendPatientLink(String patientIdLink, String messageTo) throws IOException {
        PatientAttachmentFCM patientAttachmentFCM = new PatientAttachmentFCM();

        patientAttachmentFCM.setSessionId(sessionID);
        patientAttachmentFCM.setAccountNo(accountNo);
        patientAttachmentFCM.setMessageFrom(username);

        PatientInfo patientInfo = new PatientInfo();
        patientInfo.setPatientIdLink(patientIdLink);

        MessageBody messageBody = new MessageBody();
        messageBody.setPatientInfo(patientInfo);
        messageBody.setMessageFrom(username);
        messageBody.setMessageTo(messageTo);

        patientAttachmentFCM.setMessageBody(messageBody);
        // The same millisecond value, as a decimal string, is sent as both the message timestamp
        // and the expiry date.
        long tsLong = System.currentTimeMillis();

        patientAttachmentFCM.setMessageTimestamp(tsLong + "");
        patientAttachmentFCM.setMessageExpiryDate(tsLong + "");

        // One Gson instance both builds the request tree and parses the reply, so the registered
        // adapter factory applies in both directions.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>()).create();
        JsonObject jsonObject = gson.toJsonTree(patientAttachmentFCM).getAsJsonObject();

        JSONObject responseObj = null;
        try {
            // Posts to the stored server URL itself, with no path appended.
            responseObj = networkAdapter.executeGSONRequest(server, jsonObject, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
            LogAdapter.debug(TAG, "sendPatientLink: " + e);
        }

        CommonResponse commonResponse = null;
        if (responseObj != null) {
            LogAdapter.debug(TAG, "sendPatientLink response received");
            commonResponse = gson.fromJson(responseObj.toString(), CommonResponse.class);
        }

        return commonResponse;
    }

    /**
     * The ClinicianRole is used directly as the message body, so the status and old role id set on
     * it are serialized as they stand.
     */
    public ResponseSelfAssign sendSelfRoleStatus(ClinicianRole clinicianRoleStatus) throws IOException {
        SelfRoleRequest selfRoleStatus = new SelfRoleRequest();

        selfRoleStatus.setSessionId(sessionID);
        selfRoleStatus.setAccountNo(accountNo);
        selfRoleStatus.setMessageFrom(username);
        selfRoleStatus.setMessageBody(clinicianRoleStatus);

        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>()).create();
        JsonObject jsonObject = gson.toJsonTree(selfRoleStatus).getAsJsonObject();

        JSONObject responseObj = null;
        try {
            responseObj = networkAdapter.executeGSONRequest(server, jsonObject, REQUEST_TIMEOUT);
        } catch (NetworkException e) {
            LogAdapter.debug(TAG, "sendSelfRoleStatus: " + e);
        }

        // Stays null on a NetworkException or when no response object is returned.
        ResponseSelfAssign commonResponse = null;
        if (responseObj != null) {
            LogAdapter.debug(TAG, "sendSelfRoleStatus response received");
            commonResponse = gson.fromJson(responseObj.toString(), ResponseSelfAssign.class);
        }

        return commonResponse;
    }

}
