/*
 * An FPGenericException whose message is always the fp_item_download_error resource string, with
 * no cause attached.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public final class FPDownloadItemErrorException extends FPGenericException {
    public FPDownloadItemErrorException() {
        super(ResourceStrings.getString2(R.string.fp_item_download_error));
    }
}
