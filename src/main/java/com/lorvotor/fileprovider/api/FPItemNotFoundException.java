/*
 * An item-not-found failure whose message always comes from the fp_item_not_found string. The two
 * constructors differ only in whether a cause is kept.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public final class FPItemNotFoundException extends FPException {

    public FPItemNotFoundException(Throwable cause) {
        super(ResourceStrings.getString2(R.string.fp_item_not_found), cause);
    }

    public FPItemNotFoundException() {
        super(ResourceStrings.getString2(R.string.fp_item_not_found));
    }
}
