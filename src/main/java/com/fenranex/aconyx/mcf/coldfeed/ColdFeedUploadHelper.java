/*
 * Uploads one image file for a patient in two steps on a background thread and reports the outcome
 * to a listener. The file is first sent to the server's UploadColdFeedImage path, with patient id,
 * MRN and account number in the query string. The non-empty text reply is then wrapped in a second
 * request and posted as JSON. The task succeeds only when that second reply carries a status of
 * success; failures are recorded in the error field, which onPostExecute reads on the main thread.
 */
package com.fenranex.aconyx.mcf.coldfeed;

import android.os.AsyncTask;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.coldfeed.request.uploadColdfeed.ColdFeedUploadRequest;
import com.fenranex.aconyx.mcf.coldfeed.request.uploadColdfeed.MessageBody;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ColdFeedUploadHelper extends AsyncTask<Void, Void, Boolean>{

    /**
     * Appended to the server address taken from the controller-filled request.
     */
    public static final String UPLOAD_COLD_FEED_IMAGE_PATH = "/UploadColdFeedImage";
    private String imageFilePathFromDevice;
    private final OnColdFeedUploadListener coldFeedUploadListener;
    private static final int CONNECTION_TIMEOUT = 5000;

    private static final String TAG = "ColdFeedUploadHelper";
    /**
     * -1 means no failure; otherwise it holds an Android string resource id.
     */
    private int error = -1;
    private final EChartPatientDetails patientDetails;

    public ColdFeedUploadHelper(String imageFilePathFromDevice, EChartPatientDetails patientDetails, OnColdFeedUploadListener coldFeedUploadListener) {
        this.imageFilePathFromDevice = imageFilePathFromDevice;
        this.coldFeedUploadListener = coldFeedUploadListener;
        this.patientDetails = patientDetails;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground starts, so the listener can show progress
        // before any network work begins.
        coldFeedUploadListener.uploading();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false unless the second reply reports success; onPostExecute turns a false result
        // with no recorded error into something_went_wrong.
        Boolean result = false;
        ColdFeedUploadRequest request = new ColdFeedUploadRequest();
        // This first request is used only for its server address.
        MCController.getInstance().getColdfeedUploadRequest(request);
        NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        try {
            String uploadCompleteResponse = networkAdapter.uploadFile(request.getServer()+UPLOAD_COLD_FEED_IMAGE_PATH +
                    "?patientId=" + patientDetails.getPatientId() +
                    "&mrn=" + patientDetails.getPatientMRN() + "&accId=" + MCController.getInstance().getmAccountNo(),
                    imageFilePathFromDevice, CONNECTION_TIMEOUT);

            LogAdapter.debug(TAG , "ColdFeed upload File response :"+uploadCompleteResponse);

            // A null or empty upload reply skips the second request, leaving result false and
            // error unset.
            if(uploadCompleteResponse != null && !uploadCompleteResponse.equalsIgnoreCase("")){
                // The controller fills a fresh request so that the upload reply can be set as its
                // message body.
                ColdFeedUploadRequest uploadRequest = new ColdFeedUploadRequest();
                MCController.getInstance().getColdfeedUploadRequest(uploadRequest);
                uploadRequest.setMessageBody(new MessageBody(uploadCompleteResponse));

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory());
                Gson gson = gsonBuilder.create();
                JsonObject jsonObject = gson.toJsonTree(uploadRequest).getAsJsonObject();

                LogAdapter.debug(TAG , "ColdFeed upload request :"+jsonObject);

                JSONObject response = networkAdapter.executeGSONRequest(uploadRequest.getServer(), jsonObject,
                        CONNECTION_TIMEOUT);
                LogAdapter.debug(TAG , "ColdFeed upload response recieved");

                if (response != null) {
                    // A missing message-body key throws outside the inner try, and the generic
                    // handler below catches it.
                    JSONObject messageBodyJsonObj = response.getJSONObject("message-body");

                    try {
                        if (messageBodyJsonObj != null) {
                            String status = messageBodyJsonObj.getString("status");
                            // The comparison ignores case, so "SUCCESS" also counts; a missing
                            // status key throws JSONException instead.
                            if(status != null && status.equalsIgnoreCase("success")){
                                result = true;
                            }
                        }

                    }catch (JSONException e) {
                        e.printStackTrace();
                        this.error = R.string.something_went_wrong;
                    }
                }
            }



        }catch (NetworkException | IOException e1) {
            e1.printStackTrace();
            // Network and I/O failures map to the global error message; all other failures map to
            // something_went_wrong.
            this.error = R.string.global_err;

        } catch (Exception e) {
            e.printStackTrace();
            this.error = R.string.something_went_wrong;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // A recorded error is reported first, ahead of the result value.
        if (error != -1)
            coldFeedUploadListener.onFailure(error);
        else if(result)
            coldFeedUploadListener.onSuccess();
        else {
            this.error = R.string.something_went_wrong;
            coldFeedUploadListener.onFailure(error);
        }

    }

    /**
     * uploading is called from onPreExecute, and onSuccess and onFailure from onPostExecute, all
     * on the main thread.
     */
    public interface OnColdFeedUploadListener{
        void onSuccess();
        void onFailure(int errorId);
        void uploading();
    }
}
