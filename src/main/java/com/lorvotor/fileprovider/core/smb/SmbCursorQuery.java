/*
 * Answers a folder listing request by finding the SMB source that owns the path, listing the
 * children of the normalized path through the SmbConnection, and turning each child into one row
 * of an in-memory cursor. The item factory supplies both the FPItem fields and a display name for
 * each row.
 */
package com.lorvotor.fileprovider.core.smb;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.FileProviderContract.ItemColumns;
import com.lorvotor.fileprovider.callbacks.CursorQuery;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.xmlparse.DbUtils;
import com.lorvotor.utils.ResourceStrings;

import jcifs.smb.SmbFile;

public final class SmbCursorQuery implements CursorQuery {

    private SourceRepository sources;
    private SmbConnection client;
    private SmbItemFactory itemFactory;

    public SmbCursorQuery(SourceRepository sourcesRegistry, SmbConnection smbClient, SmbItemFactory itemFactory) {
        sources = sourcesRegistry;
        client = smbClient;
        this.itemFactory = itemFactory;
    }

    @Override
    public Cursor query(String containerPath, CancelSignal signal)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException {
        SmbSource source = sources.getSource(containerPath);
        // Covers a repository that returns null as well as one that throws
        // FPSourceNotFoundException, so the caller gets the same exception either way.
        if (source == null) {
            throw new FPSourceNotFoundException(ResourceStrings.getString2(R.string.fp_source_not_found, new Object[0]));
        }
        String normalizedPath = SmbUtils.normalizePath(containerPath);
        // An error raised while listing propagates before the cursor is built, so no partial
        // cursor is returned.
        SmbFile[] smbFiles = client.listChildren(normalizedPath, source, signal);
        MatrixCursor cursor = new MatrixCursor(ItemColumns.getColumns());
        // One row per child, in the order the listing returned them; an empty folder gives a
        // cursor with columns and no rows.
        for (SmbFile smbFile : smbFiles) {
            cursor.addRow(toRow(smbFile, source));
        }
        return cursor;
    }

    /**
     * Builds a fresh FPItem for every child, then reads its values into a row for the cursor.
     */
    private Object[] toRow(SmbFile smbFile, SmbSource source)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {
        final FPItem item = itemFactory.createItem(source, smbFile);
        final String name = itemFactory.buildDisplayName(source, smbFile);
        // The values must stay in the order of ItemColumns.getColumns(); the third column is
        // always null, the folder flag is stored as an int, and the modified time appears twice,
        // once formatted as a date and once as the raw timestamp.
        final Object[] values = new Object[]{
            item.getId(),
            item.getLabel2(), null,
            DbUtils.boolToInt(item.isFolder()),
            DbUtils.formatDate(item.getModifiedDate()),
            item.getModifiedTimestamp(),
            name};
        return values;
    }
}
