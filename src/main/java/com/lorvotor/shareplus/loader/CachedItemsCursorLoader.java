/*
 * Background loader for the favorites cursor pair from the sync service. Loading registers a
 * force-load observer on the secondary cursor so changes to it trigger a reload, and onDeliver
 * closes both cursors of the delivered pair.
 */
package com.lorvotor.shareplus.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.utils.AsyncLoader;

public final class CachedItemsCursorLoader extends AsyncLoader {
	private Loader<CursorPair>.ForceLoadContentObserver cursorObserver;

	public CachedItemsCursorLoader(Context context) {
		super(context);
		this.cursorObserver = new Loader.ForceLoadContentObserver();
	}

	@Override
	public Object loadData() {
		return loadCursor();
	}

	@Override
	protected void onDeliver(Object data) {
		closeCursors((CursorPair) data);
	}

	public CursorPair loadCursor() {
		CursorPair connection = ServiceLocator.getSyncService().getFavorites();
		Cursor secondaryCursor = connection.getSecondaryCursor();

		// Only the secondary cursor is observed; a pair without one loads normally but is not
		// watched for changes.
		if (secondaryCursor != null) {
			secondaryCursor.registerContentObserver(cursorObserver);
		}
		return connection;
	}

	protected void closeCursors(CursorPair data) {
		Cursor mainCursor = data.getMainCursor();

		if (mainCursor != null) {
			mainCursor.close();
		}

		Cursor secCursor = data.getSecondaryCursor();
		if (secCursor != null) {
			secCursor.close();
		}
	}
}
