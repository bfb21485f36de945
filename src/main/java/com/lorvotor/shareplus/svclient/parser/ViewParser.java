/*
 * Builds a ViewInfo from a View element. The element's attributes become the view's properties,
 * and nested OrderBy and ViewFields elements go to their own parsers. The parser must start on the
 * View start tag, or a response format error is thrown. The three parts are loaded into the
 * ViewInfo together once the scan is over.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.ViewInfo;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.xml.OrderByParser;
import com.lorvotor.shareplus.svclient.xml.ViewFieldsParser;
import com.lorvotor.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ViewParser extends XmlResponseParser<ViewInfo> {

	@Override
	public Object parseDocument(XmlPullParser xmlParser) throws ServiceException, XmlPullParserException {
		return parseView(xmlParser);
	}

	public ViewInfo parseView(XmlPullParser xmlParser) throws ServiceException, XmlPullParserException {

		if (!isStartTag(xmlParser, new String[]{"View"})) {
			throw new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR,
					ResourceStrings.getString2(R.string.response_format_error, new Object[0]));
		}
		// Attributes are read before the first nextEvent, while the parser still sits on the View
		// tag.
		HashMap<String, String> properties = getAttributes(xmlParser);
		// Without a ViewFields or OrderBy element these stay an empty list and null.
		List<String> viewFields = new ArrayList<String>();
		String orderBy = null;

		// The scan runs to the end of the document, not to the View end tag, so a later OrderBy or
		// ViewFields element replaces an earlier one.
		while (nextEvent(xmlParser) != XmlPullParser.END_DOCUMENT) {
			if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
				if (isNamed(xmlParser, "OrderBy")) {
					// The OrderBy element is parsed and then written back out as an XML string.
					orderBy = new OrderByParser().parseOrderBy(xmlParser).toXml();
				} else if (isNamed(xmlParser, "ViewFields")) {
					viewFields = new ViewFieldsParser().parseViewFields(xmlParser);
				}
			}
		}
		ViewInfo viewInfo = new ViewInfo();
		viewInfo.load(properties, viewFields, orderBy);
		return viewInfo;
	}
}
