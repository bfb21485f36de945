/*
 * Turns arbitrary names into names fit for the file system, and adds an extension that matches a
 * mime type; the file-system storage runs sanitize on each item's name before building its cached
 * path.
 */
package com.lorvotor.fileprovider.core.storage;

import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;

public final class FileNameFormatter implements ExtensionResolver, NameSanitizer {

    @Override
    public String sanitize(String unsanitizedName) {
        String extension = FilenameUtils.getExtension(unsanitizedName);

        String newFileName;
        boolean hasExtension = !org.apache.commons.lang3.StringUtils.isEmpty(extension);

        if (hasExtension) {
            // Cuts the dot and extension off the end, so "my.report:v2.pdf" gives base
            // "my.report:v2", which leaves the next steps as "my_report_v2.pdf".
            newFileName = unsanitizedName.substring(0, unsanitizedName.lastIndexOf(extension) - 1);
        } else {
            newFileName = unsanitizedName;
        }

        //replace characters that are not allowed in file names
        newFileName = newFileName.replaceAll("[:\\\\/*\"?|<>.\\[\\]\\{\\}]", "_");

        if (hasExtension) {
            newFileName += "." + extension.replaceAll("[:\\\\/*\"?|<>.\\[\\]\\{\\}]", "_");
        }
        return newFileName;
    }

    @Override
    public String appendExtension(String fileName, String mimeType) {
        MimeTypeMap map = MimeTypeMap.getSingleton();

        String extension = map.getExtensionFromMimeType(mimeType);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(extension)) {
            String existingExtension = FilenameUtils.getExtension(fileName);

            // The match is exact and case-sensitive, so "notes.text" with text/plain becomes
            // "notes.text.txt"; a mime type with no known extension leaves the name unchanged.
            if (org.apache.commons.lang3.StringUtils.isEmpty(existingExtension) ||
                    !existingExtension.equals(extension)) {
                fileName += "." + extension;
            }
        }
        return fileName;
    }
}
