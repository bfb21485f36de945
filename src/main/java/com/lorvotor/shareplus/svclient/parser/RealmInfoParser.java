/*
 * Reads a realm discovery reply and reports whether it lacks a security token service URL. After a
 * required RealmInfo element, it returns true when STSAuthURL is missing or empty and false when
 * it has text.
 */
package com.lorvotor.shareplus.svclient.parser;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.utils.ResourceStrings;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RealmInfoParser extends XmlResponseParser<Boolean> {
    @Override
    protected Object parseDocument(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        return parseRealmInfo(parser);
    }

    protected Boolean parseRealmInfo(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        if (!isStartTag(parser, "RealmInfo")) {
            throw new ServiceException(ErrorType.RESPONSE_FORMAT_ERROR, ResourceStrings.getString2(R.string.response_format_error));
        }

        // A missing STSAuthURL element passes null to StringUtils.isEmpty, and its result is returned.
        String value = isStartTag(parser, "STSAuthURL") ? getText(parser) : null;
        // For example, an STSAuthURL holding any non-empty address gives false, while an empty
        // STSAuthURL element gives true.
        return StringUtils.isEmpty(value);
    }
}
