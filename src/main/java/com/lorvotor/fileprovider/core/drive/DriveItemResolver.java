package com.lorvotor.fileprovider.core.drive;

import android.text.TextUtils;

import com.google.api.a.a.a.b;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.ResolvedItem;
import com.lorvotor.fileprovider.callbacks.ItemResolver;
import com.lorvotor.fileprovider.core.cache.PathBuilder;

import java.io.File;

/**
 * Fetches a Drive file into local storage when its f() value differs from the caller's version.
 */
public final class DriveItemResolver implements ItemResolver {
    private DriveApi driveService;
    private DriveSourceManager sourceRepo;
    private PathBuilder pathBuilder;

    public DriveItemResolver(DriveApi driveService, DriveSourceManager sourceRepo, PathBuilder pathBuilder) {
        this.driveService = driveService;
        this.sourceRepo = sourceRepo;
        this.pathBuilder = pathBuilder;
    }

    @Override
    public ResolvedItem resolveItem(String itemId, String version, CancelableProgress progress) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException, FPSourceNotFoundException {
        String fileId = DriveIds.getItemId(itemId);
        DriveSource source = this.sourceRepo.getSource(itemId);

        ResolvedItem result = null;

        b entry;
        try {
            entry = this.driveService.getFile(fileId, source);
        } catch (FPItemNotFoundException error) {
            return null;
        }

        String cachedVersion = entry.f();
        // An empty f() value never matches, so it always forces a download. Equal non-empty values
        // skip the download.
        boolean sameVersion = !TextUtils.isEmpty(cachedVersion) && cachedVersion.equals(version);
        if (!sameVersion) {
            String localPath = this.driveService.downloadFile(entry, source, progress);
            // A null download path also yields null.
            if (localPath != null) {
                File file = new File(localPath);

                String mimeType = entry.i();
                String filePath = this.pathBuilder.build(entry.l(), entry.i());
                // The f() value compared above is stored in the result beside the built path and
                // the i() value.
                result = new ResolvedItem(file, filePath, cachedVersion, mimeType);
            }
        }

        return result;
    }
}
