/*
 * A final provider-not-found failure; its message always comes from the fp_provider_not_found
 * string, with no cause.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public final class FPProviderNotFoundException extends FPException {
    public FPProviderNotFoundException() {
        super(ResourceStrings.getString2(R.string.fp_provider_not_found));
    }
}
