package com.fenranex.aconyx.mcf.mmc;

import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class DateListParser. Reads the dates on which the user has meetings; each Date element
 * holds a server date ("yyyy-MM-dd hh:mm AM") and is kept in epoch milliseconds.
 */
public class DateListParser extends DefaultHandler {

	/** The date list. */
	private ArrayList<Long> dateList;

	/** The tmp val. */
	private StringBuilder tmpVal;

	public DateListParser() {
		super();
		dateList = new ArrayList<Long>();
	}

	/**
	 * Never null; empty when the reply held no Date.
	 */
	public ArrayList<Long> getDateList() {
		return dateList;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("Date")) {
			tmpVal = new StringBuilder();
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equalsIgnoreCase("Date")) {
			dateList.add(MCFHelper.convertDateStringToMillis(tmpVal.toString().trim()));
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (tmpVal != null) {
			for (int i = start; i < start + length; i++) {
				tmpVal.append(ch[i]);
			}
		}
	}
}
