package com.lorvotor.fileprovider.core.drive;

import com.google.api.a.a.a.b;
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

import java.io.File;

/**
 * Replaces the content of an existing Drive file and keeps its mime type.
 */
public final class DriveFileUploader implements ItemUploader {
    private DriveApi driveService;
    private DriveSourceManager sourceRepo;

    public DriveFileUploader(DriveApi driveService, DriveSourceManager sourceRepo) {
        this.driveService = driveService;
        this.sourceRepo = sourceRepo;
    }

    @Override
    public String uploadFile(String itemId, File file, String displayName, CancelableProgress progress) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPItemUploadConflictException, FPPermissionsRequiredException, FPSourceNotFoundException {
        String fileId = DriveIds.getItemId(itemId);
        DriveSource source = this.sourceRepo.getSource(itemId);

        // The existing file is fetched first, so a missing file fails here before any upload.
        b existingFile = this.driveService.getFile(fileId, source);
        // The new display name is applied through a() before the update is sent.
        existingFile.a(displayName);

        // Content is sent with the file's existing mime type, not one derived from the local file.
        String mimeType = existingFile.i();
        FileContent content = new FileContent(mimeType, file);
        b updatedFile = this.driveService.updateFile(source, existingFile, content, progress);
        // Returns the f() value of the updated file, the same value DriveItemResolver compares
        // against.
        return updatedFile.f();
    }
}
