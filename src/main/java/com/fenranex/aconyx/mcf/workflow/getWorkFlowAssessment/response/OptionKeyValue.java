/*
 * Holds one choice of an option question, read by Gson from an element of the "option-key-value"
 * array; only the choice's "option" text is kept.
 */
package com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A choice of an option question.
 */
public class OptionKeyValue {

    @Expose
    @SerializedName("option")
    private String option;

    public String getOption() {
        return option;
    }
}
