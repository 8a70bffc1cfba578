/*
 * Sends workflow and assessment messages about a patient to one server address and hands the
 * parsed outcome to a caller-supplied callback. Each public method builds a request object stamped
 * with the stored session, account and user plus the current time, serializes it with Gson into a
 * form field named jsonRequest, and POSTs it asynchronously through WorkFlowService. The reply has
 * a fixed nine-character prefix dropped before Gson parses it into that method's response type.
 * The callback's success method runs only when the parsed message body reports status success; a
 * missing body, a missing message body, another status or a transport failure goes to onFailure
 * instead.
 */
package com.fenranex.aconyx.mcf.workflow;

import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.request.GetAssessmentRecordRequest;
import com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.response.GetAssessmentRecordResponse;
import com.fenranex.aconyx.mcf.workflow.getNotAssessedReason.request.GetNotAssessedReasonRequest;
import com.fenranex.aconyx.mcf.workflow.getNotAssessedReason.response.AssessedListResponse;
import com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.request.GetWorkflowAssessmentRequest;
import com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.response.WorkFlowAssessmentResponse;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.request.GetAssessWorkFlowsRequest;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.MessageBody;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.WorkFlowListResponse;
import com.fenranex.aconyx.mcf.workflow.setNotAssessedReason.request.SetNotAssessedReasonRequest;
import com.fenranex.aconyx.mcf.workflow.setNotAssessedReason.response.SetNotAssessedReasonResponse;
import com.fenranex.aconyx.mcf.workflow.submitWorkFlowRequest.request.SubmitWorkFlowRequest;
import com.fenranex.aconyx.mcf.workflow.submitWorkFlowRequest.response.SubmitWorkFlowResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Keeps the values that every request repeats in final fields, so one adapter serves a single
 * server, account, user and session, and a new session needs a new adapter.
 */
public class WorkFlowAdapter {
    private static final String TAG = WorkFlowAdapter.class.getSimpleName();
    /**
     * Compared with equalsIgnoreCase, so "SUCCESS" or "Success" in a reply also count as success.
     */
    public static final String SUCCESS = "success";

    /**
     * 5 * 1000 = 5000, the value handed to NetworkAdapter when it is created.
     */
    private static final int CONNECTION_TIMEOUT = 5 * 1000;
    private static final int REQUEST_TIMEOUT = 4 * CONNECTION_TIMEOUT;

    /**
     * Supplies both the Retrofit instance and the Gson used to serialize requests and parse
     * replies, so both directions follow the same Gson settings.
     */
    private final NetworkAdapter networkAdapter;
    private final String server;
    private final String accountNo;
    private final String username;
    private final String sessionID;

    /**
     * Only one trailing slash is removed: "x/" becomes "x", while "x//" becomes "x/".
     */
    public WorkFlowAdapter(String server, String accountNo, String username, String sessionID) {
        if (server.endsWith("/")) {
            this.server = server.substring(0, server.length() - 1);
        } else {
            this.server = server;
        }

        this.accountNo = accountNo;
        this.username = username;
        this.sessionID = sessionID;

        // Created once per adapter and reused by every request this adapter sends.
        networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
    }

    public void getWorkFlows(final String patientID,
                             final WorkFlowDataSource.LoadWorkFlowsCallback callback) {
        // When no Retrofit instance is available the method returns without touching the callback,
        // so the caller gets neither a result nor onFailure.
        Retrofit retrofit = networkAdapter.getRetrofit(server);
        if (retrofit == null) {
            return;
        }

        // create builds a new service proxy on every call; nothing is cached between requests.
        WorkFlowService workFlowService = retrofit.create(WorkFlowService.class);
        GetAssessWorkFlowsRequest requestData = mapAssessWorkFlowObject(patientID);
        RequestBody requestBody = getRequestBody(requestData);
        // Every operation in this class goes through this same getWorkFlows endpoint on the same
        // URL; the operations differ only in the JSON carried in the jsonRequest field.
        Call<ResponseBody> getWorkFlowsResponseCall = workFlowService.getWorkFlows(server, requestBody);
        // enqueue returns at once; the outcome arrives later through one of the two methods below
        // on Retrofit's callback executor.
        getWorkFlowsResponseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                WorkFlowListResponse getWorkFlowsResponse =
                        getResponseBody(response, WorkFlowListResponse.class);
                // The checks short-circuit left to right, so getMessageBody is never called on a
                // null reply and getStatus never on a null message body.
                if (getWorkFlowsResponse == null || getWorkFlowsResponse.getMessageBody() == null
                        || !getWorkFlowsResponse.getMessageBody().getStatus().equalsIgnoreCase(SUCCESS)) {
                    callback.onFailure();
                    return;
                }

                MessageBody messageBody = getWorkFlowsResponse.getMessageBody();
                // On success both lists are delivered first and the percentage second, as the
                // string the server sent.
                callback.onWorkFlowLoaded(messageBody.getClinicalWorkflows(),
                        messageBody.getHistoricalWorkflows());
                callback.onPercentageUpdate(messageBody.getWorkflowPercentage());
            }

            // Retrofit calls this for transport problems such as no connection or a timeout;
            // replies with a non-2xx HTTP status reach onResponse instead and fail there through a
            // null body.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Fetches the reasons available for a patient's workflow, using the same build, send, parse
     * and status-check steps as getWorkFlows.
     */
    public void getNotAssessedReasons(String patientID, String workFlowId, final WorkFlowDataSource.LoadNotAssessedReasonsCallback callback) {
        Retrofit retrofit = networkAdapter.getRetrofit(server);
        if (retrofit == null) {
            return;
        }

        WorkFlowService workFlowService = retrofit.create(WorkFlowService.class);
        GetNotAssessedReasonRequest requestData = mapGetNotAssessedReasonRequestObject(patientID, workFlowId);
        RequestBody requestBody = getRequestBody(requestData);
        Call<ResponseBody> getResponseCall = workFlowService.getWorkFlows(server, requestBody);
        getResponseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                AssessedListResponse getResponse =
                        getResponseBody(response, AssessedListResponse.class);
                if (getResponse == null || getResponse.getMessageBody() == null || !getResponse.getMessageBody().getStatus().equalsIgnoreCase(SUCCESS)) {
                    callback.onFailure();
                    return;
                }
                // The list is passed on exactly as parsed; if the reply lacks that field, Gson
                // leaves it null and null is delivered.
                callback.onReasonsLoaded(getResponse.getMessageBody().getReasons());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Requests an assessment question for a patient's workflow; questionId, assessmentId and
     * result all go into the request body, and the single parsed AssessmentQuestion is returned
     * through the callback.
     */
    public void getWorkflowAssessmentQuestion(String patientId, String workflowId, String questionId, long assessmentId, String result, final WorkFlowDataSource.GetWorkflowAssessmentCallback callback) {
        Retrofit retrofit = networkAdapter.getRetrofit(server);
        if (retrofit == null) {
            return;
        }

        WorkFlowService workFlowService = retrofit.create(WorkFlowService.class);
        GetWorkflowAssessmentRequest requestData = mapGetWorkflowAssessmentRequestObject(patientId, workflowId, questionId, assessmentId, result);
        RequestBody requestBody = getRequestBody(requestData);
        Call<ResponseBody> getResponseCall = workFlowService.getWorkFlows(server, requestBody);
        getResponseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                WorkFlowAssessmentResponse getResponse =
                        getResponseBody(response, WorkFlowAssessmentResponse.class);
                if (getResponse == null || getResponse.getMessageBody() == null || !getResponse.getMessageBody().getStatus().equalsIgnoreCase(SUCCESS)) {
                    callback.onFailure();
                    return;
                }
                callback.onQuestionLoaded(getResponse.getMessageBody().getAssessmentQuestion());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }


    /**
     * Fetches the recorded question answers for a patient's workflow and passes the parsed list to
     * onQuestionAnswers.
     */
    public void getAssessmentRecord(String patientID, String workFlowId, final WorkFlowDataSource.GetAssessmentRecordResponseCallback callback) {
        Retrofit retrofit = networkAdapter.getRetrofit(server);
        if (retrofit == null) {
            return;
        }

        WorkFlowService workFlowService = retrofit.create(WorkFlowService.class);
        GetAssessmentRecordRequest requestData = mapGetAssessmentRecordRequestObject(patientID, workFlowId);
        RequestBody requestBody = getRequestBody(requestData);
        Call<ResponseBody> getResponseCall = workFlowService.getWorkFlows(server, requestBody);
        getResponseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                GetAssessmentRecordResponse getResponse =
                        getResponseBody(response, GetAssessmentRecordResponse.class);
                if (getResponse == null || getResponse.getMessageBody() == null || !getResponse.getMessageBody().getStatus().equalsIgnoreCase(SUCCESS)) {
                    callback.onFailure();
                    return;
                }
                callback.onQuestionAnswers(getResponse.getMessageBody().getAssessmentQuestionAnswer());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Submits a patient's workflow; a success reply carries no data to the caller, only the
     * onSubmit signal.
     */
    public void submitWorkFlow(String patientID, String workFlowId, final WorkFlowDataSource.SubmitWorkflowCallback callback) {
        Retrofit retrofit = networkAdapter.getRetrofit(server);
        if (retrofit == null) {
            return;
        }

        WorkFlowService workFlowService = retrofit.create(WorkFlowService.class);
        SubmitWorkFlowRequest requestData = mapSubmitWorkFlowRequestObject(patientID, workFlowId);
        RequestBody requestBody = getRequestBody(requestData);
        Call<ResponseBody> getResponseCall = workFlowService.getWorkFlows(server, requestBody);
        getResponseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                SubmitWorkFlowResponse getResponse =
                        getResponseBody(response, SubmitWorkFlowResponse.class);
                if (getResponse == null || getResponse.getMessageBody() == null || !getResponse.getMessageBody().getStatus().equalsIgnoreCase(SUCCESS)) {
                    callback.onFailure();
                    return;
                }
                callback.onSubmit();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Sends the chosen not-assessed reason for a patient's workflow; success is reported through
     * onReasonsSet with no data.
     */
    public void setNotAssessedReasons(String patientID, String workFlowId, String reasonId, final WorkFlowDataSource.SetNotAssessedReasonCallback callback) {
        Retrofit retrofit = networkAdapter.getRetrofit(server);
        if (retrofit == null) {
            return;
        }

        WorkFlowService workFlowService = retrofit.create(WorkFlowService.class);
        SetNotAssessedReasonRequest requestData = mapSetNotAssessedReasonRequestObject(patientID, reasonId, workFlowId);
        RequestBody requestBody = getRequestBody(requestData);
        Call<ResponseBody> getResponseCall = workFlowService.getWorkFlows(server, requestBody);
        getResponseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                SetNotAssessedReasonResponse getResponse =
                        getResponseBody(response, SetNotAssessedReasonResponse.class);
                if (getResponse == null || getResponse.getMessageBody() == null || !getResponse.getMessageBody().getStatus().equalsIgnoreCase(SUCCESS)) {
                    callback.onFailure();
                    return;
                }
                callback.onReasonsSet();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Turns a raw reply into an instance of classType, returning null for any reply that cannot be
     * read, so every caller treats null as failure.
     */
    private <T> T getResponseBody(Response<ResponseBody> response, Class<T> classType) {
        // Retrofit leaves body() null for non-2xx replies, so those return null here.
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return null;
        }

        String responseString = null;
        try {
            // string() reads the whole body and closes it, so the body can only be read this once.
            responseString = responseBody.string();
            if (responseString == null) {
                return null;
            }

            //skip the first 9 characters before the JSON
            responseString = responseString.length() < 9 ? null : responseString.substring(9);
        } catch (IOException e) {
            // If reading fails, responseString is still null and the check below returns null.
            e.printStackTrace();
        }

        // Null here means the read failed or the reply was shorter than nine characters; a
        // 30-character reply instead leaves its last 21 characters for Gson.
        if (responseString == null) {
            return null;
        }

        // Gson fills fields of classType by matching JSON names, and any field missing from the
        // reply stays null.
        return networkAdapter.getGson().fromJson(responseString, classType);
    }

    /**
     * Wraps a request object as a form-encoded body with the single field jsonRequest, whose value
     * is the object's JSON text.
     */
    private RequestBody getRequestBody(Object reqObject) {
        JsonElement reqElement = networkAdapter.getGson().toJsonTree(reqObject);
        // getAsJsonObject requires the object to serialize to a JSON object; a null argument
        // becomes JsonNull and would make this call throw IllegalStateException.
        JsonObject reqObj = reqElement.getAsJsonObject();
        String reqJSON = reqObj.toString();
        return new FormBody.Builder().add("jsonRequest", reqJSON).build();
    }

    /**
     * Each map method fills the same header fields from the adapter's stored values and then sets
     * an operation-specific message body.
     */
    private GetAssessWorkFlowsRequest mapAssessWorkFlowObject(String patientId) {
        GetAssessWorkFlowsRequest requestObject = new GetAssessWorkFlowsRequest();
        requestObject.setSessionId(sessionID);
        requestObject.setAccountNo(accountNo);
        requestObject.setMessageFrom(username);
        // One clock reading feeds message id, timestamp and expiry, so all three carry the same
        // string, e.g. 12345 gives "12345" three times.
        long currentTime = System.currentTimeMillis();
        requestObject.setMessageId(currentTime + "");
        requestObject.setMessageTimestamp(currentTime + "");
        requestObject.setMessageExpiryDate(currentTime + "");

        // Written fully qualified because the imported MessageBody is the response class with the
        // same simple name.
        com.fenranex.aconyx.mcf.workflow.getWorkFlows.request.MessageBody messageBody =
                new com.fenranex.aconyx.mcf.workflow.getWorkFlows.request.MessageBody();
        messageBody.setPatientId(patientId);
        requestObject.setMessageBody(messageBody);
        return requestObject;
    }

    /**
     * Builds the not-assessed-reasons request, whose message body holds the patient id and
     * workflow id.
     */
    private GetNotAssessedReasonRequest mapGetNotAssessedReasonRequestObject(String patientId, String workFlowId) {
        GetNotAssessedReasonRequest requestObject = new GetNotAssessedReasonRequest();
        requestObject.setSessionId(sessionID);
        requestObject.setAccountNo(accountNo);
        requestObject.setMessageFrom(username);
        long currentTime = System.currentTimeMillis();
        requestObject.setMessageId(currentTime + "");
        requestObject.setMessageTimestamp(currentTime + "");
        requestObject.setMessageExpiryDate(currentTime + "");


        requestObject.setMessageBody(patientId, workFlowId);
        return requestObject;
    }

    /**
     * Builds the assessment-record request with the same header fields and a body holding patient
     * id and workflow id.
     */
    private GetAssessmentRecordRequest mapGetAssessmentRecordRequestObject(String patientId, String workFlowId) {
        GetAssessmentRecordRequest requestObject = new GetAssessmentRecordRequest();
        requestObject.setSessionId(sessionID);
        requestObject.setAccountNo(accountNo);
        requestObject.setMessageFrom(username);
        long currentTime = System.currentTimeMillis();
        requestObject.setMessageId(currentTime + "");
        requestObject.setMessageTimestamp(currentTime + "");
        requestObject.setMessageExpiryDate(currentTime + "");

        requestObject.setMessageBody(patientId, workFlowId);
        return requestObject;
    }

    /**
     * Builds the submit request; its body holds patient id and workflow id.
     */
    private SubmitWorkFlowRequest mapSubmitWorkFlowRequestObject(String patientId, String workFlowId) {
        SubmitWorkFlowRequest requestObject = new SubmitWorkFlowRequest();
        requestObject.setSessionId(sessionID);
        requestObject.setAccountNo(accountNo);
        requestObject.setMessageFrom(username);
        long currentTime = System.currentTimeMillis();
        requestObject.setMessageId(currentTime + "");
        requestObject.setMessageTimestamp(currentTime + "");
        requestObject.setMessageExpiryDate(currentTime + "");

        requestObject.setMessageBody(patientId, workFlowId);
        return requestObject;
    }

    /**
     * Builds the set-reason request with the usual header fields and a three-value message body.
     */
    private SetNotAssessedReasonRequest mapSetNotAssessedReasonRequestObject(String patientId, String workFlowId, String reason_id) {
        SetNotAssessedReasonRequest requestObject = new SetNotAssessedReasonRequest();
        requestObject.setSessionId(sessionID);
        requestObject.setAccountNo(accountNo);
        requestObject.setMessageFrom(username);
        long currentTime = System.currentTimeMillis();
        requestObject.setMessageId(currentTime + "");
        requestObject.setMessageTimestamp(currentTime + "");
        requestObject.setMessageExpiryDate(currentTime + "");

        requestObject.setMessageBody(patientId, workFlowId, reason_id);
        return requestObject;
    }

    /**
     * Builds the assessment-question request; here the workflow id goes into setMessageBody ahead
     * of the patient id.
     */
    private GetWorkflowAssessmentRequest mapGetWorkflowAssessmentRequestObject(String patientId, String workFlowId, String questionId, long assessmentId, String result) {
        GetWorkflowAssessmentRequest requestObject = new GetWorkflowAssessmentRequest();
        requestObject.setSessionId(sessionID);
        requestObject.setAccountNo(accountNo);
        requestObject.setMessageFrom(username);
        long currentTime = System.currentTimeMillis();
        requestObject.setMessageId(currentTime + "");
        requestObject.setMessageTimestamp(currentTime + "");
        requestObject.setMessageExpiryDate(currentTime + "");

        requestObject.setMessageBody(workFlowId, patientId, questionId, assessmentId, result);
        return requestObject;
    }
}
