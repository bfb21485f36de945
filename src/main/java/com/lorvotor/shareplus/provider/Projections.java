/*
 * Supplies default Storage Access Framework column sets for root and document queries, plus an
 * empty cursor. It also provides StatusCursor, a wrapper whose extras carry the loading flag or
 * error text that document browsers read from a cursor.
 */
package com.lorvotor.shareplus.provider;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class Projections {
	public final static class StatusCursor extends CursorWrapper {
		/**
		 * Starts as Bundle.EMPTY, and setExtras maps null back to it, so getExtras never returns
		 * null.
		 */
		private Bundle extras = Bundle.EMPTY;

		public StatusCursor(Cursor cursor) {
			super(cursor);
		}

		public void setExtras(Bundle extras){
			this.extras = extras == null ? Bundle.EMPTY : extras;
		}

		@Override
		public Bundle getExtras() {
			return extras;
		}

		/**
		 * Replaces the whole bundle, so a previously set error is dropped; loading and error are
		 * never reported together.
		 */
		public void setLoading() {
			Bundle extras = new Bundle();
			extras.putBoolean(DocumentsContract.EXTRA_LOADING, true);
			setExtras(extras);
		}

		public void setError(String error) {
			Bundle extras = new Bundle();
			extras.putString(DocumentsContract.EXTRA_ERROR, error);
			setExtras(extras);
		}
	}

	/**
	 * A null projection means the caller wants every column, so the full root column set is used.
	 */
	public static String[] rootProjection(String[] projection) {
		return (projection != null) ? projection : new String[] {
				Root.COLUMN_AVAILABLE_BYTES,
				Root.COLUMN_DOCUMENT_ID,
				Root.COLUMN_FLAGS,
				Root.COLUMN_ICON,
				Root.COLUMN_MIME_TYPES,
				Root.COLUMN_ROOT_ID,
				Root.COLUMN_SUMMARY,
				Root.COLUMN_TITLE};
	}

	public static String[] documentProjection(String[] projection) {
		return projection != null ? projection : new String[] {
				Document.COLUMN_DISPLAY_NAME,
				Document.COLUMN_DOCUMENT_ID,
				Document.COLUMN_FLAGS,
				Document.COLUMN_ICON,
				Document.COLUMN_LAST_MODIFIED,
				Document.COLUMN_MIME_TYPE,
				Document.COLUMN_SIZE,
				Document.COLUMN_SUMMARY
		};
	}

	public static Cursor emptyCursor() {
		// Has no columns and no rows, used where a child listing has nothing to show.
		return new MatrixCursor(new String[0]);
	}
}
