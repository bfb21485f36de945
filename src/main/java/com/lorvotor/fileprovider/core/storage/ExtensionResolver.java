package com.lorvotor.fileprovider.core.storage;

/**
 * Interface for constructing the correct file extension for a stored file.
 */
public interface ExtensionResolver {

    /**
     * Appends the correct extension depending on its mime type.
     *
     * @param fileName The file name.
     * @param mimeType The mime type.
     * @return The file name with the correct extension.
     */
    String appendExtension(String fileName, String mimeType);

}
