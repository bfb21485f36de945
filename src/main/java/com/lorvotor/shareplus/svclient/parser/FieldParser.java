/*
 * Reads one Field element of a list schema into a ListFieldDef. The Field tag's attributes form
 * the base map, and its direct children supply the choice list and the default value, formula and
 * formula value. These are stored under underscore-prefixed keys before loadFromAttributes builds
 * the definition. The caller positions the parser on the Field start tag, and parseField returns
 * on the matching Field end tag.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.field.ListFieldDef;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FieldParser extends XmlResponseParser<ListFieldDef> {

    @Override
    protected Object parseDocument(XmlPullParser parser) throws XmlPullParserException {
        return parseField(parser);
    }

    private void parseChoices(XmlPullParser parser, ArrayList<String> choices)
            throws XmlPullParserException {

        int eventType = parser.getEventType();
        // Collects every text event until the CHOICES end tag, so text inside nested CHOICE
        // elements is gathered; the literal "(null)" is skipped.
        while (eventType != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("CHOICES")) {
            switch (eventType) {
                case XmlPullParser.TEXT:
                    if (!parser.getText().equalsIgnoreCase("(null)")) {
                        choices.add(parser.getText());
                    }
                    break;
                default:
                    break;
            }
            eventType = nextEvent(parser);
        }
    }

    protected final ListFieldDef parseField(XmlPullParser parser) throws XmlPullParserException {
        Map<String, String> attributes = getAttributes(parser);
        ArrayList<String> choices = new ArrayList<String>();
        // Depth of the Field's direct children; deeper tags and events without a name, such as
        // text, are skipped by the check below.
        int depth = parser.getDepth() + 1;
        String defaultValue = null, defaultFormula = null, defaultFormulaValue = null;
        while (nextEvent(parser) != XmlPullParser.END_TAG || !parser.getName().equals("Field")) {
            int eventType = parser.getEventType();
            if (parser.getName() == null || parser.getDepth() != depth) {
                continue;
            }

            // Checked before the START_TAG test; parseChoices consumes through the CHOICES end
            // tag, so that end tag is never seen by this loop.
            if (parser.getName().equalsIgnoreCase("CHOICES")) {
                parseChoices(parser, choices);
            } else if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("Default")) {
                    defaultValue = getText(parser);
                } else if (parser.getName().equalsIgnoreCase("DefaultFormula")) {
                    defaultFormula = getText(parser);
                } else if (parser.getName().equalsIgnoreCase("DefaultFormulaValue")) {
                    defaultFormulaValue = getText(parser);
                }
            }
        }
        ListFieldDef field = new ListFieldDef();
        // Choices are joined with a newline, e.g. choices A, (null) and B become A and B on two
        // lines; no choices give an empty string, while absent defaults are stored as null.
        attributes.put("_choices", StringUtils.join(choices, "\n"));
        attributes.put("_defaultValue", defaultValue);
        attributes.put("_defaultFormula", defaultFormula);
        attributes.put("_defaultFormulaValue", defaultFormulaValue);
        field.loadFromAttributes(attributes);
        return field;
    }
}
