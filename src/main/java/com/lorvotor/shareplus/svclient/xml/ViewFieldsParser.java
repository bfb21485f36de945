/*
 * Reads a CAML ViewFields element from a pull parser into the list of FieldRef Name attributes, in
 * document order.
 */
package com.lorvotor.shareplus.svclient.xml;

import com.lorvotor.http.soap.XmlResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewFieldsParser extends XmlResponseParser<List<String>> {

  @Override
  public Object parseDocument(XmlPullParser parser) throws XmlPullParserException {
    return parseViewFields(parser);
  }

  public final List<String> parseViewFields(XmlPullParser parser) throws XmlPullParserException {

    List<String> result = null;
    String name = parser.getName();
    // When the parser is not at a ViewFields element the result is null, not an empty list, so
    // callers must check for it.
    if((name != null && name.equalsIgnoreCase("ViewFields"))
        || isStartTag(parser, new String[]{"ViewFields"})) {

      result = new ArrayList<>();

      if(!parser.isEmptyElementTag()) {
        while(true) {
          int r = nextEvent(parser);
          if(r == XmlPullParser.END_DOCUMENT)
            break;

          if(isEndTag(parser) && isNamed(parser, "ViewFields"))
            break;

          if(isEndElement(parser) && isNamed(parser, "FieldRef")) {
            // A FieldRef without a Name attribute adds a null entry.
            result.add(parser.getAttributeValue(null, "Name"));
          }

        }
      }

    }
    return result;
  }
}
