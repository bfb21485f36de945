/*
 * Base for responses whose whole payload is one boolean text element. Subclasses name the element
 * through getTagName, and parseBoolean turns its text into TRUE or FALSE, raising a format error
 * when the element is not found.
 */
package com.lorvotor.shareplus.svclient.parser;

import android.text.TextUtils;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.utils.ResourceStrings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BooleanResultParser extends XmlResponseParser<Boolean> {
    @Override
    protected Object parseDocument(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        return parseBoolean(parser);
    }

    protected abstract String getTagName();

    protected final Boolean parseBoolean(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        if (!isTextElement(parser, getTagName())) {
            throw new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR, ResourceStrings.getString2(R.string.response_format_error));
        }
        String text = parser.getText();
        // Matching ignores case, so "true" and "TRUE" both give TRUE; empty text, "1" or any other
        // value gives FALSE rather than an error.
        if (!TextUtils.isEmpty(text) && text.equalsIgnoreCase("TRUE"))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }
}
