package com.fenranex.aconyx.mc.view.workflow.questions;

import java.util.List;

/**
 * A question the app asks itself, outside the server's workflow questions (whether to continue
 * with the assessment, the not-assessed reason): its text and the answers offered.
 */
public class Question {

    public final String question;
    public final List<String> options;

    private Question(String question, List<String> options) {
        this.question = question;
        this.options = options;
    }

    public static Question createQuestion(String question, List<String> options) {
        return new Question(question, options);
    }
}
