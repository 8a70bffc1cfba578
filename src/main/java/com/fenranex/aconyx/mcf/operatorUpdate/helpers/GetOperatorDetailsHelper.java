/*
 * Fetches one user's operator details from the server off the main thread and hands the outcome to
 * a listener. doInBackground builds a GetOperatorDetailsRequest, lets MCController prepare it,
 * serialises it with Gson, sends it through NetworkAdapter and parses the reply. It records the
 * result in operatorDetails or errorID, and onPostExecute reads those fields on the UI thread to
 * call one listener method.
 */
package com.fenranex.aconyx.mcf.operatorUpdate.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.operatorUpdate.OperatorDetails;
import com.fenranex.aconyx.mcf.operatorUpdate.request.GetOperatorDetailsRequest;
import com.fenranex.aconyx.mcf.operatorUpdate.request.MessageBody;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOperatorDetailsHelper extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "GetOperatorDetailsRequestHelper";
    private final Context context;
    /**
     * Stays empty when there is no reply object or the message-body has no "status", so onError
     * can receive "".
     */
    private String errorID = "";
    private final OnOperatorDetailsReceiveListener onOperatorDetailsReceiveListener;
    String userName;
    /**
     * Set only when the status is "success"; on every other path it stays null.
     */
    OperatorDetails operatorDetails;
    private static final int CONNECTION_TIMEOUT = 5000;

    public GetOperatorDetailsHelper(Context context, String userName, OnOperatorDetailsReceiveListener profileSetUpListener) {
        this.userName = userName;
        this.context = context;
        this.onOperatorDetailsReceiveListener = profileSetUpListener;

    }

    public interface OnOperatorDetailsReceiveListener {
        public void onSuccess(OperatorDetails operatorDetails);

        public void onError(String errorMessage);
    }


    /**
     * Returns true only for a "success" status, compared case-insensitively, so "SUCCESS" also
     * counts; every other path returns false.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        GetOperatorDetailsRequest request = new GetOperatorDetailsRequest();
        // The controller gets the request before the body is attached; getServer() below reads
        // whatever server this call left in it.
        MCController.getInstance().getOperatorDetailsRequest(request);
        request.setMessageBody(new MessageBody(userName));

        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);

        // The request becomes a JsonObject tree with McfUtil's adapter factory registered, so that
        // factory takes part in writing every field.
        Gson gson = (new GsonBuilder()).registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>()).create();
        JsonObject serialise = gson.toJsonTree(request).getAsJsonObject();
        LogAdapter.debug(TAG, "request" + serialise.toString());
        try {
            JSONObject response = adapter.executeGSONRequest(request.getServer(), serialise, CONNECTION_TIMEOUT);
            if (response != null) {
                try {
                    LogAdapter.debug(TAG, "Response" + response.toString());
                    // getJSONObject throws JSONException when "message-body" is missing or is not
                    // an object, which leads to the something_went_wrong text.
                    JSONObject messageBody = response.getJSONObject("message-body");
                    if (messageBody != null) {
                        if (messageBody.has("status")) {
                            if (messageBody.getString("status").equalsIgnoreCase("success")) {

                                // The whole message-body, status included, is mapped onto
                                // OperatorDetails by a plain Gson without the custom factory.
                                operatorDetails = new Gson().fromJson(messageBody.toString(), OperatorDetails.class);
                                return true;
                            } else {
                                if (messageBody.has("status-reason")) {
                                    errorID = "" + messageBody.getString("status-reason");
                                }
                                return false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorID = context.getString(R.string.something_went_wrong);
                }
            }
        } catch (NetworkException | IOException e) {
            e.printStackTrace();
            errorID = context.getString(R.string.global_err);
        } catch (Exception e) {
            e.printStackTrace();
            errorID = context.getString(R.string.something_went_wrong);
        }
        return false;

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // aBoolean is never null because doInBackground returns only the literals true and false.
        if (aBoolean) {
            onOperatorDetailsReceiveListener.onSuccess(operatorDetails);
        } else {
            onOperatorDetailsReceiveListener.onError(errorID);
        }
    }
}
