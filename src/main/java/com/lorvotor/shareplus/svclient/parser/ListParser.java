/*
 * Reads one List element into an SpList, filling its properties from the element's attributes.
 * When includeFields is set, it also reads field definitions from the Field children of a
 * following Fields element. It returns null when no List element is found, which is how
 * ListCollectionParser detects the end of a collection.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SpList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ListParser extends XmlResponseParser<SpList> {
    /**
     * True through the no-argument constructor; false skips the Fields section entirely.
     */
    private boolean includeFields;

    @Override
    protected Object parseDocument(XmlPullParser parser) throws XmlPullParserException {
        return parseList(parser);
    }

    public ListParser(boolean includeFields) {
        this.includeFields = includeFields;
    }

    public ListParser() {
        this.includeFields = true;
    }

    protected final SpList parseList(XmlPullParser parser) throws XmlPullParserException {
        SpList spList = null;
        if (isStartTag(parser, "List")) {
            spList = new SpList();
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.putAll(getAttributes(parser));
            spList.setProperties(attributes);
            spList.populateFromProperties();

            FieldParser fieldParser = new FieldParser();

            if (this.includeFields && isStartTag(parser, "Fields")) {
                // Only Field elements one level below Fields are parsed, so Field tags nested
                // deeper are passed over.
                int depth = parser.getDepth() + 1;
                ArrayList<ListFieldDef> fieldsDefs = new ArrayList<ListFieldDef>();
                while (isStartTag(parser, "Field")) {
                    if (parser.getDepth() != depth) {
                        continue;
                    }

                    ListFieldDef field = fieldParser.parseField(parser);
                    if (field != null) {
                        fieldsDefs.add(field);
                        // Each field's parent is the list being built; no defaults are inherited
                        // here, unlike in ContentTypeParser.
                        field.setParentList(spList);
                    }
                }
                spList.setFields(fieldsDefs);
            }
        }
        return spList;
    }
}
