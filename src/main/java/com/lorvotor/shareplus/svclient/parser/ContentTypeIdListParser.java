/*
 * Collects the ID attribute of each ContentType element reported by isStartTag, in document order,
 * into a list of strings.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ContentTypeIdListParser extends XmlResponseParser<List<String>> {
    @Override
    public Object parseDocument(XmlPullParser parser) throws XmlPullParserException {
        return parseIds(parser);
    }

    public List<String> parseIds(XmlPullParser parser) throws XmlPullParserException {
        ArrayList<String> result = new ArrayList<String>();
        // A ContentType element without an ID adds null, since getAttributeValue returns null for
        // an absent attribute; no match gives an empty list.
        while (isStartTag(parser, "ContentType")) {
            result.add(parser.getAttributeValue(null, "ID"));
        }
        return result;
    }
}
