/*
 * A cancelled-upload failure that is not final, with the fp_item_upload_cancelled string as its
 * message and no cause.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public class FPItemUploadCancelledException extends FPException {
    public FPItemUploadCancelledException() {
        super(ResourceStrings.getString2(R.string.fp_item_upload_cancelled));
    }
}
