/*
 * Builds a sectioned list of sources in the background: a matrix cursor of folder and workspace
 * sources is merged with the cached site cursor, and a second cursor records the index and row
 * count of each non-empty part. The merged cursor carries a force-load observer. A site-change
 * observer registered at construction turns My Site updates into a notification on the sources
 * URI, which the shared cursor watches; unregisterObserver detaches it.
 */
package com.lorvotor.shareplus.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.support.v4.content.Loader;

import com.lorvotor.database.IdColumnCursor;
import com.lorvotor.fileprovider.api.FileProviderContract;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.api.SourceRegistry;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.SourceList;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.provider.RecentDocumentsContract;
import com.lorvotor.utils.AsyncLoader;
import com.lorvotor.utils.ObserverRegistry;

import java.util.Observable;
import java.util.Observer;

public final class ItemsCursorLoader extends AsyncLoader {
	private SiteChangeObserver siteObserver;
	private DataManager siteSource;
	private SourceList workspaceSource;
	private SourceRegistry folderSource;
	private Loader<CursorPair>.ForceLoadContentObserver cursorObserver;
	private final static String[] SECTION_COLUMNS = { "headerIndex", "headerCount" };
	/**
	 * Column order must match the row arrays built in addFolderRows and addWorkspaceRows.
	 */
	private final static String[] ITEM_COLUMNS = { "sourceId", "title", "iconResourceId", "rootItemId" };

	public ItemsCursorLoader(Context context, DataManager siteSource, SourceRegistry folderSource, ObserverRegistry contentNotifier,
			SourceList workspaceSource) {
		super(context);
		this.siteSource = siteSource;
		this.folderSource = folderSource;
		this.cursorObserver = new Loader.ForceLoadContentObserver();
		this.siteObserver = new SiteChangeObserver(contentNotifier);
		this.workspaceSource = workspaceSource;
	}

	@Override
	public Object loadData() {
		return loadCursor();
	}

	@Override
	protected void onDeliver(Object data) {
		closeCursors((CursorPair) data);
	}

	/**
	 * Array order fixes the sections: shared sources are index 0 and cached site items index 1.
	 * The pair puts the section-count cursor first and the merged rows second.
	 */
	public CursorPair loadCursor() {
		Cursor buildSharedCursor = buildSharedCursor();
		Cursor siteCursor = querySiteCursor();
		final Cursor[] cursors = { buildSharedCursor, siteCursor };
		final Cursor countCursor = buildCountCursor(cursors);
		IdColumnCursor mergeCursor = new IdColumnCursor(new MergeCursor(cursors));

		// A change reported through the merged cursor forces a reload.
		mergeCursor.registerContentObserver(this.cursorObserver);
		return new CursorPair(countCursor, mergeCursor);
	}

	private Cursor buildSharedCursor() {
		MatrixCursor cursor = new MatrixCursor(ITEM_COLUMNS);

		addFolderRows(cursor);
		addWorkspaceRows(cursor);

		// Notifications on the sources URI, including those the site observer sends, mark this
		// part as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), FileProviderContract.SourcesTable.sourcesUri);
		return cursor;
	}

	private void addFolderRows(MatrixCursor cursor) {
		for (SourceInfo2 source : folderSource.getSourceInfos()) {
			int iconResId = source.getType().getIconResId();
			String sourceId = source.getKey();
			String title = source.getTitle();
			String rootId = source.getPath();

			cursor.addRow(new Object[] { sourceId, title, iconResId, rootId });
		}
	}

	private void addWorkspaceRows(MatrixCursor cursor) {
		for (SiteSettings site : workspaceSource.getItems()) {
			// Workspace ids get an sp_ prefix and no root item, unlike folder sources, which
			// supply their path.
			String sourceId = "sp_" + site.getId();
			String title = site.getTitle();
			int iconResId = R.drawable.fp_onedrive;

			cursor.addRow(new Object[] { sourceId, title, iconResId, null });
		}
	}

	private Cursor querySiteCursor() {
		Cursor recentsCursor = siteSource.getCacheCursor();
		// The data manager must return a cursor here, because setNotificationUri is called on it
		// directly.
		recentsCursor.setNotificationUri(getContext().getContentResolver(), RecentDocumentsContract.recentDocumentsUri);
		return recentsCursor;
	}

	/**
	 * Skips null or empty cursors, so indexes can have gaps: 3 shared rows and 0 cached rows give
	 * the single row (0, 3), and two empty cursors give no rows.
	 */
	private Cursor buildCountCursor(final Cursor[] cursors) {
		MatrixCursor countCursor = new MatrixCursor(SECTION_COLUMNS);

		for (int index = 0; index < cursors.length; index++) {
			Cursor item = cursors[index];
			if (item == null || item.getCount() == 0) {
				continue;
			}
			countCursor.addRow(new Integer[] { index, item.getCount() });
		}
		return countCursor;
	}

	/**
	 * Closes the count cursor and the merged cursor of the delivered pair; either may be null.
	 */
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

	/**
	 * Call when the loader is finished, because until then the registry keeps this loader's
	 * observer.
	 */
	public void unregisterObserver() {
		if (siteObserver != null)
			siteObserver.unregister();
	}

	private class SiteChangeObserver {
		private Observer observer = new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				// Expects SiteSettings data under this key; only a My Site change triggers the
				// sources notification.
				SiteSettings site = (SiteSettings) data;

				if (site.isMySite()) {
					getContext().getContentResolver().notifyChange(FileProviderContract.SourcesTable.sourcesUri, null);
				}
			}
		};
		private ObserverRegistry contentNotifier;

		public SiteChangeObserver(ObserverRegistry contentNotifier) {
			this.contentNotifier = contentNotifier;
			contentNotifier.addObserver("SharePlus::Site", observer);
		}

		public void unregister() {
			contentNotifier.removeObserver("SharePlus::Site", observer);
		}
	}
}
