/*
 * Requests the group policy list off the UI thread, stores it locally and reports it to a
 * listener. doInBackground builds a GroupListWithDetailRequest, passes it to MCController,
 * attaches an empty MessageBody, converts it to JSON with Gson and posts it through NetworkAdapter
 * to the server held in the request. A reply that has a message-body object is parsed into a
 * GroupListResponse. onPostExecute, on the UI thread, replaces the stored group list and calls
 * onSuccess, or calls onError with the text saved in errorID.
 */
package com.fenranex.aconyx.mcf.groupPolicy.request;

import android.content.Context;
import android.os.AsyncTask;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.groupPolicy.response.GroupListResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupPolicyListHelper extends AsyncTask<Void, Void, GroupListResponse> {


    private static final int CONNECTION_TIMEOUT = 5000;
    private static final String TAG = GetGroupPolicyListHelper.class.getSimpleName();
    private final OnGroupListRecieveListener onGroupListRecieveListener;
    private final Context context;

    public GetGroupPolicyListHelper(Context context, OnGroupListRecieveListener onGroupListRecieveListener) {
        this.context = context;
        this.onGroupListRecieveListener = onGroupListRecieveListener;
    }

    private String errorID = "";


    @Override
    protected GroupListResponse doInBackground(Void... params) {


        GroupListWithDetailRequest groupListRequest = new GroupListWithDetailRequest();
        // Called before getServer is read below, and nothing else here assigns the server, so the
        // endpoint comes from whatever this call sets.
        MCController.getInstance().getGroupListRequest(groupListRequest);
        // This body class declares no fields; it only fills the "message-body" slot of the
        // request.
        groupListRequest.setMessageBody(new MessageBody());

        NetworkAdapter helper = new NetworkAdapter(CONNECTION_TIMEOUT);
        Gson gson = new GsonBuilder().
                registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<
                        GroupListWithDetailRequest>()).create();
        // toJsonTree leaves out the transient server field, so the endpoint never appears in the
        // logged or sent JSON.
        JsonElement gsonElement = gson.toJsonTree(groupListRequest);
        JsonObject jsonObject = gsonElement.getAsJsonObject();

        LogAdapter.debug(TAG, "request" + jsonObject.toString());
        try {

            JSONObject jsonObjectResponse = helper.executeGSONRequest(groupListRequest.getServer(), jsonObject, CONNECTION_TIMEOUT);

            if (jsonObjectResponse != null) {
                try {

                    LogAdapter.debug(TAG, " response" + jsonObjectResponse.toString());

                    // getJSONObject throws JSONException when "message-body" is missing or is not
                    // an object, and the inner catch turns that into the generic error text.
                    if (jsonObjectResponse.getJSONObject("message-body") != null) {
                        GroupListResponse groupListResponse = new Gson().fromJson(jsonObjectResponse.toString(), GroupListResponse.class);
                        // If the response is null or has no parsed body, execution falls through
                        // to return null with errorID still empty, so the listener gets onError
                        // with empty text.
                        if (groupListResponse != null && groupListResponse.getMessageBody() != null)
                            return groupListResponse;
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
        return null;
    }

    @Override
    protected void onPostExecute(GroupListResponse groupListResponse) {
        super.onPostExecute(groupListResponse);
        if (groupListResponse != null) {
            try {
                // Deleting before inserting makes the stored list a replacement, not an addition;
                // a storage failure is only printed, so the listener below still gets onSuccess.
                MobileCare.getMCStorage().deleteAllGroupsPolicyList();
                MobileCare.getMCStorage().insertGroupsPolicyList(groupListResponse.getMessageBody().getGroups());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (onGroupListRecieveListener != null)
                onGroupListRecieveListener.onSuccess(groupListResponse.getMessageBody().getGroups());

        } else {
            if (onGroupListRecieveListener != null)
                onGroupListRecieveListener.onError(errorID);
        }
    }

    public interface OnGroupListRecieveListener {

        void onSuccess(List<Group> groups);

        void onError(String error);
    }
}
