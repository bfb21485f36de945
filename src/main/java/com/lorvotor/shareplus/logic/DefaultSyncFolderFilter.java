package com.lorvotor.shareplus.logic;

import java.io.File;

/**
 * Default implementation of the sync folder filter. Excludes the file cache
 * folder used by the file provider.
 * @see com.lorvotor.shareplus.logic.SyncFolderFilter
 */
public final class DefaultSyncFolderFilter implements SyncFolderFilter {

    @Override
    public boolean accept(File folder) {
        // Accepts directories only, so root-level files such as the .metadata files are skipped.
        return folder.isDirectory() && !folder.getName().equals("file_providers_cache");
    }
}
