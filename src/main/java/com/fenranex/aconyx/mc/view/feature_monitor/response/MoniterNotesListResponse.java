/*
 * Gson fills this object from the notes list reply: the envelope's message type, plus a nested
 * body holding the status and the notes parsed into Notes objects.
 */
package com.fenranex.aconyx.mc.view.feature_monitor.response;

import com.fenranex.aconyx.mc.view.feature_monitor.Notes;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to get-patient-notes: the patient's monitor notes.
 */
public class MoniterNotesListResponse {
    @SerializedName("message-type")
    @Expose
    private String messageType;
    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    /**
     * Body of the notes list reply: the status and the notes.
     */
    public static class MessageBody {
        @SerializedName("status")
        @Expose
        private String status;
        /**
         * Stays null when the reply has no notes-list key, so a null check is needed before
         * iterating.
         */
        @SerializedName("notes-list")
        @Expose
        private List<Notes> notesList;

        /**
         * Status is the raw string from the reply; nothing here checks its value.
         */
        public String getStatus() {
            return status;
        }

        public List<Notes> getNotesList() {
            return notesList;
        }
    }
}
