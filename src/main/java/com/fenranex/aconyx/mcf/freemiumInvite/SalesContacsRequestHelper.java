/*
 * Fetches sales contact details on an AsyncTask and hands them to a listener. doInBackground
 * builds a SalesContactDetailsRequest, passes it to MCController, sets a new
 * MessageBodySalesContact, serializes the request with Gson and posts it. The reply's sales mail
 * ids, contact numbers and video tutorials are copied into string arrays. onPostExecute passes
 * those arrays to onSuccess, or passes errorID to onError.
 */
package com.fenranex.aconyx.mcf.freemiumInvite;

import android.content.Context;
import android.os.AsyncTask;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.freemiumInvite.request.MessageBodySalesContact;
import com.fenranex.aconyx.mcf.freemiumInvite.request.SalesContactDetailsRequest;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesContacsRequestHelper extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SalesContacsRequestHelp";
    // 5 seconds
    private static final int CONNECTION_TIMEOUT = 5000;
    private final Context context;
    private final OnSalesContactReciveListener onSalesContactReciveListener;
    /**
     * Filled on the background thread and read in onPostExecute; each array stays null when its
     * key is missing from the reply or does not hold an array.
     */
    String[] phoneNumbers;
    String[] emailList;
    String[] videoTutorials;
    /**
     * Stays empty when the server returns no response, and in that case onError receives an empty
     * string.
     */
    private String errorID = "";

    public SalesContacsRequestHelper(Context context, OnSalesContactReciveListener onSalesContactReciveListener) {
        this.context = context;
        this.onSalesContactReciveListener = onSalesContactReciveListener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        SalesContactDetailsRequest salesContactDetailsRequest = new  SalesContactDetailsRequest();
        // The controller call comes before getServer, which supplies the post URL.
        MCController.getInstance().getSalesSupportRequest(salesContactDetailsRequest);
        salesContactDetailsRequest.setMessageBody(new MessageBodySalesContact());
        NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory<>()).create();
        JsonElement postJSON = gson.toJsonTree(salesContactDetailsRequest);

        JsonObject msgInfo = postJSON.getAsJsonObject();

        LogAdapter.debug(TAG, "sales contact request" + msgInfo.toString());
        JSONObject response = null;
        try {
            // The 5 second connection timeout is also passed as the request timeout.
            response = networkAdapter.executeGSONRequest(salesContactDetailsRequest.getServer(), msgInfo, CONNECTION_TIMEOUT);
            if (response != null){
                try {
                    LogAdapter.debug(TAG, "sales contact  response" + response.toString());
                    JSONObject msgBody =  response.getJSONObject("message-body");
                    if (msgBody != null ){
                        // optJSONArray returns null for a missing key, and the copy is then
                        // skipped; for example ["a","b"] gives an emailList of length 2 in the
                        // same order.
                        JSONArray salesMailIdsArray= msgBody.optJSONArray("sales-mail-ids");
                        if (salesMailIdsArray!=null){
                            emailList= new String[salesMailIdsArray.length()];
                            for (int i=0;i<salesMailIdsArray.length();i++){
                                emailList[i]= salesMailIdsArray.optString(i);
                            }
                        }
                        JSONArray salesContactNumbersArray= msgBody.optJSONArray("sales-contact-numbers");
                        if (salesContactNumbersArray!=null){
                            phoneNumbers= new String[salesContactNumbersArray.length()];
                            for (int i=0;i<salesContactNumbersArray.length();i++){
                                phoneNumbers[i]= salesContactNumbersArray.optString(i);
                            }
                        }

                        JSONArray videoTutorialsArray= msgBody.optJSONArray("video-tutorials");
                        if (videoTutorialsArray!=null){
                            videoTutorials= new String[videoTutorialsArray.length()];
                            for (int i=0;i<videoTutorialsArray.length();i++){
                                videoTutorials[i]= videoTutorialsArray.optString(i);
                            }
                        }

                        // Success depends only on "message-body" being present, so any or all of
                        // the three arrays may still be null when onSuccess runs.
                        return true;
                    }
                    else{
                        errorID = context.getString(R.string.something_went_wrong);
                        return false;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    errorID = context.getString(R.string.something_went_wrong);
                }
            }

        } catch (NetworkException e) {
            // Network and IO failures map to the global error string and any other exception to
            // the generic one.
            e.printStackTrace();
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
        if (aBoolean){
            // Arguments go in the order phone numbers, emails, tutorials, which differs from the
            // order in which they were parsed.
            onSalesContactReciveListener.onSuccess(phoneNumbers,emailList,videoTutorials);
        }else {
            onSalesContactReciveListener.onError(errorID);
        }
    }

    public interface OnSalesContactReciveListener {
        public void onSuccess(String[] phoneNumbers, String[] emailContact, String[] videoTutorials);

        public void onError(String errorCode);
    }

}
