package com.lorvotor.fileprovider.core.drive;

import android.text.TextUtils;

import com.google.api.services.drive.model.File;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.ResolvedItem;
import com.lorvotor.fileprovider.callbacks.ItemResolver;
import com.lorvotor.fileprovider.core.storage.FileNameFormatter;

/**
 * Fetches a Drive file into local storage when its getEtag() value differs from the caller's version.
 */
public final class DriveItemResolver implements ItemResolver {
    private DriveApi driveService;
    private DriveSourceManager sourceRepo;
    private FileNameFormatter pathBuilder;

    public DriveItemResolver(DriveApi driveService, DriveSourceManager sourceRepo, FileNameFormatter pathBuilder) {
        this.driveService = driveService;
        this.sourceRepo = sourceRepo;
        this.pathBuilder = pathBuilder;
    }

    @Override
    public ResolvedItem resolveItem(String itemId, String version, CancelableProgress progress) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException, FPSourceNotFoundException {
        String fileId = DriveIds.getItemId(itemId);
        DriveSource source = this.sourceRepo.getSource(itemId);

        ResolvedItem result = null;

        File entry;
        try {
            entry = this.driveService.getFile(fileId, source);
        } catch (FPItemNotFoundException error) {
            return null;
        }

        String cachedVersion = entry.getEtag();
        // An empty getEtag() value never matches, so it always forces a download. Equal non-empty values
        // skip the download.
        boolean sameVersion = !TextUtils.isEmpty(cachedVersion) && cachedVersion.equals(version);
        if (!sameVersion) {
            String localPath = this.driveService.downloadFile(entry, source, progress);
            // A null download path also yields null.
            if (localPath != null) {
                java.io.File file = new java.io.File(localPath);

                String mimeType = entry.getMimeType();
                String filePath = this.pathBuilder.appendExtension(entry.getTitle(), entry.getMimeType());
                // The getEtag() value compared above is stored in the result beside the built path
                // and the getMimeType() value.
                result = new ResolvedItem(file, filePath, cachedVersion, mimeType);
            }
        }

        return result;
    }
}
