/*
 * An upload version conflict that carries the conflicting version string along with a fixed
 * resource message.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public final class FPItemUploadConflictException extends FPException {
    /**
     * Stored as given; a null version is accepted and getVersion returns it unchanged.
     */
    private String version;

    public FPItemUploadConflictException(String version) {
        super(ResourceStrings.getString2(R.string.fp_item_upload_version_conflict));
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
