/*
 * Builds a Runnable for an item id from a context and a progress handle. Creating the task can
 * itself fail with the listed FP exceptions.
 */
package com.lorvotor.fileprovider.api;

import android.content.Context;

import com.lorvotor.commons.CancelableProgress;

/**
 * Creates a runnable task for an item
 */
public interface ItemTaskFactory {
    Runnable createTask(Context context,
                        String itemId,
                        CancelableProgress progress)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPProviderNotFoundException, FPSourceNotFoundException;
}
