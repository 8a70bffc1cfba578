/*
 * Gson target for the reply body: a status plus the list of recorded question-answer pairs.
 */
package com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the assessment record reply.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Starts as an empty list, so a reply without this key yields an empty list rather than null.
     */
    @Expose
    @SerializedName("assessment-question-answer")
    private List<AssessmentQuestionAnswer> assessmentQuestionAnswer = new ArrayList<AssessmentQuestionAnswer>();

    public String getStatus() {
        return status;
    }

    public List<AssessmentQuestionAnswer> getAssessmentQuestionAnswer() {
        return assessmentQuestionAnswer;
    }
}
