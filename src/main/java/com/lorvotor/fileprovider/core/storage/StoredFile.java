/*
 * Pairs a cached file on disk with the metadata read from or written to its database row.
 */
package com.lorvotor.fileprovider.core.storage;

import java.io.File;

public final class StoredFile {

    public StoredFile(File file, FileItem item) {
        this.file = file;
        this.item = item;
    }

    public File getFile() {
        return this.file;
    }

    public FileItem getItem() {
        return this.item;
    }

    private File file;
    private FileItem item;
}
