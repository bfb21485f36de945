/*
 * Contract for a cache of list items and their files: URI builders gain item, cache or
 * pending-update parameters, and cached files can be stored, resolved to a local path, given a
 * metadata path, and deleted per item, list or site.
 */
package com.lorvotor.shareplus.api.impl;

import android.net.Uri;

import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.UploadResult;

import java.io.FileNotFoundException;

public interface CacheStore {
    Uri.Builder appendItemParams(Uri.Builder builder, SpList list, String itemId);

    Uri.Builder appendCacheParams(Uri.Builder builder, SharePointItem item);

    Uri.Builder appendPendingUpdateParams(Uri.Builder builder, SpList list, String pendingUpdatePath);

    String storeCachedFile(Uri uri, String uploadedPath, UploadResult result) throws DataAdapterException;

    String resolveCachePath(Uri uri) throws FileNotFoundException;

    String metadataPathFor(String docPath);

    boolean deleteListCache(SpList list);

    boolean deleteCachedItem(SpList list, String itemId);

    boolean deleteItemCache(SiteLibrary site);
}
