package com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A recorded question with its answer; a "checkbox" question has the answer "true" or "false".
 */
public class AssessmentQuestionAnswer {

    @Expose
    @SerializedName("question-type")
    private String questionType;

    @Expose
    @SerializedName("question")
    private String question;

    @Expose
    @SerializedName("answer")
    private String answer;

    public String getQuestionType() {
        return questionType;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
