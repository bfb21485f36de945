/*
 * Reads a sequence of List elements into SpList objects, each tagged with the SiteLibrary given to
 * the constructor. It calls one ListParser repeatedly until that parser returns null because no
 * further List element is found.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListCollectionParser extends XmlResponseParser<List<SpList>> {
    private SiteLibrary web;

    @Override
    protected Object parseDocument(XmlPullParser parser) throws XmlPullParserException {
        return parseLists(parser);
    }

    public ListCollectionParser(SiteLibrary web) {
        this.web = web;
    }

    protected final List<SpList> parseLists(XmlPullParser parser) throws XmlPullParserException {
        List<SpList> result = new ArrayList<SpList>();
        // Built with false, so field schemas are not read for list collections.
        ListParser listParser = new ListParser(false);
        for (SpList list = listParser.parseList(parser); list != null; list = listParser.parseList(parser)) {
            list.setSiteLibrary(this.web);
            result.add(list);
        }

        return result;
    }
}
