/*
 * Uploads a local copy over an existing Drive file. It fetches the current Drive metadata, stamps
 * it with the version the caller holds, and sends the local content with the file's existing mime
 * type. It returns the new version tag.
 */
package com.lorvotor.fileprovider.core.drive;

import com.google.api.services.drive.model.File;
import com.google.api.client.http.FileContent;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.ItemUploader;

public final class DriveFileUploader implements ItemUploader {
    private DriveApi driveService;
    private DriveSourceManager sourceRepo;

    public DriveFileUploader(DriveApi driveService, DriveSourceManager sourceRepo) {
        this.driveService = driveService;
        this.sourceRepo = sourceRepo;
    }

    @Override
    public String uploadFile(String itemId, java.io.File file, String version, CancelableProgress progress) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPItemUploadConflictException, FPPermissionsRequiredException, FPSourceNotFoundException {
        String fileId = DriveIds.getItemId(itemId);
        // The source is resolved from the full composite id, and the file id comes from its second
        // part.
        DriveSource source = this.sourceRepo.getSource(itemId);

        // A remote file that no longer exists fails here in getFile, before any content is sent.
        File existingFile = this.driveService.getFile(fileId, source);
        // The version the cache holds goes out as If-Match, so a file changed remotely since then
        // is a conflict.
        existingFile.setEtag(version);

        // The upload keeps the remote file's current mime type, not one derived from the local
        // file.
        String mimeType = existingFile.getMimeType();
        FileContent content = new FileContent(mimeType, file);
        // progress is passed through to the update, and an upload cancelled through it is reported
        // as FPItemUploadCancelledException.
        File updatedFile = this.driveService.updateFile(source, existingFile, content, progress);
        // Returns the getEtag() value of the updated file, the same value DriveItemResolver compares
        // against.
        return updatedFile.getEtag();
    }
}
