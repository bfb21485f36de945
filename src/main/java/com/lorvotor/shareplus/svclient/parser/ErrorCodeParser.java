/*
 * Turns a server error reply into a ServerResponse holding the ErrorCode text, the optional
 * ErrorText and the attributes of a z:row element. A reply that does not start with an ErrorCode
 * text element is rejected as a format error.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.utils.ResourceStrings;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorCodeParser extends XmlResponseParser<ServerResponse> {

    @Override
    protected Object parseDocument(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        return parseError(parser);
    }

    protected final ServerResponse parseError(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        HashMap<String, String> properties = null;
        if (!isTextElement(parser, "ErrorCode")) {
            throw new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR, ResourceStrings.getString2(R.string.response_format_error));
        }
        String code = parser.getText();

        String text = null;
        // The rest of the document is scanned: when several z:row elements appear, the last one's
        // attributes are kept, and properties and text stay null when their elements are absent.
        while (nextEvent(parser) != XmlPullParser.END_DOCUMENT) {
            if (isStartTagNamed(parser, "ErrorText")) {
                if (isText(parser)) {
                    text = parser.getText();
                }
            } else if (isStartTagNamed(parser, "z:row")) {
                properties = getAttributes(parser);
            }
        }
        return new ServerResponse(code, text, properties);
    }
}
