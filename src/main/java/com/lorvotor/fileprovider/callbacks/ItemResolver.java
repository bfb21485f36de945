/*
 * Turns a source id and an item id into a ResolvedItem and takes a cancelable progress handle. Its
 * checked failures are the access, authentication, connectivity, generic, item-not-found and
 * source-not-found exceptions; provider-not-found is not among them.
 */
package com.lorvotor.fileprovider.callbacks;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;

/**
 * Resolves an item of a source
 */
public interface ItemResolver {
    ResolvedItem resolveItem(String sourceId,
                    String itemId,
                    CancelableProgress progress)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException;
}
