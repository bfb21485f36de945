/*
 * Creates a Runnable for an item id from a context and a progress handle. Its signature matches
 * api ItemTaskFactory, except that FPProviderNotFoundException is not among its checked
 * exceptions, so an implementation of this interface cannot throw it.
 */
package com.lorvotor.fileprovider.callbacks;

import android.content.Context;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;

/**
 * Creates a runnable task for an item
 */
public interface TaskFactory {
    Runnable createTask(Context context,
                        String itemId,
                        CancelableProgress progress)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException;
}
