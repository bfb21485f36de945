/*
 * Holds two cursors returned together by a load, either of which may be null; the loaders close
 * them.
 */
package com.lorvotor.shareplus.loader;

import android.database.Cursor;

public final class CursorPair {
	private Cursor mainCursor;
	private Cursor secondaryCursor;

	public CursorPair(Cursor mainCursor, Cursor secondaryCursor) {
		this.mainCursor = mainCursor;
		this.secondaryCursor = secondaryCursor;
	}

	public Cursor getMainCursor() {
		return mainCursor;
	}

	public Cursor getSecondaryCursor() {
		return secondaryCursor;
	}
}
