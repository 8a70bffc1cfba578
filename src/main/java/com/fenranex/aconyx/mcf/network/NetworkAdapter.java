/*
 * Sends HTTP requests through OkHttp (JSON form posts, XML bodies, file upload and download, GET
 * and DELETE) and turns the replies into JSONObjects, strings or streams, reporting failures as
 * NetworkException codes. Each public method checks its inputs and calls a private
 * execute*WithTimeout helper. That helper enqueues an asynchronous OkHttp call and blocks on a
 * CountDownLatch until a NetworkResponse holder is filled, then the public method checks the
 * status code and reads the body. Clients come from getHttpClient, which builds one
 * certificate-pinned OkHttpClient per host and caches it in a static map shared by every adapter
 * instance. Most callers retry once when a helper rethrows an SSLException, and POSTs sent through
 * executePostWithTimeout can be redirected by a system property.
 */
package com.fenranex.aconyx.mcf.network;

import android.net.Uri;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.SPConstants;
import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.file.FileAdapter;
import com.fenranex.aconyx.mcf.util.DevUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.MyOkHostnameVerifier;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Each instance holds its own two timeouts and lazily builds one Retrofit and one Gson. The HTTP
 * clients are shared across instances through the static cache, so the first instance to reach a
 * host fixes that client's timeouts.
 */
public class NetworkAdapter {

    private static final String TAG = "NetworkAdapter";
    /**
     * 120 * 1000 = 120000 ms, so an idle pooled connection is kept for two minutes before the pool
     * evicts it.
     */
    private static final int CONNECTION_KEEP_ALIVE_DURATION = 120 * 1000;
    /**
     * Every request path accepts only this status, except the DELETE path, which accepts only
     * HTTP_DELETE_SUCCESS (204).
     */
    private static final int HTTP_SUCCESS = 200;
    private static final int HTTP_DELETE_SUCCESS = 204;
    /**
     * Maximum number of idle connections kept in each client's pool; every cached host client gets
     * its own pool of this size.
     */
    private static final int MAX_CONNECTIONS = 25;
    /**
     * Compared with the "message-type" field of each parsed JSON reply; a match becomes
     * SESSION_TIMEOUT_ERROR.
     */
    private static final String SESSION_TIMEOUT_RESPONSE = "session-timeout-response";

    /**
     * Indicates that a JSON Request sent by MCF to the server has incorrect format or JSON is blank
     */
    public static final int INVALID_JSON_REQUEST_ERROR = 101;

    /**
     * Indicates that a URL to which request is to be sent by MCF is blank or null
     */
    public static final int INVALID_URL_ERROR = 102;

    /**
     * Indicates the response received from server was blank
     */
    public static final int BLANK_RESPONSE_ERROR = 103;

    /**
     * Indicates that the current session has been expired and the next login is required
     */
    public static final int SESSION_TIMEOUT_ERROR = 104;

    /**
     * Built on the first getRetrofit call and returned unchanged afterwards.
     */
    private Retrofit retrofit;
    /**
     * Keyed by host name only, so requests to one host on different ports or schemes share a
     * single client and its pins.
     */
    private static final HashMap<String, OkHttpClient> httpClientMap = new HashMap<>(4);
    /**
     * mRequestTimeout is used as the client read timeout and is also added to every latch wait;
     * mConnectionTimeout is the client connect timeout.
     */
    private int mRequestTimeout, mConnectionTimeout;
    /**
     * Created on first use by getGson.
     */
    private Gson cutomGson;

    /**
     * The argument becomes the connect timeout only. The read timeout is fixed at 60000 ms
     * regardless of what is passed.
     */
    public NetworkAdapter(int requestTimeout) {
        mRequestTimeout = 60000;
        mConnectionTimeout = requestTimeout;
    }

    /**
     * Returns an OkHttpClient instance which is used for sending all the request to server. Clients are cached per
     * host; timeouts are taken from this adapter's settings.
     *
     * @param connectionTimeout - Connection timeout value
     * @param url
     * @return OkHttpClient instance
     * @throws IOException
     */
    private OkHttpClient getHttpClient(int connectionTimeout, String url) throws IOException {
        String domain = Uri.parse(url).getHost();

        // A cached client keeps the timeouts of the adapter that built it, not this adapter's
        // values.
        if (httpClientMap.containsKey(domain)) {
            return httpClientMap.get(domain);
        }
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        List<ConnectionSpec> connectionSpecs = new ArrayList<ConnectionSpec>();
        // CLEARTEXT allows plain http URLs and MODERN_TLS allows https. Without CLEARTEXT, OkHttp
        // would reject http requests such as a redirected local base URL.
        connectionSpecs.add(ConnectionSpec.CLEARTEXT);
        connectionSpecs.add(ConnectionSpec.MODERN_TLS);
        // Connect and read timeouts come from this adapter's fields. retryOnConnectionFailure lets
        // OkHttp silently retry a request on a fresh connection after some connection failures,
        // before the callback sees an error.
        httpClient.connectionSpecs(connectionSpecs)
                .connectTimeout(mConnectionTimeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .connectionPool(new ConnectionPool(MAX_CONNECTIONS, CONNECTION_KEEP_ALIVE_DURATION, TimeUnit.MILLISECONDS))
                .readTimeout(mRequestTimeout, TimeUnit.MILLISECONDS);
        // Allows redirects that switch between http and https.
        httpClient.followSslRedirects(true);
        // Replaces OkHttp's default hostname check with MyOkHostnameVerifier.INSTANCE for every
        // connection made by this client.
        httpClient.hostnameVerifier(MyOkHostnameVerifier.INSTANCE);
        // Later settings and build go through the builder returned here, so whatever
        // addNetworkLogs returns is the builder that becomes the client.
        OkHttpClient.Builder builder = DevUtils.addNetworkLogs(httpClient);
        // Pins four SHA-256 key hashes to this exact host. A TLS handshake fails with
        // SSLPeerUnverifiedException, a subclass of SSLException, unless the server chain contains
        // one of them. That failure reaches handleSSLException and the callers' single retry. Pins
        // have no effect on cleartext requests.
        builder.certificatePinner(new CertificatePinner.Builder()
                .add(domain, "sha256/VufMp3NI0sGx6d5bs5EYvFafFeNfXZqV+3GeEaqdPUA=")
                .add(domain, "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=")
                .add(domain, "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=")
                .add(domain, "sha256/HQF09zJYWqovaOY3h9VJU8dr/Ljp2OCWOuBMpYTSXkc=")
                .build());

        OkHttpClient okHttpClient = builder.build();
        // Stored only after a successful build, so later requests to the same host reuse this
        // client and its connection pool.
        httpClientMap.put(domain, okHttpClient);

        return okHttpClient;
    }

    /**
     * Name of the Java system property that, when set to a base URL (e.g. http://127.0.0.1:8080), sends the
     * requests meant for the fixed provisioning servers to that base URL instead, keeping their path.
     */
    public static final String PROVISIONING_URL_PROPERTY = "mc.provisioning.url";

    /**
     * Matched in array order as URL prefixes followed by "/"; only POSTs through
     * executePostWithTimeout consult them.
     */
    private static final String[] PROVISIONING_HOSTS = {"https://primary.cloud.example", "https://secondary.cloud.example",
            "https://cloud02.provisioning.example", "https://lpnt.provisioning.example", "https://cloud.example"};

    /**
     * Returns the URL unchanged unless PROVISIONING_URL_PROPERTY is set and the URL points at one of the
     * provisioning servers.
     */
    static String redirectProvisioningUrl(String url) {
        // Read on every call, so setting or clearing the property takes effect on the next request
        // without rebuilding anything.
        String base = System.getProperty(PROVISIONING_URL_PROPERTY);
        // Unset or empty property, or a null URL, leaves the URL as given.
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        for (String host : PROVISIONING_HOSTS) {
            if (url.startsWith(host + "/")) {
                return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + url.substring(host.length());
            }
        }
        return url;
    }

    /**
     * Send JSON Request to specified URL and waits for response, Response will be sent back in JSON Format as well. If
     * null is passed as URL or invalid JSON request then it will throw an exception.
     *  @param url         - URL to which JSON Request to be sent
     * @param jsonRequest - Request JSON to be sent to server
     * @param requestTimeout - timeout in milliseconds if request not executed in this time
     */
    public JSONObject executeJSONRequest(String url, JSONObject jsonRequest, int requestTimeout) throws NetworkException,
            IOException {
        // The request is checked before the URL, so a call with both an empty request and an empty
        // URL fails with INVALID_JSON_REQUEST_ERROR (101).
        if (jsonRequest == null || jsonRequest.length() == 0) {
            throw new NetworkException(INVALID_JSON_REQUEST_ERROR, "JSON request is empty or null");
        } else if (url == null || url.equals("")) {
            throw new NetworkException(INVALID_URL_ERROR, "URL is empty or null");
        }
        JSONObject jsonObject = null;
        try {
            // The JSON text is sent as a single url-encoded form field named "jsonRequest", not as
            // a JSON body.
            RequestBody formBody = new FormBody.Builder()
                    .add("jsonRequest", jsonRequest.toString())
                    .build();
            Response response;
            try {
                // An SSLException from the first attempt triggers exactly one more identical
                // attempt; a second SSLException propagates to the caller as an IOException
                // subtype.
                response = executePostWithTimeout(url, formBody, requestTimeout);
            } catch (SSLException e) {
                response = executePostWithTimeout(url, formBody, requestTimeout);
            }
            // Null means the latch wait ended without either callback having run.
            if (response == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int responseCode = response.code();
            if (responseCode != HTTP_SUCCESS) {
                // Closing the non-200 response releases its connection back to the pool before the
                // status code is thrown as the error code.
                response.close();
                throw new NetworkException(responseCode, "Http request failed. Status code: " +
                        responseCode);
            }
            String responseData = null;
            try {
                // processJSONResponse returns "" rather than throwing when the body cannot be
                // read, so read failures end up at the blank-response check below.
                responseData = processJSONResponse(response);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                responseData = "";
            }
            // A body of 5 characters fails here. A body of exactly 9 characters passes this check
            // but becomes "" after the substring and fails the next check, so at least 10
            // characters are needed to reach parsing.
            if (responseData.length() < 9) {
                throw new NetworkException(BLANK_RESPONSE_ERROR, "JSON response was blank");
            }
            // Everything after the first nine characters of the body is what gets parsed as JSON.
            responseData = responseData.substring(9);
            if (responseData.equals("")) {
                throw new NetworkException(BLANK_RESPONSE_ERROR, "JSON response was blank");
            }
            // If parsing throws, jsonObject stays null and the JSONException handler below logs
            // it, so malformed JSON yields a null return rather than an exception.
            jsonObject = new JSONObject(responseData);
            String messageType = jsonObject.optString("message-type");
            // Thrown from inside the try, but only UnsupportedEncodingException and JSONException
            // are caught, so this reaches the caller.
            if (messageType.equals(SESSION_TIMEOUT_RESPONSE)) {
                throw new NetworkException(SESSION_TIMEOUT_ERROR, "Session expired. Please re-login");
            }
        } catch (UnsupportedEncodingException e) {
            LogAdapter.trace("executeJSONRequest UnsupportedEncodingException",e);
        } catch (JSONException e) {
            LogAdapter.trace("processJSONResponse JSONException",e);
        }
        // Null after a JSONException or UnsupportedEncodingException; otherwise the parsed object
        // that passed the session check.
        return jsonObject;
    }


    /**
     * Send JSON Request to specified URL and waits for response, Response will be sent back in JSON Format as well. If
     * null is passed as URL or invalid JSON request then it will throw an exception.
     *  @param url         - URL to which JSON Request to be sent
     * @param jsonRequest - Request JSON to be sent to server
     * @param requestTimeout - timeout in milliseconds if request not executed in this time
     */
    public JSONObject executeGSONRequest(String url, JsonObject jsonRequest, int requestTimeout) throws NetworkException,
            IOException {
        // Gson JsonObject.size counts members, so "{}" is rejected here just like a null request.
        if (jsonRequest == null || jsonRequest.size() == 0) {
            throw new NetworkException(INVALID_JSON_REQUEST_ERROR, "JSON request is empty or null");
        } else if (url == null || url.equals("")) {
            throw new NetworkException(INVALID_URL_ERROR, "URL is empty or null");
        }
        JSONObject jsonObject = null;
        try {
            // JsonObject.toString serializes the Gson tree to JSON text; from here on the flow
            // matches executeJSONRequest, including the nine-character strip.
            RequestBody formBody = new FormBody.Builder()
                    .add("jsonRequest", jsonRequest.toString())
                    .build();
            Response response;
            try {
                response = executePostWithTimeout(url, formBody, requestTimeout);
            } catch (SSLException e) {
                response = executePostWithTimeout(url, formBody, requestTimeout);
            }
            if (response == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int responseCode = response.code();
            if (responseCode != HTTP_SUCCESS) {
                response.close();
                throw new NetworkException(responseCode, "Http request failed. Status code: " +
                        responseCode);
            }
            String responseData = null;
            try {
                responseData = processJSONResponse(response);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                responseData = "";
            }
            if (responseData.length() < 9) {
                throw new NetworkException(BLANK_RESPONSE_ERROR, "JSON response was blank");
            }
            responseData = responseData.substring(9);
            if (responseData.equals("")) {
                throw new NetworkException(BLANK_RESPONSE_ERROR, "JSON response was blank");
            }
            jsonObject = new JSONObject(responseData);
            String messageType = jsonObject.optString("message-type");
            if (messageType.equals(SESSION_TIMEOUT_RESPONSE)) {
                throw new NetworkException(SESSION_TIMEOUT_ERROR, "Session expired. Please re-login");
            }
        } catch (UnsupportedEncodingException e) {
            LogAdapter.trace("executeJSONRequest UnsupportedEncodingException",e);
        } catch (JSONException e) {
            LogAdapter.trace("processJSONResponse JSONException",e);
        }
        return jsonObject;
    }

    /**
     * Send JSON Request to specified URL and waits for response, Response will be sent back in JSON Format as well. If
     * null is passed as URL or invalid JSON request then it will throw an exception. It is only for the Generate OTP
     *  @param url         - URL to which JSON Request to be sent
     * @param jsonRequest - Request JSON to be sent to server
     * @param requestTimeout - timeout in milliseconds if request not executed in this time
     */
    public JSONObject executeOTPRequest(String url, JSONObject jsonRequest, int requestTimeout) throws NetworkException,
            IOException {
        // Same validation and retry as executeJSONRequest; only the body handling differs.
        if (jsonRequest == null || jsonRequest.length() == 0) {
            throw new NetworkException(INVALID_JSON_REQUEST_ERROR, "JSON request is empty or null");
        } else if (url == null || url.equals("")) {
            throw new NetworkException(INVALID_URL_ERROR, "URL is empty or null");
        }
        JSONObject jsonObject = null;
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("jsonRequest", jsonRequest.toString())
                    .build();
            Response response;
            try {
                response = executePostWithTimeout(url, formBody, requestTimeout);
            } catch (SSLException e) {
                response = executePostWithTimeout(url, formBody, requestTimeout);
            }
            if (response == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int responseCode = response.code();
            if (responseCode != HTTP_SUCCESS) {
                response.close();
                throw new NetworkException(responseCode, "Http request failed. Status code: " + responseCode);
            }
            if (response != null) {
                // Unlike the other JSON paths, the whole body is parsed with no leading characters
                // removed.
                jsonObject = processOTPJSONResponse(response);
            }
        } catch (UnsupportedEncodingException e) {
            LogAdapter.trace("executeJSONRequest UnsupportedEncodingException",e);
        }
        return jsonObject;
    }
    /**
     * Executs the given request with given request timeout.
     *  @param url            - URL to be executed
     * @param requestBody
     * @param requestTimeout - Timeout for the request processing
     * @return HttpResponse
     */
    private Response executePostWithTimeout(String url, final RequestBody requestBody, int requestTimeout)
            throws IOException {

        // Only this helper applies the provisioning redirect, so GET, DELETE, upload and download
        // requests always go to the URL given.
        url = redirectProvisioningUrl(url);
        final NetworkResponse nwResponse = new NetworkResponse();
        // A count of one suffices because OkHttp runs exactly one of onFailure or onResponse for
        // each enqueued call.
        final CountDownLatch cdl = new CountDownLatch(1);
        // The client is chosen by the host after redirection, so a redirected request uses a
        // client built for the redirect host.
        OkHttpClient okHttpClient = getHttpClient(requestTimeout, url);
        Request request = new Request.Builder()
                .url(url).post(requestBody)
                .build();
        // enqueue runs the call on OkHttp's dispatcher threads; this thread only waits.
        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        nwResponse.setException(e);
                        cdl.countDown();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response is not closed here; it is handed to the caller, who owns
                        // its body and connection.
                        nwResponse.setResponse(response);
                        cdl.countDown();
                    }
                });
        try {
            // The wait is requestTimeout + mRequestTimeout. For example, requestTimeout 30000 with
            // the fixed 60000 read timeout waits up to 90000 ms. Timeout or interruption is
            // ignored, and the method continues with whatever the holder contains.
            cdl.await(requestTimeout + mRequestTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // no handle required here

        }

        // Values written by the callback thread before countDown are visible here once await
        // returns because of that countDown; after a timeout both fields may still be null.
        Exception exception = nwResponse.getException();
        if (exception != null) {
            if (exception instanceof SSLException) {
                // On SSL failure the error is logged, then the
                // exception is rethrown so the caller can retry
                handleSSLException((SSLException) exception);
            } else {
                // Non-SSL failures are wrapped in a new IOException with the original as cause, so
                // callers cannot tell them apart by type.
                throw new IOException(nwResponse.getException());
            }
        }

        // Null when the wait timed out before any callback.
        return nwResponse.getResponse();
    }


    /**
     * @param url            - URL to be executed
     * @param requestBody
     * @param requestTimeout - Timeout for the request processing
     * @return HttpResponse
     */
    private Response executePostFileUploadWithTimeout(String url, final RequestBody requestBody, int requestTimeout)
            throws IOException {

        // Same latch pattern as executePostWithTimeout, but without the provisioning redirect and
        // with an Authorization header.
        final NetworkResponse nwResponse = new NetworkResponse();
        final CountDownLatch cdl = new CountDownLatch(1);
        OkHttpClient okHttpClient = getHttpClient(requestTimeout, url);

        Request.Builder builder = new Request.Builder()
                .url(url).post(requestBody);
        // The header is added only when MCController has a token; its value is sent exactly as
        // returned, with no scheme prefix added.
        if (MCController.getInstance().getAuthToken() != null) {
            builder.addHeader("Authorization", MCController.getInstance().getAuthToken());
        }

        Request request = builder.build();
        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        nwResponse.setException(e);
                        cdl.countDown();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        nwResponse.setResponse(response);
                        cdl.countDown();
                    }
                });
        try {
            cdl.await(requestTimeout + mRequestTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // no handle required here

        }
        Exception exception = nwResponse.getException();
        if (exception != null) {
            if (exception instanceof SSLException) {
                handleSSLException((SSLException) exception);
            } else {
                throw new IOException(nwResponse.getException());
            }
        }

        return nwResponse.getResponse();
    }

    /**
     * @param url            - URL to be executed
     * @param requestTimeout - Timeout for the request processing
     * @return HttpResponse
     */
    private Response executeGetFileWithTimeout(String url, int requestTimeout) throws IllegalStateException, IOException {
        final NetworkResponse nwResponse = new NetworkResponse();
        final CountDownLatch cdl = new CountDownLatch(1);
        OkHttpClient okHttpClient = getHttpClient(requestTimeout, url);
        // GET counterpart of the upload helper; it also carries the Authorization header when a
        // token exists.
        Request.Builder builder = new Request.Builder()
                .url(url).get();
        if (MCController.getInstance().getAuthToken() != null) {
            builder.addHeader("Authorization", MCController.getInstance().getAuthToken());
        }

        Request request = builder.build();
        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        nwResponse.setException(e);
                        cdl.countDown();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        nwResponse.setResponse(response);
                        cdl.countDown();
                    }
                });

        try {
            cdl.await(requestTimeout + mRequestTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // no handle required here

        }

        Exception exception = nwResponse.getException();
        if (exception != null) {
            if (exception instanceof SSLException) {
                handleSSLException((SSLException) exception);
            } else {
                throw new IOException(nwResponse.getException());
            }
        }
        return nwResponse.getResponse();
    }

    /**
     * Logs whether the cause is an expired certificate, then always rethrows the same exception so
     * callers can retry once or let it propagate.
     */
    private void handleSSLException(SSLException exception) throws SSLException {
        LogAdapter.error(TAG, "SSL handshake failed.");
        exception.printStackTrace();
        Throwable cause = exception.getCause();
        if (cause != null && cause instanceof CertificateExpiredException) {
            LogAdapter.error(TAG, "Certificate has expired.");
        } else {
            LogAdapter.error(TAG, "Certificate could not be verified.");
        }
        throw exception;
    }

    /**
     * Executs the given request with given request timeout.
     *  @param url            - URL to be executed
     * @param requestTimeout - Timeout for the request processing
     * @return HttpResponse
     */
    private Response executeGetWithTimeout(String url, int requestTimeout) throws IllegalStateException, IOException {
        // Plain GET with no Authorization header and no redirect; used by executeGetRequest,
        // getNetworkLatencyTime and processGetXmlRequest.
        final NetworkResponse nwResponse = new NetworkResponse();
        final CountDownLatch cdl = new CountDownLatch(1);
        OkHttpClient okHttpClient = getHttpClient(requestTimeout, url);
        Request request = new Request.Builder()
                .url(url).get()
                .build();
        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        nwResponse.setException(e);
                        cdl.countDown();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        nwResponse.setResponse(response);
                        cdl.countDown();
                    }
                });
        try {
            cdl.await(requestTimeout + mRequestTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // no handle required here

        }
        Exception exception = nwResponse.getException();
        if (exception != null) {
            if (exception instanceof SSLException) {
                handleSSLException((SSLException) exception);
            } else {
                throw new IOException(nwResponse.getException());
            }
        }

        return nwResponse.getResponse();
    }

    /**
     * Executs the given request with given request timeout.
     *  @param url            - URL to be executed
     * @param requestTimeout - Timeout for the request processing
     * @return HttpResponse
     */
    private Response executeDeleteWithTimeout(String url, int requestTimeout) throws IllegalStateException, IOException {
        // DELETE without a body or Authorization header; the caller treats only 204 as success.
        final NetworkResponse nwResponse = new NetworkResponse();
        final CountDownLatch cdl = new CountDownLatch(1);
        OkHttpClient okHttpClient = getHttpClient(requestTimeout, url);
        Request request = new Request.Builder()
                .url(url).delete()
                .build();
        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        nwResponse.setException(e);
                        cdl.countDown();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        nwResponse.setResponse(response);
                        cdl.countDown();
                    }
                });
        try {
            cdl.await(requestTimeout + mRequestTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // no handle required here

        }
        Exception exception = nwResponse.getException();
        if (exception != null) {
            if (exception instanceof SSLException) {
                handleSSLException((SSLException) exception);
            } else {
                throw new IOException(nwResponse.getException());
            }
        }

        return nwResponse.getResponse();
    }

    /**
     * Processes JSON response got from the server. Returns the string of that response which can be read using JSON
     * Object class.
     *
     * @param response - HTTP Response received
     * @return String representation of server response.
     */
    private String processJSONResponse(Response response) throws IOException,
            NetworkException, ExecutionException, InterruptedException {
        // A new single-thread executor per call runs CallableClass, and future.get blocks this
        // thread with no time limit until the body has been read.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.submit(new CallableClass(response));
        // shutdown after submit still lets the queued task finish, and it lets the executor's
        // thread end afterwards instead of lingering.
        executor.shutdown();
        return future.get();
    }

    /**
     * Processes JSON response got from the server for the OTP request.
     *
     * @param httpResponse - HTTP Response received
     * @return JSON object parsed from the server response.
     */
    private JSONObject processOTPJSONResponse(Response httpResponse) throws IOException
            , NetworkException {
        JSONObject jsonObject = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Reads the raw body stream; the body is consumed only once, so nothing else may read
            // this response afterwards.
            InputStream inputStream = httpResponse.body().byteStream();
            // No charset is given, so bytes are decoded with the platform default charset, unlike
            // CallableClass, which forces UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            // readLine strips line breaks and the lines are joined without separators, so
            // "{\n\"a\":1\n}" becomes "{\"a\":1}", which still parses.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String responseData = sb.toString();
            // An empty body is thrown as BLANK_RESPONSE_ERROR, while unparsable JSON is only
            // logged and returns null.
            if (responseData.equals("")) {
                throw new NetworkException(BLANK_RESPONSE_ERROR, "JSON response was blank");
            }
            jsonObject = new JSONObject(responseData);
            String messageType = jsonObject.optString("message-type");
            if (messageType.equals(SESSION_TIMEOUT_RESPONSE)) {
                throw new NetworkException(SESSION_TIMEOUT_ERROR, "Session expired. Please re-login");
            }
        } catch (IllegalStateException e) {
            LogAdapter.trace("processOTPJSONResponse IllegalStateException",e);
        } catch (JSONException e) {
            LogAdapter.trace("processOTPJSONResponse JSONException",e);
        }
        return jsonObject;
    }

    /**
     * Upload Files to remote server
     *
     * @param uploadUrl        - File upload URL
     * @param uploadingFile    - absolute file path which is to be uploaded
     * @param fileUploadTimeout - timeout in milliseconds
     */
    public String uploadFile(String uploadUrl, String uploadingFile, int fileUploadTimeout) throws IOException, NetworkException {
        if (uploadUrl == null || uploadUrl.equals("")) {
            throw new NetworkException(INVALID_URL_ERROR, "URL is empty or null");
        }
        LogAdapter.debug(TAG, "Upload Url: " + uploadUrl + " filePath: " + uploadingFile);

        String respString = null;
        try {

            // Whatever the file holds, the body is labelled image/png; its content is whatever
            // FileAdapter.readFromFile returns for the path.
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/png"), FileAdapter.readFromFile(uploadingFile));
            // Upload has no SSL retry, so a first SSLException goes straight to the caller.
            Response httpResponse = executePostFileUploadWithTimeout(uploadUrl, requestBody, fileUploadTimeout);

            if (httpResponse == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int respCode = httpResponse.code();
            // The message puts the status code first, for example "404: Http request failed.", and
            // the code also becomes the exception's error code.
            if (respCode != HTTP_SUCCESS) {
                throw new NetworkException(respCode, respCode + ": Http request failed.");
            }
            if (httpResponse != null) {
                // The full body text is returned and logged by processUploadFileResponse.
                respString = processUploadFileResponse(httpResponse);
            }
        } catch (UnsupportedEncodingException e) {
            LogAdapter.trace("uploadFile UnsupportedEncodingException",e);
        }
        return respString;
    }

    /**
     * Reads the body line by line in the platform default charset, dropping line breaks, and logs
     * the result at debug level before returning it.
     */
    private String processUploadFileResponse(Response httpResponse) throws IllegalStateException, IOException {
        StringBuilder sb = new StringBuilder();
        InputStream inputStream = httpResponse.body().byteStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        String responseData = sb.toString();
        LogAdapter.debug(TAG, "response body: " + responseData);
        return responseData;
    }

    /**
     * Despite the parameter names, this performs an authorized GET of uploadUrl and gives back the
     * open body stream.
     */
    public InputStream downloadFile(String uploadUrl, int fileUploadTimeout)
            throws NetworkException, IOException {
        if (uploadUrl == null || uploadUrl.equals("")) {
            throw new NetworkException(INVALID_URL_ERROR, "URL is empty or null");
        }
        try {
            LogAdapter.debug(TAG, "download URL: " + uploadUrl);
            Response httpResponse;
            try {
                // One retry on SSLException, as in the JSON paths.
                httpResponse = executeGetFileWithTimeout(uploadUrl, fileUploadTimeout);
            } catch (SSLException e) {
                httpResponse = executeGetFileWithTimeout(uploadUrl, fileUploadTimeout);
            }
            if (httpResponse == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int respCode = httpResponse.code();
            if (respCode != HTTP_SUCCESS) {
                LogAdapter.debug(TAG, "download response code" + respCode);
                throw new NetworkException(respCode, "Http request failed.");
            }
            // The stream is the live response body and is not closed here, so the caller owns it
            // and must read and close it to release the connection.
            return httpResponse != null ? httpResponse.body().byteStream() : null;

        } catch (UnsupportedEncodingException | IllegalArgumentException | IllegalStateException e) {
            throw new IOException(e);
        }
    }

    /**
     * GET counterpart of executeJSONRequest: same retry, status check, nine-character strip,
     * session check and null result on unparsable JSON.
     */
    public JSONObject executeGetRequest(String url, int requestTimeout)
            throws NetworkException, IOException {
        if (url == null || url.equals("")) {
            throw new NetworkException(INVALID_URL_ERROR, "URL is empty or null");
        }
        JSONObject jsonObject = null;
        try {
            LogAdapter.debug(TAG, "executeGetRequest URL: " + url);
            Response httpResponse;
            try {
                httpResponse = executeGetWithTimeout(url, requestTimeout);
            } catch (SSLException e) {
                httpResponse = executeGetWithTimeout(url, requestTimeout);
            }
            if (httpResponse == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int respCode = httpResponse.code();
            if (respCode != HTTP_SUCCESS) {
                LogAdapter.debug(TAG, "executeGetRequest response code" + respCode);
                throw new NetworkException(respCode, "Http request failed.");
            }

            String responseData = null;
            try {
                responseData = processJSONResponse(httpResponse);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                responseData = "";
            }
            if (responseData.length() < 9) {
                throw new NetworkException(BLANK_RESPONSE_ERROR, "JSON response was blank");
            }
            responseData = responseData.substring(9);
            if (responseData.equals("")) {
                throw new NetworkException(BLANK_RESPONSE_ERROR, "JSON response was blank");
            }
            jsonObject = new JSONObject(responseData);
            String messageType = jsonObject.optString("message-type");
            if (messageType.equals(SESSION_TIMEOUT_RESPONSE)) {
                throw new NetworkException(SESSION_TIMEOUT_ERROR, "Session expired. Please re-login");
            }
        } catch (UnsupportedEncodingException e) {
            LogAdapter.trace("executeJSONRequest UnsupportedEncodingException",e);
        } catch (JSONException e) {
            LogAdapter.trace("processJSONResponse JSONException",e);
        }

        return jsonObject;
    }

    /**
     * Sends ack to server for json response.
     *
     * @return true if Acknowledgement is send successfully else false.
     */
    public boolean acknowledgeJSONResponse(String requestUrl, String nativeServerId, JSONObject jsonObject,
                                    int timeOut) throws NetworkException, IOException {
        // jsonObject must be non-null; its optString calls are made before any other check.
        boolean isAckSent = false;
        // optString yields "" when the field is absent, so only the exact string "true" leads to
        // an acknowledgement; otherwise false is returned without any request.
        if (!jsonObject.optString("acknowledgement-needed")
                .equals("true")) {
            return isAckSent;
        }

        // If the incoming message lacks a "message-body" object, the built request is empty and
        // executeJSONRequest rejects it with INVALID_JSON_REQUEST_ERROR (101).
        JSONObject acknowledgeJSON = getAcknowledgementJSONRequest(nativeServerId, jsonObject);
        LogAdapter.debug(TAG, "ack request: " + acknowledgeJSON.toString());
        JSONObject respJSON = executeJSONRequest(requestUrl, acknowledgeJSON, timeOut);
        // Any non-empty parsed reply counts as success; its content is not inspected.
        if ((respJSON != null) && (respJSON.length() != 0)) {
            LogAdapter.debug(TAG, "ack response: " + respJSON.toString());
            isAckSent = true;
        }
        return isAckSent;
    }

    /**
     * Generates the JSON Request for acknowledgeJSONResponse
     *
     * @return JSON request for acknowledge response given by server
     */
    private JSONObject getAcknowledgementJSONRequest(String sessionKey, JSONObject jsonObject) {
        // Builds an envelope whose "message-body" carries the status, the acknowledged message id
        // and the acknowledge fields copied from the incoming message body.
        JSONObject request = new JSONObject();
        JSONObject requestBody = new JSONObject();
        try {
            // getJSONObject throws when "message-body" is missing or not an object. That skips
            // every put below and returns an empty object, which executeJSONRequest then rejects.
            JSONObject rspKey = jsonObject.getJSONObject("message-body");
            // request body parameters
            requestBody.put("status", "200");
            requestBody.put("messageIdToAcknowledge",
                    jsonObject.optString("message-id"));
            requestBody.put("acknowledge_type", rspKey.optString
                    ("acknowledge_type"));
            // opt keeps the original value type, such as object, array or string. When the field
            // is absent, opt returns null and put with a null value leaves the key out.
            requestBody.put("acknowledge_Data", rspKey.opt
                    ("acknowledge_Data"));
            // request parameters
            request.put("message-type", "acknowledge-message");
            request.put("message-ver", "1.0");
            request.put("message-priority", "P1");
            // The reply's sender is set to the incoming message's "message-to" value, so the
            // acknowledgement comes from the address the message was sent to.
            request.put("message-from",
                    jsonObject.optString("message-to"));
            // The nativeServerId argument of acknowledgeJSONResponse arrives here as sessionKey
            // and is sent as the session id.
            request.put("session-id", sessionKey);
            // Each of these three fields makes its own currentTimeMillis call, so their values can
            // differ by a few milliseconds.
            request.put("message-id", "" + System.currentTimeMillis());
            request.put("message-expiry-date", "" + System.currentTimeMillis());
            request.put("message-timestamp", "" + System.currentTimeMillis());
            request.put("account-no",
                    jsonObject.optString("account-no"));
            request.put("message-body", requestBody);
        } catch (JSONException e) {
            LogAdapter.trace("getAcknowledgementJSONRequest",e);
        }
        return request;
    }

    /**
     * Sends a heart beat request to the server and returns the time it took in milliseconds.
     */
    public long getNetworkLatencyTime(String heartBeatURL)
            throws NetworkException, IOException {
        if (heartBeatURL == null || heartBeatURL.equals("")) {
            throw new NetworkException(INVALID_URL_ERROR, "URL is empty or null");
        }
        long startTime = 0;
        long stopTime = 0;
        try {
            // The measured span covers the whole helper call, including client lookup, connection
            // setup and the latch wait, not just network time.
            startTime = System.currentTimeMillis();
            // Heartbeats use 5000 ms as requestTimeout, so the latch waits up to 5000 + 60000 =
            // 65000 ms. There is no SSL retry on this path.
            Response httpResponse = executeGetWithTimeout(heartBeatURL, 5000/*heartbeat time*/);
            stopTime = System.currentTimeMillis();
            if (httpResponse == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int respCode = httpResponse.code();
            // The body is never read, so the response is closed at once to free its connection,
            // before the status is judged.
            httpResponse.close();
            if (respCode != HTTP_SUCCESS) {
                LogAdapter.debug(TAG, "download response code" + respCode);
                throw new NetworkException(respCode, "Http request failed.");
            }
        } catch (UnsupportedEncodingException e) {
            LogAdapter.trace("getNetworkLatencyTime UnsupportedEncodingException",e);
        }
        // Both times are set before any status check, so a non-200 reply throws rather than
        // returning a latency.
        return (stopTime - startTime);
    }

    /**
     * Reads the last certificate chain recorded by TrustManagerFactory, builds a text description
     * of each certificate in sb, and then adds the chain to TrustManagerFactory under a fixed
     * alias. objs[0] must be an Exception or null.
     */
    private void acceptCertificate(Object... objs) {

        X509Certificate[] lastChain = TrustManagerFactory.getLastCertChain();

        Exception igex = (Exception) objs[0];
        if (igex != null) {
            if (igex.getCause() != null) {
                if (igex.getCause().getCause() != null) {
                    igex.getCause().getCause().getMessage();
                } else {
                    igex.getCause().getMessage();
                }
            } else {
                igex.getMessage();
            }
        }
        StringBuffer sb = new StringBuffer(100);
        MessageDigest mda = null;
        try {
            // SHA-512 digests the fingerprints below; if the algorithm is unavailable, mda stays
            // null and fingerprints are left out.
            mda = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException xe) {
        }

        // Without a recorded chain, nothing is described or added.
        if (lastChain == null) return;
        // build individual descriptions of all the certificates
        // in the chain, starting with the top-level certificate provided
        for (int i = 0; i < lastChain.length; i++) {
            sb.append("Certificate chain[" + i + "]:\n");
            sb.append("Subject: " + lastChain[i].getSubjectDN().toString() + "\n");
            try {
                // Alternative names arrive as two-element lists of [GeneralName type tag, value],
                // as defined by X.509 and returned by getSubjectAlternativeNames.
                Collection<List<?>> col = lastChain[i].getSubjectAlternativeNames();
                if (col != null) {
                    Iterator<List<?>> itor;
                    StringBuffer buf = new StringBuffer("Subject has " + col.size() + " alternative names\n");
                    for (itor = col.iterator(); itor.hasNext(); ) {
                        List<?> next = itor.next();
                        int itype = (Integer) next.get(0);
                        Object ival = next.get(1);
                        switch (itype) {
                            case 7: // IP address
                                ival = (String) ival;
                                break;
                            case 1: // rfc822Name - String
                                ival = (String) ival;
                                break;
                            case 2: // dnsName - String
                                ival = (String) ival;
                                break;
                            case 6: // uniformResourceIdentifier - String
                                ival = (String) ival;
                                break;
                            default:
                                // Tags other than the four string-valued ones listed are skipped
                                // without appending a line.
                                continue;
                        }
                        buf.append("Subject(alt): " + ival + ",...\n");
                    }
                    sb.append(buf);
                }
            } catch (Exception altX) {
            }
            sb.append("Issuer: " + lastChain[i].getIssuerDN().toString() + "\n");
            if (mda != null) {
                mda.reset();
                try {
                    // Hex.encodeHex turns the digest bytes into hex characters; mda.reset before
                    // it clears state left by the previous certificate.
                    char hexDigits[] = Hex.encodeHex(mda.digest(lastChain[i].getEncoded()));
                    sb.append("Fingerprint (SHA-1): " + new String(hexDigits) + "\n");
                } catch (CertificateEncodingException ce) {
                }
            }
        }
        try {
            // The whole chain is added in one call; a CertificateException there is ignored.
            TrustManagerFactory.addCertificateChain("dks123", lastChain);
        } catch (CertificateException ce) {
        }
    }

    /**
     * Requests always use mRequestTimeout (60000 ms), so each latch waits up to 60000 + 60000 =
     * 120000 ms.
     */
    public String executeXMLRequest(String requestUrl, String xmlRequestData, int requestMethode) throws NetworkException {

        // The full URL and XML body are written to the info log before validation.
        LogAdapter.info("NetworkAdapter.executeXMLRequest", "URL :: " + requestUrl + "\nxml request :: " + xmlRequestData);
        if (requestUrl == null || requestUrl.equals("")) {
            throw new NetworkException(NetworkErrorCode.ERROR_102, NetworkErrorCode.ERROR_102.getValue());
        }
        String responseString = null;
        // An unrecognised requestMethode value leaves responseString null, which is reported below
        // as ERROR_103.
        switch (requestMethode) {
            case SPConstants.POST_REQUEST_TYPE:
                responseString = processPostXmlRequest(requestUrl, xmlRequestData, mRequestTimeout);
                break;
            case SPConstants.GET_REQUEST_TYPE:
                responseString = processGetXmlRequest(requestUrl, mRequestTimeout);
                break;
            case SPConstants.DELETE_REQUEST_TYPE:
                responseString = processDeleteXmlRequest(requestUrl, mRequestTimeout);
                break;
        }
        if (responseString == null) {
            throw new NetworkException(NetworkErrorCode.ERROR_103, NetworkErrorCode.ERROR_103.getValue());
        }
        return responseString;
    }

    /**
     * @param requestUrl - URL to be executed
     * @param xmlRequest - String request
     * @param requestTimeout - Timeout for the request processing
     */
    private String processPostXmlRequest(String requestUrl, String xmlRequest, int requestTimeout) throws NetworkException {

        try {
            // The XML string is sent as the raw body with media type text/xml.
            RequestBody formBody = RequestBody.create(MediaType.parse("text/xml"), xmlRequest);
            Response httpResponse;
            try {
                // POST through executePostWithTimeout, so the provisioning redirect applies here,
                // with one SSL retry.
                httpResponse = executePostWithTimeout(requestUrl, formBody, requestTimeout);
            } catch (SSLException e) {
                httpResponse = executePostWithTimeout(requestUrl, formBody, requestTimeout);
            }
            if (httpResponse == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int responseCode = httpResponse.code();
            if (responseCode != HTTP_SUCCESS) {
                // Any status other than 200 becomes ERROR_200; the actual code is not kept.
                throw new NetworkException(NetworkErrorCode.ERROR_200, NetworkErrorCode.ERROR_200.getValue());
            }
            return (httpResponse != null ? processXMLResponse(httpResponse) : null);
        } catch (IOException e) {
            LogAdapter.trace("IOException while executing request.",e);
            throw new NetworkException(NetworkErrorCode.ERROR_106, NetworkErrorCode.ERROR_106.getValue());
        }
    }

    /**
     * @param requestUrl - URL to be executed
     * @param requestTimeout - Timeout for the request processing
     */
    private String processDeleteXmlRequest(String requestUrl, int requestTimeout) throws NetworkException {

        try {
            Response httpResponse;
            try {
                httpResponse = executeDeleteWithTimeout(requestUrl, requestTimeout);
            } catch (SSLException e) {
                httpResponse = executeDeleteWithTimeout(requestUrl, requestTimeout);
            }
            if (httpResponse == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int responseCode = httpResponse.code();
            // Only 204 counts as success for DELETE; a 200 is still reported as ERROR_200.
            if (responseCode != HTTP_DELETE_SUCCESS) {
                throw new NetworkException(NetworkErrorCode.ERROR_200, NetworkErrorCode.ERROR_200.getValue());
            }
            // No body is read; a 204 reply always yields the literal "Success".
            return (httpResponse != null ? "Success" : null);
        } catch (IOException e) {
            LogAdapter.trace("IOException while executing request.",e);
            throw new NetworkException(NetworkErrorCode.ERROR_106, NetworkErrorCode.ERROR_106.getValue());
        }
    }

    /**
     * @param requestUrl - URL to be executed
     * @param requestTimeout - Timeout for the request processing
     */
    private String processGetXmlRequest(String requestUrl, int requestTimeout) throws NetworkException {
        requestUrl = requestUrl.replace("\r\n", "");
        try {
            Response httpResponse;
            try {
                httpResponse = executeGetWithTimeout(requestUrl, requestTimeout);
            } catch (SSLException e) {
                httpResponse = executeGetWithTimeout(requestUrl, requestTimeout);
            }
            if (httpResponse == null) {
                throw new NetworkException(NetworkAdapter.BLANK_RESPONSE_ERROR, "Http request failed. Status code: ");
            }
            int responseCode = httpResponse.code();
            if (responseCode != HTTP_SUCCESS) {
                throw new NetworkException(NetworkErrorCode.ERROR_200, NetworkErrorCode.ERROR_200.getValue());
            }
            return (httpResponse != null ? processXMLResponse(httpResponse) : null);
        } catch (IOException e) {
            LogAdapter.trace("IOException while executing request.",e);
            throw new NetworkException(NetworkErrorCode.ERROR_106, NetworkErrorCode.ERROR_106.getValue());
        }
    }

    private String processXMLResponse(Response httpResponse) throws IOException
            , NetworkException {
        LogAdapter.info("NetworkAdapter.processXMLResponse", "Inside processXMLResponse()");
        // ResponseBody.string reads the whole body into memory, decoding with the charset from
        // Content-Type (UTF-8 by default), and closes the body.
        String responseData = httpResponse.body().string();
        LogAdapter.debug("NetworkAdapter.processXMLResponse.processXMLResponse", "XML RESPONSE :: "
                + responseData);
        // An empty body is reported as ERROR_103, the same code executeXMLRequest uses for a null
        // result.
        if (responseData.equals("") || responseData == null) {
            throw new NetworkException(NetworkErrorCode.ERROR_103, NetworkErrorCode.ERROR_103.getValue());
        }
        return responseData;
    }

    public Gson getGson() {
        // Built once per adapter with McfUtil.NullToEmptyStringAdapterFactory registered; later
        // calls return the same instance.
        if (cutomGson == null) {
            cutomGson = new GsonBuilder()
                    .registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>())
                    .create();
        }
        return cutomGson;
    }

    public Retrofit getRetrofit(String baseUrl) {
        // Once built, the same Retrofit is returned whatever baseUrl later calls pass.
        if (retrofit != null) {
            return retrofit;
        }
        try {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl + "/")
                    .client(getHttpClient(mConnectionTimeout, baseUrl))
                    .build();
        } catch (IOException e) {
            // On IOException the field stays null, so the next call tries to build it again.
            e.printStackTrace();
        }
        return retrofit;
    }

    /**
     * Reads the whole body of the given response as UTF-8 text on the executor thread used by
     * processJSONResponse.
     */
    private class CallableClass implements Callable<String> {
        Response response;

        public CallableClass(Response response) {
            this.response = response;
        }

        @Override
        public String call() throws Exception {
            StringBuilder sb = new StringBuilder();
            try {
                InputStream inputStream = response.body().byteStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line = null;
                // Lines are joined without separators, since readLine removes the line breaks.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

            } catch (Exception t) {
                t.printStackTrace();
                return "";
            }
            return sb.toString();
        }
    }

    /**
     * This inner class is used to store the response of an asynchronous call.
     * This class wraps an exception, if happened, while making the call.
     */
    private class NetworkResponse {

        /**
         * Written by an OkHttp callback thread and read by the waiting thread after the latch. If
         * the wait times out first, both fields stay null.
         */
        private Response response;
        private Exception exception;

        public Response getResponse() {
            return response;
        }

        public void setResponse(Response response) {
            this.response = response;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

    }

}
