/*
 * Reads the boolean result carried by an UndoCheckOutResult element.
 */
package com.lorvotor.shareplus.svclient.parser;

public class UndoCheckOutResultParser extends BooleanResultParser {

	@Override
	public final String getTagName() {
		return "UndoCheckOutResult";
	}
}
