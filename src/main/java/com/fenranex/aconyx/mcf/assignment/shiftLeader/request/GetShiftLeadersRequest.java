package com.fenranex.aconyx.mcf.assignment.shiftLeader.request;

import android.content.Context;
import android.os.AsyncTask;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.assignment.shiftLeader.response.GetShiftLeaderResponse;
import com.fenranex.aconyx.mcf.assignment.shiftLeader.response.ShiftLeader;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the Gson request envelope for "get-shift-leader-detail" and the static entry
 * point that fetches and filters shift leaders.
 */
public class GetShiftLeadersRequest{

    private static final String PRIORITY = "P1";
    private static final String VERSION = "1.0";
    private static final String GET_SHIFT_LEADER = "get-shift-leader-detail";

    @Expose
    @SerializedName("account-no")
    /** The account no. */
    private String accountNo;

    @Expose
    @SerializedName("message-body")
    /** The message body. */
    private MessageBody messageBody;

    /**
     * Stays 0 unless set; the same holds for messageTimestamp.
     */
    @Expose
    @SerializedName("message-expiry-date")
    /** The message expiry date. */
    private long messageExpiryDate;

    @Expose
    @SerializedName("message-from")
    /** The message from. */
    private String messageFrom;

    @Expose
    @SerializedName("message-id")
    /** The message id. */
    private String messageId;

    /**
     * Priority, version and type have defaults here, so a request built without setters still
     * carries "P1", "1.0" and "get-shift-leader-detail".
     */
    @Expose
    @SerializedName("message-priority")
    /** The message priority. */
    private String messagePriority = PRIORITY;

    @Expose
    @SerializedName("message-timestamp")
   /** The message timestamp. */
    private long messageTimestamp;

    @Expose
    @SerializedName("message-ver")
    /** The message ver. */
    private String messageVer = VERSION;

    @Expose
    @SerializedName("session-id")
    /** The session id. */
    private String sessionId;

    @Expose
    @SerializedName("message-type")
   /** The message type. */
    private String messageType =  GET_SHIFT_LEADER;

    /**
     * Gets the account no.
     *
     * @return the account no
     */
    public String getAccountNo() {
        return accountNo;
    }

    /**
     * Sets the account no.
     *
     * @param accountNo
     *            the new account no
     */
    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    /**
     * Gets the message expiry date.
     *
     * @return the message expiry date
     */
    public long getMessageExpiryDate() {
        return messageExpiryDate;
    }

    /**
     * Sets the message expiry date.
     *
     * @param messageExpiryDate
     *            the new message expiry date
     */
    public void setMessageExpiryDate(long messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    /**
     * Gets the message from.
     *
     * @return the message from
     */
    public String getMessageFrom() {
        return messageFrom;
    }

    /**
     * Sets the message from.
     *
     * @param messageFrom
     *            the new message from
     */
    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    /**
     * Gets the message id.
     *
     * @return the message id
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Sets the message id.
     *
     * @param messageId
     *            the new message id
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Gets the message priority.
     *
     * @return the message priority
     */
    public String getMessagePriority() {
        return messagePriority;
    }

    /**
     * Sets the message priority.
     *
     * @param messagePriority
     *            the new message priority
     */
    public void setMessagePriority(String messagePriority) {
        this.messagePriority = messagePriority;
    }

    /**
     * Gets the message timestamp.
     *
     * @return the message timestamp
     */
    public long getMessageTimestamp() {
        return messageTimestamp;
    }

    /**
     * Sets the message timestamp.
     *
     * @param messageTimestamp
     *            the new message timestamp
     */
    public void setMessageTimestamp(long messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    /**
     * Gets the message ver.
     *
     * @return the message ver
     */
    public String getMessageVer() {
        return messageVer;
    }

    /**
     * Sets the message ver.
     *
     * @param messageVer
     *            the new message ver
     */
    public void setMessageVer(String messageVer) {
        this.messageVer = messageVer;
    }

    /**
     * Gets the session id.
     *
     * @return the session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the session id.
     *
     * @param sessionId
     *            the new session id
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Gets the message type.
     *
     * @return the message type
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Sets the message type.
     *
     * @param messageType
     *            the new message type
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Gets the message body.
     *
     * @return the message body
     */
    public MessageBody getMessageBody() {
        return messageBody;
    }

    /**
     * Sets the message body.
     *
     * @param messageBody
     *            the new message body
     */
    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    /**
     * The listener gets exactly one callback: onSuccess with a non-empty filtered list, or onError
     * with a string resource id. Callbacks from the task come through onPostExecute, on the UI
     * thread.
     */
    public static void getShiftLeaders( final int departmentId,
                                        Context context, final ShiftLeaderResponseListener shiftLeaderResponseListener) {

        if (MCUtil.isNetworkConnected()) {

            new AsyncTask<String, Void, GetShiftLeaderResponse>() {
                private boolean requestFailed;

                @Override
                protected GetShiftLeaderResponse doInBackground(String... params) {

                    GetShiftLeaderResponse shiftLeaderResponse = null;

                    try {
                        // Any of the three exceptions leaves the response null. It is then
                        // reported as a network failure, not as "no shift leader".
                        shiftLeaderResponse = MCController.getInstance()
                                .getShiftLeaderResponse(departmentId);
                    } catch (NetworkException | IOException | UnavailableStorageException e) {
                        e.printStackTrace();
                        requestFailed = true;
                    }

                    return shiftLeaderResponse;

                }


                @Override
                protected void onPostExecute(GetShiftLeaderResponse getShiftLeaderResponse) {
                    super.onPostExecute(getShiftLeaderResponse);

                    if (requestFailed) {
                        shiftLeaderResponseListener.onError(R.string.network_not_available);
                        return;
                    }

                    if (getShiftLeaderResponse != null && getShiftLeaderResponse.getMessageBody() != null
                            && getShiftLeaderResponse.getMessageBody().getShiftLeadersList() != null) {

                        List<ShiftLeader> shiftLeaderList = new ArrayList<>();

                        // keep only leaders with both a slot end time and a name
                        for(ShiftLeader shiftLeader : getShiftLeaderResponse.getMessageBody().getShiftLeadersList()){

                            // The "" + concatenation turns a null value into the text "null". The
                            // check below therefore rejects "null" in any case, including a real
                            // name spelled that way.
                            String start = "" + shiftLeader.getSlotEndTime();
                            String leaderName = "" + shiftLeader.getLeaderName();

                            // After trim, a whitespace-only value counts as empty and is rejected.
                            start = start.trim();
                            leaderName = leaderName.trim();

                            if (!start.equalsIgnoreCase("null") && start.length() != 0 && !leaderName.equalsIgnoreCase("null") && leaderName.length() != 0) {
                                shiftLeaderList.add(shiftLeader);
                            }

                        }

                        // An empty list after filtering is reported the same way as a missing
                        // response.
                        if(shiftLeaderList.size() > 0) {
                            shiftLeaderResponseListener.onSuccess(shiftLeaderList);
                        }else{
                            shiftLeaderResponseListener.onError(R.string.no_shift_leader);
                        }

                    }else{
                        shiftLeaderResponseListener.onError(R.string.no_shift_leader);
                    }
                }
            }.execute();
        } else {
            // With no connection, onError runs at once on the calling thread and no task is
            // started.
            shiftLeaderResponseListener.onError(R.string.network_not_available);
        }
    }

    /**
     * onError receives an Android string resource id, not message text.
     */
    public interface ShiftLeaderResponseListener{
        void onSuccess(List<ShiftLeader> shiftLeaderList);
        void onError(int message);
    }

}
