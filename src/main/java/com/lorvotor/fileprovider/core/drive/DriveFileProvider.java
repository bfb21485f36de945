/*
 * Implements Provider for Google Drive by combining a source lookup, the Drive API wrapper and an
 * entry mapper. A composite id holds a source part and a Drive file id part. Each remote call
 * splits the id with DriveIds, finds the DriveSource through DriveSourceManager, calls DriveApi,
 * and maps the returned Drive File to an FPItem. The two provider flags check only the file id
 * part against SpecialFolders and make no remote call.
 */
package com.lorvotor.fileprovider.core.drive;

import com.google.api.services.drive.model.File;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.Provider;

public final class DriveFileProvider implements Provider {
    private final DriveSourceManager sourceRepo;
    private final DriveApi driveService;
    private final EntryMapper entryMapper;
    private final SpecialFolders specialFolders;

    public DriveFileProvider(DriveSourceManager sourceRepo, DriveApi driveService, EntryMapper entryMapper, SpecialFolders specialFolders) {
        this.sourceRepo = sourceRepo;
        this.driveService = driveService;
        this.entryMapper = entryMapper;
        this.specialFolders = specialFolders;
    }

    @Override
    public FPItem getItem(String itemId) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException, FPSourceNotFoundException {
        // The full composite id goes to the source manager, while only the file id part is sent to
        // Drive.
        DriveSource source = this.sourceRepo.getSource(itemId);
        String fileId = DriveIds.getItemId(itemId);
        File file = this.driveService.getFile(fileId, source);
        return this.entryMapper.toEntry(source, file);
    }

    @Override
    public boolean isProviderInstalled(String itemId) {
        String fileId = DriveIds.getItemId(itemId);
        // True unless the file id part is the fp_root marker or a special folder id such as
        // fp_starred.
        return this.specialFolders.isAllowedName(fileId);
    }

    @Override
    public boolean isProviderEnabled(String itemId) {
        String fileId = DriveIds.getItemId(itemId);
        // Same as isProviderInstalled, except that the literal root id is also rejected.
        return this.specialFolders.isAllowedRootName(fileId);
    }

    @Override
    public boolean checkAccess(String itemId, String sourceId) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException, FPSourceNotFoundException {
        DriveSource source = this.sourceRepo.getSource(sourceId);
        // Here both the source and the folder id come from sourceId, and itemId is passed to
        // fileExists unchanged.
        String fileId = DriveIds.getItemId(sourceId);
        return this.driveService.fileExists(itemId, fileId, source);
    }

    @Override
    public String uploadItem(String sourceId, String displayName, String path, boolean overwrite, CancelableProgress progress) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPItemUploadCancelledException, FPPermissionsRequiredException, FPSourceNotFoundException {
        DriveSource source = this.sourceRepo.getSource(sourceId);
        String fileId = DriveIds.getItemId(sourceId);
        File file = this.driveService.uploadFile(displayName, fileId, source, path, overwrite, progress);
        FPItem entry = this.entryMapper.toEntry(source, file);
        // Only the new item's composite id is returned. With DriveEntryMapper, that id joins the
        // source key with the uploaded file's id.
        return entry.getId();
    }
}
