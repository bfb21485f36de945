/*
 * Holds the outcome of a cursor load: either the cursor or the FPException that stopped it. Each
 * constructor sets one of the two fields and leaves the other null.
 */
package com.lorvotor.fileprovider.ui;

import android.database.Cursor;

import com.lorvotor.fileprovider.api.FPException;

public final class CursorResult {

    private Cursor cursor;
    private FPException error;

    public CursorResult(Cursor cursor) {
        this.cursor = cursor;
    }

    public CursorResult(FPException error) {
        this.error = error;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public FPException getError() {
        return error;
    }
}
