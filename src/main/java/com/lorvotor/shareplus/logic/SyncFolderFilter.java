package com.lorvotor.shareplus.logic;

import java.io.File;

/**
 * Interface for filtering directories inside the external storage folder.
 */
public interface SyncFolderFilter {

    /**
     * Determines whether a folder can be considered by SharePlus as a
     * candidate for synchronization.
     *
     * @param folder The folder to be filtered
     * @return <b>true</b>, if the folder should be included in the search, <b>false</b> otherwise.
     */
    boolean accept(File folder);
}
