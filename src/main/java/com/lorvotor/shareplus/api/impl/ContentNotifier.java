package com.lorvotor.shareplus.api.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.lorvotor.shareplus.api.CursorCallback;

/**
 * Notifies observers by Uri when content of the Cursor is changed or Cursor is
 * created.
 */
public final class ContentNotifier implements CursorCallback {
    private ContentResolver contentResolver;

    public ContentNotifier(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public void onCursorLoaded(Cursor cursor, Uri uri) {
        // Ties the cursor to the Uri, so a later onUriChanged for the same Uri tells its observers
        // to reload.
        cursor.setNotificationUri(contentResolver, uri);
    }

    @Override
    public void onUriChanged(Uri uri) {
        // A null observer means every observer registered for the Uri is notified.
        contentResolver.notifyChange(uri, null);
    }
}
