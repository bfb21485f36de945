/*
 * Loads the cursor for one provider path on an AsyncLoader and wraps the cursor, or the provider's
 * FPException, in a CursorResult. loadData hands off to loadCursor. loadCursor queries the
 * CursorSource, wraps the rows in an IdColumnCursor, and attaches the loader's observer and a
 * notification URI built from the same path. A change reported through either one makes the loader
 * reload. onDeliver closes the cursor of any result passed to it.
 */
package com.lorvotor.fileprovider.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.database.IdColumnCursor;
import com.lorvotor.fileprovider.api.CursorSource;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FileProviderContract;
import com.lorvotor.utils.AsyncLoader;

public final class FileCursorLoader extends AsyncLoader<CursorResult> {

    private final CursorSource provider;
    private final String path;

    /**
     * The same observer goes on every cursor this loader builds. Its change callback reaches the
     * loader's onContentChanged.
     */
    private final android.support.v4.content.Loader<CursorResult>.ForceLoadContentObserver observer = new android.support.v4.content.Loader.ForceLoadContentObserver();

    public FileCursorLoader(Context context,
                            String path,
                            CursorSource provider) {
        super(context);

        this.path = path;
        this.provider = provider;
    }

    @Override
    public CursorResult loadData() {
        return loadCursor();
    }

    public CursorResult loadCursor() {
        CursorResult result;
        try {
            Cursor cursor = new IdColumnCursor(provider.query(path, new CancelSignal()));
            Uri uri = FileProviderContract.ItemColumns.buildItemUri(path);
            // The observer is registered before the notification URI is set, so the cursor is
            // already watched when notifications for that URI start.
            cursor.registerContentObserver(observer);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            result = new CursorResult(cursor);
        } catch (FPException ex) {
            result = new CursorResult(ex);
        }
        return result;
    }

    @Override
    protected void onDeliver(CursorResult result) {
        closeResult(result);
    }

    /**
     * Error results hold no cursor, so only a non-null cursor is closed.
     */
    protected void closeResult(CursorResult result) {
        Cursor cursor = result.getCursor();
        if (cursor != null) {
            cursor.close();
        }
    }
}
