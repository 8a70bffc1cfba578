package com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the assessment reply; a missing "assessment-question" (or one without text) means the
 * workflow has no further question.
 */
public class MessageBody {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("assessment-question")
    private AssessmentQuestion assessmentQuestion;

    public String getStatus() {
        return status;
    }

    public AssessmentQuestion getAssessmentQuestion() {
        return assessmentQuestion;
    }
}
