/*
 * Turns a search web service reply into a SearchResponse. parseQueryResult takes the text of the
 * QueryResult element, which is itself an XML document, and walks it with a second pull parser.
 * Text is routed by the name of the last start tag to applyQueryField for status and paging
 * values, and each Document element is read by parseResultDocument into a QueryItem. Items are
 * attached only when the status is SUCCESS, and an IOException from reading the text escapes
 * unchecked through rethrowUnchecked.
 */
package com.lorvotor.shareplus.svclient.parser;

import android.text.TextUtils;
import android.util.Log;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.ByteRange;
import com.lorvotor.shareplus.field.QueryItem;
import com.lorvotor.shareplus.field.SearchResponse;
import com.lorvotor.shareplus.field.SearchStatus;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.utils.ResourceStrings;
import com.lorvotor.utils.UriUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SiteSearchParser extends XmlResponseParser<SearchResponse> {
    @Override
    protected Object parseDocument(XmlPullParser parser) throws ServiceException,
            XmlPullParserException {
        return parseQueryResult(parser);
    }

    /**
     * Expects a Name element followed by a Value element, reads each with nextText, and throws a
     * format error if either is not found.
     */
    private void parseProperty(XmlPullParser parser, QueryItem item) throws ServiceException,
            IOException, XmlPullParserException {
        if (!isStartTag(parser, "Name")) {
            throw new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR,
                    ResourceStrings.getString2(R.string.response_format_error));
        }
        String name = parser.nextText();

        if (!isStartTag(parser, "Value")) {
            throw new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR,
                    ResourceStrings.getString2(R.string.response_format_error));
        }
        String value = parser.nextText();

        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value)) {
            // Property names are lower-cased for the map key, e.g. Name Size with Value 1024 is
            // stored as size mapped to 1024; Title and Description also set path and query name.
            item.getProperties().put(name.toLowerCase(Locale.getDefault()), value);

            if (name.equalsIgnoreCase("Title")) {
                item.setPath(value);
            }
            if (name.equalsIgnoreCase("Description")) {
                item.setQueryName(value);
            }
        }
    }

    /**
     * Title text becomes the item's path and Description text its query name; any other tag name
     * is ignored.
     */
    private void parseTitleOrDescription(XmlPullParser parser,
                                         QueryItem item,
                                         String xmlPart) {
        if ("Title".equalsIgnoreCase(xmlPart)) {
            item.setPath(parser.getText());
        } else if ("Description".equalsIgnoreCase(xmlPart)) {
            item.setQueryName(parser.getText());
        }
    }

    private QueryItem parseResultDocument(XmlPullParser parser)
            throws ServiceException, IOException, XmlPullParserException {
        // Holds the name of the last start tag, so each text event is attributed to the element
        // most recently opened.
        String xmlPart = "";
        QueryItem item = new QueryItem();

        int event = parser.getEventType();
        // Starts on the Document start tag and ends on its end tag, leaving the outer loop to
        // advance past it.
        while (event != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                xmlPart = parser.getName();
                if ("Property".equalsIgnoreCase(xmlPart)) {
                    parseProperty(parser, item);
                }
            } else if (event == XmlPullParser.TEXT) {
                if (xmlPart.equalsIgnoreCase("LinkUrl")) {
                    String linkUrl = parser.getText();
                    if (!TextUtils.isEmpty(linkUrl)) {
                        try {
                            // A link that fails to parse is logged, and the item keeps no URI
                            // rather than failing the whole search.
                            item.setUri(UriUtils.parseUri(linkUrl));
                        } catch (URISyntaxException ex) {
                            Log.e("SPSiteSearchParser", ex.toString(), ex);
                        }
                    }
                } else {
                    parseTitleOrDescription(parser, item, xmlPart);
                }
            } else if (parser.getEventType() == XmlPullParser.END_TAG
                    && "Document".equalsIgnoreCase(parser.getName())) {
                break;
            }

            event = nextEvent(parser);
        }

        return item;
    }

    /**
     * Unknown or null status text falls back to UNDEFINED after logging; valueOf matches the enum
     * constant name exactly, so case must agree.
     */
    private SearchStatus parseStatus(String statusValue) {
        SearchStatus status = SearchStatus.UNDEFINED;
        try {
            status = SearchStatus.valueOf(statusValue);
        } catch (IllegalArgumentException e) {
            Log.e("SPSiteSearchParser", e.toString(), e);
        } catch (NullPointerException e) {
            Log.e("SPSiteSearchParser", e.toString(), e);
        }
        return status;
    }

    private void applyQueryField(SearchResponse response, String xmlPart, String partText) {
        if ("Status".equalsIgnoreCase(xmlPart)) {
            if (!TextUtils.isEmpty(partText)) {
                SearchStatus status = parseStatus(partText);
                response.setStatus(status);
            }
        } else if ("TotalAvailable".equalsIgnoreCase(xmlPart)) {
            // TotalAvailable, Count and StartAt fill the range's total, length and offset, e.g.
            // StartAt 11 and Count 10 give offset 11 and length 10; non-numeric text throws
            // NumberFormatException.
            response.getRange().setTotal(Integer.parseInt(partText));
        } else if ("DebugErrorMessage".equalsIgnoreCase(xmlPart)) {
            response.setQueryText(partText);
        } else if ("Count".equalsIgnoreCase(xmlPart)) {
            response.getRange().setLength(Integer.parseInt(partText));
        } else if ("StartAt".equalsIgnoreCase(xmlPart)) {
            response.getRange().setOffset(Integer.parseInt(partText));
        }
    }

    protected final SearchResponse parseQueryResult(XmlPullParser parser) throws ServiceException,
            XmlPullParserException {
        try {
            if (!isStartTag(parser, "QueryResult")) {
                throw new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR, ResourceStrings.getString2(R.string.response_format_error));
            }

            // The query result is an XML document carried as text; parse it with a second parser
            String data = parser.nextText();
            XmlPullParser secondParser = XmlPullParserFactory.newInstance().newPullParser();
            secondParser.setInput(new StringReader(data));

            SearchResponse response = new SearchResponse();
            List<QueryItem> items = new ArrayList<QueryItem>();
            String xmlPart = "";
            int event = secondParser.getEventType();
            // The range is set before the walk so applyQueryField can write total, length and
            // offset into it.
            response.setRange(new ByteRange());

            while (event != XmlPullParser.END_DOCUMENT) {
                if (secondParser.getEventType() == XmlPullParser.START_TAG) {
                    xmlPart = secondParser.getName();
                    if ("Document".equalsIgnoreCase(xmlPart)) {
                        // parseResultDocument leaves the parser on the Document end tag, which the
                        // following nextEvent moves past.
                        items.add(parseResultDocument(secondParser));
                    }
                } else if (event == XmlPullParser.TEXT) {
                    applyQueryField(response, xmlPart, secondParser.getText());
                }
                event = nextEvent(secondParser);
            }

            // For any other status the collected items are discarded.
            if (response.getStatus() == SearchStatus.SUCCESS) {
                response.setItems(items);
            }

            return response;
        } catch (IOException e) {
            // rethrowUnchecked never returns normally; the throw keyword here only satisfies the
            // compiler's flow check.
            throw rethrowUnchecked(e);
        }
    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased and never checked, and T is inferred as RuntimeException at the
        // call site, which lets a checked IOException leave methods that do not declare it.
        throw (T) thrown;
    }

}
