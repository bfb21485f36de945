/*
 * Raised when service discovery has no entry for a requested capability; the message is the
 * localized capability-not-found string.
 */
package com.lorvotor.onedrive;

import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

public class ADALCapabilityNotFoundException extends FPException
{
    public ADALCapabilityNotFoundException()
    {
        super(ResourceStrings.getString2(R.string.onedrive_for_business_capability_not_found, new Object[0]), null);
    }
}
