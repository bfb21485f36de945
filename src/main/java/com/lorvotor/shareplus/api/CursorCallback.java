/*
 * Receives a Uri change notice and, separately, a loaded cursor with its Uri.
 */
package com.lorvotor.shareplus.api;

import android.database.Cursor;
import android.net.Uri;

public interface CursorCallback {
    void onUriChanged(Uri uri);
    void onCursorLoaded(Cursor cursor, Uri uri);
}
