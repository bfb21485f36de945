/*
 * Pulls the web URL text out of a WebUrlFromPageUrlResult element inside a
 * WebUrlFromPageUrlResponse element. It returns null when either tag is not where expected, and
 * any throwable raised on the way is rethrown unchanged.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WebUrlParser extends XmlResponseParser<String> {

	@Override
	public Object parseDocument(XmlPullParser xmlParser) throws XmlPullParserException {
		return parseWebUrl(xmlParser);
	}

	public String parseWebUrl(XmlPullParser xmlParser) throws XmlPullParserException {
		try {
			if (isStartTag(xmlParser, new String[]{"WebUrlFromPageUrlResponse"})) {
				if (isStartTag(xmlParser, new String[]{"WebUrlFromPageUrlResult"})) {
					// Starts at the current event and returns the first text found; reaching the
					// end of the document without text yields null.
					for (int type = xmlParser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xmlParser.next()) {
						if (type == XmlPullParser.TEXT) {
							String text = xmlParser.getText();
							return text;
						}
					}
				}
			}
			return null;
		} catch (Throwable thrown) {
			// rethrowUnchecked never returns, so this throw only satisfies the compiler.
			throw rethrowUnchecked(thrown);
		}
	}

	// rethrows the IOException of next() without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable leaves with its real type, checked or
		// not.
		throw (T) thrown;
	}
}
