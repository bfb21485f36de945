/*
 * Uploads a local file into a SharePoint list through SharePointService. The target URI is built
 * from the list, the folder path and the file's own name, and the upload runs against the settings
 * of the site that owns the list.
 */
package com.lorvotor.shareplus.api.impl;

import android.text.TextUtils;

import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.UploadResult;
import com.lorvotor.shareplus.svclient.ServiceCallContext;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.SharePointService;
import com.lorvotor.shareplus.svclient.request2.ExceptionMapper;
import com.lorvotor.utils.PathUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class ItemUploader {
    private SharePointService client;

    public ItemUploader(SharePointService svc) {
        client = svc;
    }

    public final UploadResult uploadFile(
            SpList list, String folderPath,
            String filePath, ServiceCallContext context)
            throws DataManagerException, ServiceException {
        UploadResult result = null;
        // An empty path, or a path whose file does not exist, returns null without any upload or
        // exception, so callers must check the result.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                SiteSettings site = list.getSiteLibrary().getSourceItem();
                String fileName = PathUtils.getFileName(filePath);
                URI fileUri;
                try {
                    fileUri = list.buildItemUri(folderPath, fileName);
                } catch (URISyntaxException e) {
                    // A malformed item URI is mapped by ExceptionMapper and rethrown as
                    // DataManagerException, so callers see no URISyntaxException.
                    throw new DataManagerException(ExceptionMapper.fromException(e));
                }

                result = client.uploadFile(
                        site, fileUri,
                        null, file, false,
                        context);
            }
        }
        return result;
    }
}
