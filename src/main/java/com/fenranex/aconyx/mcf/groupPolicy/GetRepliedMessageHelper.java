/*
 * Fetches the replies to a set of message ids off the UI thread and reports the outcome to a
 * listener. doInBackground asks MCController for the replies and, on failure, stores a localized
 * error text in errorID. onPostExecute then runs on the UI thread, reads that text, and calls
 * onSuccess for a non-null list or onError otherwise.
 */
package com.fenranex.aconyx.mcf.groupPolicy;

import android.content.Context;
import android.os.AsyncTask;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;

import java.io.IOException;
import java.util.List;

public class GetRepliedMessageHelper extends AsyncTask<Void,Void, List<Message>> {


    private static final String TAG = "GetGroupPolicyListHelper";
    private final OnRepliedMessageRecieveListener listener;
    private final Context context;
    private String[] messageIds;


    public GetRepliedMessageHelper(Context context, String[] messageIds, OnRepliedMessageRecieveListener listener) {
        this.context = context;
        this.messageIds = messageIds;
        this.listener = listener;
    }

    /**
     * Written by doInBackground and read by onPostExecute; it keeps its initial empty value if the
     * fetch returns null without throwing.
     */
    private String errorID = "";


    @Override
    protected List<Message> doInBackground(Void... params) {
        try {
            List<Message> repliedMessages = MCController.getInstance().fetchRepliedMessages(messageIds);
            return repliedMessages;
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
    protected void onPostExecute(List<Message> repliedMessages) {
        super.onPostExecute(repliedMessages);
        // A null list is the only failure signal; an empty list still goes to onSuccess.
        if (repliedMessages != null) {
            if (listener != null)
                listener.onSuccess(repliedMessages);
        } else {
            if (listener != null)
                listener.onError(errorID);

        }
    }

    public interface OnRepliedMessageRecieveListener {
        void onSuccess(List<Message> groups);

        void onError(String error);
    }
}
