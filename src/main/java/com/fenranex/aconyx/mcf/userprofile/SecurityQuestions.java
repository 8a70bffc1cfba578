package com.fenranex.aconyx.mcf.userprofile;

/**
 * A security question offered by the server ("security-question-id", "security-question").
 */
public class SecurityQuestions {

    private final String mId;
    private final String mQuestion;

    public SecurityQuestions(String id, String question) {
        mId = id;
        mQuestion = question;
    }

    public String getId() {
        return mId;
    }

    public String getQuestion() {
        return mQuestion;
    }
}
