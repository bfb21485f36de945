/*
 * Collects the Url attribute of each Web element reported by isStartTag, in document order; an
 * element lacking Url adds null, and no Web elements give an empty list.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WebUrlListParser extends XmlResponseParser<List<String>> {
    @Override
    public Object parseDocument(XmlPullParser parser) throws XmlPullParserException {
        return parseWebUrls(parser);
    }

    public List<String> parseWebUrls(XmlPullParser parser) throws XmlPullParserException {
        ArrayList<String> result = new ArrayList<String>();
        while (isStartTag(parser, "Web")) {
            result.add(parser.getAttributeValue(null, "Url"));
        }
        return result;
    }
}
