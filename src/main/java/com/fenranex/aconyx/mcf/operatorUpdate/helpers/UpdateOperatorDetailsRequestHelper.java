/*
 * Sends a user's new operator address and no-answer time to the server off the main thread and
 * reports only success or an error text to a listener. doInBackground builds an
 * UpdateOperatorDetailsRequest, lets MCController prepare it, attaches the body, serialises it
 * with Gson and sends it through NetworkAdapter. The reply is checked only for its status.
 * onPostExecute then picks onSuccess or onError on the UI thread from the returned flag and
 * errorID.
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
import com.fenranex.aconyx.mcf.operatorUpdate.updateRequest.MessageBodyUpdateOperator;
import com.fenranex.aconyx.mcf.operatorUpdate.updateRequest.UpdateOperatorDetailsRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOperatorDetailsRequestHelper extends AsyncTask<Void, Void, Boolean> {


    private static final String TAG = "UpdateOperatorDetailsRequestHelper";
    private final Context context;
    /**
     * Remains "" when there is no reply or the message-body lacks "status", so onError may be
     * called with an empty string.
     */
    private String errorID = "";
    private final OnOperatorDetailsUpdateListener onOperatorDetailsRecieveListener;
    String userName, operatorName, noAnswerTime;
    /**
     * Declared but never assigned here, because a successful update returns no details to the
     * listener.
     */
    OperatorDetails operatorDetails;
    private static final int CONNECTION_TIMEOUT = 5000;

    public UpdateOperatorDetailsRequestHelper(Context context, String userName, String operatorAllias, String noAnswerTime, OnOperatorDetailsUpdateListener onOperatorDetailsRecieveListener) {
        this.userName = userName;
        // The operatorAllias argument is kept as operatorName and later sent as the body's
        // operatorAddress.
        this.operatorName = operatorAllias;
        this.noAnswerTime = noAnswerTime;
        this.context = context;
        this.onOperatorDetailsRecieveListener = onOperatorDetailsRecieveListener;

    }

    public interface OnOperatorDetailsUpdateListener {
        public void onSuccess();

        public void onError(String errorMessage);
    }


    /**
     * Returns true only when "status" equals "success" in any letter case; every other path
     * returns false.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        UpdateOperatorDetailsRequest request = new UpdateOperatorDetailsRequest();
        // The controller receives the request before the body is set; getServer() below uses
        // whatever server this call put there.
        MCController.getInstance().getUpdateOperatorDetailsRequest(request);
        request.setMessageBody(new MessageBodyUpdateOperator(userName, operatorName, noAnswerTime));
        NetworkAdapter adapter = new NetworkAdapter(CONNECTION_TIMEOUT);

        // McfUtil's adapter factory is registered so it takes part in turning every request field
        // into JSON.
        Gson gson = (new GsonBuilder()).registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>()).create();
        JsonObject serialise = gson.toJsonTree(request).getAsJsonObject();
        LogAdapter.debug(TAG, "request" + serialise.toString());
        try {
            JSONObject response = adapter.executeGSONRequest(request.getServer(), serialise, CONNECTION_TIMEOUT);
            if (response != null) {
                try {
                    LogAdapter.debug(TAG, "Response" + response.toString());
                    // A missing or non-object "message-body" throws JSONException, which sets the
                    // something_went_wrong text.
                    JSONObject messageBody = response.getJSONObject("message-body");
                    if (messageBody != null) {
                        if (messageBody.has("status")) {
                            if (messageBody.getString("status").equalsIgnoreCase("success")) {

                                // Nothing from a successful reply is kept, since onSuccess takes
                                // no arguments.
                                return true;
                            } else {
                                if (messageBody.has("status-reason")) {
                                    // The server's reason string becomes the error text; without
                                    // it errorID stays "".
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
        // Never null, because doInBackground returns only the literals true and false.
        if (aBoolean) {
            onOperatorDetailsRecieveListener.onSuccess();
        } else {
            onOperatorDetailsRecieveListener.onError(errorID);
        }
    }
}
