/*
 * Runs the notify-call request off the main thread. doInBackground calls the controller singleton
 * with the stored user id and recipient list. onPostExecute receives the result on the UI thread
 * but only logs it.
 */
package com.fenranex.aconyx.mcf.fcm.sipStatus.notifyCall;

import android.os.AsyncTask;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.fcm.sipStatus.commonResponse.CommonResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.io.IOException;
import java.util.List;

public class NotifyCallRequestHelper extends AsyncTask<Void, Void, CommonResponse> {

    private static final String TAG = "NotifyCallRequestHelper";
    private  final String userId;
    /**
     * Stored by reference, so changes made to the list before the task runs reach the request.
     */
    private final List<String> recipientList;

    public NotifyCallRequestHelper(String userId, List<String> recipientList)
    {
        this.userId=userId;
        this.recipientList=recipientList;
    }
    @Override
    protected void onPostExecute(CommonResponse commonResponse) {
        LogAdapter.debug(TAG, "onPostExecute() called with: commonResponse = [" + commonResponse+ "]");
        super.onPostExecute(commonResponse);
    }

    @Override
    protected CommonResponse doInBackground(Void... params) {

        LogAdapter.debug(TAG, "doInBackground() called with: params = [" + params + "]");

        // Stays null if the controller throws IOException, so onPostExecute is given null rather
        // than an error.
        CommonResponse commonResponse=null;
        try {
            commonResponse = MCController.getInstance().notifyCallRequest(userId,recipientList);

        }catch (IOException e)
        {
            e.printStackTrace();

        }
        return commonResponse;
    }
}
