/*
 * Reads a CAML OrderBy element from a pull parser into an OrderBy, copying its attributes and
 * turning each FieldRef into a SortField.
 */
package com.lorvotor.shareplus.svclient.xml;

import com.lorvotor.http.soap.XmlResponseParser;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OrderByParser extends XmlResponseParser<OrderBy> {
  @Override
  public Object parseDocument(XmlPullParser parser) throws XmlPullParserException {
    return parseOrderBy(parser);
  }

  public OrderBy parseOrderBy(XmlPullParser parser) throws XmlPullParserException {
    OrderBy result;

    String name = parser.getName();
    // Parsing starts only when the current position is an OrderBy element; otherwise an empty
    // OrderBy is returned, never null.
    if((name != null && name.equalsIgnoreCase("OrderBy"))
        || isStartTag(parser, new String[]{"OrderBy"})) {

      HashMap<String, String> attributes = getAttributes(parser);
      result = new OrderBy(attributes);

      if(!parser.isEmptyElementTag()) {
        // Events are read until the OrderBy end tag or the end of the document, so a document that
        // ends early still returns the fields found so far.
        while(true) {
          int r = nextEvent(parser);
          if(r == XmlPullParser.END_DOCUMENT)
            break;

          if(isEndTag(parser) && isNamed(parser, "OrderBy"))
            break;

          if(isEndElement(parser) && isNamed(parser, "FieldRef")) {
            HashMap<String, String> fieldAttributes = getAttributes(parser);
            result.addSortField(new SortField(fieldAttributes));
          }
        }
      }


    }
    else {
      result = new OrderBy();
    }

    return result;
  }


}
