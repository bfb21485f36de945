/*
 * Opens a file already held in the local cache, identified by a URI, without downloading it. When
 * the cache has no local path an error is shown. Otherwise the file is handed to
 * ViewDocumentHelper, read-only when in-place mode is set, and two usage events are reported.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.impl.CacheManager;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.utils.PathUtils;

import java.io.File;

/**
 * Represents the command to open a synchronized file from the cache
 */
public class ViewDocumentSyncCommand extends BaseCommand {

    private Uri uri;
    /**
     * When true, the file is opened with read access only and named after its parent directory.
     */
    private boolean inPlace;

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getType()
     */
    @Override
    public final CommandType getType() {
        return CommandType.ViewDocumentSync;
    }

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#execute2(com.lorvotor.shareplus.ui.command.CommandContext)
     */
    @Override
    public final void execute2(CommandContext commandContext) {
        String path =
                ServiceLocator.getSyncService().getLocalPath(uri);
        Context context = commandContext.getContext();
        if (null == path) {
            Dialogs.showErrorCode(context, ErrorType.GENERIC_ERROR, R.string.cache_file_not_found);
        } else {
            String fileName = CacheManager.getDecodedPath(uri);
            if(inPlace) {
                File file = new File(path);
                // In in-place mode nothing opens when the file is absent, although the usage
                // events below are still sent.
                if(file.exists()) {
                    String itemName = file.getParentFile().getName();
                    ViewDocumentHelper.openTemporaryUri(context, uri, path, itemName, fileName);
                }
            } else {
                // Outside in-place mode, the name comes from the item id in the URI and the file
                // is opened with read and write access.
                String itemName = CacheManager.getItemIdOf(uri);
                ViewDocumentHelper.openUri(context, uri, path, itemName, fileName);
            }

            SharePlusApplication.getUtilsManager().sendEvent("Item Type", "View Document", "Document");
            // The extension is taken from the local path and lower-cased.
            SharePlusApplication.getUtilsManager().sendEvent("Document Type", "View Document", PathUtils.toLowerCase(PathUtils.getFileExtension(path)));
        }
    }

    public final void setUri(Uri uri) {
        this.uri = uri;
    }

    public final void setInPlace(boolean value) {
        inPlace = value;
    }

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getTitle()
     */
    @Override
    public final String getTitle(Resources r) {
        return r.getString(R.string.view_document);
    }
}
