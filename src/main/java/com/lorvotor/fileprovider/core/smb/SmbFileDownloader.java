/*
 * Resolves an SMB item id to a freshly downloaded local file when the server copy has changed.
 * resolveItem uses the item id both to find the owning source and as the file path. It compares
 * the file's last-modified time with the caller's version and downloads and builds a ResolvedItem
 * only on a mismatch.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.ItemResolver;
import com.lorvotor.fileprovider.callbacks.ResolvedItem;
import com.lorvotor.commons.CancelableProgress;

import java.io.File;

import jcifs.smb.SmbFile;

/**
 * Downloads a smb file from a smb source.
 */
public final class SmbFileDownloader implements ItemResolver {
    private final SmbConnection client;
    private final SourceRepository sourceRepository;
    /**
     * Used only to obtain the file name placed in the ResolvedItem.
     */
    private SmbItemMetadataFactory metadataFactory;

    public SmbFileDownloader(SmbConnection client, SourceRepository sourceRepository, SmbItemMetadataFactory metadataFactory) {
        this.client = client;
        this.sourceRepository = sourceRepository;
        this.metadataFactory = metadataFactory;
    }

    @Override
    public ResolvedItem resolveItem(String itemId, String version, CancelableProgress progress) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException {
        SmbSource source = sourceRepository.getSource(itemId);
        String smbUrl = SmbUtils.normalizePath(itemId);
        SmbFile smbFile = client.getFile(smbUrl, source);
        String curVersion = String.valueOf(smbFile.getLastModified());

        // A null version never equals curVersion, so a caller with no version always gets a
        // download.
        if (!curVersion.equals(version)) { // The file has been modified
            String downloadPath = client.download(smbFile, source, progress);
            if (downloadPath != null) {
                FPItem metadata = metadataFactory.createItem(source, smbFile);
                File file = new File(downloadPath);
                return new ResolvedItem(file, metadata.getFileName(), curVersion, null);
            }
        }

        // Null means nothing new: either the version matched or the download gave no path.
        return null;
    }
}
