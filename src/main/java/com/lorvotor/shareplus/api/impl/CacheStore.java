package com.lorvotor.shareplus.api.impl;

import android.net.Uri;

import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.UploadResult;

import java.io.FileNotFoundException;

/**
 * Builds list, item and folder URI parameters and stores files. A storage failure surfaces as
 * DataAdapterException.
 */
public interface CacheStore {
    Uri.Builder appendListParams(Uri.Builder baseUri, SpList list, String parentPath);

    Uri.Builder appendItemParams(Uri.Builder listUri, SharePointItem item);

    Uri.Builder appendFolderParams(Uri.Builder folderUri, SpList list, String parentPath);

    String storeFile(Uri documentUri, String fileName, UploadResult uploadResult)
            throws DataAdapterException;

    /**
     * Throws FileNotFoundException when the document cannot be resolved.
     */
    String getFileName(Uri documentUri) throws FileNotFoundException;

    String cleanName(String fileName);

    boolean hasListAccess(SpList list);

    boolean canUpload(SpList fileUri, String listName);

    boolean isWebAccessible(SiteLibrary site);
}
