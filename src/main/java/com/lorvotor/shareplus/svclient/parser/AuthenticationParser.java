/*
 * Reads a login response into an ItemInfo. After requiring a LoginResult element, it walks the
 * following start tags and copies the CookieName, ErrorCode and TimeoutSeconds texts into the
 * name, extension and display name. It fails with a format error when no ErrorCode text was read.
 */
package com.lorvotor.shareplus.svclient.parser;

import android.util.Log;

import com.lorvotor.http.soap.XmlResponseParser;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.ui.model.ItemInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AuthenticationParser extends XmlResponseParser<ItemInfo> {
    @Override
    protected Object parseDocument(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        return parseLogin(parser);
    }

    protected ItemInfo parseLogin(XmlPullParser parser) throws ServiceException, XmlPullParserException {
        // Checked first, so a response lacking LoginResult is rejected before any child is read;
        // the log line records which element was missing.
        if (!isStartTag(parser, "LoginResult")) {
            Log.e("AuthenticationParser", "AuthenticationResponse without LoginResult tag");
            throw createResponseFormatError();
        }

        ItemInfo result = new ItemInfo();
        String error = null;
        // Tags other than the three handled here are passed over; a repeated tag calls its setter
        // again with the later text.
        while (nextStartTag(parser)) {
            String name = parser.getName();
            if (name != null) {
                if (name.equals("CookieName")) {
                    result.setName(getText(parser));
                } else if (name.equals("ErrorCode")) {
                    error = getText(parser);
                    result.setExtension(error);
                } else if (name.equals("TimeoutSeconds")) {
                    result.setDisplayName(getText(parser));
                }
            }
        }
        // ErrorCode is the only required child: a response carrying CookieName and TimeoutSeconds
        // but no ErrorCode text still throws.
        if (error == null) {
            Log.e("AuthenticationParser", "AuthenticationResponse without ErrorCode tag");
            throw createResponseFormatError();
        }

        return result;
    }
}
