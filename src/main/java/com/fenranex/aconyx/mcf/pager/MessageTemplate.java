package com.fenranex.aconyx.mcf.pager;

/**
 * One message template of the user, as the server lists it: its id and its text.
 */
public class MessageTemplate {

    private final String mTemplateId;
    private final String mTemplateText;

    public MessageTemplate(String templateId, String templateText) {
        mTemplateId = templateId;
        mTemplateText = templateText;
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public String getTemplateText() {
        return mTemplateText;
    }
}
