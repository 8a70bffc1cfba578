/*
 * Sends an invite for a set of email addresses on an AsyncTask and reports the outcome to a
 * listener. doInBackground builds a SendInviteRequest, passes it to MCController, sets a
 * MessageBody built from the addresses, serializes the request with Gson and posts it to the
 * request's server. onPostExecute then calls onSuccess with the same addresses, or onError with
 * errorID. errorID carries the failure text from the background step to the callback.
 */
package com.fenranex.aconyx.mcf.freemiumInvite;

import android.content.Context;
import android.os.AsyncTask;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.freemiumInvite.request.MessageBody;
import com.fenranex.aconyx.mcf.freemiumInvite.request.SendInviteRequest;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteUserRequestHelper extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "InviteUserRequestHelper";
    // 5 seconds
    private static final int CONNECTION_TIMEOUT = 5000;
    private final Context context;
    private final OnInviteListener onInviteListener;
    private final String[] emailContacts;
    /**
     * Written on the background thread and read in onPostExecute; it stays empty when there is no
     * response, no status, or a failed status without a status-reason.
     */
    private String errorID = "";

    public InviteUserRequestHelper(Context context, String[] emailContact,OnInviteListener onInviteListener) {
        this.context = context;
        this.emailContacts = emailContact;
        this.onInviteListener = onInviteListener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        SendInviteRequest sendInviteRequest = new SendInviteRequest();
        // The controller call comes before setMessageBody and getServer, and the post URL is read
        // from this request afterwards.
        MCController.getInstance().getSendInviteRequest(sendInviteRequest);
        sendInviteRequest.setMessageBody(new MessageBody(emailContacts));
        NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>()).create();
        JsonElement postJSON = gson.toJsonTree(sendInviteRequest);

        JsonObject msgInfo = postJSON.getAsJsonObject();

        LogAdapter.debug(TAG, "invite request" + msgInfo.toString());
        JSONObject response = null;
        try {
            // The same 5 second value is also passed as the request timeout.
            response = networkAdapter.executeGSONRequest(sendInviteRequest.getServer(), msgInfo, CONNECTION_TIMEOUT);
            if (response != null){
                try {
                    LogAdapter.debug(TAG, "invite response" + response.toString());
                    JSONObject msgBody =  response.getJSONObject("message-body");
                    // Only a status equal to "success", ignoring case, returns true; any other
                    // status returns false and copies the server's status-reason into errorID when
                    // one is present.
                    if (msgBody != null && msgBody.has("status")){
                        if (msgBody.getString("status").equalsIgnoreCase("success")){
                            return true;
                        }
                        else  {
                            if (msgBody.has("status-reason")) {
                                errorID = msgBody.getString("status-reason") + "";
                            }
                            return false;
                        }
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                    // getJSONObject throws when "message-body" is missing, which ends here and
                    // falls through to the final return false.
                    errorID = context.getString(R.string.something_went_wrong);
                }
            }

        } catch (NetworkException e) {
            e.printStackTrace();
            // Network and IO failures map to the global error string and any other exception to
            // the generic one; every such case returns false.
            errorID = context.getString(R.string.global_err);
        } catch (IOException e) {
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
        // Runs on the main thread after doInBackground, and the result picks which one of the two
        // listener callbacks fires.
        if (aBoolean){
            onInviteListener.onSuccess(emailContacts);
        }else {
            onInviteListener.onError(errorID);
        }
    }

    public interface OnInviteListener {
        public void onSuccess(String[] emailContact);
        public void onError(String errorCode);
    }

}
