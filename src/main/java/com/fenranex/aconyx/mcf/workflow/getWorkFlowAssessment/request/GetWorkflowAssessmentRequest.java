/*
 * Gson model for one step of a workflow assessment. The caller sets the envelope fields through
 * setters and the step's values through setMessageBody, then Gson serialises the object with type,
 * version and priority preset. The body combines the workflow, patient, process instance, the
 * number of the question asked for and the answer being sent.
 */
package com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of "get-workflow-assessment-request": asks for question number "question-no" of a
 * workflow, sending the answer to the question before it and the process instance the server
 * opened with the first question (none for question 1).
 */
public class GetWorkflowAssessmentRequest {
    /**
     * Static constants are skipped by Gson and reach the output only through the instance fields
     * below.
     */
    private static final String PRIORITY = "P1";
    private static final String VERSION = "1.0";
    private static final String MESSAGE_TYPE = "get-workflow-assessment-request";

    @Expose
    @SerializedName("account-no")
    private String accountNo;

    @Expose
    @SerializedName("message-body")
    private MessageBody messageBody;

    @Expose
    @SerializedName("message-expiry-date")
    private String messageExpiryDate;

    @Expose
    @SerializedName("message-from")
    private String messageFrom;

    @Expose
    @SerializedName("message-id")
    private String messageId;

    @Expose
    @SerializedName("message-priority")
    private String messagePriority = PRIORITY;

    /**
     * Times are strings, unlike UpdateShiftTimeRequest's longs.
     */
    @Expose
    @SerializedName("message-timestamp")
    private String messageTimestamp;

    @Expose
    @SerializedName("message-type")
    private String messageType = MESSAGE_TYPE;

    @Expose
    @SerializedName("message-ver")
    private String messageVer = VERSION;

    @Expose
    @SerializedName("session-id")
    private String sessionId;

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setMessageExpiryDate(String messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageTimestamp(String messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The adapter hands over the values in the order QuestionListPresenter passes them through
     * the repository: workflow, process instance, patient, question number and answer.
     */
    public void setMessageBody(String workflowId, String processInstanceId, String patientId, long questionNo, String answer) {
        // Four of the five parameters are adjacent Strings, so swapping workflowId,
        // processInstanceId or patientId at a call site still compiles but sends the ids under the
        // wrong keys. Each call builds a new body and replaces the previous one.
        MessageBody body = new MessageBody();
        body.workflowId = workflowId;
        body.processInstanceId = processInstanceId;
        body.patientId = patientId;
        body.questionNo = questionNo;
        body.answer = answer;
        this.messageBody = body;
    }

    /**
     * Body of "get-workflow-assessment-request".
     */
    static class MessageBody {
        @Expose
        @SerializedName("workflow-id")
        private String workflowId;

        /**
         * A null process instance id is left out of the JSON by Gson's default null handling
         * rather than sent as null.
         */
        @Expose
        @SerializedName("process-instance-id")
        private String processInstanceId;

        @Expose
        @SerializedName("patient-id")
        private String patientId;

        /**
         * A primitive long, so it is always sent as a JSON number, 0 if never set; asking for
         * question 1 puts "question-no": 1 in the body.
         */
        @Expose
        @SerializedName("question-no")
        private long questionNo;

        /**
         * The answer is a string whatever the question type; a null answer is omitted.
         */
        @Expose
        @SerializedName("answer")
        private String answer;
    }
}
