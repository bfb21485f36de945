/*
 * A duplicate-source failure whose message always comes from fp_source_already_exists. One
 * constructor keeps an underlying cause; the other leaves it unset.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public final class FPSourceAlreadyExistsException extends FPException {

    public FPSourceAlreadyExistsException(Throwable cause) {
        super(ResourceStrings.getString2(R.string.fp_source_already_exists), cause);
    }

    public FPSourceAlreadyExistsException() {
        super(ResourceStrings.getString2(R.string.fp_source_already_exists));
    }
}
