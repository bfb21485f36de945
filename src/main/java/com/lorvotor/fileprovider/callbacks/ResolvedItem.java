package com.lorvotor.fileprovider.callbacks;

import java.io.File;

/**
 * A freshly downloaded item: the local file, its file name, the version that was downloaded and
 * its MIME type. A resolver returns null instead when the cached copy is current.
 */
public final class ResolvedItem {
    private final File file;
    private final String fileName;
    private final String version;
    private final String mimeType;

    public ResolvedItem(File file, String fileName, String version, String mimeType) {
        this.file = file;
        this.fileName = fileName;
        this.version = version;
        this.mimeType = mimeType;
    }

    public File getPath() {
        return file;
    }

    public String getName() {
        return fileName;
    }

    /**
     * The version of the downloaded file.
     */
    public String getId() {
        return version;
    }

    public String getMimeType() {
        return mimeType;
    }
}
