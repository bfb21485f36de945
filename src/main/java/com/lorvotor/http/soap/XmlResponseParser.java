package com.lorvotor.http.soap;

import com.lorvotor.http.SourceCache;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.xmlparse.XmlPullUtil;
import com.lorvotor.utils.ResourceStrings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the response parsers. Names are matched raw, prefix included ("z:row"), because the
 * parser runs without namespace processing. The helpers wrap XmlPullUtil.
 */
public abstract class XmlResponseParser<T> implements SoapResponseReader<T> {

	protected abstract Object parseDocument(XmlPullParser parser) throws ServiceException, XmlPullParserException;

	/**
	 * Malformed XML is a RESPONSE_FORMAT_ERROR.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public T parse(InputStream stream) throws ServiceException {
		try {
			return (T) parseDocument(XmlPullUtil.newParser(stream));
		} catch (XmlPullParserException e) {
			throw createResponseFormatError();
		}
	}

	public T parseString(String xml) throws ServiceException, IOException {
		return parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * As a plain handler the parser only reads the body through; SoapResponseHandler is the one
	 * that keeps the result.
	 */
	@Override
	public void onResponse(StatusLine statusLine, Header[] allHeaders, InputStream stream, SourceCache cache, long contentLength) {
		try {
			parse(stream);
		} catch (ServiceException e) {
			// nothing is kept
		}
	}

	/** Moves forward to the next start tag with one of the names. */
	protected final boolean isStartTag(XmlPullParser parser, String... names) throws XmlPullParserException {
		return XmlPullUtil.seekStartTag(parser, names);
	}

	protected final boolean nextStartTag(XmlPullParser parser) throws XmlPullParserException {
		return XmlPullUtil.nextStartTag(parser);
	}

	protected final int nextEvent(XmlPullParser parser) throws XmlPullParserException {
		return XmlPullUtil.nextEvent(parser);
	}

	/** The next text before an end tag, null if there is none. */
	protected final String getText(XmlPullParser parser) throws XmlPullParserException {
		return XmlPullUtil.nextText(parser);
	}

	protected final boolean isText(XmlPullParser parser) throws XmlPullParserException {
		return XmlPullUtil.seekText(parser);
	}

	/** Moves to the start tag with this name, then to its text; the parser is left on the text. */
	protected final boolean isTextElement(XmlPullParser parser, String name) throws XmlPullParserException {
		return isStartTag(parser, name) && isText(parser);
	}

	protected final boolean isStartTagNamed(XmlPullParser parser, String name) throws XmlPullParserException {
		return XmlPullUtil.isStartTagNamed(parser, name);
	}

	protected final boolean isEndTagNamed(XmlPullParser parser, String name) throws XmlPullParserException {
		return XmlPullUtil.isEndTagNamed(parser, name);
	}

	protected final boolean isEndTag(XmlPullParser parser) throws XmlPullParserException {
		return XmlPullUtil.isEndTag(parser);
	}

	protected final boolean isEndDocument(XmlPullParser parser) throws XmlPullParserException {
		return parser.getEventType() == XmlPullParser.END_DOCUMENT;
	}

	/** True on the start tag of an element, where its attributes and text can be read. */
	protected final boolean isEndElement(XmlPullParser parser) throws XmlPullParserException {
		return XmlPullUtil.isStartTag(parser);
	}

	protected final boolean isNamed(XmlPullParser parser, String name) {
		return name.equals(parser.getName());
	}

	protected final HashMap<String, String> getAttributes(XmlPullParser parser) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return attributes;
	}

	protected final ServiceException createResponseFormatError() {
		return new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR, ResourceStrings.getString2(R.string.response_format_error));
	}
}
