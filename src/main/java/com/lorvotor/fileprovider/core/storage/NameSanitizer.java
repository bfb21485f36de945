package com.lorvotor.fileprovider.core.storage;

/**
 * Describes a file name sanitization strategy.
 */
public interface NameSanitizer {

    /**
     * Sanitizes a string.
     *
     * @param unsanitizedName The string to sanitize.
     * @return The sanitized string.
     */
    String sanitize(String unsanitizedName);

}
