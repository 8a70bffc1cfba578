/*
 * Holds one assessment question as Gson reads it from the reply's "assessment-question" object. It
 * carries the process instance the question belongs to, the question text, its type and, for an
 * option question, the choices. Only fields marked @Expose take part when the Gson instance is
 * built to skip fields without that annotation.
 */
package com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a workflow. "assessment-type" is "option", "checkbox" or "text"; options
 * carry the choices of an option question.
 */
public class AssessmentQuestion {

    @Expose
    @SerializedName("process-instance-id")
    private String processInstanceId;

    @Expose
    @SerializedName("question")
    private String question;

    @Expose
    @SerializedName("assessment-type")
    private String assesmentType;

    /**
     * Starts as an empty list, so a question whose JSON has no "option-key-value" key, such as a
     * text question, still returns a non-null list. An explicit JSON null would replace it with
     * null.
     */
    @Expose
    @SerializedName("option-key-value")
    private List<OptionKeyValue> optionKeyValue = new ArrayList<OptionKeyValue>();

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public String getQuestion() {
        return question;
    }

    public String getAssesmentType() {
        return assesmentType;
    }

    public List<OptionKeyValue> getOptionKeyValue() {
        return optionKeyValue;
    }
}
