/*
 * Fetches a cursor of items for a source id under a cancel signal. Its signature matches api
 * CursorSource, except that FPProviderNotFoundException is not in its throws list, so
 * implementations cannot raise that checked exception.
 */
package com.lorvotor.fileprovider.callbacks;

import android.database.Cursor;

import com.lorvotor.commons.CancelSignal;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;

/**
 * Queries a cursor of items for a source
 */
public interface CursorQuery {
    Cursor query(String sourceId, CancelSignal cancelSignal)
            throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException;
}
