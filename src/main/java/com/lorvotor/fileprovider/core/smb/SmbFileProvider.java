/*
 * Exposes SMB sources as a file provider: each call looks up the SmbSource that owns a path,
 * normalizes the path, then sends the work to the SmbConnection and wraps the returned SmbFile
 * through the item factory. Upload and access checks build the remote path by joining a normalized
 * source path with a child name.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.Provider;
import com.lorvotor.utils.PathUtils;

import jcifs.smb.SmbFile;

public final class SmbFileProvider implements Provider {

    private final SourceRepository sources;
    private final SmbConnection client;
    private final SmbItemFactory itemFactory;

    public SmbFileProvider(SourceRepository sources, SmbConnection client, SmbItemFactory itemFactory) {
        this.sources = sources;
        this.client = client;
        this.itemFactory = itemFactory;
    }

    @Override
    public FPItem getItem(String itemPath)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException {
        // The repository throws FPSourceNotFoundException when no registered source covers
        // itemPath.
        final SmbSource source = sources.getSource(itemPath);
        final String normalizedPath = SmbUtils.normalizePath(itemPath);
        SmbFile file = client.getFile(normalizedPath, source);
        return itemFactory.createItem(source, file);
    }


    @Override
    public boolean isProviderInstalled(String pluginId) {
        // Always true, for any pluginId.
        return true;
    }

    @Override
    public boolean isProviderEnabled(String pluginId) {
        // Enabled unless SmbUtils reports that the server is missing for this pluginId.
        return !SmbUtils.isServerMissing(pluginId);
    }

    @Override
    public String uploadItem(String sourcePath, String parentId, String newName, boolean overwrite, CancelableProgress sd)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPSourceNotFoundException {
        SmbSource source = sources.getSource(sourcePath);
        // The remote target is the normalized source path joined with parentId.
        String itemPath = resolvePath(sourcePath, parentId);
        SmbFile file = client.uploadFile(itemPath, source, newName, overwrite, sd);
        // Returns the id of the item built from the uploaded remote file.
        return itemFactory.createItem(source, file).getId();
    }

    @Override
    public boolean checkAccess(String targetPath, String value1)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPSourceNotFoundException {
        // The arguments are passed in swapped order: value1 is the source path and targetPath is
        // the child joined onto it.
        String itemPath = resolvePath(value1, targetPath);
        SmbSource source = sources.getSource(value1);
        return client.exists(itemPath, source);
    }

    private String resolvePath(String sourcePath, String parentId) {
        // Normalizes only the source part; the second argument is appended as it is.
        return PathUtils.joinPath(SmbUtils.normalizePath(sourcePath), parentId);
    }
}
