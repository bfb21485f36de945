/*
 * Reads the boolean result of a check-out call from its CheckOutFileResult element.
 */
package com.lorvotor.shareplus.svclient.parser;

public class CheckOutFileResultParser extends BooleanResultParser {
    @Override
    public final String getTagName() {
        return "CheckOutFileResult";
    }
}
