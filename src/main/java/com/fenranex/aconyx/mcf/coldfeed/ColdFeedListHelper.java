/*
 * Fetches one page of cold-feed entries for a patient on a background thread and passes either the
 * parsed list or an error string resource to a listener. doInBackground builds a request that
 * MCController fills in, adds the page range, the patient id and the others value, and posts it as
 * JSON through NetworkAdapter. It then parses message-body/cold-feed-data into ColdFeed objects.
 * Failures are not thrown; they are recorded in errorID, which onPostExecute reads on the main
 * thread to choose between onSuccess and onFailure.
 */
package com.fenranex.aconyx.mcf.coldfeed;

import android.os.AsyncTask;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.McfUtil;
import com.fenranex.aconyx.mcf.coldfeed.request.getColdfeed.ColdFeedListRequest;
import com.fenranex.aconyx.mcf.coldfeed.request.getColdfeed.MessageBody;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColdFeedListHelper   extends AsyncTask<Void, Void, List<ColdFeed>> {

    /**
     * Page size: each task asks for a window this wide, starting at startRange.
     */
    public static final int COLD_FEED_BUCKET_SIZE = 15;
    private final EChartPatientDetails eChartPatientDetails;
    private final int startRange;
    private final int endRange;
    private int others;
    private static final int CONNECTION_TIMEOUT = 5000;
    private final OnColdFeedListReceiveListener listReceiveListener;

    /**
     * -1 means no failure so far; otherwise it holds an Android string resource id set in
     * doInBackground and read in onPostExecute.
     */
    private int errorID = -1;

    public ColdFeedListHelper(EChartPatientDetails eChartPatientDetails,int startRange, int others, OnColdFeedListReceiveListener listReceiveListener) {

        this.startRange = startRange;
        // For example, a startRange of 30 gives an endRange of 45.
        this.endRange = (startRange + COLD_FEED_BUCKET_SIZE);
        this.listReceiveListener = listReceiveListener;
        this.eChartPatientDetails = eChartPatientDetails;
        this.others = others;
    }


    @Override
    protected List<ColdFeed> doInBackground(Void... params) {
        ColdFeedListRequest coldFeedListRequest = new ColdFeedListRequest();
        // MCController fills the common request fields, including the server used below, before
        // the message body is attached.
        MCController.getInstance().getColdfeedListRequest(coldFeedListRequest);
        coldFeedListRequest.setMessageBody(new MessageBody(startRange, endRange,eChartPatientDetails.getPatientId(),others));
        NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new McfUtil.NullToEmptyStringAdapterFactory());
        Gson gson = gsonBuilder.create();
        // The request is converted with the builder that has the registered adapter factory, then
        // passed as a JsonObject to the network call.
        JsonElement jsonTree = gson.toJsonTree(coldFeedListRequest);
        JsonObject jsonObject = jsonTree.getAsJsonObject();

        List<ColdFeed> list = null;

        try {
            JSONObject response = networkAdapter.executeGSONRequest(coldFeedListRequest.getServer(), jsonObject,
                    CONNECTION_TIMEOUT);
            if (response != null) {
                // A missing message-body key throws JSONException here, outside the inner try, so
                // the generic catch below handles it and reports something_went_wrong.
                JSONObject messageBodyJsonObj = response.getJSONObject("message-body");

                try {
                    if (messageBodyJsonObj != null) {
                        JSONArray coldFeedDataArray = messageBodyJsonObj.getJSONArray("cold-feed-data");
                        if (coldFeedDataArray != null) {
                            // An anonymous TypeToken subclass keeps the List<ColdFeed> element
                            // type that erasure would otherwise lose, so Gson builds ColdFeed
                            // objects rather than maps.
                            Type type = new TypeToken<List<ColdFeed>>(){}.getType();
                            // Concatenating with "" turns the org.json array into its JSON text,
                            // which Gson can then parse.
                            list = new Gson().fromJson("" + coldFeedDataArray, type);
                        }
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    this.errorID = R.string.something_went_wrong;
                }
            }
        } catch (NetworkException | IOException e1) {
            e1.printStackTrace();
            // Network and I/O failures map to the global error message; every other failure maps
            // to something_went_wrong.
            this.errorID = R.string.global_err;

        } catch (Exception e) {
            e.printStackTrace();
            this.errorID = R.string.something_went_wrong;
        }
        // The list is null when the response was null or when any step failed.
        return list;
    }

    @Override
    protected void onPostExecute(List<ColdFeed> list) {
        super.onPostExecute(list);

        // A recorded error takes priority; a null list with no recorded error, such as after a
        // null response, is still reported as a failure rather than as an empty success.
        if (errorID != -1)
            listReceiveListener.onFailure(errorID);
        else if(list != null)
            listReceiveListener.onSuccess(list);
        else {
            this.errorID = R.string.something_went_wrong;
            listReceiveListener.onFailure(errorID);
        }
    }

    /**
     * Both callbacks are invoked from onPostExecute, so they run on the main thread.
     */
    public interface OnColdFeedListReceiveListener{
        void onSuccess(List<ColdFeed> list);
        void onFailure(int errorID);
    }

}
