/*
 * Builds FPItem metadata and a short display label for jcifs SmbFile entries. createItem reads the
 * file's path, name, type, size and timestamp, sends any SmbException through the injected
 * SmbErrorHandler, and uses buildDisplayName for the label.
 */
package com.lorvotor.fileprovider.core.smb;

import android.webkit.MimeTypeMap;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.utils.PathUtils;

import java.util.Date;
import java.util.regex.Pattern;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Creates FPItems from SmbFiles
 */
public class SmbItemFactory implements SmbItemMetadataFactory {

    private final SmbErrorHandler errorHandler;

    public SmbItemFactory(SmbErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public final FPItem createItem(SmbSource source, SmbFile smbFile) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {
        // Stays null if the error handler returns instead of throwing.
        FPItem item = null;
        try {
            // The id is the cache key, "Smb_" plus the full SMB path. The MIME type comes from the
            // path's extension and is null when MimeTypeMap has no entry for it.
            item = new FPItem(
                    SmbUtils.toCacheKey(smbFile.getPath()),
                    stripTrailingSlash(smbFile.getName()),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(PathUtils.getFileExtension(smbFile.getPath())),
                    smbFile.isDirectory(),
                    smbFile.length(),
                    new Date(smbFile.lastModified()),
                    buildDisplayName(source, smbFile));
        } catch (SmbException e) {
            errorHandler.handleError(e, source);
        }
        return item;
    }

    private String stripTrailingSlash(String path) {
        // Removes at most one trailing slash, e.g. "docs/" becomes "docs".
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public final String buildDisplayName(SmbSource source, SmbFile smbFile) {
        // Append provider title and SMB file name.
        String host = source.getHost();
        String title = source.getTitle();
        String displayName = smbFile.getParent().replaceFirst(Pattern.quote(host), "");
        if (displayName.length() > 0) {
            String[] pathParts = displayName.split("/");
            int size = pathParts.length;
            displayName = pathParts[size - 1];
            if (size > 1) {
                displayName = title + "\\...\\" + displayName;
            }
            else {
                displayName = title + "\\" + displayName;
            }
        }
        else {
            displayName = title;
        }
        return displayName;
    }
}
