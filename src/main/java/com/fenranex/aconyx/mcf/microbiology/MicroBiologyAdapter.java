/*
 * Fetches a patient's microbiology data from a configured server and passes the result to a
 * LoadMicroBiologyCallback. getMicroBiology builds a request from the stored session, account and
 * user values plus the patient id and MRN. It serializes that request to JSON inside a form field
 * and POSTs it asynchronously to the server address itself. The first nine characters of the
 * response text are dropped, and Gson parses the rest into GetMicroBiologyResponse. Only a body
 * whose status equals "success", ignoring case, reaches onMicroBiologyLoaded; parse failures,
 * other statuses and network errors go to onFailure. The constructor's four values stay fixed for
 * the adapter's lifetime and are shared by every request.
 */
package com.fenranex.aconyx.mcf.microbiology;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.microbiology.request.GetMicroBiologyRequest;
import com.fenranex.aconyx.mcf.microbiology.response.GetMicroBiologyResponse;
import com.fenranex.aconyx.mcf.microbiology.response.MessageBody;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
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

public class MicroBiologyAdapter {

    /**
     * Compared ignoring case against the response body's status, so "SUCCESS" or "Success" also
     * counts as a successful load.
     */
    public static final String SUCCESS = "success";
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int REQUEST_TIMEOUT = 20000;
    private static final String TAG = "MicroBiologyAdapter";
    /**
     * Stored without a trailing slash; it is used both to obtain the Retrofit instance and as the
     * request URL.
     */
    private final String server;
    private final String accountNo;
    private final String username;
    private final String sessionID;

    private final NetworkAdapter networkAdapter;

    /**
     * Only one trailing slash is removed: "abc/" becomes "abc", while "abc//" becomes "abc/". A
     * null server throws NullPointerException at endsWith.
     */
    public MicroBiologyAdapter(String server, String accountNo, String username, String sessionID) {
        if (server.endsWith("/")) {
            this.server = server.substring(0, server.length() - 1);
        } else {
            this.server = server;
        }
        this.accountNo = accountNo;
        this.username = username;
        this.sessionID = sessionID;

        // One NetworkAdapter per adapter instance; its Gson both serializes requests and parses
        // responses, so both directions share one configuration.
        this.networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
    }

    /**
     * Returns at once; the outcome arrives later through callback, from Retrofit's callback
     * thread.
     */
    public void getMicroBiology(String patientId, String mrn, final LoadMicroBiologyCallback callback) {
        Retrofit retrofit = networkAdapter.getRetrofit(server);
        // When no Retrofit instance is available, the method returns here and neither callback
        // method runs.
        if (retrofit == null) return;

        MicroBiologyService service = retrofit.create(MicroBiologyService.class);
        RequestBody requestBody = getRequestBody(mapAssessWorkFlowObject(patientId, mrn));
        // The server string is passed as the @Url value, so the POST goes to that address directly
        // rather than to a path relative to a base URL.
        Call<ResponseBody> assessCall = service.getMicroBiology(server, requestBody);
        assessCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                GetMicroBiologyResponse microBiologyResponse = getResponseBody(response, GetMicroBiologyResponse.class);
                // The load fails on any of three conditions: a missing or unparsable body, a
                // missing message-body object, or a status other than "success" in any letter
                // case.
                if (microBiologyResponse == null || microBiologyResponse.getMessageBody() == null ||
                        !microBiologyResponse.getMessageBody().getStatus().equalsIgnoreCase(SUCCESS)) {
                    callback.onFailure();
                    return;
                }


                MessageBody body = microBiologyResponse.getMessageBody();
                callback.onMicroBiologyLoaded(body);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached on network errors or on exceptions while the call runs; the caller is
                // told before the details are logged, and the callback receives no cause.
                callback.onFailure();
                LogAdapter.debug(TAG, "onFailure() called with: call = [" + call + "], t = [" + t + "]");
            }
        });
    }

    /**
     * Reads the whole raw body as text, drops its first nine characters and lets Gson parse the
     * rest as classtype. Returns null when Retrofit gave no body (as it does for non-success HTTP
     * codes), when the text is shorter than nine characters, or when reading fails. For a
     * 12-character body, only characters 9 to 11 are parsed.
     */
    private <T> T getResponseBody(Response<ResponseBody> response, Class<T> classtype) {

        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return null;
        }

        String responseObject = null;
        try {
            String body = responseBody.string();
            // A body of exactly nine characters passes this check and leaves an empty string for
            // Gson.
            if (body == null || body.length() < 9) {
                return null;
            }
            // The first nine characters precede the JSON payload
            responseObject = body.substring(9);

        } catch (IOException e) {
            // A read failure leaves responseObject null, so the method returns null below instead
            // of throwing.
            e.printStackTrace();
        }

        if (responseObject == null) {
            return null;
        }
        return networkAdapter.getGson().fromJson(responseObject, classtype);
    }

    /**
     * Converts the object to a Gson tree and sends its compact JSON text as the single form field
     * jsonRequest, which the form encoder URL-encodes. getAsJsonObject throws if the object does
     * not serialize to a JSON object.
     */
    private RequestBody getRequestBody(Object obj) {

        JsonElement elem = networkAdapter.getGson().toJsonTree(obj);

        JsonObject objn = elem.getAsJsonObject();

        String requestParameter = objn.toString();

        return new FormBody.Builder().add("jsonRequest", requestParameter).build();
    }

    /**
     * Fills the envelope from the constructor's session, account and user values, and nests the
     * patient id and MRN in a request-side MessageBody.
     */
    private GetMicroBiologyRequest mapAssessWorkFlowObject(String patientId, String mrn) {

        GetMicroBiologyRequest request = new GetMicroBiologyRequest();
        request.setSessionId(sessionID);
        request.setAccountNo(accountNo);
        request.setMessageFrom(username);

        // One clock reading is reused, so the message id, timestamp and expiry date are the same
        // millisecond string; two calls within the same millisecond share a message id.
        long time = System.currentTimeMillis();
        request.setMessageId(time + "");
        request.setMessageTimestamp(time + "");
        request.setMessageExpiryDate(time + "");

        // Fully qualified because the response MessageBody is already imported under the same
        // simple name.
        com.fenranex.aconyx.mcf.microbiology.request.MessageBody messageBody = new com.fenranex.aconyx.mcf.microbiology.request.MessageBody();
        messageBody.setUserName(username);
        messageBody.setPatientId(patientId);
        messageBody.setMrn(mrn);

        request.setMessageBody(messageBody);
        return request;
    }
}
