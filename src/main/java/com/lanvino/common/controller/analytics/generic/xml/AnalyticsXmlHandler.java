/*
 * SAX callbacks build the template tree: each start makes a node under the current one, characters
 * buffers text, and each end stores the trimmed text and climbs to the parent. The first element
 * becomes the root.
 */
package com.lanvino.common.controller.analytics.generic.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the analytics report template into a tree of AnalyticsTreeNode. The
 * trimmed text of an element becomes its template data; empty text is left null.
 */
public class AnalyticsXmlHandler extends DefaultHandler {

	private AnalyticsTreeNode mRoot;
	private AnalyticsTreeNode mCurrent;
	private StringBuilder mText = new StringBuilder();

	public AnalyticsTreeNode getReportTree() {
		return mRoot;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = (qName == null || qName.length() == 0) ? localName : qName;
		// The node constructor adds the new node to mCurrent's children; mCurrent is null only for
		// the root element.
		mCurrent = new AnalyticsTreeNode(name, mCurrent);
		if (mRoot == null) {
			mRoot = mCurrent;
		}
		for (int i = 0; i < attributes.getLength(); i++) {
			String attributeName = attributes.getQName(i);
			if (attributeName == null || attributeName.length() == 0) {
				attributeName = attributes.getLocalName(i);
			}
			mCurrent.addAttribute(new AnalyticsAttributeData(attributeName, attributes.getValue(i)));
		}
		// Clearing at every start and end means an element keeps only the text after its last
		// child; text before or between children is dropped.
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String text = mText.toString().trim();
		if (text.length() > 0) {
			mCurrent.setTemplateData(text);
		}
		mText.setLength(0);
		mCurrent = mCurrent.getParent();
	}
}
