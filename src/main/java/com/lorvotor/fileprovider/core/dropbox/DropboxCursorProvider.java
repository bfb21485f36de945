/*
 * Lists the children of a Dropbox folder as an Android cursor. query resolves the source from the
 * identifier's text before the first "/" and asks the file API for the folder's entries.
 * buildCursor then turns each entry into a row: buildRow maps it with MetadataMapper and copies
 * the item's fields out in column order.
 */
package com.lorvotor.fileprovider.core.dropbox;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.dropbox.core.v2.files.Metadata;
import com.lorvotor.commons.CancelSignal;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderContract;
import com.lorvotor.fileprovider.callbacks.CursorQuery;
import com.lorvotor.shareplus.xmlparse.DbUtils;

import java.util.List;

public final class DropboxCursorProvider implements CursorQuery
{
	private DropboxSourceStore sources;
	private DropboxFileApi client;
	
	public DropboxCursorProvider(final DropboxSourceStore sources, final DropboxFileApi client)
	{
		this.sources = sources;
		this.client = client;
	}
	
	@Override
	public Cursor query(final String identifier, final CancelSignal cancelSignal)
		throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException, FPSourceNotFoundException
	{
		// Throws FPSourceNotFoundException before any network call when no stored source matches
		// the identifier's part before the first "/".
		DropboxSource source = sources.getSource(identifier);
		// An identifier with nothing after its first "/", such as "Dropbox_work/", is the root and
		// is sent as the empty string instead of the "/" that parsePath would give;
		// "Dropbox_work/Photos" sends "/Photos".
		String lookupPath = PathUtils.isRootPath(identifier)
			? ""
			: PathUtils.parsePath(identifier).getPath();
		
		List<Metadata> entries = client.getFileMetadata(source, lookupPath).getEntries();
		
		Cursor cursor = buildCursor(source, entries);
		return cursor;
	}
	
	private Cursor buildCursor(final DropboxSource source, final List<Metadata> entries)
	{
		Cursor cursor;
		
		String[] columns = FileProviderContract.ItemColumns.getColumns();
		// An empty entry list still gives a cursor with every column and no rows.
		MatrixCursor matrixCursor = new MatrixCursor(columns);
		
		for (Metadata entry : entries)
		{
			Object[] row = buildRow(source, entry);
			matrixCursor.addRow(row);
		}
		
		cursor = matrixCursor;
		return cursor;
	}
	
	private Object[] buildRow(final DropboxSource source, final Metadata entry)
	{
		FPItem file = MetadataMapper.fromMetadata(source, entry);
		
		// Values are positional, so their order must match ItemColumns.getColumns(); adding or
		// moving a column means changing both together.
		Object[] column = new Object[] {
			file.getId(),
			file.getLabel2(),
			file.getMimeType(),
			DbUtils.boolToInt(file.isFolder()),
			DbUtils.formatDate(file.getModifiedDate()),
			file.getModifiedTimestamp(),
			file.getThumbnailUrl(),
		};
		return column;
	}
}
