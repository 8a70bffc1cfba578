/*
 * SAX handler that collects the text of Status and ErrorDescription elements. startElement opens a
 * fresh buffer for either name, characters appends to it, and endElement copies it into the
 * matching result. Read the results after parsing; a result stays null when its element never
 * appeared.
 */
package com.fenranex.aconyx.mcf.mmc;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the replies to adding or deleting a dial-out party. A success carries its text
 * in Status, a failure in ErrorDescription.
 */
public class AddDeleteDialoutPartyParser extends DefaultHandler {
    /**
     * Shared buffer for the element being read; it is null until the first matching element, so
     * text before then is dropped.
     */
    private StringBuilder tmpVal;
    private String successResponse;
    private String errorResponse;

    public String getSuccessResponse() {
        return successResponse;
    }

    public String getErrorResponse() {
        return errorResponse;
    }

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes)
            throws SAXException {
        if (elementName.equalsIgnoreCase("Status")) {
            tmpVal = new StringBuilder();
        }
        if (elementName.equalsIgnoreCase("ErrorDescription")) {
            tmpVal = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String element) throws SAXException {
        // Names compare case-insensitively, and the text is copied untrimmed, so spaces or line
        // breaks inside the element stay in the result.
        if (element.equalsIgnoreCase("Status")) {
            successResponse = tmpVal.toString();
        }
        if (element.equalsIgnoreCase("ErrorDescription")) {
            errorResponse = tmpVal.toString();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (tmpVal != null) {
            for (int i = start; i < start + length; i++) {
                tmpVal.append(ch[i]);
            }
        }
    }
}
