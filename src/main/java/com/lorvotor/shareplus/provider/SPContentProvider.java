/*
 * Provider that maps content URIs to local copies of synced items. The sync service translates a
 * URI to a local path, and both queries and file opens are answered from that file. getContentUri
 * goes the other way, asking the sync service for an item's URI. attachInfo, getStreamTypes and
 * call only delegate to the base class.
 */
package com.lorvotor.shareplus.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SharePointItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;

public final class SPContentProvider extends ContentProviderBase {
    
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }
    
    @Override
    public boolean onCreate() {
        SharePlusApplication.initialize(getContext());
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = ServiceLocator.getSyncService().getLocalPath(uri);
        // A URI the sync service cannot map gives a null cursor rather than an exception.
        if(path == null) {
            return null;
        }
        return DocumentFiles.queryFileCursor(new File(path), projection, selection, selectionArgs, sortOrder);
    }
    
    public static Uri getContentUri(SharePointItem site) throws URISyntaxException {
        return ServiceLocator.getSyncService().getItemUri(site);
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The path is passed along with the URI and mode to the helper, which does the opening.
        String path = ServiceLocator.getSyncService().getLocalPath(uri);
        return DocumentFiles.openDescriptor(path, uri, mode);
    }
    
    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return super.getStreamTypes(uri, mimeTypeFilter);
    }
    
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return super.call(method, arg, extras);
    }
}
