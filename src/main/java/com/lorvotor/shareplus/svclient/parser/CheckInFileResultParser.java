/*
 * Reads the boolean result of a check-in call from its CheckInFileResult element.
 */
package com.lorvotor.shareplus.svclient.parser;

public class CheckInFileResultParser extends BooleanResultParser {
    @Override
    protected final String getTagName() {
        return "CheckInFileResult";
    }
}
