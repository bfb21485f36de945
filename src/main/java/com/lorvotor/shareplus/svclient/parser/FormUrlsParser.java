/*
 * Turns a FormUrls element into a FormsUrls addon that holds six form URLs: display, edit and new,
 * each in a desktop and a mobile form. parseDocument hands the parser to parseFormUrls. That
 * method collects the values of the child elements into a map keyed by element name until the
 * FormUrls end tag or the end of the document, then picks out the six known keys.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.field.ContentTypeAddon;
import com.lorvotor.shareplus.field.FormsUrls;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormUrlsParser extends XmlResponseParser<ContentTypeAddon> {

	@Override
	protected Object parseDocument(XmlPullParser xmlParser) throws XmlPullParserException {
		return parseFormUrls(xmlParser);
	}

	protected final ContentTypeAddon parseFormUrls(XmlPullParser xmlParser) throws XmlPullParserException {
		ContentTypeAddon formUrls = null;

		// Returns null when the parser is not on a FormUrls start tag; a missing child leaves its
		// URL null.
		if (isStartTag(xmlParser, new String[]{"FormUrls"})) {
			nextEvent(xmlParser);
			Map<String, String> urls = new HashMap<String, String>();

			while (!isEndDocument(xmlParser)) {
				if (isEndTagNamed(xmlParser, "FormUrls"))
					break;
				// Each closing child tag stores its name with getText's result, so a repeated name
				// keeps the last value.
				if (isEndElement(xmlParser))
					urls.put(xmlParser.getName(), getText(xmlParser));
				nextEvent(xmlParser);
			}
			// create the form URLs addon with the parsed URLs
			formUrls = new FormsUrls(urls.get("Display"), urls.get("Edit"), urls.get("New"), urls.get("MobileDisplay"),
					urls.get("MobileEdit"), urls.get("MobileNew"));
		}
		return formUrls;
	}
}
