/*
 * Collects the names of the View elements a client can show, leaving out views flagged as needing
 * client integration or as hidden. parseDocument hands the parser to parseViewNames, which reads
 * the attributes of the current View start tag.
 */
package com.lorvotor.shareplus.svclient.parser;

import java.util.ArrayList;
import java.util.List;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.utils.FieldValues;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ViewListParser extends XmlResponseParser<List<String>> {

	@Override
	public Object parseDocument(XmlPullParser xmlParser) throws XmlPullParserException {
		return parseViewNames(xmlParser);
	}

	public List<String> parseViewNames(XmlPullParser xmlParser) throws XmlPullParserException {
		List<String> viewNames = new ArrayList<String>();
		while (isStartTag(xmlParser, new String[]{"View"})) {
			String requiresClientIntegration = xmlParser.getAttributeValue(null, "RequiresClientIntegration");
			// A missing attribute counts as not required; only a case-insensitive TRUE excludes
			// the view.
			if (requiresClientIntegration == null || !requiresClientIntegration.equalsIgnoreCase("TRUE")) {
				String hidden = xmlParser.getAttributeValue(null, "Hidden");
				// Hidden is read through FieldValues.parseBoolean, and an absent attribute means
				// visible.
				if (hidden == null || !FieldValues.parseBoolean(hidden)) {
					// A View without a Name attribute adds null to the list.
					viewNames.add(xmlParser.getAttributeValue(null, "Name"));
				}
			}
		}
		return viewNames;
	}
}
