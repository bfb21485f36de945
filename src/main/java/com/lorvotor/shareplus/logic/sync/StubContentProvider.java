/*
 * Provider base whose onCreate and query are fixed to return false and null, so it serves no data,
 * and subclasses cannot override these two.
 */
package com.lorvotor.shareplus.logic.sync;

import android.database.Cursor;
import android.net.Uri;

import com.lorvotor.shareplus.provider.ContentProviderBase;

public abstract class StubContentProvider extends ContentProviderBase {
	@Override
	public final boolean onCreate() {
		return false;
	}
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}
}
