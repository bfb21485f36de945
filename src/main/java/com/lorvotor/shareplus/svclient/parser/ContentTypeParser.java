/*
 * Builds a ContentType from a content type definition. The attributes of the opening ContentType
 * element supply its ID and properties. A scan of every later event gathers Field definitions
 * through FieldParser, the DocumentTemplate target name, and add-ons built by FormUrlsParser from
 * XmlDocument elements. Each field is tied to the SpList passed to the constructor, which is also
 * the source of its inherited defaults.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ContentTypeAddon;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ContentTypeParser extends XmlResponseParser<ContentType> {

    private SpList listInfo;

    @Override
    public Object parseDocument(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        return parseContentType(parser);
    }

    public ContentTypeParser(SpList listInfo) {
        this.listInfo = listInfo;

    }

    public ContentType parseContentType(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        if (!isStartTag(parser, "ContentType")) {
            throw new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR, ResourceStrings.getString2(R.string.response_format_error));
        }

        HashMap<String, String> attributes = getAttributes(parser);
        ArrayList<ContentTypeAddon> xmlProviders = new ArrayList<ContentTypeAddon>();

        String targetName = null;
        List<ListFieldDef> fieldsDefs = null;

        // The scan runs to END_DOCUMENT rather than to the ContentType end tag, so matching
        // elements anywhere in the remaining stream are taken in.
        while (nextEvent(parser) != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String xmlPart = parser.getName();

                if (xmlPart.equalsIgnoreCase("Field")) {
                    FieldParser fieldParser = new FieldParser();

                    // Left null until the first Field appears, so a content type without fields
                    // receives null from setFields, not an empty list.
                    if (fieldsDefs == null) {
                        fieldsDefs = new ArrayList<ListFieldDef>();
                    }
                    ListFieldDef field = fieldParser.parseField(parser);
                    if (field != null) {
                        fieldsDefs.add(field);
                        field.setParentList(listInfo);
                        field.inheritDefaults(listInfo);
                    }

                } else if (xmlPart.equalsIgnoreCase("DocumentTemplate")) {
                    targetName = parser.getAttributeValue(null, "TargetName");
                } else if (xmlPart.equalsIgnoreCase("XmlDocument")) {
                    addXmlDocument(parser, xmlProviders);
                }
            }
        }

        // The ID attribute chooses the ContentType that is created; a missing ID passes null to
        // ContentType.create.
        ContentType ct = ContentType.create(attributes.get("ID"));
        ct.load(attributes, targetName);
        ct.setFields(fieldsDefs);
        ct.setAddons(xmlProviders);
        return ct;
    }

    /**
     * An add-on that FormUrlsParser returns as null is dropped, so the list holds only parsed
     * providers.
     */
    private void addXmlDocument(XmlPullParser parser, List<ContentTypeAddon> list)
            throws XmlPullParserException {
        ContentTypeAddon provider = new FormUrlsParser().parseFormUrls(parser);
        if (provider != null) {
            list.add(provider);
        }
    }
}
